/*
 * Starts MainActivity and calls the chrome and web-view clients on its bridge's WebView directly,
 * as the WebView would. For geolocation, it checks that a prompt requests coarse location only and
 * passes the permission result on to the page, and that the page is answered at once when fine
 * location is already held. The file chooser must widen an accept list of unmappable extensions to
 * the generic binary type. An intent link must open its installed target, otherwise its fallback
 * URL, with install() registering apps in the shadow package manager.
 */
package app.lanvora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The chrome and web-view clients MainActivity sets on its bridge, as the WebView calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    @Test
    public void geolocationAsksForCoarseLocationAloneAndAnswersWithIt() {
        // Each answer to the page is recorded as origin, allow and retain for the final
        // comparison.
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) ->
                answers.add(origin + " " + allow + " " + retain);
        // Denied, then granted, each on a fresh activity, so one request's result cannot affect
        // the next.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED}) {
            BridgeActivity activity = startMain();
            // The prompt starts a runtime permission request instead of answering the page at
            // once.
            activity.getBridge().getWebView().getWebChromeClient()
                    .onGeolocationPermissionsShowPrompt("https://localhost", page);
            ShadowActivity.PermissionsRequest asked =
                    shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                    asked.requestedPermissions);
            // Passing the result back to the activity is what answers the page: false for denied
            // and true for granted, never retained.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {result});
        }
        // Fine location held: the page is answered without asking.
        BridgeActivity activity = startMain();
        // Only fine location is granted; it is enough for the page to be answered without a
        // request.
        shadowOf(activity.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.getBridge().getWebView().getWebChromeClient()
                .onGeolocationPermissionsShowPrompt("https://localhost", page);
        // No permission request was made, yet the page is already answered.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Three answers in order, for denied, granted and held fine location; retain is false in
        // each.
        assertEquals(List.of("https://localhost false false", "https://localhost true false",
                "https://localhost true false"), answers);
    }

    @Test
    public void anAcceptListOfUnknownExtensionsIsWidened() {
        BridgeActivity activity = startMain();
        WebChromeClient client = activity.getBridge().getWebView().getWebChromeClient();
        // What the WebView hands over for <input type="file" accept=".lvplan">.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            // An extension that Android cannot map to a MIME type.
            @Override public String[] getAcceptTypes() { return new String[] {".lvplan"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // The WebView's own intent would carry the raw extension as its type.
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType(".lvplan");
            }
        };
        // true means the client handles the chooser itself; the result callback is not checked
        // here.
        assertTrue(client.onShowFileChooser(activity.getBridge().getWebView(), uris -> { },
                params));
        // The started picker carries ANY_FILE both as its type and as the only entry of
        // EXTRA_MIME_TYPES.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickerAcceptTypes.ANY_FILE, picker.getType());
        assertArrayEquals(new String[] {PickerAcceptTypes.ANY_FILE},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void anIntentLinkOpensItsTargetElseItsFallback() {
        BridgeActivity activity = startMain();
        WebView view = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // With checkActivities on, starting an intent that no installed activity resolves throws,
        // so only installed apps can receive the link.
        shadowOf(activity.getApplication()).checkActivities(true);
        // At first only an https browser is installed, so the link's target package is absent.
        install("com.example.browser", "https");
        // The intent URI names a zxing-scheme target in a package, plus a percent-encoded fallback
        // URL.
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fscanner.example%2Fget;end";

        // With the target package absent, the client opens the decoded fallback URL and still
        // reports the load as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, request(link)));
        assertEquals("https://scanner.example/get",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the target package handles zxing links, the same link opens it directly.
        install("com.example.scanner", "zxing");
        assertTrue(client.shouldOverrideUrlLoading(view, request(link)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The data is rebuilt from the intent URI's host and path under the scheme it names.
        assertEquals("zxing://scan/", opened.getDataString());
        assertEquals("com.example.scanner", opened.getPackage());
        // The opened intent is restricted to its package and marked browsable.
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Any other URL is Capacitor's: the app's own page loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view,
                request(activity.getBridge().getAppUrl())));
    }

    /** MainActivity started, with the clients it sets during onCreate. */
    private static BridgeActivity startMain() {
        // setup runs onCreate, where the clients are set, followed by start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** An app whose activity opens browsable VIEW links of the scheme. */
    private static void install(String pkg, String scheme) {
        ShadowPackageManager packages =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A component named after the package, added only if absent, so installing the same
        // package twice adds no second activity.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        // The filter needs both DEFAULT and BROWSABLE, because an implicit browsable VIEW intent
        // only resolves to activities whose filters list every category it carries.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** A main-frame navigation to url, as the WebView reports it. */
    private static WebResourceRequest request(String url) {
        // Only getUrl matters to these tests; the other methods describe a user-initiated
        // main-frame GET.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
