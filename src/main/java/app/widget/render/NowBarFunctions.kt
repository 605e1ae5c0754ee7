package app.widget.render

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.bravovel.widget.TestNowBarService

/** The preference that brings the Now Bar back at each launch (read by MainActivity). */
private const val NOW_BAR_ENABLED_KEY = "nowBarEnabled"

/**
 * Starts the Now Bar: TestNowBarService as a foreground service. With [remember] it is the user's
 * choice: stored as "nowBarEnabled" in HomeWidgetPreferences, so the app starts it again at
 * launch, and marked in TestNowBarService.isRunning, so turning the auto mode off leaves it on.
 * The auto mode's timed show passes false and touches neither.
 */
fun Context.setNowBarEnabled(remember: Boolean) {
    if (remember) {
        getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean(NOW_BAR_ENABLED_KEY, true)
            .apply()
        TestNowBarService.isRunning = true
    }
    val intent = Intent(this, TestNowBarService::class.java)
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    } catch (e: Exception) {
        // Android may refuse a foreground start from the background.
        Log.e("NowBar", "Now Bar start refused: ${e.message}", e)
    }
}

/** Stops the Now Bar service and clears the user's choice ("nowBarEnabled", isRunning). */
fun Context.stopNowBarService() {
    getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
        .putBoolean(NOW_BAR_ENABLED_KEY, false)
        .apply()
    TestNowBarService.isRunning = false
    stopService(Intent(this, TestNowBarService::class.java))
}

