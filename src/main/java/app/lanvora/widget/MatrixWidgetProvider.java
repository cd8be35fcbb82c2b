/*
 * Builds the priority matrix widget: four quadrant cells, each with its own collection list. build
 * chooses between the locked, stale and showing states. Only the showing state themes the cells,
 * fills the counts and binds each list to MatrixWidgetService with its quadrant key. All the id
 * arrays, WASH_ALPHA and WASH_ROLE are indexed by position in QUADRANTS, so entry i of each
 * belongs to the same cell. redrawEvery makes every list reload before the shared redraw runs, and
 * draw rebuilds one instance without using its height.
 */
package app.lanvora.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONObject;

/**
 * Priority matrix widget: four quadrant cells, each with its own task list.
 */
public class MatrixWidgetProvider extends PlannerWidgetProvider {

  /**
   * This order must match every parallel array below and listSlot, because one index addresses all
   * of them.
   */
  static final String[] QUADRANTS = {"do", "schedule", "delegate", "later"};

  private static final int[] LIST_IDS = {
      R.id.widget_matrix_list_do, R.id.widget_matrix_list_schedule,
      R.id.widget_matrix_list_delegate, R.id.widget_matrix_list_later
  };
  private static final int[] EMPTY_IDS = {
      R.id.widget_matrix_empty_do, R.id.widget_matrix_empty_schedule,
      R.id.widget_matrix_empty_delegate, R.id.widget_matrix_empty_later
  };
  private static final int[] BG_IDS = {
      R.id.widget_matrix_bg_do, R.id.widget_matrix_bg_schedule,
      R.id.widget_matrix_bg_delegate, R.id.widget_matrix_bg_later
  };
  private static final int[] HEAD_IDS = {
      R.id.widget_matrix_head_do, R.id.widget_matrix_head_schedule,
      R.id.widget_matrix_head_delegate, R.id.widget_matrix_head_later
  };
  private static final int[] TITLE_IDS = {
      R.id.widget_matrix_title_do, R.id.widget_matrix_title_schedule,
      R.id.widget_matrix_title_delegate, R.id.widget_matrix_title_later
  };
  private static final int[] COUNT_IDS = {
      R.id.widget_matrix_count_do, R.id.widget_matrix_count_schedule,
      R.id.widget_matrix_count_delegate, R.id.widget_matrix_count_later
  };
  private static final int[] CELL_IDS = {
      R.id.widget_matrix_cell_do, R.id.widget_matrix_cell_schedule,
      R.id.widget_matrix_cell_delegate, R.id.widget_matrix_cell_later
  };

  // Wash alpha per quadrant background.
  private static final int[] WASH_ALPHA = {56, 31, 26, 20};
  // Theme role that tints each quadrant's wash.
  private static final WidgetTheme.Role[] WASH_ROLE = {
      WidgetTheme.Role.ACCENT, WidgetTheme.Role.ACCENT,
      WidgetTheme.Role.TEXT_MUTED, WidgetTheme.Role.TEXT_MUTED
  };

  /**
   * Unlike the height-based providers, this one ignores the widget size and rebuilds the full
   * layout.
   */
  @Override void draw(Context ctx, AppWidgetManager mgr, int id, JSONObject data) {
    updateAppWidget(ctx, mgr, id, data);
  }

  // The quadrant lists are collection views, so tell each to reload its data before redrawing.
  @Override void redrawEvery(Context ctx, JSONObject data) {
    // Without a manager, or with no matrix widgets placed, nothing is notified or redrawn.
    AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
    if (mgr == null) return;
    ComponentName cn = new ComponentName(ctx, MatrixWidgetProvider.class);
    int[] ids = mgr.getAppWidgetIds(cn);
    if (ids == null || ids.length == 0) return;
    // All instances are notified per list id, so each quadrant's factory re-reads its rows before
    // the views are rebuilt.
    for (int listId : LIST_IDS) mgr.notifyAppWidgetViewDataChanged(ids, listId);
    super.redrawEvery(ctx, data);
  }

  static void updateAppWidget(Context ctx, AppWidgetManager mgr, int id, JSONObject data) {
    mgr.updateAppWidget(id, build(ctx, id, data));
  }

  private static RemoteViews build(Context ctx, int id, JSONObject data) {
    WidgetTheme t = WidgetTheme.from(data);
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_matrix);
    applyPanelTheme(v, t, false);
    t.textColor(v, R.id.widget_empty, WidgetTheme.Role.TEXT_MUTED);

    boolean locked = PlanLock.locked(data, "matrix");
    // Locked takes precedence: a locked widget is never marked stale. Otherwise a stale day, a
    // null snapshot or a missing matrixItems key each mark it stale.
    boolean stale = !locked && (WidgetDay.isStale(data) || data == null || !data.has("matrixItems"));
    boolean show = !locked && !stale;
    v.setViewVisibility(R.id.widget_matrix_grid, show ? View.VISIBLE : View.GONE);
    v.setViewVisibility(R.id.widget_empty, show ? View.GONE : View.VISIBLE);
    // Locked: show the plus label and send the tap to the plans screen.
    v.setViewVisibility(R.id.widget_day_label, locked ? View.VISIBLE : View.GONE);
    v.setTextViewText(R.id.widget_day_label,
        locked ? ctx.getString(R.string.widget_part_of_plus) : "");
    // In the showing state the empty text is set to "" even though it is hidden above.
    v.setTextViewText(R.id.widget_empty,
        locked ? ctx.getString(R.string.widget_matrix_plus)
            : stale ? staleHint(ctx) : "");
    // Locked widgets open the plans screen; otherwise they open the "/priority" route.
    PendingIntent open = locked ? openPlansPi(ctx, id)
        : openRoutePi(ctx, id, WidgetRequestCodes.HEADER, "/priority");
    openThese(v, open, R.id.widget_root, R.id.widget_header, R.id.widget_title,
        R.id.widget_day_label, R.id.widget_subtitle, R.id.widget_empty);
    // Locked and stale widgets return here, with no cells themed and no lists bound.
    if (!show) return v;

    // A missing matrixCounts object leaves every count at 0.
    JSONObject counts = data == null ? null : data.optJSONObject("matrixCounts");
    for (int i = 0; i < QUADRANTS.length; i++) {
      t.tint(v, BG_IDS[i], WASH_ROLE[i]);
      // setImageAlpha takes 0 to 255; for example, 56 for "do" gives a wash of about 22% opacity.
      v.setInt(BG_IDS[i], "setImageAlpha", WASH_ALPHA[i]);
      t.textColor(v, TITLE_IDS[i], WidgetTheme.Role.ACCENT);
      t.textColor(v, COUNT_IDS[i], WidgetTheme.Role.TEXT_MUTED);
      t.textColor(v, EMPTY_IDS[i], WidgetTheme.Role.TEXT_MUTED);
      int count = counts == null ? 0 : counts.optInt(QUADRANTS[i], 0);
      // A zero count shows blank rather than "0".
      v.setTextViewText(COUNT_IDS[i], count > 0 ? String.valueOf(count) : "");
      openThese(v, open, CELL_IDS[i], HEAD_IDS[i], TITLE_IDS[i], COUNT_IDS[i], EMPTY_IDS[i]);
      // Each quadrant gets a fresh intent carrying its own key, which MatrixWidgetService reads to
      // pick the rows.
      Intent svc = new Intent(ctx, MatrixWidgetService.class);
      svc.putExtra(MatrixWidgetService.EXTRA_QUADRANT, QUADRANTS[i]);
      // Each quadrant passes its own list id, empty view and slot number.
      bindTaskList(ctx, v, id, svc, LIST_IDS[i], EMPTY_IDS[i], listSlot(i));
    }
    return v;
  }

  /** Slot number of a quadrant's list, starting at 1. */
  static int listSlot(int i) {
    // Indexes 0 to 3 map to slots 1 to 4; for example, "later" at index 3 gets slot 4.
    return i + 1;
  }

  /**
   * The four quadrant lists are bound inside build, one per cell.
   */
  @Override boolean hasList() { return false; }
}
