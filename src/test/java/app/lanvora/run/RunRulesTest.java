/*
 * Checks, step by step, the rules behind run recording. These are TrackReader's distance filter,
 * GuideSchedule's segment clock and JSON round trip, RunGlance's watch text and action parsing,
 * and RunTrackStore's refusals and start settling. Robolectric supplies the application whose
 * files directory holds the store. Within each test every call builds on the state left by the
 * calls before it, so the order of the steps is part of what is checked.
 */
package app.lanvora.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the run jobs rest on: distance, the guide's plan, the watch glance, the store's refusals. */
@RunWith(RobolectricTestRunner.class)
public class RunRulesTest {

    @Test
    public void trackReaderCountsDistanceButNotPoorFixesJitterStopsOrJumps() {
        // 0.001° of latitude on a sphere of radius 6,371 km is 111.195 m.
        assertEquals(111.195, TrackReader.metresBetween(0, 0, 0.001, 0), 0.001);
        TrackReader foot = new TrackReader("run");
        assertEquals("foot", foot.kind);
        // The first fix only anchors the track and counts nothing.
        assertEquals(0, foot.step(0, 0, 5.0, null, 0), 0);
        assertEquals(0, foot.step(0.0009, 0, 40.0, null, 10_000), 0); // accuracy worse than 25 m
        assertEquals(0, foot.step(0.00003, 0, 5.0, null, 20_000), 0); // 3 m: within the jitter floor
        assertEquals(0, foot.step(0.0005, 0, 5.0, 0.1, 30_000), 0); // reported standing still
        // 55.6 m is 0.0005°, measured from the standing-still fix, so that fix moved the anchor
        // even though it added nothing.
        assertEquals(55.6, foot.step(0.001, 0, 5.0, null, 40_000), 0.1);
        // Three linked jumps of about 1 km in 10 s count nothing and re-anchor there.
        assertEquals(0, foot.step(0.01, 0, 5.0, null, 50_000), 0);
        assertEquals(0, foot.step(0.0101, 0, 5.0, null, 60_000), 0);
        assertEquals(0, foot.step(0.0102, 0, 5.0, null, 70_000), 0);
        // 0.0001° is 11.1 m, measured from the third jump's fix, so the track re-anchors there and
        // the 1 km gap is never counted.
        assertEquals(11.1, foot.step(0.0103, 0, 5.0, null, 80_000), 0.1);

        // 8 m in 40 s is walking on a hike, standing on foot.
        TrackReader hike = new TrackReader("hike");
        // A null kind behaves like foot here: the same 8 m in 40 s, 0.2 m/s, counts nothing.
        TrackReader still = new TrackReader(null);
        hike.step(0, 0, null, null, 0);
        still.step(0, 0, null, null, 0);
        // 0.000072° is about 8.0 m.
        assertEquals(8.0, hike.step(0.000072, 0, null, null, 40_000), 0.1);
        assertEquals(0, still.step(0.000072, 0, null, null, 40_000), 0);
    }

    @Test
    public void guideScheduleRunsFromStartAndOnFromItsJson() throws Exception {
        assertNull(GuideSchedule.fromStart(null, "Done", "foot"));
        // Null segments, or this list of a 30-second step with no cue and a cue with no length,
        // give no schedule at all.
        assertNull(GuideSchedule.fromStart(new JSONArray("[{\"seconds\":30},{\"cue\":\"no length\"}]"), "", "foot"));
        GuideSchedule guide = GuideSchedule.fromStart(new JSONArray(
                "[{\"seconds\":60,\"metres\":400,\"cue\":\"Warm up\"},{\"metres\":100,\"cue\":\"Run\"}]"), "Done", "hike");
        // The first segment gives both seconds and metres; its metres read as 0, so time alone
        // governs it.
        assertEquals(0, guide.segments.get(0).metres, 0);
        assertEquals(Collections.singletonList("Warm up"), guide.begin(1_000));
        // 30 s in at 31,000. The paused tick from 31,000 to 41,000 stops the clock, so 61,000 is
        // only 50 s in, and the 60 s run out at 71,000 (1,000 + 60,000 + 10,000 paused), which
        // endsAt records.
        assertEquals(Collections.emptyList(), guide.tick(31_000, true));
        guide.tick(41_000, false); // paused: the clock stands
        assertEquals(Collections.emptyList(), guide.tick(61_000, true));
        assertEquals(Collections.singletonList("Run"), guide.tick(72_000, true));
        assertEquals(Collections.singletonList(71_000L), guide.endsAt);
        // This fix anchors the distance for the Run segment before the schedule is saved.
        guide.fix(0, 0, 5.0, null, 80_000);

        GuideSchedule back = GuideSchedule.fromJson(new JSONObject(guide.toJson().toString()));
        assertEquals("hike", back.kind);
        assertEquals(1, back.index);
        // The restored reader measures from the fix before: 100 m ends the last segment.
        assertEquals(Collections.singletonList("Done"), back.fix(0.0009, 0, 5.0, null, 140_000));
        assertTrue(back.done());
        // JSON without segments restores to no schedule.
        assertNull(GuideSchedule.fromJson(new JSONObject("{\"doneCue\":\"Done\"}")));
    }

    @Test
    public void runGlanceFormatsTheWatchPayloadAndReadsWatchActions() throws Exception {
        // 59,999 ms truncates to 0:59; 3,723,000 ms is 1 h 2 min 3 s; a negative time shows as
        // 0:00.
        assertEquals("0:59", RunGlance.formatTime(59_999));
        assertEquals("1:02:03", RunGlance.formatTime(3_723_000));
        assertEquals("0:00", RunGlance.formatTime(-5));
        // 5,000 m is 3.107 miles, shown to two decimals; trailing zeros are dropped and NaN shows
        // as 0.
        assertEquals("3.11 mi", RunGlance.formatDistance(5_000, RunGlance.unitFor("miles")));
        assertEquals("1.5 km", RunGlance.formatDistance(1_500, "km"));
        assertEquals("2 km", RunGlance.formatDistance(2_000, "km"));
        assertEquals("0 mi", RunGlance.formatDistance(Double.NaN, "mi"));

        // What publishRun sends: the stretches' distance from the logged lines, the clock held at the pause.
        RunGlance.Cursor glance = new RunGlance.Cursor();
        // Each line's "s" is its stretch. Stretch 0 goes from 0 to 0.001 and stretch 1 from 0.005
        // to 0.006, each 111.2 m. The 0.004° gap between stretches is not counted and the line
        // that is not JSON is skipped, giving 222.4 m.
        RunGlance.absorb(glance, Arrays.asList("{\"s\":0,\"lat\":0,\"lon\":0,\"acc\":5,\"spd\":null,\"t\":0}",
                "{\"s\":0,\"lat\":0.001,\"lon\":0,\"acc\":5,\"spd\":null,\"t\":20000}", "not json",
                "{\"s\":1,\"lat\":0.005,\"lon\":0,\"t\":90000}", "{\"s\":1,\"lat\":0.006,\"lon\":0,\"t\":110000}"), "foot");
        assertEquals(222.4, glance.metres, 0.1);
        RunTrackStore.State state = new RunTrackStore.State();
        state.begin(1_000, "ex1", "Loop", null);
        state.unit = "km";
        state.pause(61_000);
        // Begun at 1,000 and paused at 61,000, the elapsed time stays at 60,000 even though the
        // payload is asked for at 99,000; 222.4 m shows as 0.22 km.
        assertEquals("{\"recording\":true,\"paused\":true,\"title\":\"Loop\",\"elapsedMs\":60000,\"time\":\"1:00\","
                + "\"distance\":\"0.22 km\"}", RunGlance.payload(state, glance.metres, 99_000).toString());
        state.stop();
        // Once stopped, the payload carries only the recording flag, whatever the distance.
        assertEquals("{\"recording\":false}", RunGlance.payload(state, 1, 99_000).toString());

        // Only pause and stop are recognised; other actions, text that is not JSON and an empty
        // string give null.
        assertEquals("pause", RunGlance.watchAction("{\"action\":\"pause\"}"));
        assertEquals("stop", RunGlance.watchAction("{\"action\":\"stop\"}"));
        assertNull(RunGlance.watchAction("{\"action\":\"lap\"}"));
        assertNull(RunGlance.watchAction("stop"));
        assertNull(RunGlance.watchAction(""));
    }

    @Test
    public void theStoreRefusesAStartWhileRecordingOrUnsavedAndSettlesUnsentStarts() throws Exception {
        File dir = RunTrackStore.dir(RuntimeEnvironment.getApplication());
        // The lambda fills in the new state; a null refusal means the start was taken.
        assertNull(RunTrackStore.beginIfFree(dir, s -> s.begin(1_000, "", "One", null)).refusal);
        assertEquals(RunTrackStore.ALREADY_RECORDING, RunTrackStore.beginIfFree(dir, s -> s.begin(2_000, "", "", null)).refusal);
        assertEquals(RunTrackStore.RECORDING, RunTrackStore.clearIfIdle(dir, false));
        // Never handed to a service and without points: the Start is undone.
        RunTrackStore.forgetSentInThisProcess();
        assertFalse(RunTrackStore.wasSent(RunTrackStore.readState(dir)));
        assertEquals(RunTrackStore.Settled.UNDONE, RunTrackStore.settleUnsent(dir));
        assertFalse(RunTrackStore.readState(dir).recording);

        RunTrackStore.beginIfFree(dir, s -> s.begin(3_000, "", "Two", null));
        // With a point logged, the start can no longer be silently undone.
        RunTrackStore.appendAndGuide(dir, new RunTrackStore.Fix(0, 0, 5.0, null, 3_500));
        // A start time that does not match the recording's 3,000 is not undone; the matching one
        // ends the recording with endedBy "location".
        assertFalse(RunTrackStore.undoStart(dir, 1_000, true));
        assertTrue(RunTrackStore.undoStart(dir, 3_000, true));
        assertEquals("location", RunTrackStore.readState(dir).endedBy);
        // The stopped recording still holds points, so a new start and a clear with the flag true
        // are refused as unsaved. A clear with false goes ahead and removes the points.
        assertEquals(RunTrackStore.UNSAVED, RunTrackStore.beginIfFree(dir, s -> s.begin(4_000, "", "", null)).refusal);
        assertEquals(RunTrackStore.UNSAVED, RunTrackStore.clearIfIdle(dir, true));
        assertNull(RunTrackStore.clearIfIdle(dir, false));
        assertFalse(RunTrackStore.hasPoints(dir));
    }
}
