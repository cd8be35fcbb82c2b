package app.lanvora;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Turns a calendar feed link into the settings route that offers to subscribe to it.
 */
final class CalendarLink {

    private CalendarLink() {}

    /**
     * "/settings?subscribe=&lt;URL-encoded link&gt;#other-calendars" for webcal and webcals
     * links, and for http(s) links served as text/calendar; null for anything else.
     */
    static String toSubscribeRoute(String scheme, String url, String mimeType) {
        if (url == null || !isFeed(scheme, mimeType)) return null;
        try {
            // URLEncoder's output alphabet is exactly what the route allow-list takes here.
            return "/settings?subscribe=" + URLEncoder.encode(url, "UTF-8") + "#other-calendars";
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Whether the link is a calendar feed. */
    private static boolean isFeed(String scheme, String mimeType) {
        if ("webcal".equalsIgnoreCase(scheme) || "webcals".equalsIgnoreCase(scheme)) return true;
        // A web link is a feed only when it is typed as a calendar.
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && mimeType != null
                && mimeType.toLowerCase(Locale.ROOT).startsWith("text/calendar");
    }
}
