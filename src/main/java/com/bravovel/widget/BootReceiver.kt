/*
 * Handles the boot-completed broadcast by running the K_2.e0 call, starting ClockUpdateService in
 * the foreground when WidgetUtils reports the background service as enabled, and scheduling a
 * periodic worker. Any other action is ignored.
 */
package com.bravovel.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.calendar.WidgetUtils
import k1.K_2
import java.util.concurrent.TimeUnit

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            K_2.e0(context)
            if (WidgetUtils.isBackgroundServiceEnabled(context)) {
                // A service started this way has to call startForeground shortly afterwards, as
                // the platform requires.
                context.startForegroundService(Intent(context, ClockUpdateService::class.java))
            }

            // إعادة تشغيل مزامنة المواقيت
            val workRequest = PeriodicWorkRequestBuilder<PrayerUpdateWorker>(4, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // The unique name together with the UPDATE policy means repeated boots keep a single
            // periodic job, updating its spec rather than adding a second one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "prayer_update_work",
                ExistingPeriodicWorkPolicy.UPDATE,
                workRequest
            )
        }
    }
}
