package app.gl.al.homescreen;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag callback that forwards row moves and drag state changes to the adapter listener, which
 * HomeScreenPanel sets to the adapter.
 */
public final class HomeScreenTouchCallback extends androidx.recyclerview.widget.i.f {

    private final HomeScreenAdapterListener adapterListener;

    public HomeScreenTouchCallback(HomeScreenAdapterListener adapterListener) {
        super();

        this.adapterListener = adapterListener;
    }

    @Override
    public boolean q() {
        return false;
    }

    @Override
    public boolean r() {
        return false;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        return androidx.recyclerview.widget.i.f.t(51, 0);
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.d0 source, RecyclerView.d0 target) {
        // The move is accepted or refused by whatever onItemMove returns.
        return this.adapterListener.onItemMove(source.m(), target.m());
    }

    @Override
    public void A(RecyclerView.d0 viewHolder, int actionState) {
        // onItemDismiss fires only for a nonzero action state and only when the holder implements
        // the listener. The super call below runs in every case.
        if (actionState != 0 && viewHolder instanceof HomeScreenAdapterListener) {
            ((HomeScreenAdapterListener) viewHolder).onItemDismiss(viewHolder.m());
        }
        super.A(viewHolder, actionState);
    }

    @Override
    public int p(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        return super.p(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
    }

    /**
     * Left empty, so this callback takes no action here.
     */
    @Override
    public void B(RecyclerView.d0 viewHolder, int direction) {
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        // The super call runs first, then the holder is told to clear its state.
        super.c(recyclerView, viewHolder);
        if (viewHolder instanceof HomeScreenAdapterListener) {
            ((HomeScreenAdapterListener) viewHolder).onItemClear(viewHolder.m());
        }
    }

    @Override
    public void z(RecyclerView recyclerView, RecyclerView.d0 viewHolder, int fromPos, RecyclerView.d0 target, int toPos, int x, int y) {
        super.z(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

}
