package app.lanvora.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.lanvora.MainActivity;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the web layer's side of the bridge. Calls plugin methods through
 * {@code Bridge.callPluginMethod} as the web layer does and keeps what the bridge sends back, per
 * call, in order (one answer for a call, every event for an added listener).
 */
public final class PluginCalls extends MessageHandler {

    /** The host activity, set up with the plugins under test. */
    public final ActivityController<? extends BridgeActivity> host;
    private final List<JSObject> sent = new ArrayList<>();
    private int nextId;

    private PluginCalls(ActivityController<? extends BridgeActivity> host) {
        super(host.get().getBridge(), host.get().getBridge().getWebView(), null);
        this.host = host;
    }

    /** The app started as the launcher starts it: MainActivity, which registers every plugin. */
    public static PluginCalls open() {
        return new PluginCalls(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Calls into the bridge of a host that is already set up. */
    public static PluginCalls on(ActivityController<? extends BridgeActivity> host) {
        return new PluginCalls(host);
    }

    /** The host activity itself. */
    public BridgeActivity activity() {
        return host.get();
    }

    /** Calls pluginId.method(data) and returns the call's id, without waiting for an answer. */
    public String send(String pluginId, String method, JSObject data) {
        String callbackId = "cb" + (++nextId);
        activity().getBridge().callPluginMethod(pluginId, method,
                new PluginCall(this, pluginId, callbackId, method, data));
        return callbackId;
    }

    /** Calls pluginId.method(data) and waits for its answer. */
    public JSObject call(String pluginId, String method, JSObject data) {
        return answer(send(pluginId, method, data), 0);
    }

    /** Adds a listener for the plugin's event, as the web layer's addListener does. */
    public String listen(String pluginId, String event) {
        JSObject data = new JSObject();
        data.put("eventName", event);
        return send(pluginId, "addListener", data);
    }

    /** Waits for the index-th answer to a call: {success, data} or {success: false, error}. */
    public JSObject answer(String callbackId, int index) {
        waitFor(() -> answers(callbackId).size() > index);
        return answers(callbackId).get(index);
    }

    /** What the bridge has sent back to a call so far. */
    public List<JSObject> answers(String callbackId) {
        List<JSObject> found = new ArrayList<>();
        synchronized (sent) {
            for (JSObject one : sent) if (callbackId.equals(one.getString("callbackId"))) found.add(one);
        }
        return found;
    }

    /** Runs the main looper until the condition holds; the plugins' own thread runs meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Keeps the answer instead of posting it to a web page. */
    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        try {
            JSObject answer = new JSObject();
            answer.put("callbackId", call.getCallbackId());
            answer.put("success", errorResult == null);
            if (successResult != null) answer.put("data", new JSObject(successResult.toString()));
            if (errorResult != null) answer.put("error", new JSObject(errorResult.toString()));
            synchronized (sent) {
                sent.add(answer);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        if (!call.isKeptAlive()) call.release(activity().getBridge());
    }
}
