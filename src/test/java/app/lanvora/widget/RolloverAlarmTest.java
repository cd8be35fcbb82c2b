/*
 * Places a calendar widget and checks that the rollover alarm it arms fires at the next rollover
 * time for hour 4. It then stores a new label without redrawing and fires the alarm's
 * PendingIntent, so only the alarm's broadcast can put the new label on screen.
 */
package app.lanvora.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import app.lanvora.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Placing a day widget arms the rollover alarm, and its broadcast redraws the widgets. */
public class RolloverAlarmTest extends WidgetHost {

    @Test
    public void placingADayWidgetArmsTheRolloverWhoseBroadcastRedraws() throws Exception {
        store(snapshot());
        int id = place(CalendarWidgetProvider.class);
        ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // Hour 4 matches the snapshot's dayRolloverHour.
        assertEquals(SameDayTick.nextRolloverAt(System.currentTimeMillis(), 4), alarm.triggerAtTime);

        store(snapshot().put("dayLabel", "Wed, Jun 11"));
        alarm.operation.send();
        idle();
        assertEquals("Wed, Jun 11", shows(id, R.id.widget_day_label));
    }
}
