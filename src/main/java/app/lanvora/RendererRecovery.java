package app.lanvora;

/**
 * Pure rules for the renderer-crash window: the third loss within 60s closes,
 * any earlier loss reopens.
 */
final class RendererRecovery {

    /** What the host should do about one reported crash. */
    enum Action { REOPEN, CLOSE }

    static final int MAX_LOSSES = 3;
    static final long WINDOW_MS = 60_000L;

    /**
     * At most MAX_LOSSES - 1 times are stored, because the loss after them closes instead.
     */
    private final long[] earlier = new long[MAX_LOSSES - 1];
    private int count = 0;

    /**
     * Records the crash at {@code now} and returns the action. Timestamps that
     * fell out of the window are forgotten, so losses spread over a long
     * session never add up to a close. Returning CLOSE clears the counter.
     */
    Action lost(long now) {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            // The comparison is strict. With losses at 0 and 30_000, a third at 59_999 closes,
            // while one at 60_000 forgets the first and reopens.
            if (now - earlier[i] < WINDOW_MS) {
                earlier[kept++] = earlier[i];
            }
        }
        count = kept;

        if (count + 1 >= MAX_LOSSES) {
            count = 0;
            return Action.CLOSE;
        }
        earlier[count++] = now;
        return Action.REOPEN;
    }
}
