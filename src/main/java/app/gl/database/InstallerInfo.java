/*
 * Holds launcher constants, the numeric action codes and the "from" source tags, behind static
 * getters. Two helpers sit alongside them: one reports which package installed an app, the other
 * creates a Handler.
 */
package app.gl.database;

import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class InstallerInfo {
    private static final String FROM_HOME_GESTURE = "from-home-ges";
    private static final String FROM_FOLDER = "from-folder";
    private static final int NOTIFICATIONS_ACTION = 4;
    private static final int QUICK_SETTINGS_ACTION = 5;
    private static final int RECENTS_ACTION = 3;
    private static final int LOCK_SCREEN_ACTION = 6;

    public static final InstallerInfo INSTANCE = new InstallerInfo();

    private InstallerInfo() {
    }

    public static Handler createMainHandler() {
        // Uses the calling thread's looper, so the handler runs its work on whichever thread
        // called this.
        Looper looper = Looper.myLooper();
        return new Handler(looper);
    }

    public static String getInstallerPackageName(PackageManager packageManager, String pname) {
        String installer = null;

        try {
            // Below Android 11 (API 30) it uses the older getInstallerPackageName; from Android 11
            // on it uses getInstallSourceInfo.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                installer = packageManager.getInstallerPackageName(pname);
            } else {
                InstallSourceInfo info = packageManager.getInstallSourceInfo(pname);
                installer = info.getInstallingPackageName();
            }
        } catch (Exception ignored) {
        }

        // Any exception, such as an unknown package, and a null installer both yield "", so
        // callers never get null.
        return installer != null ? installer : "";
    }

    public static int getLockScreenAction() {
        return LOCK_SCREEN_ACTION;
    }

    public static int getNotificationsAction() {
        return NOTIFICATIONS_ACTION;
    }

    public static int getQuickSettingsAction() {
        return QUICK_SETTINGS_ACTION;
    }

    public static int getRecentsAction() {
        return RECENTS_ACTION;
    }

    public static String getFromFolder() {
        return FROM_FOLDER;
    }

    public static String getFromHomeGesture() {
        return FROM_HOME_GESTURE;
    }
}
