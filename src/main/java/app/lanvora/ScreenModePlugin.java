/*
 * Reports and changes the activity's full-screen and screen-pinning state for the web layer.
 * fullScreen is the only stored flag: setFullScreen sets it on the main thread, and handleOnResume
 * applies it again. pinned is never stored and is read from ActivityManager each time state()
 * builds a result. A "change" event carrying state() is sent on every resume and every time the
 * window gains focus, so the web side also learns of pinning changes made outside pin and unpin.
 * The listener added in load is removed in handleOnDestroy.
 */
package app.lanvora;

import android.app.ActivityManager;
import android.content.Context;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Screen mode as the web sees it. getState's pinned value is taken from the
 * system's lock-task state instead of whatever a caller last said.
 */
@CapacitorPlugin(name = "ScreenMode")
public class ScreenModePlugin extends Plugin {

    /**
     * This holds what setFullScreen last asked for, and it starts as false. It is not read back
     * from the window.
     */
    private boolean fullScreen;
    private ViewTreeObserver.OnWindowFocusChangeListener focusListener;

    @Override
    public void load() {
        // Only gaining focus sends an event; losing focus is ignored.
        focusListener = hasFocus -> {
            if (hasFocus) notifyListeners("change", state());
        };
        getActivity().getWindow().getDecorView().getViewTreeObserver()
                .addOnWindowFocusChangeListener(focusListener);
    }

    @Override
    protected void handleOnDestroy() {
        // The null check and reset make a second destroy skip the removal.
        if (focusListener != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver()
                    .removeOnWindowFocusChangeListener(focusListener);
            focusListener = null;
        }
        super.handleOnDestroy();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // The bars are hidden again only when full screen was requested. The event that follows is
        // sent in both cases.
        if (fullScreen) applyFullScreen(true);
        notifyListeners("change", state());
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void setFullScreen(PluginCall call) {
        // A missing value counts as off, and Boolean.TRUE.equals also turns a null result into
        // false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getBridge().executeOnMainThread(() -> {
            this.fullScreen = on;
            applyFullScreen(on);
            call.resolve(state());
        });
    }

    @PluginMethod
    public void pin(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            try {
                // Any runtime exception the system throws here becomes a rejection that carries
                // its message.
                getActivity().startLockTask();
                call.resolve(state());
            } catch (RuntimeException e) {
                call.reject("Pinning was refused: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void unpin(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            try {
                getActivity().stopLockTask();
                call.resolve(state());
            } catch (RuntimeException e) {
                call.reject("Unpinning was refused: " + e.getMessage());
            }
        });
    }

    private void applyFullScreen(boolean on) {
        Window window = getActivity().getWindow();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (on) {
            // With this behaviour a swipe from the edge shows the bars for a moment without
            // leaving full screen.
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    private boolean pinned() {
        ActivityManager am =
                (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Both pinned and locked modes count as pinned, and a missing ActivityManager reads as not
        // pinned.
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * The object is built fresh on each call, so pinned reflects the system at that moment.
     */
    private JSObject state() {
        JSObject state = new JSObject();
        state.put("fullScreen", fullScreen);
        state.put("pinned", pinned());
        return state;
    }
}
