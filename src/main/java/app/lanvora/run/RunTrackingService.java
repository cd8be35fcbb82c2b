package app.lanvora.run;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.lanvora.R;
import app.lanvora.wear.WearSync;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Foreground location service for a live run. It receives GPS fixes while the run is
 * not paused, ticks the guide once a second, publishes a glance to the watch every few
 * seconds, and stops itself once the stored run is no longer recording. A run that
 * loses precise location is stopped rather than tracked coarsely.
 */
public class RunTrackingService extends Service {

    private static final int NOTIFICATION_ID = 2000000200;
    static final String ACTION_PAUSE = "app.lanvora.run.PAUSE";
    static final String ACTION_RESUME = "app.lanvora.run.RESUME";
    static final String ACTION_STOP = "app.lanvora.run.STOP";
    /** Re-reads the stored run state and brings the service in line with it. */
    static final String ACTION_SYNC = "app.lanvora.run.SYNC";

    private static final String CHANNEL = "run_tracking";
    /** Minimum time between GPS updates. */
    private static final long INTERVAL_MS = 1000L;
    /** Interval of the guidance tick. */
    private static final long GUIDE_TICK_MS = 1000L;
    /** Interval at which the run glance is published to the watch. */
    private static final long RUN_PUBLISH_MS = 3000L;
    /** Upper bound on a single wake lock hold: twelve hours. */
    private static final long WAKE_LOCK_CEILING_MS = 12L * 60L * 60L * 1_000L;

    /** True while the service exists. */
    private static volatile boolean running;

    static boolean isRunning() {
        return running;
    }

    private LocationManager locationManager;
    private PowerManager.WakeLock wakeLock;
    private boolean receiving;
    private boolean ticking;
    /** True once this service has entered the foreground. */
    private boolean foreground;
    private GuideVoice voice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable guideTick = new Runnable() {
        @Override
        public void run() {
            if (!ticking) return;
            deliver(RunTrackStore.tickGuide(RunTrackStore.dir(RunTrackingService.this), System.currentTimeMillis()));
            handler.postDelayed(this, GUIDE_TICK_MS);
        }
    };
    // The watch glance: a cursor reads the points log incrementally so each publish
    // only absorbs the fixes added since the previous one.
    private RunGlance.Cursor glance;
    private long glanceSince;
    private long glanceStartedAt;
    private boolean publishing;
    private final Runnable publishTick = new Runnable() {
        @Override
        public void run() {
            if (!publishing) return;
            // The stored state decides whether the run goes on. A stop written elsewhere ends this
            // service within one publish interval of three seconds.
            RunTrackStore.State state = RunTrackStore.readState(RunTrackStore.dir(RunTrackingService.this));
            if (!state.recording) {
                // The run ended elsewhere; end the glance and stop the service.
                stopReceiving();
                stopGuide();
                endRun();
                ServiceCompat.stopForeground(RunTrackingService.this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                stopSelf();
                return;
            }
            markSent(state);
            publishRun(state);
            handler.postDelayed(this, RUN_PUBLISH_MS);
        }
    };

    /** Sends a sync to the live service, or starts it in the foreground when it is not
     *  running and {@code startIfStopped} is set. */
    static void sync(Context context, boolean startIfStopped) {
        Intent intent = new Intent(context, RunTrackingService.class).setAction(ACTION_SYNC);
        // A live service is already in the foreground, so a plain start is enough to deliver the
        // sync.
        if (running) {
            context.startService(intent);
        } else if (startIfStopped) {
            // Without fine location a location-type foreground start would fail, so callers get
            // this exception instead.
            if (!hasPreciseLocation(context)) throw new IllegalStateException("Precise location is off");
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /** Maps a watch command ("pause", "resume", "stop") to the matching service action;
     *  does nothing when the service is not running or the command is unknown. */
    public static void fromWatch(Context context, String action) {
        if (!running) return;
        // Unknown commands map to null and are dropped.
        String serviceAction = "pause".equals(action) ? ACTION_PAUSE
                : "resume".equals(action) ? ACTION_RESUME
                : "stop".equals(action) ? ACTION_STOP : null;
        if (serviceAction != null) context.startService(new Intent(context, RunTrackingService.class).setAction(serviceAction));
    }

    /** The watch asked for the run state: unless a run is going, publish the idle glance. */
    public static void onWatchSync(Context context) {
        if (RunTrackStore.isGoing(RunTrackStore.dir(context), running)) return;
        WearSync.publishRun(context, RunGlance.idle().toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        RunTrackStore.State state;
        if (ACTION_PAUSE.equals(action)) {
            state = change(RunTrackStore.State::pause);
        } else if (ACTION_RESUME.equals(action)) {
            state = change(RunTrackStore.State::resume);
        } else if (ACTION_STOP.equals(action)) {
            state = change(RunTrackStore.State::stop);
        } else {
            state = RunTrackStore.readState(RunTrackStore.dir(this));
        }

        if (!state.recording) {
            stopReceiving();
            stopGuide();
            endRun();
            // A foreground start (a sync from a stopped service) must still enter the foreground.
            if (!foreground) {
                leaveForeground(state);
                return START_NOT_STICKY;
            }
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // The run is marked before the permission check, so a run stopped for location is still
        // recorded as having reached the service.
        markSent(state);
        // Without precise location the run is stopped instead of tracked.
        if (!hasPreciseLocation()) {
            change(RunTrackStore.State::stopForLocation);
            stopReceiving();
            endRun();
            leaveForeground(state);
            return START_NOT_STICKY;
        }
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(state), foregroundType());
            foreground = true;
        } catch (RuntimeException e) {
            // The system refused the foreground start; end the run.
            if (hasPreciseLocation()) {
                // The permission is still granted, so this is a plain stop. Otherwise the location
                // stop is recorded.
                change(next -> next.recording = false);
            } else {
                change(RunTrackStore.State::stopForLocation);
            }
            endRun();
            leaveForeground(state);
            return START_NOT_STICKY;
        }

        // Announcements that fell due while no tick was running are spoken first.
        deliver(RunTrackStore.takeDue(RunTrackStore.dir(this)));
        // A paused run keeps the service but stops receiving fixes.
        if (state.paused) stopReceiving(); else startReceiving();
        if (state.guide != null) startGuide();
        publishRun(state);
        // This guard keeps repeated start commands from queuing a second publish loop.
        if (!publishing) {
            publishing = true;
            handler.postDelayed(publishTick, RUN_PUBLISH_MS);
        }
        return START_STICKY;
    }

    /** Records in the store that the run reached the service, once per run. */
    private void markSent(RunTrackStore.State state) {
        if (state.sentToService) return;
        try {
            RunTrackStore.markSent(RunTrackStore.dir(this), state.startedAt);
        } catch (IOException ignored) {
            // Best effort; the next state read tries again.
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopReceiving();
        stopGuide();
        publishing = false;
        handler.removeCallbacks(publishTick);
        // The flag is cleared only after the callbacks are removed.
        running = false;
        super.onDestroy();
    }

    /** Briefly enters the foreground (as required after a foreground start) and then
     *  leaves it and stops the service. */
    private void leaveForeground(RunTrackStore.State state) {
        // On API 34 and later this start only keeps the foreground-start promise before stopping,
        // so it uses the short-service type rather than the location type.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
                : foregroundType();
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(state), type);
        } catch (RuntimeException ignored) {
            // Stopping must go on even if the foreground start is refused.
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private int foregroundType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
    }

    private boolean hasPreciseLocation() {
        return hasPreciseLocation(this);
    }

    static boolean hasPreciseLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startReceiving() {
        if (receiving || locationManager == null) return;
        try {
            // A minimum distance of zero delivers every fix, and TrackReader decides what counts.
            // Callbacks arrive on the main looper, the same thread as the handler ticks, so the
            // flags are only touched from one thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f, listener, Looper.getMainLooper());
            receiving = true;
        } catch (SecurityException | IllegalArgumentException ignored) {
            return;
        }
        if (wakeLock == null) {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanvora:run-tracking");
            // The lock is not reference counted, so calling acquire again on each resume renews
            // its timeout instead of stacking holds, and one release frees it.
            wakeLock.setReferenceCounted(false);
        }
        // The timeout caps the hold at twelve hours even if release is never reached.
        wakeLock.acquire(WAKE_LOCK_CEILING_MS);
    }

    private void stopReceiving() {
        if (receiving && locationManager != null) locationManager.removeUpdates(listener);
        receiving = false;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    private void startGuide() {
        if (ticking) return;
        ticking = true;
        handler.post(guideTick);
    }

    /** Absorbs the fixes logged since the cursor and publishes the glance to the watch.
     *  The cursor restarts for a new run or when it lies past the end of the points log. */
    private void publishRun(RunTrackStore.State state) {
        if (!state.recording) { endRun(); return; }
        File dir = RunTrackStore.dir(this);
        // If glanceSince lies past the end of the points log, the log was shortened or replaced,
        // so the distance is counted again from offset zero.
        if (glance == null || glanceStartedAt != state.startedAt
                || glanceSince > RunTrackStore.pointsLength(dir)) {
            glance = new RunGlance.Cursor();
            glanceSince = 0;
            glanceStartedAt = state.startedAt;
        }
        RunTrackStore.Read read = RunTrackStore.read(dir, glanceSince);
        RunGlance.absorb(glance, read.lines, state.kind);
        // The next read starts at read.next, so each logged fix is absorbed only once.
        glanceSince = read.next;
        WearSync.publishRun(this, RunGlance.payload(state, glance.metres, System.currentTimeMillis()).toString());
    }

    private void endRun() {
        publishing = false;
        handler.removeCallbacks(publishTick);
        glance = null;
        glanceSince = 0;
        glanceStartedAt = 0;
        // Publishing the idle glance clears the run from the watch.
        WearSync.publishRun(this, RunGlance.idle().toString());
    }

    private void stopGuide() {
        ticking = false;
        handler.removeCallbacks(guideTick);
        if (voice != null) {
            voice.shutdown();
            voice = null;
        }
    }

    /** Speaks the due announcements and refreshes the notification while recording. */
    private void deliver(List<String> cues) {
        if (cues.isEmpty()) return;
        if (voice == null) voice = new GuideVoice(this);
        voice.say(cues);
        // The state is read again because announcements come from both ticks and fixes. A stopped
        // run gets no refresh, so a notification that was already removed is not posted again.
        RunTrackStore.State state = RunTrackStore.readState(RunTrackStore.dir(this));
        if (state.recording) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.notify(NOTIFICATION_ID, notification(state));
        }
    }

    private RunTrackStore.State change(RunTrackStore.Change change) {
        File dir = RunTrackStore.dir(this);
        try {
            return RunTrackStore.update(dir, change);
        } catch (IOException ignored) {
            // If the update cannot be written, callers act on the state currently on disk.
            return RunTrackStore.readState(dir);
        }
    }

    private Notification notification(RunTrackStore.State state) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on the first build on API 26 and later, and later builds find it
        // and skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.run_tracking_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent open = launch == null ? null : PendingIntent.getActivity(
                this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean paused = state.paused;
        // Request code 1 keeps this intent apart from the launch intent, which uses code 0.
        // FLAG_UPDATE_CURRENT swaps between the pause and resume actions each time the
        // notification is rebuilt.
        PendingIntent toggle = PendingIntent.getService(
                this, 1,
                new Intent(this, RunTrackingService.class)
                        .setAction(paused ? ACTION_RESUME : ACTION_PAUSE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String body = paused ? getString(R.string.run_tracking_paused)
                : state.text.isEmpty() ? getString(R.string.run_tracking_recording) : state.text;
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(state.title.isEmpty() ? getString(R.string.run_tracking_recording) : state.title)
                .setContentText(body)
                .setWhen(state.startedAt)
                .setUsesChronometer(!paused)
                .setShowWhen(!paused)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_WORKOUT)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(open)
                .addAction(0, getString(paused ? R.string.run_tracking_resume : R.string.run_tracking_pause), toggle)
                .build();
    }

    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            deliver(RunTrackStore.appendAndGuide(RunTrackStore.dir(RunTrackingService.this), RunTrackStore.Fix.of(location)));
        }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
        // Abstract up to API 29, where the platform still calls it.
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
}
