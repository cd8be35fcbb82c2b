package app.lanvora.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationSchedule;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;

import org.json.JSONObject;

/**
 * After a boot, moves each stored delivery's plugin alarm to the start its extra
 * pins, then re-arms the repeat tidy-up alarms.
 */
public class RepeatStartBootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Stored notifications are read only once the user is unlocked.
    UserManager users = context.getSystemService(UserManager.class);
    if (users == null || !users.isUserUnlocked()) {
      return;
    }
    // One instant for every row, so the moves and the tidy-up re-arm judge "past" alike.
    long now = System.currentTimeMillis();

    NotificationStorage storage = new NotificationStorage(context);
    for (LocalNotification stored : storage.getSavedNotifications()) {
      try {
        Integer id = stored.getId();
        LocalNotificationSchedule schedule = stored.getSchedule();
        JSONObject extra = StoredNotifications.extraOf(stored);
        if (id == null || schedule == null || extra == null) {
          continue;
        }

        // A schedule with on and no at counts as recurring for RepeatStarts.
        boolean recurring = schedule.getOn() != null && schedule.getAt() == null;
        Long pinned = RepeatStarts.afterBoot(extra.opt("startsAt"), recurring, now);
        // Null means there is nothing to move for this row.
        if (pinned != null) {
          RepeatStartAlarm.move(context, id, pinned);
        }
      } catch (RuntimeException error) {
        // One unreadable row must not take the others down with it.
      }
    }

    // Re-arm the repeat tidy-up alarms.
    AlertRepeatTidy.armStored(context, now);
  }
}
