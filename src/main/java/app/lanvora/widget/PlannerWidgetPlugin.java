package app.lanvora.widget;

import android.content.Context;
import android.util.Base64;

import app.lanvora.files.FileBytes;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between the app and its home-screen widgets: snapshot updates,
 * queued widget actions, launch routes and shared content.
 */
@CapacitorPlugin(name = "PlannerWidget")
public class PlannerWidgetPlugin extends Plugin {

    /**
     * The most recently loaded plugin instance, for events raised outside a plugin
     * call. Set in {@link #load()} and cleared by {@link #handleOnDestroy()} when
     * that same instance goes away.
     */
    private static volatile WeakReference<PlannerWidgetPlugin> live = new WeakReference<>(null);

    @Override
    public void load() {
        // The most recently loaded instance replaces any earlier one.
        live = new WeakReference<>(this);
    }

    @Override
    protected void handleOnDestroy() {
        // Clear only when this instance is still the live one, so a newer instance loaded in the
        // meantime keeps receiving events.
        if (live.get() == this) live = new WeakReference<>(null);
        super.handleOnDestroy();
    }

    /** Tell the web layer the placed home widgets changed. No-op without a live bridge. */
    static void emitHomeWidgetsChanged() {
        PlannerWidgetPlugin instance = live.get();
        // Returns quietly when no instance is loaded, it was destroyed or collected, or it has no
        // bridge.
        if (instance == null || instance.getBridge() == null) return;
        // Listeners are notified on the main thread, because this method can be called from any
        // thread.
        instance.getBridge().executeOnMainThread(
            () -> instance.notifyListeners("homeWidgetsChanged", new JSObject())
        );
    }

    /** Replace the widget snapshot and redraw every placed widget. */
    @PluginMethod
    public void updateSnapshot(PluginCall call) {
        String json = call.getString("snapshotJson", "");
        // A null value is stored as an empty string.
        if (json == null) json = "";

        WidgetDataStore.setSnapshotJson(getContext(), json);
        WidgetRefresh.refreshAll(getContext());
        call.resolve();
    }

    /** Return the actions the widgets have queued. */
    @PluginMethod
    public void consumePendingActions(PluginCall call) {
        JSONArray stored = WidgetDataStore.getPendingActions(getContext());
        JSObject result = new JSObject();
        JSArray actions = new JSArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject entry = stored.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (entry == null) continue;
            // Entries without a type are reported as "complete". The put cannot fail for a string
            // key and value, so the catch only satisfies the checked exception.
            if (!entry.has("type")) { // untyped actions are completions
                try { entry.put("type", "complete"); } catch (JSONException expected) {}
            }
            actions.put(entry);
        }
        result.put("actions", actions);
        call.resolve(result);
    }

    /**
     * Drop the queued actions the app names, or all of them when it names none,
     * then redraw the widgets once.
     */
    @PluginMethod
    public void clearPendingActions(PluginCall call) {
        JSArray read = call.getArray("actions", null);
        // Only a missing array clears everything. An empty array takes the selective path.
        if (read == null) {
            WidgetDataStore.clearPendingActions(getContext());
        } else {
            WidgetDataStore.clearPendingActions(getContext(), read);
        }
        WidgetRefresh.refreshWidgets(getContext());
        call.resolve();
    }

    /** Which widget families sit on the home screen, and the task views placed widgets picked. */
    @PluginMethod
    public void placedWidgets(PluginCall call) {
        try {
            Context context = getContext();
            JSObject result = new JSObject();
            result.put("home", PlannerWidgetProvider.isPlaced(context, HomeWidgetProvider.class));
            result.put("chores", PlannerWidgetProvider.isPlaced(context, ChoresWidgetProvider.class));
            result.put("done", PlannerWidgetProvider.isPlaced(context, DoneWidgetProvider.class));
            result.put("month", PlannerWidgetProvider.isPlaced(context, MonthWidgetProvider.class));
            JSArray picked = new JSArray();
            for (String id : WidgetTaskView.pickedByPlaced(getContext())) picked.put(id);
            result.put("taskViews", picked);
            result.put("focus", PlannerWidgetProvider.isPlaced(context, FocusWidgetProvider.class));
            call.resolve(result);
        } catch (RuntimeException cause) {
            call.reject("Could not read the placed widgets", cause);
        }
    }

    /** The in-app route a widget tap left for the app, or an empty string. */
    @PluginMethod
    public void consumeLaunchRoute(PluginCall call) {
        String route = WidgetDataStore.consumeLaunchRoute(getContext());
        JSObject result = new JSObject();
        // A missing route is sent as an empty string, so the result always holds a string.
        result.put("route", route != null ? route : "");
        call.resolve(result);
    }

    /** Read and clear the spoken-today mark: {@code at}, or 0 when none is set. */
    @PluginMethod
    public void consumeSpokenToday(PluginCall call) {
        JSObject result = new JSObject();
        result.put("at", WidgetDataStore.consumeSpokenToday(getContext()));
        call.resolve(result);
    }

    /**
     * Take the oldest queued share, or an empty object. An attachment's file comes along
     * Base64-encoded, as the web layer cannot read the app's cache.
     */
    @PluginMethod
    public void consumePendingShare(PluginCall call) {
        try {
            JSObject result = JSObject.fromJSONObject(WidgetDataStore.consumePendingShare(getContext()));
            String path = result.optString("attachmentPath", "");
            if (!path.isEmpty()) {
                try {
                    result.put("attachmentBase64",
                            Base64.encodeToString(FileBytes.read(new File(path)), Base64.NO_WRAP));
                } catch (IOException cause) {
                    // The share is already taken from the queue: report it as a failed copy.
                    result.put("rejection", "failed");
                }
            }
            call.resolve(result);
        } catch (JSONException cause) {
            call.reject("Could not read the pending share", cause);
        }
    }

    /** Tell the web layer a share was queued; callable from any thread. No-op without a live bridge. */
    public static void emitShareQueued() {
        PlannerWidgetPlugin instance = live.get();
        if (instance != null) instance.emitShareReceived();
    }

    /** Tell the web layer a share waits in {@link #consumePendingShare}. */
    public void emitShareReceived() {
        if (getBridge() == null) return;
        // Posted to the main thread, as emitHomeWidgetsChanged does.
        getBridge().executeOnMainThread(() -> notifyListeners("shareReceived", new JSObject()));
    }
}
