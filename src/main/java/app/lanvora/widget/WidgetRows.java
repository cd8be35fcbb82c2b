package app.lanvora.widget;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetRows {
    /**
     * Key under which a row's running count of widget ticks is stored; the same key is read and
     * written on every copy of a row.
     */
    public static final String WIDGET_TICKS = "widgetTicks";

    private WidgetRows() {}

    /** Strikes a todo off the inbox and every named task list. */
    public static void dropFromTaskLists(JSONObject root, String todoId) {
        dropItemById(root, "inboxItems", todoId);
        JSONObject taskViews = root.optJSONObject("taskViews");
        if (taskViews != null) {
            // The keys are copied into a list first, so putting filtered arrays back never happens
            // while the object's own key iterator is open.
            for (String key : keysOf(taskViews)) {
                dropItemById(taskViews, key, todoId);
            }
        }
    }

    /** Every JSON array of task rows — the inbox plus each named task list. */
    public static List<JSONArray> taskListRows(JSONObject root) {
        List<JSONArray> rows = new ArrayList<>();
        JSONArray inbox = root.optJSONArray("inboxItems");
        if (inbox != null) rows.add(inbox);
        JSONObject taskViews = root.optJSONObject("taskViews");
        // An empty key list keeps the loop below from touching a null taskViews.
        List<String> keys = taskViews == null ? new ArrayList<>() : keysOf(taskViews);
        for (String key : keys) {
            JSONArray items = taskViews.optJSONArray(key);
            if (items != null) rows.add(items);
        }
        // These are the snapshot's own arrays, not copies, so counting ticks on them edits the
        // snapshot in place.
        return rows;
    }

    private static List<String> keysOf(JSONObject json) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        return keys;
    }

    /** Removes the row with {@code id} from a JSON array held under {@code key}.
     * Keeps the order of the remaining rows. Returns whether a row was actually
     * dropped. */
    public static boolean dropItemById(JSONObject json, String key, String id) {
        JSONArray items = json.optJSONArray(key);
        if (items == null) return false;
        // The array is rebuilt rather than edited, so every row with the id goes, not just the
        // first.
        JSONArray kept = new JSONArray();
        boolean dropped = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that aren't objects are left out of the rebuilt array, but only when some
            // row matched.
            if (item == null) continue;
            if (id.equals(item.optString("id"))) {
                dropped = true;
            } else {
                kept.put(item);
            }
        }
        // With no match the original array stays under the key untouched.
        if (!dropped) return false;
        try {
            json.put(key, kept);
        } catch (JSONException ignored) {
            // Putting an array of values we just read back cannot throw in practice.
        }
        return true;
    }

    /** Removes the member row {@code rowId} from the chore section and lowers
     * that member's open count. */
    public static void dropChore(JSONObject root, String rowId) {
        JSONObject chores = root.optJSONObject("chores");
        JSONArray people = chores == null ? null : chores.optJSONArray("people");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (person == null) continue;
            JSONArray rows = person.optJSONArray("rows");
            // Taken before the drop so a missing openCount falls back to the old row count; e.g. 3
            // rows and no openCount gives 3 - 1 = 2.
            int before = rows == null ? 0 : rows.length();
            if (dropItemById(person, "rows", rowId)) {
                try {
                    person.put("openCount", Math.max(0, person.optInt("openCount", before) - 1));
                } catch (JSONException ignored) {
                    // Putting back an int that was just read cannot throw.
                }
            }
        }
    }

    /** Removes the matrix row {@code id} from the snapshot's priority matrix and
     * decrements its quadrant's count. No-op when the entry isn't there. */
    public static void dropMatrixRow(JSONObject snapshot, String id) {
        JSONArray items = snapshot == null ? null : snapshot.optJSONArray("matrixItems");
        if (items == null) return;
        String quadrant = null;
        // The loop runs to the end, so with duplicate ids the last copy's quadrant is used.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                quadrant = item.optString("quadrant", "");
            }
        }
        // A null quadrant means no row matched; an empty one means a row matched but named no
        // quadrant, so the count below is left alone.
        if (quadrant == null || !dropItemById(snapshot, "matrixItems", id)) return;
        JSONObject counts = snapshot.optJSONObject("matrixCounts");
        if (counts != null && !quadrant.isEmpty()) {
            try {
                // A missing quadrant count falls back to 1 and so ends at 0; counts never go below
                // 0.
                counts.put(quadrant, Math.max(0, counts.optInt(quadrant, 1) - 1));
            } catch (JSONException ignored) {
                // Putting back an int that was just read cannot throw.
            }
        }
    }

    /** Removes one complete turn — {@code rowId} ticked on the day
     * {@code tickDay} — from each person in the chore section, lowering that
     * person's open count. Rows with another tick day pass straight through. */
    public static void dropChoreTurn(JSONObject root, String rowId, String tickDay) {
        JSONObject chores = root.optJSONObject("chores");
        JSONArray people = chores == null ? null : chores.optJSONArray("people");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            JSONArray rows = person == null ? null : person.optJSONArray("rows");
            for (int r = 0; rows != null && r < rows.length(); r++) {
                JSONObject row = rows.optJSONObject(r);
                if (row != null && rowId.equals(row.optString("id"))
                        && tickDay.equals(row.optString("tickDay"))) {
                    // Removes in place, only the first matching turn per person; the break keeps
                    // the shifted indexes from being walked further.
                    rows.remove(r);
                    try {
                        person.put("openCount",
                                Math.max(0, person.optInt("openCount", rows.length() + 1) - 1));
                    } catch (JSONException ignored) {
                        // Putting back an int that was just read cannot throw.
                    }
                    break;
                }
            }
        }
    }

    /** Whether a drill-down slice holds a live (non-overdue) row with {@code
     * id} — an overdue copy doesn't count. */
    public static boolean hasOwnRow(JSONObject slice, String id) {
        JSONArray items = slice.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id")) && !item.optBoolean("overdue", false)) return true;
        }
        return false;
    }

    /** Removes the first <em>overdue</em> copy of {@code id} from a drill-down
     * slice. Never drops a live row. Returns whether a row was removed. */
    public static boolean dropOverdueRow(JSONObject slice, String id) {
        JSONArray items = slice.optJSONArray("items");
        if (items == null) return false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id")) && item.optBoolean("overdue", false)) {
                // Removes in place; later overdue copies of the same id stay.
                items.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Finds the chore row with {@code rowId} in any person's `rows`, or null. */
    @Nullable
    static JSONObject findChore(JSONObject snapshot, String rowId) {
        JSONObject chores = snapshot.optJSONObject("chores");
        JSONArray people = chores == null ? null : chores.optJSONArray("people");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            JSONObject row = findBy(person == null ? null : person.optJSONArray("rows"), "id", rowId);
            if (row != null) return row;
        }
        return null;
    }

    /** Appends the widget-tick running count to a time label ("8:00 AM · 2").
     * A missing or empty base leaves just the ticks; no base and no ticks stay
     * empty. */
    public static String timeLabelWithTicks(@Nullable String baseTimeLabel, @Nullable String ticks) {
        String base = baseTimeLabel == null ? "" : baseTimeLabel;
        // E.g. ("8:00 AM", "2") gives "8:00 AM · 2", (null, "2") gives "2", ("8:00 AM", null)
        // gives "8:00 AM".
        if (ticks == null || ticks.isEmpty()) return base;
        return base.isEmpty() ? ticks : base + " \u00b7 " + ticks;
    }

    /** Whether a row repeats within the day: the row's own flag, else the flag
     * on the slice's habit row with the same id. */
    public static boolean repeatsWithinDay(JSONObject slice, String id, @Nullable JSONObject row) {
        if (row != null && row.optBoolean("repeatsWithinDay", false)) return true;
        JSONObject habit = habitRow(slice, id);
        return habit != null && habit.optBoolean("repeatsWithinDay", false);
    }

    /** The slice's habit row with the given id, or null. */
    @Nullable
    static JSONObject habitRow(JSONObject slice, String rowId) {
        return findBy(slice == null ? null : slice.optJSONArray("habitItems"), "id", rowId);
    }

    @Nullable
    static JSONObject findBy(@Nullable JSONArray rows, String key, String value) {
        // A null value matches nothing rather than throwing.
        if (rows == null || value == null) return null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value.equals(row.optString(key, ""))) return row;
        }
        return null;
    }

    /** Promotes the first focus candidate after the current focus is completed;
     * with no candidate left, clears the focus if it is missing or the completed one. */
    static void promoteNext(JSONObject snapshot, String currentId) {
        JSONArray candidates = snapshot.optJSONArray("nextCandidates");
        JSONObject upcoming = candidates != null && candidates.length() > 0 ? candidates.optJSONObject(0) : null;
        try {
            if (upcoming != null) {
                // The candidate is copied into the focus but stays in nextCandidates.
                snapshot.put("nextTask", upcoming);
            } else {
                JSONObject focus = snapshot.optJSONObject("nextTask");
                // With no candidate, a focus on another id is kept; only a missing or completed
                // focus is cleared.
                if (focus == null || currentId.equals(focus.optString("id"))) {
                    // JSONObject.NULL keeps the key present with a null value instead of removing
                    // it.
                    snapshot.put("nextTask", JSONObject.NULL);
                }
            }
        } catch (JSONException ignored) {
            // Putting NULL or a row we just read cannot throw.
        }
    }

    /** Ticks a habit's row once for {@code dayKey}. A multi-time occurrence drops
     * just the tapped time, keeping the row open until its last time ticks; a
     * repeating habit counts a widget tick; otherwise the row is dropped and the
     * day's done count rises. Returns whether a time ticked with the row left open. */
    public static boolean tickHabit(JSONObject snapshot, String rowId, boolean onToday,
            String dayKey, String openTime) {
        // A tick meant for today does nothing when the snapshot shows another day.
        if (onToday && !dayKey.equals(snapshot.optString("dayKey", ""))) return false;
        JSONObject row = habitRow(snapshot, rowId);
        if (row == null) return false;
        // A multi-time occurrence fires for exactly one time: tick it off and
        // leave the habit open; the habit row drops once its last time ticks.
        if (tickOneTime(row, openTime)) return true;
        if (row.optBoolean("repeatsWithinDay", false)) {
            // A repeating habit keeps its row and counts the tick instead.
            try { row.put(WIDGET_TICKS, row.optInt(WIDGET_TICKS, 0) + 1); } catch (JSONException ignored) {
                // Putting an int we just read cannot throw.
            }
            return false;
        }
        // The row was just found by the same id, so this drop always succeeds before the done
        // count rises.
        dropItemById(snapshot, "habitItems", rowId);
        try {
            snapshot.put("habitsDone", snapshot.optInt("habitsDone", 0) + 1);
        } catch (JSONException ignored) {
            // Putting an int we just read cannot throw.
        }
        return false;
    }

    /** Mirrors a habit completion on {@code dayKey} onto the later snapshot days:
     * the day matching {@code dayKey} is ticked through
     * {@link #tickHabit(JSONObject, String, boolean, String, String)}; on other
     * days the weekly quota and the streak needs whose span covers
     * {@code dayKey} lose one. */
    public static void tickHabitOnLaterDays(JSONObject snapshot, String rowId, String dayKey) {
        for (JSONObject day : WidgetDay.laterSlices(snapshot)) {
            JSONObject row = habitRow(day, rowId);
            if (row == null) continue;
            if (dayKey.equals(day.optString("dayKey", ""))) {
                // An empty openTime ticks the first open time of a multi-time habit.
                tickHabit(day, rowId, true, dayKey, "");
                continue;
            }
            try {
                // Day keys are compared as strings, so they must sort in date order as text; a
                // missing bound never matches.
                if (row.has("weekLeft") && between(dayKey,
                        row.optString("weekFrom", ""), row.optString("weekTo", ""))) {
                    int left = row.optInt("weekLeft", 0) - 1;
                    // Once the weekly quota is used up the row leaves that day and the day's total
                    // drops, skipping the streak update.
                    if (left <= 0) {
                        dropItemById(day, "habitItems", rowId);
                        day.put("habitsTotal", Math.max(0, day.optInt("habitsTotal", 0) - 1));
                        continue;
                    }
                    row.put("weekLeft", left);
                }
                JSONArray needs = row.optJSONArray("streakNeeds");
                if (needs != null) {
                    JSONArray kept = new JSONArray();
                    boolean decremented = false;
                    for (int i = 0; i < needs.length(); i++) {
                        JSONObject need = needs.optJSONObject(i);
                        if (need == null) continue;
                        int count = need.optInt("count", 0);
                        // Only the first covering need with a positive count loses one; e.g.
                        // counts [2, 1] both covering dayKey become [1, 1].
                        if (!decremented && count > 0
                                && between(dayKey, need.optString("from", ""), need.optString("to", ""))) {
                            count--;
                            decremented = true;
                        }
                        // Needs at zero are dropped, including ones already at zero; need.put
                        // returns the same object, so kept holds the edited originals.
                        if (count > 0) kept.put(need.put("count", count));
                    }
                    if (kept.length() > 0) {
                        row.put("streakNeeds", kept);
                    } else {
                        row.put("timeLabel", row.optString("streakLabel", ""));
                        row.remove("streakNeeds");
                        row.remove("streakLabel");
                    }
                }
            } catch (JSONException ignored) {
                // Putting values we just read cannot throw.
            }
        }
    }

    private static boolean between(String dayKey, String from, String to) {
        // Both ends are inclusive.
        return !from.isEmpty() && !to.isEmpty() && dayKey.compareTo(from) >= 0
                && dayKey.compareTo(to) <= 0;
    }

    /** Consumes the tapped time of a multi-time one-time habit, shifting the
     * occurrence to its next time and recounting. False when the habit has a
     * single time or its last time was consumed (the caller drops the whole row). */
    static boolean tickOneTime(JSONObject habit, @Nullable String openTime) {
        JSONArray times = habit.optJSONArray("openTimes");
        // A single-time habit, or one with no open times listed, is left to the caller to drop.
        if (habit.optInt("timesTotal", 0) <= 1 || times == null || times.length() == 0) return false;
        JSONArray labels = habit.optJSONArray("openTimeLabels");
        JSONArray remaining = new JSONArray();
        JSONArray remainingLabels = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < times.length(); i++) {
            String time = times.optString(i, "");
            // Without a tapped time the first open time is the one consumed.
            boolean tapped = openTime != null && !openTime.isEmpty()
                    ? time.equals(openTime) : i == 0;
            if (!removed && tapped) {
                removed = true;
                continue;
            }
            remaining.put(time);
            // Labels are kept parallel to times by index.
            if (labels != null) remainingLabels.put(labels.optString(i, ""));
        }
        // A tapped time that isn't open changes nothing and still reports the row as open.
        if (!removed) return true;
        // When the last time is consumed the row's fields are left as they were; the caller drops
        // the row.
        if (remaining.length() == 0) return false;
        try {
            habit.put("openTimes", remaining);
            // The occurrence key follows the next open time, e.g. times [08:00, 12:00, 18:00]
            // tapped at 08:00 leave [12:00, 18:00] and key 12:00.
            habit.put("occurrenceKey", remaining.optString(0, ""));
            habit.put("timesDone", habit.optInt("timesDone", 0) + 1);
            if (labels != null) {
                habit.put("openTimeLabels", remainingLabels);
                String next = remainingLabels.optString(0, "");
                if (!next.isEmpty()) habit.put("timeLabel", next);
                else if (habit.has("baseTimeLabel")) habit.put("timeLabel", habit.optString("baseTimeLabel", ""));
            }
        } catch (JSONException ignored) {
            // A failed write reports the row as done, so the caller drops it.
            return false;
        }
        return true;
    }

    /** Whether ticking {@code openTime} leaves {@code habit} open — a
     * multi-time habit with another time still pending. */
    public static boolean leavesTimesOpen(@Nullable JSONObject habit, @Nullable String openTime) {
        if (habit == null || habit.optInt("timesTotal", 0) <= 1) return false;
        JSONArray times = habit.optJSONArray("openTimes");
        if (times == null || times.length() == 0) return false;
        // Without a tapped time the first time is consumed, as in tickOneTime.
        if (openTime == null || openTime.isEmpty()) return times.length() > 1;
        for (int i = 0; i < times.length(); i++) {
            if (openTime.equals(times.optString(i, ""))) return times.length() > 1;
        }
        // A tapped time not in the list leaves the habit open, matching tickOneTime.
        return true;
    }

    /** Ticks every mirrored copy of a one-time todo across habits, agenda,
     * focus candidates, inbox and task lists, the focus itself, and the chore
     * rows of the snapshot's day. */
    public static void tickOneTimeEverywhere(JSONObject snapshot, String rowId, @Nullable String openTime) {
        String dayKey = snapshot.optString("dayKey", "");
        String[] keys = new String[] { "habitItems", "items", "nextCandidates", "inboxItems" };
        // Candidates are ticked before the focus so a completed candidate is already gone when
        // promoteNext picks the first one.
        for (String key : keys) tickOneTimeIn(snapshot, key, rowId, openTime, null);
        JSONObject taskViews = snapshot.optJSONObject("taskViews");
        List<String> views = taskViews == null ? new ArrayList<>() : keysOf(taskViews);
        for (String key : views) tickOneTimeIn(taskViews, key, rowId, openTime, null);
        JSONObject focus = snapshot.optJSONObject("nextTask");
        // tickOneTime edits the focus in place; only when its last time is done does the next
        // candidate take over.
        if (focus != null && rowId.equals(focus.optString("id")) && !tickOneTime(focus, openTime)) {
            promoteNext(snapshot, rowId);
        }
        JSONObject chores = snapshot.optJSONObject("chores");
        JSONArray people = chores == null ? null : chores.optJSONArray("people");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            // Chore rows are scoped to the snapshot's day; rows without tickDay always count. The
            // open count drops once per person even if several copies went.
            if (person != null && tickOneTimeIn(person, "rows", rowId, openTime, dayKey)) {
                try {
                    person.put("openCount", Math.max(0, person.optInt("openCount", 1) - 1));
                } catch (JSONException ignored) {
                    // Putting back an int that was just read cannot throw.
                }
            }
        }
    }

    /** Applies {@link #tickOneTime} across one array, dropping each copy whose
     * times are all done. With a {@code tickDay}, a matching copy recorded for
     * another day is kept untouched. */
    private static boolean tickOneTimeIn(JSONObject snapshot, String key, String rowId,
            @Nullable String openTime, @Nullable String tickDay) {
        JSONArray rows = snapshot.optJSONArray(key);
        if (rows == null) return false;
        JSONArray kept = new JSONArray();
        boolean removedAny = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            boolean sameRow = rowId.equals(row.optString("id"));
            boolean inScope = tickDay == null || !row.has("tickDay")
                    || tickDay.equals(row.optString("tickDay"));
            // Copies left open are still edited in place by tickOneTime.
            if (sameRow && inScope && !tickOneTime(row, openTime)) {
                removedAny = true;
                continue;
            }
            kept.put(row);
        }
        // With nothing dropped the array isn't replaced, though open copies may already have been
        // edited.
        if (!removedAny) return false;
        try {
            snapshot.put(key, kept);
        } catch (JSONException ignored) {
            // Putting an array of values we just read back cannot throw.
        }
        return true;
    }

    /** Prefixes a habit row's time label with its per-occurrence progress
     * ("2 of 3 · 8:00 AM") — nothing when it isn't a multi-time habit. The habit
     * JSON may be absent, leaving the caption as composed. */
    public static String timeLabelWithTimes(@Nullable JSONObject habit, @Nullable String timeLabel) {
        int total = habit == null ? 0 : habit.optInt("timesTotal", 0);
        if (total <= 1) return timeLabel == null ? "" : timeLabel;
        // E.g. timesDone 1 of timesTotal 3 with "8:00 AM" gives "1 of 3 · 8:00 AM".
        String progress = habit.optInt("timesDone", 0) + " of " + total;
        return timeLabel == null || timeLabel.isEmpty() ? progress : progress + " \u00b7 " + timeLabel;
    }

    /** Adds one to the local running count of a row's widget ticks, on every
     * copy of the row in the snapshot. */
    public static void countTick(JSONObject snapshot, String rowId) {
        countTick(snapshot, rowId, false);
    }

    /** Replays this day's complete ticks from a pending-tick list onto a
     * freshly built snapshot. */
    public static void restoreTicks(JSONObject snapshot, @Nullable JSONArray ticks) {
        if (snapshot == null || ticks == null) return;
        String dayKey = snapshot.optString("dayKey", "");
        for (int i = 0; i < ticks.length(); i++) {
            JSONObject tick = ticks.optJSONObject(i);
            // A tick with no type counts as a completion.
            if (tick == null || !"complete".equals(tick.optString("type", "complete"))) continue;
            String id = tick.optString("taskId", "");
            String tickKey = tick.optString("dayKey", "");
            // Ticks without an id or for another day are skipped.
            if (id.isEmpty() || !tickKey.equals(dayKey)) continue;
            countTick(snapshot, id, true);
        }
    }

    /** Shared tick counting; {@code restoring} skips rows that don't repeat
     * within the day. */
    private static void countTick(JSONObject snapshot, String rowId, boolean restoring) {
        // The snapshot itself is treated as a slice. A row held in several arrays gets one tick
        // per copy.
        countTickInSlice(snapshot, rowId, restoring);
        for (JSONArray rows : taskListRows(snapshot)) countTickInArray(rows, rowId, restoring);
        countTickInArray(snapshot.optJSONArray("habitItems"), rowId, restoring);
        JSONObject habitWeek = snapshot.optJSONObject("habitWeek");
        countTickInArray(habitWeek == null ? null : habitWeek.optJSONArray("items"), rowId, restoring);
    }

    private static void countTickInSlice(@Nullable JSONObject slice, String rowId, boolean restoring) {
        if (slice == null) return;
        countTickInArray(slice.optJSONArray("items"), rowId, restoring);
        countTickInArray(slice.optJSONArray("nextCandidates"), rowId, restoring);
        JSONObject next = slice.optJSONObject("nextTask");
        if (next != null && rowId.equals(next.optString("id"))) countTickOnRow(next, restoring);
    }

    private static void countTickInArray(@Nullable JSONArray rows, String rowId, boolean restoring) {
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && rowId.equals(row.optString("id"))) countTickOnRow(row, restoring);
        }
    }

    private static void countTickOnRow(JSONObject row, boolean restoring) {
        // When restoring, rows that don't repeat within the day get no count.
        if (restoring && !row.optBoolean("repeatsWithinDay", false)) return;
        try { row.put(WIDGET_TICKS, row.optInt(WIDGET_TICKS, 0) + 1); } catch (JSONException ignored) {
            // Putting an int we just read cannot throw.
        }
    }
}
