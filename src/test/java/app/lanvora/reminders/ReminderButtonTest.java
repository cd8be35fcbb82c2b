package app.lanvora.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.lanvora.MainActivity;
import app.lanvora.host.PluginCalls;

import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** A reminder button press, from the shown notification to the web layer's read and clear. */
@RunWith(RobolectricTestRunner.class)
public class ReminderButtonTest {

  final Application app = RuntimeEnvironment.getApplication();
  final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  final NotificationManager shade = app.getSystemService(NotificationManager.class);

  @Before
  public void device() {
    // The user allowed notifications and exact alarms, so the plugin schedules without asking.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
  }

  /** The app's launcher, MainActivity, started with the intent. */
  static ActivityController<MainActivity> host(Intent launch) {
    return Robolectric.buildActivity(MainActivity.class, launch).setup();
  }

  /** JSON written with single quotes. */
  static JSObject json(String text) throws JSONException {
    return new JSObject(text.replace('\'', '"'));
  }

  /** An instant as the web layer writes schedule.at. */
  static String iso(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void snoozePressIsQueuedClearsTheShadeAndSchedulesTheCopy() throws Exception {
    ActivityController<MainActivity> launcher = host(null);
    PluginCalls calls = PluginCalls.on(launcher);
    calls.call("LocalNotifications", "registerActionTypes", json("{'types':[{'id':'reminder',"
        + "'actions':[{'id':'done','title':'Done'},{'id':'snooze','title':'Snooze'}]}]}"));
    String at = iso(System.currentTimeMillis() + 60_000);
    String extra = "'planner':true,'reminder':{'taskId':'t1','occurrenceKey':'k1'}";
    // The reminder and a repeat of the same occurrence, shown when their alarms ring.
    JSObject scheduled = calls.call("LocalNotifications", "schedule", json("{'notifications':["
        + "{'id':7,'title':'Call Sam','body':'At noon','actionTypeId':'reminder','schedule':{'at':'"
        + at + "'},'extra':{" + extra + "}},{'id':8,'title':'Call Sam','schedule':{'at':'" + at
        + "'},'extra':{'again':true," + extra + "}}]}"));
    assertTrue(scheduled.toString(), scheduled.getBoolean("success"));
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      shadowOf(alarms).fireAlarm(alarm);
    }
    idle();
    assertEquals(2, shade.getActiveNotifications().length);
    String listener = calls.listen("ReminderActions", "reminderActionsPending");

    // Snooze pressed: the plugin's button intent reaches the running launcher as a new intent.
    long pressed = System.currentTimeMillis();
    shadowOf(shade).getNotification(7).actions[1].actionIntent.send();
    launcher.newIntent(shadowOf(app).getNextStartedActivity());
    assertTrue(calls.answer(listener, 0).getBoolean("success")); // the listener hears of it

    assertEquals(0, shade.getActiveNotifications().length);
    JSONArray actions = calls.call("ReminderActions", "consumePendingActions", new JSObject())
        .getJSObject("data").getJSONArray("actions");
    assertEquals(1, actions.length());
    JSONObject entry = actions.getJSONObject(0);
    assertEquals("snooze", entry.getString("action"));
    assertEquals(7, entry.getInt("notificationId"));
    assertEquals("t1", entry.getString("taskId"));
    long snoozeAt = entry.getLong("snoozeAt");
    assertEquals(ReminderActionPlan.snoozeAt("snooze", entry.getLong("pressedAt")), snoozeAt);
    assertTrue(snoozeAt > pressed + 590_000 && snoozeAt <= pressed + 660_000);
    // The copy is the only alarm left, set by the plugin for the copy's id.
    ScheduledAlarm copy = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(snoozeAt, copy.triggerAtTime);
    assertEquals(entry.getInt("followUpId"), shadowOf(copy.operation).getRequestCode());
    assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());

    calls.call("ReminderActions", "clearPendingActions", new JSObject().put("actions", actions));
    assertEquals(0, calls.call("ReminderActions", "consumePendingActions", new JSObject())
        .getJSObject("data").getJSONArray("actions").length());
  }

  @Test
  public void aPressReachesTheReceiverOnce() throws Exception {
    Intent press = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN)
        .putExtra("LocalNotificationId", 9)
        .putExtra("LocalNotificationUserAction", "done")
        .putExtra("LocalNotficationObject", "{\"id\":9,\"extra\":{\"taskId\":\"t9\"}}");
    // A press that starts the launcher counts once, though a restored launcher or one opened from
    // history replays it later.
    ActivityController<MainActivity> launcher = host(press);
    // Seconds apart, so a replay would queue a press of its own.
    Looper main = Looper.getMainLooper();
    shadowOf(main).idleFor(Duration.ofSeconds(5));
    launcher.recreate();
    shadowOf(main).idleFor(Duration.ofSeconds(5));
    host(new Intent(press).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    shadowOf(main).idleFor(Duration.ofSeconds(5));
    assertEquals(1, ReminderActionQueue.peek(app).length());
  }
}
