/*
 * Keeps the folderapps table, one row per app in a folder, keyed by folder id, package and class,
 * with a position. addToFolder replaces any row for the same app in the same folder. When asked to
 * append, it takes the next slot from nextFolderPosition. updatePosition writes an item's column
 * as its new position, unless the folder is being dragged; then the change goes to DragDropStore
 * and the table is not touched.
 */
package app.gl.al.folder;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

import g.app.gl.home.FolderItem;
import g.app.gl.home.HomeActivity;
import app.gl.database.CursorUtils;
import app.gl.database.DatabaseManager;
import app.gl.drag.DragDropStore;

public final class FolderDb {

   public static final void addToFolder(int folderId, String pname, String cname, int index) {
      Intrinsics.checkNotNullParameter(pname, "pname");
      Intrinsics.checkNotNullParameter(cname, "cname");
      // Deleting first means re-adding an app that is already in this folder moves it rather than
      // leaving two rows.
      DatabaseManager.INSTANCE.getFolderDb().execSQL("DELETE FROM folderapps WHERE id=? AND pname=? AND cname=?", new Object[]{folderId, pname, cname});
      int position = index;
      // -1 appends the app after the last position of the folder
      if (index == -1) {
         position = nextFolderPosition(folderId);
      }

      ContentValues values = new ContentValues();
      values.put("id", folderId);
      values.put("pname", pname);
      values.put("cname", cname);
      values.put("position", position);
      DatabaseManager.INSTANCE.getFolderDb().insert("folderapps", null, values);
   }

   // Bit 8 of the mask selects the default position -1.
   public static void addToFolder$default(int folderId, String pname, String cname, int index, int mask, Object unused) {
      if ((mask & 8) != 0) {
         index = -1;
      }

      addToFolder(folderId, pname, cname, index);
   }

   // Returns one past the highest stored position of the folder, or 0 when it has none.
   private static final int nextFolderPosition(int folderId) {
      // Only the largest position is read, so gaps are kept: rows at 0, 1 and 4 give 5.
      Cursor cursor = DatabaseManager.INSTANCE.getFolderDb().rawQuery("SELECT position FROM folderapps WHERE id=" + folderId + " ORDER BY position DESC LIMIT 1", null);
      Intrinsics.checkNotNullExpressionValue(cursor, "cursor");
      int position;
      if (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) {
         position = cursor.getInt(0);
      } else {
         // Using -1 here makes an empty folder start at position 0.
         position = -1;
      }

      cursor.close();
      return position + 1;
   }

   public static final void updatePosition(FolderItem appDetail) {
      Intrinsics.checkNotNullParameter(appDetail, "appDetail");
      // While the folder, looked up by the item's row as a string, is in a drag, the database row
      // is left as it is.
      if (HomeActivity.Companion.isFolderInDrag(String.valueOf(appDetail.getCellRow()))) {
         DragDropStore.INSTANCE.updateItemX(appDetail);
         return;
      }

      ContentValues newValues = new ContentValues();
      // The item's column is stored as the position and its row is used as the folder id; getId
      // and getOwner must be non-null or checkNotNull throws.
      newValues.put("position", appDetail.getCellCol());
      SQLiteDatabase database = DatabaseManager.INSTANCE.getFolderDb();
      String folderId = String.valueOf(appDetail.getCellRow());
      String pname = appDetail.getId();
      Intrinsics.checkNotNull(pname);
      String cname = appDetail.getOwner();
      Intrinsics.checkNotNull(cname);
      database.update("folderapps", newValues, "id=? AND pname=? AND cname=?", new String[]{folderId, pname, cname});
   }
}
