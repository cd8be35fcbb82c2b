/*
 * Drives the PlannerWidget plugin by method name through the bridge that PluginCalls opens, after
 * setting up state with the WidgetHost helpers, WidgetDataStore and WidgetActionReceiver. Each
 * check reads the JSON the call resolves with. Queued state is checked by taking it twice: the
 * first take must return it and the second must come back empty, so nothing is handed out twice.
 */
package app.lanvora.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.lanvora.R;
import app.lanvora.host.PluginCalls;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The PlannerWidget plugin's methods, called as the web layer calls them: through the bridge of
 * MainActivity, which registers the plugin.
 */
public class PlannerWidgetPluginTest extends WidgetHost {

    private PluginCalls calls;

    /** Calls {@code method} with {@code data} and returns what the bridge resolves it with. */
    private JSONObject call(String method, JSObject data) throws Exception {
        // Opened on the first call and reused for the rest of the test; JUnit builds a new
        // instance for each test method, so each test opens its own.
        if (calls == null) calls = PluginCalls.open();
        JSObject answer = calls.call("PlannerWidget", method, data);
        assertTrue(method + " failed", answer.getBoolean("success"));
        JSObject resolved = answer.getJSObject("data");
        // A resolve without data becomes an empty object, so a take that finds nothing reads as
        // length 0.
        return resolved == null ? new JSONObject() : resolved;
    }

    @Test
    public void snapshotActionsAndPlacedWidgetsAnswerAsTheirCodeSays() throws Exception {
        int home = place(HomeWidgetProvider.class);
        // Unlike store(), the plugin also redraws; idle() runs that posted work before the label
        // is read.
        call("updateSnapshot", new JSObject().put("snapshotJson", snapshot().toString()));
        idle();
        assertEquals("Tue, Jun 10", shows(home, R.id.widget_day_label));

        // Queues a completion of t1 the way a widget tap would, by handing the receiver its
        // broadcast directly.
        new WidgetActionReceiver().onReceive(app(),
                new Intent(WidgetDataStore.ACTION_COMPLETE).putExtra("taskId", "t1"));
        JSONArray actions = call("consumePendingActions", new JSObject()).getJSONArray("actions");
        assertEquals("t1", actions.getJSONObject(0).getString("taskId"));
        // The entries just read are handed back to be cleared, and only then is the queue expected
        // to be empty.
        call("clearPendingActions", new JSObject().put("actions", actions));
        assertEquals(0, call("consumePendingActions", new JSObject()).getJSONArray("actions").length());

        JSONObject placed = call("placedWidgets", new JSObject());
        assertTrue(placed.getBoolean("home"));
        // Only the home widget was placed, so chores answers false.
        assertFalse(placed.getBoolean("chores"));
    }

    @Test
    public void aQueuedShareAndTheSpokenTodayMarkAreTakenOnce() throws Exception {
        File file = new File(app().getCacheDir(), "note.txt");
        Files.write(file.toPath(), "hi".getBytes("UTF-8"));
        // Queues a share whose attachment is the file just written, along with a spoken-today
        // request.
        WidgetDataStore.setPendingShare(app(), "Note", "", file.getPath(), "text/plain", "note.txt", "", "");
        WidgetDataStore.requestSpokenToday(app());

        JSONObject share = call("consumePendingShare", new JSObject());
        assertEquals("Note", share.getString("subject"));
        // The attachment comes back as the file's bytes in base64.
        assertEquals("aGk=", share.getString("attachmentBase64"));
        assertEquals(0, call("consumePendingShare", new JSObject()).length());
        assertTrue(call("consumeSpokenToday", new JSObject()).getLong("at") > 0);
        // The first take returns a positive time and the second returns 0, so the mark is taken
        // once.
        assertEquals(0, call("consumeSpokenToday", new JSObject()).getLong("at"));
    }
}
