/*
 * Drives the ScreenMode plugin through one opened bridge and compares each answer's data, the
 * fullScreen and pinned flags, as JSON text. Full screen is also checked on the window: system
 * bars that show on a swipe, and system-bar insets that are not visible. A change listener is
 * registered first, so the test can check that pausing and resuming the host emits the current
 * state.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import app.lanvora.host.PluginCalls;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ScreenMode through the bridge: state, full screen, pinning, and the change event on resume. */
@RunWith(RobolectricTestRunner.class)
public class ScreenModePluginTest {

    private static final String PLUGIN = "ScreenMode";

    @Test
    public void fullScreenPinUnpinAndChangeOnResume() {
        PluginCalls web = PluginCalls.open();
        // Registered before any call, so the change sent on resume is answer 0.
        String changes = web.listen(PLUGIN, "change");
        // Both flags start false on a fresh activity.
        assertEquals("{\"fullScreen\":false,\"pinned\":false}", data(web.call(PLUGIN, "getState", new JSObject())));

        JSObject on = new JSObject();
        on.put("on", true);
        assertEquals("{\"fullScreen\":true,\"pinned\":false}", data(web.call(PLUGIN, "setFullScreen", on)));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                web.activity().getWindow().getInsetsController().getSystemBarsBehavior());
        assertFalse(web.activity().getWindow().getDecorView().getRootWindowInsets()
                .isVisible(WindowInsets.Type.systemBars()));

        assertEquals("{\"fullScreen\":true,\"pinned\":true}", data(web.call(PLUGIN, "pin", new JSObject())));
        // The pause and resume round trip makes the plugin emit a change that carries the
        // unchanged state.
        web.host.pause().resume();
        assertEquals("{\"fullScreen\":true,\"pinned\":true}", data(web.answer(changes, 0)));
        // Unpinning leaves full screen on.
        assertEquals("{\"fullScreen\":true,\"pinned\":false}", data(web.call(PLUGIN, "unpin", new JSObject())));
    }

    private static String data(JSObject answer) {
        return answer.getJSObject("data").toString();
    }
}
