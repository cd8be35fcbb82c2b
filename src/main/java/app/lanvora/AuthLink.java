package app.lanvora;

/**
 * Moves a sign-in callback on the app's web host onto the bridge's local URL, so the web app
 * finishes the sign-in inside the WebView.
 */
final class AuthLink {
    /** The web host whose callbacks open the app (the manifest's verified https filter). */
    static final String HOST = "www.lanvora.app";
    /** Callback paths start here; AppLink leaves them alone. */
    static final String CALLBACK_PATH = "/auth/";

    private AuthLink() {}

    /**
     * localUrl with the callback's encoded path, query and fragment (tokens stay as sent), or
     * null for anything that is not an https callback on HOST.
     */
    static String toAppUrl(String scheme, String host, String encodedPath, String encodedQuery,
                           String encodedFragment, String localUrl) {
        if (!"https".equalsIgnoreCase(scheme) || !HOST.equalsIgnoreCase(host)) return null;
        if (encodedPath == null || !encodedPath.startsWith(CALLBACK_PATH)) return null;
        if (localUrl == null || localUrl.isEmpty()) return null;
        String origin = localUrl.endsWith("/")
                ? localUrl.substring(0, localUrl.length() - 1) : localUrl;
        // The path starts with "/", so the result stays on the local origin.
        StringBuilder url = new StringBuilder(origin).append(encodedPath);
        if (encodedQuery != null && !encodedQuery.isEmpty()) url.append('?').append(encodedQuery);
        if (encodedFragment != null && !encodedFragment.isEmpty()) {
            url.append('#').append(encodedFragment);
        }
        return url.toString();
    }
}
