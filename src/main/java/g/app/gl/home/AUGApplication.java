/*
 * Creates one process-wide widget host and the platform AppWidgetManager when the application
 * starts, keeps them in static fields, and starts the host listening so widget updates reach views
 * created from it. Other code reads them through the static getters or the Companion, which only
 * forwards to those getters. Both return null until onCreate has run.
 */
package g.app.gl.home;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AUGApplication extends Application {

    public static WidgetHost appWidgetHost;
    public static AppWidgetManager appWidgetManager;
    public static final Companion companion = new Companion(null);

    public static final WidgetHost getAppWidgetHost() {
        return appWidgetHost;
    }

    public static final AppWidgetManager getAppWidgetManager() {
        return appWidgetManager;
    }

    /**
     * A failure to start listening is logged instead of thrown, so application startup continues
     * without a listening host.
     */
    private final void startHostListening() {
        try {
            WidgetHost widgetHost = appWidgetHost;
            if (widgetHost != null) {
                widgetHost.startListening();
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.logException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appWidgetHost = new WidgetHost(getApplicationContext(), R.id.APPWIDGET_HOST_ID);
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        startHostListening();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final WidgetHost getAppWidgetHost() {
            return AUGApplication.getAppWidgetHost();
        }

        public final AppWidgetManager getAppWidgetManager() {
            return AUGApplication.getAppWidgetManager();
        }
    }
}
