package app.lanvora.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import app.lanvora.ExactAlarms;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Clears earlier deliveries of a repeated reminder alert from the shade.
 *
 * <p>An alarm armed for each repeated delivery fires the tidy-up receiver, which
 * cancels the other shown copies of the same occurrence.
 */
public final class AlertRepeatTidy {

  /** PendingIntent extras the tidy-up receiver reads back out. */
  static final String EXTRA_ID = "id";

  static final String EXTRA_TASK = "taskId";
  static final String EXTRA_OCCURRENCE = "occurrenceKey";

  /** A stored notification reduced to what the tidy-up decision needs. */
  public static final class Copy {
    final int id;
    final JSONObject extra;

    public Copy(int id, JSONObject extra) {
      this.id = id;
      this.extra = extra;
    }
  }

  private AlertRepeatTidy() {}

  /**
   * The ids of the deliveries to withdraw: copies of this occurrence other than the
   * one whose own tidy-up is firing.
   */
  public static List<Integer> earlierCopies(
      List<Copy> copies, int except, String taskId, String occurrenceKey) {
    List<Integer> withdraw = new ArrayList<>();
    // A null key compares as the empty string, the same form arm() puts in the alarm extra.
    String occurrence = occurrenceKey == null ? "" : occurrenceKey;
    for (Copy copy : copies) {
      // The firing delivery itself stays; only its other copies for the same task and occurrence
      // are withdrawn.
      if (copy.id != except
          && StoredNotifications.isForTask(copy.extra, taskId)
          && occurrence.equals(StoredNotifications.occurrenceKeyOf(copy.extra))) {
        withdraw.add(copy.id);
      }
    }
    return withdraw;
  }

  /** Arms the tidy-up alarm for this delivery. */
  public static void arm(
      Context context, int id, long atMillis, String taskId, String occurrenceKey) {
    // The receiver ignores an alarm without a task id, so none is armed.
    if (context == null || taskId == null || taskId.isEmpty()) {
      return;
    }
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null) {
      return;
    }

    Intent intent =
        new Intent(context, AlertRepeatTidyReceiver.class)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_TASK, taskId)
            .putExtra(EXTRA_OCCURRENCE, occurrenceKey == null ? "" : occurrenceKey);
    // The delivery id is the request code, and extras take no part in PendingIntent matching, so
    // re-arming a delivery replaces its alarm rather than adding one. FLAG_UPDATE_CURRENT
    // refreshes the extras.
    PendingIntent pending =
        PendingIntent.getBroadcast(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    ExactAlarms.setWhileIdle(alarms, atMillis, pending);
  }

  /** Withdraws the earlier deliveries of this occurrence from the shade. */
  static void tidy(Context context, int id, String taskId) {
    NotificationStorage storage = new NotificationStorage(context);
    List<LocalNotification> stored = storage.getSavedNotifications();

    List<Copy> copies = new ArrayList<>();
    JSONObject own = null;
    for (LocalNotification row : stored) {
      Integer rowId = row.getId();
      JSONObject extra = StoredNotifications.extraOf(row);
      // Rows without an id or extra cannot be matched and are left in the shade.
      if (rowId == null || extra == null) {
        continue;
      }
      // The firing row is kept in copies too; earlierCopies leaves it out by id.
      if (rowId == id) {
        own = extra;
      }
      copies.add(new Copy(rowId, extra));
    }

    // Only a stored repeated delivery has copies to withdraw.
    if (own == null || !own.optBoolean("again", false)) {
      return;
    }

    // The occurrence key comes from the stored row, not from the alarm's extra.
    String occurrenceKey = StoredNotifications.occurrenceKeyOf(own);
    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
    for (int stale : earlierCopies(copies, id, taskId, occurrenceKey)) {
      manager.cancel(stale);
    }
  }

  /**
   * Arms the tidy-up for every stored repeated delivery, skipping ones whose time has
   * passed.
   */
  static void armStored(Context context, long nowMillis) {
    for (LocalNotification row :
        new NotificationStorage(context).getSavedNotifications()) {
      try {
        Integer id = row.getId();
        JSONObject extra = StoredNotifications.extraOf(row);
        if (id == null || extra == null || !extra.optBoolean("again", false)) {
          continue;
        }

        long ringsAt = extra.optLong("ringsAt", 0L);
        // An alarm set in the past fires at once, so deliveries that have already rung are
        // skipped.
        if (ringsAt <= nowMillis) {
          continue;
        }
        // The task id may sit on the extra or on its nested reminder, as isForTask reads it.
        String taskId = extra.optString("taskId", "");
        JSONObject reminder = extra.optJSONObject("reminder");
        arm(
            context,
            id,
            ringsAt,
            taskId.isEmpty() && reminder != null ? reminder.optString("taskId", "") : taskId,
            StoredNotifications.occurrenceKeyOf(extra));
      } catch (RuntimeException error) {
        // A corrupt row is skipped rather than allowed to stop the others arming.
      }
    }
  }
}
