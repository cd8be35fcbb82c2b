package app.lanvora.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONObject;

/**
 * The "Next Task" widget: the visible day's next task, with a check to
 * complete it unless it is a routine or read-only.
 *
 * <p>A completion is sent to {@link WidgetActionReceiver}; the widget itself
 * does not change the snapshot. A tap elsewhere opens the task's route when
 * the app allows it, the calendar otherwise.
 */
public class NextTaskWidgetProvider extends ByHeightWidgetProvider {
  @Override
  RemoteViews build(Context c, int appWidgetId, JSONObject snapshot, int heightDp) {
    JSONObject day = WidgetDay.visibleDay(snapshot);
    boolean stale = WidgetDay.isStale(snapshot);
    // A snapshot we cannot trust shows a hint, never a task.
    JSONObject task = stale ? null : day.optJSONObject("nextTask");
    WidgetTheme theme = WidgetTheme.from(snapshot);

    RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget_next);
    applyPanelTheme(views, theme, /* opaque */ true);
    theme.tint(views, R.id.widget_item_check, WidgetTheme.Role.ACCENT);

    // This is the card's target when there is no task or its route is not allowed.
    String route = "/calendar";
    boolean hasCheck = false;
    if (stale) {
      showStale(c, views);
      views.setViewVisibility(R.id.widget_item_check, View.GONE);
    } else if (task == null || task.optString("id", "").isEmpty()) {
      views.setTextViewText(R.id.widget_day_label, c.getString(R.string.widget_next_empty));
      views.setViewVisibility(R.id.widget_subtitle, View.GONE);
      views.setViewVisibility(R.id.widget_item_check, View.GONE);
    } else {
      // A missing title falls back to "Task", which also goes into the check's spoken label.
      String title = task.optString("title", "Task");
      String subtitle = task.optString("timeLabel", "");
      String taskRoute = task.optString("route", "");
      // Only routes the app allows are launched; anything else opens the calendar.
      if (!taskRoute.isEmpty() && WidgetDataStore.isAllowedLaunchRoute(taskRoute)) {
        route = taskRoute;
      }
      views.setTextViewText(R.id.widget_day_label, title);
      if (subtitle.isEmpty()) {
        views.setViewVisibility(R.id.widget_subtitle, View.GONE);
      } else {
        views.setViewVisibility(R.id.widget_subtitle, View.VISIBLE);
        views.setTextViewText(R.id.widget_subtitle, subtitle);
      }

      String taskId = task.optString("id", "");
      // A missing kind counts as an ordinary task.
      String kind = task.optString("kind", "task");
      if ("routine".equals(kind) || task.optBoolean("readOnly", false)) {
        // No check for routines or tasks the user can't complete.
        views.setViewVisibility(R.id.widget_item_check, View.GONE);
      } else {
        hasCheck = true;
        views.setViewVisibility(R.id.widget_item_check, View.VISIBLE);
        views.setImageViewResource(R.id.widget_item_check, R.drawable.widget_check_off);
        views.setContentDescription(
            R.id.widget_item_check, c.getString(R.string.widget_check_named, title));
        Intent completeIntent = new Intent(c, WidgetActionReceiver.class);
        completeIntent.setAction("app.lanvora.widget.ACTION_COMPLETE");
        completeIntent.putExtra("taskId", taskId);
        // Absent occurrence or day keys are sent as empty strings, never left out.
        completeIntent.putExtra("occurrenceKey", task.optString("occurrenceKey", ""));
        completeIntent.putExtra("dayKey", day.optString("dayKey", ""));
        // Request code 3 is this widget's one completion slot. FLAG_UPDATE_CURRENT swaps in the
        // extras of whichever task was drawn last.
        PendingIntent completePi =
            PendingIntent.getBroadcast(
                c,
                WidgetRequestCodes.of(appWidgetId, WidgetRequestCodes.COMPLETE),
                completeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_item_check, completePi);
      }
    }

    // Without the check circle the header gets a 4dp left inset instead.
    int headerInset =
        hasCheck ? 0 : Math.round(c.getResources().getDisplayMetrics().density * 4.0F);
    views.setViewPadding(R.id.widget_header, headerInset, 0, 0, 0);

    // The whole card is one button to the app.
    openThese(
        views,
        openRoutePi(c, appWidgetId, WidgetRequestCodes.HEADER, route),
        R.id.widget_root,
        R.id.widget_header,
        R.id.widget_title,
        R.id.widget_day_label,
        R.id.widget_subtitle);
    views.setOnClickPendingIntent(R.id.widget_add, openRoutePi(c, appWidgetId,
        WidgetRequestCodes.ADD, "/inbox?compose=1"));

    // Adaptive fit: keep the title, and drop the time line when short.
    boolean isShort = WidgetFit.isShort(heightDp);
    views.setViewVisibility(R.id.widget_title, View.VISIBLE);
    // The stale hint and the full-height view get two lines for the label; a short widget with a
    // task gets one.
    views.setInt(R.id.widget_day_label, "setMaxLines", stale || !isShort ? 2 : 1);
    // Only a task's time line is dropped when short. The stale state keeps whatever showStale set.
    if (!stale && isShort) {
      views.setViewVisibility(R.id.widget_subtitle, View.GONE);
    }
    float density = c.getResources().getDisplayMetrics().density;
    if (isShort) {
      padDp(views, R.id.widget_root, density, 2, 4, 4, 4);
    } else {
      padDp(views, R.id.widget_root, density, 4, 8, 6, 8);
    }
    return views;
  }

  // No collection — the next-task glance never scrolls.
  @Override
  boolean hasList() {
    return false;
  }
}
