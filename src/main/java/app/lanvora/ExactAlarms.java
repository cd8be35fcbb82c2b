package app.lanvora;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Wake-up alarms that ring exactly when the app may set exact alarms, and otherwise as close as
 * the system allows.
 */
public final class ExactAlarms {

    private ExactAlarms() {}

    /** True when exact alarms ring on time: always below Android 12, else with the permission. */
    public static boolean canRingExactly(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms();
    }

    /**
     * Sets a wake-up alarm at {@code atMillis} that also rings in Doze. Setting the same
     * PendingIntent again replaces its earlier time. Never throws for a missing permission: the
     * alarm then rings inexactly.
     */
    public static void setWhileIdle(AlarmManager alarms, long atMillis, PendingIntent pi) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            try {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
                return;
            } catch (SecurityException e) {
                // The permission was revoked between the check and the call.
            }
        }
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
    }
}
