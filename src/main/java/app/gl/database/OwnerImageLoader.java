/*
 * Loads an image stored under the app's files directory and returns it as a circular drawable.
 */
package app.gl.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import g.app.gl.home.AppSettings;

public final class OwnerImageLoader {
    public final RoundedBitmapDrawable loadRoundedImage(Context context, String path) {
        String fullPath = context.getFilesDir().toString() + '/' + path;
        Bitmap bitmap = new BitmapLoader().loadBitmap(fullPath, context, false);

        // On a failed load it turns off the matching preference, OWNERIMG for "ownerimg" and
        // GUESTIMG for any other path, and returns null, which callers must handle.
        if (bitmap == null) {
            SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
            editor.putBoolean("ownerimg".equals(path) ? "OWNERIMG" : "GUESTIMG", false);
            editor.apply();
            return null;
        }

        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCircular(true);

        return drawable;
    }
}
