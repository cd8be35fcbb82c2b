package app.lanvora.reminders;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Moves repeating-reminder alarms and arms tidy-ups for when an alert rings.
 */
@CapacitorPlugin(name = "RepeatStart")
public class RepeatStartPlugin extends Plugin {

  /** Resolves {@code applied} with whether the alarm was moved. */
  @PluginMethod
  public void move(PluginCall call) {
    Object id = call.getData().opt("id");
    Object at = call.getData().opt("at");
    // opt returns the raw JSON value, so any numeric type from JavaScript passes; id is narrowed
    // to an int and at to a long.
    if (!(id instanceof Number) || !(at instanceof Number)) {
      call.reject("id and at are required");
      return;
    }

    // applied is whatever RepeatStartAlarm.move returns, passed back unchanged.
    boolean applied = RepeatStartAlarm.move(
        getContext(),
        ((Number) id).intValue(),
        ((Number) at).longValue()
    );
    JSObject result = new JSObject();
    result.put("applied", applied);
    call.resolve(result);
  }

  /**
   * Arms a tidy-up of the task's reminder for when the alert with this id rings at {@code at}.
   */
  @PluginMethod
  public void tidyAtRing(PluginCall call) {
    Object id = call.getData().opt("id");
    Object at = call.getData().opt("at");
    // taskId must be a string; occurrenceKey is optional and is passed as an empty string when
    // absent.
    String taskId = call.getString("taskId");
    if (!(id instanceof Number) || !(at instanceof Number) || taskId == null) {
      call.reject("id, at and taskId are required");
      return;
    }

    AlertRepeatTidy.arm(
        getContext(),
        ((Number) id).intValue(),
        ((Number) at).longValue(),
        taskId,
        call.getString("occurrenceKey", "")
    );
    call.resolve();
  }
}
