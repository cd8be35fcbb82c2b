/*
 * Builds the RemoteViews for the home day-list widget from the app's JSON snapshot and the
 * widget's measured height. build checks the plan lock first; a locked widget gets the reduced
 * layout from lockedViews. Otherwise it reads the visible day and whether the snapshot is stale,
 * themes the panel, and binds the list to HomeWidgetService. It then wires the header, add and
 * refresh taps to app routes. The quote and the fixed chrome height together decide how many whole
 * rows fit, which drives the "more" hint and the row padding.
 */
package app.lanvora.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONObject;

public class HomeWidgetProvider extends ByHeightWidgetProvider {

  @Override boolean appBuildsRows() { return true; }
  @Override boolean hasList() { return true; }

  @Override RemoteViews build(Context ctx, int id, JSONObject data, int heightDp) {
    // The lock check runs before any day or row data is read, so a locked widget never shows
    // tasks.
    if (PlanLock.locked(data, "home")) return lockedViews(ctx, id, data);
    JSONObject day = WidgetDay.visibleDay(data);
    boolean stale = WidgetDay.isStale(data);
    RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_home);
    WidgetTheme t = WidgetTheme.from(data);
    applyListPanelTheme(views, t, true);
    // A stale snapshot or a missing day shows the open-app text rather than an outdated day name;
    // a day without a dayLabel reads "Today".
    views.setTextViewText(R.id.widget_day_label, !stale && day != null
        ? day.optString("dayLabel", "Today") : ctx.getString(R.string.widget_open_app));
    // A null snapshot counts as not skipped.
    boolean skipped = data != null && data.optBoolean("homeSkipped", false);
    // When the day is skipped but the snapshot is stale, the subtitle stays hidden, the same as
    // the normal case.
    if (skipped && !stale) {
      views.setTextViewText(R.id.widget_subtitle, ctx.getString(R.string.widget_home_open_for_sections));
      views.setViewVisibility(R.id.widget_subtitle, View.VISIBLE);
    } else views.setViewVisibility(R.id.widget_subtitle, View.GONE);
    views.setTextViewText(R.id.widget_empty, ctx.getString(R.string.widget_empty));
    views.setViewVisibility(R.id.widget_list, View.VISIBLE);
    views.setViewVisibility(R.id.widget_add, View.VISIBLE);
    bindTaskList(ctx, views, id, HomeWidgetService.class);
    PendingIntent open = openRoutePi(ctx, id, WidgetRequestCodes.HEADER, "/");
    openListChrome(views, open);
    // Stale or missing days pass an empty key, so addOnDayRoute never receives an old day's key.
    String addRoute = stale || day == null ? "" : day.optString("dayKey", "");
    views.setOnClickPendingIntent(R.id.widget_add,
        openRoutePi(ctx, id, WidgetRequestCodes.ADD, addOnDayRoute(addRoute)));
    // Refresh reuses the header intent, so tapping it opens the app at "/".
    views.setOnClickPendingIntent(R.id.widget_refresh, open);
    views.setContentDescription(R.id.widget_refresh, ctx.getString(R.string.widget_open_app));
    // A widget measured shorter than 200dp drops the quote; an unknown size keeps it.
    JSONObject quote = (heightDp > 0 && heightDp < 200) ? null : CalendarWidgetProvider.quoteForToday(data);
    // The count comes from the same home slice the list factory shows, so the hint and the padding
    // match the rows actually drawn.
    int count = TaskListViewsFactory.countOf(TaskListViewsFactory.home(ctx).slice(data));
    // For example, when a quote is shown, QUOTE_DP is added to HOME_CHROME_DP, leaving less height
    // for rows and raising the hidden count.
    int chromeDp = WidgetFit.HOME_CHROME_DP + (quote != null ? WidgetFit.QUOTE_DP : 0);
    // A fresh skipped day shows the subtitle instead of the "more" hint; padding below still runs
    // in every case.
    if (!skipped || stale) showMore(ctx, views, rowsHidden(heightDp, chromeDp, count));
    padWholeRows(ctx, views, heightDp, chromeDp, count);
    // A null quote, either dropped for height or missing from the data, is passed through here as
    // well.
    CalendarWidgetProvider.bindQuote(views, quote, t);
    return views;
  }

  // Locked: show the plus notice and hide the subtitle, add button and quote.
  private static RemoteViews lockedViews(Context ctx, int id, JSONObject data) {
    // Uses the same widget_home layout as build, so the ids hidden below exist in it.
    RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_home);
    WidgetTheme t = WidgetTheme.from(data);
    applyListPanelTheme(views, t, true);
    showListPlusLock(ctx, views, id, R.string.widget_home_plus);
    views.setViewVisibility(R.id.widget_subtitle, View.GONE);
    views.setViewVisibility(R.id.widget_add, View.GONE);
    CalendarWidgetProvider.bindQuote(views, null, t);
    return views;
  }
}
