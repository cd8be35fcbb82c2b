package app.lanvora.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.lanvora.R;

import org.json.JSONObject;

/**
 * The base of every planner widget: draws each placed widget from the stored snapshot, keeps the
 * rollover alarm armed, and holds what the widgets share: their chrome, taps and lists.
 */
abstract class PlannerWidgetProvider extends AppWidgetProvider {

    /** Pushes one widget's views with {@code manager.updateAppWidget}. */
    abstract void draw(Context context, AppWidgetManager manager, int widgetId, JSONObject snapshot);

    /** Whether the widget shows one collection, at R.id.widget_list. */
    abstract boolean hasList();

    /** Whether the app builds this widget's data only while one is placed, so it hears of it. */
    boolean appBuildsRows() {
        return false;
    }

    /** Whether the widget shows a planner day, which the rollover alarm keeps turning over. */
    boolean hasDay() {
        return true;
    }

    /** Redraws every placed widget of this provider from {@code snapshot}. */
    void redrawEvery(Context context, JSONObject snapshot) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, getClass()));
        if (ids == null || ids.length == 0) return;
        drawAll(context, manager, ids, snapshot);
    }

    /** Draws each of {@code ids}, then has a list widget's rows reload. */
    private void drawAll(Context context, AppWidgetManager manager, int[] ids, JSONObject snapshot) {
        for (int id : ids) draw(context, manager, id, snapshot);
        if (hasList()) manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }

    /** Placement, boot and app updates: draw from the stored snapshot and arm the rollover alarm. */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        drawAll(context, manager, ids, WidgetDataStore.getSnapshot(context));
        WidgetRolloverAlarm.ensureScheduled(context);
    }

    /** A resize changes which build fits, so the widget is drawn again. */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id,
            Bundle options) {
        draw(context, manager, id, WidgetDataStore.getSnapshot(context));
    }

    /** The first widget of this kind is placed. */
    @Override
    public void onEnabled(Context context) {
        if (appBuildsRows()) PlannerWidgetPlugin.emitHomeWidgetsChanged();
    }

    /** The last widget of this kind is gone: the app may stop building its data, the alarm may go. */
    @Override
    public void onDisabled(Context context) {
        if (appBuildsRows()) PlannerWidgetPlugin.emitHomeWidgetsChanged();
        WidgetRolloverAlarm.ensureScheduled(context);
    }

    /** Whether any widget of {@code provider} is on the home screen. */
    static boolean isPlaced(Context context, Class<?> provider) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return false;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
        return ids != null && ids.length > 0;
    }

    /**
     * Opens the app at {@code route}. The intents differ only in their extras, so the request
     * code of the widget's {@code slot} keeps them apart.
     */
    static PendingIntent openRoutePi(Context context, int appWidgetId, int slot, String route) {
        return PendingIntent.getActivity(context, WidgetRequestCodes.of(appWidgetId, slot),
                WidgetDataStore.routeIntent(context, route),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Opens the plans settings, in place of the widget's main tap. */
    static PendingIntent openPlansPi(Context context, int appWidgetId) {
        return openRoutePi(context, appWidgetId, WidgetRequestCodes.HEADER, PlanLock.PLANS_ROUTE);
    }

    /** Sends {@code open} from each of {@code viewIds}; ids a layout lacks are skipped. */
    static void openThese(RemoteViews views, PendingIntent open, int... viewIds) {
        for (int id : viewIds) views.setOnClickPendingIntent(id, open);
    }

    /** A list widget's header, labels, empty text and more label all open {@code open}. */
    static void openListChrome(RemoteViews views, PendingIntent open) {
        openThese(views, open, R.id.widget_header, R.id.widget_title, R.id.widget_day_label,
                R.id.widget_subtitle, R.id.widget_empty, R.id.widget_rest);
    }

    /** The compose route, on {@code dayKey} when there is one. */
    static String addOnDayRoute(String dayKey) {
        return dayKey == null || dayKey.isEmpty()
                ? "/inbox?compose=1" : "/inbox?compose=1&date=" + dayKey;
    }

    /** Binds widget_list to {@code service}'s rows, widget_empty as its empty view. */
    static void bindTaskList(Context context, RemoteViews views, int appWidgetId,
            Class<? extends RemoteViewsService> service) {
        bindTaskList(context, views, appWidgetId, new Intent(context, service),
                R.id.widget_list, R.id.widget_empty, WidgetRequestCodes.HEADER);
    }

    /**
     * Binds {@code listId} to the rows {@code serviceIntent} serves for this widget, and its rows'
     * taps to one broadcast template that their fill-ins complete: a check's task, or a row's
     * route.
     */
    static void bindTaskList(Context context, RemoteViews views, int appWidgetId,
            Intent serviceIntent, int listId, int emptyId, int slot) {
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intents equal but for their extras share one factory: the data keeps widgets and lists
        // apart.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(listId, serviceIntent);
        views.setEmptyView(listId, emptyId);
        Intent template = new Intent(context, WidgetActionReceiver.class)
                .setAction(WidgetDataStore.ACTION_COMPLETE);
        // The fill-ins' extras are merged only into a mutable template.
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        views.setPendingIntentTemplate(listId, PendingIntent.getBroadcast(context,
                WidgetRequestCodes.of(appWidgetId, slot), template,
                PendingIntent.FLAG_UPDATE_CURRENT | mutable));
    }

    /** The button that opens this widget's settings dialog, tinted like the other icons. */
    static void settingsButton(Context context, RemoteViews views, int appWidgetId, int buttonId,
            Class<? extends WidgetSettingsActivity> activity, String tag, int slot,
            WidgetTheme theme) {
        Intent intent = new Intent(context, activity)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // A data per widget keeps one widget's dialog from reusing another's intent.
                .setData(Uri.parse(tag + "://" + appWidgetId))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(buttonId, PendingIntent.getActivity(context,
                WidgetRequestCodes.of(appWidgetId, slot), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        theme.tint(views, buttonId, WidgetTheme.Role.TEXT_MUTED);
    }

    /**
     * Paints the panel every layout shares: its fill and outline, title, day label and subtitle.
     * A panel that is not {@code opaque} lets a little of the wallpaper through.
     */
    static void applyPanelTheme(RemoteViews views, WidgetTheme theme, boolean opaque) {
        theme.tint(views, R.id.widget_bg_fill, WidgetTheme.Role.BG);
        views.setInt(R.id.widget_bg_fill, "setImageAlpha", opaque ? 255 : 230);
        theme.tint(views, R.id.widget_bg_stroke, WidgetTheme.Role.BORDER);
        theme.textColor(views, R.id.widget_title, WidgetTheme.Role.ACCENT);
        theme.textColor(views, R.id.widget_day_label, WidgetTheme.Role.TEXT);
        theme.textColor(views, R.id.widget_subtitle, WidgetTheme.Role.TEXT_MUTED);
    }

    /** The panel, plus a list widget's empty text, more label and its add and open icons. */
    static void applyListPanelTheme(RemoteViews views, WidgetTheme theme, boolean opaque) {
        applyPanelTheme(views, theme, opaque);
        theme.textColor(views, R.id.widget_empty, WidgetTheme.Role.TEXT_MUTED);
        theme.textColor(views, R.id.widget_rest, WidgetTheme.Role.TEXT_MUTED);
        theme.tint(views, R.id.widget_add, WidgetTheme.Role.ACCENT);
        theme.tint(views, R.id.widget_refresh, WidgetTheme.Role.TEXT_MUTED);
    }

    /** What a widget says when its snapshot is of a past day. */
    static String staleHint(Context context) {
        return context.getString(R.string.widget_stale_refresh);
    }

    /** A card widget's stale state: the stale hint, and a prompt to open the app below it. */
    static void showStale(Context context, RemoteViews views) {
        showOpenApp(context, views, R.string.widget_stale_refresh);
    }

    /** A card widget with nothing to show: {@code messageRes}, and a prompt to open the app. */
    static void showOpenApp(Context context, RemoteViews views, int messageRes) {
        views.setTextViewText(R.id.widget_day_label, context.getString(messageRes));
        views.setTextViewText(R.id.widget_subtitle, context.getString(R.string.widget_open_app));
        views.setViewVisibility(R.id.widget_day_label, View.VISIBLE);
        views.setViewVisibility(R.id.widget_subtitle, View.VISIBLE);
    }

    /**
     * A list widget whose feature is not in the user's plan: the Plus notice in place of the
     * list, and every tap to the plans settings.
     */
    static void showListPlusLock(Context context, RemoteViews views, int appWidgetId,
            int messageRes) {
        views.setTextViewText(R.id.widget_day_label, context.getString(R.string.widget_part_of_plus));
        views.setViewVisibility(R.id.widget_list, View.GONE);
        views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
        views.setTextViewText(R.id.widget_empty, context.getString(messageRes));
        PendingIntent plans = openPlansPi(context, appWidgetId);
        openListChrome(views, plans);
        views.setOnClickPendingIntent(R.id.widget_refresh, plans);
        views.setContentDescription(R.id.widget_refresh, context.getString(R.string.widget_see_plans));
        showMore(context, views, 0);
    }

    /** "+N more" for {@code hidden} rows, or "" when none is hidden. */
    static String moreLabel(Context context, int hidden) {
        return hidden <= 0 ? ""
                : context.getResources().getQuantityString(R.plurals.widget_more, hidden, hidden);
    }

    /** Shows the more label under the list while rows are hidden. */
    static void showMore(Context context, RemoteViews views, int hidden) {
        views.setTextViewText(R.id.widget_rest, moreLabel(context, hidden));
        views.setViewVisibility(R.id.widget_rest, hidden > 0 ? View.VISIBLE : View.GONE);
    }

    /** Rows of {@code count} that do not fit under {@code chromeDp}; 0 for an unknown height. */
    static int rowsHidden(int heightDp, int chromeDp, int count) {
        return rowsHidden(heightDp, chromeDp, count, WidgetFit.ROW_DP);
    }

    /** As {@link #rowsHidden(int, int, int)}, for rows {@code rowDp} high. */
    static int rowsHidden(int heightDp, int chromeDp, int count, int rowDp) {
        return WidgetFit.hiddenCount(count, WidgetFit.fullRows(heightDp, chromeDp, rowDp));
    }

    /** Pads the list's bottom so it ends on a whole row, or on a peek of the next one. */
    static void padWholeRows(Context context, RemoteViews views, int heightDp, int chromeDp,
            int count) {
        padWholeRows(context, views, heightDp, chromeDp, count, WidgetFit.ROW_DP);
    }

    /** As {@link #padWholeRows(Context, RemoteViews, int, int, int)}, for rows {@code rowDp} high. */
    static void padWholeRows(Context context, RemoteViews views, int heightDp, int chromeDp,
            int count, int rowDp) {
        float density = context.getResources().getDisplayMetrics().density;
        padDp(views, R.id.widget_list, density, 0, 0, 0,
                WidgetFit.listPaddingDp(heightDp, chromeDp, rowDp, count));
    }

    /** Sets {@code viewId}'s padding, given in dp, at {@code density}. */
    static void padDp(RemoteViews views, int viewId, float density, int l, int t, int r, int b) {
        views.setViewPadding(viewId, Math.round(l * density), Math.round(t * density),
                Math.round(r * density), Math.round(b * density));
    }

    /** The short form of a card under 120dp: no title line, and a tighter frame. */
    static void applyShortCard(Context context, RemoteViews views, boolean isShort) {
        views.setViewVisibility(R.id.widget_title, isShort ? View.GONE : View.VISIBLE);
        float density = context.getResources().getDisplayMetrics().density;
        padDp(views, R.id.widget_root, density, 10, isShort ? 4 : 10, 10, isShort ? 4 : 10);
    }
}
