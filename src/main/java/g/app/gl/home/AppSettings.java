/*
 * Holds the launcher's process-wide shared state as static fields: the preferences and repository
 * handles, app lists, the folder icon cache and background, layout limits, click callbacks and
 * four broadcast receivers. Each mutable value is stored once, and the public field and its static
 * getter/setter pair read and write that same storage, so a write through either path is seen by
 * both. getPrefs and getLauncherRepo throw until initPrefs or setPrefs, and setLauncherRepo, have
 * run, so those must come first. The receivers are built once in the static initializer and
 * forward events to whichever HomeCallbacks is stored in homeScreen at the moment they fire.
 */
package g.app.gl.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.preference.PreferenceManager;

import g.app.gl.al.listeners.ItemClickListener;
import g.app.gl.al.listeners.ItemLongClickListener.LongClickCallback;
import g.app.gl.home.IconPackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.UninitializedPropertyAccessException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppSettings {
    /**
     * The constructor is private and every member is static, so calls through INSTANCE and calls
     * through the class reach the same state.
     */
    public static final AppSettings INSTANCE = new AppSettings();

    /**
     * Owner value that marks a row as a nested folder rather than an app. FolderIconBuilder
     * compares folder member owners and the cname column of drawer_edit_table against it.
     */
    @NotNull
    public static final String folderPackage = "g.glauncher.folder";

    @NotNull
    private static final String contactSearchPackage = "g.gl.contactsearch";

    @NotNull
    private static final String noneLabel = "None";

    @NotNull
    public static final String bangMarker = "!";

    @NotNull
    public static final String plusMarker = "+";

    @NotNull
    private static final String shellPrefix = "!sh!";

    @NotNull
    private static final String shellPrefixDouble = "!sh!!";

    @NotNull
    public static final String doublePlus = "++";

    @NotNull
    private static final String triplePlus = "+++";

    @NotNull
    public static final String bracketBang = "[!]";

    @NotNull
    public static final String drawerLabel = "DRAWER";

    @NotNull
    public static final String homeLabel = "HOME";

    @NotNull
    private static final String secondLabel = "second";

    @NotNull
    private static final String plusSign = "+";
    public static final int defaultIconSize = 68;

    /**
     * Null until initPrefs or setPrefs runs. getPrefs throws rather than return null.
     */
    @NotNull
    public static SharedPreferences prefs;

    /**
     * Null until setLauncherRepo runs. getLauncherRepo throws rather than return null.
     */
    @NotNull
    public static LauncherRepo launcherRepo;

    /**
     * Target of the screen-on, refresh and widget receivers below. While it is null, those
     * receivers drop their events without error.
     */
    @Nullable
    public static HomeCallbacks homeScreen;

    @Nullable
    private static IconPackManager iconPackManager;

    /**
     * Base bitmap for folder previews. composeIcon halves its width and height to size each icon
     * cell and draws on a scaled copy, so it must be set before any preview is composed.
     */
    @Nullable
    private static Bitmap folderBackground;

    /**
     * Cache of built folder previews, holding one IconEntry per folder id in packageName.
     * FolderIconBuilder reads and appends to it through requireNonNull, so it must hold a list
     * before any folder icon is requested. removeFolderIcon evicts an entry to force a rebuild.
     */
    @Nullable
    public static List<IconEntry> folderIcons;

    @Nullable
    public static SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * Starts as an empty list. The other app lists stay null until their setters run.
     */
    @Nullable
    public static List<FolderItem> cachedApps = new ArrayList<>();

    @Nullable
    public static List<FolderItem> allApps;

    @Nullable
    private static Map<String, FolderItem> appsByPackage;

    @Nullable
    public static List<FolderItem> recentApps;

    @Nullable
    public static List<FolderItem> hiddenApps;

    @Nullable
    public static List<FolderItem> dockApps;

    @Nullable
    private static List<String> hiddenPackages;

    @Nullable
    public static List<String> excludedPackages;

    /**
     * The apps that the home screen hands to the hidden-apps screen to hide, with TOHIDE.
     */
    @Nullable
    public static List<FolderItem> appsToHide;
    public static int sortOrder;
    public static boolean isDrawerOpen;

    /**
     * Starts empty and has no setter, so callers change it only through the list that the getter
     * returns.
     */
    @NotNull
    public static List<IconEntry> folderIconCache = new ArrayList<>();

    @Nullable
    private static LongClickCallback longClickCallback;

    @Nullable
    public static ItemClickListener.Callback itemClickCallback;

    @Nullable
    public static String searchText;

    @NotNull
    private static final BroadcastReceiver screenOnReceiver;

    @NotNull
    private static final BroadcastReceiver badgeReceiver;

    @NotNull
    private static final BroadcastReceiver refreshReceiver;

    @NotNull
    private static final BroadcastReceiver widgetReceiver;
    /**
     * Caps a folder preview at four member icons. It is also the divisor for each icon's inset
     * inside its cell: a 100-pixel-wide cell gives a 25-pixel left inset.
     */
    public static final int columnLimit = 4;
    private static int viewMode = 1;
    private static int pageCount = 1;
    private static int pageSize;
    public static int maxFolderApps = 15;
    /**
     * Has only a getter, so it stays 10 for the life of the process.
     */
    private static int maxItems = 10;
    public static int maxRows = 10;
    public static int iconPackIconSize;

    /**
     * One folder preview. packageName holds the folder id used as the cache key. FolderIconBuilder
     * leaves icon null when it deletes an empty folder. pinned is true when any member app drawn
     * in the preview is locked or any nested folder's entry is pinned.
     */
    public static final class IconEntry {

        @Nullable
        private String packageName;

        @Nullable
        private Drawable icon;
        private boolean pinned;

        public final boolean getPinned() {
            return this.pinned;
        }

        public final void setPinned(boolean z) {
            this.pinned = z;
        }

        @Nullable
        public final String getPackageName() {
            return this.packageName;
        }

        public final void setPackageName(@Nullable String str) {
            this.packageName = str;
        }

        @Nullable
        public final Drawable getIcon() {
            return this.icon;
        }

        public final void setIcon(@Nullable Drawable drawable) {
            this.icon = drawable;
        }
    }

    private AppSettings() {
    }

    @NotNull
    public static String getFolderPackage() {
        return folderPackage;
    }

    @NotNull
    public static String getContactSearchPackage() {
        return contactSearchPackage;
    }

    @NotNull
    public static String getNoneLabel() {
        return noneLabel;
    }

    @NotNull
    public static String getBangMarker() {
        return bangMarker;
    }

    @NotNull
    public static String getPlusMarker() {
        return plusMarker;
    }

    @NotNull
    public static String getShellPrefix() {
        return shellPrefix;
    }

    @NotNull
    public static String getShellPrefixDouble() {
        return shellPrefixDouble;
    }

    @NotNull
    public static String getDoublePlus() {
        return doublePlus;
    }

    @NotNull
    public static String getTriplePlus() {
        return triplePlus;
    }

    @NotNull
    public static String getBracketBang() {
        return bracketBang;
    }

    @NotNull
    public static String getDrawerLabel() {
        return drawerLabel;
    }

    @NotNull
    public static String getHomeLabel() {
        return homeLabel;
    }

    @NotNull
    public static String getSecondLabel() {
        return secondLabel;
    }

    @NotNull
    public static String getPlusSign() {
        return plusSign;
    }

    public static int getDefaultIconSize() {
        return defaultIconSize;
    }

    @Nullable
    public static HomeCallbacks getHomeScreen() {
        return homeScreen;
    }

    public static void setHomeScreen(@Nullable HomeCallbacks homeCallbacks) {
        homeScreen = homeCallbacks;
    }

    @Nullable
    public static IconPackManager getIconPackManager() {
        return iconPackManager;
    }

    public static void setIconPackManager(@Nullable IconPackManager iconPackManager) {
        AppSettings.iconPackManager = iconPackManager;
    }

    @Nullable
    public static Bitmap getFolderBackground() {
        return folderBackground;
    }

    public static void setFolderBackground(@Nullable Bitmap bitmap) {
        folderBackground = bitmap;
    }

    @Nullable
    public static List<IconEntry> getFolderIcons() {
        return folderIcons;
    }

    public static void setFolderIcons(@Nullable List<IconEntry> list) {
        folderIcons = list;
    }

    @Nullable
    public static SharedPreferences.OnSharedPreferenceChangeListener getPrefListener() {
        return prefListener;
    }

    public static void setPrefListener(@Nullable SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        prefListener = onSharedPreferenceChangeListener;
    }

    @Nullable
    public static List<FolderItem> getCachedApps() {
        return cachedApps;
    }

    public static void setCachedApps(@Nullable List<FolderItem> list) {
        cachedApps = list;
    }

    @Nullable
    public static List<FolderItem> getAllApps() {
        return allApps;
    }

    public static void setAllApps(@Nullable List<FolderItem> list) {
        allApps = list;
    }

    @Nullable
    public static Map<String, FolderItem> getAppsByPackage() {
        return appsByPackage;
    }

    public static void setAppsByPackage(@Nullable Map<String, FolderItem> map) {
        appsByPackage = map;
    }

    @Nullable
    public static List<FolderItem> getRecentApps() {
        return recentApps;
    }

    public static void setRecentApps(@Nullable List<FolderItem> list) {
        recentApps = list;
    }

    @Nullable
    public static List<FolderItem> getHiddenApps() {
        return hiddenApps;
    }

    public static void setHiddenApps(@Nullable List<FolderItem> list) {
        hiddenApps = list;
    }

    @Nullable
    public static List<FolderItem> getDockApps() {
        return dockApps;
    }

    public static void setDockApps(@Nullable List<FolderItem> list) {
        dockApps = list;
    }

    @Nullable
    public static List<String> getHiddenPackages() {
        return hiddenPackages;
    }

    public static void setHiddenPackages(@Nullable List<String> list) {
        hiddenPackages = list;
    }

    @Nullable
    public static List<String> getExcludedPackages() {
        return excludedPackages;
    }

    public static void setExcludedPackages(@Nullable List<String> list) {
        excludedPackages = list;
    }

    public static int getSortOrder() {
        return sortOrder;
    }

    public static void setSortOrder(int i) {
        sortOrder = i;
    }

    public static boolean isDrawerOpen() {
        return isDrawerOpen;
    }

    public static void setDrawerOpen(boolean z) {
        isDrawerOpen = z;
    }

    @NotNull
    public static List<IconEntry> getFolderIconCache() {
        return folderIconCache;
    }

    public static int getColumnLimit() {
        return columnLimit;
    }

    public static int getViewMode() {
        return viewMode;
    }

    public static void setViewMode(int i) {
        viewMode = i;
    }

    @Nullable
    public static LongClickCallback getLongClickCallback() {
        return longClickCallback;
    }

    public static void setLongClickCallback(@Nullable LongClickCallback callback) {
        longClickCallback = callback;
    }

    @Nullable
    public static ItemClickListener.Callback getItemClickCallback() {
        return itemClickCallback;
    }

    public static void setItemClickCallback(@Nullable ItemClickListener.Callback callback) {
        itemClickCallback = callback;
    }

    @NotNull
    public static SharedPreferences getPrefs() {
        // Fails fast with Kotlin's UninitializedPropertyAccessException when nothing has set prefs
        // yet, so callers never receive null.
        if (prefs != null) {
            return prefs;
        }
        throw new UninitializedPropertyAccessException("lateinit property sp has not been initialized");
    }

    public static void setPrefs(@NotNull SharedPreferences sharedPreferences) {
        prefs = sharedPreferences;
    }

    public static int getPageCount() {
        return pageCount;
    }

    public static void setPageCount(int i) {
        pageCount = i;
    }

    public static int getPageSize() {
        return pageSize;
    }

    public static void setPageSize(int i) {
        pageSize = i;
    }

    public static int getMaxFolderApps() {
        return maxFolderApps;
    }

    public static void setMaxFolderApps(int i) {
        maxFolderApps = i;
    }

    public static int getMaxItems() {
        return maxItems;
    }

    public static int getMaxRows() {
        return maxRows;
    }

    public static int getIconPackIconSize() {
        return iconPackIconSize;
    }

    public static void setIconPackIconSize(int i) {
        iconPackIconSize = i;
    }

    @NotNull
    public static LauncherRepo getLauncherRepo() {
        // Same guard as getPrefs: it throws until setLauncherRepo has stored a repository.
        if (launcherRepo != null) {
            return launcherRepo;
        }
        throw new UninitializedPropertyAccessException("lateinit property AUG_L_REPO has not been initialized");
    }

    public static void setLauncherRepo(@NotNull LauncherRepo repo) {
        launcherRepo = repo;
    }

    @Nullable
    public static String getSearchText() {
        return searchText;
    }

    public static void setSearchText(@Nullable String str) {
        searchText = str;
    }

    @NotNull
    public static BroadcastReceiver getScreenOnReceiver() {
        return screenOnReceiver;
    }

    @NotNull
    public static BroadcastReceiver getBadgeReceiver() {
        return badgeReceiver;
    }

    @NotNull
    public static BroadcastReceiver getRefreshReceiver() {
        return refreshReceiver;
    }

    @NotNull
    public static BroadcastReceiver getWidgetReceiver() {
        return widgetReceiver;
    }

    /**
     * Once prefs is set, either here or through setPrefs, later calls return without touching it,
     * so the first value set stays in place.
     */
    public static void initPrefs(@NotNull Context context) {
        if (prefs != null) {
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a string rather than a boolean. It gives "true" when the app's files directory has
     * strictly more free bytes than minFreeBytes and "false" otherwise. It gives "notmounted" when
     * getFilesDir or getFreeSpace throws. For example, with minFreeBytes 1000, 5000 free bytes
     * give "true" and exactly 1000 give "false".
     */
    @NotNull
    public static String checkFreeSpace(@NotNull Context context, int minFreeBytes) {
        String str = "notmounted";
        try {
            File filesDir = context.getFilesDir();
            // getFreeSpace returns a long, so minFreeBytes is widened to long for the comparison.
            str = filesDir.getFreeSpace() > minFreeBytes ? "true" : "false";
        } catch (Exception unused) {
        }
        return str;
    }

    static {
        // Refreshes badges on each SCREEN_ON broadcast. Any other action, or a null action, is
        // ignored.
        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(@NotNull Context context, @NotNull Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                if (Objects.equals(intent.getAction(), "android.intent.action.SCREEN_ON")) {
                    HomeCallbacks home = AppSettings.INSTANCE.getHomeScreen();
                    if (home != null) {
                        home.refreshBadges();
                    }
                }
            }
        };
        // Routes BADGE_COUNT_UPDATE intents to a new BadgeIntentReceiver and every other non-null
        // action to a new NotificationCounter. A fresh handler object is created for each
        // broadcast, and this receiver does not depend on homeScreen.
        badgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(@NotNull Context context, @NotNull Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                if (Objects.equals(intent.getAction(), "android.intent.action.BADGE_COUNT_UPDATE")) {
                    new BadgeIntentReceiver().handleBadgeIntent(intent);
                }
                else new NotificationCounter().handleIntent(intent);
            }
        };
        // Hands any intent to the home screen's onIntentReceived, whatever its action. Exceptions
        // thrown there are swallowed without being logged.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(@NotNull Context context, @NotNull Intent intent) {
                try {
                    HomeCallbacks home = AppSettings.INSTANCE.getHomeScreen();
                    if (home != null) {
                        home.onIntentReceived(intent);
                    }
                } catch (Exception ignored) {

                }
            }
        };
        // Forwards the intent to the home screen's onNewIntent. Any exception is logged through
        // ErrorLogger instead of escaping onReceive.
        widgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(@NotNull Context context, @NotNull Intent intent) {
                try {
                    HomeCallbacks home = AppSettings.INSTANCE.getHomeScreen();
                    if (home != null) {
                        home.onNewIntent(intent);
                    }
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.logException(e);
                }
            }
        };
    }
}
