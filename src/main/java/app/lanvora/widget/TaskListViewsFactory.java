package app.lanvora.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.lanvora.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows for a list-style widget. Which rows it shows is the only thing that
 * differs between the list widgets, so it is supplied as a {@link RowSource}
 * and the binding/tick/fill-in plumbing lives once here.
 *
 * Tick fill-in intents carry which {@code taskId}/{@code occurrenceKey}/
 * {@code dayKey} to tick.
 */
public class TaskListViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /** Supplies the row slice a snapshot section shows for this widget:
     * {@code {items, dayKey}}, same shape every list widget needs. */
    interface RowSource {
        /**
         * The slice may also carry "days" and "todayIndex" for week rows; load() treats a null
         * slice as empty.
         */
        JSONObject slice(JSONObject snapshot);
    }

    /** The tasks section's chosen view; a locked view shows no rows. */
    static RowSource taskView(Context context, int widgetId) {
        Context app = context.getApplicationContext();
        return snapshot -> {
            String view = WidgetTaskView.effective(WidgetTaskView.picked(app, widgetId), snapshot);
            // A locked view passes null rows, which slice() turns into an empty list so the widget
            // shows nothing.
            JSONArray rows = WidgetTaskView.locked(snapshot, view)
                    ? null : WidgetTaskView.rows(snapshot, view);
            return slice(rows, "");
        };
    }

    /** One Eisenhower quadrant. */
    static RowSource matrix(String quadrant) {
        return snapshot -> slice(matrixRows(snapshot, quadrant), "");
    }

    /** The snapshot's matrix items that belong to the given quadrant. */
    static JSONArray matrixRows(JSONObject snapshot, String quadrant) {
        // A null snapshot or a missing matrixItems array gives an empty list. The quadrant must be
        // non-null, and items without a quadrant match only an empty quadrant.
        JSONArray matrix = snapshot == null ? null : snapshot.optJSONArray("matrixItems");
        JSONArray rows = new JSONArray();
        for (int i = 0; matrix != null && i < matrix.length(); i++) {
            JSONObject item = matrix.optJSONObject(i);
            if (item != null && quadrant.equals(item.optString("quadrant", ""))) {
                rows.put(item);
            }
        }
        return rows;
    }

    /** Wraps any item array in the {@code {items, dayKey}} slice shape. */
    private static JSONObject slice(JSONArray items, String dayKey) {
        JSONObject slice = new JSONObject();
        try {
            slice.put("items", items == null ? new JSONArray() : items);
            slice.put("dayKey", dayKey);
        } catch (JSONException ignored) {}
        return slice;
    }

    /** Dated calendar: the visible day, sorted by the picked sort. */
    static RowSource calendar(Context context, int widgetId) {
        Context app = context.getApplicationContext();
        return snapshot -> WidgetSort.sortedSlice(CALENDAR.slice(snapshot),
                WidgetSort.effective(WidgetSort.picked(app, widgetId), snapshot));
    }

    /** Habits: week rows for the "week" view, otherwise the plain habit list. */
    static RowSource habits(Context context, int widgetId) {
        Context app = context.getApplicationContext();
        return snapshot -> {
            if ("week".equals(HabitsView.of(app, widgetId))) {
                return HabitWeekRows.slice(snapshot);
            }
            return HABITS.slice(snapshot);
        };
    }

    /** Home: one merged list built from the snapshot sections. */
    static RowSource home(Context context) {
        HomeRows.Labels labels = new HomeRows.Labels(
                context.getString(R.string.widget_home_today),
                context.getString(R.string.widget_home_up_next),
                context.getString(R.string.widget_habits_title),
                context.getString(R.string.widget_home_meals),
                context.getString(R.string.widget_home_week),
                context.getString(R.string.widget_stale_refresh),
                context.getString(R.string.widget_home_no_sections),
                context.getString(R.string.widget_home_to_do),
                context.getString(R.string.widget_home_to_buy),
                context.getString(R.string.widget_home_planned),
                context.getString(R.string.widget_home_nothing_planned),
                context.getString(R.string.widget_home_more));
        // The labels are resolved once, when the source is built, while the today key is re-read
        // from every snapshot, so a locale change shows only in a newly built source.
        return snapshot -> slice(HomeRows.build(snapshot, WidgetDay.todayKey(snapshot), labels), "");
    }

    /** To-do: the chore rows alone. */
    static RowSource chores(Context context) {
        ChoreRows.Labels labels = new ChoreRows.Labels(
                context.getString(R.string.widget_home_to_do),
                context.getString(R.string.widget_home_more),
                context.getString(R.string.widget_chores_no_household),
                context.getString(R.string.widget_chores_all_done),
                context.getString(R.string.widget_home_open_to_fill));
        return snapshot -> slice(ChoreRows.build(snapshot, labels), "");
    }

    /** The number of rows in a section's items. */
    static int countOf(JSONObject section) {
        if (section == null) return 0;
        JSONArray items = section.optJSONArray("items");
        return items == null ? 0 : items.length();
    }

    /** The calendar section's visible day. */
    static final RowSource CALENDAR = snapshot -> WidgetDay.visibleDay(snapshot);

    /** Habits: the snapshot's habitItems as one slice, under the snapshot's dayKey. */
    static final RowSource HABITS = snapshot ->
            slice(snapshot.optJSONArray("habitItems"), snapshot.optString("dayKey", ""));

    /**
     * Box i shows weekMarks[i] and days[i], and it is today's box when i equals todayIndex.
     */
    private static final int[] WEEK_DAY_IDS = {
            R.id.widget_week_day_0, R.id.widget_week_day_1, R.id.widget_week_day_2,
            R.id.widget_week_day_3, R.id.widget_week_day_4, R.id.widget_week_day_5,
            R.id.widget_week_day_6};

    private final Context context;
    private final RowSource source;
    private JSONArray items = new JSONArray();
    private String dayKey = "";
    /** The slice's day entries + today's index among them, for the week rows. */
    private JSONArray weekDays = new JSONArray();
    private int todayIndex = -1;
    private WidgetTheme theme = WidgetTheme.defaults();

    TaskListViewsFactory(Context context, RowSource source) {
        // The application context is kept because the factory can outlive the context that created
        // it.
        this.context = context.getApplicationContext();
        this.source = source;
    }

    @Override
    public void onCreate() {
        load();
    }

    @Override
    public void onDataSetChanged() {
        load();
    }

    /**
     * Every field is overwritten from the new slice, so no rows, days or today index from an
     * earlier snapshot outlive a reload.
     */
    private void load() {
        JSONObject snapshot = WidgetDataStore.getSnapshot(context);
        JSONObject slice = source.slice(snapshot);
        JSONArray section = slice == null ? null : slice.optJSONArray("items");
        items = section == null ? new JSONArray() : section;
        dayKey = slice == null ? "" : slice.optString("dayKey", "");
        JSONArray days = slice == null ? null : slice.optJSONArray("days");
        weekDays = days == null ? new JSONArray() : days;
        // Defaults to -1 so that no box counts as today and none ticks when the slice has no
        // todayIndex.
        todayIndex = slice == null ? -1 : slice.optInt("todayIndex", -1);
        // The theme comes from the whole snapshot, not from the slice, so every list widget is
        // coloured the same way.
        theme = WidgetTheme.from(snapshot);
    }

    @Override
    public void onDestroy() {
        // Clearing the items makes getCount return 0 after destroy.
        items = new JSONArray();
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // One factory feeds every list-type widget, so the item layout is
        // chosen per row here.
        JSONObject probe = items.optJSONObject(position);
        // The header check comes first, so a header row that also carries weekMarks still draws as
        // a header.
        if (probe != null) {
            if ("header".equals(probe.optString("kind"))) {
                return headerView(probe);
            }
            if (probe.has("weekMarks")) {
                return weekRowView(probe);
            }
        }
        // Any row that is neither a header nor a week row uses the plain item layout, and so does
        // a position with no object.
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_item);
        theme.tint(row, R.id.widget_item_bg_fill, WidgetTheme.Role.SURFACE);
        theme.tint(row, R.id.widget_item_bg_stroke, WidgetTheme.Role.BORDER);
        theme.tint(row, R.id.widget_item_check, WidgetTheme.Role.ACCENT);
        theme.textColor(row, R.id.widget_item_title, WidgetTheme.Role.TEXT);
        theme.textColor(row, R.id.widget_item_time, WidgetTheme.Role.TEXT_MUTED);
        JSONObject item = items.optJSONObject(position);
        if (item == null) {
            row.setTextViewText(R.id.widget_item_title, "");
            row.setTextViewText(R.id.widget_item_time, "");
            return row;
        }

        // A row without a title shows "Item".
        String title = item.optString("title", "Item");
        // The time label and the logged-ticks label are combined, not a
        // fallback chain.
        int ticks = item.optInt("widgetTicks", 0);
        // The time label and the logged-ticks text are merged, so a row with a time and 2 ticks
        // shows both.
        String time = WidgetRows.timeLabelWithTicks(
                WidgetRows.timeLabelWithTimes(item, item.optString("timeLabel", "")),
                ticks > 0 ? context.getString(R.string.widget_habit_logged, ticks) : "");
        String kind = item.optString("kind", "task");
        boolean done = item.optBoolean("done", false);
        String id = item.optString("id", "");
        String route = item.optString("route", "");

        row.setTextViewText(R.id.widget_item_title, title);
        row.setTextViewText(R.id.widget_item_time, time);
        row.setViewVisibility(R.id.widget_item_time, time.isEmpty() ? View.GONE : View.VISIBLE);
        // Read-only rows tick nothing, so their check is gone.
        boolean hasCheck = "task".equals(kind) && !item.optBoolean("readOnly", false);
        row.setViewVisibility(R.id.widget_item_check, hasCheck ? View.VISIBLE : View.GONE);
        // Rows without a check get a 6dp start inset for the title.
        int textStart = hasCheck ? 0 : Math.round(
                context.getResources().getDisplayMetrics().density * 6);
        row.setViewPadding(R.id.widget_item_text, textStart, 0, 0, 0);
        if (hasCheck) {
            row.setImageViewResource(R.id.widget_item_check,
                    done ? R.drawable.widget_check_on : R.drawable.widget_check_off);
            row.setContentDescription(R.id.widget_item_check,
                    context.getString(R.string.widget_check_named, title));
        }

        // The checkbox carries its own action; the rest of the row opens the
        // fill-in.
        if (hasCheck && !id.isEmpty()) {
            Intent check = new Intent();
            check.putExtra("taskId", id);
            check.putExtra("occurrenceKey", item.optString("occurrenceKey", ""));
            // The row's own tickDay wins; rows without one fall back to the slice's day.
            check.putExtra("dayKey", item.optString("tickDay", dayKey));
            row.setOnClickFillInIntent(R.id.widget_item_check, check);
        }

        // The row always gets a fill-in, even an empty one when the route is missing or not
        // allowed.
        row.setOnClickFillInIntent(R.id.widget_item_row, openFill(route));

        return row;
    }

    /** The section header row: accent title, muted trailing detail,
     * whole-row fill-in. */
    private RemoteViews headerView(JSONObject header) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_home_header);
        String detail = header.optString("timeLabel", "");
        theme.textColor(row, R.id.widget_section_title, WidgetTheme.Role.ACCENT);
        theme.textColor(row, R.id.widget_section_detail, WidgetTheme.Role.TEXT_MUTED);
        row.setTextViewText(R.id.widget_section_title, header.optString("title", ""));
        row.setTextViewText(R.id.widget_section_detail, detail);
        row.setViewVisibility(R.id.widget_section_detail,
                detail.isEmpty() ? View.GONE : View.VISIBLE);
        row.setOnClickFillInIntent(R.id.widget_section_row, openFill(header.optString("route", "")));
        return row;
    }

    /**
     * The week row: a title, a status line and seven day boxes drawn from
     * the row's week marks. Today's box ticks the habit when the row allows
     * it; other boxes open the fill-in, with their day announced for screen
     * readers.
     */
    private RemoteViews weekRowView(JSONObject item) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_habit_week_item);
        theme.tint(row, R.id.widget_item_bg_fill, WidgetTheme.Role.SURFACE);
        theme.tint(row, R.id.widget_item_bg_stroke, WidgetTheme.Role.BORDER);
        theme.textColor(row, R.id.widget_item_title, WidgetTheme.Role.TEXT);
        theme.textColor(row, R.id.widget_item_time, WidgetTheme.Role.TEXT_MUTED);
        String title = item.optString("title", "");
        row.setTextViewText(R.id.widget_item_title, title);
        int ticks = item.optInt("widgetTicks", 0);
        String time = WidgetRows.timeLabelWithTicks(
                WidgetRows.timeLabelWithTimes(item, ""),
                ticks > 0 ? context.getString(R.string.widget_habit_logged, ticks) : "");
        row.setTextViewText(R.id.widget_item_time, time);
        row.setViewVisibility(R.id.widget_item_time, time.isEmpty() ? View.GONE : View.VISIBLE);

        Intent open = openFill(item.optString("route", ""));
        JSONArray marks = item.optJSONArray("weekMarks");
        boolean dated = item.has("weekFrom");
        // Today's open box reads partial while some but not all times are done.
        int timesDone = item.optInt("timesDone", 0);
        // Partial only while some but not all times are done: 1 of 3 is partial, 3 of 3 is not,
        // and a missing timesTotal reads as 0, so the box never shows partial.
        boolean todayPartial = timesDone > 0 && timesDone < item.optInt("timesTotal", 0);
        // The day box ticks only when the row opts in with weekTick, is not read-only and has an
        // id to tick.
        boolean tickable = item.optBoolean("weekTick", false)
                && !item.optBoolean("readOnly", false)
                && !item.optString("id", "").isEmpty();
        for (int i = 0; i < WEEK_DAY_IDS.length; i++) {
            boolean today = i == todayIndex;
            // A missing marks array or one shorter than seven reads as "future", which draws the
            // faint dot and speaks the bare day name.
            String mark = marks == null ? "future" : marks.optString(i, "future");
            // Only an open box for today is upgraded; a completed or missed mark for today is kept
            // as it is.
            if (today && todayPartial && "open".equals(mark)) {
                mark = "partial";
            }
            drawBox(row, WEEK_DAY_IDS[i], mark);
            // A missing day entry speaks an empty name, leaving only the mark's wording.
            JSONObject day = weekDays.optJSONObject(i);
            String dayName = dayName(mark, dated, day == null ? "" : day.optString("name", ""));
            // Today's box ticks this habit and announces that action;
            // others open the fill-in.
            if (today && tickable) {
                Intent check = new Intent();
                check.putExtra("taskId", item.optString("id", ""));
                check.putExtra("occurrenceKey", item.optString("occurrenceKey", ""));
                // Week ticks always use the slice's dayKey; unlike item rows, a row's tickDay is
                // not consulted here.
                check.putExtra("dayKey", dayKey);
                row.setOnClickFillInIntent(WEEK_DAY_IDS[i], check);
                row.setContentDescription(WEEK_DAY_IDS[i],
                        dayName + ". " + context.getString(R.string.widget_check_named, title));
            } else {
                row.setOnClickFillInIntent(WEEK_DAY_IDS[i], open);
                row.setContentDescription(WEEK_DAY_IDS[i], dayName);
            }
        }
        row.setOnClickFillInIntent(R.id.widget_item_row, open);
        return row;
    }

    /** Maps a day mark onto its box drawable and tint role; unknown marks
     * get a faint dot. */
    private void drawBox(RemoteViews row, int boxId, String mark) {
        int icon;
        WidgetTheme.Role role;
        switch (mark) {
            case "completed":
                icon = R.drawable.widget_check_on;
                role = WidgetTheme.Role.ACCENT;
                break;
            case "partial":
                icon = R.drawable.widget_habit_part;
                role = WidgetTheme.Role.ACCENT;
                break;
            case "skipped":
                icon = R.drawable.widget_habit_skip;
                role = WidgetTheme.Role.TEXT_MUTED;
                break;
            case "wont_do":
                icon = R.drawable.widget_habit_wont;
                role = WidgetTheme.Role.TEXT_MUTED;
                break;
            case "missed":
                icon = R.drawable.widget_check_off;
                role = WidgetTheme.Role.TEXT_MUTED;
                break;
            case "open":
                // open = due, nothing logged: the actionable accent check
                icon = R.drawable.widget_check_off;
                role = WidgetTheme.Role.ACCENT;
                break;
            default:
                icon = R.drawable.widget_habit_dot;
                role = WidgetTheme.Role.BORDER;
                break;
        }
        row.setImageViewResource(boxId, icon);
        theme.tint(row, boxId, role);
    }

    /** The box's spoken label for its mark; the off day's wording depends
     * on whether the row is dated. Unknown marks speak the day name alone. */
    private String dayName(String mark, boolean dated, String shortName) {
        switch (mark) {
            case "completed":
                return context.getString(R.string.widget_habit_day_completed, shortName);
            case "partial":
                return context.getString(R.string.widget_habit_day_partial, shortName);
            case "skipped":
                return context.getString(R.string.widget_habit_day_skipped, shortName);
            case "wont_do":
                return context.getString(R.string.widget_habit_day_wont_do, shortName);
            case "missed":
                return context.getString(R.string.widget_habit_day_missed, shortName);
            case "off":
                // An off day on a dated row is worded as having no check-in.
                return context.getString(dated
                        ? R.string.widget_habit_day_no_check_in
                        : R.string.widget_habit_day_off, shortName);
            case "open":
                return context.getString(R.string.widget_habit_day_open, shortName);
            case "empty":
                return context.getString(R.string.widget_habit_day_empty, shortName);
            default:
                // Marks not listed above, such as "future", speak only the day name.
                return shortName;
        }
    }

    /** The fill-in intent for a row open: the allowed route, or nothing.
     * Shared by every row-open path (item, week, header). */
    private static Intent openFill(String route) {
        Intent intent = new Intent();
        // A route that is empty or not allowed leaves the intent without a route extra.
        if (!route.isEmpty() && WidgetDataStore.isAllowedLaunchRoute(route)) {
            intent.putExtra("route", route);
        }
        return intent;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the system show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct row layouts returned by getViewAt (item, week row,
        // header); a fourth layout needs this raised.
        return 3; // item, week-row, header
    }

    @Override
    public long getItemId(int position) {
        JSONObject item = items.optJSONObject(position);
        // Rows sharing an id get the same item id, and a row without an id gets the hash of its
        // position as text, so the id follows the row's position rather than its content.
        return item == null ? position : item.optString("id", String.valueOf(position)).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
