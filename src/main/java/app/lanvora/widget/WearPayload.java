package app.lanvora.widget;

import android.content.Context;

import app.lanvora.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The day item the watch shows: the snapshot with the phone's words for the watch and the actions
 * still waiting for the app folded in.
 */
public final class WearPayload {

    private WearPayload() {}

    /** The localized words the watch shows but has no resources for. */
    public static JSONObject words(Context context) {
        JSONObject words = new JSONObject();
        try {
            words.put("choresMore", context.getString(R.string.wear_chores_more));
            words.put("choresRest", context.getString(R.string.wear_chores_rest));
            words.put("noWater", context.getString(R.string.wear_no_water));
        } catch (JSONException ignored) {
        }
        return words;
    }

    /**
     * A copy of {@code snapshot} with {@code words} and {@code pending} added; the days after
     * tomorrow are left out, as the watch shows only the day and a Data Layer item is small.
     */
    public static JSONObject build(JSONObject snapshot, JSONObject words, JSONArray pending) {
        JSONObject payload;
        try {
            payload = new JSONObject(snapshot.toString());
            payload.remove("laterDays");
            payload.put("words", words);
            payload.put("pending", pending);
        } catch (JSONException ignored) {
            payload = new JSONObject();
        }
        return payload;
    }
}
