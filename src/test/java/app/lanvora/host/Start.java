/*
 * Starts the app as a home screen would, checks what came up and prints it. It places one
 * home-screen widget, resolves the manifest's MAIN/LAUNCHER intent and builds whatever activity
 * that intent names. Then it reads the Capacitor bridge's WebView, its registered plugins and the
 * widget's view. The printed lines report the state; the assertions pin the launcher activity, the
 * loaded URL, the WebView class, the plugin ids and the redrawn widget.
 */
package app.lanvora.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import app.lanvora.MainActivity;
import app.lanvora.SafeAreaWebView;
import app.lanvora.widget.HomeWidgetProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

import hostkeystore.HostKeyStore;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start: the app started under Robolectric as Android starts it, from the manifest's
 * launcher intent, on a device whose home screen holds one LanvoRa widget; prints what it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the launcher activity as a home screen does; prints and checks what it loaded. */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostKeyStore.install();
        ComponentName home = new ComponentName(app, HomeWidgetProvider.class);
        AppWidgetProviderInfo placed = new AppWidgetProviderInfo();
        placed.provider = home;
        // Widget id 1 is bound to HomeWidgetProvider before the app starts, so a redraw during
        // start has a widget to reach.
        shadowOf(AppWidgetManager.getInstance(app)).putWidgetInfo(1, placed);

        // The home screen resolves the app's MAIN/LAUNCHER intent and starts what it names.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The activity comes from the manifest's resolution of the launcher intent, not from a
        // hard-coded class, so a manifest change shows up here.
        ResolveInfo found = app.getPackageManager().resolveActivity(launcher, 0);
        // The launch intent carries the resolved component and the new-task and reset flags a home
        // screen adds.
        Intent launch = new Intent(launcher)
                .setClassName(found.activityInfo.packageName, found.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // setup takes the activity through create, start and resume, so the bridge and WebView
        // exist afterwards.
        Activity started = Robolectric.buildActivity(
                Class.forName(found.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        Bridge bridge = ((BridgeActivity) started).getBridge();
        WebView view = bridge.getWebView();
        // The bridge keeps its plugins in a private map keyed by plugin id, so it is read by
        // reflection.
        Map<String, PluginHandle> plugins = ReflectionHelpers.getField(bridge, "plugins");
        String url = shadowOf(view).getLastLoadedUrl();
        System.out.println("Started " + started.getClass().getName() + " from the launcher intent");
        System.out.println("Loaded " + url + " in " + view.getClass().getName());
        // A TreeSet prints the plugin ids sorted, so the printed line comes out in the same order
        // on every run.
        System.out.println("Plugins " + new TreeSet<>(plugins.keySet()));
        System.out.println("Widgets redrawn " + (shadowOf(AppWidgetManager.getInstance(app))
                .getViewFor(1) != null ? "HomeWidgetProvider #1" : "none"));

        assertEquals(MainActivity.class, started.getClass());
        // The WebView's last load must be the bridge's own app URL.
        assertEquals(bridge.getAppUrl(), url);
        assertTrue(view instanceof SafeAreaWebView);
        // Each of these twelve ids must be registered, and a missing one fails with its name as
        // the message.
        for (String plugin : new String[] {"PlannerWidget", "SpeechDictation", "DeviceVoice",
                "FileSave", "SystemBarColor", "RunTracking", "ScreenMode", "BiometricVault",
                "RepeatStart", "ReminderActions", "Print", "LocalNotifications"}) {
            assertTrue(plugin, plugins.containsKey(plugin));
        }
        // A view stored for widget 1 shows that the start redrew the placed widget.
        assertNotNull(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1));
    }
}
