package scheduler

import android.content.Context
import app.scheduler.WidgetHelper

/** The horizontal match widget's name for WidgetHelper's scheduling of the periodic widget updates. */
object WorkScheduler {
    @JvmStatic
    fun scheduleAllUpdates(context: Context) = WidgetHelper.scheduleAllUpdates(context)
}
