package app.lanvora.widget;

/**
 * How many rows a widget can hold, and how much of the next one may stay
 * visible — plus the same arithmetic for the Month page's week rows.
 *
 * <p>Pure arithmetic, no Android types.
 */
public final class WidgetFit {

  /** Chrome above a widget's list rows. */
  public static final int CHROME_DP = 80;

  /** Smallest leftover below the last whole row that is kept as a peek of the next one. */
  public static final int PEEK_DP = 20;

  /** Height of a task-list row. */
  public static final int ROW_DP = 52;

  /** Height of a week-page row. */
  public static final int WEEK_ROW_DP = 66;

  /** Widgets shorter than this are short; see {@link #isShort}. */
  public static final int SHORT_DP = 120;

  /** Chrome above the Home widget's rows. */
  public static final int HOME_CHROME_DP = 96;

  /** Chrome above a short widget's rows. */
  public static final int SHORT_CHROME_DP = 64;

  /** Height of the quote row. */
  public static final int QUOTE_DP = 72;

  /** The Month page's weekday-letters row. */
  public static final int MONTH_LETTERS_DP = 14;

  /** A week page's weekday-letters row. */
  public static final int WEEK_LETTERS_DP = 16;

  /** Smallest height of a Month page week row. */
  public static final int MONTH_WEEK_MIN_DP = 16;

  private WidgetFit() {}

  /**
   * The window {@code [start, end)} of week rows that fits, kept around
   * {@code focusIndex}.
   *
   * <p>{@code height <= 0} means "height unknown", and then every week is shown.
   */
  public static int[] monthWeeks(int height, int bottomPx, int weekCount, int focusIndex) {
    // An unknown height, or no weeks, shows every week. A negative count gives the empty window
    // [0, 0).
    if (height <= 0 || weekCount <= 0) return new int[] {0, Math.max(0, weekCount)};
    // A height of 100 with a bottom of 20 leaves 66 for rows, which is 4 week rows of 16.
    int rowBudget = height - Math.max(0, bottomPx) - MONTH_LETTERS_DP;
    // At least one row is kept even when the budget is zero or negative.
    int perPage = Math.max(1, rowBudget / MONTH_WEEK_MIN_DP);
    if (perPage >= weekCount) return new int[] {0, weekCount};
    int focus = Math.max(0, Math.min(weekCount - 1, focusIndex));
    // The window stays at the top unless the focused week would fall below it, and then it ends on
    // that week. With 6 weeks, 4 per page and focus 5, the window is [2, 6); with focus 1 it is
    // [0, 4).
    int end = Math.min(weekCount, Math.max(focus + 1, perPage));
    return new int[] {end - perPage, end};
  }

  /**
   * Rows that fit whole under {@code chrome}; {@code -1} when the height or the
   * row height is unknown.
   */
  public static int fullRows(int height, int chrome, int rowDp) {
    if (height <= 0 || rowDp <= 0) return -1;
    int body = height - Math.max(0, chrome);
    // A height of 200 with chrome 80 and rows of 52 leaves a body of 120, which holds 2 whole
    // rows.
    return body <= 0 ? 0 : body / rowDp;
  }

  /**
   * Bottom padding for a list cut at {@link #fullRows}: the leftover under the
   * last whole row, or 0 when that leftover is below {@link #PEEK_DP}.
   */
  public static int clipPaddingDp(int height, int chrome, int rowDp) {
    if (height <= 0 || rowDp <= 0) return 0;
    int body = height - Math.max(0, chrome);
    if (body <= 0) return 0;
    int remainder = body % rowDp;
    // A body of 120 leaves 16 below 2 rows of 52, which is under PEEK_DP, so the result is 0. A
    // body of 130 leaves 26, which is kept as the padding.
    return remainder < PEEK_DP ? 0 : remainder;
  }

  /** As {@link #clipPaddingDp}, but only when some of the {@code itemCount} rows are hidden. */
  public static int listPaddingDp(int height, int chrome, int rowDp, int itemCount) {
    // An unknown row count (-1) counts as nothing hidden, so there is no padding.
    if (hiddenCount(itemCount, fullRows(height, chrome, rowDp)) <= 0) return 0;
    return clipPaddingDp(height, chrome, rowDp);
  }

  /** Rows of {@code total} that do not fit in {@code visible}; 0 when {@code visible} is unknown. */
  public static int hiddenCount(int total, int visible) {
    return visible < 0 || total <= visible ? 0 : total - visible;
  }

  /** Whether a known height is below {@link #SHORT_DP}. */
  public static boolean isShort(int height) {
    return height > 0 && height < SHORT_DP;
  }
}
