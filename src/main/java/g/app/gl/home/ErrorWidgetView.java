/*
 * Widget host view that shows the widget_error layout whenever the framework asks for an error
 * view.
 */
package g.app.gl.home;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

public final class ErrorWidgetView extends AppWidgetHostView {
    private final Context context;

    public ErrorWidgetView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View getErrorView() {
        // The layout is inflated from the context passed to the constructor, with no parent root.
        return View.inflate(this.context, R.layout.widget_error, null);
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        super.updateAppWidget(remoteViews);
    }
}
