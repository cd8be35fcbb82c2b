/*
 * Sends one link through the four VIEW-intent readers and collects their answers in a four-slot
 * array: AssistantAction's request as "kind title listName", AppLink's route, CalendarLink's
 * subscribe route and AuthLink's app URL, with null wherever a reader declines. AppLink is asked
 * only when no MIME type is given. The tests check that each sample link is claimed by exactly the
 * one reader expected, that task titles are tidied or turned into null, and that every intent in
 * R.xml.shortcuts reads as an assistant request.
 */
package app.lanvora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.XmlResourceParser;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The four readers of a VIEW intent, as MainActivity calls them: each claims only its own. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * The namespace of the android: attributes read from shortcuts.xml.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** What AssistantAction, AppLink (untyped only), CalendarLink and AuthLink make of one link. */
    private static String[] claims(String link, String type, String task, String feature,
                                   String list) {
        Uri data = Uri.parse(link);
        // AssistantAction gets the decoded path. AppLink and AuthLink get the encoded parts, which
        // is why %20, %2F and %3D survive into their expected results.
        AssistantAction.Request request = AssistantAction.read(data.getScheme(), data.getHost(),
                data.getPath(), task, feature, list);
        return new String[] {
                request == null
                        ? null : request.kind + " " + request.title + " " + request.listName,
                type != null ? null : AppLink.toRoute(data.getScheme(), data.getHost(),
                        data.getEncodedPath(), data.getEncodedQuery(), "www.lanvora.app"),
                CalendarLink.toSubscribeRoute(data.getScheme(), data.toString(), type),
                AuthLink.toAppUrl(data.getScheme(), data.getHost(), data.getEncodedPath(),
                        data.getEncodedQuery(), data.getEncodedFragment(), "https://localhost")};
    }

    private static String[] claims(String link) {
        // The one-argument form supplies no type, task, feature or list.
        return claims(link, null, null, null, null);
    }

    @Test
    public void eachLinkIsClaimedByItsOwnReaderOnly() {
        // AppLink keeps the encoded path and query and drops the "#top" fragment.
        assertArrayEquals(new String[] {null, "/task/t%201?from=mail", null, null},
                claims("https://www.lanvora.app/task/t%201?from=mail#top"));
        // The host matches whatever its case, and an empty path becomes "/".
        assertArrayEquals(new String[] {null, "/", null, null}, claims("https://WWW.Lanvora.app"));
        assertArrayEquals(new String[] {null, null, null,
                        "https://localhost/auth/callback?code=a%2Fb#access_token=x%3D"},
                claims("https://www.lanvora.app/auth/callback?code=a%2Fb#access_token=x%3D"));
        String subscribe = "/settings?subscribe=";
        // The whole webcal URL is percent-encoded into subscribe=, with "+" becoming %2B, and
        // #other-calendars is appended.
        assertArrayEquals(new String[] {null, null, subscribe
                        + "webcal%3A%2F%2Fcal.example%2Fa%2Bb.ics%3Fk%3D1#other-calendars", null},
                claims("webcal://cal.example/a+b.ics?k=1"));
        // A plain https feed is claimed only because of its text/calendar type, parameters
        // included; having a type also keeps AppLink out.
        assertArrayEquals(new String[] {null, null,
                        subscribe + "https%3A%2F%2Fcal.example%2Ffeed#other-calendars", null},
                claims("https://cal.example/feed", "text/calendar; charset=utf-8", null, null,
                        null));
        // The task " Buy   milk. " is tidied to "Buy milk", and the list name is trimmed.
        assertArrayEquals(new String[] {"ADD_TASK Buy milk Groceries", null, null, null},
                claims("app.lanvora://assistant/task", null, " Buy   milk. ", null, " Groceries "));
        // The feature "today" gives a TODAY request with no title and no list.
        assertArrayEquals(new String[] {"TODAY null null", null, null, null},
                claims("app.lanvora://assistant/open", null, null, "today", null));
        assertArrayEquals(new String[] {"COMPOSE null null", null, null, null},
                claims("app.lanvora://assistant/compose"));
        // Nobody's: another host, plain http, content, a bare https link, an unknown feature or
        // path, a task with nothing to title it.
        for (String[] none : Arrays.asList(claims("https://lanvora.app/task/1"),
                claims("http://www.lanvora.app/auth/x"), claims("https://cal.example/feed.ics"),
                claims("content://com.example.files/cal.ics", "text/calendar", null, null, null),
                claims("app.lanvora://assistant/open", null, null, "settings", null),
                claims("app.lanvora://assistant/other"), claims("app.lanvora://auth/task"),
                claims("app.lanvora://assistant/task", null, " ?! ", null, "Groceries"))) {
            // new String[4] holds four nulls, so each of these links is declined by all four
            // readers.
            assertArrayEquals(new String[4], none);
        }
    }

    @Test
    public void taskTitlesAreTidiedOrNull() {
        // Runs of whitespace, newlines included, collapse to one space, and trailing "!!" is
        // dropped, while the inner period of "Dr." stays.
        assertEquals("Call Dr. Smith", AssistantAction.taskTitle("  Call\n Dr. Smith!! "));
        assertNull(AssistantAction.taskTitle(null));
        assertNull(AssistantAction.taskTitle("   "));
        // A title left with nothing but punctuation is null.
        assertNull(AssistantAction.taskTitle(" . "));
    }

    /** shortcuts.xml and AssistantAction.read agree: every intent there is a request. */
    @Test
    public void everyIntentOfShortcutsXmlIsAnAssistantRequest() throws Exception {
        XmlResourceParser xml =
                RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        List<String> kinds = new ArrayList<>();
        String todayId = null;
        String data = null;
        List<String> keys = new ArrayList<>();
        // State carries across events: todayId comes from a shortcut marked enabled="false", while
        // data and keys belong to the current intent.
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            String name = xml.getName();
            // Only a disabled shortcut sets todayId. Its id is then used as the feature value for
            // intents that declare an assistantFeature parameter.
            if (event == XmlPullParser.START_TAG && "shortcut".equals(name)
                    && !xml.getAttributeBooleanValue(ANDROID, "enabled", true)) {
                todayId = xml.getAttributeValue(ANDROID, "shortcutId");
            } else if (event == XmlPullParser.START_TAG && "intent".equals(name)) {
                data = xml.getAttributeValue(ANDROID, "data");
                // Cleared at each intent's start so its parameters do not carry over to the next
                // intent.
                keys.clear();
            } else if (event == XmlPullParser.START_TAG && "parameter".equals(name)) {
                keys.add(xml.getAttributeValue(ANDROID, "key"));
            } else if (event == XmlPullParser.END_TAG && "intent".equals(name)) {
                // When an intent closes, it is read with a sample value for each parameter it
                // declares and null for the others.
                Uri link = Uri.parse(data);
                AssistantAction.Request request = AssistantAction.read(link.getScheme(),
                        link.getHost(), link.getPath(),
                        keys.contains("assistantTask") ? "Buy milk" : null,
                        keys.contains("assistantFeature") ? todayId : null,
                        keys.contains("assistantList") ? "Groceries" : null);
                // A null kind stays in the list, so a rejected intent fails the comparison below.
                kinds.add(request == null ? null : request.kind.name());
            }
        }
        // Both the order and the number of intents in the file are checked: exactly three.
        assertEquals(Arrays.asList("COMPOSE", "TODAY", "ADD_TASK"), kinds);
    }
}
