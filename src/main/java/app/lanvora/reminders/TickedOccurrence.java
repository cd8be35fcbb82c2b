package app.lanvora.reminders;

import com.capacitorjs.plugins.localnotifications.DateMatch;

import java.util.Date;

/**
 * Decides whether a reminder fire is the occurrence that was expected, read off the device clock.
 */
public final class TickedOccurrence {
  /**
   * Two times closer than this count as the same fire; exactly one minute apart does not.
   */
  private static final long SAME_FIRE_MS = 60_000L;

  private TickedOccurrence() {}

  /**
   * Where a repeat moves to when {@code staleFire} is within a minute of the expected fire: the
   * rule's next trigger after that fire. The expected fire is {@code startsAt} when it lies after
   * {@code now}, otherwise the rule's next trigger from now. {@code null} when the fires differ.
   */
  public static Long repeatMovesTo(
      DateMatch rule,
      Object startsAt,
      long staleFire,
      long now) {
    // startsAt counts only as a number strictly after now. Example: start 10:05, now 10:00,
    // stale fire 10:05:30, so they match and the repeat moves to the rule's next trigger after
    // 10:05.
    Long pinnedStart = RepeatStarts.afterBoot(startsAt, true, now);
    long expectedFire = pinnedStart != null ? pinnedStart : rule.nextTrigger(new Date(now));

    if (!sameFire(expectedFire, staleFire)) {
      return null;
    }

    return rule.nextTrigger(new Date(expectedFire));
  }

  /**
   * Whether {@code occurrenceFire} is an occurrence of the rule that has come due and is the latest
   * one at or before {@code now}.
   */
  public static boolean repeatRang(DateMatch rule, Object startsAt, long occurrenceFire, long now) {
    if (occurrenceFire > now) {
      return false;
    }
    // A recorded start later than this occurrence means a later fire is known, so this one is not
    // the latest.
    if (startsAt instanceof Number && ((Number) startsAt).longValue() > occurrenceFire) {
      return false;
    }

    Date occurrence = new Date(occurrenceFire);

    // The fire time must itself be an occurrence of the rule.
    if (rule.nextTrigger(new Date(occurrenceFire - 1_000L)) != occurrenceFire) {
      return false;
    }

    // The occurrence after it must still lie ahead of now.
    return rule.nextTrigger(occurrence) > now;
  }

  /**
   * Whether a one-off occurrence goes ahead: when marked the same minute, or when its trigger is
   * within a minute of now.
   */
  public static boolean oneShotGoes(long trigger, boolean sameMinute, long now) {
    return sameMinute || sameFire(trigger, now);
  }

  private static boolean sameFire(long trigger, long moment) {
    return Math.abs(trigger - moment) < SAME_FIRE_MS;
  }
}
