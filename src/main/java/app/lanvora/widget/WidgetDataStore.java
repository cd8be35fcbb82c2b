package app.lanvora.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import app.lanvora.MainActivity;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences store shared by the app and its widgets: the day snapshot,
 * the queue of widget actions, launch routes and pending shares.
 */
public final class WidgetDataStore {
    public static final String PREFS = "planner_widget";
    public static final String KEY_SNAPSHOT = "snapshot_json";
    public static final String KEY_PENDING_SHARE = "pending_share_json";
    public static final String KEY_PENDING = "pending_actions_json";
    public static final String ACTION_COMPLETE = "app.lanvora.widget.ACTION_COMPLETE";
    public static final String ACTION_ROLLOVER = "app.lanvora.widget.ACTION_ROLLOVER";
    public static final String EXTRA_TASK_ID = "taskId";
    public static final String EXTRA_OCCURRENCE_KEY = "occurrenceKey";
    public static final String EXTRA_DAY_KEY = "dayKey";
    // Fallback hour at which the planner day turns over, used when no valid
    // hour is stored.
    static final int DEFAULT_ROLLOVER_HOUR = 4;
    public static final String KEY_LAUNCH_ROUTE = "launch_route";
    public static final String KEY_SPOKEN_TODAY_AT = "spoken_today_at";
    // Identifiers ("taskId@at") of focus rounds already queued, so a round
    // delivered twice is only queued once; bounded to FOCUS_SEEN_KEPT entries.
    static final String KEY_FOCUS_SEEN = "focus_rounds_seen";
    static final int FOCUS_SEEN_KEPT = 50;
    // Window in which two completion taps on the same round count as one tap.
    static final long DOUBLE_TAP_MS = 1500L;
    public static final String EXTRA_SHARE_HANDLED = "dayward_share_handled";
    public static final String EXTRA_ROUTE = "route";

    // This is an intent-injection backstop, not routing policy: only known
    // in-app screens may start the launcher activity from a widget deep link.
    private static final Pattern ALLOWED_LAUNCH_ROUTE = Pattern.compile(
            "^/(?:$|"
                    + "calendar/?$|"
                    + "calendar\\?date=\\d{4}-\\d{2}-\\d{2}(?:&span=(?:day|month))?$|"
                    + "(?:calendar)?\\?event=[\\w.%-]+(?:&day=\\d{4}-\\d{2}-\\d{2}&repeat=\\d{4}-\\d{2}-\\d{2})?$|"
                    + "agenda/?$|"
                    + "inbox/?(?:\\?compose=1(?:&date=\\d{4}-\\d{2}-\\d{2})?)?$|"
                    + "task/[\\w.%-]+$|"
                    + "settings/?$|"
                    + "settings#plans$|"
                    + "backup/?$|"
                    + "settings\\?subscribe=[\\w.*%+-]+#other-calendars$|"
                    + "notes(?:/|$)|"
                    + "recipes(?:/|$)|"
                    + "kanban/?$|"
                    + "(?:priority|prioritization)/?$|"
                    + "journal/?$|"
                    + "habits/?$|"
                    + "assistant\\?start=(?:type|listen|day|week)$|"
                    + "learning/all$|"
                    + "learning/[\\w.%-]+/[\\w.%-]+(?:/[\\w.%-]+)?(?:#[\\w.%-]+)?$|"
                    + "filter(?:/|\\?|$)|"
                    + "completed(?:\\?|$)|"
                    + "list/|"
                    + "tag/|"
                    + "goals/?(?:\\?goal=[\\w.%-]+)?$|"
                    + "routines/?(?:\\?edit=[\\w.%-]+)?$|"
                    + "invite/|"
                    + "household/chores\\?new=1$|"
                    + "household/(?:chores|settings)/?$|"
                    + "(?:zen|pomodoro)/?(?:\\?(?:(?:task|placement)=[\\w-]+|(?:task=[\\w.%-]+&)?timer=(?:start|pause|stop)))?$" +
                    ")");

    // Serializes the read-modify-write cycles on these prefs within this
    // process, so two writers never overwrite each other's result.
    private static final Object LOCK = new Object();

    private WidgetDataStore() {}

    private static SharedPreferences prefs(Context context) {
        // The application context is used so that every caller, activity or receiver, reaches the
        // same prefs file without holding onto the caller.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAllowedLaunchRoute(String route) {
        // Null and empty routes are rejected before the pattern runs. lookingAt anchors only at
        // the start, so alternatives ending in "$" must match the whole route. Those ending in
        // "/", "?" or "(?:/|$)" accept whatever follows.
        return route != null && !route.isEmpty()
                && ALLOWED_LAUNCH_ROUTE.matcher(route).lookingAt();
    }

    public static String getSnapshotJson(Context context) {
        synchronized (LOCK) {
            return prefs(context).getString(KEY_SNAPSHOT, "");
        }
    }

    public static void setSnapshotJson(Context context, String json) {
        synchronized (LOCK) {
            // Re-apply ticks still waiting in the queue so the new snapshot
            // doesn't undo them.
            prefs(context).edit().putString(KEY_SNAPSHOT, withQueuedTicks(context, json)).commit();
        }
    }

    private static String withQueuedTicks(Context context, String json) {
        // An empty snapshot stays "", so getSnapshot falls back to the placeholder rather than
        // parsing an empty string.
        if (json == null || json.isEmpty()) return "";
        return withQueuedTicks(json, readPendingUnlocked(context));
    }

    // Applies the queued ticks to the snapshot JSON; input that can't be
    // parsed is returned unchanged.
    static String withQueuedTicks(String json, JSONArray pending) {
        if (json == null || json.isEmpty()) return "";
        if (pending == null || pending.length() == 0) return json;
        try {
            JSONObject snapshot = new JSONObject(json);
            WidgetRows.restoreTicks(snapshot, pending);
            return snapshot.toString();
        } catch (JSONException ignored) {
            return json;
        }
    }

    public static JSONObject getSnapshot(Context context) {
        String json = getSnapshotJson(context);
        // Missing or unparsable data yields a placeholder, never null.
        if (json == null || json.isEmpty()) return emptySnapshot(context);
        try {
            // Day turnover is applied on every read, so a snapshot written before the rollover
            // hour is never shown as today after it.
            return WidgetDay.turnedOver(new JSONObject(json));
        } catch (JSONException ignored) {
            return emptySnapshot(context);
        }
    }

    static JSONObject emptySnapshot(Context context) {
        Locale locale = Locale.getDefault();
        return emptySnapshot(System.currentTimeMillis(),
                DateFormat.getBestDateTimePattern(locale, "EEEMMMd"), locale,
                rolloverHourOr(WidgetRolloverAlarm.storedHour(context)));
    }

    // Placeholder snapshot for the given time, date pattern, locale and
    // rollover hour.
    static JSONObject emptySnapshot(long nowMillis, String pattern, Locale locale, int rolloverHour) {
        JSONObject json = new JSONObject();
        try {
            json.put("dayLabel", SameDayTick.plannerDayLabel(nowMillis, rolloverHour, pattern, locale));
            json.put("dayRolloverHour", rolloverHour);
            json.put("updatedAt", "");
            json.put("items", new org.json.JSONArray());
            json.put("inboxItems", new org.json.JSONArray());
            json.put("habitItems", new org.json.JSONArray());
            json.put("nextCandidates", new org.json.JSONArray());
            json.put("nextTask", JSONObject.NULL);
            json.put("emptyHint", "Open LanvoRa to sync your day");
            json.put("inboxEmptyHint", "Nothing in your inbox");
        } catch (JSONException ignored) {
        }
        // A failed put leaves the placeholder partly filled but still returns it.
        return json;
    }

    public static JSONArray getPendingActions(Context context) {
        synchronized (LOCK) {
            return readPendingUnlocked(context);
        }
    }

    public static void setPendingActions(Context context, JSONArray actions) {
        synchronized (LOCK) {
            prefs(context).edit()
                    .putString(KEY_PENDING, actions == null ? "[]" : actions.toString())
                    .commit();
        }
    }

    public static boolean startRoute(Context context, String route) {
        // Routes that fail the pattern start nothing, and the false result tells the caller so.
        if (!isAllowedLaunchRoute(route)) return false;
        context.startActivity(routeIntent(context, route));
        return true;
    }

    /** Intent that opens MainActivity at the given route. */
    static Intent routeIntent(Context context, String route) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_ROUTE, route);
        // NEW_TASK is needed because the caller may be a widget or receiver context rather than an
        // Activity. CLEAR_TOP with SINGLE_TOP delivers the route to a running MainActivity instead
        // of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void queueComplete(Context context, Intent intent) {
        queueComplete(context, intent.getStringExtra(EXTRA_TASK_ID),
                intent.getStringExtra(EXTRA_OCCURRENCE_KEY),
                intent.getStringExtra(EXTRA_DAY_KEY));
    }

    /**
     * Widget-originated completions are optimistic: drop the row locally so launcher feedback
     * is immediate, and queue a replayable action for the web app to validate and apply later.
     */
    public static void queueComplete(Context context, String taskId, String occurrenceKey, String dayKey) {
        if (taskId == null || taskId.isEmpty()) return;
        String tappedOccurrence = occurrenceKey == null ? "" : occurrenceKey;
        long now = System.currentTimeMillis();
        // Filled inside the lock and read after it to decide whether the
        // task's reminders are cancelled.
        final boolean[] answersNothing = new boolean[1];
        final boolean[] continues = new boolean[1];
        final long[] reminderFireAt = new long[1];
        JSONArray leavingSubtasks = null;
        synchronized (LOCK) {
            JSONObject snapshot = readSnapshotUnlocked(context);
            JSONObject task = findTaskRow(snapshot, taskId);
            // Returning inside synchronized releases the lock. Nothing is queued or written for an
            // unknown task.
            if (task == null) return;
            // Read-only rows can't be completed from the widget.
            if (task.optBoolean("readOnly", false)) return;
            // Any tap carrying an occurrence key counts as a habit tap, even when the row isn't
            // flagged recurring.
            boolean habitTap = !tappedOccurrence.isEmpty()
                    || task.optBoolean("recurring", false);
            String day;
            if (dayKey != null && !dayKey.isEmpty()) {
                day = dayKey;
            } else {
                day = WidgetDay.todayKey(snapshot);
            }
            // The identity is the key used to dedupe taps. It is the tapped occurrence, else the
            // day key for a habit, else "". For example, a recurring task tapped with no
            // occurrence on day "2000-01-02" gets identity "2000-01-02".
            String identity = habitTap
                    ? (tappedOccurrence.isEmpty() ? day : tappedOccurrence)
                    : "";
            // Only a same-day habit tap without an occurrence hands its row's reminder time to the
            // reminder cancel. Every other tap passes 0.
            reminderFireAt[0] = habitTap && tappedOccurrence.isEmpty()
                    ? task.optLong("reminderFireAt", 0) : 0;
            JSONArray pending = readPendingUnlocked(context);
            boolean sameDay = habitTap && tappedOccurrence.isEmpty();
            answersNothing[0] = sameDay && SameDayTick.answersNothing(task, pending,
                    taskId, now, snapshot.optInt("dayRolloverHour", DEFAULT_ROLLOVER_HOUR),
                    day);
            boolean intraDay = WidgetRows.repeatsWithinDay(snapshot, taskId, task);
            // A repeat of an already queued completion is dropped; only a
            // habit that repeats within the day accepts another round once the
            // double-tap window has passed.
            for (int i = 0; i < pending.length(); i++) {
                JSONObject existing = pending.optJSONObject(i);
                if (existing == null || !"complete".equals(existing.optString("type"))) continue;
                // A non-repeating task has identity "", and its queued actions carry neither
                // occurrenceKey nor dayKey. So any earlier completion of it matches and the tap is
                // dropped. Habits match only on the same occurrence or day.
                if (taskId.equals(existing.optString("taskId"))
                        && identity.equals(actionIdentity(existing))
                        && (!intraDay || Math.abs(now - existing.optLong("at", 0)) < DOUBLE_TAP_MS)) return;
            }
            try {
                pending.put(newCompleteAction(snapshot, taskId, now, tappedOccurrence,
                        habitTap, day));
                // The action is committed before the optimistic snapshot edit.
                prefs(context).edit().putString(KEY_PENDING, pending.toString()).commit();
            } catch (JSONException ignored) {
            }
            String doneDay;
            // A done day is recorded only for a tapped occurrence, and only when the snapshot
            // doesn't mark it done by its marked date. Every other case passes "".
            if (!tappedOccurrence.isEmpty() && !snapshot.optBoolean("doneByWhenMarked", false)) {
                doneDay = day;
            } else {
                doneDay = "";
            }
            String countDay = WidgetDay.todayKey(snapshot);
            if (intraDay) {
                // A habit with several rounds a day: count the round and keep
                // its rows.
                if (!habitTap || day.equals(snapshot.optString("dayKey", ""))) {
                    WidgetRows.countTick(snapshot, taskId);
                    HabitWeekRows.tick(snapshot, taskId, day, tappedOccurrence,
                            true, habitTap && !answersNothing[0]);
                }
                if (!answersNothing[0]) {
                    DoneWidgetProvider.countTick(snapshot, task, false, doneDay,
                            countDay);
                }
                if (habitTap && !answersNothing[0]) {
                    WidgetRows.tickHabitOnLaterDays(snapshot, taskId, day);
                }
            } else if (day.equals(snapshot.optString("dayKey", ""))
                    && WidgetRows.leavesTimesOpen(timesRow(snapshot, taskId, task),
                    tappedOccurrence)) {
                // Rounds are left today: tick this one everywhere but keep the
                // task's rows.
                intraDay = tappedOccurrence.isEmpty();
                WidgetRows.tickOneTimeEverywhere(snapshot, taskId, tappedOccurrence);
                HabitWeekRows.tick(snapshot, taskId, day, tappedOccurrence,
                        false, habitTap && !answersNothing[0]);
                if (!answersNothing[0]) {
                    DoneWidgetProvider.countTick(snapshot, task, false, doneDay,
                            countDay);
                }
            } else {
                // A finished completion: the task leaves every surface.
                if (!answersNothing[0]) {
                    DoneWidgetProvider.countTick(snapshot, task, true, doneDay,
                            countDay);
                }
                WidgetRows.dropFromTaskLists(snapshot, taskId);
                WidgetRows.dropMatrixRow(snapshot, taskId);
                WidgetRows.tickHabit(snapshot, taskId, habitTap, day,
                        tappedOccurrence);
                HabitWeekRows.tick(snapshot, taskId, day, tappedOccurrence,
                        true, habitTap && !answersNothing[0]);
                completeOnSlice(snapshot, taskId, habitTap, day);
                WidgetRows.dropChore(snapshot, taskId);
                completeOnLaterDays(snapshot, taskId, habitTap, day);
                if (habitTap && !answersNothing[0]) {
                    WidgetRows.tickHabitOnLaterDays(snapshot, taskId, day);
                }
            }
            prefs(context).edit().putString(KEY_SNAPSHOT, snapshot.toString()).commit();
            // Only a task that doesn't repeat takes its subtasks' reminders with it.
            if (!habitTap) {
                leavingSubtasks = task.optJSONArray("subtaskIds");
            }
            // Copied out of the lock because intraDay may have been reassigned above, and the
            // alarm decision below needs the final value.
            continues[0] = intraDay;
        }
        // Runs after the lock is released and after both commits. It sees only the values captured
        // inside the block.
        if (cancelsAlarms(answersNothing[0], continues[0])) {
            WidgetReminderCancel.forCompletion(context, taskId, tappedOccurrence,
                    leavingSubtasks, reminderFireAt[0]);
        }
    }

    /** The task's habit row when there is one, otherwise the tapped row. */
    private static JSONObject timesRow(JSONObject snapshot, String taskId, JSONObject task) {
        JSONObject own = WidgetRows.habitRow(snapshot, taskId);
        return own != null ? own : task;
    }

    /**
     * The queued action for one completion tap. The time is passed in, so this
     * stays free of the clock.
     */
    static JSONObject newCompleteAction(JSONObject snapshot, String taskId, long now,
            String occurrence, boolean habitTap, String day) throws JSONException {
        JSONObject action = new JSONObject()
                .put("type", "complete")
                .put("taskId", taskId)
                .put("at", now);
        if (!occurrence.isEmpty()) action.put("occurrenceKey", occurrence);
        // Only habit actions carry a day key. That is why actionIdentity falls back to it for
        // habits and yields "" otherwise.
        if (habitTap) action.put("dayKey", day);
        // Only stamped when the snapshot carries its own rollover hour.
        if (snapshot.has("dayRolloverHour")) {
            // The stamped hour records which rollover the action's day key was computed against.
            action.put("rolloverHour", snapshot.optInt("dayRolloverHour", DEFAULT_ROLLOVER_HOUR));
        }
        return action;
    }

    /** The action's occurrence key, or its day key when it has none. */
    private static String actionIdentity(JSONObject action) {
        String occurrence = action.optString("occurrenceKey", "");
        return occurrence.isEmpty() ? action.optString("dayKey", "") : occurrence;
    }

    private static JSONObject findTaskRow(JSONObject snapshot, String taskId) {
        JSONObject row = findInSlice(snapshot, taskId);
        if (row != null) return row;

        for (JSONArray rows : WidgetRows.taskListRows(snapshot)) {
            row = WidgetRows.findBy(rows, "id", taskId);
            if (row != null) return row;
        }

        row = WidgetRows.findBy(snapshot.optJSONArray("habitItems"), "id", taskId);
        if (row != null) return row;

        // Matrix-only rows: a completion tapped there must still find its listing.
        row = WidgetRows.findBy(snapshot.optJSONArray("matrixItems"), "id", taskId);
        if (row != null) return row;

        row = WidgetRows.findChore(snapshot, taskId);
        if (row != null) return row;

        // Rows that only sit under a later day's slice.
        for (JSONObject slice : WidgetDay.laterSlices(snapshot)) {
            row = findInSlice(slice, taskId);
            if (row != null) return row;
        }

        return null;
    }

    private static JSONObject findInSlice(JSONObject slice, String taskId) {
        if (slice == null) return null;

        JSONObject row = WidgetRows.findBy(slice.optJSONArray("items"), "id", taskId);
        if (row != null) return row;

        row = WidgetRows.findBy(slice.optJSONArray("nextCandidates"), "id", taskId);
        if (row != null) return row;

        JSONObject next = slice.optJSONObject("nextTask");
        if (next != null && taskId.equals(next.optString("id"))) return next;

        return null;
    }

    private static JSONObject readSnapshotUnlocked(Context context) {
        String json = prefs(context).getString(KEY_SNAPSHOT, "");
        if (json == null || json.isEmpty()) return emptySnapshot(context);
        try {
            return WidgetDay.turnedOver(new JSONObject(json));
        } catch (JSONException ignored) {
            return emptySnapshot(context);
        }
    }

    private static JSONArray readPendingUnlocked(Context context) {
        String json = prefs(context).getString(KEY_PENDING, "[]");
        try {
            // A missing, empty or unparsable queue reads as empty. The next append then overwrites
            // the stored value.
            return new JSONArray(json == null || json.isEmpty() ? "[]" : json);
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * Applies a completion to the later day slices. A non-repeating task leaves
     * all of them; a repeating one leaves the tapped day's slice and the later
     * slices before the first other slice that holds its own row.
     */
    static void completeOnLaterDays(JSONObject snapshot, String taskId, boolean habitTap,
            String day) {
        boolean seenClaim = false;
        for (JSONObject slice : WidgetDay.laterSlices(snapshot)) {
            // A non-repeating task is removed from every later slice without regard to day.
            if (!habitTap) {
                applyCompleteOnSlice(slice, taskId);
                WidgetRows.dropFromTaskLists(slice, taskId);
                WidgetRows.dropMatrixRow(slice, taskId);
                WidgetRows.dropChore(slice, taskId);
                continue;
            }
            boolean tapped = day.equals(slice.optString("dayKey", ""));
            // The claim flag is set before the check below, so the first other slice holding the
            // task's own row is itself kept. For example, with later slices D1 (tapped), D2, D3
            // (own row) and D4, D1 and D2 are completed while D3 and D4 are left as they are.
            if (!tapped && WidgetRows.hasOwnRow(slice, taskId)) seenClaim = true;
            if (tapped || !seenClaim) {
                completeOnSlice(slice, taskId, true, day);
                WidgetRows.dropFromTaskLists(slice, taskId);
                WidgetRows.dropMatrixRow(slice, taskId);
                // Only the occurrence's own chore turn leaves.
                WidgetRows.dropChoreTurn(slice, taskId, day);
            }
        }
    }

    /**
     * One slice's part of a completion. A repeating completion applies to the
     * slice of its own day, or to another slice only if it held an overdue copy
     * (dropOverdueRow); otherwise that slice is left intact.
     */
    static void completeOnSlice(JSONObject slice, String taskId, boolean habitTap,
            String day) {
        if (slice == null) return;
        // For a habit, a slice of another day changes only when dropOverdueRow returns true.
        // Otherwise the slice is returned untouched.
        if (habitTap && !day.equals(slice.optString("dayKey", ""))
                && !WidgetRows.dropOverdueRow(slice, taskId)) return;

        applyCompleteOnSlice(slice, taskId);
    }

    private static void applyCompleteOnSlice(JSONObject slice, String taskId) {
        if (slice == null) return;

        WidgetRows.dropItemById(slice, "items", taskId);
        WidgetRows.dropItemById(slice, "nextCandidates", taskId);

        WidgetRows.promoteNext(slice, taskId);
    }

    public static void queueWater(Context context, String dayKey) {
        // Water taps without a day key are not queued.
        if (dayKey == null || dayKey.isEmpty()) return;
        try {
            enqueue(context, new JSONObject()
                    .put("type", "water")
                    .put("at", System.currentTimeMillis())
                    .put("dayKey", dayKey));
        } catch (JSONException ignored) {
        }
    }

    // One serialized queue append/commit, never a stale overwrite.
    private static void enqueue(Context context, JSONObject action) {
        synchronized (LOCK) {
            queuedEditUnlocked(context, action).commit();
        }
    }

    // Shared body of appending one action. Callers that also write another key
    // commit it through the returned editor so both land in one write.
    private static SharedPreferences.Editor queuedEditUnlocked(Context context, JSONObject action) {
        JSONArray actions = readPendingUnlocked(context);
        actions.put(action);
        return prefs(context).edit().putString(KEY_PENDING, actions.toString());
    }

    public static void queueWorkoutSet(Context context, String dayKey, String sessionId,
            String stepId, String setKey) {
        // Sets without a day or set key are dropped. Session and step ids are optional.
        if (dayKey == null || dayKey.isEmpty() || setKey == null || setKey.isEmpty()) return;
        try {
            JSONObject action = new JSONObject()
                    .put("type", "workoutSet")
                    .put("at", System.currentTimeMillis())
                    .put("dayKey", dayKey)
                    .put("setKey", setKey);
            if (sessionId != null && !sessionId.isEmpty()) action.put("sessionId", sessionId);
            if (stepId != null && !stepId.isEmpty()) action.put("stepId", stepId);
            enqueue(context, action);
        } catch (JSONException ignored) {
        }
    }

    /** Queues one finished focus round, once per task and finish time. */
    public static void queueFocus(Context context, String taskId, int minutes, long roundAt) {
        // Non-positive minutes or finish times are ignored, as are empty task ids.
        if (taskId == null || taskId.isEmpty() || minutes <= 0 || roundAt <= 0) return;
        JSONObject action;
        try {
            action = new JSONObject()
                    .put("type", "focus")
                    .put("at", roundAt)
                    .put("taskId", taskId)
                    .put("minutes", minutes);
        } catch (JSONException ignored) {
            return;
        }
        synchronized (LOCK) {
            // For example, task "t1" finished at 123 gives the id "t1@123".
            String roundId = taskId + "@" + roundAt;
            JSONArray seen;
            try {
                seen = new JSONArray(prefs(context).getString(KEY_FOCUS_SEEN, "[]"));
            } catch (JSONException ignored) {
                seen = new JSONArray();
            }
            for (int i = 0; i < seen.length(); i++) {
                if (roundId.equals(seen.optString(i))) return;
            }
            // Keep the newest entries so the log stays at FOCUS_SEEN_KEPT.
            JSONArray kept = new JSONArray();
            // Starts at most FOCUS_SEEN_KEPT - 1 from the end, so that with the new id the log
            // holds at most FOCUS_SEEN_KEPT entries. With 50 stored ids the loop starts at 1 and
            // keeps 49; with 10 stored ids it starts at 0 and keeps all 10.
            for (int i = Math.max(0, seen.length() - (FOCUS_SEEN_KEPT - 1)); i < seen.length(); i++) {
                kept.put(seen.optString(i));
            }
            kept.put(roundId);
            // The queue append and the seen-log update go out in one commit. A round therefore
            // can't be marked seen without also being queued, or be queued without being marked
            // seen.
            queuedEditUnlocked(context, action)
                    .putString(KEY_FOCUS_SEEN, kept.toString())
                    .commit();
        }
    }

    public static void clearPendingActions(Context context) {
        // Drops everything, including actions queued after the caller's last read. The overload
        // below keeps those.
        setPendingActions(context, new JSONArray());
    }

    /**
     * Removes the actions the caller has read and keeps the rest of the queue,
     * so an action queued after the read isn't lost.
     */
    public static void clearPendingActions(Context context, JSONArray consumed) {
        synchronized (LOCK) {
            JSONArray source = readPendingUnlocked(context);
            // Matching is delegated to PendingActionQueue. The whole step stays under the lock so
            // no append can slip between read and write.
            JSONArray remaining = PendingActionQueue.withoutRead(source, consumed);
            prefs(context).edit()
                    .putString(KEY_PENDING, remaining.toString())
                    .commit();
        }
    }

    public static void setLaunchRoute(Context context, String route) {
        // Disallowed routes are ignored, leaving any stored route unchanged.
        if (!isAllowedLaunchRoute(route)) return;
        synchronized (LOCK) {
            prefs(context).edit().putString(KEY_LAUNCH_ROUTE, route).commit();
        }
    }

    /** Single-use: returns the stored route and clears it; "" when none. */
    public static String consumeLaunchRoute(Context context) {
        synchronized (LOCK) {
            String route = prefs(context).getString(KEY_LAUNCH_ROUTE, "");
            // The key is removed even when absent, so a second call always returns "".
            prefs(context).edit().remove(KEY_LAUNCH_ROUTE).commit();
            return route == null ? "" : route;
        }
    }

    /** Stamps the time at which speaking today's day was requested. */
    public static void requestSpokenToday(Context context) {
        synchronized (LOCK) {
            prefs(context).edit().putLong(KEY_SPOKEN_TODAY_AT, System.currentTimeMillis()).commit();
        }
    }

    /** Single-use: returns the request stamp and clears it; 0 when none. */
    public static long consumeSpokenToday(Context context) {
        synchronized (LOCK) {
            long at = prefs(context).getLong(KEY_SPOKEN_TODAY_AT, 0);
            // Cleared in the same locked step as the read, so one request is consumed at most
            // once.
            prefs(context).edit().remove(KEY_SPOKEN_TODAY_AT).commit();
            return at;
        }
    }

    /**
     * Appends a shared payload to the queue rather than replacing it, so a
     * second share doesn't discard one not yet read. Anything the share did
     * not carry is stored as an empty string.
     */
    public static void setPendingShare(Context context, String subject, String text,
            String attachmentPath, String attachmentMime, String attachmentName,
            String rejection, String target) {
        synchronized (LOCK) {
            try {
                JSONObject share = new JSONObject();
                share.put("subject", subject == null ? "" : subject);
                share.put("text", text == null ? "" : text);
                share.put("attachmentPath", attachmentPath == null ? "" : attachmentPath);
                share.put("attachmentMime", attachmentMime == null ? "" : attachmentMime);
                share.put("attachmentName", attachmentName == null ? "" : attachmentName);
                share.put("rejection", rejection == null ? "" : rejection);
                share.put("listName", target == null ? "" : target);
                share.put("at", System.currentTimeMillis());
                // Read, append and write under the lock so no append is lost.
                SharedPreferences prefs = prefs(context);
                String queue = PendingShareQueue.append(prefs.getString(KEY_PENDING_SHARE, ""), share);
                prefs.edit().putString(KEY_PENDING_SHARE, queue).commit();
            } catch (JSONException ignored) {
            }
        }
    }

    /** Takes the next queued share, or an empty object when none is queued. */
    public static JSONObject consumePendingShare(Context context) {
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(context);
            PendingShareQueue.Taken taken =
                    PendingShareQueue.take(prefs.getString(KEY_PENDING_SHARE, ""));
            // An empty remainder removes the key, so a later read falls back to the "" default.
            if (taken.remaining.isEmpty()) {
                prefs.edit().remove(KEY_PENDING_SHARE).commit();
            } else {
                prefs.edit().putString(KEY_PENDING_SHARE, taken.remaining).commit();
            }
            // Callers get an empty object, never null, when nothing is queued.
            return taken.share == null ? new JSONObject() : taken.share;
        }
    }

    /**
     * Alarms are cancelled only when the tap actually answered something and the task has no
     * rounds left today.
     */
    static boolean cancelsAlarms(boolean answersNothing, boolean continues) {
        return !answersNothing && !continues;
    }

    // Hours outside 0..23 fall back to the default.
    static int rolloverHourOr(int storedHour) {
        // For example, 24 and -1 both give 4, while 0 and 23 are kept.
        return storedHour < 0 || storedHour > 23 ? DEFAULT_ROLLOVER_HOUR : storedHour;
    }
}
