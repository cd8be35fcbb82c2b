/*
 * Builds the pick list for an Inbox widget's configure sheet from the snapshot's task-view
 * choices, then stores the chosen key for that widget. choices fills keys, and pick indexes into
 * it by row, so choices must run before pick. Closing the sheet redraws the widget.
 */
package app.lanvora.widget;

import app.lanvora.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Configure sheet on Inbox widget placement: pick one of the task views as the list to show. */
public class WidgetTaskViewActivity extends WidgetSettingsActivity {

    /** Parallel to the labels; holds only the inbox when no choices are offered. */
    private final List<String> keys = new ArrayList<String>();

    @Override
    PlannerWidgetProvider provider() {
        return new InboxWidgetProvider();
    }

    @Override
    int title() {
        return R.string.widget_task_view;
    }

    @Override
    Choices choices(int appWidgetId) {
        JSONObject snapshot = WidgetDataStore.getSnapshot(this);
        String selected = WidgetTaskView.effective(
                WidgetTaskView.picked(this, appWidgetId), snapshot);
        // Cleared on every build so the rows match this snapshot; each label is added at the same
        // index as its key.
        keys.clear();
        List<String> labels = new ArrayList<String>();
        JSONArray arr = snapshot == null ? null : snapshot.optJSONArray("taskViewChoices");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject option = arr.optJSONObject(i);
            // Keyless entries are skipped, since a blank key would be ignored when stored.
            if (option == null || option.optString("key", "").isEmpty()) continue;
            keys.add(option.optString("key"));
            labels.add(option.optString("label", ""));
        }
        if (keys.isEmpty()) {
            keys.add(WidgetTaskView.INBOX);
            labels.add(getString(R.string.widget_inbox_title));
        }
        // A selected key missing from keys gives indexOf -1, which Math.max turns into row 0.
        return new Choices(labels.toArray(new CharSequence[0]),
                Math.max(0, keys.indexOf(selected)));
    }

    @Override
    void pick(int appWidgetId, int which) {
        // which indexes the keys filled by the last choices call.
        WidgetTaskView.pick(this, appWidgetId, keys.get(which));
        PlannerWidgetPlugin.emitHomeWidgetsChanged();
    }

    @Override
    void closed(int appWidgetId) {
        redraw(appWidgetId);
    }
}
