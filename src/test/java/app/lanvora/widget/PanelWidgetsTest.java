/*
 * Checks the Month, Done and Matrix widgets drawn from the stored snapshot, the manifest entries
 * of eight widget providers, and the pure helpers MonthGrid and DoneWidgetProvider. The month test
 * turns the grid with its arrows. The day of a turn is stored in the planner_widget_month
 * preferences under "on_" plus the widget id, and a turn stored for an earlier day is dropped on
 * redraw. The Done widget counts per day from doneByDay and is also updated when the next task
 * widget's check is tapped. The two last tests pin down date arithmetic with fixed dates,
 * including leap days and week starts.
 */
package app.lanvora.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;

import app.lanvora.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Month, Done and Matrix widgets, placed, draw the snapshot; the month turns; the rules below them. */
public class PanelWidgetsTest extends WidgetHost {

    /**
     * Android XML namespace, used to read attributes from each appwidget-provider resource.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void monthMarksTodayAndItsItemsAndItsArrowTurnsItUntilTheNextDay() throws Exception {
        String month = MonthGrid.monthOf(today());
        // The month span runs from the first of this month to the first of the next, with a mark
        // stored under '@'.
        store(snapshot().put("weekStartsOn", 1).put("month",
                json("{'from':'" + month + "-01','to':'" + MonthGrid.shift(month, 1) + "-01','marks':{'@':2}}")));
        int id = place(MonthWidgetProvider.class);
        // With weeks starting on Monday, today's index in the 42-cell grid picks its cell views
        // from MonthCellIds.
        int cell = Arrays.asList(MonthGrid.cells(month, 1)).indexOf(today());
        View shown = shown(id);
        assertTrue(visible(shown, MonthCellIds.TODAY[cell]) && visible(shown, MonthCellIds.DOT[cell]));
        // The day number drops its leading zero: substring(8) of "2025-06-05" is "05", drawn as
        // "5".
        assertEquals(String.valueOf(Integer.parseInt(today().substring(8))), text(shown, MonthCellIds.NUM[cell]));
        assertFalse(visible(shown, R.id.widget_subtitle));
        // Tapping today's cell opens the calendar for that date with a one-day span.
        assertEquals("/calendar?date=" + today() + "&span=day", opens(id, MonthCellIds.CELL[cell]));
        String label = shows(id, R.id.widget_day_label);

        click(id, R.id.widget_month_next);
        assertNotEquals(label, shows(id, R.id.widget_day_label));
        // The snapshot's span ends with this month: the next one asks for the app.
        assertTrue(visible(shown(id), R.id.widget_subtitle));
        click(id, R.id.widget_month_prev);
        assertEquals(label, shows(id, R.id.widget_day_label));

        // A turn made on an earlier day is forgotten.
        click(id, R.id.widget_month_next);
        // The stored turn day is rewritten to a past date, so the redraw forgets the turn and
        // shows the current month again.
        app().getSharedPreferences("planner_widget_month", Context.MODE_PRIVATE).edit()
                .putString("on_" + id, "2000-01-01").commit();
        redraw();
        assertEquals(label, shows(id, R.id.widget_day_label));
    }

    @Test
    public void aTallMonthListsTodayAndAShortOneDropsItsTitle() throws Exception {
        store(snapshot());
        int id = place(MonthWidgetProvider.class);
        // At 400 by 300 a list of today's items is drawn beside the grid, served by the calendar's
        // list service.
        size(id, 400, 300);
        assertTrue(visible(shown(id), R.id.widget_month_list_area));
        assertEquals("Tue, Jun 10", shows(id, R.id.widget_month_list_label));
        assertEquals(List.of("Send invoice", "Team call", "Drink water"), listed(CalendarWidgetService.class, id));

        store(snapshot().put("dayKey", "2000-01-01"));
        redraw();
        assertEquals("Day changed \u2014 open the app to refresh", shows(id, R.id.widget_empty));

        size(id, 200, 300);
        // At 200 by 300 both the list area and the title are dropped.
        assertFalse(visible(shown(id), R.id.widget_month_list_area));
        assertFalse(visible(shown(id), R.id.widget_title));
    }

    @Test
    public void doneDrawsTodaysCountAndCountsATickFromTheNextTaskWidget() throws Exception {
        // dayKeys runs oldest to newest and ends on today, so index 0 of a two-day window is
        // yesterday.
        String yesterday = DoneWidgetProvider.dayKeys(today(), 2)[0];
        store(cardSnapshot().put("doneByDay", json("{'@':1,'" + yesterday + "':3}")));
        int done = place(DoneWidgetProvider.class);
        int next = place(NextTaskWidgetProvider.class);
        assertEquals("1 done today", shows(done, R.id.widget_day_label));
        String bars = shown(done).findViewById(R.id.widget_done_bars).getContentDescription().toString();
        // The bars' description covers seven days, ending with yesterday's 3 and today's 1.
        assertTrue(bars, bars.startsWith("Done in the last 7 days: ") && bars.endsWith(" 3, Today 1"));

        // Next task's check queues the completion, the next candidate moves up, and Done counts it.
        click(next, R.id.widget_item_check);
        assertEquals("t2", WidgetDataStore.getPendingActions(app()).getJSONObject(0).getString("taskId"));
        assertEquals("Book dentist", shows(next, R.id.widget_day_label));
        // The completion also adds to today's count in the Done widget, from 1 to 2.
        assertEquals("2 done today", shows(done, R.id.widget_day_label));

        size(done, 200, 300);
        assertTrue(shown(done).findViewById(R.id.widget_done_bars).getContentDescription().toString()
                .startsWith("Done in the last 30 days: "));

        store(cardSnapshot().put("doneByDay", new JSONObject()).put("dayKey", "2000-01-01"));
        redraw();
        assertEquals("Day changed \u2014 open the app to refresh", shows(done, R.id.widget_day_label));
        store(cardSnapshot());
        redraw();
        // With no counts, the Done widget shows "Nothing here yet" and hides the bars.
        assertEquals("Nothing here yet", shows(done, R.id.widget_day_label));
        assertEquals("Open LanvoRa", shows(done, R.id.widget_subtitle));
        assertFalse(visible(shown(done), R.id.widget_done_bars));
    }

    @Test
    public void matrixCountsAndListsEachQuadrantOrShowsThePlusNoticeOrStale() throws Exception {
        store(cardSnapshot());
        int id = place(MatrixWidgetProvider.class);
        assertEquals("1", shows(id, R.id.widget_matrix_count_do));
        // A quadrant's count can be drawn blank, as later's is here, while do shows 1.
        assertEquals("", shows(id, R.id.widget_matrix_count_later));
        Intent schedule = new Intent(app(), MatrixWidgetService.class)
                .putExtra(MatrixWidgetService.EXTRA_QUADRANT, "schedule");
        assertEquals(List.of("Book dentist"), listed(rows(MatrixWidgetService.class, schedule)));
        assertEquals("/priority", opens(id, R.id.widget_matrix_cell_later));

        store(cardSnapshot().put("plusLocked", new JSONArray().put("matrix")));
        redraw();
        // Listing matrix under plusLocked hides the grid, and a tap anywhere opens the plans
        // route.
        assertFalse(visible(shown(id), R.id.widget_matrix_grid));
        assertEquals("The priority matrix is part of Plus", shows(id, R.id.widget_empty));
        assertEquals(PlanLock.PLANS_ROUTE, opens(id, R.id.widget_root));

        store(snapshot());
        redraw();
        // This widget draws the plain snapshot as a stale day.
        assertEquals("Day changed \u2014 open the app to refresh", shows(id, R.id.widget_empty));
    }

    @Test
    public void theEightWidgetsAreRegisteredWithTheirLayoutsListsAndPickDialog() throws Exception {
        Class<?>[] providers = {MonthWidgetProvider.class, DoneWidgetProvider.class, MatrixWidgetProvider.class,
                FocusWidgetProvider.class, NextTaskWidgetProvider.class, ContinueLearningWidgetProvider.class,
                AssistantWidgetProvider.class, DaysUntilWidgetProvider.class};
        int[] layouts = {R.layout.widget_month, R.layout.widget_done, R.layout.widget_matrix, R.layout.widget_focus,
                R.layout.widget_next, R.layout.widget_continue, R.layout.widget_assistant, R.layout.widget_days_until};
        PackageManager packages = app().getPackageManager();
        XmlResourceParser info = null;
        for (int i = 0; i < providers.length; i++) {
            ActivityInfo receiver = packages.getReceiverInfo(new ComponentName(app(), providers[i]),
                    PackageManager.GET_META_DATA);
            info = app().getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            // Skips the prolog to the root element, whose initialLayout must match the layout at
            // the same index.
            while (info.next() != XmlResourceParser.START_TAG) { }
            assertEquals(layouts[i], info.getAttributeResourceValue(ANDROID, "initialLayout", 0));
        }
        // The last one is Days until, which the launcher configures with its pick dialog.
        assertEquals(DaysUntilPickActivity.class.getName(), info.getAttributeValue(ANDROID, "configure"));
        assertEquals(R.style.WidgetSortDialog,
                packages.getActivityInfo(new ComponentName(app(), DaysUntilPickActivity.class), 0).theme);
        // Both the row service and the pick dialog's theme are checked here, beside the provider
        // XML.
        assertEquals(Manifest.permission.BIND_REMOTEVIEWS,
                packages.getServiceInfo(new ComponentName(app(), MatrixWidgetService.class), 0).permission);
    }

    @Test
    public void monthGridStartsOnTheWeeksFirstDayAndATurnLastsOneDay() {
        // 1 June 2025 is a Sunday.
        String[] june = MonthGrid.cells("2025-06", 1);
        // With Monday first, June 2025's grid starts on 26 May, has 1 June at index 6 and ends at
        // index 41 on 6 July.
        assertEquals(List.of("2025-05-26", "2025-06-01", "2025-07-06"), List.of(june[0], june[6], june[41]));
        // June 2025 takes 6 weeks from Monday but 5 from Sunday, and February 2026, starting on a
        // Sunday with 28 days, takes exactly 4.
        assertEquals(6, MonthGrid.weeks("2025-06", 1));
        assertEquals(5, MonthGrid.weeks("2025-06", 0));
        assertEquals(4, MonthGrid.weeks("2026-02", 0));
        assertEquals("2024-12", MonthGrid.shift("2025-01", -1));
        // March 2024 starts on a Friday, so with Sunday first index 4 is the leap day, 29
        // February.
        assertEquals("2024-02-29", MonthGrid.cells("2024-03", 0)[4]);
        assertTrue(MonthGrid.covers("2025-06", "2025-06-01", "2025-06-30"));
        // A span must reach from the month's first day to its last; one starting on 2 June does
        // not cover June.
        assertFalse(MonthGrid.covers("2025-06", "2025-06-02", "2025-07-31"));
        assertEquals("2025-07", MonthGrid.shown("2025-07", "2025-06-10", "2025-06-10"));
        // The turned-to month is kept only when the two dates match; otherwise the month of the
        // third date is shown.
        assertEquals("2025-06", MonthGrid.shown("2025-07", "2025-06-10", "2025-06-11"));
    }

    @Test
    public void doneBucketsTheDaysBackFromTodayAndCountsFinishedTicksOnly() throws Exception {
        assertArrayEquals(new String[] {"2024-02-28", "2024-02-29", "2024-03-01"},
                DoneWidgetProvider.dayKeys("2024-03-01", 3));
        assertArrayEquals(new int[] {0, 2, 0},
                DoneWidgetProvider.counts(json("{'2024-02-29':2,'2024-03-01':-1,'2024-03-02':9}"), "2024-03-01", 3));

        JSONObject snapshot = json("{'doneByDay':{}}");
        // A future done day counts on today; reminders and unfinished rounds do not count.
        DoneWidgetProvider.countTick(snapshot, json("{'doneDays':['2024-02-29','2099-01-01']}"), true, "", "2024-03-01");
        DoneWidgetProvider.countTick(snapshot, json("{'kind':'reminder'}"), true, "", "2024-03-01");
        DoneWidgetProvider.countTick(snapshot, json("{}"), false, "", "2024-03-01");
        // An unfinished round counts only with doneEachTick, and then on the given day, 28
        // February, giving three days with one tick each.
        DoneWidgetProvider.countTick(snapshot, json("{'doneEachTick':true}"), false, "2024-02-28", "2024-03-01");
        JSONObject days = snapshot.getJSONObject("doneByDay");
        assertEquals(List.of(1, 1, 1, 3), List.of(days.optInt("2024-02-28"), days.optInt("2024-02-29"),
                days.optInt("2024-03-01"), days.length()));
        // The taller variant is drawn at the portrait width.
        assertEquals(300, DoneWidgetProvider.widthFor(200, 200, 300, 500));
        // With the first argument at 200 the result is 300, and at 100 it is 500, the other three
        // arguments unchanged.
        assertEquals(500, DoneWidgetProvider.widthFor(100, 200, 300, 500));
    }
}
