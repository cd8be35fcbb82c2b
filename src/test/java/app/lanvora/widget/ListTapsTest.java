/*
 * Taps on list rows, made through the list's click template and fill-in, are checked for what they
 * change. A check queues a completion in WidgetDataStore's pending actions and redraws the list, a
 * row tap starts MainActivity with the row's route, and a route that is not allowed does nothing.
 * The last test checks the request-code arithmetic that keeps pending intents of different widgets
 * and slots apart.
 */
package app.lanvora.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.lanvora.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Taps on list rows, through the list's click template, and the request codes taps are told apart by. */
public class ListTapsTest extends WidgetHost {

    @Test
    public void checksQueueACompletionAndTheRowLeavesOrTicks() throws Exception {
        store(snapshot());
        int calendar = place(CalendarWidgetProvider.class);
        int habits = place(HabitsWidgetProvider.class);

        tap(calendar, rows(CalendarWidgetService.class, calendar), 0, R.id.widget_item_check);
        // The first calendar row's check queues a completion for task t1, and the redrawn list
        // drops that row, leaving two items.
        assertEquals("t1", WidgetDataStore.getPendingActions(app()).getJSONObject(0).getString("taskId"));
        assertEquals("2 items", shows(calendar, R.id.widget_subtitle));
        assertEquals(List.of("Team call", "Drink water"), listed(CalendarWidgetService.class, calendar));

        // A habit that repeats within the day stays, counting the tick.
        tap(habits, rows(HabitsWidgetService.class, habits), 0, R.id.widget_item_check);
        // A habit that repeats within the day stays listed, with its time field showing the tick
        // count instead.
        assertEquals("1 logged", text(rows(HabitsWidgetService.class, habits).getViewAt(0)
                .apply(app(), null), R.id.widget_item_time));

        // Today's box on a week row ticks the habit for the week's day.
        HabitsView.pick(app(), habits, HabitsView.WEEK);
        redraw();
        // In the week view the first day box of the first row is today's, so the queued action
        // carries today's dayKey.
        tap(habits, rows(HabitsWidgetService.class, habits), 0, R.id.widget_week_day_0);
        JSONArray pending = WidgetDataStore.getPendingActions(app());
        // The week tick is the latest action queued, after the earlier two checks, so it is read
        // from the end of the array.
        JSONObject week = pending.getJSONObject(pending.length() - 1);
        assertEquals("h3", week.getString("taskId"));
        assertEquals(today(), week.getString("dayKey"));
    }

    @Test
    public void aRowOpensItsRouteInMainActivityAndAnUnallowedRouteNothing() throws Exception {
        JSONObject snapshot = snapshot();
        // Row 0 gets a route that is not allowed, so tapping it below starts nothing and queues
        // nothing.
        snapshot.getJSONArray("items").getJSONObject(0).put("route", "/nowhere");
        store(snapshot);
        int id = place(CalendarWidgetProvider.class);

        tap(id, rows(CalendarWidgetService.class, id), 1, R.id.widget_item_row);
        Intent started = shadowOf(app()).getNextStartedActivity();
        Intent expected = WidgetDataStore.routeIntent(app(), "/?event=ev-9");
        // The started intent must match routeIntent in action, data, component and flags, and
        // carry the route as an extra.
        assertTrue(expected.filterEquals(started));
        assertEquals(expected.getFlags(), started.getFlags());
        assertEquals("/?event=ev-9", started.getStringExtra(WidgetDataStore.EXTRA_ROUTE));

        tap(id, rows(CalendarWidgetService.class, id), 0, R.id.widget_item_row);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, WidgetDataStore.getPendingActions(app()).length());
    }

    @Test
    public void requestCodesKeepEachWidgetsTapsApart() {
        assertEquals(26, shadowOf(PlannerWidgetProvider.openRoutePi(app(), 2, 0, "/")).getRequestCode());
        // Slot 2 adds 2 to widget 2's 26, and widget 3 starts at 39, so widget ids step by 13 and
        // slots by 1.
        assertEquals(28, shadowOf(PlannerWidgetProvider.openRoutePi(app(), 2, 2, "/")).getRequestCode());
        assertEquals(39, shadowOf(PlannerWidgetProvider.openRoutePi(app(), 3, 0, "/")).getRequestCode());
        // A slot equal to SLOTS is out of range and is rejected rather than spilling into the next
        // widget's codes.
        assertThrows(IllegalArgumentException.class, () -> WidgetRequestCodes.of(1, WidgetRequestCodes.SLOTS));
    }
}
