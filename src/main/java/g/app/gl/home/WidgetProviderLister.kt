package g.app.gl.home

import android.appwidget.AppWidgetManager

object WidgetProviderLister {
    /**
     * Packages that offer at least one app widget, each named once.
     */
    fun getWidgetProviderPackages(): MutableList<String> =
        AppWidgetManager.getInstance(AppSettings.getLauncherRepo().context).installedProviders
            .map { it.provider.packageName }.distinct().toMutableList()
}
