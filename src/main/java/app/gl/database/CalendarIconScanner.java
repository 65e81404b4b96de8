/*
 * Finds launcher activities in the app-calendar category whose metadata declares a dynamic
 * calendar icon array. It returns them keyed by package, so AppListLoader can give those apps a
 * day-of-month icon. It also answers whether a package has any launcher activity at all, disabled
 * ones included. DynamicIcon is the immutable class-name and value pair stored per package.
 */
package app.gl.database;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import g.app.gl.home.FolderItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CalendarIconScanner {
    public static final CalendarIconScanner INSTANCE = new CalendarIconScanner();

    private CalendarIconScanner() {
    }

    public final Map<String, DynamicIcon> findCalendarIcons(PackageManager manager) {
        // Insertion-ordered; empty when no activity qualifies.
        Map<String, DynamicIcon> map = new LinkedHashMap<>();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_CALENDAR);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        if (list != null && !list.isEmpty()) {
            for (ResolveInfo ri : list) {
                try {
                    FolderItem folderItem = new FolderItem();
                    folderItem.setId(ri.activityInfo.packageName);
                    folderItem.setOwner(ri.activityInfo.name);
                    String pname = folderItem.getId();
                    String cname = folderItem.getOwner();
                    // Without GET_META_DATA, metaData comes back null.
                    ActivityInfo activityInfo = manager.getActivityInfo(new ComponentName(pname, cname), PackageManager.GET_META_DATA);
                    Bundle metaData = activityInfo.metaData;
                    folderItem.setLabel(activityInfo.loadLabel(manager).toString());
                    folderItem.setSubtitle(folderItem.getLabel());
                    if (metaData != null) {
                        // Bundle.getInt returns 0 for a missing key, so the second metadata key is
                        // tried whenever the first is absent or below 1.
                        int iconCount = metaData.getInt("com.google.android.calendar.dynamic_icons");
                        if (iconCount < 1) {
                            iconCount = metaData.getInt("com.teslacoilsw.launcher.calendarIconArray");
                        }
                        if (iconCount > 0) {
                            String packageName = ri.activityInfo.packageName;
                            String name = ri.activityInfo.name;
                            // AppListLoader passes this value to setColumns, and IconLoader later
                            // treats it as a typed-array resource id. A second qualifying activity
                            // in the same package replaces the first.
                            map.put(packageName, new DynamicIcon(name, iconCount));
                        }
                    }
                } catch (Exception e) {
                    // A failure on one activity is printed and skipped without stopping the rest.
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * True when the package has any launcher activity. MATCH_DISABLED_COMPONENTS also counts
     * activities that are currently disabled.
     */
    public final boolean hasLauncherActivity(Context context, String pname) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
        if (list != null && !list.isEmpty()) {
            for (ResolveInfo resolveInfo : list) {
                // Returns on the first match; a null or empty result, or no match at all, gives
                // false.
                if (pname.equals(resolveInfo.activityInfo.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Immutable pair; iconCount carries the metadata value unchanged.
     */
    public static final class DynamicIcon {
        private final String className;
        private final int iconCount;

        public DynamicIcon(String cName, int iconCount) {
            this.className = cName;
            this.iconCount = iconCount;
        }

        public final String getClassName() {
            return this.className;
        }

        public final int getIconCount() {
            return this.iconCount;
        }
    }
}
