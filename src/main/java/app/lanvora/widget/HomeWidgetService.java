/*
 * Gives the home widget's list a TaskListViewsFactory over the home slice that the provider also
 * counts.
 */
package app.lanvora.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class HomeWidgetService extends RemoteViewsService {
  @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new TaskListViewsFactory(getApplicationContext(), TaskListViewsFactory.home(getApplicationContext()));
  }
}
