package app.lanvora.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.lanvora.ExactAlarms;

import org.json.JSONObject;

/**
 * Redraws placed widgets at the planner day's rollover hour, or earlier when a
 * placed Focus widget's session ends before then.
 */
final class WidgetRolloverAlarm {

  private static final String PREFS = "widget_rollover_alarm";
  private static final String KEY_HOUR = "rolloverHour";
  // When the placed Focus widget's session ends; 0 for none.
  private static final String KEY_FOCUS_END = "focusEndsAt";

  // The window the inexact rollover alarm may fire in.
  private static final long WINDOW_MS = 10 * 60_000L;

  private WidgetRolloverAlarm() {}

  /**
   * Stores the rollover hour and the Focus widget's end time from {@code snapshot},
   * then arms the alarm.
   */
  static void schedule(Context context, JSONObject snapshot) {
    // 4 is the same default that todayKey uses, so the alarm and the shown day roll over together.
    int hour = snapshot == null ? WidgetDataStore.DEFAULT_ROLLOVER_HOUR
        : snapshot.optInt("dayRolloverHour", WidgetDataStore.DEFAULT_ROLLOVER_HOUR);
    SharedPreferences prefs = prefs(context);
    // The hour is written only when it changed, to spare a write on every redraw.
    if (prefs.getInt(KEY_HOUR, -1) != hour) prefs.edit().putInt(KEY_HOUR, hour).apply();
    JSONObject focus = snapshot == null ? null : snapshot.optJSONObject("focusWidget");
    // With no Focus widget placed, the end time is stored as 0, so no early alarm is set for it.
    long endsAt = focus != null && hasFocusWidget(context) ? focus.optLong("endsAt", 0) : 0;
    if (prefs.getLong(KEY_FOCUS_END, 0) != endsAt) {
      prefs.edit().putLong(KEY_FOCUS_END, endsAt).apply();
    }
    setFor(context, hour);
  }

  /**
   * Makes sure the alarm is armed. With no stored hour yet, schedules from the
   * snapshot; when a rollover passed within the last window, redraws everything.
   */
  static void ensureScheduled(Context context) {
    int hour = storedHour(context);
    // -1 means no hour has been stored yet.
    if (hour < 0) {
      schedule(context, WidgetDataStore.getSnapshot(context));
      return;
    }
    long now = System.currentTimeMillis();
    // A rollover inside the last window means the alarm fired or was missed. refreshAll redraws,
    // then re-arms the alarm through schedule.
    if (SameDayTick.nextRolloverAt(now - WINDOW_MS, hour) <= now) {
      WidgetRefresh.refreshAll(context);
      return;
    }
    setFor(context, hour);
  }

  /**
   * Arms the alarm for the Focus end when it comes before the next rollover, else for
   * the rollover; cancels it when no widget showing a day is placed.
   */
  private static void setFor(Context context, int hour) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null) return;
    try {
      if (!hasAnyWidget(context)) {
        // Cancelling matches the armed alarm because pendingIntent always builds the same intent
        // and request code.
        alarms.cancel(pendingIntent(context));
        return;
      }
      long now = System.currentTimeMillis();
      long rollover = SameDayTick.nextRolloverAt(now, hour);
      long ends = prefs(context).getLong(KEY_FOCUS_END, 0);
      // The exact alarm is used only for a Focus end that is still ahead and comes before the
      // rollover.
      if (ends > now && ends < rollover) {
        ExactAlarms.setWhileIdle(alarms, ends, pendingIntent(context));
        return;
      }
      // RTC does not wake the device, so the rollover redraw may wait until the device is next
      // awake, within the 10-minute window.
      alarms.setWindow(AlarmManager.RTC, rollover, WINDOW_MS, pendingIntent(context));
    } catch (RuntimeException ignored) {
    }
  }

  static int storedHour(Context context) {
    return prefs(context).getInt(KEY_HOUR, -1);
  }

  private static SharedPreferences prefs(Context context) {
    return context
        .getApplicationContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Is any widget this alarm keeps turning over actually placed? */
  private static boolean hasAnyWidget(Context context) {
    for (PlannerWidgetProvider provider : WidgetRefresh.providers()) {
      if (!provider.hasDay()) continue;
      if (PlannerWidgetProvider.isPlaced(context, provider.getClass())) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasFocusWidget(Context context) {
    return PlannerWidgetProvider.isPlaced(context, FocusWidgetProvider.class);
  }

  private static PendingIntent pendingIntent(Context context) {
    Intent intent = new Intent(context, WidgetActionReceiver.class);
    intent.setAction("app.lanvora.widget.ACTION_ROLLOVER");
    // Request code 0 and a fixed action make every call return the same PendingIntent. Each new
    // alarm replaces the last one rather than adding to it.
    return PendingIntent.getBroadcast(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
