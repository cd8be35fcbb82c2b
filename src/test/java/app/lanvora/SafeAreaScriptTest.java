/*
 * Checks SafeAreaScript.guard, which recognises the inset script by its exact OPENING prefix. That
 * script is wrapped in a self-calling function whose apply body is the script, along with a
 * documentElement check and a MutationObserver. Any other script, and null, is returned unchanged.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Only the safe-area inset script is wrapped; every other script passes through. */
public class SafeAreaScriptTest {

    @Test
    public void theInsetScriptIsWrappedAsTheBodyOfApply() {
        // OPENING followed by an inset value and the catch that closes it, which is the shape
        // guard looks for.
        String script = SafeAreaScript.OPENING + ", \"24px\");\n} catch (e) {}";
        String guarded = SafeAreaScript.guard(script);
        assertNotEquals(script, guarded);
        assertTrue(guarded.startsWith("(function () {\n  var apply = function () {\n" + script));
        assertTrue(guarded.contains("if (document.documentElement) {"));
        assertTrue(guarded.contains("new MutationObserver("));
    }

    @Test
    public void otherScriptsAndNullPassThrough() {
        String other = "window.Capacitor = {};";
        assertEquals(other, SafeAreaScript.guard(other));
        // The prefix match is exact: another indent is another script.
        String reindented = SafeAreaScript.OPENING.replace("\n  ", "\n    ") + ", \"0px\");";
        assertEquals(reindented, SafeAreaScript.guard(reindented));
        assertNull(SafeAreaScript.guard(null));
    }
}
