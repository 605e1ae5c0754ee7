/*
 * Answers Flutter MethodChannel calls for the main activity, and the kind given at construction
 * picks which group of method names an instance serves. The groups read and write now-bar settings
 * in SharedPreferences, start and stop clock-update alarms and a foreground service, enqueue
 * WorkManager jobs, send broadcasts to a weather widget provider, open system settings and the
 * wallpaper picker, and report device and widget state. Now-bar state is shared with
 * NowBarController and WeatherHelper through the "HomeWidgetPreferences" file, and the clock
 * service switch through "widget_bg_prefs". Most calls reply before returning. The installed-apps
 * query replies later from a worker thread.
 */
package app.widget.render

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import app.work.WeatherHelper
import com.bravovel.widget.ClockUpdateService
import com.bravovel.widget.ClockWallpaperService
import com.bravovel.widget.MainActivity
import com.bravovel.widget.PrayerUpdateWorker
import com.bravovel.widget.TestNowBarService
import com.bravovel.widget.UpdateReceiver
import com.bravovel.widget.WeatherClockWidgetProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit

// Each instance serves one method channel, selected by kind.
class WidgetMethodHandler(val activity: MainActivity, val kind: Int) : MethodChannel.MethodCallHandler {
    /**
     * A method name outside the instance's group gets notImplemented, and any kind not matched
     * below falls into the refreshNowBar group.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = this.activity
        when(this.kind) {
            10 -> {
                val prefs = activity.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // A non-map argument becomes null, so every lookup below then yields null and
                // nothing is written.
                val args = call.arguments as? Map<*, *>
                when (call.method) {
                    "getNowBarSettings" -> {
                        // Unset keys fall back to the defaults shown here. A fresh install reports
                        // color "#1d048c", timeMode "both" and autoMinutes 10. isRunning is true
                        // only when both service flags are set.
                        result.success(mapOf( 
                            "color" to (prefs.getString("nowbar_color", "#1d048c")),
                            "showPrayerName" to (prefs.getBoolean("nowbar_show_prayer_name", true)),
                            "timeMode" to (prefs.getString("nowbar_time_mode", "both")),
                            "autoMode" to (prefs.getBoolean("nowbar_auto_mode", false)),
                            "autoMinutes" to (prefs.getInt("nowbar_auto_minutes", 10)),
                            "isRunning" to (TestNowBarService.isActive && TestNowBarService.isRunning)
                        ))
                    }
                    "saveNowBarSettings" -> {
                        // A key is written only when its value has the expected type. An
                        // autoMinutes that arrives as a Long, as the Flutter codec sends integers
                        // too large for 32 bits, is skipped and the stored value kept.
                        prefs.edit().apply {
                            (args?.get("color") as? String)?.let { putString("nowbar_color", it) }
                            (args?.get("showPrayerName") as? Boolean)?.let { putBoolean("nowbar_show_prayer_name", it) }
                            (args?.get("timeMode") as? String)?.let { putString("nowbar_time_mode", it) }
                            (args?.get("autoMode") as? Boolean)?.let { putBoolean("nowbar_auto_mode", it) }
                            (args?.get("autoMinutes") as? Int)?.let { putInt("nowbar_auto_minutes", it) }
                            // SharedPreferences.apply updates the in-memory values at once and
                            // writes to disk later, so the refresh on the next line already sees
                            // the new settings.
                            apply()
                        }
                        NowBarController.refreshNotifications(activity)
                        result.success(true)
                    }
                    "enableAutoSchedule" -> {
                        // A missing or non-Int minutes value falls back to 10. The value is only
                        // stored and is not passed to the scheduler.
                        val mins = args?.get("minutes") as? Int ?: 10
                        activity.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
                            .putBoolean("nowbar_auto_mode", true)
                            .putInt("nowbar_auto_minutes", mins)
                            .apply()
                        WeatherHelper.scheduleRecurring(activity)
                        result.success(true)
                    }
                    "disableAutoSchedule" -> {
                        activity.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
                            .putBoolean("nowbar_auto_mode", false)
                            .apply()
                        WeatherHelper.cancelRecurring(activity)
                        // The now-bar service is left alone while TestNowBarService reports it is
                        // running, and is stopped only otherwise.
                        if (!TestNowBarService.isRunning) {
                            NowBarController.stopNowBarService(activity)
                        }
                        result.success(true)
                    }
                    "canScheduleExactAlarms" -> {
                        // Below Android 12 there is no exact-alarm permission to check, so the
                        // call reports true.
                        val canSchedule = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            alarmManager.canScheduleExactAlarms()
                        } else true
                        result.success(canSchedule)
                    }
                    "openExactAlarmSettings" -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                                    // The package URI points the settings screen at this app's own
                                    // entry.
                                    data = Uri.parse("package:${activity.packageName}")
                                }
                                activity.startActivity(intent)
                                result.success(true)
                            } catch (e: Exception) {
                                result.error("SETTINGS_ERROR", e.message, null)
                            }
                        } else {
                             // Below Android 12 there is no settings screen to open, so the call
                             // reports success without starting anything.
                             result.success(true)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            9 -> {
                when (call.method) {
                    "getFilesDir" -> {
                        result.success(activity.filesDir.absolutePath)
                    }
                    else -> result.notImplemented()
                }
            }
            8 -> {
                when (call.method) {
                    "getOpenScreen" -> {
                        // This reads whatever intent the activity currently holds, and gives null
                        // when there is no intent or no "open_screen" extra.
                        result.success(activity.intent?.getStringExtra("open_screen"))
                    }
                    else -> result.notImplemented()
                }
            }
            7 -> {
                when (call.method) {
                    "fetchNow" -> {
                        val applicationContext = activity.applicationContext
                        // Both calls get the application context instead of the activity.
                        WeatherWidgetHelper.fetchWeather(applicationContext)
                        WeatherWidgetHelper.scheduleNextFetch(WeatherWidgetHelper, applicationContext)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            6 -> {
                when (call.method) {
                    "schedulePrayerUpdate" -> {
                        // A unique name with the UPDATE policy means repeated calls replace the
                        // existing daily job and do not add a second one.
                        val workRequest = PeriodicWorkRequest.Builder(PrayerUpdateWorker::class.java, 1, TimeUnit.DAYS).build()
                        WorkManager.getInstance(activity).enqueueUniquePeriodicWork("prayer_update_work", ExistingPeriodicWorkPolicy.UPDATE, workRequest)
                        result.success(true)
                    }
                    "triggerPrayerUpdate" -> {
                        // This is not unique work, so each call enqueues one more run.
                        val workRequest = OneTimeWorkRequest.Builder(PrayerUpdateWorker::class.java).build()
                        WorkManager.getInstance(activity).enqueue(workRequest)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            5 -> when (call.method) {
                "start" -> {
                    // This persists the flag that "stop" clears, before the updates are scheduled
                    // and the service is started.
                    activity.getSharedPreferences("widget_bg_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("bg_service_enabled", true)
                        .apply()
                    WidgetHelper.refreshWidgets(activity)
                    WidgetHelper.scheduleSecondUpdates(activity)
                    WidgetHelper.scheduleMinuteUpdates(activity)
                    WidgetHelper.scheduleDateUpdates(activity)
                    activity.startForegroundService(Intent(activity, ClockUpdateService::class.java))
                    result.success(true)
                }
                "stop" -> {
                    activity.getSharedPreferences("widget_bg_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("bg_service_enabled", false)
                        .apply()
                    val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // Each cancel must rebuild a PendingIntent that matches the scheduled one by
                    // request code, component and action. Otherwise that alarm keeps firing.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    // Cancel the per-second, per-minute and daily update alarms
                    val secondIntent = Intent(activity, UpdateReceiver::class.java).apply { action = "WIDGET_UPDATE_SECOND" }
                    // The pairs are fixed: 9997 with the second action, 9999 with the minute
                    // action and 9998 with the date action. Changing either half of a pair stops
                    // this from cancelling that alarm.
                    alarmManager.cancel(PendingIntent.getBroadcast(activity, 9997, secondIntent, flags))
                    val minuteIntent = Intent(activity, UpdateReceiver::class.java).apply { action = "WIDGET_UPDATE_MINUTE" }
                    alarmManager.cancel(PendingIntent.getBroadcast(activity, 9999, minuteIntent, flags))
                    val dateIntent = Intent(activity, UpdateReceiver::class.java).apply { action = "WIDGET_UPDATE_DATE" }
                    alarmManager.cancel(PendingIntent.getBroadcast(activity, 9998, dateIntent, flags))
                    activity.stopService(Intent(activity, ClockUpdateService::class.java))
                    result.success(true)
                }
                "isEnabled" -> result.success(WidgetUtils.isBackgroundServiceEnabled(activity))
                else -> result.notImplemented()
            }
            4 -> {
                when (call.method) {
                    "setWallpaper" -> {
                        try {
                            // This opens the system live-wallpaper picker with
                            // ClockWallpaperService preselected. Any failure to start it is
                            // returned as an "ERROR" result.
                            val intent = Intent(android.app.WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
                                putExtra(android.app.WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                    ComponentName(activity, ClockWallpaperService::class.java))
                            }
                            activity.startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("ERROR", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            3 -> {
                when (call.method) {
                    "sendWeatherRefreshBroadcast" -> {
                        // These are explicit broadcasts to the provider, and only the action
                        // string tells the refresh request apart from the fetch request.
                        val intent = Intent(activity, WeatherClockWidgetProvider::class.java).apply {
                            action = "WEATHER_CLOCK_REFRESH"
                        }
                        activity.sendBroadcast(intent)
                        result.success(true)
                    }
                    "sendWeatherFetchBroadcast" -> {
                        val intent = Intent(activity, WeatherClockWidgetProvider::class.java).apply {
                            action = "WEATHER_CLOCK_FETCH"
                        }
                        activity.sendBroadcast(intent)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            2 -> when (call.method) {
                "getInstalledApps" -> {
                    // The package query and label loading run off the main thread, and the reply
                    // is posted back through runOnUiThread because Flutter results must be sent on
                    // the platform main thread.
                    Thread{
                        val pm = activity.packageManager
                        val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                        // This builds a map from each package name to its display label, for
                        // example a package name mapped to the label shown in the launcher.
                        val resultList = apps.map { it.packageName to (it.loadLabel(pm).toString()) }.toMap()
                        activity.runOnUiThread { result.success(resultList) }
                    }.start()
                }
                else -> result.notImplemented()
            }
            1 -> when (call.method) {
                "isIgnoringBatteryOptimizations" -> {
                    val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // This is true when the system exempts this app from battery optimizations.
                    val isIgnoring = pm.isIgnoringBatteryOptimizations(activity.packageName)
                    result.success(isIgnoring)
                }
                else -> result.notImplemented()
            }
            0 -> {
                when (call.method) {
                    "isWidgetAdded" -> {
                        try {
                            // The argument is a class name relative to the app package, so
                            // "ClockWidget" resolves to the package name followed by
                            // ".ClockWidget". A non-String argument or an unknown class reports
                            // false, not an error.
                            val className = call.arguments as String
                            val widgetComponent = ComponentName(activity, Class.forName("${activity.packageName}.${className}"))
                            val appWidgetIds = AppWidgetManager.getInstance(activity).getAppWidgetIds(widgetComponent)
                            result.success(appWidgetIds.isNotEmpty())
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                when (call.method) {
                    "refreshNowBar" -> {
                        // This is the default group, serving only refreshNowBar for any kind not
                        // handled above.
                        NowBarController.refreshNotifications(activity)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
