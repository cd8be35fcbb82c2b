// Stand-in for androidx.appfunctions (no registry reached here serves it): the service base the
// app's PlannerAppFunctionService extends. Written from the app's Kotlin files, with only what
// they use; its binder lets a caller execute a function as the system does.
package androidx.appfunctions

import android.app.Service
import android.content.Intent
import android.os.CancellationSignal
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.metadata.AppFunctionMetadata
import java.util.function.Consumer

/** A service whose app functions the system runs through its binder. */
abstract class AppFunctionService : Service() {

    private val binder = Binder()

    /** Runs one function and hands its response to the callback; called on the main thread. */
    abstract fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        metadata: AppFunctionMetadata,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>
    )

    /** The functions this service declares, as generated at build time. */
    abstract fun resolveInventory(): AppFunctionInventory

    override fun onBind(intent: Intent?): IBinder = binder

    /** What a bound caller (the system's app-functions service) holds. */
    inner class Binder : android.os.Binder() {
        /**
         * Looks the function up in the inventory for its declared parameters and runs it on the
         * main thread, as the system does; an unknown id still reaches the service, which answers
         * for it.
         */
        fun executeAppFunction(
            request: ExecuteAppFunctionRequest,
            cancellationSignal: CancellationSignal,
            callback: Consumer<ExecuteAppFunctionResponse>
        ) {
            Handler(Looper.getMainLooper()).post {
                val declared = resolveInventory().functionIdToMetadataMap[request.functionIdentifier]
                val metadata = AppFunctionMetadata(
                    request.functionIdentifier, declared?.parameters.orEmpty())
                onExecuteFunction(request, metadata, cancellationSignal, callback)
            }
        }
    }
}
