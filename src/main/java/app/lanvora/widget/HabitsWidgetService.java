/*
 * Hands each Habits widget's list a TaskListViewsFactory for habits, keyed by the widget id in the
 * intent; a missing id arrives as INVALID_APPWIDGET_ID.
 */
package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class HabitsWidgetService extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        );
        return new TaskListViewsFactory(getApplicationContext(), TaskListViewsFactory.habits(this, appWidgetId));
    }
}
