/*
 * Executor that runs every submitted task on the main thread by posting it to a Handler on the
 * main looper. A lazily created shared instance is reachable directly or through Companion.
 */
package app.gl.database;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public static final MainThreadExecutor.Companion Companion;
    private static MainThreadExecutor instance = null;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable r) {
        // post queues the task even when called from the main thread, so it runs later, never
        // inline.
        this.handler.post(r);
    }

    static {
        Companion = new Companion();
    }

    public static final class Companion {
        private Companion() {
        }

        public final MainThreadExecutor getInstance() {
            if (MainThreadExecutor.getInstance() == null) {
                MainThreadExecutor.setInstance(new MainThreadExecutor());
            }
            return MainThreadExecutor.getInstance();
        }
    }

    public static final MainThreadExecutor getInstance() {
        // Created on first call; setInstance replaces it, and setting null makes the next call
        // create a new one.
        if (instance == null) {
            instance = new MainThreadExecutor();
        }
        return instance;
    }

    public static final void setInstance(MainThreadExecutor executor) {
        instance = executor;
    }
}
