/*
 * Handles messages from the watch. onMessageReceived matches each message path against the
 * WearSync path constants. Tick, water, set and focus payloads are parsed as JSON, queued as
 * actions in WidgetDataStore, and then every widget is refreshed. A sync request sends the current
 * snapshot back through WearSync.publish and lets RunTrackingService update the watch. A run
 * action is turned into a command by RunGlance. Parsing runs on the calling thread, and all store
 * and service work is posted to the main thread through onMain.
 */
package app.lanvora.wear;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.lanvora.run.RunGlance;
import app.lanvora.run.RunTrackingService;
import app.lanvora.widget.WidgetDataStore;
import app.lanvora.widget.WidgetRefresh;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives actions from the watch over the Wearable Data Layer, matched by
 * message path, queues them for the app and refreshes the widgets.
 */
public class WearTickService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent event) {
        String path = event.getPath();
        // A tick needs a task id, and an absent or empty id drops the message. A missing slot or
        // tickDay is passed on as an empty string.
        if (WearSync.PATH_TICK.equals(path)) {
            JSONObject json = body(event);
            if (json == null) {
                return;
            }
            String taskId = json.optString("id", "");
            if (taskId.isEmpty()) {
                return;
            }
            String slotId = json.optString("slot", "");
            String tickDay = json.optString("tickDay", "");
            onMain(() -> {
                // The refresh is posted after the queue call, so the widgets redraw once the
                // completion is stored.
                WidgetDataStore.queueComplete(getApplicationContext(), taskId, slotId, tickDay);
                WidgetRefresh.refreshAll(getApplicationContext());
            });
        } else if (WearSync.PATH_WATER.equals(path)) {
            JSONObject json = body(event);
            if (json == null) {
                return;
            }
            // Unlike a tick, a water message with no dayKey is still queued, with an empty key.
            String dayKey = json.optString("dayKey", "");
            onMain(() -> {
                WidgetDataStore.queueWater(getApplicationContext(), dayKey);
                WidgetRefresh.refreshAll(getApplicationContext());
            });
        } else if (WearSync.PATH_SET.equals(path)) {
            JSONObject json = body(event);
            if (json == null) {
                return;
            }
            // Every field falls back to an empty string, so a set message with none of them still
            // queues an entry.
            onMain(() -> {
                WidgetDataStore.queueWorkoutSet(getApplicationContext(),
                        json.optString("dayKey", ""),
                        json.optString("sessionId", ""),
                        json.optString("stepId", ""),
                        json.optString("setKey", ""));
                WidgetRefresh.refreshAll(getApplicationContext());
            });
        } else if (WearSync.PATH_FOCUS.equals(path)) {
            JSONObject json = body(event);
            if (json == null) {
                return;
            }
            // A missing minutes or at value becomes 0 and a missing taskId becomes an empty
            // string; the focus entry is queued either way.
            onMain(() -> {
                WidgetDataStore.queueFocus(getApplicationContext(),
                        json.optString("taskId", ""),
                        json.optInt("minutes", 0),
                        json.optLong("at", 0L));
                WidgetRefresh.refreshAll(getApplicationContext());
            });
        } else if (WearSync.PATH_SYNC.equals(path)) {
            // The watch asks for a fresh snapshot.
            onMain(() -> {
                Context context = getApplicationContext();
                // The reply uses the snapshot the widgets draw from, and publish adds the pending
                // actions before sending it on the day path.
                WearSync.publish(context, WidgetDataStore.getSnapshot(context));
                // Let the run tracker bring the watch up to date as well.
                RunTrackingService.onWatchSync(context);
            });
        } else if (WearSync.PATH_RUN_ACTION.equals(path)) {
            // Run actions skip body(): the raw text goes to RunGlance.watchAction, or an empty
            // string when there is no data, and a null result ignores the message.
            byte[] data = event.getData();
            String json = data != null ? new String(data, StandardCharsets.UTF_8) : "";
            String action = RunGlance.watchAction(json);
            if (action != null) {
                onMain(() -> RunTrackingService.fromWatch(getApplicationContext(), action));
            }
        }
    }

    /**
     * Reads the bytes as UTF-8 JSON. It returns null when there is no data or the text is not a
     * JSON object, and every caller drops the message on null.
     */
    private static JSONObject body(MessageEvent event) {
        byte[] data = event.getData();
        if (data == null) {
            return null;
        }
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException ignored) {
            return null;
        }
    }

    /** Runs the work on the main thread. */
    private static void onMain(Runnable work) {
        // WearableListenerService delivers messages off the main thread, so a Handler on the main
        // looper moves the store and widget work onto it.
        new Handler(Looper.getMainLooper()).post(work);
    }
}
