/*
 * Hands watch messages to a Robolectric-built WearTickService by calling onMessageReceived
 * directly, as the Data Layer would. Each message then idles the main looper so the work it posts
 * runs before the assertions. The first test checks that well-formed tick, water, workout-set and
 * focus messages queue pending actions readable through PlannerWidget.consumePendingActions, while
 * a tick without an id, a non-JSON body and the sync path add none. It then builds the
 * /planner/day payload itself, because Play services report as unavailable here. The second test
 * replays each start intent the run service receives by hand, reading RunTracking.status between
 * steps.
 */
package app.lanvora.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.lanvora.host.PluginCalls;
import app.lanvora.run.RunTrackingService;
import app.lanvora.widget.WearPayload;
import app.lanvora.widget.WidgetDataStore;

import com.getcapacitor.JSObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.wearable.MessageEvent;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The watch's side: messages handed to WearTickService as the Data Layer hands them over, and what
 * WearSync would put on the Data Layer (this host has no Play services, so nothing is sent).
 */
@RunWith(RobolectricTestRunner.class)
public class WearBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PluginCalls web = PluginCalls.open();
    /**
     * A fresh listener service per test instance, created but never started, so only
     * onMessageReceived is exercised.
     */
    private final WearTickService listener = Robolectric.buildService(WearTickService.class).create().get();

    @Test
    public void watchMessagesQueueTheirActionsAndSyncPublishes() throws Exception {
        Intent bind = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://watch/planner/tick"));
        assertEquals(WearTickService.class.getName(),
                app.getPackageManager().queryIntentServices(bind.setPackage(app.getPackageName()), 0).get(0).serviceInfo.name);
        // The snapshot holds task t1 and one laterDays entry; the payload check below shows
        // laterDays is left out of what goes to the watch.
        WidgetDataStore.setSnapshotJson(app, "{\"dayLabel\":\"Tue, Jun 10\",\"items\":[{\"id\":\"t1\","
                + "\"title\":\"Send invoice\",\"kind\":\"task\"}],\"laterDays\":[{\"dayKey\":\"2099-01-01\"}]}");
        message(WearSync.PATH_TICK, "{\"id\":\"t1\",\"slot\":\"\",\"tickDay\":\"2026-06-10\"}");
        // A tick without an id queues nothing, and neither does the non-JSON focus body or the
        // empty sync message, so seven messages yield four actions.
        message(WearSync.PATH_TICK, "{\"slot\":\"no id\"}");
        message(WearSync.PATH_WATER, "{\"dayKey\":\"2026-06-10\"}");
        message(WearSync.PATH_SET, "{\"dayKey\":\"2026-06-10\",\"sessionId\":\"s1\",\"stepId\":\"p1\",\"setKey\":\"k1\"}");
        message(WearSync.PATH_FOCUS, "{\"taskId\":\"t1\",\"minutes\":25,\"at\":1000}");
        message(WearSync.PATH_FOCUS, "not json");
        message(WearSync.PATH_SYNC, "");

        JSONArray actions = web.call("PlannerWidget", "consumePendingActions", new JSObject())
                .getJSObject("data").getJSONArray("actions");
        // Actions come back in the order their messages arrived: complete, water, workoutSet,
        // focus.
        assertEquals(4, actions.length());
        assertEquals("complete t1", type(actions, 0) + " " + actions.getJSONObject(0).getString("taskId"));
        assertEquals("water", type(actions, 1));
        assertEquals("workoutSet k1", type(actions, 2) + " " + actions.getJSONObject(2).getString("setKey"));
        assertEquals("focus 25", type(actions, 3) + " " + actions.getJSONObject(3).getInt("minutes"));

        // What publish puts at /planner/day, had the check below passed: the day, the words, the queue.
        assertNotEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app));
        JSONObject day = WearPayload.build(WidgetDataStore.getSnapshot(app), WearPayload.words(app),
                WidgetDataStore.getPendingActions(app));
        // The words object holds three strings; choresMore keeps a %d placeholder for the count.
        assertEquals("{\"choresMore\":\"+%d more\",\"choresRest\":\"Everyone else\",\"noWater\":\"No water logged yet\"}",
                day.getJSONObject("words").toString());
        // The payload's pending array holds the same four queued actions.
        assertEquals(4, day.getJSONArray("pending").length());
        assertEquals("Tue, Jun 10", day.getString("dayLabel"));
        assertFalse(day.has("laterDays"));
    }

    @Test
    public void runActionsFromTheWatchPauseResumeAndStopTheRecording() {
        // Location permission is granted so RunTracking.start can begin a recording.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        web.call("RunTracking", "start", new JSObject().put("title", "Loop"));
        // Robolectric only records the start intent, so the test builds the service from it and
        // runs its first command with startId 1.
        ServiceController<RunTrackingService> run = Robolectric.buildService(RunTrackingService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        message(WearSync.PATH_RUN_ACTION, "{\"action\":\"pause\"}");
        // Each watch run action leads to another start intent, which is replayed on the same
        // service with the next startId.
        run.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(status().getBool("paused"));
        // A lap message is sent while paused; the next replayed intent comes after the resume
        // message.
        message(WearSync.PATH_RUN_ACTION, "{\"action\":\"lap\"}");
        message(WearSync.PATH_RUN_ACTION, "{\"action\":\"resume\"}");
        run.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertFalse(status().getBool("paused"));
        message(WearSync.PATH_RUN_ACTION, "{\"action\":\"stop\"}");
        run.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        assertFalse(status().getBool("recording"));
        // Stop both ends the recording and makes the service stop itself; destroy then releases
        // it.
        assertTrue(shadowOf(run.get()).isStoppedBySelf());
        run.destroy();
    }

    /** A message from the watch on {@code path}, handed over as the Data Layer does, then the main thread's work. */
    private void message(String path, String body) {
        // An anonymous MessageEvent implementing only these four getters, with the body encoded as
        // UTF-8 bytes.
        listener.onMessageReceived(new MessageEvent() {
            @Override public int getRequestId() { return 0; }
            @Override public String getPath() { return path; }
            @Override public String getSourceNodeId() { return "watch"; }
            @Override public byte[] getData() { return body.getBytes(StandardCharsets.UTF_8); }
        });
        // Idling the main looper runs the work the service posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** RunTracking.status through the bridge. */
    private JSObject status() {
        return web.call("RunTracking", "status", new JSObject()).getJSObject("data");
    }

    /** The type of the i-th action. */
    private static String type(JSONArray actions, int i) throws Exception {
        return actions.getJSONObject(i).getString("type");
    }
}
