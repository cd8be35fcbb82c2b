package app.lanvora.reminders;

import android.content.Intent;
import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;

/**
 * The web layer's reader of reminder button presses ({@link ReminderActionQueue}); also hands
 * each press, which local-notifications delivers to the launcher activity, to
 * {@link ReminderActionReceiver}.
 */
@CapacitorPlugin(name = "ReminderActions")
public class ReminderActionsPlugin extends Plugin {

  /** Saved with the Activity's state, so that a restored Activity can be told from a new one. */
  private static final String RESTORED_KEY = "reminderActions";

  /**
   * The most recently loaded plugin instance, for presses told outside a plugin call. Set in
   * {@link #load()} and cleared by {@link #handleOnDestroy()} when that same instance goes away.
   */
  private static volatile WeakReference<ReminderActionsPlugin> live = new WeakReference<>(null);

  /** True until the first intent of a restored Activity, which is its launch intent again. */
  private boolean restored;

  @Override
  public void load() {
    live = new WeakReference<>(this);
    SavedStateRegistry state = getActivity().getSavedStateRegistry();
    restored = state.consumeRestoredStateForKey(RESTORED_KEY) != null;
    state.registerSavedStateProvider(RESTORED_KEY, Bundle::new);
  }

  @Override
  protected void handleOnDestroy() {
    // Clear only when this instance is still the live one, so a newer instance keeps the events.
    if (live.get() == this) {
      live = new WeakReference<>(null);
    }
    super.handleOnDestroy();
  }

  /**
   * Sends a button press to {@link ReminderActionReceiver}: local-notifications opens the launcher
   * activity with ACTION_MAIN and the extras the receiver reads, and the bridge passes every new
   * intent, the launch intent included, here.
   */
  @Override
  protected void handleOnNewIntent(Intent intent) {
    // A restored Activity's launch intent and an intent launched from history were sent when they
    // first came, so a press reaches the receiver once.
    boolean replay =
        restored || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    restored = false;
    if (replay
        || !Intent.ACTION_MAIN.equals(intent.getAction())
        || !intent.hasExtra("LocalNotificationUserAction")) {
      return;
    }
    // The receiver plans the press and ignores what is not a reminder button, such as a tap.
    getContext().sendBroadcast(
        new Intent(ReminderActionPlan.ACTION)
            .setClass(getContext(), ReminderActionReceiver.class)
            .putExtras(intent));
  }

  /** Tells the web layer that reminder presses wait. No-op without a live bridge. */
  static void notifyPending() {
    ReminderActionsPlugin instance = live.get();
    if (instance == null || instance.getBridge() == null) {
      return;
    }
    // Posted to the main thread, as the receiver may call from any thread.
    instance.getBridge().executeOnMainThread(
        () -> instance.notifyListeners("reminderActionsPending", new JSObject()));
  }

  /** Returns the queued presses, oldest first, as {@code actions}. */
  @PluginMethod
  public void consumePendingActions(PluginCall call) {
    JSObject result = new JSObject();
    result.put("actions", ReminderActionQueue.peek(getContext()));
    call.resolve(result);
  }

  /** Drops the presses the web layer was served ({@code actions}); later presses stay. */
  @PluginMethod
  public void clearPendingActions(PluginCall call) {
    ReminderActionQueue.clearRead(getContext(), call.getArray("actions", null));
    call.resolve();
  }
}
