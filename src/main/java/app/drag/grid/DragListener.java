/*
 * Receives drag events from DragController: onItemMoved during reordering, onItemDropped when the
 * view settles, and onDragEnd after an out-of-bounds finish.
 */
package app.drag.grid;

import android.view.View;

import g.app.gl.home.FolderItem;

public interface DragListener {
    void onMessage(String str);
    void onItemMoved(int col, int position);
    void onItemDropped(FolderItem item, int position);
    void onViewAttached(View view);
    void onDragEnd(DragController controller);
    void onDragViewRemoved(View view);
    void onItemPicked(FolderItem item);
}
