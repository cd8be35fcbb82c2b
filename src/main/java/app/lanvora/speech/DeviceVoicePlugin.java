/*
 * Exposes the device's text-to-speech engine to a Capacitor web layer, so it can list voices,
 * speak utterances and stop them. The engine is created lazily on the first call. Actions wait in
 * `waiting` until `onInit` reports success or failure, and after that they run at once. `speak`
 * resolves its call immediately and reports the real outcome later through "start", "end" and
 * "error" events keyed by the caller's id. `stop` bumps the `stops` generation counter, so any
 * `speak` still waiting for init reports "interrupted" instead of playing. The shared flags are
 * guarded by the plugin's monitor.
 */
package app.lanvora.speech;

import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@CapacitorPlugin(name = "DeviceVoice")
public class DeviceVoicePlugin extends Plugin implements TextToSpeech.OnInitListener {
    /**
     * Created on the first `whenInit` call and cleared on destroy. It is only usable while `ready`
     * is true.
     */
    private TextToSpeech tts;
    private boolean ready;
    /**
     * Set when init fails or the plugin is destroyed. From then on `whenInit` runs actions
     * immediately and does not build a new engine, so those actions see `ready` false.
     */
    private boolean failed;
    /**
     * Generation counter for `stop`. `speak` records it and compares it again when its action
     * runs.
     */
    private int stops;
    private final List<Runnable> waiting = new ArrayList<>();

    /**
     * Copies and clears the queue while holding the lock, then runs the actions after releasing
     * it. Actions such as `speak` take the lock themselves, and each action runs exactly once
     * whatever the status.
     */
    @Override
    public void onInit(int status) {
        List<Runnable> pending;
        synchronized (this) {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                tts.setOnUtteranceProgressListener(new Progress());
                ready = true;
            } else {
                failed = true;
            }
            pending = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable action : pending) action.run();
    }

    /**
     * Runs `action` now if init has already settled. Otherwise it queues the action and starts the
     * engine if none exists yet.
     */
    private void whenInit(Runnable action) {
        synchronized (this) {
            if (!ready && !failed) {
                if (tts == null) tts = new TextToSpeech(getContext(), this);
                // Re-checked because `onInit` may already have run on this thread during
                // construction. At that moment `tts` was still unassigned, so it counted as a
                // failure, and queuing the action would leave it never run.
                if (!failed) {
                    waiting.add(action);
                    return;
                }
            }
        }
        action.run();
    }

    @PluginMethod
    public void getVoices(PluginCall ourCall) {
        // Resolves with an empty list when the engine failed or was destroyed, rather than
        // rejecting.
        whenInit(() -> {
            JSArray voices = new JSArray();
            TextToSpeech engine = tts;
            if (ready && engine != null) {
                Set<Voice> found = null;
                Voice defaultVoice = null;
                try {
                    found = engine.getVoices();
                } catch (RuntimeException ignored) {
                    // no enumerable voices
                }
                try {
                    defaultVoice = engine.getDefaultVoice();
                } catch (RuntimeException ignored) {
                    // no default
                }
                List<Voice> ordered = new ArrayList<>();
                if (found != null) {
                    for (Voice voice : found) {
                        if (voice == null || voice.getLocale() == null) continue;
                        Set<String> features = voice.getFeatures();
                        // Voices whose data is not downloaded are skipped.
                        if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                        ordered.add(voice);
                    }
                }
                // Offline voices come first, then higher quality, then name. For example, two
                // local voices of quality 400 and 300 give 300 − 400 = −100, so the 400 voice
                // sorts first.
                Collections.sort(ordered, (a, b) -> {
                    if (a.isNetworkConnectionRequired() != b.isNetworkConnectionRequired()) {
                        return a.isNetworkConnectionRequired() ? 1 : -1;
                    }
                    if (a.getQuality() != b.getQuality()) {
                        return b.getQuality() - a.getQuality();
                    }
                    return a.getName().compareTo(b.getName());
                });
                for (Voice voice : ordered) {
                    JSObject item = new JSObject();
                    item.put("name", voice.getName());
                    item.put("lang", voice.getLocale().toLanguageTag());
                    item.put("localService", !voice.isNetworkConnectionRequired());
                    // The default voice is matched by name, not by identity.
                    item.put("default", defaultVoice != null && defaultVoice.getName().equals(voice.getName()));
                    voices.put(item);
                }
            }
            JSObject result = new JSObject();
            result.put("voices", voices);
            ourCall.resolve(result);
        });
    }

    @PluginMethod
    public void speak(PluginCall ourCall) {
        String id = ourCall.getString("id");
        String text = ourCall.getString("text", "");
        if (id == null) {
            ourCall.reject("id is required");
            return;
        }
        String lang = ourCall.getString("lang");
        String voice = ourCall.getString("voice");
        float rate = ourCall.getFloat("rate", 1f);
        float pitch = ourCall.getFloat("pitch", 1f);
        float volume = ourCall.getFloat("volume", 1f);
        // Resolves before speaking, so errors reach the caller only as "error" events carrying
        // this id.
        ourCall.resolve();
        int generation;
        synchronized (this) {
            generation = stops;
        }
        whenInit(() -> {
            synchronized (this) {
                // A `stop` issued after this call but before init finished makes this utterance
                // report "interrupted".
                if (generation != stops) {
                    emitError(id, "interrupted");
                    return;
                }
                if (!ready || tts == null) {
                    emitError(id, "synthesis-unavailable");
                    return;
                }
                if (!pick(lang, voice)) {
                    emitError(id, "language-unavailable");
                    return;
                }
                // Non-positive rate or pitch falls back to 1. Volume is clamped, so 1.5 becomes 1
                // and −0.2 becomes 0.
                tts.setSpeechRate(rate > 0 ? rate : 1f);
                tts.setPitch(pitch > 0 ? pitch : 1f);
                Bundle params = new Bundle();
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0f, Math.min(1f, volume)));
                // QUEUE_ADD appends to whatever is already playing. The id becomes the utterance
                // id that `Progress` callbacks receive.
                int queued = tts.speak(text, TextToSpeech.QUEUE_ADD, params, id);
                if (queued != TextToSpeech.SUCCESS) {
                    emitError(id, "synthesis-failed");
                }
            }
        });
    }

    /**
     * Tries the named voice first; an exact name match that is already current needs no change. If
     * `setVoice` fails or an exception is thrown, it falls back to the language. A null or empty
     * `lang` means the device locale. The result is false only for missing data or an unsupported
     * language.
     */
    private boolean pick(String lang, String voice) {
        if (voice != null && !voice.isEmpty()) {
            try {
                Voice current = tts.getVoice();
                if (current != null && voice.equals(current.getName())) return true;
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice candidate : voices) {
                        if (candidate != null && voice.equals(candidate.getName())) {
                            if (tts.setVoice(candidate) == TextToSpeech.SUCCESS) return true;
                            break;
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // fall through to language
            }
        }
        Locale locale = (lang == null || lang.isEmpty()) ? Locale.getDefault() : Locale.forLanguageTag(lang);
        int result = tts.setLanguage(locale);
        return result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @PluginMethod
    public void stop(PluginCall ourCall) {
        synchronized (this) {
            stops++;
            // Halts the current utterance and drops the queued ones. The engine then reports each
            // through `onStop`, which emits "interrupted".
            if (ready && tts != null) tts.stop();
        }
        ourCall.resolve();
    }

    private void emit(String event, String id) {
        JSObject data = new JSObject();
        data.put("id", id);
        notifyListeners(event, data);
    }

    private void emitError(String id, String code) {
        JSObject data = new JSObject();
        data.put("id", id);
        data.put("error", code);
        notifyListeners("error", data);
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (this) {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
            // Leaves the plugin permanently failed: later calls resolve with no voices or emit
            // "synthesis-unavailable" instead of re-creating the engine.
            ready = false;
            failed = true;
            waiting.clear();
        }
    }

    /**
     * Forwards engine callbacks as plugin events keyed by utterance id.
     */
    private final class Progress extends UtteranceProgressListener {
        @Override public void onStart(String utteranceId) { emit("start", utteranceId); }
        @Override public void onDone(String utteranceId) { emit("end", utteranceId); }
        @Override public void onError(String utteranceId) { emitError(utteranceId, "synthesis-failed"); }
        @Override public void onError(String utteranceId, int errorCode) {
            // Both network error codes map to "network"; every other code maps to
            // "synthesis-failed".
            emitError(utteranceId, (errorCode == TextToSpeech.ERROR_NETWORK || errorCode == TextToSpeech.ERROR_NETWORK_TIMEOUT) ? "network" : "synthesis-failed");
        }
        @Override public void onStop(String utteranceId, boolean interrupted) { emitError(utteranceId, "interrupted"); }
    }
}
