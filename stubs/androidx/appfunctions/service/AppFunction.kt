// Stand-in for androidx.appfunctions (no registry reached here serves it): the annotation that
// marks an app function, read by the library's build step, which is not here (the generated
// inventory and factories are committed beside the app's Kotlin files).
package androidx.appfunctions.service

/** Marks a suspend function of an AppFunctionService as an app function. */
@Target(AnnotationTarget.FUNCTION)
annotation class AppFunction(val isDescribedByKDoc: Boolean = false)
