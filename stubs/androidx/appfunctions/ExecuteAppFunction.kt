// Stand-in for androidx.appfunctions (no registry reached here serves it): a function call and
// its answer, as they pass through AppFunctionService's binder.
package androidx.appfunctions

/** A call of the function with this id, with its arguments by parameter name. */
class ExecuteAppFunctionRequest(
    val functionIdentifier: String,
    val functionParameters: AppFunctionData
)

/** The answer to one call: the function's result or its error. */
sealed class ExecuteAppFunctionResponse {
    /** The result, written by the result type's generated factory. */
    class Success(val returnValue: AppFunctionData) : ExecuteAppFunctionResponse()

    /** The error the function (or the dispatcher on its behalf) answered with. */
    class Error(val error: AppFunctionException) : ExecuteAppFunctionResponse()
}
