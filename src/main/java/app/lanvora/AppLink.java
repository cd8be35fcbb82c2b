package app.lanvora;

/**
 * Turns an https link on the app's own host into the in-app route it names.
 */
final class AppLink {

    private AppLink() {}

    /**
     * The encoded path ("/" when empty) and query as a route, for https links on appHost only;
     * auth callbacks on that host are AuthLink's, so they give null here too.
     */
    static String toRoute(String scheme, String host, String encodedPath, String encodedQuery,
                          String appHost) {
        if (!"https".equalsIgnoreCase(scheme) || host == null || !host.equalsIgnoreCase(appHost)) {
            return null;
        }
        String path = encodedPath == null || encodedPath.isEmpty() ? "/" : encodedPath;
        if (path.startsWith(AuthLink.CALLBACK_PATH)) return null;
        // Encoded forms are kept: the route allow-list accepts %-escapes in ids.
        return encodedQuery == null || encodedQuery.isEmpty() ? path : path + "?" + encodedQuery;
    }
}
