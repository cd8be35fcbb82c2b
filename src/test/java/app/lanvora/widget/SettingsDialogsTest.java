/*
 * Opens each widget settings dialog the way the widget's button does, picks a row, and checks that
 * the pick is stored per widget id and shown after the redraw. The sort, task-view and habits
 * pickers share one test because all three read the same snapshot. Days-until uses cardSnapshot,
 * which carries the daysUntil entries.
 */
package app.lanvora.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.lanvora.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Each widget settings dialog stores the pick and redraws its widget. */
public class SettingsDialogsTest extends WidgetHost {

    /** Opens the dialog for {@code widgetId} as the widget's button does, and picks row {@code index}. */
    private static void pick(Class<? extends Activity> dialog, int widgetId, int index) {
        // setup() carries the activity through create, start and resume, so its dialog is showing
        // when the latest dialog is read.
        Robolectric.buildActivity(dialog, new Intent(app(), dialog)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The index is passed as both position and id; idle() then runs the store and redraw the
        // click posted.
        list.performItemClick(list.getChildAt(index), index, index);
        idle();
    }

    @Test
    public void sortTaskViewAndHabitsViewPicksAreStoredAndDrawn() throws Exception {
        store(snapshot());
        int calendar = place(CalendarWidgetProvider.class);
        int inbox = place(InboxWidgetProvider.class);
        int habits = place(HabitsWidgetProvider.class);

        pick(WidgetSortActivity.class, calendar, 3);
        assertEquals("title", WidgetSort.picked(app(), calendar));
        // The subtitle joins the count of the snapshot's three items with the label of the picked
        // sort.
        assertEquals("3 items \u00b7 Title", shows(calendar, R.id.widget_subtitle));

        // Row 1 is the second entry in taskViewChoices, and its label becomes the widget's title.
        pick(WidgetTaskViewActivity.class, inbox, 1);
        assertEquals("list:groceries", WidgetTaskView.picked(app(), inbox));
        assertEquals("Groceries", shows(inbox, R.id.widget_title));

        pick(HabitsViewActivity.class, habits, 1);
        assertEquals(HabitsView.WEEK, HabitsView.of(app(), habits));
        assertTrue(visible(shown(habits), R.id.widget_week_letters));
    }

    @Test
    public void daysUntilPickIsStoredAndShownFirst() throws Exception {
        store(cardSnapshot());
        int id = place(DaysUntilWidgetProvider.class);
        pick(DaysUntilPickActivity.class, id, 2);
        assertEquals("d2", DaysUntilPick.picked(app(), id));
        // Picking d2 moves it to the first row, so row 0 shows its lead.
        assertEquals("3", shows(id, R.id.widget_days_row_0_lead));
    }
}
