/*
 * Builds the assistant widget for each height ByHeightWidgetProvider asks for. When the plan lock
 * applies, only two message lines show, and every tap opens the plans screen. Otherwise the widget
 * shows a themed input box and a mic button, plus two suggested questions on taller widgets. Each
 * control opens its own assistant route through openRoutePi under its own request code.
 */
package app.lanvora.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONObject;

/**
 * One-tap entry into the assistant: type, listen, or ask about the day or
 * the week. Every route goes through openRoutePi.
 */
public class AssistantWidgetProvider extends ByHeightWidgetProvider {

    /**
     * The start value picks how the assistant screen opens. The four routes pair with the HEADER,
     * MIC, ASK_DAY and ASK_WEEK request codes used below.
     */
    static final String TYPE_ROUTE = "/assistant?start=type";
    static final String LISTEN_ROUTE = "/assistant?start=listen";
    static final String DAY_ROUTE = "/assistant?start=day";
    static final String WEEK_ROUTE = "/assistant?start=week";

    @Override
    RemoteViews build(Context context, int widgetId, JSONObject snapshot, int heightDp) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_assistant);
        WidgetTheme theme = WidgetTheme.from(snapshot);
        applyPanelTheme(views, theme, false);

        // The lock flips the message lines and the input box as a pair, so one state never leaves
        // the other's views showing.
        boolean locked = PlanLock.locked(snapshot, "assistant");
        views.setViewVisibility(R.id.widget_day_label, locked ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_subtitle, locked ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_box, locked ? View.GONE : View.VISIBLE);
        if (locked) {
            views.setViewVisibility(R.id.widget_asks, View.GONE);
            views.setTextViewText(R.id.widget_day_label, context.getString(R.string.widget_part_of_plus));
            views.setTextViewText(R.id.widget_subtitle, context.getString(R.string.widget_assistant_plus));
            // Locked, every tap, including one on the root, opens the plans screen. The early
            // return skips all the box and question bindings.
            openThese(views, openPlansPi(context, widgetId),
                    R.id.widget_root, R.id.widget_title, R.id.widget_day_label, R.id.widget_subtitle);
            return views;
        }

        theme.tint(views, R.id.widget_box_fill, WidgetTheme.Role.SURFACE);
        theme.textColor(views, R.id.widget_box_hint, WidgetTheme.Role.TEXT_MUTED);
        theme.tint(views, R.id.widget_mic, WidgetTheme.Role.ACCENT);
        // Root, title, box and hint all share one PendingIntent for the typing route. The mic gets
        // its own request code and the listening route.
        openThese(views, openRoutePi(context, widgetId, WidgetRequestCodes.HEADER, TYPE_ROUTE),
                R.id.widget_root, R.id.widget_title, R.id.widget_box, R.id.widget_box_hint);
        views.setOnClickPendingIntent(R.id.widget_mic,
                openRoutePi(context, widgetId, WidgetRequestCodes.MIC, LISTEN_ROUTE));

        // Short widgets hide the suggested questions.
        boolean compact = WidgetFit.isShort(heightDp);
        // The question colors and taps below are set even when compact. They only take effect once
        // the row is visible.
        views.setViewVisibility(R.id.widget_asks, compact ? View.GONE : View.VISIBLE);
        theme.tint(views, R.id.widget_ask_day_fill, WidgetTheme.Role.SURFACE);
        theme.tint(views, R.id.widget_ask_week_fill, WidgetTheme.Role.SURFACE);
        theme.textColor(views, R.id.widget_ask_day, WidgetTheme.Role.TEXT);
        theme.textColor(views, R.id.widget_ask_week, WidgetTheme.Role.TEXT);
        views.setOnClickPendingIntent(R.id.widget_ask_day,
                openRoutePi(context, widgetId, WidgetRequestCodes.ASK_DAY, DAY_ROUTE));
        views.setOnClickPendingIntent(R.id.widget_ask_week,
                openRoutePi(context, widgetId, WidgetRequestCodes.ASK_WEEK, WEEK_ROUTE));
        return views;
    }

    /**
     * This widget has neither a task list nor a day view, unlike the calendar widget.
     */
    @Override
    boolean hasList() {
        return false;
    }

    @Override
    boolean hasDay() {
        return false;
    }
}
