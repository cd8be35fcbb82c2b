package app.lanvora.run;

import android.content.Context;
import android.location.Location;

import app.lanvora.files.FileBytes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* The recording's fixes and its running state, kept as plain files in app storage.

   Two things are stored: the fixes (an append-only `points.ndjson`) and the state (a small
   `state.json`). The state is a single JSON object written to a `.tmp` file and then moved into
   place with `renameTo`.

   Points are addressed by a BYTE offset into `points.ndjson`, read with `RandomAccessFile`. Every
   line ends in `\n`, so `read` returns the complete lines and the offset to pick up from next,
   leaving a partial tail for the next read. Each fix line carries its stretch number `s`. */
final class RunTrackStore {

	/**
	 * Every `static synchronized` method here takes the same class lock and calls the others
	 * re-entrantly, so a check and the write that follows it cannot be split by another caller.
	 */
	private static final String DIR = "run-track";

	private static final String POINTS = "points.ndjson";

	private static final String STATE = "state.json";

	static final String RECORDING = "recording";

	static final String ALREADY_RECORDING = "already-recording";

	static final String UNSAVED = "unsaved";

	// The `startedAt` of the recording this process has handed to the service.
	private static volatile long sentInThisProcess;

	// The `startedAt` of the Start this process is in the middle of, until `doneStarting`.
	private static volatile long startingInThisProcess;

	static final class State {

		boolean recording;

		boolean paused;

		// 0 for the first stretch, raised at every resume.
		int segment;

		long startedAt;

		String exerciseRef = "";

		String title = "";

		String text = "";

		String kind = "";

		String unit = "";

		// "location" when the recording was ended by `stopForLocation`, empty otherwise.
		String endedBy = "";

		// Null when the stored state has no `guideOf`.
		String guideOf = "";

		// Written false by `begin` until the service is known to have the recording; a stored state
		// without the flag reads as true.
		boolean sentToService = true;

		// The cue plan the recording follows, or null.
		GuideSchedule guide;

		// Start and end time of each stretch, 0 where not set yet.
		final List<long[]> edges = new ArrayList<>();

		// Cues produced by a pause, waiting to be handed over by `takeDue`.
		final List<String> due = new ArrayList<>();

		void begin(long startedAt, String exerciseRef, String title, GuideSchedule guide) {
			this.recording = true;
			this.paused = false;
			this.segment = 0;
			this.startedAt = startedAt;
			this.exerciseRef = exerciseRef;
			this.title = title;
			this.text = "";
			this.kind = "";
			this.unit = "";
			this.endedBy = "";
			this.guideOf = "";
			this.sentToService = false;
			this.guide = guide;
			this.edges.clear();
			this.due.clear();
			// Stretch 0 opens at the recording's start.
			edge(0)[0] = startedAt;
		}

		// The edge at `i`, grown to exist: a resume opens stretch `segment + 1`, which nothing has
		// named before it.
		private long[] edge(int i) {

			while (edges.size() <= i) edges.add(new long[2]);

			return edges.get(i);

		}

		void pause() {

			pause(System.currentTimeMillis());

		}

		void pause(long now) {

			// A second pause, or one while stopped, changes nothing, so the first pause time is
			// kept.
			if (!recording || paused) return;

			// The cues the open stretch still had due are produced now and queued.
			if (guide != null && guide.lastT > 0) {

				// This ticks before `paused` is set, passing `true` just as `tickGuide` passes
				// `!paused`, because the stretch is still open at this instant.
				final List<String> heard = guide.tick(now, true);

				due.addAll(heard);

				if (!heard.isEmpty()) text = heard.get(heard.size() - 1);

			}

			paused = true;

			// This closes the open stretch, whose start was set by `begin` or `resume`.
			edge(segment)[1] = now;

		}

		void resume() {

			resume(System.currentTimeMillis());

		}

		void resume(long now) {

			// Resuming when not paused does nothing, so `segment` rises only once per pause.
			if (!recording || !paused) return;

			paused = false;

			// Example: after one pause and resume, `segment` is 1 and `edges` holds [[start,
			// pause], [resume, 0]].
			segment++;

			edge(segment)[0] = now;

			if (guide != null) guide.newStretch();

		}

		void stop() {

			this.recording = false;
			this.paused = false;

		}

		// Stops the recording and records that location ended it.
		void stopForLocation() {

			if (!recording) return;

			stop();

			this.endedBy = "location";

		}

		JSONObject toJson() throws JSONException {

			final JSONObject o = new JSONObject();

			o.put("recording", recording);
			o.put("paused", paused);
			o.put("segment", segment);
			o.put("startedAt", startedAt);
			o.put("exerciseRef", exerciseRef);
			o.put("title", title);
			o.put("text", text);
			o.put("kind", kind != null ? kind : "");
			o.put("unit", unit != null ? unit : "");
			// Left out when empty; `fromJson` reads a missing one back as empty.
			if (endedBy != null && !endedBy.isEmpty()) o.put("endedBy", endedBy);
			// A null `guideOf` is left out, so `fromJson` reads it back as null and not as empty.
			if (guideOf != null) o.put("guideOf", guideOf);
			o.put("sentToService", sentToService);
			if (guide != null) o.put("guide", guide.toJson());

			final JSONArray edgesJson = new JSONArray();

			for (final long[] edge : edges) edgesJson.put(new JSONArray().put(edge[0]).put(edge[1]));

			o.put("edges", edgesJson);

			if (!due.isEmpty()) o.put("due", new JSONArray(due));

			return o;

		}

		static State fromJson(JSONObject o) {

			final State s = new State();

			s.recording = o.optBoolean("recording", false);
			s.paused = o.optBoolean("paused", false);
			// `segment` is not checked against `edges`; `edge` grows the list when `pause` or
			// `resume` reaches past it.
			s.segment = o.optInt("segment", 0);
			s.startedAt = o.optLong("startedAt", 0);
			s.exerciseRef = o.optString("exerciseRef", "");
			s.title = o.optString("title", "");
			s.text = o.optString("text", "");
			s.kind = o.optString("kind", "");
			s.unit = o.optString("unit", "");
			s.endedBy = o.optString("endedBy", "");
			s.guideOf = o.has("guideOf") ? o.optString("guideOf", "") : null;
			// A state written without the flag counts as sent.
			s.sentToService = o.optBoolean("sentToService", true);
			s.guide = GuideSchedule.fromJson(o.optJSONObject("guide"));

			final JSONArray edgesJson = o.optJSONArray("edges");

			if (edgesJson != null) for (int i = 0; i < edgesJson.length(); i++) {

				final JSONArray pair = edgesJson.optJSONArray(i);
				// A missing or malformed pair reads as [0, 0], so later stretches keep their
				// index.
				s.edges.add(new long[] { pair == null ? 0 : pair.optLong(0), pair == null ? 0 : pair.optLong(1) });

			}

			final JSONArray due = o.optJSONArray("due");

			if (due != null) for (int i = 0; i < due.length(); i++) s.due.add(due.optString(i));

			return s;

		}

	}

	static final class Fix {

		final double lat;

		final double lon;

		final Double accuracy;

		final Double speed;

		final long time;

		Fix(double lat, double lon, Double accuracy, Double speed, long time) {

			this.lat = lat;
			this.lon = lon;
			this.accuracy = accuracy;
			this.speed = speed;
			this.time = time;

		}

		static Fix of(Location location) {

			return new Fix(

				location.getLatitude(), location.getLongitude(),
				location.hasAccuracy() ? Double.valueOf(location.getAccuracy()) : null,
				location.hasSpeed() ? Double.valueOf(location.getSpeed()) : null,
				location.getTime()

			);

		}

	}

	static final class Read {

		final List<String> lines;

		final long next;

		Read(List<String> lines, long next) {

			this.lines = lines;
			this.next = next;

		}

	}

	private RunTrackStore() {}

	static File dir(Context ctx) {

		final File d = new File(ctx.getFilesDir(), DIR);

		if (!d.exists()) d.mkdirs();

		return d;

	}

	/* The current state. A missing or unreadable file is simply "nothing is recording". */
	static synchronized State readState(File dir) {

		final File f = new File(dir, STATE);

		if (!f.exists()) return new State();

		try {

			return State.fromJson(new JSONObject(readAll(f)));

		} catch (IOException | JSONException e) {

			return new State();

		}

	}

	static synchronized void writeState(File dir, State s) throws IOException {

		final File tmp = new File(dir, STATE + ".tmp");

		try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {

			w.write(s.toJson().toString());

		} catch (JSONException e) {

			throw new IOException(e);

		}

		// The whole object goes to `.tmp` first, so `state.json` is only replaced after that write
		// has finished. A failed rename leaves the earlier state in place and is reported.
		if (!tmp.renameTo(new File(dir, STATE))) throw new IOException(ERROR_SAVE);

	}

	interface Change {

		void apply(State s);

	}

	// One whole edit - read the state, change it, write it back - under the lock, so a caller never has
	// to hold it itself.
	static synchronized State update(File dir, Change change) throws IOException {

		final State s = readState(dir);

		change.apply(s);

		writeState(dir, s);

		return s;

	}

	// The pending cues, handed over whole - read and cleared under the same lock, so a second call
	// finds nothing.
	static synchronized List<String> takeDue(File dir) {

		final State s = readState(dir);

		if (s.due.isEmpty()) return new ArrayList<>();

		final List<String> out = new ArrayList<>(s.due);

		s.due.clear();

		try {

			writeState(dir, s);

		} catch (IOException e) {

			// When the cleared list cannot be saved, nothing is handed over. The cues stay stored
			// and come out whole on a later call instead of twice.
			return new ArrayList<>();

		}

		return out;

	}

	/* A START either starts on an idle store or is refused with a reason: ALREADY_RECORDING while a
	   recording is on, UNSAVED while points of the last one are left. Null when it may start. */
	static synchronized String refuseStart(File dir) {

		if (readState(dir).recording) return ALREADY_RECORDING;

		if (hasPoints(dir)) return UNSAVED;

		return null;

	}

	// What a Start decided, and on success the state exactly as it was written.
	static final class Begin {

		final String refusal;

		final State state;

		Begin(String refusal, State state) {

			this.refusal = refusal;
			this.state = state;

		}

	}

	static synchronized Begin beginIfFree(File dir, Change change) throws IOException {

		// The refusal check, the clear and the write all run under one lock, so two Starts cannot
		// both find the store free.
		final String refused = refuseStart(dir);

		if (refused != null) return new Begin(refused, null);

		// This clears what an idle store may still hold, such as a stopped state or an empty
		// points file, so the new recording starts on fresh files.
		clear(dir);

		final State written = update(dir, change);

		// Until `doneStarting`, `wasSent` counts this Start as this process's own.
		startingInThisProcess = written.startedAt;

		return new Begin(null, written);

	}

	static void doneStarting() {

		startingInThisProcess = 0;

	}

	// Sent when the state says so, or when this process sent or is starting this very recording.
	static boolean wasSent(State s) {

		return s.sentToService

			|| s.startedAt == sentInThisProcess
			|| s.startedAt == startingInThisProcess;

	}

	// Whether a recording is going: `force` counts it even before it has been sent or has points.
	static synchronized boolean isGoing(File dir, boolean force) {

		final State s = readState(dir);

		return s.recording && (force || wasSent(s) || hasPoints(dir));

	}

	enum Settled {

		NOTHING,

		// The unsent Start's files are gone.
		UNDONE,

		// The points are kept and the recording is marked sent.
		MARKED

	}

	// Undoes the Start at `startedAt` if it is still the recording: with points kept it is stopped (as
	// ended by location when `forLocation`), otherwise its files are cleared. False when the recording
	// is another one.
	static synchronized boolean undoStart(File dir, long startedAt, boolean forLocation) throws IOException {

		final State s = readState(dir);

		// Only the Start named by `startedAt` is undone. A recording begun since is left alone.
		if (!s.recording || s.startedAt != startedAt) return false;

		if (hasPoints(dir)) {

			if (forLocation) s.stopForLocation();
			else s.stop();
			writeState(dir, s);

		} else clear(dir);

		return true;

	}

	/* A recording that was never sent to the service: with points already kept it is MARKED sent,
	   without any it is cleared away (UNDONE). A recording that counts as sent is left alone. */
	static synchronized Settled settleUnsent(File dir) throws IOException {

		final State s = readState(dir);

		if (!s.recording || wasSent(s)) return Settled.NOTHING;

		if (hasPoints(dir)) {

			// `markSent` sets `sentInThisProcess` before writing, so `wasSent` holds for this
			// recording in this process even if its write fails.
			markSent(dir, s.startedAt);

			return Settled.MARKED;

		}

		clear(dir);

		// `clear` ignores failed deletes. A state file that is still there would keep the unsent
		// recording alive, so it is an error.
		if (new File(dir, STATE).exists()) throw new IOException(ERROR_FORGET);

		return Settled.UNDONE;

	}

	static synchronized void markSent(File dir, long startedAt) throws IOException {

		final State s = readState(dir);

		if (!s.recording || s.startedAt != startedAt) return;

		// This is set before both the early return and the write, so this process counts the
		// recording as sent even if it was already stored as sent or the write below fails.
		sentInThisProcess = startedAt;

		if (s.sentToService) return;

		s.sentToService = true;
		writeState(dir, s);

	}

	static void forgetSentInThisProcess() {

		sentInThisProcess = 0;
		startingInThisProcess = 0;

	}

	// Appends the fix while recording and not paused, and returns the cues the guide produced for it.
	static synchronized List<String> appendAndGuide(File dir, Fix fix) {

		final State s = readState(dir);
		final List<String> cues = new ArrayList<>();

		if (!s.recording || s.paused) return cues;

		// The fix is written before the guide runs, so it is kept even if saving the guide state
		// fails.
		append(dir, s.segment, fix);

		if (s.guide == null) return cues;

		// A guide whose `lastT` is still 0 is begun at `guideStart` before its first fix.
		if (s.guide.lastT == 0) cues.addAll(s.guide.begin(guideStart(s, fix.time)));

		cues.addAll(s.guide.fix(fix.lat, fix.lon, fix.accuracy, fix.speed, fix.time));

		saveGuide(dir, s, cues);

		return cues;

	}

	// Moves the guide's clock on to `now` and returns the cues that produced.
	static synchronized List<String> tickGuide(File dir, long now) {

		final State s = readState(dir);
		final List<String> cues = new ArrayList<>();

		if (!s.recording || s.guide == null) return cues;

		if (s.guide.lastT == 0) cues.addAll(s.guide.begin(guideStart(s, now)));

		cues.addAll(s.guide.tick(now, !s.paused));

		saveGuide(dir, s, cues);

		return cues;

	}

	// The recording's start, unless it is unset or later than `now`.
	private static long guideStart(State s, long now) {

		// Example: startedAt 1000 and now 900 gives 900; startedAt 0 gives now.
		if (s.startedAt > 0 && s.startedAt <= now) return s.startedAt;

		return now;

	}

	private static void saveGuide(File dir, State s, List<String> cues) {

		// The last cue becomes the state's `text`, as in `pause`.
		if (!cues.isEmpty()) s.text = cues.get(cues.size() - 1);

		try {

			writeState(dir, s);

		} catch (IOException e) {

			// Best-effort: the cues are returned either way.

		}

	}

	static synchronized boolean hasPoints(File dir) {

		return pointsLength(dir) > 0;

	}

	// Clears the files unless a recording is on (RECORDING) or, with `onlyIfEmpty`, points are left
	// (UNSAVED). Null when cleared.
	static synchronized String clearIfIdle(File dir, boolean onlyIfEmpty) {

		if (readState(dir).recording) return RECORDING;

		if (onlyIfEmpty && hasPoints(dir)) return UNSAVED;

		clear(dir);

		return null;

	}

	static synchronized long pointsLength(File dir) {

		return new File(dir, POINTS).length();

	}

	private static void append(File dir, int segment, Fix f) {

		final JSONObject o = new JSONObject();

		try {

			o.put("s", segment);
			o.put("lat", f.lat);
			o.put("lon", f.lon);
			// A missing accuracy or speed is written as JSON null and not left out, so every line
			// has the same keys.
			o.put("acc", f.accuracy == null ? JSONObject.NULL : f.accuracy);
			o.put("spd", f.speed == null ? JSONObject.NULL : f.speed);
			o.put("t", f.time);

		} catch (JSONException e) {

			// A fix that cannot be encoded is dropped without writing a line.
			return;

		}

		final File pointsFile = new File(dir, POINTS);

		try (Writer w = new OutputStreamWriter(new FileOutputStream(pointsFile, true), StandardCharsets.UTF_8)) {

			w.write(o.toString());
			// Every line ends in `\n`; `read` relies on that to tell whole lines from a tail still
			// being written.
			w.write('\n');

		} catch (IOException e) {

			// Best-effort: one dropped fix does not abort the stretch.

		}

	}

	/* Everything from the byte offset `since` on; an offset outside the file reads from the start.
	   Only bytes before a newline are returned, so a partial last line waits for the next read. */
	static synchronized Read read(File dir, long since) {

		final File f = new File(dir, POINTS);
		final List<String> lines = new ArrayList<>();

		// With no file yet there is nothing to read, and the next read starts at 0.
		if (!f.exists()) return new Read(lines, 0);

		long offset = since;

		// A negative offset, or one past the end (as after `clear` and a new, shorter file),
		// restarts at 0, so the caller rereads everything.
		if (offset < 0 || offset > f.length()) offset = 0;

		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {

			raf.seek(offset);

			// The rest of the file from `offset`, capped at `Integer.MAX_VALUE` bytes so it fits
			// one array.
			final int len = (int) Math.min(Integer.MAX_VALUE, raf.length() - offset);
			final byte[] buf = new byte[len];

			raf.readFully(buf);

			int start = 0;

			for (int i = 0; i < buf.length; i++) {

				if (buf[i] != '\n') continue;

				// An empty line (two newlines in a row) is stepped over without being returned.
				if (i > start) lines.add(new String(buf, start, i - start, StandardCharsets.UTF_8));

				start = i + 1;

			}

			// `next` stops just after the last newline. Example: from 0 over the 7 bytes
			// `ab\ncd\ne`, the lines are "ab" and "cd", `next` is 6, and "e" waits for the next
			// read.
			return new Read(lines, offset + start);

		} catch (IOException e) {

			// On failure the offset that was used comes back, so the next read retries from the
			// same place.
			return new Read(new ArrayList<>(), offset);

		}

	}

	static synchronized void clear(File dir) {

		new File(dir, POINTS).delete();
		new File(dir, STATE).delete();

	}

	private static final String ERROR_FORGET = "Could not forget the unsent Start";

	private static final String ERROR_SAVE = "Could not save the recording state";

	private static String readAll(File f) throws IOException {

		return new String(FileBytes.read(f), StandardCharsets.UTF_8);

	}

}
