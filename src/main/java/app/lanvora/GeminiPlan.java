/*
 * Builds the sentence an assistant speaks for today's plan from the widget JSON payload, plus the
 * reply for a task queued for later. today parses the JSON and asks WidgetDay for the visible day
 * object. WidgetSort orders that day's events, which become Line values, and at most
 * TODAY_MAX_LINES of them are read aloud. A missing, malformed, dateless or stale payload yields a
 * Today marked unavailable, carrying an explanatory sentence and no lines.
 */
package app.lanvora;

import app.lanvora.widget.WidgetDay;
import app.lanvora.widget.WidgetSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeminiPlan {
    /**
     * Caps only the spoken part; Today.lines still holds every event, and the remainder is counted
     * in a closing "more in the app" sentence.
     */
    static final int TODAY_MAX_LINES = 6;

    private GeminiPlan() {}

    public static String taskTitle(String request) {
        return AssistantAction.taskTitle(request);
    }

    public static String queuedSpeech(String title) {
        return "Added " + title + ". It will be on your list the next time LanvoRa is open.";
    }

    /**
     * Reads today's key from the envelope itself through WidgetDay.todayKey; the overload below
     * lets the caller supply the key instead.
     */
    public static Today today(String json) {
        JSONObject envelope = parse(json);
        if (envelope == null) return unpublished();
        return today(envelope, WidgetDay.todayKey(envelope));
    }

    static Today today(String json, String todayKey) {
        JSONObject envelope = parse(json);
        if (envelope == null) return unpublished();
        return today(envelope, todayKey);
    }

    /**
     * Null, blank and malformed JSON all come back as null, which both today overloads turn into
     * the unpublished reply.
     */
    private static JSONObject parse(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException error) {
            return null;
        }
    }

    private static Today today(JSONObject envelope, String todayKey) {
        // A null key is passed on as an empty string, so WidgetDay never receives null.
        JSONObject day = WidgetDay.visibleDay(envelope, todayKey != null ? todayKey : "");
        // No visible day means the stored plan belongs to another day; its envelope label names
        // that day in the reply.
        if (day == null) return stale(envelope.optString("dayLabel", ""));
        // A payload with no date cannot be tied to today's plan.
        if (envelope.optString("dayKey", "").isEmpty() && day == envelope) return unpublished();
        JSONArray ordered = WidgetSort.ordered(day, WidgetSort.effective(null, envelope));
        List<Line> lines = linesOf(ordered);
        // An empty line list is still available: speak then answers that nothing is planned.
        return new Today(speak(lines), lines, day.optString("dayLabel", ""), false);
    }

    /**
     * Skips entries that are not objects and events whose trimmed title is empty; a missing time
     * label becomes an empty string. The list is unmodifiable.
     */
    private static List<Line> linesOf(JSONArray events) {
        List<Line> lines = new ArrayList<>();
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event == null) continue;
            String title = event.optString("title", "").trim();
            if (title.isEmpty()) continue;
            lines.add(new Line(event.optString("timeLabel", "").trim(), title));
        }
        return Collections.unmodifiableList(lines);
    }

    private static String speak(List<Line> lines) {
        if (lines.isEmpty()) return "There's nothing on your plan for today.";

        // With 9 lines, reading is 6 and omitted is 3, giving " And 3 more in the app."; with 7
        // lines it says "one more".
        int reading = Math.min(lines.size(), TODAY_MAX_LINES);
        StringBuilder plan = new StringBuilder();
        for (int index = 0; index < reading; index++) {
            if (index > 0) plan.append(' ');
            Line line = lines.get(index);
            // An event without a time is read as its title alone.
            if (line.time.isEmpty()) plan.append(line.title).append('.');
            else plan.append(line.time).append(", ").append(line.title).append('.');
        }
        int omitted = lines.size() - reading;
        String andMore = omitted > 0
                ? " And " + (omitted == 1 ? "one" : Integer.toString(omitted)) + " more in the app."
                : "";
        // The count covers every line, not just the ones read. For example, two lines give "Today
        // you have 2 things. 9:00, Standup. Lunch."
        return "Today you have " + things(lines.size()) + ". " + plan + andMore;
    }

    private static String things(int count) {
        return count == 1 ? "one thing" : count + " things";
    }

    private static Today unpublished() {
        return new Today(
                "LanvoRa has not published a plan on this phone yet. Open it, then ask again.",
                Collections.emptyList(), "", true);
    }

    private static Today stale(String dayLabel) {
        // A null or empty label reads as "another day", while the returned Today keeps the label
        // or an empty string.
        String day = dayLabel != null && !dayLabel.isEmpty() ? dayLabel : "another day";
        return new Today("The plan on this phone is from " + day + ". Open LanvoRa to refresh it.",
                Collections.emptyList(), dayLabel != null ? dayLabel : "", true);
    }

    public static final class Line {
        public final String time;
        public final String title;

        Line(String time, String title) {
            this.time = time;
            this.title = title;
        }
    }

    public static final class Today {
        public final String spoken;
        public final List<Line> lines;
        public final String dayLabel;
        public final boolean unavailable;

        Today(String spoken, List<Line> lines, String dayLabel, boolean unavailable) {
            this.spoken = spoken;
            this.lines = lines;
            this.dayLabel = dayLabel;
            this.unavailable = unavailable;
        }
    }
}
