/*
 * Lets the user choose which countdown one days-until widget shows. The first choice, "nearest",
 * stores an empty id, so the widget falls back to the first row. The other choices list the
 * visible day's rows by title, with the stored pick marked as selected. Choosing an entry saves
 * that row's id and redraws the widget.
 */
package app.lanvora.widget;

import app.lanvora.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Configures one days-until widget instance: which countdown to show. */
public class DaysUntilPickActivity extends WidgetSettingsActivity {
    /**
     * Matches the labels built by the last choices call index for index; pick reads ids[which], so
     * which must refer to those same choices.
     */
    private String[] ids = new String[0];

    @Override
    PlannerWidgetProvider provider() {
        return new DaysUntilWidgetProvider();
    }

    @Override
    int title() {
        return R.string.widget_days_until_pick;
    }

    @Override
    void opened(int appWidgetId) {
        redraw(appWidgetId);
    }

    @Override
    Choices choices(int appWidgetId) {
        JSONArray daysUntil = DaysUntilWidgetProvider.items(WidgetDataStore.getSnapshot(this));
        int rows = daysUntil == null ? 0 : daysUntil.length();
        CharSequence[] labels = new CharSequence[rows + 1];
        ids = new String[rows + 1];
        labels[0] = getString(R.string.widget_days_until_nearest);
        ids[0] = "";
        String picked = DaysUntilPick.picked(this, appWidgetId);
        int selected = 0;
        for (int i = 0; i < rows; i++) {
            JSONObject row = daysUntil.optJSONObject(i);
            ids[i + 1] = row == null ? "" : row.optString("id", "");
            labels[i + 1] = row == null ? "" : row.optString("title", "");
            // If the stored id matches the row at index 2, entry 3 is selected; an empty stored id
            // leaves "nearest" at index 0 selected.
            if (!picked.isEmpty() && picked.equals(ids[i + 1])) selected = i + 1;
        }
        return new Choices(labels, selected);
    }

    @Override
    void pick(int appWidgetId, int which) {
        DaysUntilPick.pick(this, appWidgetId, ids[which]);
        redraw(appWidgetId);
    }
}
