/*
 * Callbacks that report drag moves, pick-ups and releases by adapter position.
 */
package app.gl.al.homescreen;

public interface HomeScreenAdapterListener {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemClear(int position);

}
