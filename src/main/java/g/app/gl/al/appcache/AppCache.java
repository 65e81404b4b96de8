/*
 * Resolves launcher items to app details and icons, and holds the startup latches that other
 * threads wait on. Lookups go first to the in-memory map from AppSettings, keyed "package/class".
 * Next they go to the PackageManager through loadAppInfo, which builds a FolderItem with a label,
 * an icon and, for calendar apps, a date-dependent icon. getFromCache and getFromCacheFolder fill
 * an ItemInfo's drawable and prefer its stored icon bytes. initLatches creates nine latches with a
 * count of one; each await method waits on one of them with a fixed timeout and does nothing while
 * that latch is still null.
 */
package g.app.gl.al.appcache;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import g.app.gl.home.AppSettings;
import g.app.gl.home.ErrorLogger;
import g.app.gl.home.FolderItem;
import g.app.gl.home.FolderIconBuilder;
import g.app.gl.home.HomeActivity;
import g.app.gl.home.PageIconCache;
import g.app.gl.home.ThemeHelper;
import app.gl.database.IconLoader;
import app.gl.drag.ItemInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AppCache {
   /**
    * Each latch field stays null until initLatches runs, and every later call swaps it for a fresh
    * one.
    */
   private static CountDownLatch startupLatch;
   private static CountDownLatch cacheLatch;
   private static CountDownLatch iconLatch;
   private static CountDownLatch labelLatch;
   private static CountDownLatch folderLatch;
   private static CountDownLatch packageLatch;
   private static CountDownLatch dataLatch;
   private static CountDownLatch resourceLatch;
   private static CountDownLatch finishLatch;
   public static final AppCache INSTANCE;

   private AppCache() {
   }

   /**
    * An icon is requested only when the item has no stored bytes: null or zero-length bytes give
    * needIcon true, and any other length gives false.
    */
   private static FolderItem loadFromItem(ItemInfo item) {
      String packageName = item.getPackageName();
      Intrinsics.checkNotNull(packageName);
      String className = item.getClassName();
      Intrinsics.checkNotNull(className);
      boolean needIcon;
      if (item.getIconBytes() != null) {
         byte[] iconBytes = item.getIconBytes();
         Intrinsics.checkNotNull(iconBytes);
         if (iconBytes.length == 0) {
            needIcon = true;
         } else {
            needIcon = false;
         }
      } else {
         needIcon = true;
      }

      return loadAppInfo(packageName, className, needIcon);
   }

   /**
    * Returns null when the activity cannot be found. Without GET_META_DATA, metaData would always
    * be null.
    */
   private static FolderItem loadAppInfo(String pName, String cName, boolean needIcon) {
      Context context = AppSettings.INSTANCE.getLauncherRepo().getContext();
      PackageManager pm = context.getPackageManager();
      Intrinsics.checkNotNullExpressionValue(pm, "mContext.packageManager");
      FolderItem pageItem = new FolderItem();
      ActivityInfo activityInfo = null;

      try {
         // Throws NameNotFoundException when the package or activity is gone; activityInfo then
         // stays null and the method returns null.
         activityInfo = pm.getActivityInfo(new ComponentName(pName, cName), PackageManager.GET_META_DATA);
         Bundle metaData = activityInfo.metaData;
         pageItem.setId(activityInfo.packageName);
         pageItem.setOwner(activityInfo.name);
         pageItem.setLabel(activityInfo.loadLabel(pm).toString());
         String label = pageItem.getLabel();
         Intrinsics.checkNotNull(label);
         // The subtitle starts as a copy of the label.
         pageItem.setSubtitle(label);
         // Calendar apps may declare an icon array for a date-dependent icon
         if (metaData != null) {
            int iconArray = metaData.getInt("com.teslacoilsw.launcher.calendarIconArray");
            // Bundle.getInt yields 0 for a missing key, so a value below 1 falls through to the
            // second key.
            if (iconArray < 1) {
               iconArray = metaData.getInt("com.google.android.calendar.dynamic_icons");
            }

            if (iconArray >= 1) {
               // The array size is stored in columns before loadCalendarIcon runs; the icon is
               // replaced by the badge, and the item locked, only when that load succeeds and
               // leaves a non-null badge.
               pageItem.setColumns(iconArray);
               IconLoader iconLoader = new IconLoader(context);
               if (iconLoader.loadCalendarIcon(pageItem) && pageItem.getBadge() != null) {
                  pageItem.setIcon(pageItem.getBadge());
                  pageItem.setLocked(true);
               }
            }
         }

         // With needIcon false, the icon stays null unless the calendar step set one, and badge
         // and overlay are not set.
         if (needIcon) {
            try {
               if (pageItem.getIcon() == null) {
                  String packageName = pageItem.getId();
                  Intrinsics.checkNotNull(packageName);
                  // A failure here is only logged. PackageManager.getDrawable returns null for a
                  // resource it cannot find, and loadIcon below covers both cases.
                  pageItem.setIcon(pm.getDrawable(packageName, activityInfo.getIconResource(), null));
               }
            } catch (Exception e) {
               ErrorLogger.INSTANCE.logException(e);
            }

            if (pageItem.getIcon() == null) {
               pageItem.setIcon(activityInfo.loadIcon(pm));
            }

            // Badge and overlay hold the same drawable object as the icon.
            pageItem.setBadge(pageItem.getIcon());
            pageItem.setOverlay(pageItem.getIcon());
         }
      } catch (PackageManager.NameNotFoundException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

      return activityInfo != null ? pageItem : null;
   }

   /**
    * Looks up the map by "pName/cName", so "a.b" and "a.b.Main" give the key "a.b/a.b.Main", and
    * returns null when the key is absent. The map itself must be non-null or checkNotNull throws.
    */
   public static FolderItem getCached(String pName, String cName) {
      Intrinsics.checkNotNullParameter(pName, "pName");
      Intrinsics.checkNotNullParameter(cName, "cName");
      Map apps = AppSettings.INSTANCE.getAppsByPackage();
      Intrinsics.checkNotNull(apps);
      StringBuilder key = (new StringBuilder()).append(pName);
      key.append("/");
      key.append(cName);
      return (FolderItem)apps.get(key.toString());
   }

   /**
    * Always asks for an icon, unlike loadFromItem.
    */
   public static FolderItem loadAppDetail(String pName, String cName) {
      Intrinsics.checkNotNullParameter(pName, "pName");
      Intrinsics.checkNotNullParameter(cName, "cName");
      return loadAppInfo(pName, cName, true);
   }

   /**
    * Fills the item's icon drawable and its app name (iconName). The drawable is cleared first, so
    * an item left without a match ends with no icon.
    */
   public static void getFromCache(ItemInfo item, boolean force) {
      Intrinsics.checkNotNullParameter(item, "$this$getFromCache");
      item.setIconDrawable(null);
      boolean hasStoredIcon;
      FolderItem appDetail;
      String packageName;
      if (item.getCurrentIcon() != null) {
         byte[] iconBytes = item.getCurrentIcon();
         Intrinsics.checkNotNull(iconBytes);
         if (iconBytes.length == 0) {
            hasStoredIcon = true;
         } else {
            hasStoredIcon = false;
         }

         // The flip makes the flag true exactly for non-empty bytes: length 0 gives false and
         // length 12 gives true.
         hasStoredIcon ^= true;
      } else {
         hasStoredIcon = false;
      }

      // A stored icon stays as it is, app name and all, when the item carries its own label
      if (hasStoredIcon) {
         item.setIconDrawable(ThemeHelper.INSTANCE.decodeAppDrawable(item.getCurrentIcon()));
         boolean otherSource = false;
         if (item.getLabel() != null) {
            // A null label counts as the default label, so the app name refresh below still runs.
            otherSource = !Intrinsics.areEqual(item.getLabel(), AppSettings.INSTANCE.getBracketBang());
         }

         if (otherSource) {
            return;
         }
      }

      // force takes the drawer's app, icon pack and all, else reads from the PackageManager and
      // retries through loadFromItem. Otherwise only the in-memory map is read and nothing is loaded.
      if (force) {
         packageName = item.getPackageName();
         Intrinsics.checkNotNull(packageName);
         String className = item.getClassName();
         Intrinsics.checkNotNull(className);
         appDetail = getCached(packageName, className);
         if (appDetail == null) {
            appDetail = loadAppDetail(packageName, className);
         }
         if (appDetail == null) {
            // loadFromItem decides whether to load an icon from getIconBytes, not from
            // getCurrentIcon.
            appDetail = loadFromItem(item);
         }
      } else {
         packageName = item.getPackageName();
         Intrinsics.checkNotNull(packageName);
         String className = item.getClassName();
         Intrinsics.checkNotNull(className);
         appDetail = getCached(packageName, className);
      }

      // When no detail is found, the drawable stays as set above: null unless stored bytes were
      // decoded.
      if (appDetail != null) {
         // A decoded stored icon is never replaced here; only the app name is always refreshed.
         if (item.getIconDrawable() == null) {
            item.setIconDrawable(appDetail.getIcon());
         }

         item.setIconName(appDetail.getLabel());
      }

   }

   /**
    * Stored non-empty icon bytes always win, whatever their source. Otherwise a drawer folder (an id
    * of the folder table) takes its icon from FolderIconBuilder, a home folder from the page icon cache.
    */
   public static void getFromCacheFolder(ItemInfo item, boolean force) {
      Intrinsics.checkNotNullParameter(item, "$this$getFromCacheFolder");
      Drawable drawable;
      if (item.getCurrentIcon() != null) {
         byte[] iconBytes = item.getCurrentIcon();
         Intrinsics.checkNotNull(iconBytes);
         boolean hasStoredIcon;
         if (iconBytes.length == 0) {
            hasStoredIcon = true;
         } else {
            hasStoredIcon = false;
         }

         // The same flip as in getFromCache: true only for non-empty bytes, which are decoded and
         // end the method.
         hasStoredIcon ^= true;
         if (hasStoredIcon) {
            drawable = ThemeHelper.INSTANCE.decodeAppDrawable(item.getCurrentIcon());
            item.setIconDrawable(drawable);
            return;
         }
      }

      // The cache object is used only in the branch where the folder is in a drag.
      PageIconCache iconCache = new PageIconCache();
      String packageName = item.getPackageName();
      Intrinsics.checkNotNull(packageName);
      // The package name is the folder key for the drag check and for both icon sources.
      if (!HomeActivity.Companion.isFolderInDrag(packageName)) {
         // When the folder is not in a drag, the icon is built fresh by FolderIconBuilder and
         // force is ignored.
         item.setIconDrawable(new FolderIconBuilder().getFolderIcon(packageName, AppSettings.getLauncherRepo().getContext()).getIcon());
         return;
      }
      // Mask 10 leaves the second and fourth arguments at their defaults
      drawable = PageIconCache.getPageIcon$default(iconCache, packageName, null, force, false, 10, null).getIcon();
      item.setIconDrawable(drawable);
   }

   /**
    * The getters return the live field, null before initLatches, so a caller that kept a latch
    * still holds the old one after a later initLatches.
    */
   public static CountDownLatch getIconLatch() {
      return iconLatch;
   }

   public static CountDownLatch getLabelLatch() {
      return labelLatch;
   }

   /**
    * Waits at most 5 seconds; the boolean from await is dropped, so to the caller a timeout looks
    * the same as a count-down.
    */
   public static void awaitLabels() {
      try {
         CountDownLatch latch = labelLatch;
         if (latch != null) {
            latch.await(5L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

   }

   public static CountDownLatch getDataLatch() {
      return dataLatch;
   }

   /**
    * The same pattern with a 10-second limit; a null latch returns at once.
    */
   public static void awaitData() {
      try {
         CountDownLatch latch = dataLatch;
         if (latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

   }

   public static CountDownLatch getPackageLatch() {
      return packageLatch;
   }

   public static void awaitPackages() {
      try {
         CountDownLatch latch = packageLatch;
         if (latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

   }

   public static CountDownLatch getCacheLatch() {
      return cacheLatch;
   }

   public static CountDownLatch getStartupLatch() {
      return startupLatch;
   }

   public static CountDownLatch getFolderLatch() {
      return folderLatch;
   }

   public static void awaitFolders() {
      try {
         CountDownLatch latch = folderLatch;
         if (latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

   }

   /**
    * The startup wait has the longest limit, 20 seconds, against 10 for data, packages, folders,
    * resources and cache, and 5 for labels and icons.
    */
   public static void awaitStartup() {
      try {
         CountDownLatch latch = startupLatch;
         if (latch != null) {
            latch.await(20L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

   }

   public static CountDownLatch getResourceLatch() {
      return resourceLatch;
   }

   public static void awaitResources() {
      try {
         CountDownLatch latch = resourceLatch;
         if (latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

   }

   public static CountDownLatch getFinishLatch() {
      return finishLatch;
   }

   public static void awaitIcons() {
      try {
         CountDownLatch latch = iconLatch;
         if (latch != null) {
            latch.await(5L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

   }

   public static void awaitCache() {
      try {
         CountDownLatch latch = cacheLatch;
         if (latch != null) {
            latch.await(10L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         ErrorLogger.INSTANCE.logException(e);
      }

   }

   /**
    * Every latch starts at count 1, so a single countDown releases all its waiters. Calling this
    * again replaces all nine, and threads already waiting stay on the old latches.
    */
   public static void initLatches() {
      startupLatch = new CountDownLatch(1);
      cacheLatch = new CountDownLatch(1);
      iconLatch = new CountDownLatch(1);
      labelLatch = new CountDownLatch(1);
      folderLatch = new CountDownLatch(1);
      packageLatch = new CountDownLatch(1);
      dataLatch = new CountDownLatch(1);
      resourceLatch = new CountDownLatch(1);
      finishLatch = new CountDownLatch(1);
   }

   /**
    * Removes the detail from the map and, only if it was there, from the all-apps list. It is also
    * removed from the recent list when it is locked or selected. List.remove matches by equals
    * against the object taken from the map.
    */
   public static void removeFromCache(String pName, String cName) {
      Intrinsics.checkNotNullParameter(pName, "pName");
      Intrinsics.checkNotNullParameter(cName, "cName");
      AppSettings setting = AppSettings.INSTANCE;
      Map apps = setting.getAppsByPackage();
      Intrinsics.checkNotNull(apps);
      StringBuilder key = (new StringBuilder()).append(pName);
      key.append("/");
      key.append(cName);
      FolderItem pageItem = (FolderItem)apps.remove(key.toString());
      if (pageItem != null) {
         List appList = setting.getAllApps();
         Intrinsics.checkNotNull(appList);
         appList.remove(pageItem);
         if (pageItem.isLocked() || pageItem.isSelected()) {
            appList = setting.getRecentApps();
            Intrinsics.checkNotNull(appList);
            appList.remove(pageItem);
         }
      }

   }

   /**
    * Drops only the map entry; the all-apps and recent lists keep the item.
    */
   public static void removeFromMap(String pName, String cName) {
      Intrinsics.checkNotNullParameter(pName, "pName");
      Intrinsics.checkNotNullParameter(cName, "cName");
      Map apps = AppSettings.INSTANCE.getAppsByPackage();
      Intrinsics.checkNotNull(apps);
      StringBuilder key = (new StringBuilder()).append(pName);
      key.append("/");
      key.append(cName);
      apps.remove(key.toString());
   }

   static {
      // The private constructor makes this the only instance; every member is static.
      INSTANCE = new AppCache();
   }
}
