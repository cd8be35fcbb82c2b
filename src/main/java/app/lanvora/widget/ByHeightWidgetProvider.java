package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * A widget whose views are built for the height the launcher shows it at.
 */
abstract class ByHeightWidgetProvider extends PlannerWidgetProvider {

    /**
     * Final, so subclasses supply only build. WidgetDay.byHeight calls build with a height in dp,
     * and its result replaces the widget's views.
     */
    @Override
    final void draw(Context context, AppWidgetManager manager, int widgetId, JSONObject snapshot) {
        manager.updateAppWidget(widgetId,
                WidgetDay.byHeight(context, widgetId, height -> build(context, widgetId, snapshot, height)));
    }

    abstract RemoteViews build(Context context, int widgetId, JSONObject snapshot, int heightDp);
}
