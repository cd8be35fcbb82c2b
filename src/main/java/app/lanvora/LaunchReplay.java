package app.lanvora;

import android.content.Intent;

/**
 * Recognizes a replayed launch intent: one delivered to a recreated Activity
 * or one launched from history.
 */
final class LaunchReplay {
    private LaunchReplay() {}

    /** True for a recreated Activity or a relaunched intent; neither may capture. */
    static boolean isReplay(boolean restored, int flags) {
        // Either case redelivers an intent that was already handled once.
        return restored || (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }
}
