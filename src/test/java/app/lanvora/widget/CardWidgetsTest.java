/*
 * Checks the card widgets (next task, continue learning, days until, focus and assistant) through
 * WidgetHost: a test stores a snapshot, places a widget and reads the text a view shows and the
 * route a tap on it opens. After each new snapshot it calls redraw, and size changes the widget's
 * dimensions to pick another layout. Most tests also store a snapshot whose dayKey is 2000-01-01
 * and expect STALE in place of the content. The focus tests switch ShadowAlarmManager's
 * exact-alarm permission to move between a live clock and a stated end time. The last test calls
 * DaysUntilPick's ordering directly.
 */
package app.lanvora.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;

import app.lanvora.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** The card widgets, placed, draw what the snapshot holds for them, and their taps open their routes. */
public class CardWidgetsTest extends WidgetHost {

    /**
     * Text a card shows once the snapshot's dayKey is no longer today; the tests force it with
     * dayKey 2000-01-01.
     */
    private static final String STALE = "Day changed \u2014 open the app to refresh";

    @Test
    public void nextTaskShowsTheNextTaskWithACheckOrNoneOrStale() throws Exception {
        store(cardSnapshot());
        int id = place(NextTaskWidgetProvider.class);
        assertEquals("Write report", shows(id, R.id.widget_day_label));
        assertEquals("2:00 PM", shows(id, R.id.widget_subtitle));
        // The title row opens the next task's own route, built from its id t2.
        assertEquals("/task/t2", opens(id, R.id.widget_day_label));

        JSONObject snapshot = cardSnapshot();
        snapshot.getJSONObject("nextTask").put("kind", "routine");
        store(snapshot);
        redraw();
        // With the next task's kind set to routine, the check box is hidden.
        assertFalse(visible(shown(id), R.id.widget_item_check));

        // A JSON null next task is drawn as "Nothing up next", not as a blank card.
        store(cardSnapshot().put("nextTask", JSONObject.NULL));
        redraw();
        assertEquals("Nothing up next", shows(id, R.id.widget_day_label));
        store(cardSnapshot().put("dayKey", "2000-01-01"));
        redraw();
        assertEquals(STALE, shows(id, R.id.widget_day_label));
    }

    @Test
    public void continueLearningShowsTheLessonOrOpensTheCourses() throws Exception {
        store(cardSnapshot());
        int id = place(ContinueLearningWidgetProvider.class);
        assertEquals("Past tense verbs", shows(id, R.id.widget_day_label));
        // The subtitle joins course, lessons done and streak with middle dots.
        assertEquals("Spanish A2 \u00b7 12 lessons done \u00b7 4-day streak", shows(id, R.id.widget_subtitle));
        assertEquals("/learning/spanish/lesson-13", opens(id, R.id.widget_header));

        // The plain snapshot has no lesson in progress, so the header falls back to /learning/all;
        // once stale, it opens "/".
        store(snapshot());
        redraw();
        assertEquals("No lesson in progress", shows(id, R.id.widget_day_label));
        assertEquals("/learning/all", opens(id, R.id.widget_header));
        store(cardSnapshot().put("dayKey", "2000-01-01"));
        redraw();
        assertEquals(STALE, shows(id, R.id.widget_day_label));
        assertEquals("/", opens(id, R.id.widget_header));
    }

    @Test
    public void daysUntilShowsRowsOrOneLargeCountdownThePickFirst() throws Exception {
        store(cardSnapshot());
        int id = place(DaysUntilWidgetProvider.class);
        assertEquals("24", shows(id, R.id.widget_days_row_0_lead));
        assertEquals("days until Holiday", shows(id, R.id.widget_days_row_0_words));
        // The card snapshot has two countdowns, so the third row stays hidden.
        assertFalse(visible(shown(id), R.id.widget_days_row_2));
        // Row taps open the root route with the row's event id as a query.
        assertEquals("/?event=ev-12", opens(id, R.id.widget_days_row_1));

        DaysUntilPick.pick(app(), id, "d2");
        // After d2 is picked and the widget is resized to 100 by 200, the single large countdown
        // shows d2 with 3 days.
        size(id, 100, 200);
        assertTrue(visible(shown(id), R.id.widget_days_single));
        assertEquals("3", shows(id, R.id.widget_days_single_lead));

        store(cardSnapshot().put("daysUntil", new JSONArray()));
        redraw();
        assertEquals("No countdowns yet", shows(id, R.id.widget_empty));
        store(cardSnapshot().put("dayKey", "2000-01-01"));
        redraw();
        assertEquals(STALE, shows(id, R.id.widget_empty));
    }

    @Test
    public void focusShowsIdlePausedAndRunningAndItsButtonsOpenTheirRoutes() throws Exception {
        store(cardSnapshot());
        int id = place(FocusWidgetProvider.class);
        assertEquals("Today: 45 min", shows(id, R.id.widget_day_label));
        assertFalse(visible(shown(id), R.id.widget_focus_stop));
        assertEquals("/pomodoro?task=t2&timer=start", opens(id, R.id.widget_focus_start));
        // At 160 by 200 the first minute choice shows 30.
        size(id, 160, 200);
        assertEquals("30", shows(id, R.id.widget_focus_min0));

        // endsAt 0 with 300 seconds left is the paused state: the label uses pausedText, and start
        // reads Resume and opens the timer without a task id.
        store(focus(0, 300));
        redraw();
        assertEquals("Paused \u00b7 5:00", shows(id, R.id.widget_day_label));
        assertEquals("Resume", shows(id, R.id.widget_focus_start));
        assertEquals("/pomodoro?timer=start", opens(id, R.id.widget_focus_start));

        // Exact alarms allowed means a running timer draws a live clock; the next test leaves this
        // unset and sees no clock.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A timer ending 25 minutes from now counts as running, so pause and stop get their own
        // routes.
        store(focus(System.currentTimeMillis() + 25 * 60_000, 0));
        redraw();
        assertTrue(visible(shown(id), R.id.widget_focus_clock));
        assertEquals("Focus", shows(id, R.id.widget_day_label));
        assertEquals("/pomodoro?timer=pause", opens(id, R.id.widget_focus_pause));
        assertEquals("/pomodoro?timer=stop", opens(id, R.id.widget_focus_stop));

        store(cardSnapshot().put("dayKey", "2000-01-01"));
        redraw();
        assertEquals(STALE, shows(id, R.id.widget_day_label));
        // A stale day also hides the focus action buttons.
        assertFalse(visible(shown(id), R.id.widget_focus_actions));
    }

    @Test
    public void focusWithoutExactAlarmsShowsThePhaseAndItsEndTime() throws Exception {
        long end = System.currentTimeMillis() + 25 * 60_000;
        // The expected time uses the app's time format, so the assertion follows the host's 12- or
        // 24-hour setting.
        String at = DateFormat.getTimeFormat(app()).format(new Date(end));
        store(focus(end, 0));
        int id = place(FocusWidgetProvider.class);
        assertFalse(visible(shown(id), R.id.widget_focus_clock));
        // The label joins the snapshot's phaseText with "until" and the end time; the subtitle
        // keeps today's minutes.
        assertEquals("Focus until " + at, shows(id, R.id.widget_day_label));
        assertEquals("Today: 45 min", shows(id, R.id.widget_subtitle));

        JSONObject noPhase = focus(end, 0);
        noPhase.getJSONObject("focusWidget").put("phaseText", "");
        store(noPhase);
        redraw();
        // With an empty phaseText the label starts with "Until" alone.
        assertEquals("Until " + at, shows(id, R.id.widget_day_label));
    }

    @Test
    public void assistantOpensEachStartOrThePlansWhenLocked() throws Exception {
        store(cardSnapshot());
        int id = place(AssistantWidgetProvider.class);
        // Each of the four entry points opens /assistant with its own start value.
        assertEquals("/assistant?start=type", opens(id, R.id.widget_box_hint));
        assertEquals("/assistant?start=listen", opens(id, R.id.widget_mic));
        assertEquals("/assistant?start=day", opens(id, R.id.widget_ask_day));
        assertEquals("/assistant?start=week", opens(id, R.id.widget_ask_week));
        size(id, 100, 200);
        // At 100 by 200 the row of ask buttons is hidden.
        assertFalse(visible(shown(id), R.id.widget_asks));

        // Listing assistant under plusLocked replaces the input box with the Plus notice, and a
        // tap anywhere opens the plans route.
        store(cardSnapshot().put("plusLocked", new JSONArray().put("assistant")));
        redraw();
        assertFalse(visible(shown(id), R.id.widget_box));
        assertEquals("Part of Plus", shows(id, R.id.widget_day_label));
        assertEquals("The assistant is part of Plus", shows(id, R.id.widget_subtitle));
        assertEquals(PlanLock.PLANS_ROUTE, opens(id, R.id.widget_root));
    }

    @Test
    public void daysUntilPickPutsThePickedRowFirstElseKeepsTheNearest() throws Exception {
        JSONArray rows = cardSnapshot().getJSONArray("daysUntil");
        // Picking d2 moves it to the front without adding or dropping rows, so the length stays 2.
        assertEquals("d2", DaysUntilPick.ordered(rows, "d2").getJSONObject(0).getString("id"));
        assertEquals(2, DaysUntilPick.ordered(rows, "d2").length());
        // An id that is no longer present leaves the stored order, d1 first; an empty pick shows
        // the first row.
        assertEquals("d1", DaysUntilPick.ordered(rows, "gone").getJSONObject(0).getString("id"));
        assertEquals("d1", DaysUntilPick.shown(rows, "").getString("id"));
        // No rows give null from shown, and null rows give an empty array from ordered rather than
        // an exception.
        assertNull(DaysUntilPick.shown(new JSONArray(), "d2"));
        assertEquals(0, DaysUntilPick.ordered(null, "d2").length());
    }

    /** The card snapshot with the focus timer ending at {@code endsAt}, or paused with {@code pausedSec} left. */
    private static JSONObject focus(long endsAt, int pausedSec) throws Exception {
        JSONObject snapshot = cardSnapshot();
        snapshot.getJSONObject("focusWidget").put("endsAt", endsAt).put("pausedSec", pausedSec).put("pausedText", "5:00");
        return snapshot;
    }
}
