package app.lanvora.widget;

import static app.lanvora.widget.SameDayTick.answersNothing;
import static app.lanvora.widget.SameDayTick.nextRolloverAt;
import static app.lanvora.widget.SameDayTick.plannerDayKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The planner day and its rollover hour, and when a habit tick answers nothing. */
public class SameDayTickTest {

    /** A local time, in whatever time zone the machine runs in. */
    private static long at(int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2025, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void thePlannerDayTurnsOverAtTheRolloverHour() {
        assertEquals("2025-06-09", plannerDayKey(at(6, 10, 3, 59), 4));
        assertEquals("2025-06-10", plannerDayKey(at(6, 10, 4, 0), 4));
        assertEquals("2024-12-31", plannerDayKey(at(1, 1, 1, 0), 4));
        // An hour outside 0..23 falls back to 4.
        assertEquals("2025-06-09", plannerDayKey(at(6, 10, 3, 0), 24));
        assertEquals("Tue, Jun 10",
                SameDayTick.plannerDayLabel(at(6, 11, 2, 0), 4, "EEE, MMM d", Locale.US));
        assertEquals(at(6, 10, 4, 0), nextRolloverAt(at(6, 10, 3, 0), 4));
        assertEquals(at(6, 11, 4, 0), nextRolloverAt(at(6, 10, 4, 0), 4));
    }

    @Test
    public void aTickAnswersNothingOnceACompletionQueuedThatDayAnsweredIt() throws Exception {
        JSONObject task = new JSONObject().put("id", "h1").put("reminderFireAt", at(6, 10, 8, 0));
        long now = at(6, 10, 9, 0);
        JSONObject queued = new JSONObject().put("type", "complete").put("taskId", "h1")
                .put("at", at(6, 10, 8, 30)).put("dayKey", "2025-06-10");
        JSONArray pending = new JSONArray().put(queued);

        assertFalse(answersNothing(task, new JSONArray(), "h1", now, 4, "2025-06-10"));
        assertTrue(answersNothing(task, pending, "h1", now, 4, "2025-06-10"));
        assertFalse(answersNothing(task, pending, "h1", now, 4, "2025-06-11"));
        // Queued before the reminder rang, it did not answer this fire.
        queued.put("at", at(6, 10, 7, 0));
        assertFalse(answersNothing(task, pending, "h1", now, 4, "2025-06-10"));
        // Without a day key the entry is dated by when it was queued, under its stamped hour.
        queued.remove("dayKey");
        queued.put("at", at(6, 11, 2, 0)).put("rolloverHour", 3);
        assertTrue(answersNothing(new JSONObject(), pending, "h1", now, 4, "2025-06-10"));
    }
}
