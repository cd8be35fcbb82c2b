package app.lanvora.run;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import app.lanvora.wear.WearSync;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/* The JS-facing surface over `RunTrackStore` and the recording service.

   START checks location, writes the state first and then starts the service. Every later transition
   goes through the state store and then the service. */
@CapacitorPlugin(
	name = "RunTracking",
	permissions = {
		@Permission(
			alias = RunTrackingPlugin.LOCATION,
			strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
		)
	}
)
public class RunTrackingPlugin extends Plugin {

	static final String LOCATION = "location";

	@PluginMethod
	public void checkAccess(PluginCall call) {

		call.resolve(access());

	}

	@PluginMethod
	public void requestAccess(PluginCall call) {

		// Resolve straight away when precise location is already granted.
		if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {

			call.resolve(access());
			return;

		}

		requestPermissionForAlias(LOCATION, call, "accessAnswered");

	}

	@PermissionCallback
	private void accessAnswered(PluginCall call) {

		call.resolve(access());

	}

	@PluginMethod
	public void start(PluginCall call) {

		final Context ctx = getContext();

		if (!granted(Manifest.permission.ACCESS_FINE_LOCATION))

			call.reject("Precise location is off", "not-allowed");

		else if (!gpsOn())

			call.reject("Location is turned off", "location-off");

		else {

			final File dir = RunTrackStore.dir(ctx);

			// A previous recording whose service is gone is settled or ended first, so
			// `beginIfFree` decides on the state that holds now.
			resumeIfDropped(RunTrackStore.readState(dir));

			final String exerciseRef = call.getString("exerciseRef", "");
			final String title = call.getString("title", "");
			final String kind = TrackReader.kindOf(call.getString("kind", ""));
			final GuideSchedule guide = GuideSchedule.fromStart(
				call.getArray("segments", null),
				call.getString("doneCue", ""),
				kind
			);
			// Taken once: this value is written as `startedAt`, and `undoStart` and `markSent`
			// match against it later.
			final long startedAt = System.currentTimeMillis();
			final String unit = RunGlance.unitFor(call.getString("distanceUnit", ""));
			final String guideOf = call.getString("guideOf", "");

			try {

				begin(call, dir, (state) -> {

					state.begin(startedAt, exerciseRef, title, guide);
					state.kind = kind;
					state.unit = unit;
					state.guideOf = guideOf;

				});

			} finally {

				// This clears the in-progress marker whatever `begin` did, so `wasSent` stops
				// counting a Start that has finished or failed.
				RunTrackStore.doneStarting();

			}

		}

	}

	// Write first, then start the service; a refusal from the store is passed on with its reason.
	private void begin(PluginCall call, File dir, RunTrackStore.Change change) {

		final RunTrackStore.Begin outcome;

		try {

			outcome = RunTrackStore.beginIfFree(dir, change);

		} catch (IOException e) {

			call.reject("Could not save the recording state", "storage");
			return;

		}

		// A refusal code other than the two known ones is still passed on as the reject code.
		if (outcome.refusal == null) syncAfter(call, true, outcome.state);
		else if (RunTrackStore.ALREADY_RECORDING.equals(outcome.refusal)) call.reject("A recording is already going", outcome.refusal);
		else if (RunTrackStore.UNSAVED.equals(outcome.refusal)) call.reject("The last recording has not been saved", outcome.refusal);
		else call.reject("Could not start recording", outcome.refusal);

	}

	@PluginMethod
	public void pause(PluginCall call) {

		changeAndSync(call, RunTrackStore.State::pause);

	}

	@PluginMethod
	public void resume(PluginCall call) {

		changeAndSync(call, RunTrackStore.State::resume);

	}

	@PluginMethod
	public void stop(PluginCall call) {

		changeAndSync(call, RunTrackStore.State::stop);

	}

	@PluginMethod
	public void setText(PluginCall call) {

		final String text = call.getString("text", "");

		changeAndSync(call, (RunTrackStore.State s) -> s.text = text);

	}

	@PluginMethod
	public void status(PluginCall call) {

		call.resolve(stateJson(resumeIfDropped(RunTrackStore.readState(RunTrackStore.dir(getContext())))));

	}

	// A recording whose service is not running: an unsent one is settled first; a sent one is ended
	// without precise location, or else the service is brought back. Returns the state that holds now.
	private RunTrackStore.State resumeIfDropped(RunTrackStore.State s) {

		// Nothing to do when idle or while the service is alive.
		if (!s.recording || RunTrackingService.isRunning()) return s;

		if (!RunTrackStore.wasSent(s)) {

			s = settleUnsent(s);

			// An undone Start, or one still unsent because the store failed, is returned as is
			// without starting the service.
			if (!s.recording || !RunTrackStore.wasSent(s)) return s;

		}

		if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) return endWithoutLocation(s);

		try {

			// `true` asks for the service to run, just as `syncAfter` passes `next.recording`.
			RunTrackingService.sync(getContext(), true);

		} catch (RuntimeException e) {

			// Left for the next call to try again.

		}

		return s;

	}

	// Settles an unsent recording in the store and tells the watch when it was undone. Returns the
	// stored state, or the one handed in when the store failed.
	private RunTrackStore.State settleUnsent(RunTrackStore.State s) {

		final File dir = RunTrackStore.dir(getContext());

		try {

			// Only an undone Start changes what the watch shows; a marked one keeps recording.
			if (RunTrackStore.settleUnsent(dir) == RunTrackStore.Settled.UNDONE) WearSync.publishRun(getContext(), RunGlance.idle().toString());

			return RunTrackStore.readState(dir);

		} catch (IOException e) {

			return s;

		}

	}

	// Ends the recording for lack of location and sets the watch back to idle.
	private RunTrackStore.State endWithoutLocation(RunTrackStore.State current) {

		try {

			final RunTrackStore.State s = RunTrackStore.update(RunTrackStore.dir(getContext()), RunTrackStore.State::stopForLocation);

			WearSync.publishRun(getContext(), RunGlance.idle().toString());

			return s;

		} catch (IOException e) {

			return current;

		}

	}

	// `since` is a byte offset into `points.ndjson`; the lines come back as parsed objects together
	// with the offset to read from next.
	@PluginMethod
	public void read(PluginCall call) {

		final File dir = RunTrackStore.dir(getContext());

		// Negative offsets are clamped here, and the store resets any offset past the end.
		final RunTrackStore.Read r = RunTrackStore.read(dir, Math.max(0, call.getData().optLong("since", 0)));
		final JSArray points = new JSArray();

		for (final String line : r.lines) try {
			// A skipped line still lies before `next`, so it is not read again.
			points.put(new JSObject(line));
		} catch (JSONException e) {
			// A line that is not JSON is skipped.
		}

		final JSObject out = new JSObject();

		out.put("points", points);
		out.put("next", r.next);
		out.put("state", stateJson(resumeIfDropped(RunTrackStore.readState(dir))));

		call.resolve(out);

	}

	@PluginMethod
	public void clear(PluginCall call) {

		final File dir = RunTrackStore.dir(getContext());

		final RunTrackStore.State before = RunTrackStore.readState(dir);

		// An unsent recording with no service is settled before the store decides whether it may clear.
		if (before.recording && !RunTrackingService.isRunning() && !RunTrackStore.wasSent(before)) settleUnsent(before);

		// The settle result is not checked, because `clearIfIdle` reads the state again and
		// decides.
		final String blocked = RunTrackStore.clearIfIdle(dir, call.getData().optBoolean("onlyIfEmpty", false));

		if (RunTrackStore.RECORDING.equals(blocked)) call.reject("A recording is going", blocked);
		else if (RunTrackStore.UNSAVED.equals(blocked)) call.reject("The last recording hasn't been saved", blocked);
		else call.resolve();

	}

	// Applies a change to the stored state and then drives the service from what was written.
	private void changeAndSync(PluginCall call, RunTrackStore.Change change) {

		final RunTrackStore.State before = RunTrackStore.readState(RunTrackStore.dir(getContext()));

		// Settling first means the change is applied to the settled state: an undone Start leaves
		// nothing recording, and a marked one counts as sent.
		if (before.recording && !RunTrackingService.isRunning() && !RunTrackStore.wasSent(before)) {

			final RunTrackStore.State settled = settleUnsent(before);

			// Still unsent means the settling could not be saved.
			if (settled.recording && !RunTrackStore.wasSent(settled)) {

				call.reject("Could not save the recording state", "storage");
				return;

			}

		}

		final RunTrackStore.State written;

		try {

			written = RunTrackStore.update(RunTrackStore.dir(getContext()), change);

		} catch (IOException e) {

			call.reject("Could not save the recording state", "storage");
			return;

		}

		syncAfter(call, false, written);

	}

	// The location gate and service drive shared by the changes and `start`, from the state just written.
	private void syncAfter(PluginCall call, boolean starting, RunTrackStore.State next) {

		final Context ctx = getContext();
		final File dir = RunTrackStore.dir(ctx);

		// Without precise location the service is not started: a Start is undone, any other change
		// ends the recording.
		if (next.recording && !RunTrackingService.isRunning() && !granted(Manifest.permission.ACCESS_FINE_LOCATION)) {

			if (starting) {

				try {

					// The watch is set back to idle only when this Start was still the recording
					// and was undone.
					if (RunTrackStore.undoStart(dir, next.startedAt, true)) WearSync.publishRun(ctx, RunGlance.idle().toString());

				} catch (IOException e) {

					call.reject("Could not save the recording state", "storage");

					return;

				}

				call.reject("Precise location is off", "not-allowed");

				return;

			}

			final RunTrackStore.State ended = endWithoutLocation(next);

			// A state that is still recording means the store write failed and
			// `endWithoutLocation` handed back what it was given.
			if (ended.recording) call.reject("Could not save the recording state", "storage");
			else call.resolve(stateJson(ended));

			return;

		}

		try {

			RunTrackingService.sync(ctx, next.recording);

		} catch (RuntimeException e) {

			// A change other than Start keeps its written state; only the service call is reported
			// as failed.
			if (!starting) {
				call.reject("Could not reach the recording", "not-started");
				return;
			}

			try {
				// Not for location: with points it stops plainly, and without them the Start's
				// files are cleared.
				RunTrackStore.undoStart(dir, next.startedAt, false);
			} catch (IOException ioe) {
				// The start's refusal below is what the caller gets either way.
			}
			call.reject("Could not start recording", "not-started");
			return;

		}

		if (starting) try {

			// A failed write is passed over. `markSent` has already set `sentInThisProcess`, so
			// `wasSent` still holds in this process.
			RunTrackStore.markSent(dir, next.startedAt);

		} catch (IOException e) {

		}

		call.resolve(stateJson(next));

	}

	private JSObject access() {

		final JSObject out = new JSObject();

		// Checked from most to least granted. Coarse-only reads as "approximate", even though
		// `start` needs precise location.
		out.put("location",

			granted(Manifest.permission.ACCESS_FINE_LOCATION) ? "granted"
				: granted(Manifest.permission.ACCESS_COARSE_LOCATION) ? "approximate"
					: getPermissionState(LOCATION) == PermissionState.DENIED ? "denied"
						: "prompt"

		);

		out.put("gpsOn", gpsOn());

		return out;

	}

	private boolean granted(String permission) {

		return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;

	}

	private boolean gpsOn() {

		final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

		if (lm != null) try {

			// Only the GPS provider counts, and a failure to ask it reads as off.
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true;

		} catch (RuntimeException ignored) {}

		return false;

	}

	private static JSObject stateJson(RunTrackStore.State s) {

		final JSObject out = new JSObject();

		out.put("recording", s.recording);
		out.put("paused", s.paused);
		out.put("segment", s.segment);
		out.put("startedAt", s.startedAt);
		out.put("exerciseRef", s.exerciseRef);
		out.put("title", s.title);
		out.put("text", s.text);
		if (!s.endedBy.isEmpty()) out.put("endedBy", s.endedBy);

		if (s.guideOf != null) out.put("guideOf", s.guideOf);
		if (s.guide != null) {

			final JSArray ends = new JSArray();

			for (final Long end : s.guide.endsAt) ends.put(end);

			out.put("guideEndsAt", ends);

		}

		final JSArray edges = new JSArray();

		// One entry per stretch; `from` and `to` only where they are set.
		for (final long[] edge : s.edges) {

			final JSObject entry = new JSObject();

			// 0 means not set yet, so an open stretch has `from` and no `to`.
			if (edge[0] > 0) entry.put("from", edge[0]);
			if (edge[1] > 0) entry.put("to", edge[1]);

			edges.put(entry);

		}

		out.put("stretchEdges", edges);

		return out;

	}

}
