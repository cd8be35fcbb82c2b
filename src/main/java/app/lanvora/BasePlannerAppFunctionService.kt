/*
 * Exposes planner actions that run on the IO dispatcher. createTask turns raw input into a title
 * through GeminiPlan, queues it with WidgetDataStore and returns a QueuedTask. today reads the
 * stored snapshot and maps GeminiPlan's result into a TodayPlan. Both rethrow AppFunctionException
 * unchanged and wrap any other failure as AppFunctionAppUnknownException.
 */
package app.lanvora

import androidx.appfunctions.AppFunctionAppUnknownException
import androidx.appfunctions.AppFunctionException
import androidx.appfunctions.AppFunctionInvalidArgumentException
import androidx.appfunctions.AppFunctionService
import androidx.appfunctions.service.AppFunction

import app.lanvora.widget.WidgetDataStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Planner actions exposed as app functions.
abstract class BasePlannerAppFunctionService : AppFunctionService() {

    @AppFunction(isDescribedByKDoc = true)
    suspend fun createTask(title: String): QueuedTask = withContext(Dispatchers.IO) {
        // A null title from GeminiPlan.taskTitle becomes an invalid-argument error, and because
        // this check sits outside the try, it reaches the caller with that type intact.
        val taskTitle = GeminiPlan.taskTitle(title)
            ?: throw AppFunctionInvalidArgumentException("A task needs a title.")
        try {
            WidgetDataStore.setPendingShare(this@BasePlannerAppFunctionService, taskTitle, "", null, null, null, "", "")
        } catch (e: AppFunctionException) {
            throw e
        } catch (e: Exception) {
            throw AppFunctionAppUnknownException("The task could not be queued.")
        }
        return@withContext QueuedTask(
            title = taskTitle,
            spoken = GeminiPlan.queuedSpeech(taskTitle)
        )
    }

    @AppFunction(isDescribedByKDoc = true)
    suspend fun today(): TodayPlan = withContext(Dispatchers.IO) {
        try {
            val snapshot = WidgetDataStore.getSnapshotJson(this@BasePlannerAppFunctionService)
            // A missing snapshot is passed on as an empty string, so a plan is still built rather
            // than failing.
            val plan = GeminiPlan.today(snapshot ?: "")
            return@withContext TodayPlan(
                spoken = plan.spoken,
                lines = plan.lines.map { TodayLine(time = it.time, title = it.title) },
                dayLabel = plan.dayLabel,
                unavailable = plan.unavailable
            )
        } catch (e: AppFunctionException) {
            throw e
        } catch (e: Exception) {
            throw AppFunctionAppUnknownException("Today's plan could not be read.")
        }
    }
}
