/*
 * Tests ShareStream.mayCopy. It takes a URI's scheme and authority plus the authority the app
 * issues itself. A copy is allowed only for content URIs with a non-empty authority whose host is
 * neither the issued name nor a dot-separated name below it. The scheme and host comparisons
 * ignore case, and the host is the part after the last '@'.
 */
package app.lanvora;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which shared streams may be copied: content URIs of another app's authority only. */
public class ShareStreamTest {

    /**
     * The authority the app issues itself; shares that come from it are refused.
     */
    private static final String ISSUED = "app.lanvora.fileprovider";

    @Test
    public void onlyContentUrisWithAnAuthority() {
        // Another app's authority under the content scheme is allowed.
        assertTrue(ShareStream.mayCopy("content", "com.example.photos", ISSUED));
        assertTrue(ShareStream.mayCopy("CONTENT", "com.example.photos", ISSUED));
        assertFalse(ShareStream.mayCopy("file", "com.example.photos", ISSUED));
        assertFalse(ShareStream.mayCopy(null, "com.example.photos", ISSUED));
        // An empty or null authority is refused, even under the content scheme.
        assertFalse(ShareStream.mayCopy("content", "", ISSUED));
        assertFalse(ShareStream.mayCopy("content", null, ISSUED));
    }

    @Test
    public void theIssuedNameAndNamesBelowItAreRefused() {
        assertFalse(ShareStream.mayCopy("content", ISSUED, ISSUED));
        assertFalse(ShareStream.mayCopy("content", "App.Lanvora.FileProvider", ISSUED));
        // A dot-separated name under the issued one is refused, while ISSUED + x is a different
        // name and is allowed.
        assertFalse(ShareStream.mayCopy("content", ISSUED + ".sub", ISSUED));
        assertTrue(ShareStream.mayCopy("content", ISSUED + "x", ISSUED));
        // Only the host part after the last '@' counts.
        assertFalse(ShareStream.mayCopy("content", "10@" + ISSUED, ISSUED));
        assertTrue(ShareStream.mayCopy("content", ISSUED + "@com.example.photos", ISSUED));
        // An empty or null issued name excludes nothing.
        assertTrue(ShareStream.mayCopy("content", ISSUED, ""));
        assertTrue(ShareStream.mayCopy("content", ISSUED, null));
    }
}
