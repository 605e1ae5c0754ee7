package app.update

import android.content.Context
import app.scheduler.WidgetHelper

/** Starts the periodic widget updates, as WidgetHelper schedules them for every widget. */
object UpdateScheduler {
    @JvmStatic
    fun scheduleAllUpdates(context: Context) = WidgetHelper.scheduleAllUpdates(context)
}
