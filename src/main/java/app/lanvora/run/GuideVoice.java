/*
 * Speaks guide cues through the device TextToSpeech engine and vibrates once for each non-empty
 * batch. The engine is created on the first say and cues are queued in waiting until onInit
 * reports it ready; on failure, later batches only vibrate. A count of utterances in flight keeps
 * transient ducking audio focus from the first cue spoken until the last one finishes or errors.
 * shutdown releases the engine and focus, and a later say starts a new engine.
 */
package app.lanvora.run;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The guide's native voice: device TTS speaks the cues, with a vibration for each batch. Cues that
 * arrive before TTS is ready wait until it initialises.
 */
final class GuideVoice extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
  /**
   * Vibration pattern in milliseconds: no delay, 250 on, 150 off, 250 on, played once.
   */
  private static final long[] BUZZ = {0, 250, 150, 250};

  private TextToSpeech tts;
  private boolean ready;
  private boolean failed;
  private final List<String> waiting = new ArrayList<>();
  /**
   * Utterances queued but not yet done or errored; guarded by synchronized methods because
   * progress callbacks arrive on the engine's own thread.
   */
  private int talking;
  private final Context context;
  private final AudioManager audio;
  private AudioFocusRequest focus;

  GuideVoice(Context context) {
    this.context = context.getApplicationContext();
    audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
  }

  void say(List<String> cues) {
    if (cues.isEmpty()) {
      return;
    }

    // The buzz comes before the failure check, so a batch still vibrates when speech is
    // unavailable or every cue in it is empty.
    buzz();
    if (failed) {
      return;
    }

    if (tts == null) {
      tts = new TextToSpeech(context, this);
    }
    for (String cue : cues) {
      if (cue == null || cue.isEmpty()) {
        continue;
      }
      if (ready) {
        speak(cue);
      } else {
        waiting.add(cue);
      }
    }
  }

  @Override
  public void onInit(int status) {
    // A failed init drops queued cues, and failed is never cleared, so this instance stays silent
    // afterwards.
    if (status != TextToSpeech.SUCCESS || tts == null) {
      failed = true;
      waiting.clear();
      return;
    }

    int languageResult = tts.setLanguage(Locale.getDefault());
    if (languageResult == TextToSpeech.LANG_MISSING_DATA
        || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
      // Falls back to US English when the default locale has no voice data.
      tts.setLanguage(Locale.US);
    }
    tts.setAudioAttributes(
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    );
    // The listener is set before ready becomes true, so every spoken cue reports back to finished
    // and releases its count.
    tts.setOnUtteranceProgressListener(this);
    ready = true;
    for (String cue : waiting) {
      speak(cue);
    }
    waiting.clear();
  }

  private synchronized void speak(String cue) {
    // Focus is requested only when the first of a run of overlapping cues starts.
    if (talking == 0) {
      takeFocus();
    }
    talking++;
    // QUEUE_ADD keeps cues in order; the unique utterance id is what makes the engine report
    // progress for this cue.
    tts.speak(cue, TextToSpeech.QUEUE_ADD, null, "cue-" + System.nanoTime());
  }

  @Override
  public void onStart(String id) {}

  @Override
  public void onDone(String id) {
    finished();
  }

  @Override
  public void onError(String id) {
    finished();
  }

  private synchronized void finished() {
    // Clamped at 0 so a callback arriving after shutdown reset the count cannot drive it negative.
    talking = Math.max(0, talking - 1);
    if (talking == 0) {
      giveFocusBack();
    }
  }

  /** Asks other audio to duck while cues are spoken. */
  private void takeFocus() {
    if (audio == null) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The request is kept in focus because abandoning on O and later needs the same object.
      focus =
          new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
              .setAudioAttributes(
                  new AudioAttributes.Builder()
                      .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                      .build()
              )
              .build();
      audio.requestAudioFocus(focus);
      return;
    }
    requestFocusLegacy();
  }

  @SuppressWarnings("deprecation")
  private void requestFocusLegacy() {
    audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
  }

  private void giveFocusBack() {
    if (audio == null) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focus != null) {
        audio.abandonAudioFocusRequest(focus);
      }
      focus = null;
      return;
    }
    abandonFocusLegacy();
  }

  @SuppressWarnings("deprecation")
  private void abandonFocusLegacy() {
    audio.abandonAudioFocus(null);
  }

  private void buzz() {
    Vibrator vibrator;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      vibrator = manager == null ? null : manager.getDefaultVibrator();
    } else {
      vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    if (vibrator == null || !vibrator.hasVibrator()) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createWaveform(BUZZ, -1));
    } else {
      vibrate(vibrator);
    }
  }

  @SuppressWarnings("deprecation")
  private void vibrate(Vibrator vibrator) {
    vibrator.vibrate(BUZZ, -1);
  }

  /**
   * tts is set to null and ready cleared, so the next say builds a fresh engine and queues cues
   * until it initialises.
   */
  synchronized void shutdown() {
    if (tts != null) {
      tts.stop();
      tts.shutdown();
      tts = null;
    }
    ready = false;
    waiting.clear();
    talking = 0;
    giveFocusBack();
  }
}
