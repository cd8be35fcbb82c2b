package app.lanvora.reminders;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.getcapacitor.JSObject;

import java.text.ParseException;

import org.json.JSONObject;

/**
 * Reads Capacitor's stored notifications and rebuilds them.
 */
public final class StoredNotifications {
  private StoredNotifications() {}

  /** The stored {@code extra}, or null when it is not a JSON object. */
  public static JSONObject extraOf(LocalNotification notification) {
    Object extra = notification.getExtra();
    return extra instanceof JSONObject ? (JSONObject) extra : null;
  }

  /**
   * Whether a stored planner {@code extra} belongs to {@code taskId}. Both the top-level
   * {@code taskId} and the nested {@code reminder.taskId} are read.
   */
  public static boolean isForTask(JSONObject extra, String taskId) {
    // Only extras flagged planner true count; a missing flag reads as false.
    if (extra == null || taskId == null || !extra.optBoolean("planner", false)) {
      return false;
    }

    if (taskId.equals(extra.optString("taskId", ""))) {
      return true;
    }

    JSONObject reminder = extra.optJSONObject("reminder");
    return reminder != null && taskId.equals(reminder.optString("taskId", ""));
  }

  /** The occurrence a stored {@code extra} belongs to, read from the top level or from {@code reminder}. */
  public static String occurrenceKeyOf(JSONObject extra) {
    if (extra == null) {
      return "";
    }

    // A non-empty top-level key wins; an empty one falls through to the nested reminder.
    String top = extra.optString("occurrenceKey", "");
    if (!top.isEmpty()) {
      return top;
    }

    JSONObject reminder = extra.optJSONObject("reminder");
    // An explicit JSON null would come back from optString as the text "null", so it is turned
    // into an empty key here.
    if (reminder == null || reminder.isNull("occurrenceKey")) {
      return "";
    }

    return reminder.optString("occurrenceKey", "");
  }

  /**
   * Parsing is left to Capacitor's own builder, so its ParseException reaches the caller.
   */
  public static LocalNotification build(JSObject options) throws ParseException {
    return LocalNotification.Companion.buildNotificationFromJSObject(options);
  }
}
