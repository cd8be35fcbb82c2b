/*
 * Builds the list factory for one widget id, so each instance lists its own picked view; a missing
 * id extra becomes INVALID_APPWIDGET_ID.
 */
package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class InboxWidgetService extends RemoteViewsService {
  @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
    int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
    return new TaskListViewsFactory(getApplicationContext(),
        TaskListViewsFactory.taskView(this, id));
  }
}
