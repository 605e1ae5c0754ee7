/*
 * Runs a short-lived foreground service that, on each start, redraws the day-clock widgets if the
 * screen is interactive. It then sets an alarm that starts it again just after the next minute
 * boundary, and stops itself. onCreate registers the notification channel, and onStartCommand
 * enters the foreground with createNotification's notification. onStartCommand and onTimeout both
 * end in stopSelfSafely, so the service does not stay running between ticks.
 */
package com.bravovel.widget

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import app.log.WidgetHelpers
import org.apache.tika.sax.b_2

class DayClockSyncService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    fun createNotification(): Notification {
        val mainIntent = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0.
        val pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return b_2.a(this)
            .setContentTitle("ساعة اليوم")
            .setContentText("جارٍ تحديث الويدجت")
            .setSmallIcon(R.drawable.ic_clock_provider)
            .setContentIntent(pendingIntent)
            .setOngoing(false)
            .build()
    }

    /**
     * Each stop step has its own try block, so a failing stopForeground still lets stopSelf run.
     */
    fun stopSelfSafely() {
        try { 
            stopForeground(STOP_FOREGROUND_REMOVE) 
        } catch (e: Throwable) {
            WidgetHelpers.logErrorWithThrowable("فشل stopForeground: ", e.message, "DayClockSync", e)
        }
        try { 
            stopSelf() 
        } catch (e: Throwable) {
            WidgetHelpers.logErrorWithThrowable("فشل stopSelf: ", e.message, "DayClockSync", e)
        }
    }

    /**
     * The channel is created before onStartCommand posts the foreground notification on it. Any
     * failure is ignored, so onCreate itself never throws.
     */
    override fun onCreate() { 
        super.onCreate()
        try {
            b_2.l()
            val channel = b_2.b()
            b_2.B(channel)
            b_2.m(channel)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel) 
        } catch (ignored: Exception) {} 
    }

    /**
     * The system calls this when the foreground service's time limit for its type runs out, and
     * the service stops at once.
     */
    override fun onTimeout(startId: Int, fgsType: Int) { stopSelfSafely() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // startForeground runs first because a service launched with startForegroundService
            // must call it promptly.
            startForeground(1002, createNotification())
            
            try {
                // Widgets are redrawn only while the screen is interactive. The alarm below is set
                // either way, so the ticks continue while the screen is off.
                val shouldUpdate = (getSystemService(POWER_SERVICE) as PowerManager).isInteractive
                if (shouldUpdate) {
                    DayClockWidgetProvider.updateWidgets(this)
                }
            } catch (e: Throwable) {
                Log.e("DayClockSync", "فشل تحديث الويدجت: ${e.message}", e)
            }
            
            try {
                val alarmManager = getSystemService(ALARM_SERVICE) as android.app.AlarmManager
                val nextIntent = Intent(this, DayClockSyncService::class.java)
                val nextPendingIntent = b_2.d(this, nextIntent)
                val now = java.util.Calendar.getInstance()
                // Example: at 12:00:45.300 this gives 15 s, then 15000 − 300 + 100 = 14800 ms, so
                // the next run falls at 12:01:00.100. At second 0 the wait is a full minute.
                val secondsTillNextMinute = 60 - now.get(java.util.Calendar.SECOND)
                val msTillNextMinute = (secondsTillNextMinute * 1000L) - now.get(java.util.Calendar.MILLISECOND) + 100L
                alarmManager.setAndAllowWhileIdle(
                    android.app.AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + msTillNextMinute,
                    nextPendingIntent
                )
            } catch (e: Throwable) {
                Log.e("DayClockSync", "فشل جدولة التحديث القادم: ${e.message}", e)
            }
        } catch (e: Throwable) {
            Log.e("DayClockSync", "فشل onStartCommand: ${e.message}", e)
        } finally {
            // Stops the service after every run, even when startForeground or scheduling failed;
            // the alarm starts it again.
            stopSelfSafely()
        }
        // A killed service is not restarted by the system; only the alarm drives the next run.
        return Service.START_NOT_STICKY
    }
}
