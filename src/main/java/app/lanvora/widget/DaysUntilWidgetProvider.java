/*
 * Renders the days-until widget at a given height. It takes the countdown rows of the snapshot's
 * visible day and moves this instance's picked row to the front. On short heights one countdown
 * fills the single view; otherwise as many row slots as fit are filled, up to ROWS. Rows that do
 * not fit are passed to showMore as a count. Each countdown opens its own route when tapped, and
 * deleting an instance forgets its pick.
 */
package app.lanvora.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** The days-until widget: countdown rows. */
public class DaysUntilWidgetProvider extends ByHeightWidgetProvider {
    static final int ROWS = 6;
    /** Rows for a height the launcher could not measure. */
    static final int ROWS_UNKNOWN = 3;
    /**
     * Height outside the rows and height of each row; rowsFor and wordsLinesFor both subtract
     * these, so changing one changes row count and line count together.
     */
    static final int CHROME_DP = 44;
    static final int ROW_DP = 46;
    /** Below this height a single-countdown widget hides its header. */
    static final int HEADING_DP = 90;
    /** Request slot of the single countdown's tap. */
    static final int SINGLE_SLOT = 7;

    // Countdown wording gets WORDS_LINES lines per row, one more per
    // LINE_DP of leftover height per row, up to WORDS_LINES_MAX.
    static final int LINE_DP = 19;
    static final int WORDS_LINES = 2;
    static final int WORDS_LINES_MAX = 4;

    /**
     * Parallel per-slot view ids with ROWS entries each; build indexes all three with the same
     * slot number.
     */
    private static final int[] ROW_IDS = {
            R.id.widget_days_row_0, R.id.widget_days_row_1,
            R.id.widget_days_row_2, R.id.widget_days_row_3,
            R.id.widget_days_row_4, R.id.widget_days_row_5};
    private static final int[] LEAD_IDS = {
            R.id.widget_days_row_0_lead, R.id.widget_days_row_1_lead,
            R.id.widget_days_row_2_lead, R.id.widget_days_row_3_lead,
            R.id.widget_days_row_4_lead, R.id.widget_days_row_5_lead};
    private static final int[] WORDS_IDS = {
            R.id.widget_days_row_0_words, R.id.widget_days_row_1_words,
            R.id.widget_days_row_2_words, R.id.widget_days_row_3_words,
            R.id.widget_days_row_4_words, R.id.widget_days_row_5_words};

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Drops the stored picks of the removed instances so they do not linger in storage.
        DaysUntilPick.forget(context, appWidgetIds);
    }

    /** The countdowns of the visible day, or null without one. */
    static JSONArray items(JSONObject snapshot) {
        JSONObject summary = WidgetDay.visibleDay(snapshot);
        return summary == null ? null : summary.optJSONArray("daysUntil");
    }

    /** Full rows the widget shows at this height. */
    static int rowsFor(int heightDp) {
        // A negative fit means the height was not measured and gives ROWS_UNKNOWN. Any other value
        // is clamped to 1..ROWS, so zero fitting rows still shows one and nine shows six.
        int rows = WidgetFit.fullRows(heightDp, CHROME_DP, ROW_DP);
        return rows < 0 ? ROWS_UNKNOWN : Math.max(1, Math.min(ROWS, rows));
    }

    /** Lines per countdown row at this size: one extra per LINE_DP left over per row. */
    static int wordsLinesFor(int heightDp, int rows) {
        // With 250 dp and 3 rows, spare is 250-44-138=68; 68/3=22 and 22/19=1, so 3 lines. With 2
        // rows, spare is 114 and 57/19=3, so 5 lines, which is capped to 4.
        if (heightDp <= 0 || rows <= 0) return WORDS_LINES;
        int spare = heightDp - CHROME_DP - rows * ROW_DP;
        if (spare <= 0) return WORDS_LINES;
        return Math.min(WORDS_LINES_MAX, WORDS_LINES + (spare / rows) / LINE_DP);
    }

    @Override
    RemoteViews build(Context context, int appWidgetId, JSONObject snapshot, int heightDp) {
        WidgetTheme theme = WidgetTheme.from(snapshot);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_days_until);
        applyPanelTheme(views, theme, false);
        theme.textColor(views, R.id.widget_empty, WidgetTheme.Role.TEXT_MUTED);
        theme.textColor(views, R.id.widget_days_single_lead, WidgetTheme.Role.ACCENT);
        theme.textColor(views, R.id.widget_days_single_words, WidgetTheme.Role.TEXT);
        for (int i = 0; i < ROWS; i++) {
            theme.textColor(views, LEAD_IDS[i], WidgetTheme.Role.ACCENT);
            theme.textColor(views, WORDS_IDS[i], WidgetTheme.Role.TEXT);
        }

        String picked = DaysUntilPick.picked(context, appWidgetId);
        JSONArray items = items(snapshot);
        // Null items means there is no visible day, which shows the stale hint; an empty array
        // shows the plain empty text instead.
        boolean stale = items == null;
        JSONArray ordered = stale ? null : DaysUntilPick.ordered(items, picked);
        int available = ordered == null ? 0 : ordered.length();
        boolean single = WidgetFit.isShort(heightDp);

        views.setViewVisibility(R.id.widget_empty, available == 0 ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.widget_empty, stale
                ? staleHint(context) : context.getString(R.string.widget_days_until_empty));

        views.setViewVisibility(R.id.widget_days_single,
                available > 0 && single ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_days_rows,
                available > 0 && !single ? View.VISIBLE : View.GONE);
        int rows = 0;
        if (available > 0) {
            if (single) {
                JSONObject row = ordered.optJSONObject(0);
                views.setTextViewText(R.id.widget_days_single_lead, row.optString("lead", ""));
                views.setTextViewText(R.id.widget_days_single_words, row.optString("words", ""));
                views.setContentDescription(R.id.widget_days_single, row.optString("label", ""));
                views.setOnClickPendingIntent(R.id.widget_days_single, routePi(
                        context, appWidgetId, SINGLE_SLOT, row));
                rows = 1;
            } else {
                // Limited both by the rows on hand and by what fits in the height.
                rows = Math.min(available, rowsFor(heightDp));
            }
        }
        int wordsLines = single ? WORDS_LINES : wordsLinesFor(heightDp, rows);
        for (int i = 0; i < ROWS; i++) {
            views.setInt(WORDS_IDS[i], "setMaxLines", wordsLines);
            // In single mode every slot stays hidden, since the single view carries the countdown.
            JSONObject row = single || i >= rows ? null : ordered.optJSONObject(i);
            views.setViewVisibility(ROW_IDS[i], row == null ? View.GONE : View.VISIBLE);
            if (row == null) continue;
            views.setTextViewText(LEAD_IDS[i], row.optString("lead", ""));
            views.setTextViewText(WORDS_IDS[i], row.optString("words", ""));
            // Each row speaks its full phrase to accessibility services.
            views.setContentDescription(ROW_IDS[i], row.optString("label", ""));
            // Row taps use request slots 1..ROWS, which keeps each row's PendingIntent distinct
            // from the others and from SINGLE_SLOT.
            int tag = i + 1;
            views.setOnClickPendingIntent(ROW_IDS[i],
                    routePi(context, appWidgetId, tag, row));
        }

        // With 9 rows available and 6 shown, showMore gets 3; single mode passes 0.
        showMore(context, views, single ? 0 : available - rows);
        openThese(views, openRoutePi(context, appWidgetId, WidgetRequestCodes.HEADER, "/calendar"),
                R.id.widget_root, R.id.widget_header, R.id.widget_title,
                R.id.widget_subtitle, R.id.widget_empty, R.id.widget_rest);
        // The rows layout always shows the header; a single countdown shows it only from
        // HEADING_DP up.
        boolean showHeader = !single || heightDp >= HEADING_DP;
        views.setViewVisibility(R.id.widget_header, showHeader ? View.VISIBLE : View.GONE);
        float density = context.getResources().getDisplayMetrics().density;
        if (single) {
            // Single mode trims the vertical padding to 4 dp to leave room for the countdown.
            padDp(views, R.id.widget_root, density, 10, 4, 10, 4);
        } else {
            padDp(views, R.id.widget_root, density, 10, 10, 10, 10);
        }
        return views;
    }

    /** Navigates to the row's route; a disallowed one falls back to the calendar. */
    private static PendingIntent routePi(Context context, int appWidgetId, int tag, JSONObject row) {
        String route = row.optString("route", "");
        // A row route that fails the launch check is replaced, so a tap still opens the calendar.
        if (!WidgetDataStore.isAllowedLaunchRoute(route)) route = "/calendar";
        return openRoutePi(context, appWidgetId, tag, route);
    }

    @Override
    boolean hasList() {
        return false;
    }
}
