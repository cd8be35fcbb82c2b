/*
 * Gives the chores widget a TaskListViewsFactory set up by TaskListViewsFactory.chores, without
 * reading a widget id.
 */
package app.lanvora.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/** Feeds the chores widget its rows. */
public class ChoresWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskListViewsFactory(getApplicationContext(),
                TaskListViewsFactory.chores(getApplicationContext()));
    }
}
