/*
 * Routes each incoming call by its function identifier to the inherited createTask or today. The
 * calls run on a service-wide coroutine scope that lives from onCreate to onDestroy.
 * AppFunctionExecutionDispatcher runs the routing lambda in that scope and delivers its result or
 * exception through the callback.
 */
package app.lanvora

import android.os.CancellationSignal

import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.internal.AppFunctionExecutionDispatcher
import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.internal.Dispatchers
import androidx.appfunctions.metadata.AppFunctionMetadata

import java.util.function.Consumer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Exposes planner actions as an AppFunctionService and routes each request
 * to the matching function by its identifier.
 */
class PlannerAppFunctionService : BasePlannerAppFunctionService() {

    private lateinit var scope: CoroutineScope

    override fun onCreate() {
        super.onCreate()
        // SupervisorJob stops one failed request from cancelling the scope for later ones, and the
        // inherited functions switch to IO themselves.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.main)
    }

    override fun onDestroy() {
        // Cancelling here stops any request still running when the service goes away.
        scope.cancel()
        super.onDestroy()
    }

    override fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        metadata: AppFunctionMetadata,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>
    ) {
        AppFunctionExecutionDispatcher.dispatchExecuteAppFunction(
            scope,
            request,
            metadata,
            cancellationSignal,
            callback
        ) { parameters ->
            when (request.functionIdentifier) {
                FUNCTION_ID_CREATE_TASK -> createTask(
                    title = parameters["title"] as String
                )
                FUNCTION_ID_TODAY -> today()
                else -> throw AppFunctionFunctionNotFoundException(
                    "${request.functionIdentifier} is not available"
                )
            }
        }
    }

    override fun resolveInventory(): AppFunctionInventory {
        return `$BasePlannerAppFunctionService_AppFunctionInventory`()
    }

    companion object {
        /**
         * Each id joins the base class name and the method name with '#', so renaming either in
         * BasePlannerAppFunctionService needs a matching change here.
         */
        const val FUNCTION_ID_CREATE_TASK =
            "app.lanvora.BasePlannerAppFunctionService#createTask"
        const val FUNCTION_ID_TODAY =
            "app.lanvora.BasePlannerAppFunctionService#today"
    }
}
