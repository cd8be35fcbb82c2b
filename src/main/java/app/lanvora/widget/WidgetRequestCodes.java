package app.lanvora.widget;

/**
 * The request codes handed to {@link android.app.PendingIntent}: one block of
 * {@link #SLOTS} codes per page, one slot per action.
 */
public final class WidgetRequestCodes {
  public static final int HEADER = 0;
  public static final int REFRESH = 1;
  public static final int ADD = 2;
  public static final int COMPLETE = 3;
  public static final int SORT = 4;
  public static final int MONTH = 5;
  public static final int VIEW = 6;
  public static final int FOCUS_START = 7;
  public static final int FOCUS_PAUSE = 8;
  public static final int FOCUS_STOP = 9;
  public static final int MIC = 10;
  public static final int ASK_DAY = 11;
  public static final int ASK_WEEK = 12;
  /**
   * Must stay one more than the highest slot. Raising it to add a slot shifts the codes of every
   * page after page 0.
   */
  public static final int SLOTS = 13;

  private WidgetRequestCodes() {}

  /**
   * The code for {@code page}'s {@code slot}.
   *
   * @throws IllegalArgumentException for a slot this block cannot hold
   */
  public static int of(int page, int slot) {
    if (slot < 0 || slot >= SLOTS) {
      throw new IllegalArgumentException(
          "slot " + slot + " is not below " + SLOTS);
    }
    // Page 2, slot COMPLETE (3) gives 2 * 13 + 3 = 29. Codes stay distinct across pages only while
    // the slot is below SLOTS.
    return page * SLOTS + slot;
  }
}
