/*
 * Handles boot, package-replaced and custom tick broadcasts by running WidgetHelper's updaters and
 * rescheduling them. After a boot or an app update it runs the second, minute and daily updaters
 * at once, then reschedules everything. Each custom tick action runs one tier and then schedules
 * that tier's next tick, so the updates form a self-renewing chain. Actions that are not listed do
 * nothing beyond the log line.
 */
package com.bravovel.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.scheduler.WidgetHelper

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("UpdateReceiver", "📥 استلمت action: ${intent.action}")
        try {
            when (intent.action) {
                // LOCKED_BOOT_COMPLETED is the direct-boot variant, sent before the first unlock.
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_LOCKED_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    // ✅ تحديث فوري بعد إعادة التشغيل أو تحديث التطبيق
                    WidgetHelper.runEverySecondUpdaters(context)
                    WidgetHelper.runEveryMinuteUpdaters(context)
                    WidgetHelper.runDailyUpdaters(context)

                    // ✅ إعادة جدولة كل شيء
                    WidgetHelper.scheduleAllUpdates(context)
                }

                "PRECISE_UPDATE_SERVICE",
                "WIDGET_UPDATE_SECOND" -> {
                    // finally schedules the next tick even when the run throws, because without it
                    // one failure would end the chain. "PRECISE_UPDATE_SERVICE" shares this
                    // second-level path.
                    try {
                        WidgetHelper.runEverySecondUpdaters(context)
                    } finally {
                        WidgetHelper.scheduleSecondUpdate(context) // ✅ إعادة جدولة
                    }
                }

                "WIDGET_UPDATE_MINUTE" -> {
                    try {
                        WidgetHelper.runEveryMinuteUpdaters(context)
                    } finally {
                        WidgetHelper.scheduleMinuteUpdate(context) // ✅ إعادة جدولة
                    }
                }

                "WIDGET_UPDATE_DATE" -> {
                    try {
                        WidgetHelper.runDailyUpdaters(context)
                    } finally {
                        WidgetHelper.scheduleDateUpdate(context) // ✅ إعادة جدولة يومية
                    }
                }
            }
        } catch (e: Exception) {
            // Periodic branches still reschedule after a failed run step; the failure is logged here.
            Log.e("UpdateReceiver", "❌ فشل معالجة ${intent.action}: ${e.message}", e)
        }
    }
}
