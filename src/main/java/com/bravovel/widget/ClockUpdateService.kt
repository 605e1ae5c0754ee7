/*
 * Runs a foreground service whose ongoing notification shows the next prayer and the time left
 * until it. Prayer times come from the HomeWidgetPreferences store through readPrayerTime, which
 * tries two style-specific keys before a legacy key. buildNextPrayer compares each time with the
 * current minute of the day and falls back to tomorrow's Fajr, and to12Hour formats the chosen
 * time. onCreate registers the channel, and onStartCommand posts the notification through
 * updateNotification and then starts tickRunnable on the main-looper handler; onDestroy raises the
 * destroyed flag and removes pending ticks.
 */
package com.bravovel.widget

import H.p_2
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.widget.render.PrayerInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ClockUpdateService : Service() {
    internal val handler = Handler(Looper.getMainLooper())
    private val channelId = "clock_widget_channel"
    @Volatile internal var destroyed = false

    // أوقات بصيغة H:mm أو HH:mm
    private val timePattern = Regex("^\\d{1,2}:\\d{2}$")

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Returns the first stored time that is not the placeholder "--:--": first the key built
         * from primaryKey, then the one from secondaryKey, both as prayerF_<targetId>_raw_<key>,
         * then legacyRawKey. A null key skips its lookup, and a missing legacy key yields "--:--".
         * Example: primaryKey "s1" and targetId "asr" read prayerF_asr_raw_s1.
         */
        private fun readPrayerTime(
            primaryKey: String?,
            prefs: android.content.SharedPreferences,
            secondaryKey: String?,
            targetId: String,
            legacyRawKey: String
        ): String {
            if (primaryKey != null) prefs.getString("prayerF_${targetId}_raw_$primaryKey", null)
                ?.let { if (it != "--:--") return it }
            if (secondaryKey != null) prefs.getString("prayerF_${targetId}_raw_$secondaryKey", null)
                ?.let { if (it != "--:--") return it }
            return prefs.getString(legacyRawKey, "--:--") ?: "--:--"
        }
    }

    /**
     * Returns time24 unchanged when global_use12h is off (it defaults to on), when the text fails
     * timePattern, or when parsing fails. Otherwise it reformats the time and swaps the AM/PM
     * markers for Arabic ones, so "16:05" becomes "04:05" with the PM marker.
     */
    private fun to12Hour(prefs: android.content.SharedPreferences, time24: String): String {
        if (!prefs.getBoolean("global_use12h", true)) return time24
        if (!timePattern.matches(time24.trim())) return time24
        return try {
            val inFormat = SimpleDateFormat("HH:mm", Locale.US)
            val outFormat = SimpleDateFormat("hh:mm a", Locale.US)
            val date = inFormat.parse(time24.trim()) ?: return time24
            outFormat.format(date)
                .replace("AM", "ص").replace("PM", "م")
        } catch (e: Exception) {
            time24
        }
    }

    /**
     * Picks the first of the six listed times, Sunrise included, that is strictly later than the
     * current minute of the day; a time equal to now is skipped, as are placeholder or malformed
     * entries. Example: at 13:05 (785 min) with Asr at 15:30 (930 min), diff 145 gives 2 hours 25
     * minutes.
     */
    private fun buildNextPrayer(prefs: android.content.SharedPreferences): PrayerInfo {
        val saveStyle = prefs.getString("prayerF_widgetStyle", null)
        val containerStyle = prefs.getString("prayerBar_widgetStyle", null)

        val prayerList = listOf(
            "الفجر"   to readPrayerTime(saveStyle, prefs, containerStyle, "fajr",    "fajr_raw"),
            "الشروق"  to readPrayerTime(saveStyle, prefs, containerStyle, "sunrise", "sunrise_raw"),
            "الظهر"   to readPrayerTime(saveStyle, prefs, containerStyle, "dhuhr",   "dhuhr_raw"),
            "العصر"   to readPrayerTime(saveStyle, prefs, containerStyle, "asr",     "asr_raw"),
            "المغرب"  to readPrayerTime(saveStyle, prefs, containerStyle, "maghrib", "maghrib_raw"),
            "العشاء"  to readPrayerTime(saveStyle, prefs, containerStyle, "isha",    "isha_raw")
        )
        val prayers = prayerList.toTypedArray()

        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        val cal = Calendar.getInstance()
        val nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

        for ((name, time) in prayers) {
            if (time == "--:--" || !timePattern.matches(time.trim())) continue
            val d = try { fmt.parse(time.trim()) } catch (_: Exception) { null } ?: continue
            val pc = Calendar.getInstance().apply { setTime(d) }
            val prayerMinutes = pc.get(Calendar.HOUR_OF_DAY) * 60 + pc.get(Calendar.MINUTE)
            val diff = prayerMinutes - nowMinutes
            if (diff > 0) {
                val h = diff / 60
                val m = diff % 60
                val r = if (h > 0) "${h}س ${m}د" else "${m}د"
                return PrayerInfo(name, to12Hour(prefs, time), r)
            }
        }
        // غداً: الفجر
        val f = readPrayerTime(saveStyle, prefs, containerStyle, "fajr", "fajr_raw")
        if (f != "--:--" && timePattern.matches(f.trim())) {
            val d = try { fmt.parse(f.trim()) } catch (_: Exception) { null }
                ?: return PrayerInfo("الفجر", f, "--")
            val pc = Calendar.getInstance().apply { setTime(d) }
            val prayerMinutes = pc.get(Calendar.HOUR_OF_DAY) * 60 + pc.get(Calendar.MINUTE)
            // After the last prayer the wait wraps past midnight: at 22:00 (1320 min) with Fajr at
            // 4:30 (270 min), (1440 - 1320) + 270 = 390, shown as 6 hours 30 minutes.
            val diff = (1440 - nowMinutes) + prayerMinutes
            val h = diff / 60
            val m = diff % 60
            val r = if (h > 0) "${h}س ${m}د" else "${m}د"
            return PrayerInfo("الفجر", to12Hour(prefs, f), r)
        }
        return PrayerInfo("الفجر", "--:--", "--")
    }

    /**
     * The per-second loop (WidgetTask kind 13): redraws the analog clocks and this notification,
     * then re-posts itself. The flag stops a post that is already queued from touching a
     * destroyed service.
     */
    private val tickRunnable = app.widget.WidgetTask(this, 13)

    /**
     * Rebuilds the notification on every call and passes it to startForeground under the fixed id
     * 101, so repeated calls replace the same notification. An exception from buildNextPrayer
     * falls back to the placeholder result, which gives the loading title and empty content text.
     */
    internal fun updateNotification() {
        val prefs = getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
        val prayerInfo = try { buildNextPrayer(prefs) } catch (_: Exception) { PrayerInfo("--", "--:--", "--") }
        val titleText: String = if (prayerInfo.time == "--:--") "جاري التحميل..." else "${prayerInfo.arabicName} - ${prayerInfo.time}"
        val contentText: String = if (prayerInfo.time == "--:--") "" else "المتبقي: ${prayerInfo.remaining}"
        val notification = p_2(this, channelId).apply {
            e = p_2.b(titleText)
            f = p_2.b(contentText)
            G.icon = R.mipmap.ic_launcher
            k = -1
            H_3 = true
            c(Notification.FLAG_ONGOING_EVENT, true)
        }.a()
        startForeground(101, notification)
    }

    /**
     * Creates the channel that updateNotification posts to, before any startForeground call.
     */
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            channelId, "Clock Widget", NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        updateNotification()
        // A repeated start restarts the loop instead of running a second one.
        handler.removeCallbacks(tickRunnable)
        handler.post(tickRunnable)
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        // The flag is raised before callbacks are removed. Each cleanup step is wrapped on its
        // own, so a failure is logged and super.onDestroy still runs.
        destroyed = true
        try { handler.removeCallbacks(tickRunnable) } catch (e: Throwable) { android.util.Log.e("ClockUpdateService", "فشل إزالة callbacks: ${e.message}", e) }
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Throwable) { android.util.Log.e("ClockUpdateService", "فشل stopForeground: ${e.message}", e) }
        super.onDestroy()
    }
}
