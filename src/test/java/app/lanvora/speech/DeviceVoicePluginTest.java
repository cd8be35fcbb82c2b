/*
 * Registers four voices and US English with ShadowTextToSpeech, then uses DeviceVoice only through
 * the bridge and its event listeners. A speak issued and stopped before the engine is ready must
 * end in an interrupted error event. getVoices must list only installed voices, local ones first
 * and higher quality first. A later speak must raise start and end events and use QUEUE_ADD, and
 * stop must halt the engine.
 */
package app.lanvora.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import app.lanvora.host.PluginCalls;
import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** DeviceVoice through the bridge, with Robolectric's speech engine as the device's. */
@RunWith(RobolectricTestRunner.class)
public class DeviceVoicePluginTest {

    private static final String PLUGIN = "DeviceVoice";

    @Test
    public void listsInstalledVoicesOfflineFirstSpeaksWithEventsAndStops() {
        // The arguments are name, locale, quality, latency, whether a network is needed, and
        // features; net-best needs a network.
        ShadowTextToSpeech.addVoice(new Voice("net-best", Locale.US, 500, 100, true, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("uk-low", Locale.UK, 300, 100, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("us-high", Locale.US, 400, 100, false, Collections.emptySet()));
        // The not-installed feature keeps this voice out of the list.
        ShadowTextToSpeech.addVoice(new Voice("not-here", Locale.US, 500, 100, false,
                Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        PluginCalls web = PluginCalls.open();
        // Each listener id collects the events of that name; data() reads the n-th one.
        String starts = web.listen(PLUGIN, "start");
        String ends = web.listen(PLUGIN, "end");
        String errors = web.listen(PLUGIN, "error");

        // Asked before the engine is ready: a speak stopped meanwhile comes back interrupted.
        web.call(PLUGIN, "speak", utterance("early", "Too soon"));
        web.call(PLUGIN, "stop", new JSObject());
        String voices = web.send(PLUGIN, "getVoices", new JSObject());
        PluginCalls.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completing init releases the queued work: the interrupted error for "early" and the
        // voice list.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("{\"id\":\"early\",\"error\":\"interrupted\"}", data(web, errors, 0));
        // us-high (400) comes before uk-low (300) by quality, and net-best, though rated 500,
        // comes last for needing a network.
        assertEquals("{\"voices\":["
                + "{\"name\":\"us-high\",\"lang\":\"en-US\",\"localService\":true,\"default\":false},"
                + "{\"name\":\"uk-low\",\"lang\":\"en-GB\",\"localService\":true,\"default\":false},"
                + "{\"name\":\"net-best\",\"lang\":\"en-US\",\"localService\":false,\"default\":false}]}",
                data(web, voices, 0));

        web.call(PLUGIN, "speak", utterance("hello", "Good morning"));
        assertEquals("{\"id\":\"hello\"}", data(web, starts, 0));
        assertEquals("{\"id\":\"hello\"}", data(web, ends, 0));
        assertEquals("Good morning", shadowOf(engine).getLastSpokenText());
        // QUEUE_ADD means a new utterance waits behind any still speaking instead of cutting it
        // off.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine).getQueueMode());

        web.call(PLUGIN, "stop", new JSObject());
        assertTrue(shadowOf(engine).isStopped());
    }

    private static JSObject utterance(String id, String text) {
        JSObject data = new JSObject();
        data.put("id", id);
        data.put("text", text);
        data.put("lang", "en-US");
        return data;
    }

    private static String data(PluginCalls web, String callbackId, int index) {
        // Unwraps the data of the index-th answer on the given callback id as a JSON string.
        return web.answer(callbackId, index).getJSObject("data").toString();
    }
}
