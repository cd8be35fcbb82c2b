/*
 * Gives each quadrant list its own TaskListViewsFactory, keyed by the quadrant the provider put in
 * the intent; a missing key becomes "" rather than null.
 */
package app.lanvora.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/** One row factory per quadrant. */
public class MatrixWidgetService extends RemoteViewsService {
  /**
   * The extra key that MatrixWidgetProvider.build writes and onGetViewFactory reads.
   */
  static final String EXTRA_QUADRANT = "app.lanvora.widget.QUADRANT";

  @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
    String quadrant = intent.getStringExtra(EXTRA_QUADRANT);
    return new TaskListViewsFactory(getApplicationContext(),
        TaskListViewsFactory.matrix(quadrant == null ? "" : quadrant));
  }
}
