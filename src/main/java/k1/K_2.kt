package k1

import android.content.Context
import app.effects.BackgroundEffectFactory

/** The Now Bar's auto mode at boot and launch. */
object K_2 {
    /** Schedules the auto show/hide alarms (they do not survive a reboot). */
    @JvmStatic
    fun e0(context: Context) = BackgroundEffectFactory.rescheduleNowBar(context)
}
