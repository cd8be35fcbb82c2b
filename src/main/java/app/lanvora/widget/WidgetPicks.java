/*
 * Keeps one page choice per widget instance in a named SharedPreferences file, keyed by a prefix
 * plus the widget id. Get reads it with a fallback, put writes or removes it, and forget removes a
 * batch; isOwnWidget separately asks AppWidgetManager whether an id is bound to a given provider.
 */
package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted, per-instance page choices: one SharedPreferences key per widget id.
 */
final class WidgetPicks {

  private final String prefsName;
  private final String keyPrefix;

  WidgetPicks(String prefsName, String keyPrefix) {
    this.prefsName = prefsName;
    this.keyPrefix = keyPrefix;
  }

  /**
   * Returns the fallback when this id has no stored pick.
   */
  String get(Context context, int widgetId, String fallback) {
    return prefs(context).getString(key(widgetId), fallback);
  }

  /** A null or empty value removes the pick. */
  void put(Context context, int widgetId, String value) {
    SharedPreferences.Editor editor = prefs(context).edit();
    if (value == null || value.isEmpty()) {
      editor.remove(key(widgetId));
    } else {
      editor.putString(key(widgetId), value);
    }
    editor.apply();
  }

  /**
   * Every id is removed through one editor, so the batch is applied together.
   */
  void forget(Context context, int[] widgetIds) {
    SharedPreferences.Editor editor = prefs(context).edit();
    for (int widgetId : widgetIds) {
      editor.remove(key(widgetId));
    }
    editor.apply();
  }

  private SharedPreferences prefs(Context context) {
    return context
        .getApplicationContext()
        .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  private String key(int widgetId) {
    // With prefix "page_" and id 42 the key is "page_42".
    return keyPrefix + widgetId;
  }

  /** Whether {@code widgetId} is a bound widget of {@code provider}. */
  static boolean isOwnWidget(Context context, int widgetId, Class<?> provider) {
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false;
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    AppWidgetProviderInfo info =
        manager == null ? null : manager.getAppWidgetInfo(widgetId);
    // Matching on the provider component means an id bound to another provider gives false.
    return info != null && new ComponentName(context, provider).equals(info.provider);
  }
}
