package app.lanvora.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import app.lanvora.reminders.RepeatStartAlarm;
import app.lanvora.reminders.StoredNotifications;
import app.lanvora.reminders.TickedOccurrence;

import com.capacitorjs.plugins.localnotifications.DateMatch;
import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationSchedule;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.JSObject;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drops a finished task's stored reminders before they can fire.
 */
public final class WidgetReminderCancel {

  private WidgetReminderCancel() {}

  /** Cancel every reminder of {@code taskId}. */
  public static void forTask(Context context, String taskId) {
    // An empty key with a rangAt of 0 selects the mode that drops all of the task's reminders.
    forCompletion(context, taskId, "", null, 0);
  }

  /**
   * Cancels the reminders a completion answers.
   *
   * <p>With an {@code occurrenceKey}, that occurrence's reminders go. With none and
   * a {@code rangAt}, the task's one-shot reminders that {@link TickedOccurrence}
   * counts as answered go, and its clock repeats are moved past the answered fire.
   * With neither, all of the task's reminders go. Reminders belonging to any of
   * {@code occurrenceKeys} go as well.
   */
  @SuppressWarnings("AndroidJdkLibsChecker")
  public static void forCompletion(
      Context context,
      String taskId,
      String occurrenceKey,
      JSONArray occurrenceKeys,
      long rangAt) {
    if (context == null || taskId == null || taskId.isEmpty()) return;
    if (occurrenceKey == null) occurrenceKey = "";
    // In this mode the task's reminders are judged one by one against rangAt instead of all being
    // dropped.
    boolean byRangAt = occurrenceKey.isEmpty() && rangAt > 0;
    Set<String> cancel = new HashSet<>();
    // The task id itself is added only when neither an occurrence nor a time narrows the
    // completion.
    if (occurrenceKey.isEmpty() && !byRangAt) cancel.add(taskId);
    if (occurrenceKeys != null) {
      for (int i = 0; i < occurrenceKeys.length(); i += 1) {
        String key = occurrenceKeys.optString(i, "");
        if (!key.isEmpty()) cancel.add(key);
      }
    }
    NotificationStorage storage = new NotificationStorage(context);
    List<LocalNotification> saved = storage.getSavedNotifications();
    long now = System.currentTimeMillis();
    for (LocalNotification notification : saved) {
      try {
        boolean goes;
        // In this mode a reminder of the task is judged only by its schedule. occurrenceKeys are
        // not checked for it, and a clock repeat is moved, never deleted.
        if (byRangAt && belongsToTask(notification, taskId)) {
          if (isClockRepeat(notification)) {
            skipAnsweredFire(context, storage, notification, rangAt, now);
            continue;
          }
          goes = oneShotGoes(notification, rangAt);
        } else {
          goes = false;
          for (String key : cancel) {
            if (belongsToTask(notification, key)) {
              goes = true;
              break;
            }
          }
        }
        // A reminder kept so far still goes when it is this task's reminder for the given
        // occurrence.
        if (!goes && !occurrenceKey.isEmpty()) {
          goes = belongsToTask(notification, taskId)
              && occurrenceKey.equals(occurrenceKeyOf(notification));
        }
        if (goes) {
          Integer id = notification.getId();
          // A reminder without an id cannot be cancelled and stays in storage.
          if (id != null) {
            // The alarm is cancelled, then the shown notification, then the stored record, so it
            // can neither fire again nor be rescheduled from storage.
            cancelAlarm(context, id);
            NotificationManagerCompat.from(context).cancel(id);
            storage.deleteNotification(Integer.toString(id));
          }
        }
      } catch (RuntimeException ignored) {
      }
    }
  }

  /**
   * For the reminders of {@code taskId}'s {@code occurrenceKey}: a shown notification
   * is dismissed, and one marked {@code again} is also cancelled and removed from
   * storage.
   */
  @SuppressWarnings("AndroidJdkLibsChecker")
  public static void alertRepeats(Context context, String taskId, String occurrenceKey) {
    if (context == null || taskId == null || taskId.isEmpty()) return;
    if (occurrenceKey == null) occurrenceKey = "";
    NotificationStorage storage = new NotificationStorage(context);
    List<LocalNotification> saved = storage.getSavedNotifications();
    for (LocalNotification notification : saved) {
      try {
        JSONObject extra = StoredNotifications.extraOf(notification);
        if (extra == null || !belongsToTask(notification, taskId)) continue;
        if (!occurrenceKey.equals(occurrenceKeyOf(notification))) continue;
        Integer id = notification.getId();
        if (id == null) continue;
        // Without again, only the shown notification is dismissed. The reminder stays stored and
        // scheduled.
        if (!extra.optBoolean("again", false)) {
          NotificationManagerCompat.from(context).cancel(id);
          continue;
        }
        cancelAlarm(context, id);
        NotificationManagerCompat.from(context).cancel(id);
        storage.deleteNotification(Integer.toString(id));
      } catch (RuntimeException ignored) {
      }
    }
  }

  /** A reminder that repeats on a clock ({@code on}) rather than firing once ({@code at}). */
  private static boolean isClockRepeat(LocalNotification notification) {
    LocalNotificationSchedule schedule = notification.getSchedule();
    // A schedule carrying both at and on counts as one-shot.
    return schedule != null && schedule.getOn() != null && schedule.getAt() == null;
  }

  /** Whether a one-shot reminder is answered by a completion at {@code rangAt}. */
  private static boolean oneShotGoes(LocalNotification notification, long rangAt) {
    LocalNotificationSchedule schedule = notification.getSchedule();
    Date at = schedule == null ? null : schedule.getAt();
    JSONObject extra = StoredNotifications.extraOf(notification);
    boolean snoozed = extra != null && extra.optBoolean("snoozed", false);
    // A one-shot reminder without an at time is never counted as answered.
    return at != null && TickedOccurrence.oneShotGoes(at.getTime(), snoozed, rangAt);
  }

  /**
   * Moves a clock repeat's start past the fire this completion answered, and stores
   * the new start. When there is no next start but the repeat has already rung, its
   * shown notification is dismissed.
   */
  private static void skipAnsweredFire(
      Context context,
      NotificationStorage storage,
      LocalNotification notification,
      long rangAt,
      long now) {
    Integer id = notification.getId();
    if (id == null) return;
    // Only reached for clock repeats, so the schedule and its on are present.
    DateMatch rule = notification.getSchedule().getOn();
    JSONObject extra = StoredNotifications.extraOf(notification);
    Object startsAt = extra == null ? null : extra.opt("startsAt");
    Long move = TickedOccurrence.repeatMovesTo(rule, startsAt, rangAt, now);
    // The new start is stored only when the alarm really moved, so storage and the alarm agree.
    if (move != null && RepeatStartAlarm.move(context, id, move)) {
      storeStart(storage, notification, move);
    } else if (move == null && TickedOccurrence.repeatRang(rule, startsAt, rangAt, now)) {
      NotificationManagerCompat.from(context).cancel(id);
    }
  }

  /**
   * Writes a moved start into the stored notification's {@code extra}, only while the
   * stored record still has the same source as {@code notification}.
   */
  @SuppressWarnings("AndroidJdkLibsChecker")
  private static void storeStart(
      NotificationStorage storage, LocalNotification notification, long moved) {
    try {
      String source = notification.getSource();
      LocalNotification live = storage.getSavedNotification(notification.getId().toString());
      // When the stored record changed after it was read, the write is skipped rather than
      // overwriting the newer record.
      if (source == null || live == null || !source.equals(live.getSource())) return;
      // The record is rebuilt from its stored source with only extra.startsAt changed.
      JSObject note = new JSObject(source);
      JSObject extra = note.getJSObject("extra");
      if (extra == null) extra = new JSObject();
      extra.put("startsAt", moved);
      note.put("extra", extra);
      storage.appendNotifications(
          Collections.singletonList(StoredNotifications.build(note)));
    } catch (JSONException | ParseException | RuntimeException ignored) {
    }
  }

  private static boolean belongsToTask(LocalNotification notification, String taskId) {
    return StoredNotifications.isForTask(StoredNotifications.extraOf(notification), taskId);
  }

  private static String occurrenceKeyOf(LocalNotification notification) {
    return StoredNotifications.occurrenceKeyOf(StoredNotifications.extraOf(notification));
  }

  /** Remove this reminder's alarm. */
  private static void cancelAlarm(Context context, int id) {
    PendingIntent pending = RepeatStartAlarm.pluginAlarm(context, id);
    // With no alarm for this id there is nothing to cancel.
    if (pending == null) return;
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms != null) {
      alarms.cancel(pending);
    }
    // Cancel the PendingIntent itself as well.
    pending.cancel();
  }
}
