package app.lanvora.reminders;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;

/** The web layer's reader of reminder button presses ({@link ReminderActionQueue}). */
@CapacitorPlugin(name = "ReminderActions")
public class ReminderActionsPlugin extends Plugin {

  /**
   * The most recently loaded plugin instance, for presses told outside a plugin call. Set in
   * {@link #load()} and cleared by {@link #handleOnDestroy()} when that same instance goes away.
   */
  private static volatile WeakReference<ReminderActionsPlugin> live = new WeakReference<>(null);

  @Override
  public void load() {
    live = new WeakReference<>(this);
  }

  @Override
  protected void handleOnDestroy() {
    // Clear only when this instance is still the live one, so a newer instance keeps the events.
    if (live.get() == this) {
      live = new WeakReference<>(null);
    }
    super.handleOnDestroy();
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
