/*
 * Converts TodayPlan to and from AppFunctionData, handing each entry of lines to a
 * TodayLineFactory so the nested lines travel as a list of AppFunctionData. Both directions use
 * the four keys the inventory declares for "app.lanvora.TodayPlan".
 */
package app.lanvora

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionDataSpec
import androidx.appfunctions.internal.AppFunctionSerializableFactory

private const val SPOKEN: String = "spoken"

private const val LINES: String = "lines"

private const val DAY_LABEL: String = "dayLabel"

private const val UNAVAILABLE: String = "unavailable"

private const val SCHEMA_TYPE: String = "app.lanvora.TodayPlan"

/** Generated from [app.lanvora.TodayPlan]. */
class `$TodayPlanFactory` : AppFunctionSerializableFactory<TodayPlan> {
  override fun getAppFunctionDataBuilder(spec: AppFunctionDataSpec?, schemaName: String):
      AppFunctionData.Builder =
      super.getAppFunctionDataBuilder(spec, schemaName)

  override fun getAppFunctionDataWithSpec(data: AppFunctionData, schemaName: String):
      AppFunctionData = super.getAppFunctionDataWithSpec(data, schemaName)

  /**
   * Every field is required. A missing string, list or boolean makes checkNotNull throw
   * IllegalStateException, and a bad line throws from TodayLineFactory, so no partial plan is
   * returned.
   */
  override fun fromAppFunctionData(appFunctionData: AppFunctionData): TodayPlan {
    val appFunctionDataWithSpec = getAppFunctionDataWithSpec(appFunctionData, SCHEMA_TYPE)
    val todayLineFactory = `$TodayLineFactory`()
    return TodayPlan(
        spoken = checkNotNull(appFunctionDataWithSpec.getStringOrNull(SPOKEN)),
        lines = checkNotNull(appFunctionDataWithSpec.getAppFunctionDataList(LINES)).map {
            todayLineFactory.fromAppFunctionData(it) },
        dayLabel = checkNotNull(appFunctionDataWithSpec.getStringOrNull(DAY_LABEL)),
        unavailable = checkNotNull(appFunctionDataWithSpec.getBooleanOrNull(UNAVAILABLE)),
    )
  }

  override fun toAppFunctionData(spec: AppFunctionDataSpec?, appFunctionSerializable: TodayPlan):
      AppFunctionData {
    // A new TodayLineFactory is made on each call; the class holds no fields.
    val todayLineFactory = `$TodayLineFactory`()
    val appFunctionDataBuilder = getAppFunctionDataBuilder(spec, SCHEMA_TYPE)
    appFunctionDataBuilder.setString(SPOKEN, appFunctionSerializable.spoken)
    appFunctionDataBuilder.setAppFunctionDataList(LINES,
        appFunctionSerializable.lines.map {
            // Each item's spec is looked up under LINES by its runtime class name, such as
            // "app.lanvora.TodayLine". A null spec passes null through. checkNotNull throws for a
            // class with no canonical name.
            todayLineFactory.toAppFunctionData(spec?.getPropertyObjectSpec(LINES,
                checkNotNull(it.javaClass.canonicalName)), it) })
    // dayLabel and unavailable are set on every call, which keeps the output readable by
    // fromAppFunctionData, whose checks need all four keys.
    appFunctionDataBuilder.setString(DAY_LABEL, appFunctionSerializable.dayLabel)
    appFunctionDataBuilder.setBoolean(UNAVAILABLE, appFunctionSerializable.unavailable)
    return appFunctionDataBuilder.build()
  }
}
