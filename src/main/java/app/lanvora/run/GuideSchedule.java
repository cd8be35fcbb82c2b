/*
 * Tracks a cued guide of timed and metre segments: begin starts the first segment, tick advances
 * timed segments on run time, and fix advances metre segments on GPS distance measured by a
 * TrackReader. Both paths end segments through end, which moves index forward, carries leftover
 * time and records the segment's end moment in endsAt. The returned lists hold the cues to
 * announce, in order. toJson and fromJson carry the whole progress, including the reader's anchor,
 * seen and jumped points, so a restored schedule resumes mid-segment.
 */
package app.lanvora.run;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The run's cued guide: segments that are either timed or measured in metres, with the progress
 * made through them, saved to and restored from JSON.
 *
 * <p>A timed segment advances on elapsed run time. A metre segment advances on the distance of
 * recorded GPS points.
 */
final class GuideSchedule {
  /**
   * Held as given. fromStart guarantees each segment has exactly one positive length; fromJson
   * takes whatever was saved.
   */
  final List<Segment> segments;
  final String doneCue;
  final TrackReader reader;
  /**
   * The reader's normalised kind, not the raw argument, so a saved and restored schedule keeps the
   * same kind.
   */
  final String kind;
  /**
   * Index of the segment underway; at or past segments.size() means the guide is finished.
   */
  int index;
  /**
   * Run time spent in the current timed segment, in milliseconds.
   */
  long clockMs;
  /**
   * Distance covered in the current metre segment; reset to 0 at each segment end.
   */
  double metres;
  /**
   * Latest time seen. It only moves forward, so an out-of-order sample never rewinds it.
   */
  long lastT;

  GuideSchedule(List<Segment> segments, String doneCue, String kind) {
    this.segments = segments;
    this.doneCue = doneCue;
    reader = new TrackReader(kind);
    this.kind = reader.kind;
  }

  /** Parses the segments sent on start; null when any segment is missing or has neither length. */
  static GuideSchedule fromStart(JSONArray raw, String doneCue, String kind) {
    if (raw == null || raw.length() == 0) {
      return null;
    }

    List<Segment> segments = new ArrayList<>();
    for (int i = 0; i < raw.length(); i++) {
      JSONObject item = raw.optJSONObject(i);
      if (item == null) {
        return null;
      }

      // isNull is checked first so a JSON null reads as 0 rather than reaching optDouble.
      double seconds = item.isNull("seconds") ? 0 : item.optDouble("seconds", 0);
      double metres = item.isNull("metres") ? 0 : item.optDouble("metres", 0);
      String cue = item.optString("cue", "");
      if (seconds > 0 || metres > 0) {
        // When both lengths are positive, seconds wins and metres is dropped, so each segment is
        // either timed or metered.
        segments.add(new Segment(seconds > 0 ? seconds : 0, seconds > 0 ? 0 : metres, cue));
      } else {
        // A segment with neither length rejects the whole schedule, not just that item.
        return null;
      }
    }

    return new GuideSchedule(segments, doneCue != null ? doneCue : "", kind);
  }

  /** Marks segment 0 underway and returns its opening cue. */
  List<String> begin(long t) {
    // Seeds lastT so the first tick measures from the start; while lastT is 0, tick adds no run
    // time.
    lastT = t;
    List<String> out = new ArrayList<>();
    if (!segments.isEmpty()) {
      out.add(segments.get(0).cue);
    }
    return out;
  }

  boolean done() {
    return index >= segments.size();
  }

  /**
   * Timed advancement from elapsed run time, not wall time: the clock only moves while running.
   */
  List<String> tick(long time, boolean running) {
    ArrayList<String> cues = new ArrayList<>();
    // Time is added only when lastT is set, time moves forward, the run is running and segments
    // remain, so paused stretches and repeated timestamps add nothing.
    if (lastT > 0 && time > lastT && running && !done()) {
      clockMs += time - lastT;
    }
    if (time > lastT) {
      lastT = time;
    }
    advanceTimed(cues);
    return cues;
  }

  /** A recorded GPS point; its distance counts toward a metre segment. */
  List<String> fix(double lat, double lon, Double acc, Double spd, long time) {
    // Ticking first lets a GPS sample also finish timed segments, since it carries a newer time.
    List<String> cues = tick(time, true);
    if (done()) {
      return cues;
    }

    double step = reader.step(lat, lon, acc, spd, time);
    Segment segment = segments.get(index);
    if (step <= 0 || segment.timed()) {
      return cues;
    }
    // endsAt holds the moment each earlier segment ended, so a late sample stamped before that end
    // is not counted toward the new segment.
    if (!endsAt.isEmpty() && time <= endsAt.get(endsAt.size() - 1)) {
      // A sample at or before the last segment end must not advance the distance again.
      return cues;
    }

    metres += step;
    if (metres >= segment.metres) {
      cues.addAll(end(time));
    }
    return cues;
  }

  /** Starts a new stretch in the reader. */
  void newStretch() {
    reader.newStretch();
  }

  private void advanceTimed(List<String> cues) {
    // Loops because one tick can cover several short timed segments.
    while (!done()) {
      Segment segment = segments.get(index);
      long durationMs = Math.round(segment.seconds * 1000);
      if (!segment.timed() || clockMs < durationMs) {
        return;
      }
      long overshoot = clockMs - durationMs;
      // Dates the end back to when the duration was reached. Example: a 30 s segment with clockMs
      // 32000 and lastT 100000 ends at 98000, and end leaves clockMs at 2000 for the next segment.
      cues.addAll(end(lastT - overshoot));
    }
  }

  private List<String> end(long at) {
    List<String> cues = new ArrayList<>();
    index++;
    metres = 0;
    // Carries time past the end into the next segment; the max guards against an end dated after
    // lastT.
    clockMs = Math.max(0, lastT - at);
    if (index < segments.size()) {
      // Only ends that start another segment are recorded; the final end adds nothing.
      endsAt.add(at);
      cues.add(segments.get(index).cue);
    } else {
      // Once finished, no leftover time is kept.
      clockMs = 0;
      if (!doneCue.isEmpty()) {
        cues.add(doneCue);
      }
    }
    return cues;
  }

  final List<Long> endsAt = new ArrayList<>();

  JSONObject toJson() throws JSONException {
    JSONObject out = new JSONObject();
    JSONArray segments = new JSONArray();
    for (Segment segment : this.segments) {
      JSONObject item = new JSONObject();
      item.put("seconds", segment.seconds);
      item.put("metres", segment.metres);
      item.put("cue", segment.cue);
      segments.put(item);
    }
    out.put("segments", segments);
    out.put("doneCue", doneCue);
    out.put("kind", kind);
    out.put("index", index);
    out.put("clockMs", clockMs);
    out.put("metres", metres);
    out.put("lastT", lastT);
    out.put("anchor", reader.anchor == null ? JSONObject.NULL : reader.anchor.toJson());
    out.put("seen", reader.seen == null ? JSONObject.NULL : reader.seen.toJson());
    JSONArray jumped = new JSONArray();
    for (TrackReader.Point point : reader.jumped) {
      jumped.put(point.toJson());
    }
    out.put("jumped", jumped);
    JSONArray ends = new JSONArray();
    for (Long end : endsAt) {
      ends.put(end);
    }
    out.put("endsAt", ends);
    return out;
  }

  static GuideSchedule fromJson(JSONObject source) {
    if (source == null) {
      return null;
    }
    JSONArray raw = source.optJSONArray("segments");
    if (raw == null) {
      return null;
    }

    List<Segment> segments = new ArrayList<>();
    for (int i = 0; i < raw.length(); i++) {
      JSONObject item = raw.optJSONObject(i);
      if (item == null) {
        return null;
      }
      segments.add(new Segment(item.optDouble("seconds", 0), item.optDouble("metres", 0), item.optString("cue", "")));
    }

    // The constructor passes kind through a new TrackReader, so a missing kind ("") is normalised
    // the same way as on start.
    GuideSchedule out = new GuideSchedule(segments, source.optString("doneCue", ""), source.optString("kind"));
    out.index = source.optInt("index", 0);
    out.clockMs = source.optLong("clockMs", 0);
    out.metres = source.optDouble("metres", 0);
    out.lastT = source.optLong("lastT", 0);
    TrackReader.Point anchor = TrackReader.Point.fromJson(source.optJSONObject("anchor"));
    TrackReader.Point seen = TrackReader.Point.fromJson(source.optJSONObject("seen"));
    // Reader state is restored only when both anchor and seen parse; otherwise the reader starts
    // fresh, and jumped points are ignored too.
    if (anchor != null && seen != null) {
      out.reader.anchor = anchor;
      out.reader.seen = seen;
      JSONArray jumped = source.optJSONArray("jumped");
      if (jumped != null) {
        for (int i = 0; i < jumped.length(); i++) {
          TrackReader.Point point = TrackReader.Point.fromJson(jumped.optJSONObject(i));
          if (point != null) {
            out.reader.jumped.add(point);
          }
        }
      }
    }

    JSONArray ends = source.optJSONArray("endsAt");
    if (ends != null) {
      for (int i = 0; i < ends.length(); i++) {
        out.endsAt.add(ends.optLong(i));
      }
    }
    return out;
  }

  static final class Segment {
    final double seconds;
    final double metres;
    final String cue;

    Segment(double seconds, double metres, String cue) {
      this.seconds = seconds;
      this.metres = metres;
      this.cue = cue;
    }

    /**
     * A segment without positive seconds is measured in metres.
     */
    boolean timed() {
      return seconds > 0;
    }
  }
}
