/*
 * One entry of today's plan, holding a time and a title.
 */
package app.lanvora

import androidx.appfunctions.AppFunctionSerializable

@AppFunctionSerializable
data class TodayLine(val time: String, val title: String)
