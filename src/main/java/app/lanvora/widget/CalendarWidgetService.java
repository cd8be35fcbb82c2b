/*
 * Gives the calendar widget's list a TaskListViewsFactory built by TaskListViewsFactory.calendar
 * for the widget id carried in the intent.
 */
package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/** Feeds the calendar widget its list of the day's items. */
public class CalendarWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // An intent without a widget id yields 0.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        return new TaskListViewsFactory(getApplicationContext(),
                TaskListViewsFactory.calendar(this, widgetId));
    }
}
