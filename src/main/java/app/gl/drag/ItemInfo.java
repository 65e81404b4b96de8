/*
 * Mutable record for one home-screen item, app shortcut or widget. DragDropStore persists the id,
 * pageId, cellX, cellY, both spans, packageName, className, label, both icon arrays, intentUri and
 * widgetId. The rank, indexes, parent, drawable, intent, iconName and view stay in memory as far
 * as that store goes. The byte arrays are stored and returned as given, without copying. An id of
 * 0 means the item has not been stored yet; saveItem then assigns the next id.
 */
package app.gl.drag;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class ItemInfo {
    private String className;
    private byte[] currentIcon;
    /**
     * Ordering and index fields that are only set and read. This class gives them no meaning of
     * its own.
     */
    private int rank;
    private int screenIndex;
    private int cellIndex;
    private int rowIndex;
    /**
     * Set when this item belongs to another item. hasParent checks only this reference.
     */
    private ItemInfo parent;
    private Drawable iconDrawable;
    private byte[] iconBytes;
    private int id;
    private Intent intent;
    /**
     * Empty rather than null by default, so an item that has never been given an intent still
     * writes a string to the intent column.
     */
    private String intentUri = "";
    private String label;
    private String iconName;
    /**
     * Page the item sits on. moveToFolder sets it to a folder's negative id.
     */
    private int pageId;
    private String packageName;
    /**
     * Grid cells covered across and down, 1 by default. findFreeCell clamps them to the configured
     * grid.
     */
    private int spanX = 1;
    private int spanY = 1;
    private View view;
    /**
     * -1 by default. It is written to the wiid column unchanged.
     */
    private int widgetId = -1;
    /**
     * Top-left grid cell, counted from 0 across and down.
     */
    private int cellX;
    private int cellY;

    public final void setClassName(String className) {
        this.className = className;
    }

    public final void setCurrentIcon(byte[] currentIcon) {
        this.currentIcon = currentIcon;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    public final void setScreenIndex(int screenIndex) {
        this.screenIndex = screenIndex;
    }

    public final void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public final void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public final void setParent(ItemInfo itemInfo) {
        this.parent = itemInfo;
    }

    public final void setIconDrawable(Drawable drawable) {
        this.iconDrawable = drawable;
    }

    public final void setIconBytes(byte[] iconBytes) {
        this.iconBytes = iconBytes;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setIntent(Intent intent) {
        this.intent = intent;
    }

    public final void setIntentUri(String intentUri) {
        this.intentUri = intentUri;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public final void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    public final void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public final void setView(View view) {
        this.view = view;
    }

    public final void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public final void setCellX(int cellX) {
        this.cellX = cellX;
    }

    public final void setCellY(int cellY) {
        this.cellY = cellY;
    }

    public final String getClassName() {
        return this.className;
    }

    public final byte[] getCurrentIcon() {
        return this.currentIcon;
    }

    public final int getRank() {
        return this.rank;
    }

    public final int getScreenIndex() {
        return this.screenIndex;
    }

    public final int getCellIndex() {
        return this.cellIndex;
    }

    public final int getRowIndex() {
        return this.rowIndex;
    }

    public final ItemInfo getParent() {
        return this.parent;
    }

    public final Drawable getIconDrawable() {
        return this.iconDrawable;
    }

    public final byte[] getIconBytes() {
        return this.iconBytes;
    }

    public final int getId() {
        return this.id;
    }

    public final Intent getIntent() {
        return this.intent;
    }

    public final String getIntentUri() {
        return this.intentUri;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getIconName() {
        return this.iconName;
    }

    public final int getPageId() {
        return this.pageId;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final int getSpanX() {
        return this.spanX;
    }

    public final int getSpanY() {
        return this.spanY;
    }

    public final View getView() {
        return this.view;
    }

    public final int getWidgetId() {
        return this.widgetId;
    }

    public final int getCellX() {
        return this.cellX;
    }

    public final int getCellY() {
        return this.cellY;
    }

    public final boolean hasParent() {
        return this.parent != null;
    }
}
