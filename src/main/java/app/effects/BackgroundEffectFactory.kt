package app.effects

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import app.widget.render.WidgetBitmaps
import com.bravovel.widget.NowBarAlarmReceiver
import com.bravovel.widget.TestNowBarService
import java.util.Calendar

/**
 * Schedules the Now Bar's auto mode: around each of the five daily prayers (sunrise aside) the Now
 * Bar shows from "nowbar_auto_minutes" before the prayer (counting down) until as many minutes
 * after it (counting up), as TestNowBarService's auto mode displays. Inside a window it shows at
 * once. Alarms to NowBarAlarmReceiver carry its actions: AUTO_SHOW at the next window start,
 * AUTO_HIDE at the next window end, and a RESCHEDULE just after midnight to pick up the new day's
 * times. Overlapping windows merge.
 */
object BackgroundEffectFactory {
    private const val ACTION_SHOW = "com.sample.widget.NOWBAR_AUTO_SHOW"
    private const val ACTION_HIDE = "com.sample.widget.NOWBAR_AUTO_HIDE"
    private const val ACTION_RESCHEDULE = "com.sample.widget.NOWBAR_RESCHEDULE"
    private const val REQUEST_SHOW = 7301
    private const val REQUEST_HIDE = 7302
    private const val REQUEST_RESCHEDULE = 7303

    private val PRAYER_KEYS = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")
    private val TIME_PATTERN = Regex("^\\d{1,2}:\\d{2}$")

    /**
     * Replaces the auto-mode alarms with the next show, hide and reschedule; with auto mode off
     * ("nowbar_auto_mode" false) only cancels them.
     */
    @JvmStatic
    fun rescheduleNowBar(context: Context) {
        cancelNowBar(context)
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("nowbar_auto_mode", false)) return
        val minutes = prefs.getInt("nowbar_auto_minutes", 10).coerceAtLeast(0)
        val now = System.currentTimeMillis()

        // Windows for today and tomorrow, from today's times.
        val windows = ArrayList<LongArray>()
        for (dayOffset in 0..1) {
            for (key in PRAYER_KEYS) {
                val hm = parseTime(readPrayerTime(prefs, key)) ?: continue
                val at = Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_MONTH, dayOffset)
                    set(Calendar.HOUR_OF_DAY, hm.first)
                    set(Calendar.MINUTE, hm.second)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                windows.add(longArrayOf(at - minutes * 60_000L, at + minutes * 60_000L))
            }
        }
        windows.sortBy { it[0] }
        val merged = ArrayList<LongArray>()
        for (w in windows) {
            val last = merged.lastOrNull()
            if (last != null && w[0] <= last[1]) last[1] = maxOf(last[1], w[1]) else merged.add(w.copyOf())
        }
        // Inside a window the bar shows at once, as its SHOW alarm would have.
        if (merged.any { now >= it[0] && now < it[1] } && !TestNowBarService.isActive) WidgetBitmaps.setNowBarEnabled(context, false)
        merged.firstOrNull { it[0] > now }?.let { setAlarm(context, REQUEST_SHOW, ACTION_SHOW, it[0]) }
        merged.firstOrNull { it[1] > now }?.let { setAlarm(context, REQUEST_HIDE, ACTION_HIDE, it[1]) }

        val afterMidnight = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 1)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        setAlarm(context, REQUEST_RESCHEDULE, ACTION_RESCHEDULE, afterMidnight)
    }

    /** Cancels the auto-mode alarms. */
    internal fun cancelNowBar(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context, REQUEST_SHOW, ACTION_SHOW))
        alarmManager.cancel(pendingIntent(context, REQUEST_HIDE, ACTION_HIDE))
        alarmManager.cancel(pendingIntent(context, REQUEST_RESCHEDULE, ACTION_RESCHEDULE))
    }

    private fun pendingIntent(context: Context, requestCode: Int, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, requestCode,
            Intent(context, NowBarAlarmReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * An exact alarm where allowed, since only an exact alarm lets the receiver start the
     * foreground service from the background; otherwise an inexact one.
     */
    private fun setAlarm(context: Context, requestCode: Int, action: String, triggerAt: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(context, requestCode, action)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }

    /**
     * The saved time of prayer [key] as TestNowBarService reads it: "<key>_raw", then the keys
     * of the prayerF and prayerBar styles; "--:--" counts as missing.
     */
    private fun readPrayerTime(prefs: SharedPreferences, key: String): String? {
        val candidates = listOfNotNull(
            "${key}_raw",
            prefs.getString("prayerF_widgetStyle", null)?.let { "prayerF_${key}_raw_$it" },
            prefs.getString("prayerBar_widgetStyle", null)?.let { "prayerF_${key}_raw_$it" }
        )
        return candidates.firstNotNullOfOrNull { k -> prefs.getString(k, null)?.takeIf { it != "--:--" } }
    }

    private fun parseTime(text: String?): Pair<Int, Int>? {
        val t = text?.trim() ?: return null
        if (!TIME_PATTERN.matches(t)) return null
        val (h, m) = t.split(":").map { it.toInt() }
        return if (h in 0..23 && m in 0..59) h to m else null
    }
}
