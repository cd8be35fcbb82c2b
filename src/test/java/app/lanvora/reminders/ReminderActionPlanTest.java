/*
 * Unit tests for ReminderActionPlan.plan, which turns a notification button press into a plan or
 * null. They check the queued entry fields taken from the notification JSON, and the snooze time
 * for each snooze action. They also cover which inputs give no plan at all. For the snooze case
 * they check the follow-up notification's id, its schedule and its body label, which depends on
 * whether the source was a reminder or an alert.
 */
package app.lanvora.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** What each reminder button press plans: the queued entry and the snoozed copy. */
public class ReminderActionPlanTest {

  /**
   * Written with single quotes for readability; plan swaps them for double quotes before parsing.
   */
  static final String REMINDER = "{'id':7,'title':'Call Sam','body':'At noon','actionTypeId':'reminder',"
      + "'channelId':'rem','extra':{'planner':true,'reminder':{'taskId':'t1','occurrenceKey':'k1',"
      + "'rangAt':1000,'alertAt':2000}}}";

  static ReminderActionPlan.Press plan(String action, String json) {
    // Every press in these tests has notification id 7 and happens at 90_500 ms after the epoch,
    // so the snooze times below are absolute.
    return ReminderActionPlan.plan(action, 7, json == null ? null : json.replace('\'', '"'), 90_500);
  }

  @Test
  public void eachButtonSnoozesItsOwnLength() throws Exception {
    for (String action : new String[] {"done", "dismiss"}) {
      ReminderActionPlan.Press press = plan(action, REMINDER);
      // Done and dismiss schedule nothing, so the snooze time and follow-up id stay zero.
      assertEquals(0, press.snoozeAt);
      assertEquals(0, press.followUpId);
      assertNull(press.followUpJson);
      JSONObject entry = press.entry();
      assertEquals(action, entry.getString("action"));
      assertEquals("t1", entry.getString("taskId"));
      assertEquals("k1", entry.getString("occurrenceKey"));
      assertEquals(1000, entry.getLong("rangAt"));
      assertEquals(2000, entry.getLong("alertAt"));
      assertEquals("reminder", entry.getString("actionTypeId"));
    }
    // Pressed at 90.5 s, rung on the next whole minute after the snooze.
    assertEquals(720_000, plan("snooze", REMINDER).snoozeAt);
    assertEquals(3_720_000, plan("snoozeHour", REMINDER).snoozeAt);
    // A snooze-N action snoozes N minutes: 90_500 + 120_000 = 210_500, rounded up to 240_000.
    assertEquals(240_000, plan("snooze-2", REMINDER).snoozeAt);
    // 1380 minutes is 82_800_000 ms; plus 90_500 gives 82_890_500, which rounds up to 82_920_000.
    assertEquals(82_920_000, plan("snooze-1380", REMINDER).snoozeAt);
    // Past the 23-hour cap, or not a button at all: no plan.
    for (String action : new String[] {"snooze-1381", "snooze-0", "snooze-05", "snooze-", "tap", null}) {
      // 1381 minutes is over the cap; a zero, a leading zero or a missing number is refused, as
      // are unknown and null actions.
      assertNull(action, plan(action, REMINDER));
    }
  }

  @Test
  public void badInputPlansNothing() {
    assertNull(plan("done", null));
    assertNull(plan("done", "{"));
    // An empty task id counts as no task id.
    assertNull(plan("done", "{'extra':{'reminder':{'taskId':''}}}"));
    assertNull(plan("done", "{'extra':{'taskId':null}}"));
    // An empty object with the lowest int as id also plans nothing.
    assertNull(ReminderActionPlan.plan("done", Integer.MIN_VALUE, "{}", 1));
    // The task id may sit on the extra itself.
    assertEquals("t2", plan("done", "{'extra':{'taskId':'t2'}}").taskId);
  }

  @Test
  public void snoozedCopyKeepsAReminderBodyAndLabelsAnAlert() throws Exception {
    ReminderActionPlan.Press shade = plan("snooze", REMINDER);
    // A reminder's copy gets the shade-snooze id derived from the task and occurrence key.
    assertEquals(ReminderNotificationIds.shadeSnoozeId("t1", "k1"), shade.followUpId);
    JSONObject copy = new JSONObject(shade.followUpJson);
    assertEquals(shade.followUpId, copy.getInt("id"));
    assertEquals("At noon", copy.getString("body"));
    assertEquals("rem", copy.getString("channelId"));
    // 720_000 ms after the epoch is written as the ISO instant twelve minutes past midnight UTC.
    assertEquals("1970-01-01T00:12:00.000Z", copy.getJSONObject("schedule").getString("at"));
    JSONObject extra = copy.getJSONObject("extra");
    assertTrue(extra.getBoolean("shadeSnooze"));
    // A reminder's copy is marked shadeSnooze, not snoozed, and its body stays unlabelled.
    assertFalse(extra.has("snoozed"));
    assertEquals(720_000, extra.getLong("ringsAt"));
    assertEquals(90_500, extra.getLong("snoozedAt"));

    String alert = REMINDER.replace("'reminder',", "'alert',");
    // Changing actionTypeId to alert switches the copy to the snoozed-alert id and the snoozed
    // label.
    ReminderActionPlan.Press snoozed = plan("snooze", alert);
    assertEquals(ReminderNotificationIds.snoozedAlertId("t1", "k1"), snoozed.followUpId);
    copy = new JSONObject(snoozed.followUpJson);
    assertEquals("Snoozed · At noon", copy.getString("body"));
    assertTrue(copy.getJSONObject("extra").getBoolean("snoozed"));
    // Snoozing the snoozed copy again keeps one label.
    String again = alert.replace("'At noon'", "'Snoozed · At noon'").replace("'planner':true", "'snoozed':true");
    assertEquals("Snoozed · At noon", new JSONObject(plan("snooze", again).followUpJson).getString("body"));
  }
}
