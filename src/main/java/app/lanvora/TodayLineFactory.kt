/*
 * Converts one agenda line, TodayLine, to and from AppFunctionData with the string keys "time" and
 * "title". TodayPlanFactory calls it once for each element of a plan's lines.
 */
package app.lanvora

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionDataSpec
import androidx.appfunctions.internal.AppFunctionSerializableFactory

private const val TIME: String = "time"

private const val TITLE: String = "title"

/**
 * Must equal the name "app.lanvora.TodayLine" registered in the inventory's componentsMetadata
 * and referenced by TodayPlan's lines.
 */
private const val SCHEMA_TYPE: String = "app.lanvora.TodayLine"

/** Generated from [app.lanvora.TodayLine]. */
class `$TodayLineFactory` : AppFunctionSerializableFactory<TodayLine> {
  override fun getAppFunctionDataBuilder(spec: AppFunctionDataSpec?, schemaName: String):
      AppFunctionData.Builder =
      super.getAppFunctionDataBuilder(spec, schemaName)

  override fun getAppFunctionDataWithSpec(data: AppFunctionData, schemaName: String):
      AppFunctionData = super.getAppFunctionDataWithSpec(data, schemaName)

  /**
   * Both strings must be present. An empty time is accepted, but a missing one makes checkNotNull
   * throw IllegalStateException.
   */
  override fun fromAppFunctionData(appFunctionData: AppFunctionData): TodayLine {
    val appFunctionDataWithSpec = getAppFunctionDataWithSpec(appFunctionData, SCHEMA_TYPE)
    return TodayLine(
        time = checkNotNull(appFunctionDataWithSpec.getStringOrNull(TIME)),
        title = checkNotNull(appFunctionDataWithSpec.getStringOrNull(TITLE)),
    )
  }

  /**
   * When called from TodayPlanFactory, spec is the per-item spec found under "lines", or null when
   * the plan had none. It is passed only to getAppFunctionDataBuilder, and both fields are written
   * on every call.
   */
  override fun toAppFunctionData(spec: AppFunctionDataSpec?, appFunctionSerializable: TodayLine): AppFunctionData
      {
    val appFunctionDataBuilder = getAppFunctionDataBuilder(spec, SCHEMA_TYPE)
    appFunctionDataBuilder.setString(TIME, appFunctionSerializable.time)
    appFunctionDataBuilder.setString(TITLE, appFunctionSerializable.title)
    return appFunctionDataBuilder.build()
  }
}
