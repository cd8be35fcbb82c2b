/*
 * Checks ExactAlarms against Robolectric's shadow alarm service. window sets whether exact alarms
 * are allowed, confirms canRingExactly agrees, schedules one broadcast through setWhileIdle and
 * returns the window length of the alarm that was scheduled. The tests compare that length with
 * WINDOW_EXACT. RefusingAlarms is a shadow that throws from setExactAndAllowWhileIdle, showing
 * that a refused exact alarm is still scheduled, only inexactly.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/** Wake-up alarms ring exactly when exact alarms are allowed, and inexactly otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ExactAlarmsTest {

    /** An alarm service that refuses exact alarms although it reports them allowed. */
    @Implements(AlarmManager.class)
    public static class RefusingAlarms extends ShadowAlarmManager {
        @Implementation
        @Override
        protected void setExactAndAllowWhileIdle(int type, long at, PendingIntent operation) {
            // It throws even while canScheduleExactAlarms reports true, so the exact call itself
            // is the only point of refusal.
            throw new SecurityException("revoked");
        }
    }

    /** The window of a wake-up alarm set at {@code at} while exact alarms are {@code allowed}. */
    private static long window(long at, boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Set before canRingExactly is asserted, so that method's answer follows this flag.
        ShadowAlarmManager.setCanScheduleExactAlarms(allowed);
        assertEquals(allowed, ExactAlarms.canRingExactly(app));
        ExactAlarms.setWhileIdle(alarms, at, PendingIntent.getBroadcast(app, 0, new Intent("t"),
                PendingIntent.FLAG_IMMUTABLE));
        // Whichever path setWhileIdle took, the trigger time and the RTC_WAKEUP type must come
        // through unchanged.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        return alarm.getWindowLengthMs();
    }

    @Test
    public void exactWhenAllowedElseInexact() {
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, window(5_000L, true));
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, window(6_000L, false));
    }

    @Test
    @Config(shadows = RefusingAlarms.class)
    public void aRefusedExactAlarmStillRingsInexactly() {
        // allowed is true, so canRingExactly passes, yet the window is not exact because the exact
        // call threw.
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, window(7_000L, true));
    }
}
