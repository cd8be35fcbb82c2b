package app.lanvora.widget;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the Home widget's rows from the bridge snapshot, in the section
 * order chosen in Home settings. Pure data in, pure data out: no Android
 * here.
 *
 *   1. A task belongs to one day. The agenda is taken from the visible
 *      `day` and never recomputed.
 *   2. Every task and habit row carries the day it was listed for in
 *      `tickDay`.
 *   3. Habits, meals and the week are not carried past midnight; on a
 *      past snapshot those sections are left out. */
public final class HomeRows {

    private HomeRows() {}

    /** English defaults for the labels. */
    public static final Labels ENGLISH = new Labels(
        "Today",
        "Up next",
        "Habits",
        "Meals",
        "This week",
        "Day changed \u2014 open the app to refresh",
        "Add Today, Habits or another card to Home to see it here",
        "%d to do",
        "%d to buy",
        "%d planned",
        "Nothing planned",
        "+ %d more"
    );

    /** Used when the snapshot's home.order is absent. */
    static final String[] DEFAULT_ORDER = { "today", "next", "habits", "shopping", "meals", "week" };

    /** Row kinds. */
    public static final String KIND_HEADER = "header";
    public static final String KIND_INFO = "info";
    /** Key of the day a task or habit row was listed for (rule 2). */
    public static final String TICK_DAY = "tickDay";

    /** The strings assembly needs; count formats such as "%d to do" are
     * filled here. Kept as data so it can be built without Context. */
    public static final class Labels {
        final String today, upNext, habits, meals, week, stale,
            noSections, toDo, toBuy, planned, nothingPlanned, more;

        public Labels(
            String today, String upNext, String habits, String meals, String week,
            String stale, String noSections, String toDo, String toBuy, String planned,
            String nothingPlanned, String more
        ) {
            this.today = today;
            this.upNext = upNext;
            this.habits = habits;
            this.meals = meals;
            this.week = week;
            this.stale = stale;
            this.noSections = noSections;
            this.toDo = toDo;
            this.toBuy = toBuy;
            this.planned = planned;
            this.nothingPlanned = nothingPlanned;
            this.more = more;
        }
    }

    /** One row. An empty route is left out of the row. */
    static JSONObject row(
        String id, String kind, String title, String timeLabel, String route
    ) {
        JSONObject row = new JSONObject();
        try {
            row.put("id", id);
            row.put("kind", kind);
            row.put("title", title);
            row.put("timeLabel", timeLabel);   // carries a task's time, or a row's detail line
            // route must not be null: isEmpty is called on it.
            if (!route.isEmpty()) row.put("route", route);
        } catch (JSONException ignored) {}
        return row;
    }

    public static JSONArray build(JSONObject snapshot, String todayKey, Labels labels) {
        JSONArray rows = new JSONArray();
        // A null snapshot gives an empty array, not the no-sections row.
        if (snapshot == null) return rows;

        Rows b = new Rows(snapshot, todayKey, labels, rows);
        JSONObject home = snapshot.optJSONObject("home");
        JSONArray order = home == null ? null : home.optJSONArray("order");
        if (order == null) {
            for (String s : DEFAULT_ORDER) b.section(s);
            return rows;
        }
        // A saved-empty order means every card is turned off: say so
        // instead of leaving the sheet blank.
        if (order.length() == 0) {
            b.info("empty", labels.noSections, "", "/");
            return rows;
        }
        // Sections run in array order; an id the switch does not know adds nothing.
        for (int i = 0; i < order.length(); i++) b.section(order.optString(i, ""));
        return rows;
    }

    /** Folds the snapshot into rows. The "already listed" set spans all
     * sections, so a task shown once is not repeated by a later one. */
    private static final class Rows {
        final JSONObject snapshot;
        final JSONObject home;
        final JSONObject day;
        final String snapshotDay;
        final boolean snapshotDayPast;
        final Labels labels;
        final JSONArray rows;
        final Set<String> listed = new HashSet<>();

        Rows(JSONObject snapshot, String todayKey, Labels labels, JSONArray rows) {
            this.snapshot = snapshot;
            this.home = snapshot.optJSONObject("home");
            // May be null; today() then shows the stale hint and next() adds nothing.
            this.day = WidgetDay.visibleDay(snapshot, todayKey);
            this.snapshotDay = snapshot.optString("dayKey", "");
            this.snapshotDayPast = WidgetDay.isSnapshotDayPast(snapshot, todayKey);
            this.labels = labels;
            this.rows = rows;
        }

        void section(String id) {
            switch (id) {
                case "today" -> today();
                case "next" -> next();
                case "habits" -> habits();
                case "shopping" -> shopping();
                case "meals" -> meals();
                case "week" -> week();
                default -> {}   // unknown section id: skipped
            }
        }

        // Without a visible day the agenda shows the stale hint.
        void today() {
            header("today", labels.today, "", "/calendar");
            if (day == null) {
                info("today", labels.stale, "", "/");
                return;
            }
            JSONArray items = day.optJSONArray("items");
            int n = items == null ? 0 : items.length();
            String dayKey = day.optString("dayKey", "");
            for (int i = 0; i < n; i++) {
                JSONObject src = items.optJSONObject(i);
                if (src == null) continue;
                // Recorded so a later section skips this task; a row is added even if its id was
                // already listed.
                listed.add(src.optString("id", ""));
                rows.put(withTickDay(src, dayKey));
            }
            // An empty day gives one info row with no route.
            if (n == 0) info("today", day.optString("emptyHint", "Nothing on the calendar today"), "", "");
        }

        void next() {
            if (day == null) return;
            JSONObject t = day.optJSONObject("nextTask");
            String id = t == null ? "" : t.optString("id", "");
            // Listed earlier means this section has nothing to add, so it
            // draws no header.
            if (id.isEmpty() || listed.contains(id)) return;
            header("next", labels.upNext, "", "/calendar");
            listed.add(id);
            rows.put(withTickDay(t, day.optString("dayKey", "")));
        }

        // Habits are for the snapshot's day only; a past snapshot shows none.
        void habits() {
            if (snapshotDayPast) return;
            JSONArray src = snapshot.optJSONArray("habitItems");
            JSONArray fresh = new JSONArray();
            for (int i = 0; src != null && i < src.length(); i++) {
                JSONObject h = src.optJSONObject(i);
                // Rows without an id share the key "", so only the first of them gets through, and
                // none gets through if an id-less row was listed before.
                if (h == null || listed.contains(h.optString("id", ""))) continue;
                listed.add(h.optString("id", ""));
                fresh.put(withTickDay(h, snapshotDay));
            }
            if (fresh.length() == 0) return;
            // The count is of rows shown here, e.g. 4 habits with 1 already listed reads 3 to do.
            header("habits", labels.habits, String.format(labels.toDo, fresh.length()), "/habits");
            for (int i = 0; i < fresh.length(); i++) rows.put(fresh.opt(i));
        }

        void shopping() {
            // One header for the whole list, then the items the snapshot
            // carries, then how many more are open.
            JSONObject sh = home == null ? null : home.optJSONObject("shopping");
            JSONArray items = sh == null ? null : sh.optJSONArray("items");
            if (items == null || items.length() == 0) return;
            // openCount defaults to the items carried. E.g. openCount 12 with 5 items adds "+ 7
            // more".
            int count = sh.optInt("openCount", items.length());
            String route = sh.optString("route", "");
            header("shopping", sh.optString("listName", "Shopping"),
                String.format(labels.toBuy, count), route);
            for (int i = 0; i < items.length(); i++) info("shopping", items.optString(i, ""), "", route);
            if (count > items.length()) {
                info("shopping", String.format(labels.more, count - items.length()), "", route);
            }
        }

        // Meal rows have no time and no route: today's first, then ahead.
        void meals() {
            if (snapshotDayPast) return;
            JSONObject m = home == null ? null : home.optJSONObject("meals");
            JSONArray ahead = m == null ? null : m.optJSONArray("ahead");
            JSONArray today = m == null ? null : m.optJSONArray("today");
            int total = (today == null ? 0 : today.length())
                + (ahead == null ? 0 : ahead.length());
            // The header is drawn only when today or ahead has a meal.
            if (total == 0) return;
            header("meals", labels.meals, "", "");
            addMeals(today);
            addMeals(ahead);
        }

        void week() {
            if (snapshotDayPast) return;
            JSONArray week = home == null ? null : home.optJSONArray("week");
            boolean any = false;
            for (int i = 0; week != null && i < week.length(); i++) {
                JSONObject d = week.optJSONObject(i);
                if (d != null && d.optInt("count", 0) > 0) any = true;
            }
            if (!any) return;
            header("week", labels.week, "", "/calendar");
            // Every day is listed once any day has something planned.
            for (int i = 0; i < week.length(); i++) {
                JSONObject d = week.optJSONObject(i);
                if (d == null) continue;
                int count = d.optInt("count", 0);
                String dayKey = d.optString("dayKey", "");
                info("week", d.optString("dayLabel", ""), weekDetail(d, count, labels),
                    // A valid day opens that day; otherwise the calendar.
                    dayKey.matches("\\d{4}-\\d{2}-\\d{2}") ? "/calendar?date=" + dayKey : "/calendar");
            }
        }

        private static String weekDetail(JSONObject d, int count, Labels labels) {
            if (count == 0) return labels.nothingPlanned;
            JSONArray titles = d.optJSONArray("titles");
            if (titles == null || titles.length() == 0) {
                // No titles: only the count.
                return String.format(labels.planned, count);
            }
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < titles.length(); i++) {
                if (s.length() > 0) s.append(", ");
                s.append(titles.optString(i, ""));
            }
            // E.g. count 5 with 2 titles gives "a, b + 3 more"; more titles than count adds no
            // suffix.
            int rest = count - titles.length();
            if (rest > 0) s.append(' ').append(String.format(labels.more, rest));
            return s.toString();
        }

        private void addMeals(JSONArray source) {
            for (int i = 0; source != null && i < source.length(); i++) {
                JSONObject m = source.optJSONObject(i);
                if (m == null) continue;
                String day = m.optString("dayLabel", "");
                String slot = m.optString("slot", "");
                // The day and slot join as "Tue · Lunch"; when one is empty the other stands
                // alone.
                String detail = day.isEmpty() ? slot : (slot.isEmpty() ? day : day + " · " + slot);
                info("meals", m.optString("title", ""), detail, "");
            }
        }

        private void header(String section, String title, String detail, String route) {
            put(row("header:" + section, KIND_HEADER, title, detail, route));
        }

        // Ids are "info:<section>:<index within that section>".
        private int infoInSection = 0;
        private String infoSection = "";

        void info(String section, String title, String detail, String route) {
            // Numbering restarts whenever the section changes, so ids stay unique only while a
            // section's info rows are added in one run.
            if (!section.equals(infoSection)) { infoSection = section; infoInSection = 0; }
            put(row("info:" + section + ":" + infoInSection++, KIND_INFO, title, detail, route));
        }

        private void put(JSONObject r) {
            rows.put(r);
        }
    }

    /**
     * Writes tickDay into the given object itself and returns it, so the snapshot's own item gains
     * the key too.
     */
    private static JSONObject withTickDay(JSONObject task, String dayKey) {
        try {
            task.put(TICK_DAY, dayKey);
        } catch (JSONException ignored) {}
        return task;
    }
}
