package app.lanvora.reminders;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queue keeps what the App has not been served. */
@RunWith(RobolectricTestRunner.class)
public class ReminderActionQueueTest {

  static JSONObject entry(String action, long pressedAt) throws Exception {
    return ReminderActionPlan.plan(action, 7, "{\"extra\":{\"taskId\":\"t1\"}}", pressedAt).entry();
  }

  @Test
  public void clearingWhatWasReadKeepsAPressThatLandedInBetween() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ReminderActionQueue.add(context, entry("done", 1));
    ReminderActionQueue.add(context, entry("done", 1)); // the same press again
    // Served through the bridge, so the App sends back a copy.
    JSONArray served = new JSONArray(ReminderActionQueue.peek(context).toString());
    ReminderActionQueue.add(context, entry("snooze", 2));
    ReminderActionQueue.clearRead(context, served);

    JSONArray left = ReminderActionQueue.peek(context);
    assertEquals(1, left.length());
    assertEquals("snooze", left.getJSONObject(0).getString("action"));
  }
}
