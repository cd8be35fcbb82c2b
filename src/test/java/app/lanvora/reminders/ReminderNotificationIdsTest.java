/*
 * Checks the notification ids derived from a planner key and a namespace offset. The ids must be
 * repeatable and must stay within 1..REMINDER_ID_MAX. The two snooze id kinds must differ from
 * each other and per occurrence key, and a null occurrence key must give the same id as an empty
 * one.
 */
package app.lanvora.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Notification ids derived from planner keys. */
public class ReminderNotificationIdsTest {

  @Test
  public void idsArePositiveStableAndApartPerNamespace() {
    assertEquals(98, ReminderNotificationIds.fromKey("a", 0)); // 'a' is 97, plus one
    // The offset moves the id by 155,000,000, which is 31 times 5,000,000, on top of the 98 that
    // "a" gives at offset 0.
    assertEquals(155_000_098, ReminderNotificationIds.fromKey("a", 5_000_000));
    // An offset read as unsigned and a long key both stay within 1..REMINDER_ID_MAX.
    for (String key : new String[] {"", "s:task:2024-05-01", "n:" + "x".repeat(500)}) {
      // An offset of -1 read as unsigned is the largest offset there is, so this pushes the id
      // hardest against its upper bound.
      int id = ReminderNotificationIds.fromKey(key, -1);
      assertTrue(key, id >= 1 && id <= ReminderNotificationIds.REMINDER_ID_MAX);
    }
    assertEquals(ReminderNotificationIds.snoozedAlertId("t", null), ReminderNotificationIds.snoozedAlertId("t", ""));
    assertEquals(ReminderNotificationIds.shadeSnoozeId("t", null), ReminderNotificationIds.shadeSnoozeId("t", ""));
    assertNotEquals(ReminderNotificationIds.snoozedAlertId("t", "k"), ReminderNotificationIds.shadeSnoozeId("t", "k"));
    assertNotEquals(ReminderNotificationIds.shadeSnoozeId("t", "k1"), ReminderNotificationIds.shadeSnoozeId("t", "k2"));
  }
}
