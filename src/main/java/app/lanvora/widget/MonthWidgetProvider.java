package app.lanvora.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * The Month widget: a month grid with arrows to turn it, plus, when tall
 * enough, today's checkable items.
 *
 * <p>Item marks come from the snapshot's {@code month} span. The shown month
 * can be turned per widget; the turn is remembered until the next day.
 */
public class MonthWidgetProvider extends PlannerWidgetProvider {
  static final String ACTION_TURN = "app.lanvora.widget.MONTH_TURN";
  static final String EXTRA_DELTA = "delta";

  /**
   * One private prefs file holds three entries per widget: the turned-to month, the day it was
   * turned on, and the last day the list was scrolled to the top.
   */
  private static final String PREFS = "planner_widget_month";

  /** Below this height (dp) the widget hides its title and shows the bare calendar. */
  static final int COMPACT_DP = 250;

  /** From this height (dp) on, today's item list is shown below the grid. */
  static final int LIST_MIN_DP = 360;

  /**
   * Six row containers, one per possible grid week. Rows past MonthGrid.weeks are hidden.
   */
  private static final int[] ROWS = {
      R.id.widget_month_row_0, R.id.widget_month_row_1, R.id.widget_month_row_2,
      R.id.widget_month_row_3, R.id.widget_month_row_4, R.id.widget_month_row_5
  };
  private static final int[] WD = {
      R.id.widget_month_wd_0, R.id.widget_month_wd_1, R.id.widget_month_wd_2,
      R.id.widget_month_wd_3, R.id.widget_month_wd_4, R.id.widget_month_wd_5,
      R.id.widget_month_wd_6
  };
  // The shared per-cell id tables.
  private static final int[] CELLS = MonthCellIds.CELL;
  /**
   * Each table is indexed by grid cell, 0 to 41, row-major like MonthGrid.cells.
   */
  private static final int[] TODAYS = MonthCellIds.TODAY;
  private static final int[] NUMS = MonthCellIds.NUM;
  private static final int[] DOTS = MonthCellIds.DOT;

  @Override
  void draw(Context c, AppWidgetManager m, int id, JSONObject snapshot) {
    updateAppWidget(c, m, id, snapshot);
  }

  @Override
  boolean appBuildsRows() {
    return true;
  }

  @Override
  boolean hasList() {
    return true;
  }

  @Override
  public void onDeleted(Context c, int[] ids) {
    super.onDeleted(c, ids);
    WidgetSort.forget(c, ids);
    // Drops all three per-widget entries, so deleted widgets leave nothing in the prefs file.
    SharedPreferences.Editor e = prefs(c).edit();
    for (int id : ids) {
      e.remove(turnedToKey(id)).remove(turnedOnKey(id)).remove(listedKey(id));
    }
    e.apply();
  }

  /**
   * Turns the shown month by {@code delta} ({@link #ACTION_TURN}) and
   * remembers it for this widget, stamped with today so that
   * {@link MonthGrid#shown} forgets it on the next day.
   */
  static void turn(Context c, int appWidgetId, int delta) {
    // An invalid id or a zero delta neither writes nor redraws.
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || delta == 0) {
      return;
    }
    JSONObject snapshot = WidgetDataStore.getSnapshot(c);
    String today = WidgetDay.todayKey(snapshot);
    // The shift starts from what is shown now. A turn stamped on an earlier day is therefore
    // ignored, and the arrow moves one month from today's month.
    String turnedTo = MonthGrid.shift(shownMonth(c, appWidgetId, today), delta);
    prefs(c).edit()
        .putString(turnedToKey(appWidgetId), turnedTo)
        // Stamp which day this turn is of, so a new day forgets it.
        .putString(turnedOnKey(appWidgetId), today)
        .apply();
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    if (m != null) {
      // Redraws at once with the same snapshot the turn was computed against.
      updateAppWidget(c, m, appWidgetId, snapshot);
    }
  }

  /** Builds the views for every size the platform asks for and pushes them. */
  static void updateAppWidget(Context context, AppWidgetManager m, int appWidgetId,
      JSONObject snapshot) {
    String todayKey = WidgetDay.todayKey(snapshot);
    // One read per update, however many sizes are built, and only when the
    // list actually asks for it.
    final Boolean[] toTop = {null};
    BooleanSupplier startsAtTop = () -> {
      if (toTop[0] == null) {
        toTop[0] = startsAtTop(context, appWidgetId, todayKey);
      }
      return toTop[0];
    };
    m.updateAppWidget(appWidgetId, WidgetDay.byHeight(context, appWidgetId,
        dp -> build(context, appWidgetId, snapshot, todayKey, dp, startsAtTop)));
  }

  private static RemoteViews build(Context context, int appWidgetId, JSONObject snapshot,
      String todayKey, int heightDp, BooleanSupplier startsAtTop) {
    WidgetTheme theme = WidgetTheme.from(snapshot);
    String monthKey = shownMonth(context, appWidgetId, todayKey);
    JSONObject month = snapshot == null ? null : snapshot.optJSONObject("month");
    int weekStartsOn = snapshot == null
        ? 0
        : Math.floorMod(snapshot.optInt("weekStartsOn", 0), 7);
    // Item marks are only used when the shipped span covers the whole shown month.
    boolean spanCovered = month != null
        && MonthGrid.covers(
            monthKey, month.optString("from", ""), month.optString("to", ""));
    // Null marks leave every cell without a dot.
    JSONObject marks =
        spanCovered ? month.optJSONObject("marks") : null;

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_month);
    applyPanelTheme(views, theme, /* opaque */ true);
    theme.textColor(views, R.id.widget_empty, WidgetTheme.Role.TEXT_MUTED);
    theme.tint(views, R.id.widget_month_prev, WidgetTheme.Role.ACCENT);
    theme.tint(views, R.id.widget_month_next, WidgetTheme.Role.ACCENT);
    theme.textColor(views, R.id.widget_month_list_label, WidgetTheme.Role.TEXT_MUTED);

    views.setTextViewText(R.id.widget_day_label, monthLabel(monthKey));

    // Below COMPACT_DP the title is dropped to leave room for the grid.
    boolean compact = heightDp > 0 && heightDp < COMPACT_DP;

    // Weekday header starts at the snapshot's own first column.
    views.setViewVisibility(R.id.widget_title, compact ? View.GONE : View.VISIBLE);
    String[] weekdays = weekdayLetters(weekStartsOn);
    for (int column = 0; column < 7; column++) {
      views.setTextViewText(WD[column], weekdays[column]);
      theme.textColor(views, WD[column], WidgetTheme.Role.TEXT_MUTED);
    }

    String[] cellDays = MonthGrid.cells(monthKey, weekStartsOn);
    int rows = MonthGrid.weeks(monthKey, weekStartsOn);
    for (int row = 0; row < ROWS.length; row++) {
      // All 42 cells are still bound below; hidden rows only keep their cells out of view.
      views.setViewVisibility(ROWS[row], row < rows ? View.VISIBLE : View.GONE);
    }
    for (int i = 0; i < MonthGrid.CELLS; i++) {
      bindDay(context, views, theme, appWidgetId, i, cellDays[i], monthKey, todayKey, marks);
    }

    // The header opens the calendar's month view: on today while today's month
    // is shown, otherwise on the shown month's first day.
    openThese(
        views,
        openRoutePi(context, appWidgetId, WidgetRequestCodes.HEADER, calendarOn(
            monthKey.equals(MonthGrid.monthOf(todayKey)) ? todayKey : monthKey + "-01", "month")),
        R.id.widget_header, R.id.widget_title, R.id.widget_day_label, R.id.widget_subtitle);

    // The arrows turn the shown month by one.
    views.setOnClickPendingIntent(R.id.widget_month_prev, turnPi(context, appWidgetId, -1));
    views.setOnClickPendingIntent(R.id.widget_month_next, turnPi(context, appWidgetId, +1));
    // Request code 2 keeps the add button's PendingIntent apart from the header's (0) and the
    // list's (1).
    views.setOnClickPendingIntent(
        R.id.widget_add,
        openRoutePi(context, appWidgetId, WidgetRequestCodes.ADD,
            PlannerWidgetProvider.addOnDayRoute(todayKey)));

    // This returns 0 below LIST_MIN_DP, so a short widget asks for the app whenever the span
    // misses the shown month.
    int items = bindTodayList(context, views, appWidgetId, snapshot, heightDp, todayKey, startsAtTop);

    // A tall widget without a usable snapshot already shows its own hint in the list area.
    boolean snapshotAbsentWhileTall = heightDp >= LIST_MIN_DP
        && (WidgetDay.isStale(snapshot) || WidgetDay.visibleDay(snapshot) == null);
    boolean asksForApp = MonthGrid.asksForApp(
        spanCovered,
        items,
        monthKey.equals(MonthGrid.monthOf(todayKey)),
        snapshotAbsentWhileTall);
    views.setTextViewText(
        R.id.widget_subtitle,
        asksForApp ? context.getString(R.string.widget_month_open_for_items) : "");
    views.setViewVisibility(
        R.id.widget_subtitle,
        asksForApp ? View.VISIBLE : View.GONE);
    return views;
  }

  /**
   * Binds one grid cell: number, today mark, item dot, spoken description, and
   * a tap that opens the day view on this day.
   */
  private static void bindDay(Context context, RemoteViews views, WidgetTheme theme, int appWidgetId,
      int cell, String dayKey, String monthKey, String todayKey, JSONObject marks) {
    boolean isToday = dayKey.equals(todayKey);
    boolean inMonth = MonthGrid.monthOf(dayKey).equals(monthKey);
    // An absent mark means nothing planned.
    int items = marks == null ? 0 : Math.max(0, marks.optInt(dayKey, 0));

    // Parsing drops the leading zero, so a day part of "05" shows as "5".
    views.setTextViewText(NUMS[cell], String.valueOf(Integer.parseInt(dayKey.substring(8))));
    theme.textColor(views, NUMS[cell], isToday
        ? WidgetTheme.Role.SURFACE
        : inMonth ? WidgetTheme.Role.TEXT : WidgetTheme.Role.TEXT_MUTED);
    views.setViewVisibility(TODAYS[cell], isToday ? View.VISIBLE : View.GONE);
    // The today halo is an accent fill.
    if (isToday) {
      theme.tint(views, TODAYS[cell], WidgetTheme.Role.ACCENT);
    }

    // INVISIBLE, not GONE, when empty, so the cell keeps its size.
    views.setViewVisibility(DOTS[cell], items > 0 ? View.VISIBLE : View.INVISIBLE);
    if (items > 0) {
      // On the today halo the dot must invert, or it vanishes into it.
      theme.tint(views, DOTS[cell],
          isToday ? WidgetTheme.Role.SURFACE : WidgetTheme.Role.ACCENT);
    }

    // The spoken label names the day and, if any, its item count.
    String day = dayLabel(dayKey);
    // The plural form is chosen by the item count, which is at least 1 here.
    String spoken = items > 0
        ? day + ", " + context.getResources().getQuantityString(
            R.plurals.widget_month_items, items, items)
        : day;
    views.setContentDescription(CELLS[cell], spoken);
    views.setOnClickPendingIntent(CELLS[cell], dayPi(context, appWidgetId, dayKey));
  }

  /**
   * Binds today's task list, shown only from {@link #LIST_MIN_DP} on.
   *
   * @return the number of items in the list, 0 when it is not shown
   */
  private static int bindTodayList(Context context, RemoteViews views, int appWidgetId,
      JSONObject snapshot, int heightDp, String todayKey, BooleanSupplier startsAtTop) {
    boolean showList = heightDp >= LIST_MIN_DP;
    views.setViewVisibility(R.id.widget_month_list_area, showList ? View.VISIBLE : View.GONE);
    if (!showList) {
      return 0;
    }

    JSONObject day = WidgetDay.visibleDay(snapshot);
    boolean stale = WidgetDay.isStale(snapshot);
    views.setTextViewText(
        R.id.widget_month_list_label,
        stale
            ? context.getString(R.string.widget_open_app)
            : day == null ? "" : day.optString("dayLabel", ""));

    String sort = WidgetSort.effective(WidgetSort.picked(context, appWidgetId), snapshot);
    // A stale snapshot or a missing day lists nothing, which shows the empty view instead.
    int count = stale || day == null
        ? 0
        : WidgetSort.ordered(day, sort).length();
    views.setViewVisibility(R.id.widget_list, count == 0 ? View.GONE : View.VISIBLE);
    views.setViewVisibility(R.id.widget_empty, count == 0 ? View.VISIBLE : View.GONE);
    views.setTextViewText(
        R.id.widget_empty,
        stale
            ? staleHint(context)
            : day == null ? context.getString(R.string.widget_empty) : day.optString("emptyHint", ""));

    bindTaskList(context, views, appWidgetId, CalendarWidgetService.class);
    // The list's label and empty state open today's day view.
    openThese(
        views,
        openRoutePi(context, appWidgetId, 1, calendarOn(todayKey, "day")),
        R.id.widget_month_list_label,
        R.id.widget_empty, R.id.widget_rest);
    // Scroll to the top once per widget per day, on the first non-empty paint.
    if (count > 0 && startsAtTop.getAsBoolean()) {
      // The && keeps startsAtTop from being called on an empty day, so that day's scroll to the
      // top stays unused until the first paint with items.
      views.setScrollPosition(R.id.widget_list, 0);
    }
    return count;
  }

  /**
   * Whether {@code todayKey} has not yet been listed by this widget; records it
   * when not, so only the first call of a day returns true.
   */
  private static boolean startsAtTop(Context context, int appWidgetId, String todayKey) {
    SharedPreferences prefs = prefs(context);
    // A missing entry reads as null, which never equals todayKey, so a new widget starts at the
    // top.
    if (todayKey.equals(prefs.getString(listedKey(appWidgetId), null))) {
      return false;
    }
    prefs.edit().putString(listedKey(appWidgetId), todayKey).apply();
    return true;
  }

  /** The calendar route on {@code dayKey} in the given {@code span}. */
  static String calendarOn(String dayKey, String span) {
    return "/calendar?date=" + dayKey + "&span=" + span;
  }

  /** A day tap opens day-view on that day. */
  private static PendingIntent dayPi(Context context, int appWidgetId, String dayKey) {
    Intent intent = WidgetDataStore.routeIntent(context, calendarOn(dayKey, "day"));
    // Widget id plus day key keeps cells distinct both within a widget and across widgets.
    String identity = "month/" + appWidgetId + "/" + dayKey;
    // Each cell's intent must differ so the shared request code yields distinct PendingIntents.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      intent.setIdentifier(identity);
    } else {
      // Pre-Q has no Intent.setIdentifier; a category tells the intents apart instead.
      intent.addCategory("app.lanvora.widget." + identity);
    }
    // PendingIntents of different kinds are kept apart, so sharing code 5 with the broadcast from
    // turnPi does not merge them.
    return PendingIntent.getActivity(
        context,
        WidgetRequestCodes.of(appWidgetId, WidgetRequestCodes.MONTH),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * An arrow tap: a broadcast, not an activity, because turning the month has
   * no screen to reach.
   */
  private static PendingIntent turnPi(Context context, int appWidgetId, int delta) {
    Intent intent =
        new Intent(context, WidgetActionReceiver.class)
            .setAction(ACTION_TURN)
            .setData(Uri.parse("widget-month-turn://" + appWidgetId + "/" + delta))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .putExtra(EXTRA_DELTA, delta);
    return PendingIntent.getBroadcast(
        context,
        WidgetRequestCodes.of(appWidgetId, WidgetRequestCodes.MONTH),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** What the grid is showing, as decided by {@link MonthGrid#shown}. */
  private static String shownMonth(Context context, int appWidgetId, String todayKey) {
    SharedPreferences prefs = prefs(context);
    return MonthGrid.shown(
        prefs.getString(turnedToKey(appWidgetId), null),
        prefs.getString(turnedOnKey(appWidgetId), null),
        todayKey);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String turnedToKey(int appWidgetId) {
    return "to_" + appWidgetId;
  }

  private static String turnedOnKey(int appWidgetId) {
    return "on_" + appWidgetId;
  }

  private static String listedKey(int appWidgetId) {
    return "listed_" + appWidgetId;
  }

  private static String monthLabel(String monthKey) {
    Calendar c = at(monthKey + "-01");
    // LLLL is the stand-alone month name, which some locales inflect differently from the in-date
    // form.
    return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(c.getTime());
  }

  private static String dayLabel(String dayKey) {
    return new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
        .format(at(dayKey).getTime());
  }

  /** Locale-rendered weekday letters in the snapshot's first-day-of-week order. */
  private static String[] weekdayLetters(int weekStartsOn) {
    // EEEEE is the narrow weekday form.
    SimpleDateFormat fmt = new SimpleDateFormat("EEEEE", Locale.getDefault());
    Calendar c = at("2026-11-01"); // a Sunday
    // Stepping weekStartsOn days from a Sunday makes column 0 match the grid's first column.
    c.add(Calendar.DAY_OF_MONTH, weekStartsOn);
    String[] out = new String[7];
    for (int i = 0; i < 7; i++) {
      out[i] = fmt.format(c.getTime());
      c.add(Calendar.DAY_OF_MONTH, 1);
    }
    return out;
  }

  /** Noon local time on {@code dayKey}. */
  private static Calendar at(String dayKey) {
    Calendar c = Calendar.getInstance();
    // clear() wipes the current time fields so only the date set below counts. Noon keeps the
    // formatted date on the intended day around midnight clock changes.
    c.clear();
    c.set(
        Integer.parseInt(dayKey.substring(0, 4)),
        Integer.parseInt(dayKey.substring(5, 7)) - 1,
        Integer.parseInt(dayKey.substring(8, 10)),
        12,
        0);
    return c;
  }
}
