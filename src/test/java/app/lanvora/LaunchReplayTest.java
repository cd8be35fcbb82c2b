package app.lanvora;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** A restored Activity or an intent launched from history is a replay; a fresh launch is not. */
public class LaunchReplayTest {

    @Test
    public void replaysAreRestoredOrFromHistory() {
        assertFalse(LaunchReplay.isReplay(false, Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(LaunchReplay.isReplay(true, 0));
        assertTrue(LaunchReplay.isReplay(false,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    }
}
