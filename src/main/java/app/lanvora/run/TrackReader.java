package app.lanvora.run;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accumulates distance from a stream of fixes. It keeps state across fixes: an anchor
 * (the last counted position), the newest usable fix, and a run of fixes that jumped
 * faster than the activity allows. Jumps count nothing; three consecutive, mutually
 * plausible jumps re-anchor the track. Movement within the jitter floor, or slower than
 * the activity's stop speed, adds no distance.
 */
final class TrackReader {

    /**
     * This is the mean Earth radius in metres.
     */
    private static final double EARTH_RADIUS_M = 6.3710088E06;

    /** Fixes with a reported accuracy worse than this are ignored. */
    static final double MAX_ACCURACY_M = 25.0;

    /** Lower bound of the jitter floor. */
    static final double JITTER_M = 5.0;

    /** Upper bound of the jitter floor. */
    static final double MAX_JITTER_M = 10.0;

    /** Number of consecutive jumped fixes that re-anchor the track. */
    static final int REANCHOR_AFTER = 3;

    // Speed ceiling for rides.
    private static final double MAX_RIDING_MPS = 30.0;
    // Speed ceiling for walking and hiking.
    private static final double MAX_WALKING_MPS = 12.5;

    final String kind;
    private final double maxMps;
    // Below this speed a step is treated as standing still.
    private final double stopMps;
    Point anchor;
    // The newest usable fix, counted or not; each new fix's speed is judged against it.
    Point seen;
    // Consecutive fixes that exceeded the speed ceiling.
    final List<Point> jumped = new ArrayList<>();

    TrackReader(String kind) {
        this.kind = kindOf(kind);
        maxMps = "ride".equals(this.kind) ? MAX_RIDING_MPS : MAX_WALKING_MPS;
        stopMps = "ride".equals(this.kind) ? 1.0
                : "hike".equals(this.kind) ? 0.2 : 0.4;
    }

    static String kindOf(String kind) {
        // Any other value, including null, is treated as foot.
        return "ride".equals(kind) || "hike".equals(kind) ? kind : "foot";
    }

    /** Feeds one fix, in arrival order; returns the metres it added (usually zero).
     *  Unusable fixes are skipped. */
    double step(double lat, double lon, Double accuracy, Double speed, long t) {
        if (!usable(lat, lon, accuracy)) return 0;
        Point fix = new Point(lat, lon, t);
        if (anchor == null || seen == null) {
            anchor = fix;
            seen = fix;
            return 0;
        }
        // A fix that is not newer than the last one gives no speed to judge.
        if (t <= seen.t) return 0;
        double hop = speedBetween(seen, fix);
        if (hop > maxMps) {
            // A jump counts nothing. Jumps that follow each other at a plausible speed
            // form a run; enough of them re-anchor the track.
            Point last = jumped.isEmpty() ? null : jumped.get(jumped.size() - 1);
            // A run of jumps breaks when the new jump is not later than the previous jump, or when
            // it is faster than the ceiling from that jump. Because the comparison is negated, a
            // NaN speed also breaks it.
            if (last != null && (t <= last.t || !(speedBetween(last, fix) <= maxMps))) jumped.clear();
            jumped.add(fix);
            // With REANCHOR_AFTER at 3, the third linked jump becomes both anchor and seen. The
            // distance jumped over is never counted.
            if (jumped.size() < REANCHOR_AFTER) return 0;
            anchor = fix;
            seen = fix;
            jumped.clear();
            return 0;
        }
        // A plausible fix ends any run of jumps.
        jumped.clear();
        seen = fix;

        double gap = metresBetween(anchor.lat, anchor.lon, lat, lon);
        // The reported accuracy widens the jitter floor, within its bounds.
        double floor = Math.min(MAX_JITTER_M,
                Math.max(JITTER_M, accuracy == null ? 0.0 : accuracy));
        if (gap < floor) return 0;
        long elapsed = t - anchor.t;
        boolean pausedPace = speed != null && speed < stopMps;
        // This is the average speed since the anchor. For example, 8 m over 40 s is 0.2 m/s, which
        // counts on a hike but not on foot (0.4).
        boolean moving = elapsed > 0 && gap / (elapsed / 1000.0) >= stopMps && !pausedPace;
        // The anchor moves even when nothing is counted, so slow drift cannot build up into one
        // large counted gap later.
        anchor = fix;
        return moving ? gap : 0;
    }

    /** Forgets the anchor so the next usable fix starts a new stretch. */
    void newStretch() {
        anchor = null;
        seen = null;
        jumped.clear();
    }

    static boolean usable(double lat, double lon, Double accuracy) {
        return Double.isFinite(lat) && Double.isFinite(lon)
                && Math.abs(lat) <= 90 && Math.abs(lon) <= 180
                && (accuracy == null || accuracy <= MAX_ACCURACY_M);
    }

    private static double speedBetween(Point start, Point end) {
        return metresBetween(start.lat, start.lon, end.lat, end.lon)
                / ((end.t - start.t) / 1000.0);
    }

    /** Great-circle distance in metres (haversine). */
    static double metresBetween(double lat1, double lon1, double lat2, double lon2) {
        double p1 = lat1 * (Math.PI / 180), p2 = lat2 * (Math.PI / 180);
        double dLat = (lat2 - lat1) * (Math.PI / 180), dLon = (lon2 - lon1) * (Math.PI / 180);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The value is clamped to 1 so that rounding near antipodal points cannot push asin out of
        // its domain.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** One position with its time, convertible to and from JSON. */
    static final class Point {
        final double lat, lon;
        final long t;
        Point(double lat, double lon, long t) { this.lat = lat; this.lon = lon; this.t = t; }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("lat", lat).put("lon", lon).put("t", t);
            return json;
        }

        static Point fromJson(JSONObject json) {
            // A missing field yields null rather than a point with zero values.
            if (json == null || !json.has("lat") || !json.has("lon") || !json.has("t")) return null;
            return new Point(json.optDouble("lat"), json.optDouble("lon"), json.optLong("t"));
        }
    }

}
