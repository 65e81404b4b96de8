package app.gl.al.homescreen;

/**
 * Row callbacks; the ints are adapter positions.
 */
public interface HomeScreenAdapterListener {

    boolean onItemMove(int i, int i2);

    void onItemDismiss(int i);

    void onItemClear(int i);

}
