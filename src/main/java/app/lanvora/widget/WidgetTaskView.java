package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-widget pick of what an Inbox widget lists: a standalone to-do inbox or one
 * of the user's task lists.
 */
public final class WidgetTaskView {

    public static final String INBOX = "inbox";

    private static final WidgetPicks PICKS = new WidgetPicks("widget_task_view", "view_");

    private WidgetTaskView() {}

    /** @return {@code key} when still offered, else {@code inbox}. */
    public static String effective(String key, JSONObject snapshot) {
        // Null, blank and the inbox key resolve to the inbox without a snapshot lookup, so the
        // inbox never depends on taskViewChoices.
        if (key == null || key.isEmpty() || INBOX.equals(key)) return INBOX;
        // A stored key no longer listed in taskViewChoices falls back to the inbox.
        return choice(snapshot, key) != null ? key : INBOX;
    }

    /** The {@code taskViewChoices} entry for {@code key}, or null. */
    public static JSONObject choice(JSONObject snapshot, String key) {
        return WidgetRows.findBy(
                snapshot == null ? null : snapshot.optJSONArray("taskViewChoices"), "key", key);
    }

    /** The snapshot rows backing {@code key} — inboxItems or the list's tasks. */
    public static JSONArray rows(JSONObject snapshot, String key) {
        if (snapshot == null) return null;
        // Inbox rows live in their own array; every other key is looked up under taskViews.
        if (INBOX.equals(key)) return snapshot.optJSONArray("inboxItems");
        JSONObject taskViews = snapshot.optJSONObject("taskViews");
        return taskViews == null ? null : taskViews.optJSONArray(key);
    }

    /** Whether the choice is above the user's plan (Plus). */
    public static boolean locked(JSONObject snapshot, String key) {
        JSONObject c = choice(snapshot, key);
        // An unknown key or a choice without plusLock is never locked, and PlanLock is only asked
        // with a non-empty lock name.
        String lock = c == null ? "" : c.optString("plusLock", "");
        return !lock.isEmpty() && PlanLock.locked(snapshot, lock);
    }

    static String picked(Context context, int appWidgetId) {
        // A widget with no stored pick reads as the inbox.
        return PICKS.get(context, appWidgetId, INBOX);
    }

    /** Stores a pick; blank keys are ignored. */
    static void pick(Context context, int appWidgetId, String key) {
        // A stored pick is therefore never blank.
        if (key == null || key.isEmpty()) return;
        PICKS.put(context, appWidgetId, key);
    }

    /** Drops a removed widget's stored pick. */
    static void forget(Context context, int[] appWidgetIds) {
        PICKS.forget(context, appWidgetIds);
    }

    /** Keys picked by the Inbox widgets the user has placed (INBOX itself ignored). */
    static Set<String> pickedByPlaced(Context context) {
        // A TreeSet keeps keys sorted and collapses widgets that picked the same list.
        Set<String> keys = new TreeSet<String>();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return keys;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, InboxWidgetProvider.class));
        for (int id : ids == null ? new int[0] : ids) {
            String key = picked(context, id);
            if (!INBOX.equals(key)) keys.add(key);
        }
        return keys;
    }
}
