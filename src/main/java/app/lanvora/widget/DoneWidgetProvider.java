package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Done widget: a thin bar chart of completions per day, today last,
 * read from the snapshot's doneByDay; optimistic ticks bump the matching
 * bucket through countTick.
 */
public class DoneWidgetProvider extends PlannerWidgetProvider {
    static final String HISTORY_ROUTE = "/completed";
    static final int WEEK = 7;
    static final int MONTH = 30;
    /** At or above this width the monthly chart replaces the weekly one. */
    static final int WIDE_DP = 280;
    private static final int TEXT_DP = 52;
    private static final int DEFAULT_BARS_DP = 56;
    /** A zero-count day still reads as a day. */
    private static final int ZERO_BAR_PX = 2;

    @Override
    void draw(Context context, AppWidgetManager manager, int appWidgetId, JSONObject snapshot) {
        updateAppWidget(context, manager, appWidgetId, snapshot);
    }

    /** Renders one widget instance, with the width matching each height variant. */
    static void updateAppWidget(Context context, AppWidgetManager manager,
                                int appWidgetId, JSONObject snapshot) {
        int minWidth = 0;
        int maxWidth = 0;
        int minHeight = 0;
        int maxHeight = 0;
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        if (options != null) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        }
        // Variants at least this tall are drawn at the portrait (min) width, shorter ones at the
        // landscape (max) width. A zero height from the options sends every variant to the
        // portrait width.
        int orientationHeight = Math.max(minHeight, maxHeight);
        int portraitWidth = minWidth;
        int landscapeWidth = maxWidth;
        manager.updateAppWidget(appWidgetId, WidgetDay.byHeight(context, appWidgetId,
                height -> build(context, appWidgetId, snapshot,
                        widthFor(height, orientationHeight, portraitWidth, landscapeWidth), height)));
    }

    private static RemoteViews build(Context context, int appWidgetId,
                                     JSONObject snapshot, int widthDp, int heightDp) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_done);
        WidgetTheme theme = WidgetTheme.from(snapshot);
        applyPanelTheme(views, theme, false);
        theme.tint(views, R.id.widget_done_bars, WidgetTheme.Role.ACCENT);
        JSONObject doneByDay = snapshot == null ? null : snapshot.optJSONObject("doneByDay");
        String today = WidgetDay.todayKey(snapshot);
        boolean pastNight = WidgetDay.isSnapshotDayPast(snapshot, today);
        // Wide widths show the last MONTH days; narrow ones the last WEEK.
        int[] counts = counts(doneByDay, today, widthDp >= WIDE_DP ? MONTH : WEEK);

        int emptyMessage;
        // Missing data is checked before staleness, so a snapshot without doneByDay always shows
        // the plain empty message.
        if (doneByDay == null) {
            // No data yet: say so instead of an all-zero row.
            emptyMessage = R.string.widget_empty;
            showOpenApp(context, views, emptyMessage);
            views.setViewVisibility(R.id.widget_done_bars, View.GONE);
        } else if (pastNight) {
            emptyMessage = R.string.widget_stale_refresh;
            showOpenApp(context, views, emptyMessage);
            views.setViewVisibility(R.id.widget_done_bars, View.GONE);
        } else {
            // Today's count replaces the subtitle.
            views.setTextViewText(R.id.widget_day_label, context.getResources()
                    .getQuantityString(R.plurals.widget_done_today, counts[counts.length - 1],
                            counts[counts.length - 1]));
            views.setViewVisibility(R.id.widget_subtitle, View.GONE);
            // Caps the bitmap at 2 px per dp. A 300 dp widget draws 276 dp, which is 552 px even
            // on a 3x screen.
            float density = Math.min(2f, context.getResources().getDisplayMetrics().density);
            // 68 dp is left for the header and label, with a floor of 16 dp. Width keeps 24 dp of
            // margin with a floor of 48. An unknown size (0) uses the defaults.
            int chartHeight = heightDp > 0
                    ? Math.max(16, heightDp - 68) : DEFAULT_BARS_DP;
            int chartWidth = widthDp > 0 ? Math.max(48, widthDp - 24) : 160;
            views.setImageViewBitmap(R.id.widget_done_bars, bars(counts,
                    Math.round(chartWidth * density), Math.round(chartHeight * density)));
            views.setContentDescription(R.id.widget_done_bars, describe(context, counts, today));
            views.setViewVisibility(R.id.widget_done_bars, View.VISIBLE);
        }

        openThese(views,
                openRoutePi(context, appWidgetId, WidgetRequestCodes.HEADER, HISTORY_ROUTE),
                R.id.widget_header, R.id.widget_title,
                R.id.widget_day_label, R.id.widget_subtitle, R.id.widget_done_bars);
        return views;
    }

    /**
     * Counts one optimistic completion into the matching doneByDay bucket:
     * once per entry of the tick's doneDays, else once into the fallback day.
     * Future keys are clamped to todayKey. Reminders never count. Null
     * arguments make this a no-op.
     */
    static void countTick(JSONObject snapshot, JSONObject tick, boolean preCounted,
                          String today, String todayKey) {
        if (snapshot == null || tick == null || todayKey == null || todayKey.isEmpty()) {
            return;
        }
        JSONObject doneByDay = snapshot.optJSONObject("doneByDay");
        // Only preCounted ticks or ticks with doneEachTick count, and reminders never do. A
        // snapshot without doneByDay is left without one.
        if (doneByDay == null
                || !(preCounted || tick.optBoolean("doneEachTick", false))
                || "reminder".equals(tick.optString("kind", ""))) {
            return;
        }
        JSONArray dueDaysDone = tick.optJSONArray("doneDays");
        // A tick with no doneDays still counts once, into the fallback day.
        int increments = dueDaysDone == null || dueDaysDone.length() == 0
                ? 1 : dueDaysDone.length();
        String fallback = today == null || today.isEmpty() ? todayKey : today;
        try {
            for (int i = 0; i < increments; i++) {
                String key = dueDaysDone == null ? "" : dueDaysDone.optString(i, "");
                // Empty entries count on the fallback day: today, else todayKey.
                if (key.isEmpty()) key = fallback;
                // For zero-padded yyyy-MM-dd keys, string order is date order, so this clamps
                // future days to todayKey.
                if (key.compareTo(todayKey) > 0) key = todayKey;
                doneByDay.put(key, doneByDay.optInt(key, 0) + 1);
            }
        } catch (JSONException ignored) {
        }
    }

    /** Oldest-first counts for the last `days` days (the final is today); a missing day reads as zero. */
    static int[] counts(JSONObject doneByDay, String today, int days) {
        // Zero-filled, so missing data yields an all-zero array of the requested length.
        int[] values = new int[days];
        if (doneByDay == null) return values;
        String[] keys = dayKeys(today, days);
        for (int i = 0; i < days; i++) {
            // Negative counts read as zero. Keys left null by an unparseable today also read as
            // zero.
            values[i] = Math.max(0, doneByDay.optInt(keys[i], 0));
        }
        return values;
    }

    /** Oldest-first yyyy-MM-dd keys for the last `days` days, ending today. */
    static String[] dayKeys(String today, int days) {
        // Locale.US keeps the digits ASCII whatever the device locale, so keys match the
        // snapshot's.
        SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String[] keys = new String[days];
        Calendar day = Calendar.getInstance();
        try {
            Date date = parse.parse(today);
            // An unparseable today leaves every key null rather than throwing.
            if (date == null) return keys;
            day.setTime(date);
        } catch (ParseException e) {
            return keys;
        }
        // Noon clears every DST gap, so the date walk cannot skip a day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        // Fills from the last index backward, so with 7 days keys[6] is today and keys[0] is six
        // days earlier.
        for (int i = days - 1; i >= 0; i--) {
            keys[i] = parse.format(day.getTime());
            day.add(Calendar.DATE, -1);
        }
        return keys;
    }

    /**
     * The bar chart as an ALPHA_8 bitmap: equal slots, each bar leaving a
     * quarter-slot gap; the view's tint supplies the color.
     */
    private static Bitmap bars(int[] values, int widthPx, int heightPx) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, widthPx), Math.max(1, heightPx),
                Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Starting at 1 avoids dividing by zero when every count is zero.
        int peak = 1;
        for (int value : values) peak = Math.max(peak, value);
        // Example: 552 px over 7 bars gives a slot of about 78.9 px and a gap of about 19.7 px. At
        // 200 px and 30 bars the slot is 6.67 px and the gap 1.67 px.
        float slot = widthPx / (float) values.length;
        float gap = Math.max(1f, slot * 0.25f);
        for (int i = 0; i < values.length; i++) {
            // Today (last) is opaque; earlier days are translucent.
            paint.setColor(i == values.length - 1 ? 0xFFFFFFFF : 0x8CFFFFFF);
            // Heights scale to the peak: with peak 4 and 100 px, a count of 1 is 25 px and 4 is
            // 100 px. Small counts never drop below ZERO_BAR_PX.
            float barHeight = values[i] == 0
                    ? ZERO_BAR_PX : Math.max(ZERO_BAR_PX, (float) (values[i] * heightPx) / peak);
            // Half the gap on each side centers the bar in its slot.
            float left = i * slot + gap / 2f;
            canvas.drawRect(left, heightPx - barHeight, left + slot - gap, heightPx, paint);
        }
        return bitmap;
    }

    /** Bars count visually only, so one contentDescription must speak them. */
    private static String describe(Context context, int[] counts, String today) {
        String[] keys = dayKeys(today, counts.length);
        SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat label = new SimpleDateFormat(
                counts.length > WEEK ? "MMM d" : "EEEE", Locale.getDefault());
        StringBuilder out = new StringBuilder(context.getResources().getQuantityString(
                R.plurals.widget_done_days, counts.length, counts.length));
        for (int i = 0; i < counts.length; i++) {
            String name;
            // The final entry is always named as today, whatever its key.
            if (i == counts.length - 1) {
                name = context.getString(R.string.widget_done_today_label);
            } else {
                try {
                    Date date = keys[i] == null ? null : parse.parse(keys[i]);
                    // A null key leaves the name empty, but its count is still spoken.
                    name = date == null ? "" : label.format(date);
                } catch (ParseException e) {
                    name = "";
                }
            }
            // Reads as the plural heading, then ": ", then comma-separated "name count" pairs.
            out.append(i == 0 ? ": " : ", ").append(name).append(' ').append(counts[i]);
        }
        return out.toString();
    }

    /**
     * The width to draw at: the min width (else the max) when the height
     * reaches the orientation height, otherwise the max width (else the min).
     */
    static int widthFor(int heightDp, int orientationHeight,
                        int minWidth, int maxWidth) {
        // A zero width falls back to the other one. If both are zero the result is 0, and build
        // uses its default chart width and the weekly chart.
        int portrait = minWidth > 0 ? minWidth : maxWidth;
        int landscape = maxWidth > 0 ? maxWidth : minWidth;
        return heightDp >= orientationHeight ? portrait : landscape;
    }

    @Override
    boolean hasList() {
        return false;
    }
}
