package app.lanvora.reminders;

import android.content.Context;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;

import java.util.Collections;

/**
 * Schedules a snoozed copy through the Local Notifications plugin's own storage and
 * manager.
 */
public final class ReminderActionScheduler {

  private ReminderActionScheduler() {}

  /** Schedule the snoozed copy the plan produced. @return whether the plugin scheduled it */
  public static boolean schedule(Context context, String notificationJson) {
    if (notificationJson == null || notificationJson.isEmpty()) {
      return false;
    }
    try {
      LocalNotification notification = StoredNotifications.build(new JSObject(notificationJson));
      NotificationStorage storage = new NotificationStorage(context);
      // Stored before scheduling, so the copy is among the saved notifications that the boot and
      // tidy-up passes read.
      storage.appendNotifications(Collections.singletonList(notification));
      CapConfig config = CapConfig.loadDefault(context);
      LocalNotificationManager manager =
          new LocalNotificationManager(storage, null, context, config);
      // Any failure returns false, and by then the copy may already be in storage.
      return manager.schedule(null, Collections.singletonList(notification)) != null;
    } catch (Exception error) {
      return false;
    }
  }
}
