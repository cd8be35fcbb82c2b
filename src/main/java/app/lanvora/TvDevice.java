package app.lanvora;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * What makes a device count as a TV, and where it is sent on the way in.
 */
final class TvDevice {

    /**
     * Appended to the user agent on a TV, so the webapp can see the device
     * without a plugin bridge.
     */
    static final String USER_AGENT_TOKEN = "AndroidTvDisplay";

    /** A TV opens here rather than on the webapp. */
    static final String START_PATH = "/display";

    private TvDevice() {
    }

    static boolean isTv(Context context) {
        UiModeManager uiModeManager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Either signal is enough: the television UI mode or the leanback feature.
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** The agent with the marker on it, added only once. */
    static String userAgent(String current) {
        String ua = current == null ? "" : current.trim();
        // The token must be a whole whitespace-separated word, so "XAndroidTvDisplay" does not
        // count. The result is always trimmed.
        for (String token : ua.split("\\s+")) {
            if (USER_AGENT_TOKEN.equals(token)) return ua;
        }
        // A null or blank agent yields the token alone.
        return ua.isEmpty() ? USER_AGENT_TOKEN : ua + " " + USER_AGENT_TOKEN;
    }

    /**
     * The server URL without query, fragment, a trailing /index.html and
     * trailing slashes, followed by START_PATH.
     */
    static String startUrl(String serverUrl) {
        String url = serverUrl == null ? "" : serverUrl;
        int cut = url.length();
        for (char c : new char[] {'?', '#'}) {
            int at = url.indexOf(c);
            if (at >= 0 && at < cut) cut = at;
        }
        url = url.substring(0, cut);
        // This runs before the slash trimming, so "h/index.html/" keeps its index.html.
        if (url.endsWith("/index.html")) {
            url = url.substring(0, url.length() - "/index.html".length());
        }
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url + START_PATH;
    }
}
