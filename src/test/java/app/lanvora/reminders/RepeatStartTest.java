/*
 * Drives RepeatStart and the LocalNotifications plugin through the same PluginCalls bridge the web
 * layer uses, under Robolectric with notification permission and exact alarms granted. Each test
 * first schedules notifications through the plugin. It then calls RepeatStart or sends a boot
 * broadcast, and compares the AlarmManager entries, read as "receiver@time" strings by alarms(),
 * and the shade's active notifications. The tests cover a move that retimes a repeat's alarm, a
 * tidy-up that clears the other shown copies of an occurrence when it fires, and a reboot that
 * rearms stored deliveries.
 */
package app.lanvora.reminders;

import static app.lanvora.reminders.ReminderButtonTest.host;
import static app.lanvora.reminders.ReminderButtonTest.idle;
import static app.lanvora.reminders.ReminderButtonTest.iso;
import static app.lanvora.reminders.ReminderButtonTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.lanvora.host.PluginCalls;

import com.capacitorjs.plugins.localnotifications.DateMatch;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

/** RepeatStart's move and tidy-up through the bridge, and the boot pass over stored deliveries. */
@RunWith(RobolectricTestRunner.class)
public class RepeatStartTest {

  final Application app = RuntimeEnvironment.getApplication();
  final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  final NotificationManager shade = app.getSystemService(NotificationManager.class);
  /**
   * A single clock reading per test instance, so the times handed to the plugins and the times
   * asserted on match to the millisecond.
   */
  final long now = System.currentTimeMillis();
  PluginCalls calls;

  @Before
  public void device() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // The bridge must exist before schedule() or any RepeatStart call; each test uses this one
    // instance.
    calls = PluginCalls.on(host(null));
  }

  /** Schedules through the plugin as the web layer does. */
  void schedule(String notifications) throws Exception {
    // Wraps the given objects in the notifications array that schedule takes; a failed call ends
    // the test with the whole answer as its message.
    JSObject answer = calls.call("LocalNotifications", "schedule", json("{'notifications':[" + notifications + "]}"));
    assertTrue(answer.toString(), answer.getBoolean("success"));
  }

  /** Each alarm as "receiver class@time". */
  List<String> alarms() {
    List<String> set = new ArrayList<>();
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      // getShortClassName drops the package when the class sits inside it, so the app's receiver
      // reads ".reminders.AlertRepeatTidyReceiver" while the plugin's publisher keeps its full
      // name.
      set.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()
          + "@" + alarm.triggerAtTime);
    }
    return set;
  }

  @Test
  public void moveRetimesThePluginsAlarm() throws Exception {
    schedule("{'id':21,'title':'Stretch','schedule':{'on':{'minute':0}}}");
    // Three hours ahead: 3 × 3,600,000 ms.
    long at = now + 3 * 3_600_000L;
    JSObject moved = calls.call("RepeatStart", "move", json("{'id':21,'at':" + at + "}"));
    assertEquals(true, moved.getJSObject("data").getBoolean("applied"));
    // Exactly one alarm remains, the plugin's publisher at the new time, so the hourly alarm is
    // replaced and not joined by a second one.
    assertEquals(List.of("com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher@" + at),
        alarms());

    // An id with no stored notification still resolves, with applied false; a call without 'at' is
    // rejected outright.
    JSObject missing = calls.call("RepeatStart", "move", json("{'id':22,'at':" + at + "}"));
    assertEquals(false, missing.getJSObject("data").getBoolean("applied"));
    assertEquals(false, calls.call("RepeatStart", "move", json("{'id':21}")).getBoolean("success"));
  }

  @Test
  public void tidyAtRingClearsTheOtherCopiesWhenItFires() throws Exception {
    // Both already due, so the plugin shows them at once.
    String extra = "'planner':true,'taskId':'t3','occurrenceKey':'k3'";
    // The two copies share taskId and occurrenceKey and differ only in id and the 'again' flag;
    // both are shown at once.
    schedule("{'id':31,'title':'Water','schedule':{'at':'" + iso(now - 1000) + "'},'extra':{"
        + extra + "}},{'id':32,'title':'Water','schedule':{'at':'" + iso(now - 1000)
        + "'},'extra':{'again':true," + extra + "}}");
    assertEquals(2, shade.getActiveNotifications().length);

    long ring = now + 60_000;
    calls.call("RepeatStart", "tidyAtRing", json("{'id':32,'at':" + ring + ",'taskId':'t3','occurrenceKey':'k3'}"));
    // Only the tidy receiver is armed, because both notifications were due and have already been
    // shown.
    assertEquals(List.of(".reminders.AlertRepeatTidyReceiver@" + ring), alarms());
    // Firing the alarm and idling the main looper runs the receiver; afterwards the copy named by
    // id 32 stays and the other copy of t3/k3 is gone.
    shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
    idle();
    assertEquals(1, shade.getActiveNotifications().length);
    assertEquals(32, shade.getActiveNotifications()[0].getId());
  }

  @Test
  public void bootMovesStoredDeliveriesToTheirStartAndRearmsTidyUps() throws Exception {
    DateMatch hourly = new DateMatch();
    hourly.setMinute(0);
    // The first whole hour at least five hours ahead: a valid fire of the 'minute':0 repeat,
    // stored in extra as startsAt.
    long start = hourly.nextTrigger(new Date(now + 5 * 3_600_000L));
    long ring = now + 600_000;
    schedule("{'id':41,'title':'Stretch','schedule':{'on':{'minute':0}},'extra':{'startsAt':"
        + start + "}},{'id':42,'title':'Water','schedule':{'at':'" + iso(ring) + "'},'extra':"
        + "{'planner':true,'again':true,'reminder':{'taskId':'t4'},'ringsAt':" + ring + "}}");

    // A reboot keeps the stored notifications and loses every alarm and PendingIntent.
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      // Cancelling every alarm and resetting the PendingIntent shadows leaves only the stored
      // notifications, as a reboot would.
      alarms.cancel(alarm.operation);
    }
    ShadowPendingIntent.reset();
    app.sendOrderedBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), null);
    idle();

    List<String> armed = alarms();
    // Three alarms: the publisher for 41 at its stored startsAt rather than the next hourly fire,
    // the publisher for 42 at its time, and the tidy receiver rearmed at ringsAt.
    assertEquals(armed.toString(), 3, armed.size());
    assertTrue(armed.contains("com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher@" + start));
    assertTrue(armed.contains("com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher@" + ring));
    assertTrue(armed.contains(".reminders.AlertRepeatTidyReceiver@" + ring));
  }
}
