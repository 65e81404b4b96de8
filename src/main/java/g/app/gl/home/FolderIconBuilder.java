/*
 * Produces folder preview icons and keeps them in the shared AppSettings.folderIcons cache.
 * getFolderIcon is the entry point. It returns a cached entry when one matches the folder id.
 * Otherwise it uses a custom image stored in the view database, when DragDropStore enables one for
 * that folder, or else an icon built by buildFolderIcon. buildFolderIcon reads the folder's
 * members in position order, gathers up to four drawables (recursing through getFolderIcon for
 * nested folders) and passes them to composeIcon, which lays them out two per row. Empty folders
 * are deleted from the database, and removeFolderIcon evicts a cache entry so the next request
 * rebuilds it.
 */
package g.app.gl.home;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import g.app.gl.home.AppSettings.IconEntry;
import app.gl.database.CursorUtils;
import app.gl.database.DatabaseManager;
import app.gl.database.IconLoader;
import app.gl.drag.DragDropStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class FolderIconBuilder {
    /**
     * Has side effects beyond building. Empty folders lose their folder and folderapps rows and
     * their badge, and member rows that throw while loading are deleted.
     */
    private final IconEntry buildFolderIcon(String id, Context ctx) {
        ArrayList<Drawable> icons = new ArrayList<>();
        boolean pinnedFlag = false;
        boolean readFailed = false;
        try {
            DatabaseManager database = DatabaseManager.INSTANCE;
            Cursor cursor = database.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE id=? ORDER BY position ASC", new String[]{id});
            // No rows for this folder: this removes rows that list it as a member elsewhere,
            // removes the folder record, clears its badge and returns an uncached entry with no
            // icon.
            if (CursorUtils.isEmpty(cursor)) {
                cursor.close();
                database.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{id});
                database.getFolderDb().execSQL("DELETE FROM folder WHERE id=?", new Object[]{id});
                BadgeStore.INSTANCE.resetBadge(id);
                IconEntry entry = new IconEntry();
                entry.setIcon(null);
                entry.setPackageName(id);
                entry.setPinned(false);
                return entry;
            }
            while (cursor.moveToNext()) {
                // Stops once columnLimit (4) drawables are collected, so members later in position
                // order are never read.
                if (icons.size() == AppSettings.INSTANCE.getColumnLimit()) break;
                FolderItem member = new FolderItem();
                // Column 1 holds the member's id and column 2 its owner. An owner equal to
                // folderPackage marks a nested folder.
                member.setId(cursor.getString(1));
                member.setOwner(cursor.getString(2));
                if (Objects.equals(member.getOwner(), AppSettings.INSTANCE.getFolderPackage())) {
                    // A folder listed inside itself is skipped, which keeps getFolderIcon from
                    // recursing into the same id.
                    if (Objects.equals(member.getId(), id)) continue;
                    // A nested folder contributes its own preview, taken from the cache or built
                    // now. An entry with no icon adds nothing.
                    IconEntry entry = getFolderIcon(member.getId(), ctx);
                    if (entry != null && entry.getIcon() != null) {
                        icons.add(entry.getIcon());
                        if (entry.getPinned()) {
                            pinnedFlag = true;
                        }
                    }
                    continue;
                }
                try {
                    // An app that getAppInfo does not find still takes a slot, showing the default
                    // android icon.
                    FolderItem app = HomeActivity.Companion.getAppInfo(Objects.requireNonNull(member.getId()), Objects.requireNonNull(member.getOwner()));
                    Drawable drawable;
                    if (app != null) {
                        if (app.isLocked()) {
                            pinnedFlag = true;
                        }
                        drawable = DrawableCopier.copy(Objects.requireNonNull(app.getOverlay()));
                    } else {
                        drawable = DrawableCopier.copy(new IconLoader(ctx).getDrawable(R.drawable.android_icon));
                    }
                    icons.add(drawable);
                } catch (Exception error) {
                    ErrorLogger.INSTANCE.logException(error);
                    // The rows of the failing member, matched on pname, are deleted, and the loop
                    // moves on to the next row.
                    DatabaseManager.INSTANCE.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{member.getId()});
                }
            }
            cursor.close();
        } catch (Exception error) {
            ErrorLogger.logException(error);
            // A failed query leaves readFailed set, which skips the deletion below.
            readFailed = true;
        }

        // Every member failed or was skipped, so the folder itself is deleted. The returned entry
        // is not cached. A failed read of the folder's rows deletes nothing: the folder shows its
        // bare background.
        if (icons.isEmpty() && !readFailed) {
            DatabaseManager database = DatabaseManager.INSTANCE;
            database.getFolderDb().execSQL("DELETE FROM folderapps WHERE id=?", new Object[]{id});
            database.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{id});
            database.getFolderDb().execSQL("DELETE FROM folder WHERE id=?", new Object[]{id});
            BadgeStore.INSTANCE.resetBadge(id);
            IconEntry entry = new IconEntry();
            entry.setIcon(null);
            entry.setPackageName(id);
            entry.setPinned(pinnedFlag);
            return entry;
        }

        IconEntry entry;
        try {
            entry = new IconEntry();
            // Only a successfully composed preview is added to the cache. The fallback folder
            // drawable below is returned uncached, so the next call tries to compose again.
            entry.setIcon(new BitmapDrawable(ctx.getResources(), composeIcon(icons)));
            entry.setPackageName(id);
            entry.setPinned(pinnedFlag);
            Objects.requireNonNull(AppSettings.INSTANCE.getFolderIcons()).add(entry);
        } catch (Exception error) {
            entry = new IconEntry();
            entry.setIcon(IconLoader.Companion.getDrawable(ctx, R.drawable.augl_folder));
            entry.setPackageName(id);
            entry.setPinned(pinnedFlag);
        }

        return entry;
    }

    // Draws the icons two per row on a scaled copy of the folder background.
    final Bitmap composeIcon(List<? extends Drawable> list) {
        int width = Objects.requireNonNull(AppSettings.INSTANCE.getFolderBackground()).getWidth() / 2;
        int height = Objects.requireNonNull(AppSettings.INSTANCE.getFolderBackground()).getHeight() / 2;
        int padding = 5;
        Bitmap output;
        try {
            // The canvas is two cells plus half a cell plus 5 pixels of padding in each direction.
            // A 200x160 background gives a 100x80 cell and a 255x205 output. If scaling runs out
            // of memory, the unscaled shared background is returned with no icons drawn on it.
            output = Bitmap.createScaledBitmap(Objects.requireNonNull(AppSettings.INSTANCE.getFolderBackground()), width * 2 + width / 2 + padding, height * 2 + height / 2 + padding, false);
        } catch (OutOfMemoryError error) {
            return Objects.requireNonNull(AppSettings.INSTANCE.getFolderBackground());
        }

        Canvas canvas = new Canvas(output);
        int size = list.size();
        // rows is size/2 rounded up: three icons give two rows, and the second row holds one icon.
        int rows = size / 2;
        if (size % 2 != 0) {
            rows++;
        }
        int index = 0;
        for (int row = 0; row < rows; row++) {
            // The j bound places at most two icons per row, and the index bound stops at the last
            // icon when the count is odd.
            for (int j = 0; j <= 1 && size - 1 >= index; index++, j++) {
                Drawable drawable = list.get(index).mutate();
                int icHeight = drawable.getIntrinsicHeight();
                int icWidth = drawable.getIntrinsicWidth();
                float left;
                float top;
                if (j == 0) {
                    if (row != 0) {
                        // Offsets use integer division before widening to float. With the 100x80
                        // cell, left is 25 for the first column and 100+25+5=130 for the second.
                        // top is 20 for row 0 and 80+20+5=105 for row 1.
                        left = width / AppSettings.INSTANCE.getColumnLimit();
                        top = height * row + height / AppSettings.INSTANCE.getColumnLimit() + padding * row;
                    } else {
                        left = width / AppSettings.INSTANCE.getColumnLimit();
                        top = height / AppSettings.INSTANCE.getColumnLimit();
                    }
                } else {
                    left = width * j + width / AppSettings.INSTANCE.getColumnLimit() + padding * j;
                    if (row != 0) {
                        top = height * row + height / AppSettings.INSTANCE.getColumnLimit() + padding * row;
                    } else {
                        top = height / AppSettings.INSTANCE.getColumnLimit();
                    }

                }

                canvas.translate(left, top);
                // Each icon is stretched to the full cell size for drawing. Its bounds are then
                // reset to its intrinsic size, and the translation is undone so the next icon
                // starts from the canvas origin.
                drawable.setBounds(0, 0, width, height);
                drawable.draw(canvas);
                drawable.setBounds(0, 0, icWidth, icHeight);
                canvas.translate(-left, -top);
            }
        }

        canvas.save();
        return output;
    }

    /**
     * Returns null when the bytes are not a decodable image or decoding throws, so the caller can
     * fall back to building the icon.
     */
    private final Drawable decodeDrawable(Context ctx, byte[] array) {
        try {
            Bitmap b = BitmapFactory.decodeByteArray(array, 0, array.length);
            if (b != null) {
                return new BitmapDrawable(ctx.getResources(), b);
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public final void removeFolderIcon(String folderId) {
        IconEntry entry = null;
        // Ids containing a dot are ignored and nothing is removed. Otherwise only the first cached
        // entry with this id is evicted.
        if (kotlin.text.StringsKt.contains(folderId, ".", false)) return;
        List<IconEntry> list = Objects.requireNonNull(AppSettings.INSTANCE.getFolderIcons());
        for (IconEntry o : list) {
            if (Objects.equals(o.getPackageName(), folderId)) {
                entry = o;
                break;
            }
        }
        if (entry != null) {
            Objects.requireNonNull(AppSettings.INSTANCE.getFolderIcons()).remove(entry);
        }
    }

    public final IconEntry getFolderIcon(String folderId, Context ctx) {
        if (folderId == null) {
            return null;
        }
        // Creates a FolderIconBitmap when no folder background exists yet, before any cached or
        // built icon is returned.
        if (AppSettings.INSTANCE.getFolderBackground() == null) {
            new FolderIconBitmap(ctx);
        }

        // A cache hit returns the shared entry object itself, so changes to it are seen by every
        // holder.
        for (IconEntry o : Objects.requireNonNull(AppSettings.INSTANCE.getFolderIcons())) {
            if (Objects.equals(o.getPackageName(), folderId)) {
                return o;
            }
        }

        try {
            // When enabled for this folder, a custom image replaces the composed preview and is
            // cached unpinned. The image is stored as a blob in column 2 of drawer_edit_table and
            // keyed by the folder id and folderPackage.
            if (DragDropStore.INSTANCE.isDiyEnabled(folderId)) {
                SQLiteDatabase database = DatabaseManager.INSTANCE.getViewDb();
                Cursor cursor = database.rawQuery("SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?", new String[]{
                        folderId, AppSettings.INSTANCE.getFolderPackage()});
                if (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) {
                    byte[] bytes = cursor.getBlob(2);
                    if (bytes != null && bytes.length != 0) {
                        IconEntry entry = new IconEntry();
                        entry.setPackageName(folderId);
                        entry.setPinned(false);
                        entry.setIcon(this.decodeDrawable(ctx, bytes));
                        if (entry.getIcon() != null) {
                            Objects.requireNonNull(AppSettings.INSTANCE.getFolderIcons()).add(entry);
                            cursor.close();
                            return entry;
                        }
                    }
                }

                cursor.close();
            }
        } catch (Exception error) {
            ErrorLogger.logException(error);
        }

        // An empty or undecodable blob, a disabled custom image, or a logged exception all end
        // here, building the preview from the folder's members.
        return this.buildFolderIcon(folderId, ctx);
    }
}
