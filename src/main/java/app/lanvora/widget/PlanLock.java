package app.lanvora.widget;

import org.json.JSONArray;
import org.json.JSONObject;

/** Whether the snapshot marks a feature as locked for the user's plan. */
final class PlanLock {
  /** The route to the app's plans settings. */
  static final String PLANS_ROUTE = "/settings#plans";

  private PlanLock() {}

  /**
   * Whether {@code feature} is in the snapshot's {@code plusLocked} array. A
   * null snapshot or an absent array means not locked.
   */
  static boolean locked(JSONObject snapshot, String feature) {
    JSONArray locked = snapshot == null ? null : snapshot.optJSONArray("plusLocked");
    if (locked == null) {
      return false;
    }
    for (int i = 0; i < locked.length(); i++) {
      // The match is exact and case-sensitive. Non-string entries are compared in their string
      // form.
      if (feature.equals(locked.optString(i, ""))) {
        return true;
      }
    }
    return false;
  }
}
