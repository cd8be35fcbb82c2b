/*
 * Renders the Habits home-screen widget from a JSON snapshot as RemoteViews, in one of three
 * looks: a locked Plus hint, a month heat calendar, or the list layout shared by the today list
 * and the week grid. build checks the plan lock first, then the per-widget view choice from
 * HabitsView. Only the list paths bind a collection adapter through HabitsWidgetService; the month
 * path builds its nested cell views directly. Every path inflates the same widget_habits layout
 * and hides the parts it does not use. A snapshot whose day is already past drops that day's data
 * and shows a hint instead.
 */
package app.lanvora.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Habits widget. Three views, one widget: the today list, a week
 * grid (a row per habit, a heat cell per day) and a month calendar (a
 * heat cell per day), chosen per widget. */
public class HabitsWidgetProvider extends ByHeightWidgetProvider {

    /**
     * Runs the base cleanup first, then clears the stored view choice for each deleted widget id.
     */
    @Override public void onDeleted(Context context, int[] ids) {
        super.onDeleted(context, ids);
        HabitsView.forget(context, ids);
    }

    @Override boolean hasList() { return true; }

    /**
     * Picks the locked, month or list path; heightDp decides whether the card is short and how
     * many rows fit.
     */
    @Override RemoteViews build(
        Context context, int appWidgetId, JSONObject snapshot, int heightDp
    ) {
        if (PlanLock.locked(snapshot, "habits")) {
            return lockedViews(context, appWidgetId, snapshot);
        }

        // Only "month" and "week" are tested, so an absent or unknown choice falls through to the
        // today list.
        String view = HabitsView.of(context, appWidgetId);
        if ("month".equals(view)) return monthViews(context, appWidgetId, snapshot, heightDp);
        boolean week = "week".equals(view);

        boolean stale = WidgetDay.isSnapshotDayPast(snapshot);
        // A stale snapshot is treated as having no items, so total is 0 and the day label below
        // takes the open-app text.
        JSONArray items = stale ? null : snapshot.optJSONArray("habitItems");
        int total = items == null ? 0 : items.length();
        // habitsTotal counts every habit, not only the ones left today; zero means none exist,
        // which picks the "add" text over a blank one.
        int allTotal = snapshot.optInt("habitsTotal", 0);

        // In week mode the row count and the empty text are decided for
        // the week grid, not for the today list.
        int rowCount = total;
        JSONObject grid = null;
        // A fresh snapshot with habits but nothing left today gets an empty string here, because
        // the day label already says all done.
        String empty = stale
            ? staleHint(context)
            : (allTotal == 0 ? context.getString(R.string.widget_habits_add) : "");
        if (week && !stale) {
            grid = HabitWeekRows.slice(snapshot);
            rowCount = TaskListViewsFactory.countOf(grid);
            // A null grid means the snapshot carries no week slice, so the user is asked to open
            // the app; a grid with no rows gets the "add" text.
            empty = context.getString(grid == null
                ? R.string.widget_home_open_to_fill
                : R.string.widget_habits_add);
        }

        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_habits);
        WidgetTheme theme = WidgetTheme.from(snapshot);
        applyListPanelTheme(v, theme, false);
        // The month grid and the week letters stay hidden unless drawn below.
        v.setViewVisibility(R.id.widget_month, View.GONE);
        v.removeAllViews(R.id.widget_month);
        v.setViewVisibility(R.id.widget_week_letters, View.GONE);

        // The day label only shows a to-do count when there are habits
        // left for today.
        if (stale) {
            v.setTextViewText(R.id.widget_day_label,
                context.getString(R.string.widget_open_app));
        } else if (items == null || items.length() == 0) {
            v.setTextViewText(R.id.widget_day_label,
                context.getString(allTotal == 0
                    ? R.string.widget_habits_none : R.string.widget_habits_all_done));
        } else {
            // The count is habitsTotal minus habitsDone: 5 habits with 2 done shows 3 to do.
            v.setTextViewText(R.id.widget_day_label,
                context.getString(R.string.widget_home_to_do,
                    allTotal - snapshot.optInt("habitsDone", 0)));
        }

        // In week mode rowCount counts grid rows rather than today's items, so the list and the
        // empty text swap on that count.
        v.setViewVisibility(R.id.widget_list, rowCount == 0 ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.widget_empty, rowCount == 0 ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.widget_empty, empty);
        // The letter header is shown only above a week grid that has rows.
        if (week && rowCount > 0 && grid != null) {
            showWeekLetters(v, theme, grid);
        }
        // The list rows come from the factory built by HabitsWidgetService for this widget id.
        bindTaskList(context, v, appWidgetId, HabitsWidgetService.class);

        // The header and the refresh icon both open Home's habit list.
        PendingIntent open =
            openRoutePi(context, appWidgetId, WidgetRequestCodes.HEADER, "/habits");
        openListChrome(v, open);
        v.setOnClickPendingIntent(R.id.widget_refresh, open);
        v.setContentDescription(R.id.widget_refresh, context.getString(R.string.widget_open_app));

        // A stale card always keeps the full chrome, so its hint is never squeezed into the short
        // form.
        boolean shortForm = !stale && WidgetFit.isShort(heightDp);
        int chromeDp = shortForm ? WidgetFit.SHORT_CHROME_DP : WidgetFit.CHROME_DP;
        int rowDp;
        // grid is set only in week mode on a fresh snapshot, so only that case reserves the
        // letters strip and uses the taller rows.
        if (grid != null) {
            // Room for the week letters, and taller grid rows.
            chromeDp += WidgetFit.WEEK_LETTERS_DP;
            rowDp = WidgetFit.WEEK_ROW_DP;
        } else {
            rowDp = WidgetFit.ROW_DP;
        }
        // The "more" count and the padding are given the same chrome, row count and row height.
        showMore(context, v, rowsHidden(heightDp, chromeDp, rowCount, rowDp));
        padWholeRows(context, v, heightDp, chromeDp, rowCount, rowDp);
        applyShortCard(context, v, shortForm);
        showViewButton(context, v, appWidgetId, snapshot, shortForm);
        return v;
    }

    /** The view button shows only below Android 12, and never on a short
     * card. */
    private static void showViewButton(
        Context context, RemoteViews v, int appWidgetId, JSONObject snapshot, boolean shortForm
    ) {
        boolean show = Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !shortForm;
        v.setViewVisibility(R.id.widget_view, show ? View.VISIBLE : View.GONE);
        if (!show) return;
        // Wires the button to HabitsViewActivity under its own request code, tinted to the
        // snapshot's theme.
        settingsButton(context, v, appWidgetId, R.id.widget_view, HabitsViewActivity.class,
            "widget-habits-view", WidgetRequestCodes.VIEW, WidgetTheme.from(snapshot));
    }

    /**
     * Seven slots, indexed 0 to 6, matched to days[i] and to the grid's todayIndex.
     */
    private static final int[] WEEK_LETTER_IDS = {
        R.id.widget_week_letter_0, R.id.widget_week_letter_1, R.id.widget_week_letter_2,
        R.id.widget_week_letter_3, R.id.widget_week_letter_4, R.id.widget_week_letter_5,
        R.id.widget_week_letter_6
    };

    /** Today is set apart by colour alone. */
    private static void showWeekLetters(RemoteViews v, WidgetTheme theme, JSONObject grid) {
        JSONArray days = grid.optJSONArray("days");
        // The default -1 matches no slot, so without a todayIndex every letter stays muted.
        int today = grid.optInt("todayIndex", -1);
        v.setViewVisibility(R.id.widget_week_letters, View.VISIBLE);
        for (int i = 0; i < WEEK_LETTER_IDS.length; i++) {
            // A missing or short days array leaves those letters blank, so all seven slots are
            // still reset.
            JSONObject day = days == null ? null : days.optJSONObject(i);
            v.setTextViewText(WEEK_LETTER_IDS[i], day == null ? "" : day.optString("letter", ""));
            theme.textColor(v, WEEK_LETTER_IDS[i],
                i == today ? WidgetTheme.Role.ACCENT : WidgetTheme.Role.TEXT_MUTED);
        }
    }

    /** The month view: weeks down, weekdays across, a heat cell per day,
     * built from nested RemoteViews. A stale snapshot draws no grid at
     * all. */
    private static RemoteViews monthViews(
        Context context, int appWidgetId, JSONObject snapshot, int heightDp
    ) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_habits);
        WidgetTheme theme = WidgetTheme.from(snapshot);
        applyListPanelTheme(v, theme, false);

        boolean stale = WidgetDay.isSnapshotDayPast(snapshot);
        // HabitWeekRows.month may also give null; both that and a stale day reach the empty branch
        // below.
        JSONObject month = stale ? null : HabitWeekRows.month(snapshot);

        v.setViewVisibility(R.id.widget_list, View.GONE);
        v.setViewVisibility(R.id.widget_week_letters, View.GONE);
        v.setEmptyView(R.id.widget_list, R.id.widget_month);
        // Passing 0 hides the "more" text: the month view shows a range of weeks, not a clipped
        // list.
        showMore(context, v, 0);

        // Even empty or stale, the month view opens Home's habit list.
        PendingIntent open =
            openRoutePi(context, appWidgetId, WidgetRequestCodes.HEADER, "/habits");
        openListChrome(v, open);
        v.setOnClickPendingIntent(R.id.widget_refresh, open);
        v.setContentDescription(R.id.widget_refresh, context.getString(R.string.widget_open_app));

        // Only a drawn grid can use the short card; the empty and stale messages keep the full
        // chrome.
        boolean shortForm = month != null && WidgetFit.isShort(heightDp);
        applyShortCard(context, v, shortForm);
        showViewButton(context, v, appWidgetId, snapshot, shortForm);
        if (month == null) {
            // Clears any cells so an empty card shows only the message.
            v.removeAllViews(R.id.widget_month);
            v.setTextViewText(R.id.widget_day_label,
                context.getString(R.string.widget_open_app));
            v.setViewVisibility(R.id.widget_empty, View.VISIBLE);
            v.setTextViewText(R.id.widget_empty, stale
                ? staleHint(context) : context.getString(R.string.widget_home_open_to_fill));
            return v;
        }

        v.setTextViewText(R.id.widget_day_label, month.optString("label", ""));
        v.setViewVisibility(R.id.widget_empty, View.GONE);
        v.setViewVisibility(R.id.widget_month, View.VISIBLE);
        v.setOnClickPendingIntent(R.id.widget_month, open);
        // addView appends children, so the container is emptied first and the grid is rebuilt from
        // scratch.
        v.removeAllViews(R.id.widget_month);

        String pkg = context.getPackageName();
        RemoteViews head = new RemoteViews(pkg, R.layout.widget_habit_month_letters);
        JSONArray letters = month.optJSONArray("letters");
        // The header always has seven letter cells; any letter the snapshot lacks is left blank.
        for (int d = 0; d < 7; d++) {
            RemoteViews c = new RemoteViews(pkg, R.layout.widget_habit_month_letter);
            c.setTextViewText(R.id.widget_month_letter,
                letters == null ? "" : letters.optString(d, ""));
            theme.textColor(c, R.id.widget_month_letter, WidgetTheme.Role.TEXT_MUTED);
            head.addView(R.id.widget_month_letters, c);
        }
        v.addView(R.id.widget_month, head);

        JSONArray days = month.optJSONArray("days");
        if (days == null) days = new JSONArray();
        int count = days.length();
        // lead is the count of blank cells before day 1, clamped to 0..6; with lead 3 and 31 days,
        // weeks = ceil(34 / 7) = 5.
        int lead = Math.max(0, Math.min(6, month.optInt("lead", 0)));
        int weeks = (int) Math.ceil((lead + count) / 7.0);
        String today = snapshot.optString("dayKey", "");
        // If no day matches today's key, the last week counts as current.
        int currentWeek = weeks - 1;
        for (int i = 0; i < count; i++) {
            JSONObject day = days.optJSONObject(i);
            // Cell index lead + i divided by 7 gives the week row: lead 3 and i 10 give 13 / 7 =
            // week 1, the second row.
            if (day != null && today.equals(day.optString("key"))) currentWeek = (lead + i) / 7;
        }

        // The result is a week range used as [span[0], span[1]), so only the weeks that fit the
        // height are drawn.
        int[] span = WidgetFit.monthWeeks(heightDp,
            shortForm ? WidgetFit.SHORT_CHROME_DP : WidgetFit.CHROME_DP, weeks, currentWeek);
        RemoteViews row = null;
        // cell runs over the whole lead-plus-days grid; each multiple of 7 flushes the previous
        // row and starts a new one.
        for (int cell = span[0] * 7; cell < span[1] * 7; cell++) {
            if (cell % 7 == 0) {
                if (row != null) v.addView(R.id.widget_month, row);
                row = new RemoteViews(pkg, R.layout.widget_habit_month_row);
            }
            // Cells before lead are blank, and cells past the last day are too, since
            // optJSONObject returns null out of range.
            JSONObject day = cell < lead ? null : days.optJSONObject(cell - lead);
            row.addView(R.id.widget_month_row, monthCell(context, theme, day, today));
        }
        // Adds the last row, which the loop never flushes itself.
        if (row != null) v.addView(R.id.widget_month, row);
        return v;
    }

    /** The day number plus its heat square. A future day stays quiet: it
     * has no heat yet. */
    private static RemoteViews monthCell(
        Context context, WidgetTheme theme, JSONObject day, String today
    ) {
        RemoteViews c = new RemoteViews(context.getPackageName(), R.layout.widget_habit_month_cell);
        // Padding cells get no square and no number.
        if (day == null) {
            c.setViewVisibility(R.id.widget_month_cell_bg, View.GONE);
            c.setTextViewText(R.id.widget_month_cell_day, "");
            return c;
        }
        String key = day.optString("key", "");
        int done = day.optInt("done", 0);
        int due = day.optInt("due", 0);
        String num = String.valueOf(day.optInt("day", 0));

        // Today is marked in bold.
        if (key.equals(today)) {
            SpannableString label = new SpannableString(num);
            label.setSpan(new StyleSpan(Typeface.BOLD), 0, num.length(), 0);
            c.setTextViewText(R.id.widget_month_cell_day, label);
        } else {
            c.setTextViewText(R.id.widget_month_cell_day, num);
        }

        // Drawn opaque, not with alpha: the heat is the accent mixed over
        // the card surface.
        float heat = HabitWeekRows.heat(done, due);
        // Keys are compared as strings, so a key sorting after today's is a future day: no square,
        // muted number.
        if (key.compareTo(today) > 0) {
            c.setViewVisibility(R.id.widget_month_cell_bg, View.GONE);
            theme.textColor(c, R.id.widget_month_cell_day, WidgetTheme.Role.TEXT_MUTED);
        } else if (heat < 0f) {
            // No heat: a dim mix of surface and border.
            theme.tintMix(c, R.id.widget_month_cell_bg, WidgetTheme.Role.SURFACE, WidgetTheme.Role.BORDER, 0.5f);
            theme.textColor(c, R.id.widget_month_cell_day, WidgetTheme.Role.TEXT_MUTED);
        } else {
            // heat is the weight toward the accent: 0 is plain surface, 0.5 halfway, 1 full
            // accent; the text colour is chosen for the same mix.
            theme.tintMix(c, R.id.widget_month_cell_bg, WidgetTheme.Role.SURFACE, WidgetTheme.Role.ACCENT, heat);
            theme.textOnMix(c, R.id.widget_month_cell_day, WidgetTheme.Role.SURFACE, WidgetTheme.Role.ACCENT, heat);
        }

        // A coloured square carries no count, so the cell's description
        // announces it.
        String spoken = day.optString("name", num);
        // With no habits due, only the name is read, with no done-of-due count.
        c.setContentDescription(
            R.id.widget_month_cell,
            due > 0
                ? context.getString(R.string.widget_habit_month_day, spoken, done, due)
                : spoken);
        return c;
    }

    /** Locked card: the Plus hint in place of the list. */
    private static RemoteViews lockedViews(Context context, int appWidgetId, JSONObject snapshot) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_habits);
        applyListPanelTheme(v, WidgetTheme.from(snapshot), false);
        // The base helper puts the Plus hint, tied to this widget id, where the list would be.
        showListPlusLock(context, v, appWidgetId, R.string.widget_habits_plus);
        // A card with no list has no month grid or week letters.
        v.setViewVisibility(R.id.widget_month, View.GONE);
        v.removeAllViews(R.id.widget_month);
        v.setViewVisibility(R.id.widget_week_letters, View.GONE);
        // The header and the open icon stay; there is no view to switch.
        v.setViewVisibility(R.id.widget_title, View.VISIBLE);
        v.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
        v.setViewVisibility(R.id.widget_view, View.GONE);
        // The day label is set to 16sp and the root padded 10dp on each side, sizes only this
        // locked card sets.
        v.setTextViewTextSize(R.id.widget_day_label, TypedValue.COMPLEX_UNIT_SP, 16);
        float density = context.getResources().getDisplayMetrics().density;
        padDp(v, R.id.widget_root, density, 10, 10, 10, 10);
        return v;
    }
}
