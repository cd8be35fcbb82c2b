package app.lanvora.reminders;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lanvora.widget.WidgetReminderCancel;

import org.json.JSONException;

/**
 * Handles a press of a reminder notification button: plans it ({@link ReminderActionPlan}),
 * queues it for the App, removes the notification and its repeats from the shade,
 * and, for a snooze, schedules the snoozed copy.
 */
public class ReminderActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !ReminderActionPlan.ACTION.equals(intent.getAction())) {
      return;
    }
    // Integer.MIN_VALUE marks an intent without a notification id.
    int id = intent.getIntExtra("LocalNotificationId", Integer.MIN_VALUE);
    if (id == Integer.MIN_VALUE) {
      return;
    }

    ReminderActionPlan.Press press =
        ReminderActionPlan.plan(
            intent.getStringExtra("LocalNotificationUserAction"),
            id,
            intent.getStringExtra("LocalNotficationObject"),
            System.currentTimeMillis());
    if (press == null) {
      return;
    }

    try {
      // Queued first, so the press is on disk before the shade is touched or a copy is scheduled.
      ReminderActionQueue.add(context, press.entry());
    } catch (JSONException ignored) {
      return; // an unqueueable press must not schedule a copy it cannot report
    }

    // Remove the pressed notification from the shade.
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.cancel(id);
    }

    // The press resolves the reminder: the other deliveries of it in the shade
    // must go with it.
    WidgetReminderCancel.alertRepeats(context, press.taskId, press.occurrenceKey);

    // Told only after the queue write, so the App finds the new entry when it looks.
    ReminderActionsPlugin.notifyPending();

    // Scheduled last; if scheduling fails, the queued press still stands.
    if (press.followUpJson != null) {
      ReminderActionScheduler.schedule(context, press.followUpJson);
    }
  }
}
