/*
 * Drives MainActivity under Robolectric with intents delivered the way the system delivers them:
 * at launch through buildActivity, and later through newIntent or recreate. Each test then checks
 * what the web layer would see by calling PlannerWidget methods through PluginCalls. Routes are
 * read with consumeLaunchRoute. Shares and assistant tasks are read with consumePendingShare,
 * after waiting for a shareReceived event. Auth links are checked through the WebView's last
 * loaded URL. The TV test sets television mode before it builds the activity, and the renderer
 * test crashes the WebView of one controller three times.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import app.lanvora.host.PluginCalls;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * MainActivity's intents as Android delivers them, at start and as new intents, read back through
 * the PlannerWidget plugin as the web layer reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, whose shadow content resolver the share test loads with
     * streams.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A VIEW intent for a link, the form that deep links and assistant links arrive in.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /** What the web layer gets from PlannerWidget.method. */
    private static JSONObject read(PluginCalls calls, String method) {
        // Calls the plugin method with empty arguments and takes the data object of the answer. A
        // missing data object becomes an empty JSONObject, so callers can use optString and length
        // without a null check.
        JSObject data = calls.call("PlannerWidget", method, new JSObject()).getJSObject("data");
        return data == null ? new JSONObject() : data;
    }

    private static String route(PluginCalls calls) {
        // optString turns an absent route into an empty string, which is what the assertions
        // compare against when nothing was stored.
        return read(calls, "consumeLaunchRoute").optString("route");
    }

    @Test
    public void aRouteExtraIsStoredWhenTheAllowListTakesIt() {
        // setup takes the activity through create, start and resume, with the route extra on its
        // launch intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("route", "/task/t1")).setup();
        PluginCalls calls = PluginCalls.on(main);
        assertEquals("/task/t1", route(calls));
        // A later route delivered as a new intent replaces the one the web layer reads next.
        main.newIntent(new Intent().putExtra("route", "/calendar?date=2025-06-10"));
        assertEquals("/calendar?date=2025-06-10", route(calls));
        // The allow list does not take a full external URL, so nothing is stored and the read
        // gives an empty string.
        main.newIntent(new Intent().putExtra("route", "https://elsewhere.example/"));
        assertEquals("", route(calls));
    }

    @Test
    public void sharesAreQueuedWithTheirCopiedStreamOnceEach() throws Exception {
        // Every read of this stream throws, so copying it fails partway.
        InputStream unreadable = new InputStream() {
            @Override public int read() throws IOException {
                throw new IOException("Permission revoked");
            }
        };
        // Paired with shares by index: stream n is registered under content URI n before its
        // intent is sent.
        InputStream[] streams = {new ByteArrayInputStream(new byte[] {1, 2, 3}),
                new ByteArrayInputStream("%PDF".getBytes("UTF-8")),
                new ByteArrayInputStream(new byte[5 * 1024 * 1024 + 1]), unreadable};
        // Each row holds the shared MIME type, the subject extra, and the expected result in
        // share()'s subject|text|mime|base64|rejection layout. With no subject, a generic label
        // for the type is expected. The oversized stream (5 MiB plus one byte) is expected to
        // yield too-large and the throwing stream failed, both with no Base64.
        String[][] shares = {
                {"image/png", "Photo", "Photo||image/png|AQID|"},
                {"application/pdf", "Invoice", "Invoice||application/pdf|JVBERg==|"},
                {"image/jpeg", null, "Shared image||image/jpeg||too-large"},
                {"application/pdf", null, "Shared PDF||application/pdf||failed"}};
        PluginCalls calls = PluginCalls.open();
        // answers(heard) grows by one for each share the activity queues, which is how the test
        // knows a share is ready to read.
        String heard = calls.listen("PlannerWidget", "shareReceived");
        // Plain text padded with spaces; it is expected back trimmed in the text field.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, " Buy milk ");
        calls.host.newIntent(text);
        // The read waits for the first event, so the pending share is complete when it is
        // consumed.
        PluginCalls.waitFor(() -> calls.answers(heard).size() == 1);
        assertEquals("|Buy milk|||", share(read(calls, "consumePendingShare")));
        for (int n = 0; n < shares.length; n++) {
            // Another app's document, handed over as a content URI.
            Uri stream = Uri.parse("content://com.example.files/" + n);
            shadowOf(app.getContentResolver()).registerInputStream(stream, streams[n]);
            calls.host.newIntent(new Intent(Intent.ACTION_SEND).setType(shares[n][0])
                    .putExtra(Intent.EXTRA_SUBJECT, shares[n][1])
                    .putExtra(Intent.EXTRA_STREAM, stream));
            // The text share was event 1, so share n is event n + 2. For example, the PDF at n = 1
            // waits for 3 events.
            int events = n + 2;
            PluginCalls.waitFor(() -> calls.answers(heard).size() == events);
            assertEquals(shares[n][2], share(read(calls, "consumePendingShare")));
        }
        // Replays: the same intent delivered again, and the Activity recreated with it.
        calls.host.newIntent(text);
        // recreate builds a new activity from the same intent, and PluginCalls.on attaches to that
        // instance. An empty result means neither replay queued the text share a second time.
        calls.host.recreate();
        assertEquals(0, read(PluginCalls.on(calls.host), "consumePendingShare").length());
    }

    private static String share(JSONObject share) {
        // Joins the five fields with '|', and optString makes an absent field empty. For example,
        // the text share reads |Buy milk|||.
        return share.optString("subject") + "|" + share.optString("text") + "|"
                + share.optString("attachmentMime") + "|" + share.optString("attachmentBase64")
                + "|" + share.optString("rejection");
    }

    @Test
    public void assistantLinksOpenTodayComposeOrQueueTheTask() throws Exception {
        // Assistant links arrive as VIEW intents on the app's own scheme. The feature extra today
        // picks the calendar route and also records a spoken-today request.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                view("app.lanvora://assistant/open").putExtra("assistantFeature", "today"))
                .setup();
        PluginCalls calls = PluginCalls.on(main);
        assertEquals("/calendar", route(calls));
        // at must be a positive timestamp, which shows the today request was recorded and not only
        // routed.
        assertTrue(read(calls, "consumeSpokenToday").getLong("at") > 0);
        main.newIntent(view("app.lanvora://assistant/compose"));
        assertEquals("/inbox?compose=1", route(calls));

        // Only the task link queues a share, so the listener is registered just before it.
        String heard = calls.listen("PlannerWidget", "shareReceived");
        // Doubled inner spaces, outer spaces and the trailing full stop are expected to go: " Buy
        // oat milk. " comes back as Buy oat milk, with the list name beside it.
        main.newIntent(view("app.lanvora://assistant/task")
                .putExtra("assistantTask", " Buy  oat milk. ")
                .putExtra("assistantList", "Groceries"));
        PluginCalls.waitFor(() -> calls.answers(heard).size() == 1);
        JSONObject task = read(calls, "consumePendingShare");
        assertEquals("Buy oat milk", task.getString("subject"));
        assertEquals("Groceries", task.getString("listName"));
        // A task of only a space and a full stop cleans to nothing and queues no share.
        main.newIntent(view("app.lanvora://assistant/task").putExtra("assistantTask", " . "));
        assertEquals(0, read(calls, "consumePendingShare").length());
    }

    @Test
    public void appCalendarAndAuthLinksReachTheirRouteOrPage() {
        PluginCalls calls = PluginCalls.open();
        // An https link on the app's web host maps to the in-app route with the same path and
        // query.
        calls.host.newIntent(view("https://www.lanvora.app/calendar?date=2025-06-10"));
        assertEquals("/calendar?date=2025-06-10", route(calls));
        // A webcal link becomes a settings route that carries the whole URL percent-encoded in
        // subscribe, plus the other-calendars fragment.
        calls.host.newIntent(view("webcal://cal.example/team.ics"));
        assertEquals("/settings?subscribe=webcal%3A%2F%2Fcal.example%2Fteam.ics#other-calendars",
                route(calls));
        calls.host.newIntent(view("https://www.lanvora.app/auth/callback?code=a%2Fb#state=1"));
        // Idling the main looper lets the queued WebView load run before its URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The auth callback loads in the WebView on the local origin with its query and fragment
        // unchanged, and it sets no route.
        assertEquals("https://localhost/auth/callback?code=a%2Fb#state=1",
                shadowOf(calls.activity().getBridge().getWebView()).getLastLoadedUrl());
        assertEquals("", route(calls));
    }

    @Test
    public void aTvStartsOnTheDisplayPageWithTheTvUserAgent() {
        // Television mode is set before the activity is built, so the start page and user agent
        // are chosen as for a TV.
        shadowOf(app.getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        WebView view = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getBridge().getWebView();
        assertEquals("https://localhost/display", shadowOf(view).getLastLoadedUrl());
        // The TV token is appended after a space to the WebView's existing user agent.
        assertTrue(view.getSettings().getUserAgentString().endsWith(" AndroidTvDisplay"));
    }

    @Test
    public void aRendererLossReopensTheActivityAndTheThirdWithinAMinuteClosesIt() {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class).setup();
        // A detail that reports a crash, handed to the WebView client's onRenderProcessGone.
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        for (int loss = 1; loss <= 3; loss++) {
            // main.get() returns the current instance. After a reopen it is a new activity object,
            // so each round fetches it again.
            MainActivity lost = main.get();
            WebView view = lost.getBridge().getWebView();
            // The WebView reports the loss to its client, which hands it to the bridge's listeners.
            assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, crash));
            // Idling the main looper runs any work the loss queued before the instances are
            // compared.
            shadowOf(Looper.getMainLooper()).idle();
            // The first two losses recreate the activity and so give a new instance. The third
            // comes in the same run, well inside 60 s, so it keeps the instance and finishes it.
            if (loss < 3) assertNotSame(lost, main.get());
            else assertSame(lost, main.get());
        }
        assertTrue(main.get().isFinishing());
    }
}
