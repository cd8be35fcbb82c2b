package app.lanvora.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure merge rule for the widget action queue: removes the entries that have
 * already been read from the current queue.
 *
 * <p>Matching is by identity string and by count: each read entry removes at
 * most one matching current entry, so duplicates queued after the read
 * survive.
 */
public final class PendingActionQueue {
  private PendingActionQueue() {}

  /** {@link #withoutRead} with the default {@link #identity}. */
  public static JSONArray withoutRead(JSONArray current, JSONArray read) {
    return withoutRead(current, read, PendingActionQueue::identity);
  }

  /** The entries of {@code current} left after removing one match per entry of {@code read}. */
  public static JSONArray withoutRead(
      JSONArray current, JSONArray read, Function<JSONObject, String> identity) {
    // A list, not a set, so duplicates are counted: each read entry can cancel one current entry.
    List<String> toRemove = new ArrayList<>();
    if (read != null) {
      for (int i = 0; i < read.length(); i++) {
        JSONObject entry = read.optJSONObject(i);
        if (entry != null) {
          toRemove.add(identity.apply(entry));
        }
      }
    }
    JSONArray remaining = new JSONArray();
    if (current != null) {
      for (int i = 0; i < current.length(); i++) {
        JSONObject entry = current.optJSONObject(i);
        // List.remove drops a single occurrence and reports whether it found one. With read [A]
        // and current [A, A], one A remains. Null entries in either array are skipped.
        if (entry != null && !toRemove.remove(identity.apply(entry))) {
          remaining.put(entry);
        }
      }
    }
    return remaining;
  }

  /** Every field a distinct action differs by, joined by newlines. */
  private static String identity(JSONObject e) {
    // Missing fields take defaults, so an entry without a type matches one whose type is
    // "complete".
    return e.optString("type", "complete")
        + "\n"
        + e.optString("taskId", "")
        + "\n"
        + e.optLong("at", 0)
        + "\n"
        + e.optString("occurrenceKey", "")
        + "\n"
        + e.optString("dayKey", "")
        + "\n"
        + e.optString("sessionId", "")
        + "\n"
        + e.optString("stepId", "")
        + "\n"
        + e.optString("setKey", "");
  }
}
