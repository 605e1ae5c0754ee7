package app.widget.render

import android.content.Context
import android.content.Intent
import android.util.Log
import com.bravovel.widget.TestNowBarService

/** The Now Bar actions that the settings channel (WidgetMethodHandler) calls. */
object NowBarController {
    /**
     * Has a running Now Bar rebuild its notification from the current settings and prayer times
     * (the NOWBAR_REFRESH action of TestNowBarService). Does nothing while it is not running.
     */
    @JvmStatic
    fun refreshNotifications(context: Context) {
        if (!TestNowBarService.isActive) return
        try {
            context.startService(
                Intent(context, TestNowBarService::class.java).setAction("com.example.widget.NOWBAR_REFRESH")
            )
        } catch (e: Exception) {
            Log.e("NowBar", "Now Bar refresh refused: ${e.message}", e)
        }
    }

    /** Stops the Now Bar. */
    @JvmStatic
    fun stopNowBarService(context: Context) = context.stopNowBarService()
}
