package app.lanvora.widget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists each widget instance's chosen days-until row. */
public final class DaysUntilPick {
    /**
     * Each widget instance keeps its own pick, keyed by appWidgetId.
     */
    private static final WidgetPicks PICKS = new WidgetPicks("widget_days_until", "pick_");

    private DaysUntilPick() {}

    /** The days-until row shown for this snapshot: the picked row, else the nearest. */
    public static JSONObject shown(JSONArray daysUntil, String pickedId) {
        if (daysUntil == null || daysUntil.length() == 0) return null;
        // An empty pick means "nearest", so the lookup is skipped. A picked id that is no longer
        // listed also falls back to row 0.
        JSONObject picked = pickedId == null || pickedId.isEmpty()
                ? null : WidgetRows.findBy(daysUntil, "id", pickedId);
        return picked != null ? picked : daysUntil.optJSONObject(0);
    }

    /** daysUntil with the shown row first. */
    public static JSONArray ordered(JSONArray daysUntil, String pickedId) {
        JSONObject shown = shown(daysUntil, pickedId);
        // When nothing is shown, the input is returned unchanged, or an empty array for null, so
        // callers never receive null.
        if (shown == null) return daysUntil == null ? new JSONArray() : daysUntil;
        JSONArray arranged = new JSONArray().put(shown);
        for (int i = 0; i < daysUntil.length(); i++) {
            JSONObject next = daysUntil.optJSONObject(i);
            // Comparing by identity drops only the shown object, so it appears once; null entries
            // are dropped.
            if (next != null && next != shown) arranged.put(next);
        }
        return arranged;
    }

    /** "" until the user picks a row, or the picked row's id. */
    static String picked(Context context, int appWidgetId) {
        // The empty default matches the "nearest" choice, whose id is "".
        return PICKS.get(context, appWidgetId, "");
    }

    static void pick(Context context, int appWidgetId, String rowId) {
        PICKS.put(context, appWidgetId, rowId);
    }

    static void forget(Context context, int[] appWidgetIds) {
        PICKS.forget(context, appWidgetIds);
    }
}
