/*
 * Holds one app entry's component, icon, label, enabled flag and grid span as mutable fields
 * behind getters and setters; a new instance starts enabled and one cell wide and tall.
 */
package g.app.gl.home;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public final class AppInfo {
   private ComponentName component;
   private boolean enabled;
   private Drawable icon;
   private String label;
   /**
    * Number of cells covered across; setSpanX stores any int, including zero or a negative,
    * without checking it.
    */
   private int spanX;
   /**
    * Number of cells covered down, stored by setSpanY in the same unchecked way.
    */
   private int spanY;

   public AppInfo() {
      this.enabled = true;
      this.spanX = 1;
      this.spanY = 1;
   }

   public final ComponentName getComponent() {
      return this.component;
   }

   public final Drawable getIcon() {
      return this.icon;
   }

   public final String getLabel() {
      return this.label;
   }

   public final int getSpanX() {
      return this.spanX;
   }

   public final int getSpanY() {
      return this.spanY;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final void noteLabel(String label) {
   }

   public final void setComponent(ComponentName component) {
      this.component = component;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final void setIcon(Drawable icon) {
      this.icon = icon;
   }

   public final void setLabel(String label) {
      this.label = label;
   }

   public final void setSpanX(int spanX) {
      this.spanX = spanX;
   }

   public final void setSpanY(int spanY) {
      this.spanY = spanY;
   }
}
