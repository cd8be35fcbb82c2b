package app.lanvora.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flattens the snapshot's chores block into one row list: a header per
 * person, their chores, and a "more" row for those not shown.
 */
public final class ChoreRows {

    public static final String CHORES_ROUTE = "/household/chores";

    public static final String NEW_CHORE_ROUTE = "/household/chores?new=1";

    /** Where a household is set up. */
    public static final String SETTINGS_ROUTE = "/household/settings";

    /** The texts the rows are built from. */
    public static final class Labels {
        final String toDo;
        final String more;
        final String noHousehold;
        final String allDone;
        final String openToFill;

        public Labels(String toDo, String more, String noHousehold,
                      String allDone, String openToFill) {
            this.toDo = toDo;
            this.more = more;
            this.noHousehold = noHousehold;
            this.allDone = allDone;
            this.openToFill = openToFill;
        }
    }

    public static final Labels ENGLISH = new Labels(
            "%d to do", "+ %d more",
            "Make a household to share chores", "No chores to do",
            "Open the app to fill this widget");

    private ChoreRows() {}

    /**
     * Never returns null. A null snapshot gives an empty list. A missing chores key gives one fill
     * row, and a chores value that is null or not an object gives one household row. When no
     * person makes a section, the result is one done row.
     */
    public static JSONArray build(JSONObject snapshot, Labels labels) {
        JSONArray rows = new JSONArray();
        if (snapshot == null) {
            return rows;
        }
        // A chores key that is present but null or not an object falls through to the household
        // branch below.
        if (!snapshot.has("chores")) {
            // The snapshot carries no chores at all: the app has to fill it first.
            rows.put(info("info:fill", labels.openToFill, "/"));
            return rows;
        }
        JSONObject block = snapshot.optJSONObject("chores");
        if (block == null) {
            // No household: point at the screen that makes one.
            rows.put(info("info:none", labels.noHousehold, SETTINGS_ROUTE));
            return rows;
        }

        JSONArray people = block.optJSONArray("people");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (person == null) {
                continue;
            }
            JSONArray personRows = person.optJSONArray("rows");
            int shown = personRows == null ? 0 : personRows.length();
            // openCount falls back to the number of shown rows. For example, 5 open with 3 shown
            // adds a "+ 2 more" row.
            int open = person.optInt("openCount", shown);
            // A person with rows but an openCount of 0 still gets a section, without a more row.
            if (open <= 0 && shown == 0) {
                // Nothing open and no rows: no section for this person.
                continue;
            }
            // A missing member id falls back to the array index. It forms both the header id and
            // the more-row id.
            String who = person.optString("memberId", String.valueOf(i));
            rows.put(HomeRows.row("header:" + who, "header",
                    person.optString("name", ""),
                    String.format(labels.toDo, open), CHORES_ROUTE));
            for (int j = 0; j < shown; j++) {
                JSONObject chore = personRows.optJSONObject(j);
                // Null entries are skipped but still count toward shown, so the more count ignores
                // them.
                if (chore != null) {
                    rows.put(asChore(chore));
                }
            }
            int cut = open - shown;
            if (cut > 0) {
                rows.put(HomeRows.row("info:" + who + ":more", "info",
                        String.format(labels.more, cut), "", CHORES_ROUTE));
            }
        }

        // No sections at all: everything is done.
        if (rows.length() == 0) {
            rows.put(info("info:done", labels.allDone, CHORES_ROUTE));
        }
        return rows;
    }

    /** Copies a chore row and points its tap at the chores screen. */
    private static JSONObject asChore(JSONObject chore) {
        try {
            JSONObject copy = new JSONObject(chore.toString());
            copy.put("route", CHORES_ROUTE);
            return copy;
        } catch (JSONException e) {
            return chore;
        }
    }

    private static JSONObject info(String id, String label, String route) {
        return HomeRows.row(id, "info", label, "", route);
    }
}
