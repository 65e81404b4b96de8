/*
 * Connects ItemTouchHelper gestures to a HomeScreenAdapterListener. Drags are passed on as moves
 * between adapter positions. View holders that themselves implement the listener are told when
 * they are picked up and when they are released. Long-press drag and swiping are both off, so a
 * drag starts only when code asks the helper for one.
 */
package app.gl.al.homescreen;

import androidx.recyclerview.widget.RecyclerView;

public final class HomeScreenTouchCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {

    private final HomeScreenAdapterListener adapterListener;

    public HomeScreenTouchCallback(HomeScreenAdapterListener adapterListener) {
        super();

        this.adapterListener = adapterListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The swipe flags are 0, so no swipe direction is allowed; only drag directions are set.
        return androidx.recyclerview.widget.ItemTouchHelper.Callback.makeMovementFlags(51, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The listener's result tells the helper whether the move was applied; both positions are
        // read from the holders at the time of the move.
        return this.adapterListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Covers any non-idle state, that is a pick-up; the instanceof check also skips the null
        // holder passed on the return to idle, and release is handled in clearView.
        if (actionState != androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof HomeScreenAdapterListener) {
            ((HomeScreenAdapterListener) viewHolder).onItemDismiss(viewHolder.getAdapterPosition());
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        return super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
    }

    /**
     * Never reached, since swiping is disabled.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after the base class has reset the released view, so the holder gets its release
        // callback on a view already back in its resting state.
        if (viewHolder instanceof HomeScreenAdapterListener) {
            ((HomeScreenAdapterListener) viewHolder).onItemClear(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

}
