/*
 * Holds the month grid's view ids as four arrays of 42 entries: cell, today, num and dot. Entry i
 * in each array is the id whose name ends in _i, so a caller can loop one index over all four
 * arrays to reach every view of one cell. The class holds only constants and cannot be
 * instantiated.
 */
package app.lanvora.widget;

import app.lanvora.R;

/** View ids for the 42 cells of the month grid. */
final class MonthCellIds {
  /**
   * The private constructor leaves the arrays as static constants only.
   */
  private MonthCellIds() {}
  /**
   * The entries run in order from 0 to 41, so a loop up to CELL.length covers the whole grid. All
   * four arrays must keep the same length and order, or a shared index would reach views from
   * different cells.
   */
  static final int[] CELL = {
      R.id.widget_month_cell_0, R.id.widget_month_cell_1, R.id.widget_month_cell_2,
      R.id.widget_month_cell_3, R.id.widget_month_cell_4, R.id.widget_month_cell_5,
      R.id.widget_month_cell_6, R.id.widget_month_cell_7, R.id.widget_month_cell_8,
      R.id.widget_month_cell_9, R.id.widget_month_cell_10, R.id.widget_month_cell_11,
      R.id.widget_month_cell_12, R.id.widget_month_cell_13, R.id.widget_month_cell_14,
      R.id.widget_month_cell_15, R.id.widget_month_cell_16, R.id.widget_month_cell_17,
      R.id.widget_month_cell_18, R.id.widget_month_cell_19, R.id.widget_month_cell_20,
      R.id.widget_month_cell_21, R.id.widget_month_cell_22, R.id.widget_month_cell_23,
      R.id.widget_month_cell_24, R.id.widget_month_cell_25, R.id.widget_month_cell_26,
      R.id.widget_month_cell_27, R.id.widget_month_cell_28, R.id.widget_month_cell_29,
      R.id.widget_month_cell_30, R.id.widget_month_cell_31, R.id.widget_month_cell_32,
      R.id.widget_month_cell_33, R.id.widget_month_cell_34, R.id.widget_month_cell_35,
      R.id.widget_month_cell_36, R.id.widget_month_cell_37, R.id.widget_month_cell_38,
      R.id.widget_month_cell_39, R.id.widget_month_cell_40, R.id.widget_month_cell_41};
  /**
   * TODAY[i] belongs to the same cell as CELL[i], in the same order.
   */
  static final int[] TODAY = {
      R.id.widget_month_today_0, R.id.widget_month_today_1, R.id.widget_month_today_2,
      R.id.widget_month_today_3, R.id.widget_month_today_4, R.id.widget_month_today_5,
      R.id.widget_month_today_6, R.id.widget_month_today_7, R.id.widget_month_today_8,
      R.id.widget_month_today_9, R.id.widget_month_today_10, R.id.widget_month_today_11,
      R.id.widget_month_today_12, R.id.widget_month_today_13, R.id.widget_month_today_14,
      R.id.widget_month_today_15, R.id.widget_month_today_16, R.id.widget_month_today_17,
      R.id.widget_month_today_18, R.id.widget_month_today_19, R.id.widget_month_today_20,
      R.id.widget_month_today_21, R.id.widget_month_today_22, R.id.widget_month_today_23,
      R.id.widget_month_today_24, R.id.widget_month_today_25, R.id.widget_month_today_26,
      R.id.widget_month_today_27, R.id.widget_month_today_28, R.id.widget_month_today_29,
      R.id.widget_month_today_30, R.id.widget_month_today_31, R.id.widget_month_today_32,
      R.id.widget_month_today_33, R.id.widget_month_today_34, R.id.widget_month_today_35,
      R.id.widget_month_today_36, R.id.widget_month_today_37, R.id.widget_month_today_38,
      R.id.widget_month_today_39, R.id.widget_month_today_40, R.id.widget_month_today_41};
  /**
   * NUM[i] belongs to the same cell as CELL[i], in the same order.
   */
  static final int[] NUM = {
      R.id.widget_month_num_0, R.id.widget_month_num_1, R.id.widget_month_num_2,
      R.id.widget_month_num_3, R.id.widget_month_num_4, R.id.widget_month_num_5,
      R.id.widget_month_num_6, R.id.widget_month_num_7, R.id.widget_month_num_8,
      R.id.widget_month_num_9, R.id.widget_month_num_10, R.id.widget_month_num_11,
      R.id.widget_month_num_12, R.id.widget_month_num_13, R.id.widget_month_num_14,
      R.id.widget_month_num_15, R.id.widget_month_num_16, R.id.widget_month_num_17,
      R.id.widget_month_num_18, R.id.widget_month_num_19, R.id.widget_month_num_20,
      R.id.widget_month_num_21, R.id.widget_month_num_22, R.id.widget_month_num_23,
      R.id.widget_month_num_24, R.id.widget_month_num_25, R.id.widget_month_num_26,
      R.id.widget_month_num_27, R.id.widget_month_num_28, R.id.widget_month_num_29,
      R.id.widget_month_num_30, R.id.widget_month_num_31, R.id.widget_month_num_32,
      R.id.widget_month_num_33, R.id.widget_month_num_34, R.id.widget_month_num_35,
      R.id.widget_month_num_36, R.id.widget_month_num_37, R.id.widget_month_num_38,
      R.id.widget_month_num_39, R.id.widget_month_num_40, R.id.widget_month_num_41};
  /** One dot per cell. */
  static final int[] DOT = {
      R.id.widget_month_dot_0, R.id.widget_month_dot_1, R.id.widget_month_dot_2,
      R.id.widget_month_dot_3, R.id.widget_month_dot_4, R.id.widget_month_dot_5,
      R.id.widget_month_dot_6, R.id.widget_month_dot_7, R.id.widget_month_dot_8,
      R.id.widget_month_dot_9, R.id.widget_month_dot_10, R.id.widget_month_dot_11,
      R.id.widget_month_dot_12, R.id.widget_month_dot_13, R.id.widget_month_dot_14,
      R.id.widget_month_dot_15, R.id.widget_month_dot_16, R.id.widget_month_dot_17,
      R.id.widget_month_dot_18, R.id.widget_month_dot_19, R.id.widget_month_dot_20,
      R.id.widget_month_dot_21, R.id.widget_month_dot_22, R.id.widget_month_dot_23,
      R.id.widget_month_dot_24, R.id.widget_month_dot_25, R.id.widget_month_dot_26,
      R.id.widget_month_dot_27, R.id.widget_month_dot_28, R.id.widget_month_dot_29,
      R.id.widget_month_dot_30, R.id.widget_month_dot_31, R.id.widget_month_dot_32,
      R.id.widget_month_dot_33, R.id.widget_month_dot_34, R.id.widget_month_dot_35,
      R.id.widget_month_dot_36, R.id.widget_month_dot_37, R.id.widget_month_dot_38,
      R.id.widget_month_dot_39, R.id.widget_month_dot_40, R.id.widget_month_dot_41};
}
