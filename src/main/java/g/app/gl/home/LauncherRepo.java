/*
 * Stores only context.getApplicationContext(), so getContext never returns the activity or service
 * that was passed in.
 */
package g.app.gl.home;

import android.content.Context;

/**
 * Holds the application context for code that runs outside any screen.
 */
public final class LauncherRepo {
    private final Context context;

    public LauncherRepo(Context context) {
        this.context = context.getApplicationContext();
    }

    public final Context getContext() {
        return context;
    }
}
