package app.lanvora.widget;

import android.content.Context;

import app.lanvora.wear.WearSync;

import org.json.JSONObject;

/**
 * The one list of every planner widget provider, and the one way to redraw them.
 */
public final class WidgetRefresh {

  /**
   * Every provider listed here is also what the rollover alarm checks for placed widgets, so a new
   * provider needs an entry here.
   */
  private static final PlannerWidgetProvider[] PROVIDERS = {
    new CalendarWidgetProvider(),
    new MonthWidgetProvider(),
    new HomeWidgetProvider(),
    new ChoresWidgetProvider(),
    new InboxWidgetProvider(),
    new NextTaskWidgetProvider(),
    new HabitsWidgetProvider(),
    new ContinueLearningWidgetProvider(),
    new DaysUntilWidgetProvider(),
    new DoneWidgetProvider(),
    new MatrixWidgetProvider(),
    new FocusWidgetProvider(),
    new AssistantWidgetProvider()
  };

  private WidgetRefresh() {}

  /** A copy, so callers cannot change the list. */
  static PlannerWidgetProvider[] providers() {
    // The copy is shallow: the provider objects themselves are shared.
    return PROVIDERS.clone();
  }

  /** Redraws every widget and publishes the snapshot to the watch. */
  public static void refreshAll(Context context) {
    WearSync.publish(context, refreshWidgets(context));
  }

  /**
   * The redraw itself, without publishing to the watch; returns the snapshot it drew.
   */
  public static JSONObject refreshWidgets(Context context) {
    JSONObject snapshot = WidgetDataStore.getSnapshot(context);
    // The snapshot is read once, so every widget draws the same data.
    for (PlannerWidgetProvider provider : PROVIDERS) {
      provider.redrawEvery(context, snapshot);
    }
    // Re-arm the rollover alarm for the snapshot just drawn.
    WidgetRolloverAlarm.schedule(context, snapshot);
    return snapshot;
  }
}
