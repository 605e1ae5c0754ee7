package com.bravovel.widget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.scheduler.WidgetHelper

/**
 * The 15-minute periodic work that MainActivity enqueues as "widget_update": redraws every widget
 * and re-arms the update alarms, which do not survive the app being stopped.
 */
class WidgetUpdateWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        return try {
            WidgetHelper.refreshWidgets(applicationContext)
            WidgetHelper.scheduleAllUpdates(applicationContext)
            Result.success()
        } catch (e: Exception) {
            android.util.Log.e("WidgetUpdateWorker", "Widget refresh failed: ${e.message}", e)
            Result.failure()
        }
    }
}
