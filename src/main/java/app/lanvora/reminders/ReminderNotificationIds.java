package app.lanvora.reminders;

/** Derives Android notification ids from planner keys deterministically. */
public final class ReminderNotificationIds {

  private ReminderNotificationIds() {}

  /** Keeps ids positive (notification ids must be) with headroom below Integer.MAX_VALUE. */
  public static final int REMINDER_ID_MAX = 1_000_000_000;

  /** Seed for shade-snooze ids. */
  private static final int SHADE_SNOOZE_OFFSET = 5_000_000;

  /** Seed for snoozed-alert ids. */
  private static final int TASK_SNOOZE_OFFSET = 4_000_000;

  /** Derives an id in 1..REMINDER_ID_MAX from a key, seeded per namespace. */
  public static int fromKey(String key, int offset) {
    // The offset seeds the hash, so one key gives different ids in the two namespaces.
    long h = Integer.toUnsignedLong(offset);
    for (int i = 0; i < key.length(); i++) {
      // Masked to 32 bits at each step, so h stays an unsigned 32-bit value.
      h = (h * 31 + key.charAt(i)) & 0xFFFFFFFFL;
    }
    // h is at most 2^32 - 1, so h % 1_000_000_000 + 1 lies in 1..1_000_000_000 and always fits an
    // int. Distinct keys can still collide.
    return (int) ((h % REMINDER_ID_MAX) + 1);
  }

  /** The key a task's snoozed-alert id is derived from. */
  public static String taskSnoozeKey(String taskId, String occurrenceKey) {
    // A null occurrence key builds the same key as an empty one.
    return "s:" + taskId + ":" + (occurrenceKey == null ? "" : occurrenceKey);
  }

  /** The id of the snoozed alert for an occurrence. */
  public static int snoozedAlertId(String taskId, String occurrenceKey) {
    return fromKey(taskSnoozeKey(taskId, occurrenceKey), TASK_SNOOZE_OFFSET);
  }

  /** The id of the shade snooze for an occurrence. */
  public static int shadeSnoozeId(String taskId, String occurrenceKey) {
    StringBuilder key = new StringBuilder("n:").append(taskId).append(":");
    if (occurrenceKey != null) {
      key.append(occurrenceKey);
    }
    return fromKey(key.toString(), SHADE_SNOOZE_OFFSET);
  }
}
