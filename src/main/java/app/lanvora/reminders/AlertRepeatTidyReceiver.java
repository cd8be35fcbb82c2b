package app.lanvora.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires the tidy-up armed by {@link AlertRepeatTidy#arm}. See {@link AlertRepeatTidy}
 * for what it does.
 */
public class AlertRepeatTidyReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Integer.MIN_VALUE marks an intent with no id. arm() never sends one without a task id, so
    // either gap means the alarm is not from arm().
    int id = intent.getIntExtra(AlertRepeatTidy.EXTRA_ID, Integer.MIN_VALUE);
    String taskId = intent.getStringExtra(AlertRepeatTidy.EXTRA_TASK);
    if (id == Integer.MIN_VALUE || taskId == null || taskId.isEmpty()) {
      return;
    }
    // A bad stored row must not crash the receiver.
    try {
      AlertRepeatTidy.tidy(context, id, taskId);
    } catch (RuntimeException ignored) {
    }
  }
}
