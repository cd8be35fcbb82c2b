/*
 * Converts QueuedTask to and from AppFunctionData under the schema name "app.lanvora.QueuedTask".
 * It writes and reads the string keys "title" and "spoken" that the inventory declares for that
 * type.
 */
package app.lanvora

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionDataSpec
import androidx.appfunctions.internal.AppFunctionSerializableFactory

private const val TITLE: String = "title"

private const val SPOKEN: String = "spoken"

private const val SCHEMA_TYPE: String = "app.lanvora.QueuedTask"

/** Generated from [app.lanvora.QueuedTask]. */
class `$QueuedTaskFactory` : AppFunctionSerializableFactory<QueuedTask> {
  override fun getAppFunctionDataBuilder(spec: AppFunctionDataSpec?, schemaName: String):
      AppFunctionData.Builder =
      super.getAppFunctionDataBuilder(spec, schemaName)

  override fun getAppFunctionDataWithSpec(data: AppFunctionData, schemaName: String):
      AppFunctionData = super.getAppFunctionDataWithSpec(data, schemaName)

  /**
   * Both fields are required. A missing or null string makes checkNotNull throw
   * IllegalStateException instead of building a partial QueuedTask.
   */
  override fun fromAppFunctionData(appFunctionData: AppFunctionData): QueuedTask {
    val appFunctionDataWithSpec = getAppFunctionDataWithSpec(appFunctionData, SCHEMA_TYPE)
    return QueuedTask(
        title = checkNotNull(appFunctionDataWithSpec.getStringOrNull(TITLE)),
        spoken = checkNotNull(appFunctionDataWithSpec.getStringOrNull(SPOKEN)),
    )
  }

  /**
   * The spec, possibly null, is passed unchanged to the builder. Both strings are set on every
   * call, so output read back by fromAppFunctionData passes its checks.
   */
  override fun toAppFunctionData(spec: AppFunctionDataSpec?, appFunctionSerializable: QueuedTask):
      AppFunctionData {
    val appFunctionDataBuilder = getAppFunctionDataBuilder(spec, SCHEMA_TYPE)
    appFunctionDataBuilder.setString(TITLE, appFunctionSerializable.title)
    appFunctionDataBuilder.setString(SPOKEN, appFunctionSerializable.spoken)
    return appFunctionDataBuilder.build()
  }
}
