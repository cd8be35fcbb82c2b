package app.lanvora.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import app.lanvora.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the widget tests: the launcher's side, with Robolectric's AppWidgetManager as the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetHost {

    private static int nextId = 1;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Today's planner day at the default rollover hour. */
    static String today() {
        return SameDayTick.plannerDayKey(System.currentTimeMillis(), 4);
    }

    /** A snapshot for today ("@"), shaped like the one the web app stores. */
    static JSONObject snapshot() throws Exception {
        return json("{'dayKey':'@','dayLabel':'Tue, Jun 10','dayRolloverHour':4,'plusLocked':['filters'],"
                + "'items':[{'id':'t1','title':'Send invoice','kind':'task','route':'/task/t1'},"
                + "{'id':'ev-9','title':'Team call','kind':'event','readOnly':true,'route':'/?event=ev-9'},"
                + "{'id':'h1','title':'Drink water','kind':'task','recurring':true,'repeatsWithinDay':true}],"
                + "'orders':{'manual':['h1','t1','ev-9'],'title':['h1','t1','ev-9']},"
                + "'habitItems':[{'id':'h1','title':'Drink water','recurring':true,'repeatsWithinDay':true},"
                + "{'id':'h3','title':'Run','recurring':true}],'habitsDone':1,'habitsTotal':3,"
                + "'habitWeek':{'dayKey':'@','todayIndex':0,'days':[{'key':'@','letter':'T'}],"
                + "'items':[{'id':'h3','title':'Run','weekTick':true,'weekMarks':['open']}]},"
                + "'habitMonth':{'dayKey':'@','label':'June','days':[{'key':'@','day':10,'done':1,'due':2}]},"
                + "'inboxItems':[{'id':'i1','title':'Call plumber','kind':'task'}],"
                + "'taskViewChoices':[{'key':'inbox','label':'Inbox'},{'key':'list:groceries','label':'Groceries'},"
                + "{'key':'due:today','label':'Due today','plusLock':'filters'}],"
                + "'taskViews':{'list:groceries':[{'id':'g1','title':'Oat milk','kind':'task'}]},"
                + "'chores':{'householdName':'Maple St','people':[{'memberId':'m1','name':'Alex',"
                + "'rows':[{'id':'c1','title':'Take out bins','tickDay':'@'}]}]}}");
    }

    /** The snapshot, with what the card, chart and matrix widgets show too. */
    static JSONObject cardSnapshot() throws Exception {
        JSONObject snapshot = snapshot();
        JSONObject more = json("{'nextTask':{'id':'t2','title':'Write report','timeLabel':'2:00 PM','route':'/task/t2'},"
                + "'nextCandidates':[{'id':'t2','title':'Write report'},{'id':'t3','title':'Book dentist'}],"
                + "'continueLearning':{'lessonTitle':'Past tense verbs','courseTitle':'Spanish A2','lessonsDone':12,"
                + "'streak':4,'route':'/learning/spanish/lesson-13'},"
                + "'daysUntil':[{'id':'d1','title':'Holiday','lead':'24','words':'days until Holiday',"
                + "'route':'/calendar?date=2025-07-04'},{'id':'d2','title':'Birthday','lead':'3','route':'/?event=ev-12'}],"
                + "'matrixItems':[{'id':'t1','title':'Send invoice','quadrant':'do'},"
                + "{'id':'t3','title':'Book dentist','quadrant':'schedule'}],'matrixCounts':{'do':1,'schedule':1},"
                + "'focusWidget':{'phaseText':'Focus','todayText':'45 min','startRoute':'/pomodoro?task=t2&timer=start',"
                + "'resumeRoute':'/pomodoro?timer=start','pauseRoute':'/pomodoro?timer=pause','stopRoute':'/pomodoro?timer=stop',"
                + "'week':[{'label':'M','text':'30'},{},{},{},{},{},{}]}}");
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            snapshot.put(key, more.get(key));
        }
        return snapshot;
    }

    /** JSON written with ' for " and @ for today's key. */
    static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"').replace("@", today()));
    }

    /** Stores the snapshot as PlannerWidgetPlugin.updateSnapshot does, without a redraw. */
    static void store(JSONObject snapshot) {
        WidgetDataStore.setSnapshotJson(app(), snapshot.toString());
    }

    /** Binds one widget of {@code provider} and sends it the host's first update. */
    static int place(Class<? extends PlannerWidgetProvider> provider) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), provider);
        int id = nextId++;
        shadowOf(AppWidgetManager.getInstance(app())).putWidgetInfo(id, info);
        provider.getDeclaredConstructor().newInstance().onReceive(app(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        idle();
        return id;
    }

    /** What a placed widget shows now. */
    static View shown(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    static String shows(int widgetId, int viewId) {
        return text(shown(widgetId), viewId);
    }

    /** Has the launcher report the widget {@code heightDp} tall (and wide), then redraws. */
    static void size(int widgetId, int heightDp, int widthDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        AppWidgetManager.getInstance(app()).updateAppWidgetOptions(widgetId, options);
        redraw();
    }

    /** Taps {@code viewId} on a placed widget. */
    static void click(int widgetId, int viewId) {
        shown(widgetId).findViewById(viewId).performClick();
        idle();
    }

    /** Taps {@code viewId} and gives the route of the screen it opened. */
    static String opens(int widgetId, int viewId) {
        click(widgetId, viewId);
        return shadowOf(app()).getNextStartedActivity().getStringExtra(WidgetDataStore.EXTRA_ROUTE);
    }

    /** Redraws every widget, as the app does. */
    static void redraw() {
        WidgetRefresh.refreshWidgets(app());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean visible(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row factory a list service gives the launcher. */
    static RemoteViewsFactory rows(Class<? extends RemoteViewsService> service, int widgetId) {
        return rows(service, new Intent(app(), service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    /** The row factory a list service gives for {@code intent}. */
    static RemoteViewsFactory rows(Class<? extends RemoteViewsService> service, Intent intent) {
        RemoteViewsFactory factory =
                Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        return factory;
    }

    /** The titles of the rows a list service serves for a widget, headers included. */
    static List<String> listed(Class<? extends RemoteViewsService> service, int widgetId) {
        return listed(rows(service, widgetId));
    }

    /** The titles of the rows {@code factory} serves, headers included. */
    static List<String> listed(RemoteViewsFactory factory) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app(), null);
            TextView title = row.findViewById(R.id.widget_item_title);
            if (title == null) title = row.findViewById(R.id.widget_section_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Lays row {@code position} into the widget's list, as the launcher does, and taps {@code viewId}. */
    static void tap(int widgetId, RemoteViewsFactory factory, int position, int viewId) {
        ListView list = shown(widgetId).findViewById(R.id.widget_list);
        RemoteViews rowViews = factory.getViewAt(position);
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rowViews.apply(app(), list);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return 1; }
            @Override public Object getItem(int i) { return row; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View old, ViewGroup parent) { return row; }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        // A tap on the row itself reaches the list as an item click, a tap inside it the view:
        // either way the list's click template takes the view's fill-in.
        if (row.getId() == viewId) list.performItemClick(row, 0, 0);
        else row.findViewById(viewId).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
