/*
 * Rebuilds the shared app lists in AppSettings so that folders come first and any entry already
 * filed in a folder is left out of the cached list. loadFolders reads the folder table, builds
 * each folder's icon, and deletes any folder whose icon is null together with the rows that name
 * it. loadFolderApps reads every folderapps row into two parallel lists of id and owner.
 * arrangeFolders then sorts the shared lists, puts the folders in front and copies the remaining
 * entries into the cached list. All state is shared through the AppSettings, DatabaseManager and
 * BadgeStore singletons.
 */
package g.app.gl.home;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.gl.database.CursorUtils;
import app.gl.database.DatabaseManager;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FolderSync {
   /**
    * Folders read from the folder table and sorted by FolderLabelOrder; this is null once the
    * constructor returns.
    */
   private List<FolderItem> folders;
   /**
    * Column 1 of each folderapps row; the list is null after construction, so isInFolder cannot be
    * used afterwards.
    */
   private List<String> folderAppIds;
   /**
    * Column 2 of each folderapps row.
    */
   private List<String> folderAppOwners;

   /**
    * Order matters: arrangeFolders reads the folders from loadFolders and the lists from
    * loadFolderApps, and clearCaches must come last.
    */
   public FolderSync(Context context) {
      this.loadFolders(context);
      this.loadFolderApps();
      this.arrangeFolders();
      this.clearCaches();
   }

   private final void clearCaches() {
      // The results survive only in AppSettings; the working lists are no longer needed once
      // arrangeFolders has run.
      this.folderAppIds = null;
      this.folderAppOwners = null;
      this.folders = null;
   }

   private final void arrangeFolders() {
      // Collects the folder-owned entries already in the list so they can be removed before the
      // fresh folders are inserted; without this, every folder would appear twice.
      List<FolderItem> folderEntries = new ArrayList<>();
      List<FolderItem> allApps = AppSettings.INSTANCE.getAllApps();

      for (FolderItem item : allApps) {
         if (Intrinsics.areEqual(item.getOwner(), AppSettings.INSTANCE.getFolderPackage())) {
            folderEntries.add(item);
         }
      }

      allApps = AppSettings.INSTANCE.getAllApps();
      allApps.removeAll(folderEntries);
      allApps = AppSettings.INSTANCE.getAllApps();
      List<FolderItem> hiddenApps = AppSettings.INSTANCE.getHiddenApps();
      // Hidden entries are taken out and added back only when the drawer is open, so after this
      // step the main list contains them only while isDrawerOpen() is true.
      allApps.removeAll(hiddenApps);
      if (AppSettings.INSTANCE.isDrawerOpen()) {
         allApps = AppSettings.INSTANCE.getAllApps();
         hiddenApps = AppSettings.INSTANCE.getHiddenApps();
         allApps.addAll(hiddenApps);
      }

      allApps = AppSettings.INSTANCE.getAllApps();
      CollectionsKt.sortWith(allApps, AllAppsLabelOrder.INSTANCE);
      hiddenApps = AppSettings.INSTANCE.getHiddenApps();
      CollectionsKt.sortWith(hiddenApps, HiddenAppsLabelOrder.INSTANCE);
      allApps = AppSettings.INSTANCE.getAllApps();
      // Folders are placed in front of the sorted apps
      allApps.addAll(0, this.folders);
      // sortOrder is reset and then raised by one for each folder entry copied to the cached list,
      // so it ends as the number of folders that are not themselves listed in folderapps.
      AppSettings.INSTANCE.setSortOrder(0);
      AppSettings.INSTANCE.setCachedApps(null);
      // The cached list is replaced with a new empty list before it is filled, so entries from an
      // earlier run do not remain.
      AppSettings.INSTANCE.setCachedApps(new ArrayList<>());
      allApps = AppSettings.INSTANCE.getAllApps();

      // Example: an app whose id and owner match a folderapps row is skipped and appears only
      // inside its folder, while a folder with no such row is copied and counted.
      for (FolderItem item : allApps) {
         if (!this.isInFolder(item.getId(), item.getOwner())) {
            if (Intrinsics.areEqual(item.getOwner(), AppSettings.INSTANCE.getFolderPackage())) {
               AppSettings.INSTANCE.setSortOrder(AppSettings.INSTANCE.getSortOrder() + 1);
            }

            List<FolderItem> cachedApps = AppSettings.INSTANCE.getCachedApps();
            if (cachedApps != null) {
               cachedApps.add(item);
            }
         }
      }

   }

   // Removes a folder that holds no apps, together with the folders nested in it.
   private final boolean deleteFolder(Context context, String folderId) {
      try {
         Cursor cursor = DatabaseManager.INSTANCE.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE id=" + folderId, null);
         // Deletion happens only when no folderapps row has this id; otherwise the cursor is
         // closed and false is returned.
         if (cursor.getCount() < 1) {
            cursor.close();
            HomeActivity.Companion.removeFromHome(context, folderId);
            ArrayList<String> childIds = new ArrayList<>();

            try {
               // The column-0 values of rows whose pname is this folder are read before those rows
               // are deleted, because after the deletion they can no longer be looked up.
               Cursor childCursor = DatabaseManager.INSTANCE.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE pname='" + folderId + "'", null);
               if (CursorUtils.isNotEmpty(childCursor)) {
                  while (childCursor.moveToNext()) {
                     childIds.add(childCursor.getString(0));
                  }
               }

               childCursor.close();
            } catch (Exception e) {
               // A failed child lookup is logged, and deletion continues with whatever ids were
               // gathered before the failure.
               ErrorLogger.logException(e);
            }

            DatabaseManager.INSTANCE.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname='" + folderId + "'");
            DatabaseManager.INSTANCE.getFolderDb().execSQL("DELETE FROM folderapps WHERE id=" + folderId);
            DatabaseManager.INSTANCE.getFolderDb().execSQL("DELETE FROM folder WHERE id=" + folderId);
            BadgeStore.INSTANCE.resetBadge(folderId);

            // Each gathered id goes through the same check, so a nested entry is removed only if
            // it also has no folderapps row with its id; the recursion goes as deep as the
            // nesting.
            for (String childId : childIds) {
               this.deleteFolder(context, childId);
            }

            return true;
         }

         cursor.close();
      } catch (Exception e) {
         ErrorLogger.logException(e);
      }

      // Also reached when any exception is thrown, because the exception is logged and not rethrown.
      return false;
   }

   // True when the id and the owner are listed together, in one row, among the apps stored in folders.
   private final boolean isInFolder(String id, String owner) {
      // The two lists are parallel, so index i holds the id and owner of the same row.
      for (int i = 0; i < this.folderAppOwners.size(); i++) {
         // Both values must match at the same index; a matching id paired with a different owner's
         // row does not count.
         if (Intrinsics.areEqual(this.folderAppIds.get(i), id) && Intrinsics.areEqual(this.folderAppOwners.get(i), owner)) {
            return true;
         }
      }

      return false;
   }

   private final void loadFolderApps() {
      this.folderAppIds = null;
      this.folderAppOwners = null;
      // New lists on each run; if the query fails partway through, the lists keep the rows read so
      // far and the exception is only logged.
      this.folderAppIds = new ArrayList<>();
      this.folderAppOwners = new ArrayList<>();

      try {
         Cursor cursor = DatabaseManager.INSTANCE.getFolderDb().rawQuery("SELECT * FROM folderapps", null);

         while (cursor.moveToNext()) {
            // Column 1 becomes the id and column 2 the owner; both are later compared with
            // FolderItem.getId() and getOwner().
            this.folderAppIds.add(cursor.getString(1));
            this.folderAppOwners.add(cursor.getString(2));
         }

         cursor.close();
      } catch (Exception e) {
         ErrorLogger.logException(e);
      }

   }

   private final void loadFolders(Context context) {
      this.folders = null;
      this.folders = new ArrayList<>();
      // The shared folder icon list is reset to empty before any folder is read.
      AppSettings.INSTANCE.setFolderIcons(null);
      AppSettings.INSTANCE.setFolderIcons(new ArrayList<>());

      try {
         Cursor cursor = DatabaseManager.INSTANCE.getFolderDb().rawQuery("SELECT * FROM folder", null);
         // With no folder rows the method returns here, which skips both the null-icon cleanup and
         // the sort below; folders stays an empty list.
         if (CursorUtils.isEmpty(cursor)) {
            cursor.close();
            return;
         }

         FolderIconBuilder iconBuilder = new FolderIconBuilder();

         while (cursor.moveToNext()) {
            FolderItem folder = new FolderItem();
            // The integer id from column 0 is kept as text, the form used in the SQL strings and
            // in the "id/owner" key.
            folder.setId(String.valueOf(cursor.getInt(0)));
            folder.setOwner(AppSettings.INSTANCE.getFolderPackage());
            AppSettings.IconEntry iconEntry = iconBuilder.getFolderIcon(folder.getId(), context);
            folder.setIcon(iconEntry.getIcon());
            if (folder.getIcon() == null) {
               // A folder without an icon is dropped along with its contents
               SQLiteDatabase database = DatabaseManager.INSTANCE.getFolderDb();
               database.execSQL("DELETE FROM folderapps WHERE id=" + folder.getId());
               database = DatabaseManager.INSTANCE.getFolderDb();
               database.execSQL("DELETE FROM folder WHERE id=" + folder.getId());
               HomeActivity.Companion.removeFromHome(context, folder.getId());
               BadgeStore.INSTANCE.resetBadge(folder.getId());
               // Child ids are collected before the pname rows are deleted; each id then goes
               // through deleteFolder, which keeps any id that still has a folderapps row.
               Cursor childCursor = DatabaseManager.INSTANCE.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE pname='" + folder.getId() + "'", null);
               ArrayList<String> childIds = new ArrayList<>();
               if (CursorUtils.isNotEmpty(childCursor)) {
                  while (childCursor.moveToNext()) {
                     childIds.add(childCursor.getString(0));
                  }
               }

               childCursor.close();
               DatabaseManager.INSTANCE.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname='" + folder.getId() + "'");

               for (String childId : childIds) {
                  this.deleteFolder(context, childId);
               }
            } else {
               // A folder that is kept reuses its icon as badge and overlay and its name from
               // column 1 as both label and subtitle.
               folder.setBadge(folder.getIcon());
               folder.setOverlay(folder.getIcon());
               folder.setLabel(cursor.getString(1));
               folder.setSubtitle(folder.getLabel());
               folder.setRows(BadgeStore.INSTANCE.getBadgeCount(folder.getId()));
               // Example: folder id 7 produces the key "7/" followed by the folder package; any
               // existing entry under that key is replaced.
               String key = folder.getId() + "/" + folder.getOwner();
               Map<String, FolderItem> appsByPackage = AppSettings.INSTANCE.getAppsByPackage();
               appsByPackage.put(key, folder);
               this.folders.add(folder);
            }
         }

         cursor.close();
      } catch (Exception e) {
         ErrorLogger.logException(e);
      }

      // Entries with a null icon are gathered first and removed afterwards, so the folder icon
      // list is not changed while it is being iterated.
      List<AppSettings.IconEntry> emptyIcons = new ArrayList<>();
      List<AppSettings.IconEntry> folderIcons = AppSettings.INSTANCE.getFolderIcons();

      for (AppSettings.IconEntry entry : folderIcons) {
         if (entry.getIcon() == null) {
            emptyIcons.add(entry);
         }
      }

      folderIcons = AppSettings.INSTANCE.getFolderIcons();
      if (folderIcons != null) {
         folderIcons.removeAll(emptyIcons);
      }

      // Sorting here sets the order in which arrangeFolders inserts the folders at the front of
      // the app list.
      CollectionsKt.sortWith(this.folders, FolderLabelOrder.INSTANCE);
   }
}
