package app.lanvora.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure queue codec for widget shares waiting to be handed to the app. The
 * stored body is a JSON array of share maps.
 *
 * <p>Reading is lenient: anything that is not a JSON array reads as no
 * pending shares rather than failing.
 */
public final class PendingShareQueue {
  private PendingShareQueue() {}

  /**
   * The shares a body holds, in capture order. Never throws and never returns
   * null: null, blank, non-array and malformed bodies all read as empty.
   */
  public static JSONArray read(String body) {
    if (body == null) {
      return new JSONArray();
    }
    String trimmed = body.trim();
    if (trimmed.isEmpty()) {
      return new JSONArray();
    }
    // A body that is not an array holds no shares.
    if (trimmed.charAt(0) != '[') {
      return new JSONArray();
    }
    try {
      return new JSONArray(trimmed);
    } catch (JSONException ignored) {
      // Truncated or corrupted: empty, never fatal.
      return new JSONArray();
    }
  }

  /**
   * Appends one share map to the queued body; a body that does not read as an
   * array starts fresh. A null share is stored as an empty object.
   */
  public static String append(String body, JSONObject share) {
    JSONArray queued = read(body);
    queued.put(share == null ? new JSONObject() : share);
    return queued.toString();
  }

  /**
   * Splits the queue for one take: the oldest queued share, and the body left
   * after it ({@code ""} when nothing remains). Null share = nothing queued.
   */
  public static Taken take(String body) {
    JSONArray queued = read(body);
    JSONObject oldest = null;
    int consumed = 0;
    // Non-object entries before the first object are skipped and are not kept in what remains.
    for (int i = 0; i < queued.length(); i++) {
      JSONObject candidate = queued.optJSONObject(i);
      if (candidate != null) {
        oldest = candidate;
        consumed = i + 1;
        break;
      }
    }
    JSONArray remaining = new JSONArray();
    // Non-object entries after the taken share are dropped too, so the rewritten body holds only
    // share maps.
    for (int i = consumed; i < queued.length(); i++) {
      JSONObject candidate = queued.optJSONObject(i);
      if (candidate != null) {
        remaining.put(candidate);
      }
    }
    // An empty remainder is "" rather than "[]"; both read back as empty.
    return new Taken(oldest, remaining.length() == 0 ? "" : remaining.toString());
  }

  /** The result of one {@link #take}. */
  public static final class Taken {
    public final JSONObject share;
    public final String remaining;

    Taken(JSONObject share, String remaining) {
      this.share = share;
      this.remaining = remaining;
    }
  }
}
