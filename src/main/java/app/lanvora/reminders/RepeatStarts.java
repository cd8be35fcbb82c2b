package app.lanvora.reminders;

/**
 * What a {@code RepeatStart} value is worth to a repeating reminder. {@code null} means stay with
 * the computed start.
 */
public final class RepeatStarts {
  private RepeatStarts() {}

  /**
   * Keeps the value only when nativeMatch holds and it is a number strictly after bootMillis; a
   * value equal to bootMillis gives null.
   */
  public static Long afterBoot(Object value, boolean nativeMatch, long bootMillis) {
    if (!nativeMatch || !(value instanceof Number)) {
      return null;
    }

    long at = ((Number) value).longValue();
    return at > bootMillis ? at : null;
  }
}
