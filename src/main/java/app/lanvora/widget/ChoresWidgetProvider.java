/*
 * Builds the chores widget on the shared home layout. The household name serves as the day label,
 * ChoresWidgetService supplies the rows, and the header and add button both open the chores route.
 * The cut-off label and the row padding use a count taken from the same
 * TaskListViewsFactory.chores slice the service shows.
 */
package app.lanvora.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONObject;

/** Chores widget: the household's open chores, per person. */
public class ChoresWidgetProvider extends ByHeightWidgetProvider {

    @Override
    boolean hasList() {
        return true;
    }

    @Override
    boolean appBuildsRows() {
        return true;
    }

    @Override
    RemoteViews build(Context context, int widgetId, JSONObject snapshot, int heightDp) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_home);
        WidgetTheme theme = WidgetTheme.from(snapshot);
        applyListPanelTheme(views, theme, true);
        views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_chores_title));
        // A null snapshot or a missing chores block leaves the name empty, which hides the day
        // label.
        JSONObject chores = snapshot == null ? null : snapshot.optJSONObject("chores");
        String household = chores == null ? "" : chores.optString("householdName", "");
        views.setTextViewText(R.id.widget_day_label, household);
        views.setViewVisibility(R.id.widget_day_label,
                household.isEmpty() ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_subtitle, View.GONE);
        views.setTextViewText(R.id.widget_empty,
                context.getString(R.string.widget_empty));
        bindTaskList(context, views, widgetId, ChoresWidgetService.class);
        openListChrome(views,
                openRoutePi(context, widgetId, WidgetRequestCodes.HEADER, "/household/chores"));
        views.setOnClickPendingIntent(R.id.widget_add,
                openRoutePi(context, widgetId, WidgetRequestCodes.ADD, "/household/chores"));
        views.setContentDescription(R.id.widget_add,
                context.getString(R.string.widget_chores_add));
        // This widget has no refresh button, and bindQuote with null hides the whole quote block.
        views.setViewVisibility(R.id.widget_refresh, View.GONE);
        CalendarWidgetProvider.bindQuote(views, null, theme);
        // Counting rows from the chores factory's slice keeps this number in step with the list
        // the service draws.
        int rows = TaskListViewsFactory.countOf(
                TaskListViewsFactory.chores(context).slice(snapshot));
        showMore(context, views,
                rowsHidden(heightDp, WidgetFit.HOME_CHROME_DP, rows));
        padWholeRows(context, views, heightDp, WidgetFit.HOME_CHROME_DP, rows);
        return views;
    }
}
