package app.lanvora.widget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the habit week and month slices from a widget snapshot and applies local ticks to them.
 */
public final class HabitWeekRows {

    public static final String MARK_COMPLETED = "completed";
    public static final String MARK_PARTIAL = "partial";
    public static final String MARK_OPEN = "open";

    private HabitWeekRows() {}

    /**
     * The week slice (items, dayKey, days, todayIndex), or null unless its day key matches
     * the snapshot's own day.
     */
    public static JSONObject slice(JSONObject root) {
        // Missing arrays become empty and a missing todayIndex becomes -1, so callers always get
        // every key.
        JSONObject habitWeek = ownDay(root, "habitWeek");
        if (habitWeek == null) return null;
        JSONObject week = new JSONObject();
        try {
            JSONArray rows = habitWeek.optJSONArray("items");
            week.put("items", rows == null ? new JSONArray() : rows);
            week.put("dayKey", habitWeek.optString("dayKey", ""));
            JSONArray days = habitWeek.optJSONArray("days");
            week.put("days", days == null ? new JSONArray() : days);
            week.put("todayIndex", habitWeek.optInt("todayIndex", -1));
        } catch (JSONException ignored) {
        }
        return week;
    }

    /** The month slice, or null unless its day key matches the snapshot's own day. */
    public static JSONObject month(JSONObject root) {
        return ownDay(root, "habitMonth");
    }

    private static JSONObject ownDay(JSONObject root, String key) {
        JSONObject holder = root == null ? null : root.optJSONObject(key);
        if (holder == null) return null;
        String hostDay = root.optString("dayKey", "");
        // An empty host dayKey never matches, so a snapshot without a day yields no slices.
        return !hostDay.isEmpty() && hostDay.equals(holder.optString("dayKey", ""))
                ? holder : null;
    }

    /**
     * Writes one tap into the snapshot's week marks (and month counts when completed);
     * when withLaterSlices is set, the later slices get the same update.
     */
    public static void tick(JSONObject root, String habitId, String dayKey,
                            String rowId, boolean done, boolean withLaterSlices) {
        // Null or empty inputs make the tap a no-op.
        if (root == null || habitId == null || dayKey == null || dayKey.isEmpty()) return;
        List<JSONObject> targets = new ArrayList<>();
        targets.add(root);
        if (withLaterSlices) targets.addAll(WidgetDay.laterSlices(root));
        for (JSONObject target : targets) {
            JSONObject week = target.optJSONObject("habitWeek");
            JSONObject habit = row(week, habitId);
            int dayIndex = dayIndex(week, dayKey);
            JSONArray marks = habit == null ? null : habit.optJSONArray("weekMarks");
            // A slice whose week lacks this habit or this day is skipped, and the others are still
            // updated.
            if (marks == null || dayIndex < 0) continue;
            String before = marks.optString(dayIndex, "");
            // Future days never take a tick.
            if ("future".equals(before)) continue;
            boolean isHostDay = dayKey.equals(week.optString("dayKey", ""));
            try {
                if (done) {
                    marks.put(dayIndex, MARK_COMPLETED);
                    // weekTick is cleared only on the host day and only for habits that don't
                    // repeat within a day.
                    if (isHostDay && !habit.optBoolean("repeatsWithinDay", false))
                        habit.put("weekTick", false);
                    // Month counts change only when the mark becomes completed, so tapping an
                    // already completed day twice counts once.
                    if (!MARK_COMPLETED.equals(before))
                        countDone(target, dayKey, wasDue(before, habit.has("weekFrom")));
                } else if (isHostDay) {
                    WidgetRows.tickOneTime(habit, rowId);
                } else if (!MARK_COMPLETED.equals(before)) {
                    marks.put(dayIndex, MARK_PARTIAL);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /** Whether the day was already counted as due before this tap. */
    private static boolean wasDue(String mark, boolean isRange) {
        // An open mark counts as already due only for habits without weekFrom.
        return "missed".equals(mark) || "wont_do".equals(mark) || MARK_PARTIAL.equals(mark)
                || (MARK_OPEN.equals(mark) && !isRange);
    }

    /** Adds one done to the month day, and one due if it was not already due. */
    private static void countDone(JSONObject root, String dayKey,
                                  boolean wasDue) throws JSONException {
        JSONObject day = monthDay(root.optJSONObject("habitMonth"), dayKey);
        if (day == null) return;
        day.put("done", day.optInt("done", 0) + 1);
        // For example, an open day in a weekFrom range gets done +1 and due +1, while a missed day
        // gets only done +1.
        if (!wasDue)
            day.put("due", day.optInt("due", 0) + 1);
    }

    private static JSONObject row(JSONObject week, String habitId) {
        JSONArray rows = week == null ? null : week.optJSONArray("items");
        return WidgetRows.findBy(rows, "id", habitId);
    }

    private static int dayIndex(JSONObject week, String dayKey) {
        JSONArray days = week == null ? null : week.optJSONArray("days");
        for (int dayIndex = 0; days != null && dayIndex < days.length(); dayIndex++) {
            JSONObject day = days.optJSONObject(dayIndex);
            if (day != null && dayKey.equals(day.optString("key"))) return dayIndex;
        }
        return -1;
    }

    private static JSONObject monthDay(JSONObject month, String dayKey) {
        return WidgetRows.findBy(month == null ? null : month.optJSONArray("days"), "key", dayKey);
    }

    /**
     * Cell intensity for done out of denom, stepped by fraction.
     * Returns -1f for a cell with nothing due.
     */
    public static float heat(int done, int denom) {
        // With denom 3: done 0 gives 0.12, done 1 (ratio 0.333) gives 0.3, done 2 gives 0.55, and
        // done 3 or more gives 1.0.
        if (denom <= 0) return -1f;
        if (done <= 0) return 0.12f;
        if (done >= denom) return 1.0f;
        float ratio = (float) done / denom;
        if (ratio <= 1f / 3f) return 0.3f;
        if (ratio <= 2f / 3f) return 0.55f;
        return 0.75f;
    }
}
