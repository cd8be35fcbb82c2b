package app.lanvora.wear;

import android.content.Context;
import android.util.Log;

import app.lanvora.widget.WearPayload;
import app.lanvora.widget.WidgetDataStore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONObject;

/**
 * Pushes the snapshot to the watch over the Wearable Data Layer. Best-effort
 * and silent: without Play Services the item is simply not sent.
 */
public final class WearSync {

    /**
     * Every item written by put holds its whole payload as one string under this key.
     */
    public static final String KEY_JSON = "json";
    /** Data and message paths shared with the watch. */
    public static final String PATH_DAY = "/planner/day";
    public static final String PATH_FOCUS = "/planner/focus";
    public static final String PATH_RUN = "/planner/run";
    public static final String PATH_RUN_ACTION = "/planner/run/action";
    public static final String PATH_SET = "/planner/set";
    public static final String PATH_SYNC = "/planner/sync";
    public static final String PATH_TICK = "/planner/tick";
    public static final String PATH_WATER = "/planner/water";
    private static final String TAG = "WearSync";

    private WearSync() {}

    /**
     * Sends the day snapshot, with the shared words and the still-pending actions folded in, as
     * the item at PATH_DAY. A later call replaces the item at that path.
     */
    public static void publish(Context context, JSONObject snapshot) {
        JSONObject payload = WearPayload.build(
                snapshot, WearPayload.words(context), WidgetDataStore.getPendingActions(context));
        put(context, PATH_DAY, payload.toString());
    }

    /** Sends a run payload to the watch on its own path, apart from the day item. */
    public static void publishRun(Context context, String payload) {
        put(context, PATH_RUN, payload);
    }

    /** Writes one data item to the watch. Best-effort and silent, as documented above. */
    private static void put(Context context, String path, String json) {
        // Checked before the Wearable client is touched, so a device without Play Services returns
        // quietly with nothing logged.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                != ConnectionResult.SUCCESS) {
            return;
        }
        try {
            PutDataMapRequest request = PutDataMapRequest.create(path);
            request.getDataMap().putString(KEY_JSON, json);
            // Urgent items ask the Data Layer to deliver now rather than on its batched schedule.
            PutDataRequest item = request.asPutDataRequest().setUrgent();
            // The failure listener covers failures reported later; the catch below covers calls
            // that throw right away.
            Wearable.getDataClient(context.getApplicationContext())
                    .putDataItem(item)
                    .addOnFailureListener(error -> Log.d(TAG, path + " not sent: "
                            + error.getMessage()));
        } catch (RuntimeException e) {
            // Any client failure just means the item is not sent.
            Log.d(TAG, path + " not sent: " + e.getMessage());
        }
    }
}
