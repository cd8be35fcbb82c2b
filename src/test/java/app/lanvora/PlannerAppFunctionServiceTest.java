/*
 * Invokes PlannerAppFunctionService the way the system does: each call creates a service, binds
 * it, executes one request and polls until the callback answers. The create-task function is
 * checked end to end by reading the task it queued back through PlannerWidget's
 * consumePendingShare on a newly opened bridge. The today function reads the snapshot held by
 * WidgetDataStore. It is expected to speak six titles and sum up the rest, and to report
 * unavailable for an empty or past-day snapshot. An unknown function ID must fail with a not-found
 * error.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.CancellationSignal;

import androidx.appfunctions.AppFunctionData;
import androidx.appfunctions.AppFunctionFunctionNotFoundException;
import androidx.appfunctions.AppFunctionInvalidArgumentException;
import androidx.appfunctions.AppFunctionService;
import androidx.appfunctions.ExecuteAppFunctionRequest;
import androidx.appfunctions.ExecuteAppFunctionResponse;

import app.lanvora.host.PluginCalls;
import app.lanvora.widget.WidgetDataStore;
import app.lanvora.widget.WidgetDay;

import com.getcapacitor.JSObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** App functions called through PlannerAppFunctionService's binder, as the system calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlannerAppFunctionServiceTest {

    /** Binds the created service, executes one call and waits for its answer. */
    static ExecuteAppFunctionResponse execute(String functionId, AppFunctionData parameters)
            throws InterruptedException {
        // Each call creates and binds its own service instance, so what one call leaves for the
        // app is read later from a separately opened bridge.
        AppFunctionService.Binder binder = (AppFunctionService.Binder) Robolectric
                .buildService(PlannerAppFunctionService.class).create().get()
                .onBind(new Intent("android.app.appfunctions.AppFunctionService"));
        AtomicReference<ExecuteAppFunctionResponse> answer = new AtomicReference<>();
        // The callback stores the response in the AtomicReference, which makes it visible to the
        // polling loop whichever thread answers.
        binder.executeAppFunction(new ExecuteAppFunctionRequest(functionId, parameters),
                new CancellationSignal(), answer::set);
        // The call runs on the main thread and, inside the function, on IO threads.
        for (int wait = 0; answer.get() == null && wait < 500; wait++) {
            // Idling the main looper between short sleeps lets both main-thread steps and
            // IO-thread work progress. 500 rounds of 10 ms cap the wait at about five seconds,
            // after which null is returned.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return answer.get();
    }

    /** The result of a call that succeeds. */
    static AppFunctionData returned(String functionId, AppFunctionData parameters)
            throws InterruptedException {
        // If the call answered with an Error, this cast throws ClassCastException and fails the
        // test at this point.
        return ((ExecuteAppFunctionResponse.Success) execute(functionId, parameters))
                .getReturnValue();
    }

    /** A call's arguments: no title, or this title. */
    static AppFunctionData arguments(String... title) {
        // The builder gets an empty qualified name. Only the optional title is set, so arguments()
        // with no title is a call with no parameters.
        AppFunctionData.Builder data = new AppFunctionData.Builder("");
        if (title.length > 0) data.setString("title", title[0]);
        return data.build();
    }

    @Test
    public void createTaskQueuesTheTitledTaskForTheAppAndABlankOneNothing() throws Exception {
        // Doubled spaces and the outer spaces are collapsed and the trailing full stop is dropped,
        // so " Call  Sam. " returns the title Call Sam, and the spoken reply uses the cleaned
        // title.
        AppFunctionData queued = returned(PlannerAppFunctionService.FUNCTION_ID_CREATE_TASK,
                arguments(" Call  Sam. "));
        assertEquals("Call Sam", queued.getStringOrNull("title"));
        assertEquals("Added Call Sam. It will be on your list the next time LanvoRa is open.",
                queued.getStringOrNull("spoken"));
        ExecuteAppFunctionResponse.Error blank = (ExecuteAppFunctionResponse.Error) execute(
                PlannerAppFunctionService.FUNCTION_ID_CREATE_TASK, arguments(" ! "));
        assertEquals(AppFunctionInvalidArgumentException.class, blank.getError().getClass());

        // A newly opened bridge sees the queued task as a share whose subject is the title and
        // whose list name is empty.
        PluginCalls calls = PluginCalls.open();
        JSObject share = calls.call("PlannerWidget", "consumePendingShare", new JSObject())
                .getJSObject("data");
        assertEquals("Call Sam", share.getString("subject"));
        assertEquals("", share.getString("listName"));
        // A second consume finds nothing, so the task is handed out once; this also shows the
        // blank call queued nothing.
        assertEquals(0, calls.call("PlannerWidget", "consumePendingShare", new JSObject())
                .getJSObject("data").length());
    }

    @Test
    public void todayReadsTodaysPublishedPlanElseAnswersUnavailable() throws Exception {
        JSONArray items = new JSONArray();
        for (int n = 1; n <= 7; n++) {
            // Only the first item has a time label, so item 1 is spoken and listed with its time
            // and the others without.
            items.put(new JSONObject().put("id", "t" + n).put("title", "Task " + n)
                    .put("timeLabel", n == 1 ? "9:00 AM" : ""));
        }
        // todayKey(null) gives today's day key, which makes the snapshot count as current.
        JSONObject snapshot = new JSONObject().put("dayKey", WidgetDay.todayKey(null))
                .put("dayLabel", "Tue, Jun 10").put("items", items);
        // Stored as PlannerWidget.updateSnapshot stores what the web app publishes.
        WidgetDataStore.setSnapshotJson(RuntimeEnvironment.getApplication(), snapshot.toString());
        AppFunctionData plan = returned(PlannerAppFunctionService.FUNCTION_ID_TODAY, arguments());
        // With seven items, the first six are spoken, the first with its time before its title,
        // and the seventh is summed up as one more.
        assertEquals("Today you have 7 things. 9:00 AM, Task 1. Task 2. Task 3. Task 4. Task 5. "
                + "Task 6. And one more in the app.", plan.getStringOrNull("spoken"));
        // lines keeps all seven items, not just the six that are spoken.
        List<AppFunctionData> lines = plan.getAppFunctionDataList("lines");
        assertEquals(7, lines.size());
        assertEquals("9:00 AM Task 1", lines.get(0).getStringOrNull("time") + " "
                + lines.get(0).getStringOrNull("title"));
        assertEquals("Tue, Jun 10", plan.getStringOrNull("dayLabel"));
        assertEquals(false, plan.getBooleanOrNull("unavailable"));

        // An empty stored string, and a snapshot whose day key is a past day, both give
        // unavailable with no lines. put changes the snapshot in place before it is serialised.
        for (String stored : new String[] {"", snapshot.put("dayKey", "2020-01-01").toString()}) {
            WidgetDataStore.setSnapshotJson(RuntimeEnvironment.getApplication(), stored);
            plan = returned(PlannerAppFunctionService.FUNCTION_ID_TODAY, arguments());
            assertEquals(true, plan.getBooleanOrNull("unavailable"));
            assertEquals(0, plan.getAppFunctionDataList("lines").size());
        }
    }

    @Test
    public void anUnknownFunctionAnswersNotFound() throws InterruptedException {
        // A well-formed ID for a function the service does not offer; the error message repeats
        // it.
        String id = "app.lanvora.BasePlannerAppFunctionService#archive";
        ExecuteAppFunctionResponse.Error response = (ExecuteAppFunctionResponse.Error)
                execute(id, arguments());
        assertEquals(AppFunctionFunctionNotFoundException.class, response.getError().getClass());
        assertEquals(id + " is not available", response.getError().getMessage());
    }
}
