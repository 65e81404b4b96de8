/*
 * Static helpers tied to an app cache: one issues a delete on the cache table of the view database
 * with no selection, one counts down the resource latch that AppCache holds, and the rest only
 * null-check their argument or do nothing.
 */
package app.gl.al.cache;

import g.app.gl.home.FolderItem;
import g.app.gl.al.appcache.AppCache;
import app.gl.database.DatabaseManager;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Intrinsics;

public final class AppCacheManager {
    private static final String TABLE = "app_cache_table";

    public static final AppCacheManager INSTANCE = new AppCacheManager();

    private AppCacheManager() {}

    public static void clearCacheTable() {
        DatabaseManager.INSTANCE.getViewDb().delete(TABLE, null, null);
    }

    public static void checkName(String pName) {
        Intrinsics.checkNotNullParameter(pName, "pName");
    }

    public static void releaseStartupLatch() {
        // The latch may be unset, and then nothing is counted down.
        CountDownLatch latch = AppCache.INSTANCE.getResourceLatch();
        if (latch != null) {
            latch.countDown();
        }
    }

    public static void reset() {}

    public static void saveAppCache(FolderItem item) {
        Intrinsics.checkNotNullParameter(item, "$this$saveAppCache");
    }
}
