/*
 * Checks TvDevice's static helpers. isTv is true when either the leanback feature or the
 * television UI mode is present. userAgent trims the agent and appends the AndroidTvDisplay token
 * after a space unless the token is already a separate last word. startUrl turns a start URL into
 * a display page, as the worked cases show.
 */
package app.lanvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What counts as a TV, and the user agent and start URL it gets. */
@RunWith(RobolectricTestRunner.class)
public class TvDeviceTest {

    @Test
    public void aTvIsTheTelevisionModeOrTheLeanbackFeature() {
        // Robolectric's default device has neither the feature nor TV mode, so isTv starts false.
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(TvDevice.isTv(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(TvDevice.isTv(app));
        // The feature is cleared again, so the next check shows that television mode alone is
        // enough.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(TvDevice.isTv(app));
    }

    @Test
    public void theTokenIsAddedOnceAndTheStartUrlIsTheDisplayPage() {
        assertEquals("Mozilla/5.0 AndroidTvDisplay", TvDevice.userAgent(" Mozilla/5.0 "));
        // An agent that already ends in the token as a separate word is returned as it is.
        assertEquals("Mozilla/5.0 AndroidTvDisplay",
                TvDevice.userAgent("Mozilla/5.0 AndroidTvDisplay"));
        // The token joined onto another word does not count, so a separate one is appended.
        assertEquals("A XAndroidTvDisplay AndroidTvDisplay",
                TvDevice.userAgent("A XAndroidTvDisplay"));
        // null gives the token alone.
        assertEquals("AndroidTvDisplay", TvDevice.userAgent(null));
        // The query, the fragment and the file name are dropped in favour of display, and a
        // doubled slash collapses to one. A path that ends in a slash gets display after it, even
        // when the last segment looks like a file name.
        assertEquals("https://localhost/display",
                TvDevice.startUrl("https://localhost/index.html?tab=1#top"));
        assertEquals("https://localhost/display", TvDevice.startUrl("https://localhost//"));
        assertEquals("https://a.example/index.html/display",
                TvDevice.startUrl("https://a.example/index.html/"));
    }
}
