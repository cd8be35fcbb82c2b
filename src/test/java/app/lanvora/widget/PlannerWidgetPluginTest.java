package app.lanvora.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.lanvora.R;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The PlannerWidget plugin's methods, called as the web layer calls them: through the bridge of a
 * plain BridgeActivity that registers the plugin (the host until MainActivity is in the build).
 */
public class PlannerWidgetPluginTest extends WidgetHost {

    private Bridge bridge;

    /** Calls {@code method} with {@code data} and waits for what the bridge resolves it with. */
    private JSONObject call(String method, JSObject data) throws Exception {
        if (bridge == null) {
            ActivityController<BridgeActivity> host = Robolectric.buildActivity(BridgeActivity.class);
            host.get().registerPlugin(PlannerWidgetPlugin.class);
            bridge = host.setup().get().getBridge();
        }
        BlockingQueue<PluginResult[]> answers = new LinkedBlockingQueue<>();
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                answers.add(new PluginResult[] {ok, error});
            }
        };
        bridge.callPluginMethod("PlannerWidget", method,
                new PluginCall(handler, "PlannerWidget", "test", method, data));
        PluginResult[] answer = answers.poll(20, TimeUnit.SECONDS);
        assertNull(method + " failed", answer[1]);
        return new JSONObject(answer[0] == null ? "{}" : answer[0].toString());
    }

    @Test
    public void snapshotActionsAndPlacedWidgetsAnswerAsTheirCodeSays() throws Exception {
        int home = place(HomeWidgetProvider.class);
        call("updateSnapshot", new JSObject().put("snapshotJson", snapshot().toString()));
        idle();
        assertEquals("Tue, Jun 10", shows(home, R.id.widget_day_label));

        new WidgetActionReceiver().onReceive(app(),
                new Intent(WidgetDataStore.ACTION_COMPLETE).putExtra("taskId", "t1"));
        JSONArray actions = call("consumePendingActions", new JSObject()).getJSONArray("actions");
        assertEquals("t1", actions.getJSONObject(0).getString("taskId"));
        call("clearPendingActions", new JSObject().put("actions", actions));
        assertEquals(0, call("consumePendingActions", new JSObject()).getJSONArray("actions").length());

        JSONObject placed = call("placedWidgets", new JSObject());
        assertTrue(placed.getBoolean("home"));
        assertFalse(placed.getBoolean("chores"));
    }

    @Test
    public void aQueuedShareAndTheSpokenTodayMarkAreTakenOnce() throws Exception {
        File file = new File(app().getCacheDir(), "note.txt");
        Files.write(file.toPath(), "hi".getBytes("UTF-8"));
        WidgetDataStore.setPendingShare(app(), "Note", "", file.getPath(), "text/plain", "note.txt", "", "");
        WidgetDataStore.requestSpokenToday(app());

        JSONObject share = call("consumePendingShare", new JSObject());
        assertEquals("Note", share.getString("subject"));
        assertEquals("aGk=", share.getString("attachmentBase64"));
        assertEquals(0, call("consumePendingShare", new JSObject()).length());
        assertTrue(call("consumeSpokenToday", new JSObject()).getLong("at") > 0);
        assertEquals(0, call("consumeSpokenToday", new JSObject()).getLong("at"));
    }
}
