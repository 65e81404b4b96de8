/*
 * Callbacks for adding, clicking, dropping, moving, swapping and showing items during drags, plus
 * two queries about pages.
 */
package app.gl.drag;

import android.view.View;

public interface DragListener {
    void onItemAdded(ItemInfo itemInfo);

    void onItemClicked(ItemInfo itemInfo);

    void onItemDropped(ItemInfo itemInfo, boolean isDock, boolean placed, boolean moved);

    void onItemMoved(boolean isDock, ItemInfo itemInfo, boolean animate, int position);

    void onItemSwapped(ItemInfo itemInfo, ItemInfo other, int position);

    void onViewVisibility(View view, boolean hiddenWidget);

    boolean isPageValid(int page);

    int findPageIndex(int page, boolean toRight);
}
