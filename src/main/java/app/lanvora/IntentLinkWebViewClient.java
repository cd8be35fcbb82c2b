package app.lanvora;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URISyntaxException;

/**
 * Capacitor's web-view client, opening intent: links itself: Capacitor would send them as a
 * plain VIEW intent, which no app takes, so the tap would do nothing.
 */
final class IntentLinkWebViewClient extends BridgeWebViewClient {
    private final Bridge bridge;

    /** Replaces the bridge's own client (MainActivity.onCreate), keeping all it does. */
    IntentLinkWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    /** Opens intent: links; every other URL is Capacitor's to load or hand out. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"intent".equalsIgnoreCase(url.getScheme())) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        openIntentLink(url.toString());
        return true;
    }

    /**
     * Starts the link's target; with no app for it, its browser_fallback_url (http(s) only) or
     * else the store page of its package.
     */
    private void openIntentLink(String link) {
        Intent target;
        try {
            target = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return;
        }
        // A web page may name only what any browser could open, never a component.
        target.setComponent(null);
        target.setSelector(null);
        target.addCategory(Intent.CATEGORY_BROWSABLE);
        Context context = bridge.getContext();
        try {
            context.startActivity(target);
            return;
        } catch (ActivityNotFoundException ignored) {
            // Falls through to the fallback.
        }
        Uri fallback = null;
        String url = target.getStringExtra("browser_fallback_url");
        if (url != null) {
            Uri parsed = Uri.parse(url);
            if ("https".equalsIgnoreCase(parsed.getScheme())
                    || "http".equalsIgnoreCase(parsed.getScheme())) fallback = parsed;
        }
        if (fallback == null && target.getPackage() != null) {
            fallback = Uri.parse("market://details?id=" + target.getPackage());
        }
        if (fallback == null) return;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, fallback));
        } catch (ActivityNotFoundException ignored) {
            // Nothing can open it; the tap does nothing, as before.
        }
    }
}
