package app.lanvora.widget;

import android.content.Context;

import androidx.annotation.Nullable;

import app.lanvora.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-widget ordering of a slice's items: the snapshot's {@code orders}
 * arrays (id lists per mode) re-rank the shipped items.
 *
 * <p>The pick is stored per placed widget. Without a valid pick the agenda's
 * declared order is served, else date order.
 */
public final class WidgetSort {
    static final String DATE = "date";
    /** The modes in the order the picker offers them. */
    public static final String[] ORDERS = {"manual", DATE, "priority", "title", "created"};
    /**
     * Parallel to ORDERS by index; labelOf and the picker rely on the two lining up.
     */
    static final int[] LABELS = {R.string.widget_sort_manual, R.string.widget_sort_date,
            R.string.widget_sort_priority, R.string.widget_sort_title, R.string.widget_sort_created};

    private static final WidgetPicks PICKS = new WidgetPicks("widget_sort", "sort_");

    private WidgetSort() {
    }

    /** The order actually served: the widget's own pick, else the agenda's
     * declared order, else date. */
    public static String effective(String saved, @Nullable JSONObject snapshot) {
        // An empty stored pick fails isOrder, so the agenda's order is used.
        if (isOrder(saved)) return saved;
        String agenda = snapshot == null ? "" : snapshot.optString("agendaSortBy", "");
        if (isOrder(agenda)) return agenda;
        return DATE;
    }

    static boolean isOrder(@Nullable String saved) {
        if (saved == null) return false;
        for (String order : ORDERS) if (order.equals(saved)) return true;
        return false;
    }

    /** The slice's items re-ranked by the id list shipped for {@code order}.
     * Items not listed are left out; listed ids with no item and repeated ids
     * are skipped. Without an id list the items come back as shipped. */
    public static JSONArray ordered(@Nullable JSONObject slice, String order) {
        JSONArray items = slice == null ? null : slice.optJSONArray("items");
        if (items == null) return new JSONArray();
        JSONObject orders = slice.optJSONObject("orders");
        JSONArray ids = orders == null ? null : orders.optJSONArray(order);
        // Without an id list the slice's own array is returned, not a copy.
        if (ids == null) return items;
        Map<String, JSONObject> indexed = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // With duplicate item ids the later item wins.
            if (item != null) indexed.put(item.optString("id", ""), item);
        }
        JSONArray ranked = new JSONArray();
        Set<String> placed = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "");
            JSONObject item = indexed.get(id);
            // placed.add rejects repeated ids, so each item appears at most once.
            if (item != null && placed.add(id)) ranked.put(item);
        }
        return ranked;
    }

    /** A copy of the slice carrying {@code items} re-ranked by {@code order}.
     * The copy keeps only the day key, day label and empty hint besides the
     * items, so it drops {@code orders}; the source slice is left untouched.
     * No orders, no change. */
    static JSONObject sortedSlice(@Nullable JSONObject slice, String order) {
        if (slice == null || !hasOrders(slice)) return slice;
        try {
            // Only the named keys are copied, and only those present; their values are shared with
            // the source.
            JSONObject copy = new JSONObject(slice, new String[] {"dayKey", "dayLabel", "emptyHint"});
            copy.put("items", ordered(slice, order));
            return copy;
        } catch (JSONException ignored) {
            // On failure the unsorted source slice is served.
            return slice;
        }
    }

    /** Whether a slice carries any order arrays. */
    static boolean hasOrders(@Nullable JSONObject slice) {
        return slice != null && slice.optJSONObject("orders") != null;
    }

    static int labelOf(String order) {
        for (int i = 0; i < ORDERS.length; i++) if (ORDERS[i].equals(order)) return LABELS[i];
        // Unknown orders show the date label, matching the fallback in effective().
        return R.string.widget_sort_date;
    }

    static String picked(Context context, int appWidgetId) {
        return PICKS.get(context, appWidgetId, "");
    }

    static void pick(Context context, int appWidgetId, String order) {
        // An unknown order is ignored and the earlier pick kept.
        if (!isOrder(order)) return;
        PICKS.put(context, appWidgetId, order);
    }

    static void forget(Context context, int[] appWidgetIds) {
        PICKS.forget(context, appWidgetIds);
    }
}
