/*
 * Result of today: speech text, timed lines, a day label and an unavailable flag.
 */
package app.lanvora

import androidx.appfunctions.AppFunctionSerializable

@AppFunctionSerializable
data class TodayPlan(
    val spoken: String,
    val lines: List<TodayLine>,
    val dayLabel: String,
    val unavailable: Boolean
)
