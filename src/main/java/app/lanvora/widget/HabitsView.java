package app.lanvora.widget;

import android.content.Context;

import app.lanvora.R;

/**
 * One Habits widget instance's active view: today, week or month, stored per widget id.
 */
public final class HabitsView {
    public static final String TODAY = "today";
    public static final String WEEK = "week";
    public static final String MONTH = "month";
    /**
     * VIEWS shares its index order with LABELS, and the picker maps choices by index.
     */
    public static final String[] VIEWS = {TODAY, WEEK, MONTH};

    /** Shared with HabitsViewActivity — one set of labels, one order. */
    static final int[] LABELS = {
            R.string.widget_habits_view_today,
            R.string.widget_habits_view_week,
            R.string.widget_habits_view_month};

    private static final WidgetPicks PICKS =
            new WidgetPicks("widget_habits_view", "view_");

    private HabitsView() {}

    /** Unknown views fall back to today. */
    public static String effective(String view) {
        // Null, empty or unknown values become TODAY, so only the three known views ever leave
        // this class.
        return MONTH.equals(view) || WEEK.equals(view) ? view : TODAY;
    }

    static String of(Context context, int appWidgetId) {
        // A widget with no stored pick shows today.
        return effective(PICKS.get(context, appWidgetId, ""));
    }

    static void pick(Context context, int appWidgetId, String view) {
        // The stored value is normalised, so an unknown view is saved as today.
        PICKS.put(context, appWidgetId, effective(view));
    }

    static void forget(Context context, int[] appWidgetIds) {
        PICKS.forget(context, appWidgetIds);
    }
}
