package app.lanvora.reminders;

import android.content.Context;
import android.content.SharedPreferences;

import app.lanvora.widget.PendingActionQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists reminder button presses until the App reads them.
 *
 * <p>Entries stay stored until the App clears the array it was served, so a press
 * that lands between the read and the clear survives. Writes are synchronous
 * ({@code commit()}), so a press is on disk before the receiver returns.
 */
public final class ReminderActionQueue {

  private static final String PREFS = "reminderActionQueue";
  private static final String KEY = "pending";
  private static final Object LOCK = new Object();

  private ReminderActionQueue() {}

  /** Queues this press for the App, dropping an exact duplicate of the same press. */
  public static void add(Context context, JSONObject entry) {
    synchronized (LOCK) {
      // Read, check and write share one lock, so two presses landing together cannot overwrite
      // each other's append.
      JSONArray pending = read(context);
      String key = identity(entry);
      for (int i = 0; i < pending.length(); i++) {
        JSONObject seen = pending.optJSONObject(i);
        // The whole press, timestamp included, is its identity.
        if (seen != null && key.equals(identity(seen))) {
          return;
        }
      }
      pending.put(entry);
      write(context, pending);
    }
  }

  /** Everything waiting, oldest first. */
  public static JSONArray peek(Context context) {
    synchronized (LOCK) {
      // Parsed fresh from storage, so changing the returned array leaves the queue alone.
      return read(context);
    }
  }

  /**
   * Clear the entries the App was just served. Matching compares each entry's
   * identity, so a press that arrived after the read survives the clear.
   */
  public static void clearRead(Context context, JSONArray read) {
    synchronized (LOCK) {
      JSONArray pending = read(context);
      // Re-read under the lock, so entries added since the App's peek are kept.
      write(context, withoutRead(pending, read));
    }
  }

  public static JSONArray withoutRead(JSONArray pending, JSONArray read) {
    return PendingActionQueue.withoutRead(pending, read, ReminderActionQueue::identity);
  }

  /**
   * Covers every field entry() writes, with the same defaults, so a served row and its stored twin
   * give the same string.
   */
  static String identity(JSONObject entry) {
    return entry.optString("action", "")
        + "\n" + entry.optInt("notificationId", 0)
        + "\n" + entry.optLong("pressedAt", 0)
        + "\n" + entry.optString("taskId", "")
        + "\n" + entry.optString("occurrenceKey", "")
        + "\n" + entry.optLong("rangAt", 0)
        + "\n" + entry.optLong("alertAt", 0)
        + "\n" + entry.optString("actionTypeId", "")
        + "\n" + entry.optLong("snoozeAt", 0)
        + "\n" + entry.optInt("followUpId", 0);
  }

  private static JSONArray read(Context context) {
    // A missing key starts an empty queue.
    String stored = prefs(context).getString(KEY, "[]");
    try {
      return new JSONArray(stored);
    } catch (JSONException error) {
      // A corrupt file must not wedge every future press.
      return new JSONArray();
    }
  }

  private static void write(Context context, JSONArray entries) {
    prefs(context).edit().putString(KEY, entries.toString()).commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
