/*
 * Calls RunTracking through PluginCalls as the web layer does, then runs RunTrackingService from
 * the very intents the plugin sent, using Robolectric's ServiceController. start() makes the
 * plugin call and then builds, creates and starts the service from the next started-service
 * intent. deliver() hands each later intent, from a sync or a notification action, to that same
 * service. fix() feeds the shadow LocationManager one GPS fix and advances the main looper by ten
 * seconds. call() and refusal() unwrap a call's data or its error code, and the tests check
 * results through these helpers, the foreground notification, the files under run-track and the
 * spoken cues.
 */
package app.lanvora.run;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;

import app.lanvora.host.PluginCalls;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * RunTracking called through the bridge as the web layer calls it, with the service it starts run
 * as Android runs it: Robolectric's LocationManager gives the fixes, its TextToSpeech and Vibrator
 * the guide's voice and buzz, the service's foreground notification shows the state.
 */
@RunWith(RobolectricTestRunner.class)
public class RunTrackingTest {

    private static final String PLUGIN = "RunTracking";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * A fresh bridge per test instance; web.activity() is the host activity that receives
     * permission requests and their results.
     */
    private final PluginCalls web = PluginCalls.open();
    /**
     * Set once the service has been built; it stays null in tests that never start one, which
     * endService allows for.
     */
    private ServiceController<RunTrackingService> service;

    /** Ends the service, whose running flag is static. */
    @After
    public void endService() {
        if (service != null) service.destroy();
    }

    @Test
    public void accessReadsPromptDeniedApproximateGrantedAndWhetherGpsIsOn() {
        // With no permission granted and GPS off, access reads prompt and gpsOn false.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("{\"location\":\"prompt\",\"gpsOn\":false}", call("checkAccess", new JSObject()).toString());

        // send() leaves the call pending, since it resolves only after the permission result;
        // waitFor polls until the activity has recorded a request.
        String asked = web.send(PLUGIN, "requestAccess", new JSObject());
        ShadowActivity host = shadowOf(web.activity());
        PluginCalls.waitFor(() -> host.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        // Denying both permissions resolves the pending call with denied.
        web.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("denied", web.answer(asked, 0).getJSObject("data").getString("location"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location alone reads approximate; with fine granted and GPS on, requestAccess
        // answers at once with the full state.
        assertEquals("approximate", call("checkAccess", new JSObject()).getString("location"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("{\"location\":\"granted\",\"gpsOn\":true}", call("requestAccess", new JSObject()).toString());
    }

    @Test
    public void startNeedsPreciseLocationAndGpsThenRunsTheServiceInTheForeground() throws Exception {
        JSObject run = run("[{'seconds':60,'cue':'Warm up'},{'metres':100,'cue':'Run'}]");
        // Without fine location the start is refused as not-allowed; with it but GPS off, as
        // location-off.
        assertEquals("not-allowed", refusal("start", run));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("location-off", refusal("start", run));
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The service must be declared with the location foreground service type; the bit test
        // checks that flag.
        assertTrue((app.getPackageManager().getServiceInfo(new ComponentName(app, RunTrackingService.class), 0)
                .getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) != 0);
        JSObject state = start(run);
        assertTrue(state.getBool("recording"));
        // No guide segment has ended yet right after the start.
        assertEquals("[]", state.getJSONArray("guideEndsAt").toString());
        assertTrue(new File(app.getFilesDir(), "run-track/state.json").exists());
        // The foreground notification carries the run's title, a recording text and a Pause
        // action, and is posted on the run_tracking channel.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Intervals", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Recording your run", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", shown.actions[0].title.toString());
        NotificationManager shade = app.getSystemService(NotificationManager.class);
        assertEquals("Run tracking", shade.getNotificationChannel("run_tracking").getName().toString());
        assertEquals("Intervals", shadowOf(shade).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        assertEquals("already-recording", refusal("start", run));
    }

    @Test
    public void fixesAreLoggedAndReadFromAnOffset() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(run(null));
        long t = System.currentTimeMillis();
        fix(51.5, -0.1, 5, t);
        // The fix with 60 m accuracy is still logged with its raw accuracy.
        fix(51.5004, -0.1, 60, t + 10_000);
        JSObject first = call("read", new JSObject().put("since", 0));
        assertEquals(2, first.getJSONArray("points").length());
        assertEquals(60.0, first.getJSONArray("points").getJSONObject(1).getDouble("acc"), 0);

        fix(51.5008, -0.1, 5, t + 20_000);
        // next is a byte offset equal to the length of points.ndjson, so reading from it returns
        // only the lines written since.
        JSObject next = call("read", new JSObject().put("since", first.getLong("next")));
        assertEquals(1, next.getJSONArray("points").length());
        assertEquals(t + 20_000, next.getJSONArray("points").getJSONObject(0).getLong("t"));
        assertEquals(new File(app.getFilesDir(), "run-track/points.ndjson").length(), (long) next.getLong("next"));
        JSObject status = call("status", new JSObject());
        assertTrue(status.getBool("recording") && !status.getBool("paused"));
        assertEquals("Intervals", status.getString("title"));
    }

    @Test
    public void pauseResumeStopAndClearFromThePluginAndTheNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(run(null));
        fix(51.5, -0.1, 5, System.currentTimeMillis());

        assertTrue(call("pause", new JSObject()).getBool("paused"));
        // The pause only changes stored state; the service redraws its notification once the
        // intent it was sent is delivered.
        deliver();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Paused", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Resume", shown.actions[0].title.toString());
        // Sending the Resume action queues another start intent, which deliver() hands over.
        shown.actions[0].actionIntent.send();
        deliver();
        JSObject status = call("status", new JSObject());
        assertFalse(status.getBool("paused"));
        // After one pause and resume, status reports segment 1 and two stretch edges.
        assertEquals(1, status.getInteger("segment").intValue());
        assertEquals(2, status.getJSONArray("stretchEdges").length());
        assertEquals("Pause", shadowOf(service.get()).getLastForegroundNotification().actions[0].title.toString());
        assertEquals("recording", refusal("clear", new JSObject()));

        assertFalse(call("stop", new JSObject()).getBool("recording"));
        deliver();
        // Once the stop intent is delivered, the service leaves the foreground and stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf() && shadowOf(service.get()).isForegroundStopped());
        // The stopped run's points are still unsaved, so a clear with onlyIfEmpty and a new start
        // are both refused; a plain clear deletes the points file.
        assertEquals("unsaved", refusal("clear", new JSObject().put("onlyIfEmpty", true)));
        assertEquals("unsaved", refusal("start", run(null)));
        call("clear", new JSObject());
        assertFalse(new File(app.getFilesDir(), "run-track/points.ndjson").exists());
    }

    @Test
    public void aStartStoppedBeforeTheServiceRunsEntersTheForegroundBeforeItStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The start intent stays queued: no service is built before the stop.
        call("start", run(null));
        assertFalse(call("stop", new JSObject()).getBool("recording"));
        // The foreground start the Start asked for reaches the service only now.
        service = Robolectric.buildService(RunTrackingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Built only now, the service still enters the foreground with its notification before
        // stopping itself.
        assertEquals(2000000200, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service.get()).isStoppedBySelf() && shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void theGuideSpeaksEachCueAtItsTimeOrDistanceAndTheDoneCue() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The start time is the base for the fixes' times below.
        long t = start(run("[{'seconds':60,'cue':'Warm up'},{'metres':100,'cue':'Run'}]")).getLong("startedAt");
        // Idling lets the service create its TextToSpeech engine; onInit with SUCCESS makes it
        // ready to speak.
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Vibrator buzz = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        // The guide's start has already vibrated with this on/off pattern in milliseconds.
        assertArrayEquals(new long[] {0, 250, 150, 250}, shadowOf(buzz).getPattern());

        // At 61 s the 60 s warm-up is over; the distances noted below are measured from this fix
        // at 51.5.
        fix(51.5, -0.1, 5, t + 61_000);
        fix(51.50003, -0.1, 5, t + 71_000); // 3 m: jitter
        fix(51.5009, -0.1, 50, t + 81_000); // 100 m on, but with 50 m accuracy: not usable
        fix(51.5006, -0.1, 5, t + 91_000); // 67 m
        assertEquals(Arrays.asList("Warm up", "Run"), shadowOf(voice).getSpokenTextList());
        // 0.0012° is about 133 m, past the 100 m segment, so the done cue follows.
        fix(51.5012, -0.1, 5, t + 101_000); // 133 m
        assertEquals(Arrays.asList("Warm up", "Run", "Done"), shadowOf(voice).getSpokenTextList());
    }

    /** A Start's data: a titled foot run in km, with {@code segments} (quotes as ') when given. */
    private static JSObject run(String segments) throws Exception {
        JSObject data = new JSObject().put("title", "Intervals").put("kind", "foot").put("distanceUnit", "km");
        // Quotes are written as ' in the callers for readability and turned into " here; doneCue
        // is set only together with segments.
        if (segments != null) data.put("segments", new JSArray(segments.replace('\'', '"'))).put("doneCue", "Done");
        return data;
    }

    /** Starts the recording through the bridge, then runs the service start it asked for. */
    private JSObject start(JSObject run) {
        JSObject state = call("start", run);
        // The intent the plugin's start queued is the one the service is built and started with,
        // as start id 1.
        service = Robolectric.buildService(RunTrackingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return state;
    }

    /** Hands the service the next start sent to it (a sync or a notification action), as Android does. */
    private void deliver() {
        // Later intents go to the already running service, as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /** One GPS fix from the location manager, then ten seconds on the main looper. */
    private void fix(double lat, double lon, float accuracy, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
        // Ten seconds of main-looper time let the fix reach the service and its handlers run
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The data a call resolves with. */
    private JSObject call(String method, JSObject data) {
        JSObject answer = web.call(PLUGIN, method, data);
        // The assertion message carries the method and the whole answer, so a failure shows the
        // error.
        assertTrue(method + ": " + answer, answer.getBool("success"));
        return answer.getJSObject("data");
    }

    /** The code a call is rejected with. */
    private String refusal(String method, JSObject data) {
        JSObject answer = web.call(PLUGIN, method, data);
        assertFalse(method + " was not refused", answer.getBool("success"));
        return answer.getJSObject("error").getString("code");
    }
}
