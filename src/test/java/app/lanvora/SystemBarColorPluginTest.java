/*
 * Sets the system-bar colour through the SystemBarColor plugin and reads it back from the window's
 * decor-view background, which is where it lands at SDK 35. Six-digit hex, eight-digit hex with
 * alpha first, and a named colour such as red are accepted. Short hex, rgb(), an empty string and
 * null are refused with a message that names the input.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;

import app.lanvora.host.PluginCalls;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SystemBarColor through the bridge, and which colour strings it takes (SDK 35: the background only). */
@RunWith(RobolectricTestRunner.class)
public class SystemBarColorPluginTest {

    @Test
    public void setsTheColourItParsesAndRefusesOthers() {
        PluginCalls web = PluginCalls.open();
        // #336699 has no alpha, so it is applied fully opaque as 0xFF336699.
        assertEquals(0xFF336699, applied(web, "#336699"));
        // Alpha comes first, as Android writes it.
        assertEquals(0x80336699, applied(web, "#80336699"));
        assertEquals(0xFFFF0000, applied(web, "red"));

        // null is passed as well, so its message reads Not a colour: null.
        for (String bad : new String[] { "#fff", "rgb(0, 0, 0)", "", null }) {
            JSObject data = new JSObject();
            data.put("color", bad);
            JSObject answer = web.call("SystemBarColor", "set", data);
            assertEquals("Not a colour: " + bad, answer.getJSObject("error").getString("message"));
        }
        // Refused strings leave the last accepted colour, red, in place.
        assertEquals(0xFFFF0000, background(web));
    }

    /**
     * Sets the colour, asserts that the call succeeded, and returns the background it produced.
     */
    private static int applied(PluginCalls web, String css) {
        JSObject data = new JSObject();
        data.put("color", css);
        assertEquals(true, web.call("SystemBarColor", "set", data).getBool("success"));
        return background(web);
    }

    private static int background(PluginCalls web) {
        // The cast requires the background to be a ColorDrawable.
        return ((ColorDrawable) web.activity().getWindow().getDecorView().getBackground()).getColor();
    }
}
