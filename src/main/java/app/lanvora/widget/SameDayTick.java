package app.lanvora.widget;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Planner-day maths for ticks keyed by day rather than by occurrence: which day a moment belongs
 * to when the day turns over at a set hour, when it next turns over, and whether a tick on a day
 * still answers anything.
 */
final class SameDayTick {

    private SameDayTick() {}

    /** The "yyyy-MM-dd" key of the planner day {@code nowMillis} falls in. */
    static String plannerDayKey(long nowMillis, int rolloverHour) {
        Calendar day = plannerDay(nowMillis, rolloverHour);
        // Locale.US keeps the digits ASCII and zero-padded, so keys compare as strings in day order.
        return String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR),
                day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /** The planner day {@code nowMillis} falls in, written with {@code pattern}. */
    static String plannerDayLabel(long nowMillis, int rolloverHour, String pattern, Locale locale) {
        Calendar day = plannerDay(nowMillis, rolloverHour);
        // Noon of the day keeps a daylight-saving shift from moving the label to a neighbour day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        return new SimpleDateFormat(pattern, locale).format(day.getTime());
    }

    /** The first moment after {@code fromMillis} at which the local clock reads {@code hour}:00. */
    static long nextRolloverAt(long fromMillis, int hour) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(fromMillis);
        at.set(Calendar.HOUR_OF_DAY, WidgetDataStore.rolloverHourOr(hour));
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Today's hour already reached counts as passed: the next one is tomorrow's.
        if (at.getTimeInMillis() <= fromMillis) at.add(Calendar.DAY_OF_MONTH, 1);
        return at.getTimeInMillis();
    }

    /**
     * Whether a habit tick for {@code dayKey} (today's planner day when empty) answers nothing,
     * because a completion of {@code taskId} queued in {@code pending} already answered that
     * day: queued on the same planner day, at or after the row's reminder fire when it has one.
     * Such a tick is still queued and shown, but counts nothing and cancels no reminder.
     */
    static boolean answersNothing(JSONObject task, JSONArray pending, String taskId, long now,
            int rolloverHour, String dayKey) {
        if (pending == null) return false;
        String day = dayKey == null || dayKey.isEmpty() ? plannerDayKey(now, rolloverHour) : dayKey;
        long fireAt = task == null ? 0 : task.optLong("reminderFireAt", 0);
        for (int i = 0; i < pending.length(); i++) {
            JSONObject queued = pending.optJSONObject(i);
            // Untyped entries are completions, as PlannerWidgetPlugin reports them.
            if (queued == null || !"complete".equals(queued.optString("type", "complete"))
                    || !taskId.equals(queued.optString("taskId"))) continue;
            long at = queued.optLong("at", 0);
            // An entry without a day key is dated by when it was queued, under the hour it was
            // stamped with.
            String queuedDay = queued.optString("dayKey", "");
            if (queuedDay.isEmpty()) {
                queuedDay = plannerDayKey(at, queued.optInt("rolloverHour", rolloverHour));
            }
            // A tick queued before the reminder rang did not answer that fire.
            if (day.equals(queuedDay) && at >= fireAt) return true;
        }
        return false;
    }

    /** A moment on the planner day of {@code nowMillis}: one before the rollover hour is yesterday's. */
    private static Calendar plannerDay(long nowMillis, int rolloverHour) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(nowMillis);
        if (day.get(Calendar.HOUR_OF_DAY) < WidgetDataStore.rolloverHourOr(rolloverHour)) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        return day;
    }
}
