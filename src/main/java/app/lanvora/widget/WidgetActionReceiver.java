package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The widgets' own broadcasts: a check tapped on a widget or list row, a list row opened, the
 * rollover alarm, and a Month widget's arrows.
 */
public class WidgetActionReceiver extends BroadcastReceiver {

    /** Queues a completion, opens a row's route, redraws, or turns a month, by action. */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case WidgetDataStore.ACTION_COMPLETE:
                complete(context, intent);
                break;
            case WidgetDataStore.ACTION_ROLLOVER:
                // Redraws on the new day and arms the next rollover.
                WidgetRefresh.refreshAll(context);
                break;
            case MonthWidgetProvider.ACTION_TURN:
                MonthWidgetProvider.turn(context,
                        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                AppWidgetManager.INVALID_APPWIDGET_ID),
                        intent.getIntExtra(MonthWidgetProvider.EXTRA_DELTA, 0));
                break;
            default:
                break;
        }
    }

    /**
     * A check, or a list row through the list's click template: a row's fill-in carries a route
     * (or nothing, when its route is not allowed), a check's fill-in the task to tick.
     */
    private static void complete(Context context, Intent intent) {
        if (intent.hasExtra(WidgetDataStore.EXTRA_ROUTE)) {
            WidgetDataStore.startRoute(context, intent.getStringExtra(WidgetDataStore.EXTRA_ROUTE));
            return;
        }
        String taskId = intent.getStringExtra(WidgetDataStore.EXTRA_TASK_ID);
        if (taskId == null || taskId.isEmpty()) return;
        WidgetDataStore.queueComplete(context, intent);
        // Shows the row ticked or gone at once, and the watch the same.
        WidgetRefresh.refreshAll(context);
    }
}
