package app.gl.drag;

import android.view.View;

/**
 * Callbacks for item events in the drag layer; each ItemInfo is the item concerned, and other is
 * the second item in a swap.
 */
public interface DragListener {
    void onItemAdded(ItemInfo itemInfo);

    void onItemClicked(ItemInfo itemInfo);

    void onItemDropped(ItemInfo itemInfo, boolean firstFlag, boolean secondFlag, boolean thirdFlag);

    void onItemMoved(boolean flag, ItemInfo itemInfo, boolean secondFlag, int position);

    void onItemSwapped(ItemInfo itemInfo, ItemInfo other, int position);

    void onViewVisibility(View view, boolean visible);

    boolean isPageValid(int page);

    int findPageIndex(int page, boolean flag);
}
