package app.lanvora.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;

/**
 * Test helper: calls plugin methods through the bridge as the web layer does and takes the
 * answers the bridge sends back, in the order they come ({@code success}, {@code data},
 * {@code error}).
 */
public final class PluginCalls extends MessageHandler {

    private final Bridge bridge;
    private final LinkedBlockingQueue<JSObject> answers = new LinkedBlockingQueue<>();
    private int callbacks;

    public PluginCalls(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
        this.bridge = bridge;
    }

    /** Starts the call on the bridge's plugin thread; its answers come through {@link #next()}. */
    public void start(String pluginId, String method, JSObject data) {
        String callbackId = Integer.toString(++callbacks);
        bridge.callPluginMethod(pluginId, method, new PluginCall(this, pluginId, callbackId, method, data));
    }

    /** Calls and waits for the answer. */
    public JSObject call(String pluginId, String method, JSObject data) {
        start(pluginId, method, data);
        return next();
    }

    /** The next answer, running the main thread's queue meanwhile (plugins post to it). */
    public JSObject next() {
        long giveUp = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < giveUp) {
            shadowOf(Looper.getMainLooper()).idle();
            JSObject answer = answers.poll();
            if (answer != null) return answer;
            Thread.yield();
        }
        throw new AssertionError("no answer from the bridge");
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
            JSObject answer = new JSObject().put("success", error == null);
            if (success != null) answer.put("data", new JSObject(success.toString()));
            if (error != null) answer.put("error", new JSObject(error.toString()));
            answers.add(answer);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
