/*
 * Checks each list widget (calendar, home, chores, inbox and habits) against a stored snapshot,
 * through WidgetHost. A test reads the header texts the provider draws and the row titles its
 * RemoteViews service serves. Per-widget choices are made with the pick helpers and then redraw.
 * The calendar also covers a stale day, and home, inbox and habits cover the notice shown when
 * their view is part of Plus.
 */
package app.lanvora.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import app.lanvora.R;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/** Each list widget, placed, draws the day from the stored snapshot, and its service serves the rows. */
public class ListWidgetsTest extends WidgetHost {

    @Test
    public void calendarShowsTheDayInThePickedSortAndAStaleDayAsSuch() throws Exception {
        store(snapshot());
        int id = place(CalendarWidgetProvider.class);
        // The manual sort is picked for this widget id; the redraw picks it up, and its name is
        // appended to the subtitle.
        WidgetSort.pick(app(), id, "manual");
        redraw();
        assertEquals("Tue, Jun 10", shows(id, R.id.widget_day_label));
        assertEquals("3 items \u00b7 Manual", shows(id, R.id.widget_subtitle));
        assertEquals(List.of("Drink water", "Send invoice", "Team call"), listed(CalendarWidgetService.class, id));

        // A stale day puts "Open LanvoRa" in the header and the stale notice in the empty view.
        store(snapshot().put("dayKey", "2000-01-01"));
        redraw();
        assertEquals("Open LanvoRa", shows(id, R.id.widget_day_label));
        assertEquals("Day changed \u2014 open the app to refresh", shows(id, R.id.widget_empty));
    }

    @Test
    public void homeMergesItsSectionsOrShowsThePlusNotice() throws Exception {
        store(snapshot());
        int id = place(HomeWidgetProvider.class);
        assertEquals("Tue, Jun 10", shows(id, R.id.widget_day_label));
        // Home mixes section headers such as Today, Habits and Run with item rows in one list.
        assertTrue(listed(HomeWidgetService.class, id).containsAll(List.of("Today", "Send invoice", "Habits", "Run")));

        store(snapshot().put("plusLocked", new JSONArray().put("home")));
        redraw();
        // Listing home under plusLocked shows the notice and hides the add button.
        assertEquals("Home on the widget is part of Plus", shows(id, R.id.widget_empty));
        assertFalse(visible(shown(id), R.id.widget_add));
    }

    @Test
    public void choresListsEachPersonsOpenChores() throws Exception {
        store(snapshot());
        int id = place(ChoresWidgetProvider.class);
        assertEquals("Maple St", shows(id, R.id.widget_day_label));
        // Each person's name is served as a row ahead of their open chores.
        assertEquals(List.of("Alex", "Take out bins"), listed(ChoresWidgetService.class, id));
    }

    @Test
    public void inboxShowsThePickedViewOrItsPlusNotice() throws Exception {
        store(snapshot());
        int id = place(InboxWidgetProvider.class);
        assertEquals("1 open", shows(id, R.id.widget_day_label));
        assertEquals(List.of("Call plumber"), listed(InboxWidgetService.class, id));

        // A list view takes its title from the list and serves only that list's items.
        WidgetTaskView.pick(app(), id, "list:groceries");
        redraw();
        assertEquals("Groceries", shows(id, R.id.widget_title));
        assertEquals(List.of("Oat milk"), listed(InboxWidgetService.class, id));

        // The due:today view is shown as part of Plus here, and the service serves no rows for it.
        WidgetTaskView.pick(app(), id, "due:today");
        redraw();
        assertEquals("Part of Plus", shows(id, R.id.widget_day_label));
        assertEquals("Due today is part of Plus", shows(id, R.id.widget_empty));
        assertEquals(List.of(), listed(InboxWidgetService.class, id));
    }

    @Test
    public void habitsShowTodayWeekOrMonthAsPickedAndThePlusNotice() throws Exception {
        store(snapshot());
        int id = place(HabitsWidgetProvider.class);
        assertEquals("2 to do", shows(id, R.id.widget_day_label));
        assertEquals(List.of("Drink water", "Run"), listed(HabitsWidgetService.class, id));

        HabitsView.pick(app(), id, HabitsView.WEEK);
        redraw();
        assertTrue(visible(shown(id), R.id.widget_week_letters));
        // The week view serves only Run, not the two rows of the today view.
        assertEquals(List.of("Run"), listed(HabitsWidgetService.class, id));

        HabitsView.pick(app(), id, HabitsView.MONTH);
        redraw();
        assertEquals("June", shows(id, R.id.widget_day_label));
        // The letters row, then one week of day cells.
        assertEquals(2, ((ViewGroup) shown(id).findViewById(R.id.widget_month)).getChildCount());

        store(snapshot().put("plusLocked", new JSONArray().put("habits")));
        redraw();
        assertEquals("Habits on the widget are part of Plus", shows(id, R.id.widget_empty));
    }
}
