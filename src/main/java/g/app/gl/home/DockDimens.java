/*
 * Reads three pixel sizes from the shared preferences and falls back to a dp-based default for any
 * key that has no saved value.
 */
package g.app.gl.home;

public final class DockDimens {
   // -5000 marks a value that was never saved
   public static final int getDockHeight() {
      int height = AppSettings.INSTANCE.getPrefs().getInt("DOCKHEIGHT", -5000);
      // A saved value of exactly -5000 is also treated as missing and replaced by the default.
      if (height == -5000) {
         height = HomeActivity.Companion.dpToPx(80);
      }

      return height;
   }

   public static final int getHomeGestureWidth() {
      int width = AppSettings.INSTANCE.getPrefs().getInt("HOMEGESWIDTH", -5000);
      if (width == -5000) {
         // The gesture strip defaults to 5 dp, far narrower than the 80 dp used for the dock and
         // lock defaults.
         width = HomeActivity.Companion.dpToPx(5);
      }

      return width;
   }

   public static final int getLockBottom() {
      int bottom = AppSettings.INSTANCE.getPrefs().getInt("LOCKBOTTOM", -5000);
      if (bottom == -5000) {
         bottom = HomeActivity.Companion.dpToPx(80);
      }

      return bottom;
   }
}
