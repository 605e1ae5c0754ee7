package app.work

import android.content.Context
import app.effects.BackgroundEffectFactory

/** Turns the Now Bar's auto-mode alarms on and off for the settings channel (enable/disableAutoSchedule). */
object WeatherHelper {
    /** Schedules the auto show/hide alarms from the stored auto-mode settings. */
    @JvmStatic
    fun scheduleRecurring(context: Context) = BackgroundEffectFactory.rescheduleNowBar(context)

    /** Cancels the auto show/hide alarms. */
    @JvmStatic
    fun cancelRecurring(context: Context) = BackgroundEffectFactory.cancelNowBar(context)
}
