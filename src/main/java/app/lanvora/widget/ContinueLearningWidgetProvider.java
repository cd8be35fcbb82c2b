/*
 * Builds the continue-learning widget for each height from the snapshot's continueLearning block.
 * Three cases are checked in turn. A snapshot from a past day shows the stale view and opens home.
 * A missing block or empty lesson title shows the empty text and opens the course list. Otherwise
 * the lesson title, a course, lessons and streak subtitle and the block's allowed route are used.
 * The height then sets the line limits, whether the subtitle shows and the header padding.
 */
package app.lanvora.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONObject;

/** The lesson to continue, and its course progress. */
public class ContinueLearningWidgetProvider extends ByHeightWidgetProvider {

    /** Where the tap goes when there is nothing to continue. */
    static final String ALL_COURSES_ROUTE = "/learning/all";

    @Override
    RemoteViews build(Context context, int widgetId, JSONObject snapshot, int heightDp) {
        // A block from a past snapshot day is not shown.
        boolean stale = WidgetDay.isSnapshotDayPast(snapshot);
        JSONObject block = stale ? null : snapshot.optJSONObject("continueLearning");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_continue);
        applyPanelTheme(views, WidgetTheme.from(snapshot), false);
        // The course list is the default tap target; only the stale and filled branches change it.
        String route = "/learning/all";
        if (stale) {
            showStale(context, views);
            route = "/";
        } else if (block == null || block.optString("lessonTitle", "").isEmpty()) {
            // Nothing in progress: the tap opens the course list.
            views.setTextViewText(R.id.widget_day_label,
                    context.getString(R.string.widget_continue_empty));
            views.setViewVisibility(R.id.widget_subtitle, View.GONE);
        } else {
            views.setTextViewText(R.id.widget_day_label, block.optString("lessonTitle", ""));
            // For example, a course title with lessonsDone 3 and streak 0 gives the course, a
            // middle dot and the plural for 3 lessons. A streak of 2 adds a middle dot and the
            // plural for 2 days.
            int done = block.optInt("lessonsDone", 0);
            int streak = block.optInt("streak", 0);
            String course = block.optString("courseTitle", "");
            StringBuilder subtitle = new StringBuilder();
            if (!course.isEmpty()) {
                subtitle.append(course).append(" \u00b7 ");
            }
            subtitle.append(context.getResources().getQuantityString(
                    R.plurals.widget_continue_lessons_done, done, done));
            if (streak > 0) {
                subtitle.append(" \u00b7 ").append(context.getResources().getQuantityString(
                        R.plurals.widget_continue_days, streak, streak));
            }
            views.setViewVisibility(R.id.widget_subtitle, View.VISIBLE);
            views.setTextViewText(R.id.widget_subtitle, subtitle.toString());

            String asked = block.optString("route", "");
            // An empty or disallowed route opens home instead.
            route = asked.isEmpty() || !WidgetDataStore.isAllowedLaunchRoute(asked)
                    ? "/"
                    : asked;
        }
        openThese(views, openRoutePi(context, widgetId, WidgetRequestCodes.HEADER, route),
                R.id.widget_header, R.id.widget_title, R.id.widget_day_label, R.id.widget_subtitle);

        // Short widgets show one line for the lesson and no subtitle.
        boolean compact = WidgetFit.isShort(heightDp);
        views.setViewVisibility(R.id.widget_title, View.VISIBLE);
        // Compact cuts the lesson title to one line and hides the subtitle, but a stale widget
        // keeps two lines and its subtitle even when short.
        views.setInt(R.id.widget_day_label, "setMaxLines", !stale && compact ? 1 : 2);
        views.setInt(R.id.widget_subtitle, "setMaxLines", 2);
        if (!stale && compact) {
            views.setViewVisibility(R.id.widget_subtitle, View.GONE);
        }
        // Header padding is given in dp and scaled by the display density: 10 by 4 dp when
        // compact, 12 by 8 otherwise.
        float density = context.getResources().getDisplayMetrics().density;
        if (compact) {
            padDp(views, R.id.widget_header, density, 10, 4, 10, 4);
        } else {
            padDp(views, R.id.widget_header, density, 12, 8, 12, 8);
        }
        return views;
    }

    @Override
    boolean hasList() {
        return false;
    }
}
