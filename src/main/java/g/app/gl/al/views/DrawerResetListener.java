/*
 * Interface with one method, reset, for clearing drawer gesture state.
 */
package g.app.gl.al.views;

public interface DrawerResetListener
{
    void reset();
}
