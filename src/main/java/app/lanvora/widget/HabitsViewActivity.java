/*
 * Settings screen where the user chooses whether a Habits widget shows today, week or month.
 * choices lists the HabitsView.LABELS strings and checks the entry whose VIEWS value equals the
 * stored view, so the two arrays must share one order. pick stores the choice, and the widget is
 * redrawn both when the screen opens and when it closes.
 */
package app.lanvora.widget;

import app.lanvora.R;

/** Lets the user choose a Habits widget instance's view. */
public class HabitsViewActivity extends WidgetSettingsActivity {

    @Override PlannerWidgetProvider provider() { return new HabitsWidgetProvider(); }

    @Override int title() { return R.string.widget_habits_view; }

    @Override Choices choices(int appWidgetId) {
        String current = HabitsView.of(this, appWidgetId);
        CharSequence[] items = new CharSequence[HabitsView.LABELS.length];
        int checked = 0;
        for (int i = 0; i < HabitsView.LABELS.length; i++) {
            items[i] = getString(HabitsView.LABELS[i]);
            if (HabitsView.VIEWS[i].equals(current)) checked = i;
        }
        return new Choices(items, checked);
    }

    @Override void opened(int appWidgetId) { redraw(appWidgetId); }

    /**
     * which indexes HabitsView.VIEWS, so it must fall within the range of the items built in
     * choices.
     */
    @Override void pick(int appWidgetId, int which) {
        HabitsView.pick(this, appWidgetId, HabitsView.VIEWS[which]);
    }

    @Override void closed(int appWidgetId) { redraw(appWidgetId); }
}
