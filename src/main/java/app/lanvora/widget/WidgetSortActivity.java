package app.lanvora.widget;

import app.lanvora.R;

/** Lets the user pick a placed widget's sort order, with the effective order
 * checked; picking any row stores that explicit choice even when it equals
 * the default. */
public class WidgetSortActivity extends WidgetSettingsActivity {
    @Override
    PlannerWidgetProvider provider() {
        // A fresh instance serves for its class check and for drawing.
        return new CalendarWidgetProvider();
    }

    @Override
    int title() {
        return R.string.widget_sort;
    }

    @Override
    Choices choices(int appWidgetId) {
        String effective = WidgetSort.effective(
                WidgetSort.picked(this, appWidgetId), WidgetDataStore.getSnapshot(this));
        CharSequence[] labels = new CharSequence[WidgetSort.LABELS.length];
        int checked = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(WidgetSort.LABELS[i]);
            // effective() always returns one of ORDERS, so a match is always found.
            if (WidgetSort.ORDERS[i].equals(effective)) checked = i;
        }
        return new Choices(labels, checked);
    }

    @Override
    void pick(int appWidgetId, int index) {
        // The explicit choice is stored even when it equals the current default.
        WidgetSort.pick(this, appWidgetId, WidgetSort.ORDERS[index]);
        redraw(appWidgetId);
    }

    @Override
    boolean configures() {
        // This dialog edits a placed widget, so it sets no configure result for the host.
        return false;
    }
}
