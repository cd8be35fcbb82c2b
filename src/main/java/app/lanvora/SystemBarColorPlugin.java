package app.lanvora;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Colours the status bar, the navigation bar and the window background.
 *
 * The bar colour calls are only made below API 35; the window background is
 * always set.
 */
@CapacitorPlugin(name = "SystemBarColor")
public class SystemBarColorPlugin extends Plugin {

    private Integer lastColor;

    @PluginMethod
    public void set(PluginCall call) {
        String css = call.getString("color");
        int color;
        try {
            // Catching Exception turns any parse failure into a rejection, so nothing is applied.
            color = Color.parseColor(css);
        } catch (Exception e) {
            call.reject("Not a colour: " + css);
            return;
        }
        getBridge().executeOnMainThread(() -> {
            // The colour is remembered before applying, so a configuration change can restore it.
            lastColor = color;
            apply(color);
            call.resolve();
        });
    }

    private void apply(int color) {
        Window window = getActivity().getWindow();
        // From API 35 on, only the window background below is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
        // Shows behind the system bars where the calls above are skipped.
        window.getDecorView().setBackgroundColor(color);
    }

    /**
     * Reapplies the last colour after a configuration change.
     */
    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        Integer color = lastColor;
        // Null means no colour was ever applied, so there is nothing to restore.
        if (color == null) return;
        // Posting to the decor view applies the colour after the change has been handled. It uses
        // the colour captured at this moment.
        getActivity().getWindow().getDecorView().post(() -> apply(color));
    }
}
