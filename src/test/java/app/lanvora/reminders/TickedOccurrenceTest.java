package app.lanvora.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.capacitorjs.plugins.localnotifications.DateMatch;

import java.util.Date;

import org.junit.Test;

/** Whether a fire is the expected occurrence of an hourly repeat, in any time zone. */
public class TickedOccurrenceTest {

  final DateMatch hourly = new DateMatch();
  final long f1;
  final long f2;
  final long f3;

  public TickedOccurrenceTest() {
    hourly.setMinute(0);
    hourly.setSecond(0);
    f1 = hourly.nextTrigger(new Date(1_700_000_000_000L));
    f2 = hourly.nextTrigger(new Date(f1));
    f3 = hourly.nextTrigger(new Date(f2));
  }

  @Test
  public void aStaleFireWithinAMinuteMovesTheRepeatOn() {
    assertEquals(Long.valueOf(f2), TickedOccurrence.repeatMovesTo(hourly, null, f1 + 30_000, f1 - 60_000));
    assertNull(TickedOccurrence.repeatMovesTo(hourly, null, f1 + 60_000, f1 - 60_000));
    // A recorded start after now is the expected fire; one not after now is ignored.
    assertEquals(Long.valueOf(f3), TickedOccurrence.repeatMovesTo(hourly, f2, f2 - 1000, f1 - 60_000));
    assertEquals(Long.valueOf(f2), TickedOccurrence.repeatMovesTo(hourly, f1 - 60_000, f1, f1 - 60_000));
  }

  @Test
  public void onlyTheLatestDueOccurrenceRang() {
    assertTrue(TickedOccurrence.repeatRang(hourly, null, f1, f1 + 1000));
    assertFalse(TickedOccurrence.repeatRang(hourly, null, f1, f1 - 1000)); // not yet due
    assertFalse(TickedOccurrence.repeatRang(hourly, null, f1, f2)); // a later one is due
    assertFalse(TickedOccurrence.repeatRang(hourly, null, f1 + 5000, f1 + 6000)); // not an occurrence
    assertFalse(TickedOccurrence.repeatRang(hourly, f2, f1, f1 + 1000)); // a later start is known
  }

  @Test
  public void aOneShotGoesTheSameMinuteOrWithinAMinute() {
    assertTrue(TickedOccurrence.oneShotGoes(0, true, 600_000));
    assertTrue(TickedOccurrence.oneShotGoes(0, false, 59_999));
    assertFalse(TickedOccurrence.oneShotGoes(0, false, 60_000));
  }
}
