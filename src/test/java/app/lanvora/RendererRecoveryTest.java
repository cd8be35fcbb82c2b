package app.lanvora;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The renderer-crash window: two losses reopen, the third within 60 s closes. */
public class RendererRecoveryTest {

    @Test
    public void thirdLossWithinTheWindowCloses() {
        RendererRecovery recovery = new RendererRecovery();
        assertEquals(RendererRecovery.Action.REOPEN, recovery.lost(0));
        assertEquals(RendererRecovery.Action.REOPEN, recovery.lost(30_000));
        assertEquals(RendererRecovery.Action.CLOSE, recovery.lost(59_999));
        // A close clears the counter.
        assertEquals(RendererRecovery.Action.REOPEN, recovery.lost(60_000));
    }

    @Test
    public void lossAtExactlySixtySecondsForgetsTheFirst() {
        RendererRecovery recovery = new RendererRecovery();
        recovery.lost(0);
        recovery.lost(30_000);
        assertEquals(RendererRecovery.Action.REOPEN, recovery.lost(60_000));
        // The losses at 30 s and 60 s are still within the window of this one.
        assertEquals(RendererRecovery.Action.CLOSE, recovery.lost(89_999));
    }
}
