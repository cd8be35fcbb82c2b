/*
 * Result of createTask: the queued title and the text to speak back.
 */
package app.lanvora

import androidx.appfunctions.AppFunctionSerializable

@AppFunctionSerializable
data class QueuedTask(
    val title: String,
    val spoken: String
)
