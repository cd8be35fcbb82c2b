// Stand-in for androidx.appfunctions (no registry reached here serves it): what the generated
// inventory and factories implement, and the main-thread context the service runs calls in.
package androidx.appfunctions.internal

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionDataSpec
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import androidx.appfunctions.metadata.CompileTimeAppFunctionMetadata
import kotlinx.coroutines.CoroutineDispatcher

/** The functions and data types a service declares, as its generated inventory lists them. */
interface AppFunctionInventory {
    val functionIdToMetadataMap: Map<String, CompileTimeAppFunctionMetadata>
    val componentsMetadata: AppFunctionComponentsMetadata
}

/** Writes and reads one @AppFunctionSerializable type as AppFunctionData (generated per type). */
interface AppFunctionSerializableFactory<T> {
    fun fromAppFunctionData(appFunctionData: AppFunctionData): T

    fun toAppFunctionData(spec: AppFunctionDataSpec?, appFunctionSerializable: T): AppFunctionData

    /** A builder for data of the named type. */
    fun getAppFunctionDataBuilder(spec: AppFunctionDataSpec?, schemaName: String):
        AppFunctionData.Builder = AppFunctionData.Builder(schemaName)

    /** The data, checked to be of the named type: data of another type cannot be read as it. */
    fun getAppFunctionDataWithSpec(data: AppFunctionData, schemaName: String): AppFunctionData {
        check(data.qualifiedName == schemaName) {
            "${data.qualifiedName} data cannot be read as $schemaName"
        }
        return data
    }
}

/** Where the service's calls run. */
object Dispatchers {
    /** The main thread, where onExecuteFunction is called. */
    val main: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Main
}
