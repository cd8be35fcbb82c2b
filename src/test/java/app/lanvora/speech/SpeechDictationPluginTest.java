/*
 * Drives the SpeechDictation plugin through the PluginCalls bridge, with a recognition service
 * registered in Robolectric's package manager so a recogniser can be found and created. setUp
 * opens the bridge and subscribes to the result, error and end events before any test sends a
 * call. Each listener id is then read back by event index through the event helper. The first test
 * covers the microphone permission request and session numbering. The second covers stop, abort
 * and recogniser errors, each of which ends its session.
 */
package app.lanvora.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.lanvora.host.PluginCalls;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** SpeechDictation through the bridge, with Robolectric's recogniser as the device's. */
@RunWith(RobolectricTestRunner.class)
public class SpeechDictationPluginTest {

    /**
     * Plugin name used by every listen, send and call in this class.
     */
    private static final String PLUGIN = "SpeechDictation";
    private final Application app = RuntimeEnvironment.getApplication();
    private PluginCalls web;
    /**
     * Listener ids returned by listen; event indexes count per listener across a whole test, so
     * the second test reads ends 1 and 2 and errors 1 after earlier sessions.
     */
    private String results;
    private String errors;
    private String ends;

    @Before
    public void setUp() {
        // An installed recognition service, found through its intent as on a device.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Registering the component alone is not enough; the intent filter below lets a query for
        // the RecognitionService interface find it.
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        web = PluginCalls.open();
        results = web.listen(PLUGIN, "result");
        errors = web.listen(PLUGIN, "error");
        ends = web.listen(PLUGIN, "end");
    }

    @Test
    public void startAsksForTheMicrophoneAndResultsReachTheListenersWithTheSession() {
        // Sent with send rather than call because the answer only comes after the permission
        // dialog is answered; the returned id is read later with web.answer.
        String start = web.send(PLUGIN, "start", session(2));
        ShadowActivity host = shadowOf(web.activity());
        // The permission request is made after the call is sent, so the test polls until the
        // shadow activity has recorded one.
        PluginCalls.waitFor(() -> host.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = host.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
        // The grant is set on the application first, so any permission check made after the result
        // callback also passes, and then the result is delivered to the activity.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        web.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(true, web.answer(start, 0).getBool("success"));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // session(2) carries only a session number, so the en-US language in the recogniser intent
        // comes from the plugin itself.
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // A lower session number while session 2 is live is ignored.
        assertEquals(true, web.call(PLUGIN, "start", session(1)).getBool("success"));
        // The same recogniser instance means session 1 started nothing new, even though the call
        // still reports success.
        assertSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // The partial text has spaces around it; the event below carries "plan the", so
        // transcripts arrive trimmed.
        shadowOf(recognizer).triggerOnPartialResults(matches(" plan the "));
        shadowOf(recognizer).triggerOnResults(matches("plan the week"));
        // Partial results arrive with isFinal false and final results with isFinal true, and both
        // are tagged with the live session number 2.
        assertEquals("{\"session\":2,\"transcript\":\"plan the\",\"isFinal\":false}", event(results, 0));
        assertEquals("{\"session\":2,\"transcript\":\"plan the week\",\"isFinal\":true}", event(results, 1));
        // The final result is followed by an end event for the same session.
        assertEquals("{\"session\":2}", event(ends, 0));
    }

    @Test
    public void stopAbortAndErrorsEndTheSession() {
        // Granting the permission up front lets start run without the dialog, so call can return
        // its answer directly.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Stop ends listening; the last words still come.
        web.call(PLUGIN, "start", session(3));
        // The recogniser is captured before stop so its results can still be triggered afterwards.
        SpeechRecognizer stopped = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(true, web.call(PLUGIN, "stop", session(3)).getBool("success"));
        shadowOf(stopped).triggerOnResults(matches("done"));
        assertEquals("{\"session\":3,\"transcript\":\"done\",\"isFinal\":true}", event(results, 0));

        // Abort ends at once with "aborted".
        web.call(PLUGIN, "start", session(4));
        SpeechRecognizer aborted = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Abort is sent with an empty object and no session number, yet the error and end events
        // below carry session 4.
        web.call(PLUGIN, "abort", new JSObject());
        assertEquals("{\"session\":4,\"error\":\"aborted\"}", event(errors, 0));
        assertEquals("{\"session\":4}", event(ends, 1));
        // The recogniser is destroyed later than the abort call returns, hence the wait.
        PluginCalls.waitFor(() -> shadowOf(aborted).isDestroyed());

        // The recogniser's errors arrive as their codes.
        web.call(PLUGIN, "start", session(5));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // ERROR_NO_MATCH reaches the listeners as the string "no-speech", not as its number.
        assertEquals("{\"session\":5,\"error\":\"no-speech\"}", event(errors, 1));
        assertEquals("{\"session\":5}", event(ends, 2));
    }

    /**
     * Builds the call payload that carries only the session number.
     */
    private static JSObject session(int number) {
        JSObject data = new JSObject();
        data.put("session", number);
        return data;
    }

    /**
     * Builds a result bundle shaped like the recogniser's, with a single candidate string under
     * RESULTS_RECOGNITION.
     */
    private static Bundle matches(String first) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(first)));
        return bundle;
    }

    /**
     * Returns the data payload of the index-th event delivered to listener as JSON text, so the
     * assertions compare exact strings, key order included.
     */
    private String event(String listener, int index) {
        return web.answer(listener, index).getJSObject("data").toString();
    }
}
