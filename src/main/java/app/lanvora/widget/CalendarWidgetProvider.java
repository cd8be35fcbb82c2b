/*
 * Builds the calendar widget for each height from the snapshot's visible day. It shows a title and
 * a subtitle with the item count, the chosen sort order and how many rows are cut off. It also
 * holds the list fed by CalendarWidgetService, add, sort and refresh buttons, and the day's quote
 * on taller widgets. A stale snapshot replaces the title and empty text with prompts to open the
 * app and shows no rows. WidgetSort keeps the sort order per widget id, and onDeleted clears it.
 */
package app.lanvora.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Calendar widget: the visible day's items, +Add, sort and refresh buttons. */
public class CalendarWidgetProvider extends ByHeightWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        super.onDeleted(context, widgetIds);
        // Drops the stored sort choice of each deleted widget id.
        WidgetSort.forget(context, widgetIds);
    }

    @Override
    boolean hasList() {
        return true;
    }

    @Override
    RemoteViews build(Context context, int widgetId, JSONObject snapshot, int heightDp) {
        JSONObject day = WidgetDay.visibleDay(snapshot);
        boolean stale = WidgetDay.isStale(snapshot);
        String title = stale
                ? context.getString(R.string.widget_open_app)
                : day.optString("dayLabel", "Today");
        // WidgetSort.effective weighs this widget's pick against the snapshot. The order it
        // returns drives both the rows and the subtitle.
        String order = WidgetSort.effective(WidgetSort.picked(context, widgetId), snapshot);
        // A stale snapshot withholds the list; the empty text prompts to open the app.
        JSONArray rows = stale ? null : WidgetSort.ordered(day, order);
        // count is 0 when the snapshot is stale or the day has no rows. That one value drives
        // list, empty text and subtitle visibility below.
        int count = rows == null ? 0 : rows.length();
        String fallback = stale
                ? staleHint(context)
                : day.optString("emptyHint", "No items for today");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
        WidgetTheme theme = WidgetTheme.from(snapshot);
        applyListPanelTheme(views, theme, true);
        views.setTextViewText(R.id.widget_day_label, title);
        String base = context.getResources().getQuantityString(
                R.plurals.widget_calendar_items, count, count);
        // Name the chosen order, unless it is the date order or the day has no orders.
        String subtitle = "date".equals(order) || !WidgetSort.hasOrders(day)
                ? base
                : base + " \u00b7 " + context.getString(WidgetSort.labelOf(order));
        // The list and the empty text are exclusive: count 0 shows only the empty text, and any
        // other count shows only the list.
        views.setViewVisibility(R.id.widget_list, count == 0 ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_empty, count == 0 ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.widget_empty, fallback);

        bindTaskList(context, views, widgetId, CalendarWidgetService.class);
        PendingIntent open = openRoutePi(context, widgetId, WidgetRequestCodes.HEADER, "/calendar");
        openListChrome(views, open);
        // A stale widget passes no day key to the add route.
        String addTo = stale || day == null ? "" : day.optString("dayKey", "");
        views.setOnClickPendingIntent(R.id.widget_add,
                openRoutePi(context, widgetId, WidgetRequestCodes.ADD, addOnDayRoute(addTo)));
        settingsButton(context, views, widgetId, R.id.widget_sort,
                WidgetSortActivity.class, "widget-sort", WidgetRequestCodes.SORT,
                WidgetTheme.from(snapshot));
        // Refresh reuses the header's PendingIntent, so a tap opens the calendar route, and its
        // description says it opens the app.
        views.setOnClickPendingIntent(R.id.widget_refresh, open);
        views.setContentDescription(R.id.widget_refresh,
                context.getString(R.string.widget_open_app));

        // A stale widget never counts as compact, so it keeps the refresh button and may show a
        // quote even when short.
        boolean compact = !stale && WidgetFit.isShort(heightDp);
        JSONObject quote = compact ? null : quoteForToday(snapshot);
        // Reserved height grows by QUOTE_DP only when a quote will show. The same figure goes to
        // rowsHidden and padWholeRows, so the cut-off count and the padding agree.
        int reserved = WidgetFit.CHROME_DP + (quote == null ? 0 : WidgetFit.QUOTE_DP);
        String more = moreLabel(context, rowsHidden(heightDp, reserved, count));
        // The subtitle also tells how many rows are cut off.
        String subtitleWithMore = more.isEmpty() ? subtitle : subtitle + " \u00b7 " + more;
        // With no rows the subtitle is blanked and hidden, leaving the empty text alone.
        views.setTextViewText(R.id.widget_subtitle, count == 0 ? "" : subtitleWithMore);
        views.setViewVisibility(R.id.widget_subtitle, count == 0 ? View.GONE : View.VISIBLE);
        // Compact widgets hide the refresh button.
        views.setViewVisibility(R.id.widget_refresh, compact ? View.GONE : View.VISIBLE);
        padWholeRows(context, views, heightDp, reserved, count);
        bindQuote(views, quote, WidgetTheme.from(snapshot));
        return views;
    }

    /**
     * The quote keyed to today's day key, or null when there is none or its
     * text is empty.
     */
    static JSONObject quoteForToday(JSONObject snapshot) {
        // Returns the first quote whose dayKey equals WidgetDay.todayKey. If that match has empty
        // text, the result is null and later entries are not tried.
        JSONArray array = snapshot.optJSONArray("quotes");
        if (array == null) {
            return null;
        }
        String today = WidgetDay.todayKey(snapshot);
        for (int i = 0; i < array.length(); i++) {
            JSONObject q = array.optJSONObject(i);
            if (q != null && today.equals(q.optString("dayKey", ""))) {
                return q.optString("text", "").isEmpty() ? null : q;
            }
        }
        return null;
    }

    /** Fills the quote block, or hides every line of it when there is no quote. */
    static void bindQuote(RemoteViews views, JSONObject quote, WidgetTheme theme) {
        // With no quote all three lines are hidden and no colors are set.
        if (quote == null) {
            views.setViewVisibility(R.id.widget_quote_lead, View.GONE);
            views.setViewVisibility(R.id.widget_quote, View.GONE);
            views.setViewVisibility(R.id.widget_quote_by, View.GONE);
            return;
        }
        String leadIn = quote.optString("leadIn", "");
        String by = quote.optString("by", "");
        theme.textColor(views, R.id.widget_quote_lead, WidgetTheme.Role.TEXT_MUTED);
        theme.textColor(views, R.id.widget_quote, WidgetTheme.Role.TEXT);
        theme.textColor(views, R.id.widget_quote_by, WidgetTheme.Role.TEXT_MUTED);
        views.setTextViewText(R.id.widget_quote_lead, leadIn);
        views.setTextViewText(R.id.widget_quote, quote.optString("text", ""));
        views.setTextViewText(R.id.widget_quote_by, by);
        // The lead-in and author lines hide when empty, while the quote text shows whenever a
        // quote is passed.
        views.setViewVisibility(R.id.widget_quote_lead, leadIn.isEmpty() ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_quote, View.VISIBLE);
        views.setViewVisibility(R.id.widget_quote_by, by.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
