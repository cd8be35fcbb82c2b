/*
 * Runs Android speech recognition for a Capacitor web layer. It asks for the microphone permission
 * when needed and reports "result", "error" and "end" events tagged with a session number. The
 * caller supplies that number: `start` with a lower number than the active session is ignored, and
 * `stop` or `abort` with a different number does nothing. Recognizer work and the shared fields
 * are handled on the main thread. Each recognizer gets a `SessionListener` that checks it is still
 * current before emitting, so callbacks from a replaced or released recognizer are dropped.
 */
package app.lanvora.speech;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "SpeechDictation",
    permissions = @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
)
public class SpeechDictationPlugin extends Plugin {
    static final String MICROPHONE = "microphone";

    private SpeechRecognizer recognizer;
    // Latest session number accepted by `startOnMain`; 0 when the caller sends none.
    private int session;
    private boolean acceptResults;
    // True while the recognizer is capturing. It is cleared at end of speech so that `stop` does
    // not call `stopListening` again.
    private boolean listening;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void start(PluginCall ourCall) {
        if (getPermissionState(MICROPHONE) != PermissionState.GRANTED) {
            // Capacitor finds the callback below by this method name after the permission dialog.
            requestPermissionForAlias(MICROPHONE, ourCall, "startWithPermission");
            return;
        }
        begin(ourCall);
    }

    @PermissionCallback
    private void startWithPermission(PluginCall ourCall) {
        if (getPermissionState(MICROPHONE) == PermissionState.GRANTED) begin(ourCall);
        else ourCall.reject("not-allowed");
    }

    @PluginMethod
    public void stop(PluginCall ourCall) {
        // `stopListening` asks the recognizer to finish and still deliver its final results
        // through the listener.
        runOnMain(() -> {
            if (!matchesCall(ourCall)) {
                ourCall.resolve();
                return;
            }
            SpeechRecognizer active = recognizer;
            if (active != null && listening) {
                listening = false;
                active.stopListening();
            }
            ourCall.resolve();
        });
    }

    @PluginMethod
    public void abort(PluginCall ourCall) {
        runOnMain(() -> {
            if (!matchesCall(ourCall)) {
                ourCall.resolve();
                return;
            }
            // "aborted" and "end" are emitted only if something was active, so repeated aborts
            // stay silent.
            if (recognizer != null || listening) {
                emit("error", "aborted");
                emit("end", null);
            }
            releaseRecognizer();
            ourCall.resolve();
        });
    }

    @Override
    protected void handleOnPause() {
        runOnMain(() -> {
            // A pause during capture emits only "end", with no error, and drops any pending
            // result.
            if (!listening) return;
            emit("end", null);
            releaseRecognizer();
        });
    }

    @Override
    protected void handleOnDestroy() {
        runOnMain(this::releaseRecognizer);
    }

    private void begin(PluginCall ourCall) {
        Activity activity = getActivity();
        if (activity == null) {
            ourCall.reject("unavailable");
            return;
        }
        activity.runOnUiThread(() -> startOnMain(ourCall));
    }

    private void startOnMain(PluginCall ourCall) {
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            ourCall.reject("unavailable");
            return;
        }
        int incoming = readInt(ourCall, "session", 0);
        // A stale start is resolved without effect. For example, with session 5 active, a start
        // carrying 4 is ignored, while 6 or 5 replaces the running recognizer. Once nothing is
        // active, any number is accepted.
        if (incoming < session && (acceptResults || recognizer != null)) {
            ourCall.resolve();
            return;
        }
        session = incoming;
        releaseRecognizer();
        SpeechRecognizer next = SpeechRecognizer.createSpeechRecognizer(getContext());
        if (next == null) {
            ourCall.reject("unavailable");
            return;
        }
        recognizer = next;
        // The listener keeps its own session number and recognizer, so callbacks from a replaced
        // recognizer are dropped.
        next.setRecognitionListener(new SessionListener(session));

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // An explicitly empty language leaves the extra unset, so the recognizer uses its own
        // default.
        String language = ourCall.getString("language", "en-US");
        if (language != null && !language.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        Boolean partial = ourCall.getBoolean("partialResults", true);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partial == null || partial);
        int max = readInt(ourCall, "maxResults", 1);
        // Values below 1, such as 0, become 1. Only the first match is ever used.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, max < 1 ? 1 : max);
        intent.putExtra("calling_package", getContext().getPackageName());

        try {
            recognizer.startListening(intent);
            acceptResults = true;
            listening = true;
            ourCall.resolve();
        } catch (SecurityException permissionLost) {
            releaseRecognizer();
            ourCall.reject("not-allowed");
        } catch (Exception couldNotStart) {
            releaseRecognizer();
            ourCall.reject("unavailable");
        }
    }

    // Clears the state first, so callbacks arriving before the posted cancel and destroy fail
    // `current()`. Errors raised by cancel or destroy are ignored. Calling it again with nothing
    // active only resets the flags.
    private void releaseRecognizer() {
        acceptResults = false;
        SpeechRecognizer active = recognizer;
        recognizer = null;
        listening = false;
        if (active == null) return;
        mainHandler.post(() -> {
            try { active.cancel(); } catch (Exception ignored) { }
            try { active.destroy(); } catch (Exception ignored) { }
        });
    }

    // Falls back to running inline on the main thread, or to posting, when there is no activity.
    private void runOnMain(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(action);
        else if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else mainHandler.post(action);
    }

    private void emit(String event, String error) {
        JSObject data = new JSObject();
        // Uses the current session, which equals the listener's bound one whenever a listener
        // emits.
        data.put("session", session);
        if (error != null) data.put("error", error);
        notifyListeners(event, data);
    }

    private void emitTranscript(String transcript, boolean isFinal) {
        JSObject data = new JSObject();
        data.put("session", session);
        data.put("transcript", transcript);
        data.put("isFinal", isFinal);
        notifyListeners("result", data);
    }

    // A call without a numeric session always matches.
    private boolean matchesCall(PluginCall ourCall) {
        Object raw = ourCall.getData().opt("session");
        if (!(raw instanceof Number)) return true;
        return ((Number) raw).intValue() == session;
    }

    private static int readInt(PluginCall ourCall, String key, int fallback) {
        Object value = ourCall.getData().opt(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static String errorCode(int error) {
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) return "not-allowed";
        // No match and speech timeout both mean the user said nothing usable; every other code
        // becomes a generic "error".
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) return "no-speech";
        return "error";
    }

    // Bound to one session number and its own recognizer. finished ensures at most one terminal
    // error-or-result sequence.
    private final class SessionListener implements RecognitionListener {
        private final int boundSession;
        // The recognizer it is set on, which startOnMain has just made the current one.
        private final SpeechRecognizer own = recognizer;
        private boolean finished;

        SessionListener(int boundSession) {
            this.boundSession = boundSession;
        }

        /**
         * All three conditions must hold: results are being accepted, the session has not moved
         * on, and this listener's recognizer has not been replaced.
         */
        private boolean current() {
            return acceptResults && boundSession == session && recognizer == own;
        }

        @Override public void onEndOfSpeech() {
            if (current()) listening = false;
        }

        /**
         * Emits "error" then "end", then releases, so a later `onResults` is ignored.
         */
        @Override public void onError(int error) {
            if (!current() || finished) return;
            finished = true;
            listening = false;
            emit("error", errorCode(error));
            emit("end", null);
            releaseRecognizer();
        }

        @Override public void onResults(Bundle results) {
            deliver(results, true);
        }

        @Override public void onPartialResults(Bundle partialResults) {
            deliver(partialResults, false);
        }

        private void deliver(Bundle results, boolean isFinal) {
            // An empty partial result is skipped silently, while an empty or blank final result
            // ends the session as "no-speech". The transcript is sent trimmed.
            if (!current() || finished || results == null) return;
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches == null || matches.isEmpty()) {
                if (isFinal) finishSilence();
                return;
            }
            String transcript = matches.get(0);
            if (transcript == null || transcript.trim().isEmpty()) {
                if (isFinal) finishSilence();
                return;
            }
            emitTranscript(transcript.trim(), isFinal);
            if (isFinal) {
                finished = true;
                listening = false;
                emit("end", null);
                releaseRecognizer();
            }
        }

        /**
         * Same terminal sequence as `onError`, with the code fixed to "no-speech".
         */
        private void finishSilence() {
            finished = true;
            listening = false;
            emit("error", "no-speech");
            emit("end", null);
            releaseRecognizer();
        }

        @Override public void onReadyForSpeech(Bundle params) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEvent(int eventType, Bundle params) { }
    }
}
