/*
 * Stores home-screen items, pages and folders in tables of DatabaseManager's view database and
 * reads layout settings from AppSettings preferences. initDatabase opens that database and must
 * run before any other method. placeItem is the main path: loadPageOrder lists pages outward from
 * the main page, and findFreeCell scans them row by row for a free span. saveItem then writes the
 * item, and if every page is full a new page is added, as long as there are fewer than 10. Folders
 * get negative ids, and the items in them are stored with the folder id as their pageid.
 */
package app.gl.drag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import g.app.gl.home.FolderItem;
import g.app.gl.home.ErrorLogger;
import g.app.gl.home.AppSettings;
import app.gl.database.CursorUtils;
import app.gl.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public final class DragDropStore {
    public static final DragDropStore INSTANCE = new DragDropStore();

    private DragDropStore() {
    }

    // Page ids ordered outward from the main home page: main, +1, -1, +2, -2, ... (out-of-range pages skipped)
    private static int[] loadPageOrder() {
        // The page ids are read in the order the query returns them. The MAINHOMEPAGE preference
        // is an index into that order, not a page id.
        Cursor queryPages = queryPages();
        int[] pageIds = new int[queryPages.getCount()];
        int offset = 0;
        if (CursorUtils.isNotEmpty(queryPages)) {
            int index = 0;
            while (true) {
                if (!queryPages.moveToNext()) {
                    break;
                }
                pageIds[index] = queryPages.getInt(0);
                index++;
            }
        }
        queryPages.close();
        int mainPage = AppSettings.INSTANCE.getPrefs().getInt("MAINHOMEPAGE", 0);
        int length = pageIds.length;
        int[] ordered = new int[length];
        ordered[0] = pageIds[mainPage];
        // For 5 pages with main index 2, the offsets 1, -1, 2, -2 pick indexes 3, 1, 4, 0. For 3
        // pages with main index 0, the offsets that fall out of range are skipped, which gives 0,
        // 1, 2.
        for (int i = 1; i < length; i++) {
            offset = wrapOffset(offset, pageIds.length, mainPage);
            ordered[i] = pageIds[mainPage + offset];
        }
        return ordered;
    }

    // Next offset in the sequence 1, -1, 2, -2, ... that stays inside [0, count) around start
    private static int wrapOffset(int offset, int count, int start) {
        int next;
        if (offset <= 0) {
            next = (offset * -1) + 1;
            if (count <= start + next) {
                if (next >= count) {
                    throw new NoSpaceException();
                }
                return wrapOffset(next, count, start);
            }
        } else {
            next = offset * -1;
            if (next <= (-count)) {
                throw new NoSpaceException();
            }
            if (start + next < 0) {
                next = wrapOffset(next, count, start);
            }
        }
        return next;
    }

    /**
     * Returns the highest stored item id plus 1, or 1 when the table is empty.
     */
    private static int nextItemId() {
        DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        Cursor rawQuery = databaseManager.getViewDb().rawQuery("SELECT id FROM drag_drop_table ORDER BY id DESC LIMIT 1", (String[]) null);
        boolean isNotEmpty = CursorUtils.isNotEmpty(rawQuery);
        int lastId = 0;
        if (isNotEmpty && rawQuery.moveToNext()) {
            lastId = rawQuery.getInt(0);
        }
        rawQuery.close();
        return lastId + 1;
    }

    /**
     * Returns the highest x on the given page plus 1, or 0 when the page has no items.
     */
    private static int nextXForPage(String pageId) {
        Cursor rawQuery = DatabaseManager.INSTANCE.getViewDb().rawQuery("SELECT x FROM drag_drop_table WHERE pageid=" + pageId + " ORDER BY x DESC LIMIT 1", (String[]) null);
        int lastX = -1;
        if (CursorUtils.isNotEmpty(rawQuery) && rawQuery.moveToNext()) {
            lastX = rawQuery.getInt(0);
        }
        rawQuery.close();
        return lastX + 1;
    }

    /**
     * Fills in and returns the passed item itself, including its clamped spans, rather than a
     * copy.
     */
    private static ItemInfo findFreeCell(ItemInfo itemInfo, int[] pageIds) {
        AppSettings launcherState = AppSettings.INSTANCE;
        int columns = launcherState.getPrefs().getInt("HOMECOLUMNNO", 4);
        int rows = launcherState.getPrefs().getInt("HOMEROWNO", 5);
        // A widget's span is clamped to the grid, then must be free as a whole.
        int itemSpanX = Math.min(itemInfo.getSpanX(), columns);
        int itemSpanY = Math.min(itemInfo.getSpanY(), rows);
        int length = pageIds.length;
        for (int pageIndex = 0; pageIndex < length; pageIndex++) {
            int pageId = pageIds[pageIndex];
            // Occupied cells of the page, keyed as "x*y"
            List<String> occupied = new ArrayList<>();
            DatabaseManager databaseManager = DatabaseManager.INSTANCE;
            Cursor rawQuery = databaseManager.getViewDb().rawQuery("SELECT x,y,spanx,spany FROM drag_drop_table WHERE pageid=?1", new String[]{String.valueOf(pageId)});
            if (CursorUtils.isNotEmpty(rawQuery)) {
                while (rawQuery.moveToNext()) {
                    int x = rawQuery.getInt(0);
                    int y = rawQuery.getInt(1);
                    int spanX = rawQuery.getInt(2);
                    // Each stored item marks every cell it covers. An item at x=1, y=0 with spans
                    // 2 and 2 marks 1*0, 2*0, 1*1 and 2*1.
                    int endY = rawQuery.getInt(3) + y;
                    while (y < endY) {
                        int endX = x + spanX;
                        for (int cellX = x; cellX < endX; cellX++) {
                            occupied.add(cellX + "*" + y);
                        }
                        y++;
                    }
                }
            }
            rawQuery.close();
            // Rows top to bottom, then columns left to right; the first cell whose whole span is
            // unmarked wins, and the passed item is filled in and returned. Null means every page
            // is full.
            for (int row = 0; row + itemSpanY <= rows; row++) {
                int column = 0;
                while (column + itemSpanX <= columns) {
                    if (!isSpanFree(occupied, column, row, itemSpanX, itemSpanY)) {
                        column++;
                    } else {
                        itemInfo.setPageId(pageId);
                        itemInfo.setCellX(column);
                        itemInfo.setCellY(row);
                        itemInfo.setSpanX(itemSpanX);
                        itemInfo.setSpanY(itemSpanY);
                        rawQuery.close();
                        return itemInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only when no cell in the spanX by spanY rectangle starting at (x, y) has been marked.
     */
    private static boolean isSpanFree(List<String> occupied, int x, int y, int spanX, int spanY) {
        for (int row = y; row < y + spanY; row++) {
            for (int column = x; column < x + spanX; column++) {
                if (occupied.contains(column + "*" + row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void setDiyEnabled(String packageName, boolean enabled) {
        // The key is "DIY" followed by packageName; isDiyEnabled reads the same key with default false.
        AppSettings.INSTANCE.getPrefs().edit().putBoolean('D' + "IY" + packageName, enabled).apply();
    }

    /**
     * An id of 0 marks a new item, which gets the next free id. Any other id replaces the stored
     * row by deleting it and inserting it again. A null item returns 0.
     */
    public static int saveItem(ItemInfo itemInfo) {
        if (itemInfo == null) {
            return 0;
        }
        if (itemInfo.getId() == 0) {
            itemInfo.setId(nextItemId());
        } else {
            DatabaseManager.INSTANCE.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE id=" + itemInfo.getId());
        }
        return insertItem(itemInfo);
    }

    /**
     * Writes every persisted column and returns the item's own id, not the row id reported by the
     * insert.
     */
    public static int insertItem(ItemInfo itemInfo) {
        if (itemInfo == null) {
            return 0;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", Integer.valueOf(itemInfo.getId()));
        contentValues.put("pageid", Integer.valueOf(itemInfo.getPageId()));
        contentValues.put("x", Integer.valueOf(itemInfo.getCellX()));
        contentValues.put("y", Integer.valueOf(itemInfo.getCellY()));
        contentValues.put("spanx", Integer.valueOf(itemInfo.getSpanX()));
        contentValues.put("spany", Integer.valueOf(itemInfo.getSpanY()));
        contentValues.put("pname", itemInfo.getPackageName());
        contentValues.put("cname", itemInfo.getClassName());
        contentValues.put("label", itemInfo.getLabel());
        contentValues.put("current_icon", itemInfo.getCurrentIcon());
        contentValues.put("icon", itemInfo.getIconBytes());
        contentValues.put("intent", itemInfo.getIntentUri());
        contentValues.put("wiid", Integer.valueOf(itemInfo.getWidgetId()));
        DatabaseManager.INSTANCE.getViewDb().insert("drag_drop_table", (String) null, contentValues);
        return itemInfo.getId();
    }

    public static void moveToFolder(ItemInfo itemInfo, String folderId) {
        if (itemInfo != null && itemInfo.getId() != 0) {
            // folderId must be numeric; anything else throws NumberFormatException. Only
            // page and x change; y is kept.
            itemInfo.setPageId(Integer.valueOf(folderId));
            itemInfo.setCellX(nextXForPage(folderId));
            updateItem(itemInfo);
        }
    }

    /**
     * The new id is one below the lowest existing folder id, so the first folder is -100. Folder
     * ids therefore stay negative, below the page ids that newPageId hands out from 0 upward.
     */
    public static String createFolder() {
        DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        Cursor rawQuery = databaseManager.getViewDb().rawQuery("SELECT id FROM drag_drop_folder_table ORDER BY id ASC LIMIT 1", (String[]) null);
        int lowestId = -99;
        if (CursorUtils.isNotEmpty(rawQuery) && rawQuery.moveToNext()) {
            lowestId = rawQuery.getInt(0);
        }
        rawQuery.close();
        int folderId = lowestId - 1;
        databaseManager.getViewDb().execSQL("INSERT INTO drag_drop_folder_table VALUES(" + folderId + ");");
        return String.valueOf(folderId);
    }

    /**
     * Returns the placed and saved item, or null. Null means every page is full and 10 or more
     * pages exist, or no cell fits even on a fresh page, or an exception was thrown. Exceptions,
     * NoSpaceException among them, are logged and not rethrown.
     */
    public static ItemInfo placeItem(ItemInfo itemInfo) {
        try {
            int[] loadPageOrder = loadPageOrder();
            ItemInfo findFreeCell = findFreeCell(itemInfo, loadPageOrder);
            if (findFreeCell != null) {
                saveItem(findFreeCell);
                return findFreeCell;
            } else if (loadPageOrder.length >= 10) {
                return null;
            } else {
                // A fresh page row is inserted before the search, and it is kept even if the item
                // does not fit on it.
                ItemInfo cellOnNewPage = findFreeCell(itemInfo, new int[]{newPageId()});
                if (cellOnNewPage != null) {
                    saveItem(cellOnNewPage);
                    return cellOnNewPage;
                }
                return null;
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
            return null;
        }
    }

    /**
     * Inserts and returns the highest page id plus 1, or 0 when the page table is empty.
     */
    public static int newPageId() {
        DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        Cursor rawQuery = databaseManager.getViewDb().rawQuery("SELECT pageid FROM page_table ORDER BY pageid DESC LIMIT 1", (String[]) null);
        int lastPageId = -1;
        if (CursorUtils.isNotEmpty(rawQuery) && rawQuery.moveToNext()) {
            lastPageId = rawQuery.getInt(0);
        }
        rawQuery.close();
        int pageId = lastPageId + 1;
        databaseManager.getViewDb().execSQL("INSERT INTO page_table VALUES(" + pageId + ");");
        return pageId;
    }

    public static int getPageCount() {
        Cursor queryPages = queryPages();
        int count = queryPages.getCount();
        queryPages.close();
        return count;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryPages() {
        DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        Cursor rawQuery = databaseManager.getViewDb().rawQuery("SELECT * FROM page_table", (String[]) null);
        return rawQuery;
    }

    public static void initDatabase(Context context) {
        DatabaseManager.INSTANCE.openViewDb(context);
    }

    /**
     * A temporary id of -10 keeps the two pages from sharing an id partway through, so the three
     * updates must run in this order. Only page_table changes. Items keep their stored pageid.
     */
    public static void swapPages(int first, int second) {
        DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        databaseManager.getViewDb().execSQL("UPDATE page_table SET pageid=-10 WHERE pageid=" + first);
        databaseManager.getViewDb().execSQL("UPDATE page_table SET pageid=" + first + " WHERE pageid=" + second);
        databaseManager.getViewDb().execSQL("UPDATE page_table SET pageid=" + second + " WHERE pageid=-10");
    }

    public static boolean isDiyEnabled(String packageName) {
        return AppSettings.INSTANCE.getPrefs().getBoolean('D' + "IY" + packageName, false);
    }

    public static void deleteItemById(int id) {
        DatabaseManager.INSTANCE.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE id=" + id);
    }

    public static void deleteItem(ItemInfo itemInfo) {
        deleteItemById(itemInfo.getId());
    }

    public static void deleteItemsByPackage(String packageName) {
        DatabaseManager.INSTANCE.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{packageName});
    }

    /**
     * Removes the page's items before removing the page row.
     */
    public static void deletePage(int pageId) {
        DatabaseManager.INSTANCE.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pageid=" + pageId);
        DatabaseManager.INSTANCE.getViewDb().execSQL("DELETE FROM page_table WHERE pageid=" + pageId);
    }

    /**
     * Only the x column changes, and the row is found by the FolderItem's position, which is used
     * as the item id.
     */
    public static void updateItemX(FolderItem appItem) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("x", Integer.valueOf(appItem.getCellCol()));
        DatabaseManager.INSTANCE.getViewDb().update("drag_drop_table", contentValues, "id=?", new String[]{String.valueOf(appItem.getPosition())});
    }

    /**
     * Writes the same columns as insertItem to the row with the item's id. Null items and items
     * with id 0 are skipped.
     */
    public static void updateItem(ItemInfo itemInfo) {
        if (itemInfo != null && itemInfo.getId() != 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", Integer.valueOf(itemInfo.getId()));
            contentValues.put("pageid", Integer.valueOf(itemInfo.getPageId()));
            contentValues.put("x", Integer.valueOf(itemInfo.getCellX()));
            contentValues.put("y", Integer.valueOf(itemInfo.getCellY()));
            contentValues.put("spanx", Integer.valueOf(itemInfo.getSpanX()));
            contentValues.put("spany", Integer.valueOf(itemInfo.getSpanY()));
            contentValues.put("pname", itemInfo.getPackageName());
            contentValues.put("cname", itemInfo.getClassName());
            contentValues.put("label", itemInfo.getLabel());
            contentValues.put("current_icon", itemInfo.getCurrentIcon());
            contentValues.put("icon", itemInfo.getIconBytes());
            contentValues.put("intent", itemInfo.getIntentUri());
            contentValues.put("wiid", Integer.valueOf(itemInfo.getWidgetId()));
            DatabaseManager.INSTANCE.getViewDb().update("drag_drop_table", contentValues, "id=?", new String[]{String.valueOf(itemInfo.getId())});
        }
    }
}
