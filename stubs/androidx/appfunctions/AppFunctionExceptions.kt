// Stand-in for androidx.appfunctions (no registry reached here serves it): the errors an app
// function answers with, one class per kind, as the app's Kotlin files throw them.
package androidx.appfunctions

/** An app function's error, handed back in ExecuteAppFunctionResponse.Error. */
open class AppFunctionException(message: String) : Exception(message)

/** The caller's arguments cannot be used. */
class AppFunctionInvalidArgumentException(message: String) : AppFunctionException(message)

/** The app failed in a way it does not name. */
class AppFunctionAppUnknownException(message: String) : AppFunctionException(message)

/** No function has the requested id. */
class AppFunctionFunctionNotFoundException(message: String) : AppFunctionException(message)
