/*
 * Builds the task-list widget that shows either the Inbox or a view picked for that widget
 * instance. build resolves the pick against the snapshot and takes the title, open route and add
 * route from it. It then settles on one of four states (locked, waiting, empty or listing), which
 * sets the empty text and the day label. The list is bound to InboxWidgetService, which looks up
 * the same per-widget choice. The row count and the height decide the "more" hint and the padding.
 * onDeleted drops the saved choices for removed widgets and notifies the app.
 */
package app.lanvora.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.lanvora.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxWidgetProvider extends ByHeightWidgetProvider {

  @Override public void onDeleted(Context ctx, int[] ids) {
    super.onDeleted(ctx, ids);
    // Clears the saved view picks for the deleted widget ids before the app is told the set
    // changed.
    WidgetTaskView.forget(ctx, ids);
    // Let the app know the set of home widgets changed.
    PlannerWidgetPlugin.emitHomeWidgetsChanged();
  }

  @Override boolean hasList() { return true; }

  @Override RemoteViews build(Context ctx, int id, JSONObject data, int heightDp) {
    // The pick is stored per widget id, so each instance can show its own view; effective combines
    // it with the snapshot, and its result drives every branch below.
    String selected = WidgetTaskView.effective(WidgetTaskView.picked(ctx, id), data);
    boolean isInbox = "inbox".equals(selected);
    JSONObject view = isInbox ? null : WidgetTaskView.choice(data, selected);
    // Without a chosen view the widget shows the Inbox.
    String title;
    String route = "/inbox";
    String add = "/inbox?compose=1";
    if (view == null) {
      title = ctx.getString(R.string.widget_inbox_title);
    } else {
      title = view.optString("label", "");
      route = view.optString("route", "/inbox");
      // The add route falls back to the view's route, which itself falls back to "/inbox".
      add = view.optString("addRoute", route);
    }
    boolean locked = WidgetTaskView.locked(data, selected);
    // A locked view reads no rows.
    JSONArray rows = locked ? null : WidgetTaskView.rows(data, selected);
    // A non-inbox view without rows is still waiting for the app.
    boolean waiting = !locked && rows == null && !isInbox;
    int count = rows == null ? 0 : rows.length();
    // Order of precedence is locked, then waiting, then the inbox or view hint. A locked key
    // starting with "due:" names the view in its plus text; any other locked key uses the general
    // filters text.
    String empty = locked ? (selected.startsWith("due:")
            ? ctx.getString(R.string.widget_view_plus, title)
            : ctx.getString(R.string.widget_filters_plus))
        : waiting ? ctx.getString(R.string.widget_task_view_waiting)
        : isInbox
            ? data.optString("inboxEmptyHint", ctx.getString(R.string.widget_inbox_empty))
            : view.optString("emptyHint", ctx.getString(R.string.widget_task_view_empty));
    RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_inbox);
    WidgetTheme t = WidgetTheme.from(data);
    applyListPanelTheme(views, t, true);
    views.setTextViewText(R.id.widget_title, title);
    // For example, a count of 3 selects the plural form for 3, and a count of 0 shows the add hint
    // instead.
    String preview = locked ? ctx.getString(R.string.widget_part_of_plus)
        : waiting ? ctx.getString(R.string.widget_open_app)
        : count == 0 ? ctx.getString(R.string.widget_inbox_add_hint)
        : ctx.getResources().getQuantityString(R.plurals.widget_inbox_open, count, count);
    // The list and the empty text swap at zero rows, so the locked and waiting states, which
    // always have zero rows, show only the message.
    views.setViewVisibility(R.id.widget_list, count == 0 ? View.GONE : View.VISIBLE);
    views.setViewVisibility(R.id.widget_empty, count == 0 ? View.VISIBLE : View.GONE);
    views.setTextViewText(R.id.widget_empty, empty);
    bindTaskList(ctx, views, id, InboxWidgetService.class);
    // One intent serves the header and the refresh button; when locked, both lead to the plans
    // screen.
    PendingIntent open = locked ? openPlansPi(ctx, id)
        : openRoutePi(ctx, id, WidgetRequestCodes.HEADER, route);
    openListChrome(views, open);
    // The add button opens the view's add route; a locked view hides it.
    views.setOnClickPendingIntent(R.id.widget_add,
        openRoutePi(ctx, id, WidgetRequestCodes.ADD, add));
    views.setViewVisibility(R.id.widget_add, locked ? View.GONE : View.VISIBLE);
    // The view picker opens WidgetTaskViewActivity for this widget id, tinted with the widget's
    // theme.
    settingsButton(ctx, views, id, R.id.widget_view, WidgetTaskViewActivity.class,
        "widget-task-view", WidgetRequestCodes.VIEW, t);
    views.setOnClickPendingIntent(R.id.widget_refresh, open);
    views.setContentDescription(R.id.widget_refresh,
        ctx.getString(locked ? R.string.widget_see_plans : R.string.widget_open_app));
    // A short card uses the smaller chrome height and the compact layout applied by
    // applyShortCard.
    boolean tiny = WidgetFit.isShort(heightDp);
    // A short card names the chosen view in the day label, except for the Inbox.
    views.setTextViewText(R.id.widget_day_label, tiny && !isInbox ? title : preview);
    int chromeDp = tiny ? WidgetFit.SHORT_CHROME_DP : WidgetFit.CHROME_DP;
    // Rows that do not fit are computed from the same chrome height that the padding below uses.
    showMore(ctx, views, rowsHidden(heightDp, chromeDp, count));
    padWholeRows(ctx, views, heightDp, chromeDp, count);
    applyShortCard(ctx, views, tiny);
    return views;
  }
}
