package app.lanvora.widget;

/**
 * The pure calendar maths of the Month widget.
 *
 * <p>Everything here works on plain numbers and 10-char local-date keys and
 * touches neither Android nor the TZ database.
 *
 * <p>Day keys are {@code "YYYY-MM-DD"} strings and month keys
 * {@code "YYYY-MM"}, as in the snapshot.
 */
final class MonthGrid {
  /** A fixed six-row grid of seven columns. */
  static final int CELLS = 42;

  private MonthGrid() {}

  /** {@code "YYYY-MM"} of a day key. */
  static String monthOf(String dayKey) {
    return dayKey.substring(0, 7);
  }

  /** The month before/after an {@code "YYYY-MM"} key (negative deltas allowed). */
  static String shift(String monthKey, int delta) {
    // Months are counted from year 0, so carries across years fall out of one division. "2024-01"
    // with delta -1 gives a total of 24287, which is year 2023, month 12.
    int total = year(monthKey) * 12 + (month(monthKey) - 1) + delta;
    // floorDiv and floorMod are used rather than / and % so that a negative total still yields a
    // month in 1–12.
    int y = Math.floorDiv(total, 12);
    int m = Math.floorMod(total, 12) + 1;
    return key(y, m);
  }

  /**
   * The grid's 42 day keys, row-major, for {@code monthKey} with weeks starting
   * on {@code weekStartsOn} (0 = Sunday … 6 = Saturday).
   *
   * <p>Cells outside the month hold the tail of the previous month and the head
   * of the next, so no cell is blank.
   */
  static String[] cells(String monthKey, int weekStartsOn) {
    int y = year(monthKey);
    int m = month(monthKey);
    // lead is 0–6 and a month has at most 31 days, so 6 + 31 = 37 cells always fit in the 42.
    int lead = lead(y, m, weekStartsOn);
    String[] cells = new String[CELLS];
    String previous = shift(monthKey, -1);
    String next = shift(monthKey, 1);
    int previousLength = daysIn(year(previous), month(previous));
    int currentLength = daysIn(y, m);
    for (int cell = 0; cell < CELLS; cell++) {
      // Day numbers start at 1 in the cell after the lead. With lead 3, cells 0–2 get days -2 to
      // 0, which map to the previous month's last three days, and day 0 is its last day.
      int day = cell - lead + 1;
      if (day < 1) {
        cells[cell] = previous + "-" + two(day + previousLength);
      } else if (day > currentLength) {
        cells[cell] = next + "-" + two(day - currentLength);
      } else {
        cells[cell] = monthKey + "-" + two(day);
      }
    }
    return cells;
  }

  /** The rows the month actually needs: four to six. */
  static int weeks(String monthKey, int weekStartsOn) {
    int y = year(monthKey);
    int m = month(monthKey);
    // This rounds up to whole weeks: lead 0 with 28 days gives 4 rows, and lead 6 with 31 days
    // gives 6.
    return (lead(y, m, weekStartsOn) + daysIn(y, m) + 6) / 7;
  }

  /** True when {@code monthKey}'s 1st–last falls inside the span the host shipped. */
  static boolean covers(String monthKey, String from, String to) {
    // A missing or short bound counts as not covered, so no marks are used.
    if (from == null || to == null || from.length() < 10 || to.length() < 10) {
      return false;
    }
    String first = monthKey + "-01";
    String last =
        monthKey + "-" + two(daysIn(year(monthKey), month(monthKey)));
    // Plain string order matches date order because the keys are zero-padded and fixed width.
    return from.compareTo(first) <= 0 && to.compareTo(last) >= 0;
  }

  /**
   * The month to draw: the user's remembered turn while today is still the day
   * the turn was made on, the current month otherwise.
   *
   * <p>A turn does not survive the midnight after it was made, so a widget left
   * on another month comes back to today's month by itself.
   */
  static String shown(String turned, String turnedOn, String todayKey) {
    // A null or malformed turn, or one stamped on another day, falls back to today's month.
    // todayKey itself must not be null.
    if (turned == null || !turned.matches("\\d{4}-\\d{2}") || !todayKey.equals(turnedOn)) {
      return monthOf(todayKey);
    }
    return turned;
  }

  /**
   * How many cells precede the 1st inside the grid: the 1st's weekday minus
   * {@code weekStartsOn}, mod 7.
   */
  private static int lead(int year, int month, int weekStartsOn) {
    int firstWeekday = dayOfWeek(year, month, 1); // 0 = Sunday … 6 = Saturday
    // floorMod keeps the result in 0–6 when weekStartsOn is past the 1st's weekday. A 1st on
    // Tuesday (2) with weeks starting on Wednesday (3) gives 6.
    return Math.floorMod(firstWeekday - weekStartsOn, 7);
  }

  /** 0 = Sunday … 6 = Saturday (Gregorian). */
  static int dayOfWeek(int year, int month, int day) {
    int[] offset = {0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};
    // January and February are counted in the previous year, so a leap day only shifts weekdays
    // from March on.
    int y = month < 3 ? year - 1 : year;
    return (y + y / 4 - y / 100 + y / 400 + offset[month - 1] + day) % 7;
  }

  /**
   * Expects a month from 1 to 12; any other value returns 31.
   */
  static int daysIn(int year, int month) {
    switch (month) {
      case 4: case 6: case 9: case 11:
        return 30;
      case 2:
        return isLeap(year) ? 29 : 28;
      default:
        return 31;
    }
  }

  private static boolean isLeap(int year) {
    return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
  }

  private static int year(String monthKey) {
    return Integer.parseInt(monthKey.substring(0, 4));
  }

  private static int month(String monthKey) {
    return Integer.parseInt(monthKey.substring(5, 7));
  }

  private static String key(int year, int month) {
    return year + "-" + two(month);
  }

  private static String two(int number) {
    // Pads one digit to two: 5 gives "05" and 12 stays "12".
    return number < 10 ? "0" + number : String.valueOf(number);
  }

  /**
   * Whether the widget should ask the user to open the app to see the month's
   * items: the shipped span does not cover the shown month, the tall widget is
   * not already showing a missing snapshot, and either today's list is empty or
   * another month is shown.
   */
  static boolean asksForApp(
      boolean spanCovered,
      int dayItemCount,
      boolean shownIsCurrentMonth,
      boolean snapshotAbsentWhileTall) {
    if (!spanCovered && !snapshotAbsentWhileTall) {
      return dayItemCount == 0 || !shownIsCurrentMonth;
    }
    return false;
  }
}
