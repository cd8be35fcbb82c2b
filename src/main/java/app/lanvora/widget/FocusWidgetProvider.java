/*
 * Builds the focus timer widget from the "focusWidget" object in this widget's snapshot, choosing
 * one of four states: no model, running, paused or idle. The running and paused states come from
 * comparing endsAt with the current time and from checking pausedSec. Each state shows only its
 * own labels and buttons, and each button opens a route read from the model; route falls back to
 * FOCUS_ROUTE when the model's value is not accepted. The week strip is filled only when the
 * widget is tall enough and the model has one entry per day cell.
 */
package app.lanvora.widget;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.ExactAlarms;
import app.lanvora.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-screen widget for the focus (pomodoro) timer. It shows an idle, running or paused
 * state, with start/resume, pause and stop buttons that open app routes, and an optional
 * week strip of focus minutes when the widget is tall enough.
 */
public class FocusWidgetProvider extends ByHeightWidgetProvider {

    /**
     * Target for taps on the header, title, labels and clock, and the fallback for any button
     * route that WidgetDataStore.isAllowedLaunchRoute rejects.
     */
    static final String FOCUS_ROUTE = "/pomodoro";

    /** Minimum widget height at which the week strip is shown. */
    static final int WEEK_MIN_HEIGHT_DP = 150;

    /**
     * DAY_IDS and MIN_IDS are parallel arrays: index i holds the label cell and the minutes cell
     * of the i-th week day. Their length of seven is the exact size the "week" array must have.
     */
    private static final int[] DAY_IDS = {
            R.id.widget_focus_day0, R.id.widget_focus_day1, R.id.widget_focus_day2,
            R.id.widget_focus_day3, R.id.widget_focus_day4, R.id.widget_focus_day5,
            R.id.widget_focus_day6
    };
    private static final int[] MIN_IDS = {
            R.id.widget_focus_min0, R.id.widget_focus_min1, R.id.widget_focus_min2,
            R.id.widget_focus_min3, R.id.widget_focus_min4, R.id.widget_focus_min5,
            R.id.widget_focus_min6
    };

    /** With no focus model for today (or a past snapshot day) only an "open app" message is shown. */
    @Override
    RemoteViews build(Context context, int widgetId, JSONObject ownSnapshot, int availableHeightDp) {
        // A past snapshot day discards the model, so an old timer state is not drawn; the stale
        // marker is added in the no-model branch.
        boolean pastDay = WidgetDay.isSnapshotDayPast(ownSnapshot);
        JSONObject model = (pastDay || ownSnapshot == null)
                ? null : ownSnapshot.optJSONObject("focusWidget");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_focus);
        WidgetTheme theme = WidgetTheme.from(ownSnapshot);
        applyPanelTheme(views, theme, false);
        theme.textColor(views, R.id.widget_focus_clock, WidgetTheme.Role.TEXT);
        int[] actionButtonIds = {
                R.id.widget_focus_start, R.id.widget_focus_pause, R.id.widget_focus_stop
        };
        for (int actionButtonId : actionButtonIds) {
            theme.textColor(views, actionButtonId, WidgetTheme.Role.ACCENT);
        }
        // Every day cell gets its colour even while the strip is hidden, so the cells are already
        // themed when the strip is shown.
        for (int dayIndex = 0; dayIndex < DAY_IDS.length; dayIndex++) {
            theme.textColor(views, DAY_IDS[dayIndex], WidgetTheme.Role.TEXT_MUTED);
            theme.textColor(views, MIN_IDS[dayIndex], WidgetTheme.Role.TEXT);
        }
        int[] rootElements = {
                R.id.widget_header, R.id.widget_title, R.id.widget_day_label,
                R.id.widget_subtitle, R.id.widget_focus_clock
        };
        // All these views share one pending intent with the HEADER request code.
        openThese(views, openRoutePi(context, widgetId, WidgetRequestCodes.HEADER, FOCUS_ROUTE),
                rootElements);
        // Reset the clock on each build: hidden and stopped.
        views.setViewVisibility(R.id.widget_focus_clock, View.GONE);
        views.setChronometer(R.id.widget_focus_clock, SystemClock.elapsedRealtime(), null, false);
        // The subtitle and the week strip start hidden; each state branch below turns on only what
        // it uses.
        views.setViewVisibility(R.id.widget_subtitle, View.GONE);
        views.setViewVisibility(R.id.widget_focus_week, View.GONE);
        if (model == null) {
            views.setTextViewText(R.id.widget_day_label, context.getString(R.string.widget_open_app));
            views.setViewVisibility(R.id.widget_day_label, View.VISIBLE);
            if (pastDay) showStale(context, views);
            views.setViewVisibility(R.id.widget_focus_actions, View.GONE);
            return views;
        }

        String todayMinutes = context.getString(R.string.widget_focus_today,
                model.optString("todayText", ""));
        long now = System.currentTimeMillis();
        long end = model.optLong("endsAt", 0);
        // A missing endsAt defaults to 0, which reads as not running. For example, endsAt = now +
        // 90000 means running with 90 seconds left.
        boolean running = end > now;
        // Paused requires not running and a positive pausedSec; a pausedSec of 0 or no pausedSec
        // at all falls through to the idle state.
        boolean paused = !running && model.has("pausedSec")
                && model.optInt("pausedSec", 0) > 0;
        views.setViewVisibility(R.id.widget_focus_actions, View.VISIBLE);

        String phase = model.optString("phaseText", "");
        if (running) {
            // The live countdown is used only when ExactAlarms.canRingExactly allows it; otherwise
            // a fixed end time is printed.
            if (ExactAlarms.canRingExactly(context)) {
                // The chronometer counts down on its own from the remaining time.
                views.setChronometerCountDown(R.id.widget_focus_clock, true);
                // The chronometer base is measured on the elapsedRealtime clock, so the wall-clock
                // time left (end - now) is added to it. With 90000 ms left, the base lies 90 s
                // ahead and the clock shows 1:30, counting down.
                long base = SystemClock.elapsedRealtime() + (end - now);
                views.setChronometer(R.id.widget_focus_clock, base, null, true);
                views.setViewVisibility(R.id.widget_focus_clock, View.VISIBLE);
                views.setViewVisibility(R.id.widget_day_label,
                        phase.isEmpty() ? View.GONE : View.VISIBLE);
                views.setTextViewText(R.id.widget_day_label, phase);
                views.setViewVisibility(R.id.widget_subtitle, View.VISIBLE);
                views.setTextViewText(R.id.widget_subtitle, todayMinutes);
            } else {
                // Without exact alarms, show the end time instead of a live countdown.
                String endTime = DateFormat.getTimeFormat(context).format(new Date(end));
                views.setViewVisibility(R.id.widget_day_label, View.VISIBLE);
                views.setTextViewText(R.id.widget_day_label, phase.isEmpty()
                        ? context.getString(R.string.widget_focus_until, endTime)
                        : context.getString(R.string.widget_focus_phase_until, phase, endTime));
                views.setViewVisibility(R.id.widget_subtitle, View.VISIBLE);
                views.setTextViewText(R.id.widget_subtitle, todayMinutes);
            }
        } else if (paused) {
            views.setViewVisibility(R.id.widget_day_label, View.VISIBLE);
            views.setTextViewText(R.id.widget_day_label, context.getString(
                    R.string.widget_focus_paused, model.optString("pausedText", "")));
            views.setViewVisibility(R.id.widget_subtitle, View.VISIBLE);
            views.setTextViewText(R.id.widget_subtitle, todayMinutes);
        } else {
            views.setViewVisibility(R.id.widget_day_label, View.VISIBLE);
            views.setTextViewText(R.id.widget_day_label, todayMinutes);
        }

        // Start shows in both the paused and idle states. When paused it uses the resume text and
        // resumeRoute; otherwise it uses the start text and startRoute.
        boolean showStart = !running;
        views.setViewVisibility(R.id.widget_focus_start, showStart ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.widget_focus_start, context.getString(
                paused ? R.string.widget_focus_resume : R.string.widget_focus_start));
        views.setOnClickPendingIntent(R.id.widget_focus_start, openRoutePi(context, widgetId,
                WidgetRequestCodes.FOCUS_START,
                route(model, paused ? "resumeRoute" : "startRoute")));
        // Pause is visible only while running, and stop while running or paused. A click intent is
        // set only on a visible button.
        views.setViewVisibility(R.id.widget_focus_pause, running ? View.VISIBLE : View.GONE);
        if (running) views.setOnClickPendingIntent(R.id.widget_focus_pause,
                openRoutePi(context, widgetId, WidgetRequestCodes.FOCUS_PAUSE,
                        route(model, "pauseRoute")));
        views.setViewVisibility(R.id.widget_focus_stop,
                running || paused ? View.VISIBLE : View.GONE);
        if (running || paused) views.setOnClickPendingIntent(R.id.widget_focus_stop,
                openRoutePi(context, widgetId, WidgetRequestCodes.FOCUS_STOP,
                        route(model, "stopRoute")));

        JSONArray days = model.optJSONArray("week");
        // The strip needs both the height and exactly DAY_IDS.length entries. A non-object entry
        // blanks its two cells instead of hiding the strip.
        if (availableHeightDp >= WEEK_MIN_HEIGHT_DP
                && days != null && days.length() == DAY_IDS.length) {
            views.setViewVisibility(R.id.widget_focus_week, View.VISIBLE);
            for (int dayIndex = 0; dayIndex < DAY_IDS.length; dayIndex++) {
                JSONObject day = days.optJSONObject(dayIndex);
                views.setTextViewText(DAY_IDS[dayIndex], day == null ? "" : day.optString("label", ""));
                views.setTextViewText(MIN_IDS[dayIndex], day == null ? "" : day.optString("text", ""));
            }
        }
        return views;
    }

    /**
     * Returns the model's value for key when it is allowed. A missing key yields "", and that
     * empty value still goes through the same check before the fallback applies.
     */
    private static String route(JSONObject model, String key) {
        String value = model == null ? "" : model.optString(key, "");
        return WidgetDataStore.isAllowedLaunchRoute(value) ? value : FOCUS_ROUTE;
    }

    @Override
    boolean hasList() {
        return false;
    }

    @Override
    boolean appBuildsRows() {
        return true;
    }
}
