/*
 * Hosts the Flutter UI and binds native handlers to the method channels that Dart calls, then uses
 * its creation to schedule background work, start a weather fetch, and forward launch extras to
 * Dart. Calls sent to Dart build a new MethodChannel on the engine's binary messenger and are
 * skipped when flutterEngine is null. Both onCreate and onNewIntent pass the intent to
 * forwardWidgetSettings, so a settings request reaches Dart whether the activity is freshly
 * created or reused. Now Bar startup depends on two flags in "HomeWidgetPreferences".
 */
package com.bravovel.widget

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import k1.K_2
import app.scheduler.WidgetHelper
import app.widget.render.NowBarPlugin
import app.widget.render.WeatherWidgetHelper
import app.widget.render.WidgetBitmaps
import app.widget.render.WidgetMethodHandler

class MainActivity : FlutterActivity() {
    /**
     * Channel names must match the names used on the Dart side exactly, or calls get no handler.
     */
    private val widgetUpdateChannel = "widget_update_channel"
    private val prayerWidgetChannel = "prayer_widget_channel"
    private val appsChannel = "com.bravovel.widget/apps"
    private val hadithChannel = "hadith_channel"
    private val batteryOptChannel = "battery_opt"
    private val wallpaperChannel = "wallpaper"
    private val widgetSettingsChannel = "widget_settings_channel"
    private val weatherChannel = "com.bravovel.widget/weather_channel"
    private val weatherClockChannel = "com.bravovel.widget/weather_clock_channel"
    private val navigationChannel = "com.bravovel.widget/navigation"
    private val nowBarRefreshChannel = "now_bar_refresh_channel"

    /**
     * Acts only when the intent carries "widgetType"; a missing "widgetId" is sent as -1, and the
     * reply is ignored because the callback is null.
     */
    private fun forwardWidgetSettings(intent: Intent?) {
        if (intent == null) return
        val widgetType = intent.getStringExtra("widgetType") ?: return
        val widgetId = intent.getIntExtra("widgetId", -1)
        flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
            MethodChannel(messenger, widgetSettingsChannel).invokeMethod("openWidgetSettings", mapOf("widgetType" to widgetType, "widgetId" to widgetId), null)
        }
    }

    /**
     * Registers the native side of the Flutter screen: a WidgetMethodHandler on each channel
     * that Dart calls, of the kind whose methods that channel carries, and the Now Bar plug-in.
     * hadith_channel and widget_settings_channel also carry the calls sent to Dart above.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val kinds = listOf(
            "com.bravovel.widget/widget" to 0, // isWidgetAdded
            batteryOptChannel to 1,            // isIgnoringBatteryOptimizations
            appsChannel to 2,                  // getInstalledApps
            weatherClockChannel to 3,          // sendWeatherRefreshBroadcast, sendWeatherFetchBroadcast
            wallpaperChannel to 4,             // setWallpaper
            widgetUpdateChannel to 5,          // background updates: start, stop, isEnabled
            prayerWidgetChannel to 6,          // schedulePrayerUpdate, triggerPrayerUpdate
            weatherChannel to 7,               // fetchNow
            navigationChannel to 8,            // getOpenScreen
            hadithChannel to 9,                // getFilesDir
            widgetSettingsChannel to 10,       // Now Bar settings
            nowBarRefreshChannel to 11         // refreshNowBar
        )
        // Each channel gets its own handler instance; registering a second handler on the same
        // name replaces the first.
        for ((name, kind) in kinds) {
            MethodChannel(messenger, name).setMethodCallHandler(WidgetMethodHandler(this, kind))
        }
        flutterEngine.plugins.add(NowBarPlugin())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // If engine setup throws, the activity finishes and relaunches itself in a cleared task;
        // the return keeps the rest of onCreate from running on the failed instance.
        try {
            super.onCreate(savedInstanceState)
        } catch (e: Exception) {
            Log.e("MainActivity", "FlutterEngine init crashed, relaunching clean: ${e.message}")
            finish()
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            return
        }

        val constraints =
                Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

        // UPDATE changes the parameters of an existing "prayer_update_work" instead of adding a
        // second copy; it runs every 4 hours, first after 1 hour, and only while a network is
        // connected.
        WorkManager.getInstance(this)
                .enqueueUniquePeriodicWork(
                        "prayer_update_work",
                        ExistingPeriodicWorkPolicy.UPDATE,
                        PeriodicWorkRequest.Builder(PrayerUpdateWorker::class.java, 4L, TimeUnit.HOURS)
                                .setConstraints(constraints)
                                .setInitialDelay(1L, TimeUnit.HOURS)
                                .build()
                )

        // A weather fetch starts on every creation, and the next fetch is scheduled alongside it.
        WeatherWidgetHelper.fetchWeather(applicationContext)
        WeatherWidgetHelper.scheduleNextFetch(applicationContext)

        WidgetHelper.scheduleAllUpdates(this)

        val widgetWork =
                PeriodicWorkRequest.Builder(WidgetUpdateWorker::class.java, 15L, TimeUnit.MINUTES)
                        .build()

        // KEEP leaves an already queued "widget_update" untouched, so relaunching the app does not
        // restart its 15-minute cycle.
        WorkManager.getInstance(this)
                .enqueueUniquePeriodicWork(
                        "widget_update",
                        ExistingPeriodicWorkPolicy.KEEP,
                        widgetWork
                )

        // Missing text or source extras are sent to Dart as empty strings.
        val showHadith = intent.getBooleanExtra("show_hadith", false)
        if (showHadith) {
            val hadithText = intent.getStringExtra("hadith_text") ?: ""
            val hadithSource = intent.getStringExtra("hadith_source") ?: ""
            flutterEngine?.let {
                MethodChannel(it.dartExecutor.binaryMessenger, hadithChannel).invokeMethod("showHadith", mapOf("text" to hadithText, "source" to hadithSource), null)
            }
        }

        val sdk = Build.VERSION.SDK_INT
        // Diagnostic output only; the values do not change control flow.
        Log.d("NowBar", "SDK: $sdk")
        Log.d("NowBar", "hasFeature nowbar: ${packageManager.hasSystemFeature("com.samsung.feature.nowbar")}")
        Log.d("NowBar", "hasFeature ongoing: ${packageManager.hasSystemFeature("com.samsung.android.support.ongoing_activity")}")

        forwardWidgetSettings(intent)

        val hw = getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

        val nowBarEnabled = hw.getBoolean("nowBarEnabled", false)
        val isAutoMode = hw.getBoolean("nowbar_auto_mode", false)

        // Auto mode takes precedence: when both flags are true only K_2.e0 runs, and the manual
        // path turns Now Bar on only at API level 36 or above, or when the system feature is
        // present.
        if (isAutoMode) {
            K_2.e0(this)
        } else if (nowBarEnabled) {
            val isBaklava = sdk >= 36
            if (isBaklava || packageManager.hasSystemFeature("com.samsung.feature.nowbar")) {
                WidgetBitmaps.setNowBarEnabled(this, true)
            }
        }

        Log.d("NowBar", "SDK: $sdk")
        Log.d("NowBar", "BAKLAVA: ${36}")
        Log.d("NowBar", "hasFeature: ${packageManager.hasSystemFeature("com.samsung.feature.nowbar")}")

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Each of these two actions triggers a call on a different channel; forwardWidgetSettings
        // still runs afterwards, so one intent can cause two calls to Dart.
        if (intent.action == "com.bravovel.widget.START_SERVICE") {
            flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                MethodChannel(messenger, "com.bravovel.widget/widget").invokeMethod("onWidgetAdded", null, null)
            }
        }
        if (intent.action == "OPEN_SETTINGS_PRAYER") {
            flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                MethodChannel(messenger, widgetUpdateChannel).invokeMethod("openSettingsPrayer", null, null)
            }
        }
        forwardWidgetSettings(intent)
    }

}
