package app.lanvora.run;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a glance at a recording shows: its title, the elapsed clock, and the distance in the
 * recording's unit, plus the actions a watch may send.
 */
public final class RunGlance {
  // One international mile in metres.
  private static final double METRES_PER_MILE = 1609.344;

  private RunGlance() {}

  static JSONObject idle() {
    JSONObject payload = new JSONObject();
    try {
      payload.put("recording", false);
    } catch (JSONException e) {
      // An empty envelope is already a valid answer.
    }
    return payload;
  }

  /** Accumulates distance, starting a new reader whenever the segment or kind changes. */
  static final class Cursor {
    double metres;
    private int segment = -1;
    private TrackReader reader;

    void add(int stretch, double lat, double lon, Double accuracy, Double speed, long timeMs, String kind) {
      // A new reader starts when the point's s value or the kind changes, so the gap between
      // stretches is never counted as distance.
      if (stretch != segment || reader == null || !reader.kind.equals(TrackReader.kindOf(kind))) {
        segment = stretch;
        reader = new TrackReader(kind);
      }
      metres += reader.step(lat, lon, accuracy, speed, timeMs);
    }
  }

  /** Feeds each JSON point line with lat, lon and t into the cursor; other lines are skipped. */
  static void absorb(Cursor cursor, List<String> lines, String kind) {
    // The kind is normalised once, so the comparison in Cursor.add is between normalised kinds.
    String normalised = TrackReader.kindOf(kind);
    for (String line : lines) {
      if (line == null || line.isEmpty()) {
        continue;
      }
      JSONObject point;
      try {
        point = new JSONObject(line);
      } catch (JSONException e) {
        continue;
      }
      if (!point.has("lat") || !point.has("lon") || !point.has("t")) {
        continue;
      }
      // isNull is also true for a missing key, so an absent acc or spd is passed as null. A line
      // without s counts as stretch 0.
      Double accuracy = point.isNull("acc") ? null : point.optDouble("acc");
      Double speed = point.isNull("spd") ? null : point.optDouble("spd");
      cursor.add(point.optInt("s", 0), point.optDouble("lat"), point.optDouble("lon"), accuracy, speed, point.optLong("t"), normalised);
    }
  }

  /** While paused, the clock stops at the current segment's recorded end. */
  static long elapsedMs(RunTrackStore.State state, long now) {
    if (state == null || !state.recording || state.startedAt <= 0) {
      return 0;
    }
    // edges[segment][1] is the segment's end; an end of 0 or a missing entry falls back to now.
    // Example: startedAt 1000 and a recorded end of 61000 give 60000 ms.
    long end = state.paused && state.segment >= 0 && state.segment < state.edges.size()
        ? state.edges.get(state.segment)[1]
        : 0;
    if (end <= 0) {
      end = now;
    }
    return Math.max(0, end - state.startedAt);
  }

  /** Minutes and seconds below the hour, hours above it. */
  static String formatTime(long ms) {
    // Examples: 59999 ms gives "0:59", 3723000 ms gives "1:02:03", and a negative value gives
    // "0:00".
    long total = Math.max(0, ms / 1000);
    long seconds = total % 60;
    long hours = total / 3600;
    return hours > 0
        ? hours + ":" + two(total / 60 % 60) + ":" + two(seconds)
        : total / 60 + ":" + two(seconds);
  }

  /**
   * Rounds to hundredths before formatting and drops trailing zeros.
   */
  static String formatDistance(double metres, String distanceUnit) {
    // NaN, infinite or negative distances show as 0.
    double safe = Double.isFinite(metres) && metres >= 0 ? metres : 0;
    boolean km = "km".equals(distanceUnit);
    // Any unit but "km" is miles, as in unitFor. Example: 5000 m is 3.10686 mi, shown as "3.11
    // mi"; 1500 m in km is "1.5 km".
    double value = safe / (km ? 1000.0 : METRES_PER_MILE);
    return trim(roundHundredth(value)) + (km ? " km" : " mi");
  }

  /** Anything other than "km" reads as "mi". */
  static String unitFor(String value) {
    return "km".equals(value) ? "km" : "mi";
  }

  static JSONObject payload(RunTrackStore.State state, double metres, long now) {
    if (state == null || !state.recording) {
      return idle();
    }
    JSONObject payload = new JSONObject();
    try {
      long elapsed = elapsedMs(state, now);
      payload.put("recording", true);
      payload.put("paused", state.paused);
      payload.put("title", state.title == null ? "" : state.title);
      payload.put("elapsedMs", elapsed);
      payload.put("time", formatTime(elapsed));
      payload.put("distance", formatDistance(metres, state.unit));
    } catch (JSONException e) {
      // A half-built payload is dropped in favour of the idle answer.
      return idle();
    }
    return payload;
  }

  /** Only pause, resume and stop are accepted; anything else is null. */
  public static String watchAction(String json) {
    if (json == null || json.isEmpty()) {
      return null;
    }
    try {
      String action = new JSONObject(json).optString("action", "");
      // Malformed JSON, a missing action or any other action all give null.
      return "pause".equals(action) || "resume".equals(action) || "stop".equals(action) ? action : null;
    } catch (JSONException e) {
      return null;
    }
  }

  private static String two(long value) {
    return value < 10 ? "0" + value : Long.toString(value);
  }

  private static double roundHundredth(double value) {
    return Double.isFinite(value) ? Math.round(value * 100) / 100.0 : 0;
  }

  /** Drops trailing zeros after the decimal point, and the point itself when nothing follows. */
  private static String trim(double value) {
    // Locale.US fixes the decimal separator as '.', which the search below relies on.
    String fixed = String.format(Locale.US, "%.2f", value);
    int point = fixed.indexOf('.');
    if (point < 0) {
      return fixed;
    }
    int end = fixed.length();
    while (end > point + 1 && fixed.charAt(end - 1) == '0') {
      end--;
    }
    // Examples: "3.10" becomes "3.1" and "2.00" becomes "2".
    return fixed.substring(0, end == point + 1 ? point : end);
  }
}
