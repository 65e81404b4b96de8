/*
 * Builds the launcher's in-memory app lists in one constructor call. It replaces the shared
 * AppSettings collections, queries every launcher activity, and turns each into a FolderItem with
 * label, badge and any user-edited icon or label. Each item is filed under a "package/class" key
 * and into either the hidden list or the all-apps list. Calendar apps that declare a dynamic icon
 * array then get today's icon and are added to the recent-apps list. Icon-pack setup brackets the
 * work: size and manager are prepared before the scan, and the pack is applied after it.
 */
package app.gl.database;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import g.app.gl.home.AppSettings;
import g.app.gl.home.BadgeStore;
import g.app.gl.home.ErrorLogger;
import g.app.gl.home.FolderItem;
import g.app.gl.home.HomeActivity;
import g.app.gl.home.IconPackManager;
import g.app.gl.home.R;
import g.app.gl.home.ShortcutPackages;
import g.app.gl.home.ThemeHelper;
import g.app.gl.home.WidgetProviderLister;
import g.app.gl.al.appcache.AppCache;
import app.gl.database.CalendarIconScanner.DynamicIcon;
import app.gl.drag.DragDropStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppListLoader {
    public static final Companion Companion = new Companion();

    public AppListLoader(Context context) {
        // Each run starts from fresh empty collections, so the lists hold only what this run adds;
        // loadHiddenApps runs after the reset.
        AppSettings.INSTANCE.setAllApps(new ArrayList());
        AppSettings.INSTANCE.setAppsByPackage(new LinkedHashMap());
        AppSettings.INSTANCE.setHiddenApps(new ArrayList());
        AppSettings.INSTANCE.setRecentApps(new ArrayList());
        HomeActivity.Companion.loadHiddenApps();

        PackageManager manager = context.getPackageManager();

        // Scanned before the main loop, but the result is only used in the calendar pass after the
        // loop.
        Map<String, DynamicIcon>
                calendarProviders = CalendarIconScanner.INSTANCE.findCalendarIcons(manager);

        List<String> widgetPackageNames = WidgetProviderLister.INSTANCE.getWidgetProviderPackages();
        List<String> packagesToBeHidden = ShortcutPackages.INSTANCE.getShortcutPackages(manager);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> applist = manager.queryIntentActivities(intent, 0);

        // Must run before the loop and before applyIconPack. When the ICONPACK preference is on,
        // it computes the icon size and creates the IconPackManager that applyIconPack uses later.
        prepareIconPack();
        AppCache.INSTANCE.awaitResources();

        for (ResolveInfo resolveInfo : applist) {
            ActivityInfo info = resolveInfo.activityInfo;

            // The launcher's own activities are skipped, so it never lists itself.
            if (context.getPackageName().equals(info.packageName))
                continue;

            FolderItem folderItem = new FolderItem();
            folderItem.setId(info.packageName);
            folderItem.setOwner(info.name);
            // Both flags are plain membership tests on the package name, so every activity of a
            // listed package gets the same value.
            folderItem.setHome(widgetPackageNames.contains(folderItem.getId()));
            folderItem.setHidden(packagesToBeHidden.contains(folderItem.getId()));

            folderItem.setLabel(info.loadLabel(manager).toString());
            folderItem.setSubtitle(folderItem.getLabel());

            try {
                // Asks for the activity's own icon resource. Any failure is swallowed and, like a
                // null result, falls through to loadIcon below.
                folderItem.setBadge(manager.getDrawable(folderItem.getId(), info.getIconResource(), null));
            } catch (Exception ignored) {
            }

            if (folderItem.getBadge() == null)
                folderItem.setBadge(info.loadIcon(manager));
            // Icon and overlay start as the same drawable as the badge; loadEditedIcon may swap
            // the overlay for a user-edited image.
            folderItem.setIcon(folderItem.getBadge());
            folderItem.setOverlay(folderItem.getBadge());

            folderItem.setRows(BadgeStore.INSTANCE.getBadgeCount(folderItem.getId()));
            Companion.loadEditedIcon(folderItem);

            // Keyed by package and class, e.g. "a.b/a.b.Main". Two launcher activities in one
            // package get separate entries, while a repeated component replaces the earlier one.
            String componentKey = folderItem.getId() + '/' + folderItem.getOwner();
            Map<String, FolderItem> appsByPackage = AppSettings.INSTANCE.getAppsByPackage();
            appsByPackage.put(componentKey, folderItem);

            // An item goes to exactly one of the two lists: hiddenApps when isDefaultFor matches,
            // otherwise allApps.
            if (HomeActivity.Companion.isDefaultFor(folderItem.getId(), folderItem.getOwner())) {
                List hiddenApps = AppSettings.INSTANCE.getHiddenApps();
                hiddenApps.add(folderItem);
            } else {
                List allApps = AppSettings.INSTANCE.getAllApps();
                allApps.add(folderItem);
            }
        }

        for (String packageName : calendarProviders.keySet()) {
            DynamicIcon dynamicIcon = calendarProviders.get(packageName);
            if (dynamicIcon != null) {
                // The cached item must also have exactly the class named in the metadata before
                // its icon is changed.
                FolderItem whichApp = AppCache.INSTANCE.getCached(packageName, dynamicIcon.getClassName());
                if (whichApp != null) {
                    String owner = whichApp.getOwner();
                    if (owner.equals(dynamicIcon.getClassName())) {
                        // Must be set before loadCalendarIcon, which reads getColumns() as the array
                        // id.
                        whichApp.setColumns(dynamicIcon.getIconCount());
                        // A fresh IconLoader reads today's entry from the app's typed array into
                        // the badge; on false the item is left unchanged.
                        if (new IconLoader(context).loadCalendarIcon(whichApp)) {
                            if (whichApp.getBadge() != null) {
                                whichApp.setIcon(whichApp.getBadge());
                                whichApp.setLocked(true);
                                List dynamicApps = AppSettings.INSTANCE.getRecentApps();
                                dynamicApps.add(whichApp);
                                // loadEditedIcon sets isEnabled true only after decoding a custom
                                // icon. When it is false, the overlay follows the new calendar
                                // badge; otherwise the existing overlay stays.
                                if (!whichApp.isEnabled()) {
                                    whichApp.setOverlay(whichApp.getBadge());
                                }
                            }
                        }
                    }
                }
            }
        }

        applyIconPack();
    }

    private final void applyIconPack() {
        // Does nothing unless the ICONPACK preference is on and prepareIconPack created a manager;
        // applyToAll runs once, after every item has been built.
        if (!AppSettings.INSTANCE.getPrefs().getBoolean("ICONPACK", false))
            return;

        IconPackManager iconPackManager = AppSettings.INSTANCE.getIconPackManager();
        if (iconPackManager != null) {
            iconPackManager.applyToAll();
        }
    }

    /**
     * Scales the launcher's own icon height by the ICONPACKICONFACTOR preference: 0 gives 0.7, 2
     * gives 1.8, and 1 or any other value gives 1.0. E.g. a 192 px icon with factor 2 gives 345
     * (345.6 truncated by the int cast).
     */
    private final void loadIconPackSize() {
        try {
            int factor = AppSettings.INSTANCE.getPrefs()
                    .getInt("ICONPACKICONFACTOR", 1);
            float percent = 1.0f;
            if (factor != 0) {
                if (factor == 1) {
                    percent = 1.0f;
                } else if (factor == 2) {
                    percent = 1.8f;
                }
            } else {
                percent = 0.7f;
            }

            Drawable drawable = AppSettings.INSTANCE.getLauncherRepo().getContext().getPackageManager()
                    .getDrawable(AppSettings.INSTANCE.getLauncherRepo().getContext().getPackageName(),
                            R.mipmap.ic_launcher, null);
            AppSettings.INSTANCE.setIconPackIconSize((int) ((float) drawable.getIntrinsicHeight() * percent));
        } catch (Exception ignored) {
            // If the drawable lookup throws, the size falls back to the WIDTH preference divided
            // by 5.5, e.g. the default 480 gives 87.
            int width = AppSettings.INSTANCE.getPrefs().getInt("WIDTH", 480);
            AppSettings.INSTANCE.setIconPackIconSize((int) ((float) width / 5.5f));
        }
    }

    private final void prepareIconPack() {
        if (!AppSettings.INSTANCE.getPrefs().getBoolean("ICONPACK", false))
            return;

        // The old manager is cleared and the size recomputed first, so the size is already set
        // when the new manager is constructed.
        AppSettings.INSTANCE.setIconPackManager(null);
        loadIconPackSize();
        AppSettings.INSTANCE.setIconPackManager(new IconPackManager(AppSettings.INSTANCE.getLauncherRepo().getContext()));
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Every item starts as not enabled and only becomes enabled when a stored, non-empty icon
         * blob for its package and class decodes to a drawable. A blob that fails to decode puts
         * the plain icon back as overlay. Nothing is read unless DragDropStore reports DIY editing
         * on for the package.
         */
        public final void loadEditedIcon(FolderItem folderItem) {
            folderItem.setEnabled(false);
            Cursor cursor = null;
            try {
                if (DragDropStore.INSTANCE.isDiyEnabled(folderItem.getId())) {
                    cursor = DatabaseManager.INSTANCE.getViewDb().rawQuery(
                            "SELECT icon,label FROM " +
                                    "drawer_edit_table WHERE pname=? AND cname=?",
                            new String[]{folderItem.getId(), folderItem.getOwner()});
                    if (CursorUtils.isNotEmpty(cursor) && cursor.moveToNext()) {
                        folderItem.setIconBytes(cursor.getBlob(0));
                        if (folderItem.getIconBytes() != null) {
                            byte[] iconBytes = folderItem.getIconBytes();
                            if (!(iconBytes.length == 0)) {
                                folderItem.setOverlay(
                                        ThemeHelper.INSTANCE
                                                .decodeAppDrawable(folderItem.getIconBytes()));
                                folderItem.setEnabled(true);
                                if (folderItem.getOverlay() == null) {
                                    folderItem.setOverlay(folderItem.getIcon());
                                    folderItem.setEnabled(false);
                                }
                            }
                        }

                        String label = cursor.getString(1);
                        // The stored label replaces the item's label unless it is null or equal to
                        // AppSettings' bracket-bang value.
                        if (label != null && !label.equals(AppSettings.INSTANCE.getBracketBang())) {
                            folderItem.setLabel(label);
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // Any error during the query or decoding is logged and leaves the fields set so
                // far in place; the cursor is closed here on that path.
                ErrorLogger.logException(e);
                if (cursor != null) cursor.close();
            }
        }
    }
}
