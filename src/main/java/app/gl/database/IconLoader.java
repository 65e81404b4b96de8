/*
 * Loads drawables for the launcher: today's icon from a calendar app's typed array, and plain
 * resources by id through a path chosen by platform level. The pre-Lollipop check is made once
 * into a static flag shared by both getDrawable variants and isLegacy.
 */
package app.gl.database;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;

import g.app.gl.home.AppSettings;
import g.app.gl.home.ErrorLogger;
import g.app.gl.home.FolderItem;

import java.util.Calendar;

public final class IconLoader {
    public static final Companion Companion = new Companion();

    private static final boolean IS_LEGACY = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    private final Context context;

    public IconLoader(Context context) {
        this.context = context;
    }

    public static final boolean isLegacy() {
        return IS_LEGACY;
    }

    public final boolean loadCalendarIcon(FolderItem app) {
        // getColumns holds the typed-array resource id; 0 or less means none was found, so nothing
        // is loaded.
        if (app.getColumns() < 1)
            return false;

        TypedArray typedArray;
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(app.getId());
            typedArray = res.obtainTypedArray(app.getColumns());
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
            return false;
        }

        // The typed array holds one icon per day of the month.
        int position = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        AppSettings appSettings = AppSettings.INSTANCE;
        // The day is written to TODAY_DATE only when it differs from the stored value, so most
        // calls make no preference write.
        if (appSettings.getPrefs().getInt("TODAY_DATE", -1) != position)
            appSettings.getPrefs().edit().putInt("TODAY_DATE", position).apply();

        // DAY_OF_MONTH runs from 1 to 31 but the array is zero-based, so the 1st reads index 0 and
        // the 31st reads index 30.
        position--;

        try {
            app.setBadge(typedArray.getDrawable(position));
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
            // The typed array is recycled on both the failure and the success path before
            // returning.
            typedArray.recycle();
            return false;
        }

        typedArray.recycle();

        return true;
    }

    public final Drawable getDrawable(int i) {
        // mutate gives the caller a drawable whose state changes do not spread to other drawables
        // loaded from the same resource.
        return IS_LEGACY ? context.getResources().getDrawable(i).mutate() :
                context.getDrawable(i).mutate();
    }

    public static final class Companion {
        private Companion() {
        }

        public static final Drawable getDrawable(Context context, int i) {
            return IS_LEGACY ? context.getResources().getDrawable(i).mutate() :
                    context.getDrawable(i).mutate();
        }
    }
}
