package app.widget.render

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bravovel.widget.MatchLiveNotificationService
import com.bravovel.widget.TestNowBarService
import handlers.DelayedResultRunnable

class NowBarPlugin : v5.b_2, z5.p_2 {
    lateinit var channel: z5.r_2
    lateinit var context: Context

    override fun onAttachedToEngine(binding: v5.a_2) {
        context = binding.a
        channel = z5.r_2(binding.c, NOWBAR_CHANNEL_NAME)
        channel.b(this)
    }

    override fun onDetachedFromEngine(binding: v5.a_2) {
        channel.b(null)
    }

    override fun onMethodCall(call: z5.o_2, result: z5.q_2) {
        when (call.a) {
            "startService" -> {
                try {
                    val isActive = com.bravovel.widget.TestNowBarService.isActive
                    context.setNowBarEnabled(true)
                    // The result is not answered here. postToMainThread answers it later from the
                    // main thread, with expectRunning true for start and false for stop.
                    postToMainThread(this, true, ResultCallback(result, 0))
                } catch (e: Exception) {
                    // Only exceptions thrown before posting reach this branch; the message may be
                    // null.
                    result.c("SERVICE_ERROR", e.message, null)
                }
            }
            "stopService" -> {
                try {
                    val isActive = com.bravovel.widget.TestNowBarService.isActive
                    context.stopNowBarService()
                    postToMainThread(this, false, ResultCallback(result, 1))
                } catch (e: Exception) {
                    result.c("SERVICE_ERROR", e.message, null)
                }
            }
            "isServiceRunning" -> {
                val running = com.bravovel.widget.TestNowBarService.isActive
                result.b(running)
            }
            "startMatchService" -> {
                val running = com.bravovel.widget.MatchLiveNotificationService.isRunning
                val intent = Intent(context, com.bravovel.widget.MatchLiveNotificationService::class.java)
                // From API 26 a background start needs startForegroundService, and the started
                // service must then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                // True is returned at once, whether or not the service actually started.
                result.b(true)
            }
            "stopMatchService" -> {
                val running = com.bravovel.widget.MatchLiveNotificationService.isRunning
                val intent = Intent(context, com.bravovel.widget.MatchLiveNotificationService::class.java)
                context.stopService(intent)
                // True is returned whether or not the service was running.
                result.b(true)
            }
            "isMatchServiceRunning" -> {
                val isActive = com.bravovel.widget.MatchLiveNotificationService.isRunning
                result.b(isActive)
            }
            else -> result.a()
        }
    }

    companion object {
        private const val NOWBAR_CHANNEL_NAME = "com.example.widget/nowbar"

        // Reports the service state back through the callback from the main thread.
        @JvmStatic
        fun postToMainThread(plugin: NowBarPlugin, expectRunning: Boolean, callback: r6.c_2) {
            // Bound to the main looper, so the runnable runs on the main thread whichever thread
            // calls this.
            val handler = Handler(Looper.getMainLooper())
            val ref = kotlin.jvm.internal.r_2()
            handler.post(DelayedResultRunnable(expectRunning, callback, ref, handler))
        }
    }
}
