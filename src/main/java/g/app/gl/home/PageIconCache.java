package g.app.gl.home;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import g.app.gl.al.appcache.AppCache;
import g.app.gl.home.AppSettings.IconEntry;
import app.gl.database.DatabaseManager;
import app.gl.database.IconLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Builds and caches the icons of home-screen folders. A home folder is a page of drag_drop_table:
 * its members are the rows whose pageid is the folder id. Entries live in
 * AppSettings.folderIconCache, keyed by folder id.
 */
public final class PageIconCache {

    /**
     * Always returns an entry. Its icon is null when the folder has no members, and such an entry
     * is not cached. force resolves member apps through the PackageManager instead of the
     * in-memory app map; refresh builds a new icon even when one is cached.
     */
    public final IconEntry getPageIcon(String id, Context ctx, boolean force, boolean refresh) {
        if (refresh) {
            removeFromCache(id);
        } else {
            for (IconEntry o : AppSettings.INSTANCE.getFolderIconCache()) {
                if (Objects.equals(o.getPackageName(), id)) {
                    return o;
                }
            }
        }

        IconEntry entry = new IconEntry();
        entry.setPackageName(id);
        entry.setPinned(false);
        if (id == null) {
            return entry;
        }
        if (AppSettings.INSTANCE.getFolderBackground() == null) {
            new FolderIconBitmap(ctx);
        }

        // The preview shows the first columnLimit members in x order, as the folder lists them.
        List<Drawable> drs = new ArrayList<>();
        Cursor cursor = DatabaseManager.INSTANCE.getViewDb().rawQuery("SELECT pname,cname,current_icon,icon FROM drag_drop_table WHERE pageid=? ORDER BY x ASC", new String[]{id});
        while (drs.size() < AppSettings.INSTANCE.getColumnLimit() && cursor.moveToNext()) {
            Drawable drawable = memberIcon(id, cursor, ctx, force);
            if (drawable != null) {
                drs.add(DrawableCopier.copy(drawable));
            }
        }
        cursor.close();
        if (drs.isEmpty()) {
            return entry;
        }

        try {
            entry.setIcon(new BitmapDrawable(ctx.getResources(), new FolderIconBuilder().composeIcon(drs)));
            AppSettings.INSTANCE.getFolderIconCache().add(entry);
        } catch (Exception e) {
            // The fallback is not cached, so the next call tries to compose again.
            ErrorLogger.logException(e);
            entry.setIcon(IconLoader.Companion.getDrawable(ctx, R.drawable.augl_folder));
        }
        return entry;
    }

    public final IconEntry getPageIcon(String id, Context ctx) {
        return getPageIcon(id, ctx, false, false);
    }

    // Bits 2, 4 and 8 of the mask select the defaults of ctx, force and refresh.
    public static IconEntry getPageIcon$default(PageIconCache cache, String id, Context ctx, boolean force, boolean refresh, int mask, Object unused) {
        if ((mask & 2) != 0) {
            ctx = AppSettings.getLauncherRepo().getContext();
        }
        if ((mask & 4) != 0) {
            force = false;
        }
        if ((mask & 8) != 0) {
            refresh = false;
        }
        return cache.getPageIcon(id, ctx, force, refresh);
    }

    /**
     * A member's custom icon wins. Nested folders show their own preview, shortcuts their stored
     * icon, and apps the icon of the installed app; an app that cannot be resolved keeps its slot
     * with the default icon.
     */
    private Drawable memberIcon(String id, Cursor cursor, Context ctx, boolean force) {
        String pname = cursor.getString(0);
        String cname = cursor.getString(1);
        Drawable drawable = ThemeHelper.INSTANCE.decodeDrawable(ctx, cursor.getBlob(2));
        if (drawable != null) {
            return drawable;
        }
        if (Objects.equals(cname, AppSettings.getFolderPackage())) {
            // A folder listed inside itself is skipped to stop endless recursion.
            if (Objects.equals(pname, id)) {
                return null;
            }
            return getPageIcon(pname, ctx, force, false).getIcon();
        }
        if (cname != null && cname.startsWith(AppSettings.getPlusMarker())) {
            return ThemeHelper.INSTANCE.decodeDrawable(ctx, cursor.getBlob(3));
        }
        try {
            FolderItem app = force ? AppCache.loadAppDetail(pname, cname) : AppCache.getCached(pname, cname);
            if (app != null) {
                drawable = app.getOverlay() != null ? app.getOverlay() : app.getIcon();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return drawable != null ? drawable : new IconLoader(ctx).getDrawable(R.drawable.android_icon);
    }

    /**
     * Removes every cached entry of the folder, so the next getPageIcon builds it again.
     */
    public final void removeFromCache(String id) {
        Iterator<IconEntry> it = AppSettings.INSTANCE.getFolderIconCache().iterator();
        while (it.hasNext()) {
            if (Objects.equals(it.next().getPackageName(), id)) {
                it.remove();
            }
        }
    }
}
