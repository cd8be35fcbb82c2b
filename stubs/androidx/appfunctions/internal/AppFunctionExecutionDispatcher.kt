// Stand-in for androidx.appfunctions (no registry reached here serves it): what runs one app
// function for AppFunctionService.onExecuteFunction. The request's arguments become the map the
// app's block reads, and the block's result goes back through its type's generated factory.
package androidx.appfunctions.internal

import android.os.CancellationSignal
import androidx.appfunctions.AppFunctionAppUnknownException
import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.metadata.AppFunctionMetadata
import java.util.function.Consumer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs app functions in the service's scope and answers each call once. */
object AppFunctionExecutionDispatcher {

    /**
     * Runs block in scope with the declared parameters' values by name (null when not sent)
     * and hands the callback the result's data, or the error: an AppFunctionException as thrown,
     * any other failure as an unknown app error. A cancelled call is not answered.
     */
    fun dispatchExecuteAppFunction(
        scope: CoroutineScope,
        request: ExecuteAppFunctionRequest,
        metadata: AppFunctionMetadata,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>,
        block: suspend (Map<String, Any?>) -> Any?
    ) {
        val job = scope.launch {
            val response = try {
                val parameters = metadata.parameters.associate {
                    it.name to request.functionParameters.valueOf(it.name)
                }
                ExecuteAppFunctionResponse.Success(toData(block(parameters)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: AppFunctionException) {
                ExecuteAppFunctionResponse.Error(e)
            } catch (e: Exception) {
                ExecuteAppFunctionResponse.Error(
                    AppFunctionAppUnknownException(e.message ?: e.javaClass.name))
            }
            callback.accept(response)
        }
        cancellationSignal.setOnCancelListener { job.cancel() }
    }

    /** Writes result through the factory generated beside its type: `<package>.$<Name>Factory`. */
    private fun toData(result: Any?): AppFunctionData {
        val type = checkNotNull(result) { "An app function returned nothing." }.javaClass
        val factoryName =
            type.name.substringBeforeLast('.', "") + ".$" + type.simpleName + "Factory"
        @Suppress("UNCHECKED_CAST")
        val factory = Class.forName(factoryName, true, type.classLoader)
            .getDeclaredConstructor().newInstance() as AppFunctionSerializableFactory<Any>
        return factory.toAppFunctionData(null, result)
    }
}
