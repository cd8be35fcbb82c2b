/*
 * Feeds GeminiPlan.today a snapshot JSON string and a requested day key, then checks the Today it
 * returns: its lines, day label, unavailable flag and spoken sentence. day() builds one day
 * holding count titled tasks and one item with a blank title. Its manual order lists the tasks
 * from t{count} down to t1 and puts the blank item last, so the tests show the agenda's order is
 * followed rather than the order of the items array.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Today's spoken plan: the titled lines in the agenda's order, six read, the rest counted. */
public class GeminiPlanTest {

    /** A day of count titled items and one untitled, "manual" order from the last. */
    private static JSONObject day(String dayKey, int count) throws JSONException {
        // The blank-titled item comes first in items but produces no line: count 9 gives 9 lines,
        // not 10.
        JSONArray items =
                new JSONArray().put(new JSONObject().put("id", "blank").put("title", " "));
        JSONArray manual = new JSONArray();
        for (int n = count; n >= 1; n--) {
            items.put(new JSONObject().put("id", "t" + n).put("title", "Task " + n)
                    .put("timeLabel", n == count ? "9:00 AM" : ""));
            manual.put("t" + n);
        }
        manual.put("blank");
        return new JSONObject().put("dayKey", dayKey).put("dayLabel", "Tue, Jun 10")
                .put("agendaSortBy", "manual").put("items", items)
                .put("orders", new JSONObject().put("manual", manual));
    }

    @Test
    public void sixLinesAreReadInTheAgendasOrderAndTheRestCounted() throws JSONException {
        GeminiPlan.Today today = GeminiPlan.today(day("2025-06-10", 9).toString(), "2025-06-10");
        assertFalse(today.unavailable);
        assertEquals("Tue, Jun 10", today.dayLabel);
        assertEquals(9, today.lines.size());
        assertEquals("9:00 AM", today.lines.get(0).time);
        // Nine lines: six are read, Task 9 down to Task 4, and the other 9 - 6 = 3 are counted.
        assertEquals("Today you have 9 things. 9:00 AM, Task 9. Task 8. Task 7. Task 6. Task 5. "
                + "Task 4. And 3 more in the app.", today.spoken);
        // Seven lines leave one unread, which is said as "one more" rather than as a number.
        assertEquals("Today you have 7 things. 9:00 AM, Task 7. Task 6. Task 5. Task 4. Task 3. "
                + "Task 2. And one more in the app.",
                GeminiPlan.today(day("2025-06-10", 7).toString(), "2025-06-10").spoken);
        // A single line gives "one thing" and no closing count.
        assertEquals("Today you have one thing. 9:00 AM, Task 1.",
                GeminiPlan.today(day("2025-06-10", 1).toString(), "2025-06-10").spoken);
        // The next day's slice answers once that day has come.
        JSONObject snapshot = day("2025-06-09", 0).put("nextDay", day("2025-06-10", 2));
        // The top level is dated 2025-06-09 and its nextDay 2025-06-10, so asking for 2025-06-10
        // uses nextDay's 2 lines.
        assertEquals(2, GeminiPlan.today(snapshot.toString(), "2025-06-10").lines.size());
    }

    @Test
    public void anotherDayOrNoPlanIsUnavailableWithNoLines() throws JSONException {
        // The plan is dated the day before the one asked for, so it is unavailable but keeps its
        // day label for the sentence.
        GeminiPlan.Today stale = GeminiPlan.today(day("2025-06-10", 3).toString(), "2025-06-11");
        assertTrue(stale.unavailable);
        assertTrue(stale.lines.isEmpty());
        assertEquals("Tue, Jun 10", stale.dayLabel);
        assertEquals("The plan on this phone is from Tue, Jun 10. Open LanvoRa to refresh it.",
                stale.spoken);
        // An empty string, malformed JSON and an empty dayKey are all treated as no published
        // plan, with an empty label.
        for (String none : new String[] {"", "{not json", day("", 3).toString()}) {
            GeminiPlan.Today unpublished = GeminiPlan.today(none, "2025-06-10");
            assertTrue(unpublished.unavailable);
            assertTrue(unpublished.lines.isEmpty());
            assertEquals("", unpublished.dayLabel);
        }
        // With count 0 only the blank item is left, and it gives no lines.
        assertEquals("There's nothing on your plan for today.",
                GeminiPlan.today(day("2025-06-10", 0).toString(), "2025-06-10").spoken);
    }
}
