/*
 * Mutable model for one entry in the app lists, used both for apps held by AppSettings and for
 * folders built by FolderSync. It carries display state (icon, badge, overlay, label, subtitle),
 * placement (cell row and column, position, rows, columns), an intent string and several flags.
 * The constructor sets the cell to -1/-1, the subtitle to an empty string and the layout name to
 * the drawer label from AppSettings. Every other field keeps its Java default until a setter is
 * called. FolderSync sets the owner of each folder to the folder package, reuses the folder's icon
 * as badge and overlay, and puts its badge count in rows.
 */
package g.app.gl.home;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class FolderItem {
   private Drawable badge;
   private int cellCol;
   private int cellRow;
   private int columns;
   private boolean enabled;
   private boolean hidden;
   private boolean home;
   private Drawable icon;
   /**
    * Raw icon data kept beside the Drawable; setIconBytes stores the array reference it is given,
    * so later changes to that array show here.
    */
   private byte[] iconBytes;
   private View iconView;
   /**
    * Joined with owner as "id/owner", this keys AppSettings.getAppsByPackage; for a folder it is
    * the integer database id written as text.
    */
   private String id;
   /**
    * String form of an intent, set through setIntentUri.
    */
   private String intent;
   private String label;
   private String layoutName;
   private boolean locked;
   /**
    * For folders this is AppSettings.getFolderPackage(); arrangeFolders compares against that
    * value to tell folder entries from apps.
    */
   private String owner;
   private Drawable overlay;
   private int position;
   /**
    * For folders, FolderSync stores BadgeStore.getBadgeCount for the folder id here.
    */
   private int rows;
   private boolean selected;
   /**
    * Starts as an empty string, not null; a folder copies its label into it.
    */
   private String subtitle;

   public FolderItem() {
      // -1 in both cell fields means the item has not been given a grid cell yet.
      this.cellRow = -1;
      this.cellCol = -1;
      this.subtitle = "";
      // Read from the AppSettings singleton when the item is created, so a later change to the
      // drawer label does not update existing items.
      this.layoutName = AppSettings.INSTANCE.getDrawerLabel();
   }

   public final Drawable getBadge() {
      return this.badge;
   }

   public final int getCellCol() {
      return this.cellCol;
   }

   public final int getCellRow() {
      return this.cellRow;
   }

   public final int getColumns() {
      return this.columns;
   }

   public final Drawable getIcon() {
      return this.icon;
   }

   public final byte[] getIconBytes() {
      return this.iconBytes;
   }

   public final View getIconView() {
      return this.iconView;
   }

   public final String getId() {
      return this.id;
   }

   public final String getIntent() {
      return this.intent;
   }

   public final String getLabel() {
      return this.label;
   }

   public final String getLayoutName() {
      return this.layoutName;
   }

   public final String getOwner() {
      return this.owner;
   }

   public final Drawable getOverlay() {
      return this.overlay;
   }

   public final int getPosition() {
      return this.position;
   }

   public final int getRows() {
      return this.rows;
   }

   public final String getSubtitle() {
      return this.subtitle;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final boolean isHidden() {
      return this.hidden;
   }

   public final boolean isHome() {
      return this.home;
   }

   public final boolean isLocked() {
      return this.locked;
   }

   public final boolean isSelected() {
      return this.selected;
   }

   public final void setBadge(Drawable badge) {
      this.badge = badge;
   }

   public final void setCellCol(int cellCol) {
      this.cellCol = cellCol;
   }

   public final void setCellRow(int cellRow) {
      this.cellRow = cellRow;
   }

   public final void setColumns(int columns) {
      this.columns = columns;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public final void setHome(boolean home) {
      this.home = home;
   }

   public final void setIcon(Drawable icon) {
      this.icon = icon;
   }

   public final void setIconBytes(byte[] iconBytes) {
      this.iconBytes = iconBytes;
   }

   public final void setIconView(View iconView) {
      this.iconView = iconView;
   }

   public final void setId(String id) {
      this.id = id;
   }

   public final void setIntentUri(String intent) {
      this.intent = intent;
   }

   public final void setLabel(String label) {
      this.label = label;
   }

   public final void setLayoutName(String layoutName) {
      this.layoutName = layoutName;
   }

   public final void setLocked(boolean locked) {
      this.locked = locked;
   }

   public final void setOverlay(Drawable overlay) {
      this.overlay = overlay;
   }

   public final void setOwner(String owner) {
      this.owner = owner;
   }

   public final void setPosition(int position) {
      this.position = position;
   }

   public final void setRows(int rows) {
      this.rows = rows;
   }

   public final void setSelected(boolean selected) {
      this.selected = selected;
   }

   public final void setSubtitle(String subtitle) {
      this.subtitle = subtitle;
   }
}
