package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which snapshot day a widget should show, how it turns itself over, and the
 * dp-height build every widget view goes through.
 */
public final class WidgetDay {

  private WidgetDay() {}

  /** The entry of {@code snapshot} that is for today — today's own, or the matching later day. */
  static JSONObject visibleDay(JSONObject snapshot) {
    // Today is read with the snapshot's own rollover hour, so a snapshot with a later hour keeps
    // showing yesterday's day until then.
    return snapshot == null ? null : visibleDay(snapshot, todayKey(snapshot));
  }

  /** The entry of {@code snapshot} that is for {@code today}, or null when none of them is. */
  public static JSONObject visibleDay(JSONObject snapshot, String today) {
    if (snapshot == null) {
      return null;
    }
    // Day keys are matched as exact strings; the snapshot's own day wins before any later slice is
    // looked at.
    if (today.equals(snapshot.optString("dayKey", ""))) {
      return snapshot;
    }
    // Slices are tried in laterSlices order, nextDay first, and the first slice whose key matches
    // is returned.
    for (JSONObject later : laterSlices(snapshot)) {
      if (today.equals(later.optString("dayKey", ""))) {
        return later;
      }
    }
    // A snapshot without a dayKey shows as written; one with a dayKey shows
    // nothing when today is not in it.
    return snapshot.optString("dayKey", "").isEmpty() ? snapshot : null;
  }

  /**
   * The day slices after the snapshot's own day: {@code nextDay} first, then
   * every entry of {@code laterDays}.
   */
  static List<JSONObject> laterSlices(JSONObject snapshot) {
    // Slices without a JSON object in place are skipped, so the list can be shorter than laterDays
    // plus one.
    List<JSONObject> slices = new ArrayList<>();
    if (snapshot == null) {
      return slices;
    }
    JSONObject nextDay = snapshot.optJSONObject("nextDay");
    if (nextDay != null) {
      slices.add(nextDay);
    }
    JSONArray laterDays = snapshot.optJSONArray("laterDays");
    for (int i = 0; laterDays != null && i < laterDays.length(); i++) {
      JSONObject later = laterDays.optJSONObject(i);
      if (later != null) {
        slices.add(later);
      }
    }
    return slices;
  }

  /**
   * Turns {@code snapshot} over to the later slice for today once its own day is over.
   *
   * <p>Every day field the matching slice carries is copied over, and every day
   * field it lacks is removed; keys outside {@link #DAY_FIELDS} stay. The slices
   * after the match become the new {@code nextDay} and {@code laterDays}, and the
   * home page's {@code meals} and {@code week} are dropped.
   *
   * <p>Snapshots without a dayKey pass untouched, and a slice with no
   * {@code habitItems} is not turned over to.
   */
  static JSONObject turnedOver(JSONObject snapshot) {
    return snapshot == null ? null : turnedOver(snapshot, todayKey(snapshot));
  }

  /** As {@link #turnedOver(JSONObject)}, but on a {@code today} the caller has already read. */
  static JSONObject turnedOver(JSONObject snapshot, String today) {
    if (snapshot == null) {
      return null;
    }
    String dayKey = snapshot.optString("dayKey", "");
    // Day keys are compared as strings, so this only orders days while the keys sort in day order.
    if (dayKey.isEmpty() || today.compareTo(dayKey) <= 0) {
      return snapshot; // no dayKey, or today is still dayKey — nothing turned over
    }
    List<JSONObject> slices = laterSlices(snapshot);
    JSONObject match = null;
    int matchIndex = -1;
    // No break: when several slices share today's key, the last of them is the one used.
    for (int i = 0; i < slices.size(); i++) {
      if (today.equals(slices.get(i).optString("dayKey", ""))) {
        match = slices.get(i);
        matchIndex = i;
      }
    }
    // Without a slice for today that has habitItems, the snapshot is returned as it came, still
    // past its day.
    if (match == null || !match.has("habitItems")) {
      return snapshot;
    }
    try {
      for (String field : DAY_FIELDS) {
        // A field the slice lacks is removed so the old day's value cannot linger under the new
        // dayKey.
        if (match.has(field)) snapshot.put(field, match.get(field));
        else snapshot.remove(field);
      }
      // Slices [A, B, C, D] matched at B give nextDay C and laterDays [D]; matched at D, nextDay
      // is removed and laterDays is empty.
      if (matchIndex + 1 < slices.size()) snapshot.put("nextDay", slices.get(matchIndex + 1));
      else snapshot.remove("nextDay");
      // laterDays is always written, as an empty array when nothing follows nextDay.
      JSONArray remaining = new JSONArray();
      for (int i = matchIndex + 2; i < slices.size(); i++) remaining.put(slices.get(i));
      snapshot.put("laterDays", remaining);
      // Drop the home page's meals and week along with the old day.
      JSONObject home = snapshot.optJSONObject("home");
      if (home != null) {
        home.remove("meals");
        home.remove("week");
      }
    } catch (JSONException ignored) {
    }
    return snapshot;
  }

  /**
   * True when the snapshot has a dayKey and nothing in it is for today — the state
   * {@link #visibleDay(JSONObject)} returns null in.
   */
  static boolean isStale(JSONObject snapshot) {
    if (snapshot == null) {
      return false;
    }
    return !snapshot.optString("dayKey", "").isEmpty() && visibleDay(snapshot) == null;
  }

  /** The fields that belong to one day and are swapped in when the snapshot turns over. */
  private static final String[] DAY_FIELDS = {
    "dayKey", "dayLabel", "emptyHint", "items", "orders", "nextCandidates",
    "nextTask", "habitItems", "habitsDone", "habitsTotal", "continueLearning",
    "inboxItems", "taskViews", "chores", "focusWidget", "daysUntil",
    "matrixItems", "matrixCounts", "habitWeek", "habitMonth"
  };

  /** Whether {@code snapshot} is still showing a day that has gone past. */
  static boolean isSnapshotDayPast(JSONObject snapshot) {
    return snapshot != null && isSnapshotDayPast(snapshot, todayKey(snapshot));
  }

  /** As {@link #isSnapshotDayPast(JSONObject)}, but on a {@code today} the caller has already read. */
  static boolean isSnapshotDayPast(JSONObject snapshot, String today) {
    if (snapshot == null) {
      return false;
    }
    String dayKey = snapshot.optString("dayKey", "");
    // A snapshot without a dayKey is never past.
    return !dayKey.isEmpty() && today.compareTo(dayKey) > 0;
  }

  /** Today's planner day key, using the snapshot's rollover hour (4 when it has none). */
  public static String todayKey(JSONObject snapshot) {
    // 4 is the same default the rollover alarm stores when the snapshot has no hour.
    int rolloverHour = snapshot == null ? WidgetDataStore.DEFAULT_ROLLOVER_HOUR
        : snapshot.optInt("dayRolloverHour", WidgetDataStore.DEFAULT_ROLLOVER_HOUR);
    return SameDayTick.plannerDayKey(System.currentTimeMillis(), rolloverHour);
  }

  /**
   * Builds the widget's views for its reported height range. When the minimum and
   * maximum heights differ, the shorter build is used in landscape and the taller
   * one in portrait.
   */
  static RemoteViews byHeight(Context context, int appWidgetId, ViewsForHeight build) {
    Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
    // Missing options give 0, which the height arithmetic in WidgetFit treats as an unknown
    // height.
    int min = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
    int max = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
    int high = Math.max(min, max);
    // A missing minimum falls back to the maximum, so a single build is made. With min 110 and max
    // 180, landscape is built at 110 and portrait at 180.
    int low = min > 0 ? min : high;
    // The two-view RemoteViews takes the landscape views first and the portrait views second.
    return high == low ? build.build(high) : new RemoteViews(build.build(low), build.build(high));
  }

  /** Builds a widget's views for a height in dp. */
  interface ViewsForHeight {
    RemoteViews build(int heightDp);
  }
}
