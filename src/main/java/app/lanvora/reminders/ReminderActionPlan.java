package app.lanvora.reminders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides what a press of a reminder notification button leads to: the entry queued
 * for the App and, for a snooze, the copy of the notification to schedule.
 */
public final class ReminderActionPlan {

  private ReminderActionPlan() {}

  /** The broadcast action of a reminder notification button. */
  public static final String ACTION = "app.lanvora.action.REMINDER_BUTTON";

  /** The action id for snoozing a named number of minutes. */
  private static final Pattern SNOOZE_DURATION = Pattern.compile("snooze-([1-9][0-9]{0,3})");

  private static final long TEN_MINUTES = 10;
  private static final long ONE_HOUR = 60;
  private static final long MINUTE_MILLIS = 60_000;

  /** The longest snooze a "snooze-N" action may ask for, in minutes (23 hours). */
  static final long SNOOZE_MAX_MINUTES = 1380;

  /** The label a snoozed copy's body carries. */
  static final String SNOOZED_WORD = "Snoozed";

  /**
   * One press of a reminder button: what to queue for the App and, when the press
   * snoozes the reminder, the notification to schedule. All timestamps are epoch
   * milliseconds; 0 means the field does not apply.
   */
  public static final class Press {
    public final String action;
    public final int notificationId;
    public final String taskId;
    public final String occurrenceKey;
    /** When the occurrence rang, or null when the reminder does not say. */
    public final Long rangAt;
    /** When it alerted, or null when not reported. */
    public final Long alertAt;
    public final String actionTypeId;
    public final long pressedAt;
    /** When the snoozed copy rings. 0 when the press snoozes nothing (Done, Dismiss). */
    public final long snoozeAt;
    /** The copy's id, or 0 when none is scheduled. */
    public final int followUpId;
    /** The copy as plugin notification JSON, or null when none is scheduled. */
    public final String followUpJson;

    Press(String action, int notificationId, String taskId, String occurrenceKey,
        Long rangAt, Long alertAt, String actionTypeId, long pressedAt,
        long snoozeAt, int followUpId, String followUpJson) {
      this.action = action;
      this.notificationId = notificationId;
      this.taskId = taskId;
      this.occurrenceKey = occurrenceKey;
      this.rangAt = rangAt;
      this.alertAt = alertAt;
      this.actionTypeId = actionTypeId;
      this.pressedAt = pressedAt;
      this.snoozeAt = snoozeAt;
      this.followUpId = followUpId;
      this.followUpJson = followUpJson;
    }

    /** The queue entry recording this press. */
    public JSONObject entry() throws JSONException {
      JSONObject row = new JSONObject();
      row.put("action", action);
      row.put("notificationId", notificationId);
      row.put("pressedAt", pressedAt);
      row.put("taskId", taskId);
      row.put("occurrenceKey", occurrenceKey == null ? "" : occurrenceKey);
      // Absent times are written as 0, the same default identity() in ReminderActionQueue reads
      // back, so the entry matches itself after a round trip.
      row.put("rangAt", rangAt == null ? 0L : rangAt.longValue());
      row.put("alertAt", alertAt == null ? 0L : alertAt.longValue());
      row.put("actionTypeId", actionTypeId == null ? "" : actionTypeId);
      row.put("snoozeAt", snoozeAt);
      row.put("followUpId", followUpId);
      return row;
    }
  }

  /**
   * Plans the press, or returns null when the action is not a reminder button, no
   * task is named, or the data is malformed.
   *
   * @param pressedAt epoch milliseconds the receiver saw the press
   */
  public static Press plan(String action, int notificationId, String notificationJson, long pressedAt) {
    // Integer.MIN_VALUE is the receiver's mark for a missing notification id.
    if (!isButton(action) || notificationJson == null || notificationId == Integer.MIN_VALUE) {
      return null;
    }
    try {
      JSONObject notification = new JSONObject(notificationJson);
      JSONObject extra = notification.optJSONObject("extra");
      JSONObject reminder = extra == null ? null : extra.optJSONObject("reminder");
      String taskId = text(reminder, "taskId");
      if (taskId == null && extra != null) {
        // The task id may sit on the notification extra itself.
        taskId = text(extra, "taskId");
      }
      if (taskId == null) {
        return null; // no task affected: nothing for the App to reconcile
      }

      String occurrenceKey = text(reminder, "occurrenceKey");
      Long rangAt = longOrNull(reminder, "rangAt");
      Long alertAt = longOrNull(reminder, "alertAt");
      String actionTypeId = text(notification, "actionTypeId");

      // A snoozed reminder becomes a shade snooze that keeps its body; anything else
      // becomes a snoozed alert labelled as such.
      boolean isReminder = "reminder".equals(actionTypeId);

      long snoozeAt = snoozeAt(action, pressedAt);
      int followUpId = 0;
      String followUpJson = null;
      // Done and Dismiss give 0 and schedule no copy.
      if (snoozeAt != 0) {
        // The id comes only from task and occurrence, so snoozing the same occurrence again yields
        // the same id as the earlier copy.
        followUpId = isReminder
            ? ReminderNotificationIds.shadeSnoozeId(taskId, occurrenceKey)
            : ReminderNotificationIds.snoozedAlertId(taskId, occurrenceKey);
        followUpJson =
            followUp(notification, extra, followUpId, snoozeAt, pressedAt, isReminder).toString();
      }

      // An absent actionTypeId is stored as the empty string.
      return new Press(action, notificationId, taskId, occurrenceKey, rangAt, alertAt,
          actionTypeId == null ? "" : actionTypeId, pressedAt, snoozeAt, followUpId, followUpJson);
    } catch (JSONException error) {
      return null;
    }
  }

  /** When the snoozed copy rings, rounded up to the minute, or 0 when the press snoozes nothing. */
  static long snoozeAt(String action, long pressedAt) {
    long minutes = snoozeMinutes(action);
    if (minutes == 0) {
      return 0;
    }
    // For example, pressed at 90_500 with "snooze": 90_500 + 600_000 = 690_500, rounded up to
    // 720_000.
    return ceilToMinute(pressedAt + minutes * MINUTE_MILLIS);
  }

  /** The snooze's length in minutes, or 0 when the action snoozes nothing. */
  static long snoozeMinutes(String action) {
    if (action == null) {
      return 0;
    }
    if ("snooze".equals(action)) {
      return TEN_MINUTES;
    }
    if ("snoozeHour".equals(action)) {
      return ONE_HOUR;
    }
    Matcher duration = SNOOZE_DURATION.matcher(action);
    if (duration.matches()) {
      long minutes = Long.parseLong(duration.group(1));
      // The pattern accepts 1 to 9999 with no leading zero. Anything over 1380, such as
      // snooze-1440, snoozes nothing and so is not a button at all.
      return minutes <= SNOOZE_MAX_MINUTES ? minutes : 0;
    }
    return 0;
  }

  /** The next minute boundary at or after the instant, in epoch milliseconds. */
  static long ceilToMinute(long millis) {
    // A boundary stays put: 120_000 gives 120_000, and 120_001 gives 180_000. Meant for
    // non-negative instants; integer division truncates toward zero.
    return ((millis + MINUTE_MILLIS - 1) / MINUTE_MILLIS) * MINUTE_MILLIS;
  }

  private static boolean isButton(String action) {
    return "done".equals(action)
        || "dismiss".equals(action)
        || snoozeMinutes(action) != 0;
  }

  private static String text(JSONObject from, String field) {
    // Missing fields, JSON null and empty strings all read as null, so callers test only one case.
    if (from == null || !from.has(field) || from.isNull(field)) {
      return null;
    }
    String value = from.optString(field, "");
    return value.isEmpty() ? null : value;
  }

  private static Long longOrNull(JSONObject from, String field) {
    // A field that is present but not a number reads as 0, not null.
    return from == null || !from.has(field) || from.isNull(field) ? null : from.optLong(field, 0);
  }

  /** The notification that re-arms a snoozed press. */
  private static JSONObject followUp(JSONObject source, JSONObject extra, int id,
      long snoozeAt, long pressedAt, boolean shadeOnly) throws JSONException {
    // Copied through a string, so the puts below leave the source extra unchanged.
    JSONObject carried =
        extra == null ? new JSONObject() : new JSONObject(extra.toString());
    carried.put("planner", true);
    carried.put("ringsAt", snoozeAt);
    carried.put("snoozedAt", pressedAt);
    if (shadeOnly) {
      carried.put("shadeSnooze", true);
      // The two flags are exclusive: a copy is either a shade snooze or a snoozed alert.
      carried.remove("snoozed");
    } else {
      carried.put("snoozed", true);
    }

    JSONObject schedule = new JSONObject();
    schedule.put("at", utc(snoozeAt));
    // Let the copy fire while the device idles.
    schedule.put("allowWhileIdle", true);

    JSONObject notification = new JSONObject();
    notification.put("id", id);
    notification.put("title", source.optString("title", ""));
    String body = source.optString("body", "");
    // Read from the source extra, not from carried, which has just been marked snoozed.
    boolean wasSnoozed = extra != null && extra.optBoolean("snoozed", false);
    notification.put("body", shadeOnly ? body : snoozedBody(body, wasSnoozed));
    String actionTypeId = text(source, "actionTypeId");
    if (actionTypeId != null) {
      notification.put("actionTypeId", actionTypeId);
    }
    String channelId = text(source, "channelId");
    if (channelId != null) {
      notification.put("channelId", channelId);
    }
    notification.put("schedule", schedule);
    notification.put("extra", carried);
    return notification;
  }

  /**
   * The body a snoozed copy shows: the original text behind the snoozed label.
   * A copy that was already snoozed keeps a body that already carries the label.
   */
  static String snoozedBody(String original, boolean wasSnoozed) {
    String clean = original == null ? "" : original.trim();
    boolean alreadySnoozed =
        clean.equals(SNOOZED_WORD) || clean.startsWith(SNOOZED_WORD + " · ");
    // "Call back" becomes "Snoozed · Call back", and an empty body becomes "Snoozed". Only when
    // wasSnoozed is set does a body already carrying the label stay as it is; otherwise a second
    // label is added in front.
    return wasSnoozed && alreadySnoozed
        ? clean
        : (clean.isEmpty() ? SNOOZED_WORD : SNOOZED_WORD + " · " + clean);
  }

  private static String utc(long epochMillis) {
    // "Z" marks the instant as UTC, so device timezone can't move the wake.
    SimpleDateFormat format =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(epochMillis));
  }
}
