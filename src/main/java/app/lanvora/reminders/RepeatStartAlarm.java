package app.lanvora.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.lanvora.ExactAlarms;

import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;

/**
 * The plugin alarm for one stored delivery, found by rebuilding the same
 * PendingIntent the plugin registered.
 */
public final class RepeatStartAlarm {

  private RepeatStartAlarm() {}

  /** The live alarm for this delivery, or null when none is registered. */
  public static PendingIntent pluginAlarm(Context context, int id) {
    // FLAG_NO_CREATE only looks up an existing PendingIntent and never makes one. From Android 12
    // on, a mutability flag must be given.
    int flags = PendingIntent.FLAG_NO_CREATE
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE
            : 0);
    return PendingIntent.getBroadcast(
        context, id, new Intent(context, TimedNotificationPublisher.class), flags);
  }

  /** Moves the plugin's alarm for this delivery; false when there is none to move. */
  public static boolean move(Context context, int id, long whenMillis) {
    PendingIntent alarm = pluginAlarm(context, id);
    if (alarm == null) {
      return false;
    }
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null) {
      return false;
    }
    // Setting the found PendingIntent again replaces its earlier trigger time.
    ExactAlarms.setWhileIdle(alarms, whenMillis, alarm);
    return true;
  }
}
