/*
 * Bridges a Flutter method channel to two Android services. Attaching to the engine stores the
 * application context and registers this object as the channel's handler, so onMethodCall works
 * only after that step. Start and stop calls for the Now Bar service answer later through a
 * callback posted to the main thread. The match service calls and both status queries answer at
 * once, and the queries read the services' static flags.
 */
package app.widget.render

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bravovel.widget.MatchLiveNotificationService
import com.bravovel.widget.TestNowBarService
import handlers.DelayedResultRunnable
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NowBarPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Both lateinit fields are set only in onAttachedToEngine; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, NOWBAR_CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further calls from reaching this instance; the stored context
        // and channel are kept.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startService" -> {
                try {
                    val isActive = com.bravovel.widget.TestNowBarService.isActive
                    context.setNowBarEnabled(true)
                    // The result is not answered in this branch. It is handed to ResultCallback,
                    // which the posted runnable receives, with 0 for start and 1 for stop.
                    postToMainThread(this, true, ResultCallback(result, 0))
                } catch (e: Exception) {
                    // Only exceptions thrown while enabling or posting are caught here, not ones
                    // raised later in the posted runnable.
                    result.error("SERVICE_ERROR", e.message, null)
                }
            }
            "stopService" -> {
                try {
                    val isActive = com.bravovel.widget.TestNowBarService.isActive
                    context.stopNowBarService()
                    postToMainThread(this, false, ResultCallback(result, 1))
                } catch (e: Exception) {
                    result.error("SERVICE_ERROR", e.message, null)
                }
            }
            "isServiceRunning" -> {
                val running = com.bravovel.widget.TestNowBarService.isActive
                result.success(running)
            }
            "startMatchService" -> {
                val running = com.bravovel.widget.MatchLiveNotificationService.isRunning
                val intent = Intent(context, com.bravovel.widget.MatchLiveNotificationService::class.java)
                // From Android O, a started background service must be launched with
                // startForegroundService, and the service must then call startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                // Success means the start request was sent, not that the service is already
                // running.
                result.success(true)
            }
            "stopMatchService" -> {
                val running = com.bravovel.widget.MatchLiveNotificationService.isRunning
                val intent = Intent(context, com.bravovel.widget.MatchLiveNotificationService::class.java)
                context.stopService(intent)
                result.success(true)
            }
            "isMatchServiceRunning" -> {
                val isActive = com.bravovel.widget.MatchLiveNotificationService.isRunning
                result.success(isActive)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val NOWBAR_CHANNEL_NAME = "com.example.widget/nowbar"

        // Reports the service state back through the callback from the main thread.
        @JvmStatic
        fun postToMainThread(plugin: NowBarPlugin, expectRunning: Boolean, callback: (Boolean) -> Unit) {
            // A main-looper Handler makes the runnable run on the main thread after this call
            // returns. The fresh IntRef gives the runnable a mutable int that starts at 0.
            val handler = Handler(Looper.getMainLooper())
            val ref = kotlin.jvm.internal.Ref.IntRef()
            handler.post(DelayedResultRunnable(expectRunning, callback, ref, handler))
        }
    }
}
