/*
 * Runs a foreground service that keeps one ongoing notification. The notification shows either the
 * next prayer with the time left, or, in auto mode, a prayer that began within a set number of
 * minutes with the time elapsed. Prayer times are read as HH:mm strings from the
 * HomeWidgetPreferences store, turned into minutes of the day by parseMinutes and compared with
 * the clock in computeNextPrayer, which yields a PrayerRow. That row goes to createNotification,
 * wrapped by buildSafeNotification's simpler fallbacks, and refreshNotification posts the result
 * under NOTIFICATION_ID, the same id given to startForeground. onCreate must create the channel
 * before starting in the foreground and then posts refreshTask on the main-looper handler;
 * onDestroy clears the companion state and removes that task.
 */
package com.bravovel.widget

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import app.widget.WidgetTask
import app.widget.render.NotificationHelper
import app.widget.render.PrayerRow
import app.widget.render.WidgetBitmaps
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.apache.tika.sax.b_2

/**
 * خدمة أمامية تعرض إشعار Now Bar للصلاة القادمة أو المنقضية حديثاً،
 * وتُحدَّث دورياً عبر Handler.
 */
class TestNowBarService : Service() {

    companion object {
        /**
         * Shared by startForeground and every notify call, so each refresh replaces the foreground
         * notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 992244937

        @Volatile
        var instance: TestNowBarService? = null   // مرجع للخدمة الجارية (أو null)

        var isRunning: Boolean = false

        var isActive = false                      // يُضبَط true عند التشغيل

        /**
         * Needs a one- or two-digit hour, a colon and exactly two minute digits across the whole
         * string: "9:05" and "21:30" match, while "--:--" and "9:5" do not, so placeholders are
         * rejected before any parsing.
         */
        val TIME_PATTERN = Regex("^\\d{1,2}:\\d{2}$")

        // يستدعي setShortCriticalText بالانعكاس إن وُجدت في Notification.Builder
        fun applyShortCriticalText(builder: Notification.Builder, text: String) {
            // Collects every public method with that name on the builder's runtime class; where
            // none exists the list is empty and the call does nothing.
            val methods: List<Method> = try {
                builder.javaClass.methods.filter { it.name == "setShortCriticalText" }
            } catch (_: Throwable) {
                emptyList()
            }
            // Tries each overload in turn: a failed invoke moves on to the next, and the first
            // successful invoke ends the loop, so the text is set at most once.
            for (method in methods) {
                try {
                    method.invoke(builder, text)
                } catch (_: Throwable) {
                    continue
                }
                break
            }
        }

        /**
         * Gives minutes since midnight, or null when the pattern or the parse fails; e.g. "13:45"
         * gives 13*60+45 = 825.
         */
        fun parseMinutes(s: String): Int? {
            if (!TIME_PATTERN.matches(s.trim())) return null
            try {
                val cal = Calendar.getInstance()
                val date = SimpleDateFormat("HH:mm", Locale.US).parse(s.trim())
                cal.time = date!!
                return cal[Calendar.HOUR_OF_DAY] * 60 + cal[Calendar.MINUTE]
            } catch (_: Throwable) { return null }
        }
    }

    /**
     * Listed in time-of-day order without sunrise (index 1), so auto mode only reports elapsed
     * time for these five; the first value is the index passed to getPrayerName.
     */
    private val prayers = listOf(
        Triple(0, "fajr", "fajr_raw"),
        Triple(2, "dhuhr", "dhuhr_raw"),
        Triple(3, "asr", "asr_raw"),
        Triple(4, "maghrib", "maghrib_raw"),
        Triple(5, "isha", "isha_raw")
    )

    /**
     * Includes sunrise; computeNextPrayer returns the first entry later than now, so it depends on
     * this ascending order.
     */
    private val prayerSchedule = listOf(
        Triple(0, "fajr", "fajr_raw"),
        Triple(1, "sunrise", "sunrise_raw"),
        Triple(2, "dhuhr", "dhuhr_raw"),
        Triple(3, "asr", "asr_raw"),
        Triple(4, "maghrib", "maghrib_raw"),
        Triple(5, "isha", "isha_raw")
    )

    // ─── بناء الإشعار ───

    private fun buildSafeNotification(row: PrayerRow): Notification {
        // Three tiers: the full styled notification, then a plain title and text taken from the
        // row, then a bare "Now Bar" title; every tier is ongoing and uses the same small icon.
        return try {
            createNotification(row)
        } catch (e: Throwable) {
            WidgetHelpers.logErrorWithThrowable("فشل بناء الإشعار: ", e.message, "NowBar", e)
            try {
                NotificationHelper.notificationBuilder(this)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle("${row.name} - ${row.time}")
                    .setContentText(row.remaining)
                    .setOngoing(true)
                    .build()
            } catch (_: Throwable) {
                NotificationHelper.notificationBuilder(this)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle("Now Bar")
                    .setOngoing(true)
                    .build()
            }
        }
    }

    private fun createNotification(row: PrayerRow): Notification {
        // A stored color that cannot be parsed falls back to Color.BLUE instead of failing the
        // whole build.
        val color = try {
            Color.parseColor(
                getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
                    .getString("nowbar_color", "#1d048c") ?: "#1d048c"
            )
        } catch (_: Throwable) {
            Color.BLUE
        }
        val showPrayerName = getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
            .getBoolean("nowbar_show_prayer_name", true)
        val timeMode = getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
            .getString("nowbar_time_mode", "both") ?: "both"

        val prayerName = row.name
        val prayerTime = row.time
        // isPast chooses the elapsed label over the remaining one; both labels are stored strings
        // with Arabic defaults.
        val timeLabel = if (row.isPast)
            applicationContext.getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
                .getString("str_nowbar_elapsed", "مضى") ?: "مضى"
        else
            applicationContext.getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
                .getString("str_nowbar_remaining", "المتبقي") ?: "المتبقي"
        val remainingText = "$timeLabel: ${row.remaining}"

        // Any mode other than the two named ones, including the default "both", joins the time and
        // the remaining text with a middle dot, as in "<time> · <label>: <remaining>".
        val mainText = when (timeMode) {
            "prayer_time_only" -> prayerTime
            "remaining_only" -> remainingText
            else -> "$prayerTime · $remainingText"
        }

        // النص المختصر للشريط: اسم الصلاة (اختياري) مع النص حسب وضع العرض
        val contentLine = if (showPrayerName) "$prayerName $mainText" else mainText

        // The title and expanded text ignore timeMode and showPrayerName; those two settings only
        // shape contentLine, which is used below as the short critical text.
        val builder = NotificationHelper.notificationBuilder(this)
            .setPriority(Notification.PRIORITY_LOW)
            .setSmallIcon(R.drawable.ic_notif)
            // العنوان: اسم الصلاة + وقتها
            .setContentTitle("$prayerName · $prayerTime")
            // النص تحت العنوان: المتبقي/مضى
            .setContentText(remainingText)
            .setOngoing(true)
            .setColor(color)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setStyle(Notification.BigTextStyle().bigText(remainingText))

        // Promoted-ongoing features are only tried on API 36 and above, and only when the manager
        // reports that promoted notifications may be posted.
        if (Build.VERSION.SDK_INT >= 36) {
            try {
                val notificationManager = getSystemService(NotificationManager::class.java)
                // The direct call comes first; if it throws, the method is looked up by
                // reflection, and any failure or non-Boolean result counts as not allowed.
                val canPost = try {
                    notificationManager.canPostPromotedNotifications()
                } catch (_: Throwable) {
                    try {
                        val method = WidgetBitmaps.findMethod(notificationManager.javaClass, "canPostPromotedNotifications")
                        (method?.invoke(notificationManager) as? Boolean) ?: false
                    } catch (_: Throwable) {
                        false
                    }
                }
                if (canPost) {
                    applyShortCriticalText(builder, contentLine)
                    try {
                        // Looks for setPromotedOngoing and then setRequestPromotedOngoing,
                        // invoking whichever is found with true; if neither is found nothing
                        // happens.
                        var method = WidgetBitmaps.findMethod(builder.javaClass, "setPromotedOngoing")
                        if (method == null) method = WidgetBitmaps.findMethod(builder.javaClass, "setRequestPromotedOngoing")
                        method?.invoke(builder, true)
                    } catch (e: Throwable) {
                        Log.e("NowBar", "فشل setPromotedOngoing: ${e.message}", e)
                    }
                }
            } catch (e: Throwable) {
                WidgetHelpers.logErrorWithThrowable("فشل applyPromotedOngoing: ", e.message, "NowBar", e)
            }
        }

        return builder.build()
    }

    private fun createChannel() {
        // Notification channels exist only from API 26, so below that no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val notificationManager = getSystemService(NotificationManager::class.java)
                // A failure while deleting the old channel is ignored so the new channel is still
                // created.
                try { NotificationHelper.deleteOldChannel(notificationManager) } catch (_: Throwable) {}
                b_2.l()
                val channel = NotificationHelper.newChannel()
                NotificationHelper.setChannelDescription(channel)
                b_2.m(channel)
                b_2.D(channel)
                b_2.y(channel)
                // Sound and vibration are turned off before createNotificationChannel, since the
                // system keeps those channel settings once the channel is registered.
                NotificationHelper.disableChannelVibration(channel)
                NotificationHelper.disableChannelSound(channel)
                notificationManager.createNotificationChannel(channel)
            } catch (e: Throwable) {
                WidgetHelpers.logErrorWithThrowable("فشل إنشاء channel: ", e.message, "NowBar", e)
            }
        }
    }

    // ─── مساعد تحويل الوقت ───

    private fun to12HourFormat(time24: String): String {
        // 12-hour display is the default when the preference is unset.
        val use12h = getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
            .getBoolean("global_use12h", true)
        if (!use12h) return time24
        // The input comes back unchanged when 12-hour display is off, when the text is not HH:mm
        // (such as "--:--"), or on any parse error.
        if (!TIME_PATTERN.matches(time24.trim())) return time24
        return try {
            val date = SimpleDateFormat("HH:mm", Locale.US).parse(time24.trim()) ?: return time24
            val cal = Calendar.getInstance()
            cal.time = date
            // Calendar.HOUR runs from 0 to 11, so midnight and noon both give 0 and are shown as
            // 12: "00:30" becomes "12:30" with the AM label and "13:05" becomes "1:05" with the PM
            // label.
            val hour = cal[Calendar.HOUR]
            val minute = cal[Calendar.MINUTE]
            val ampm = if (cal[Calendar.AM_PM] == Calendar.PM)
                            WidgetHelper.getPmLabel(applicationContext)
                       else
                            WidgetHelper.getAmLabel(applicationContext)
            Log.d("WidgetTest", "lang=${WidgetHelper.getPrefString(applicationContext, "app_language", "ar")}")
            Log.d("WidgetTest", "am=${WidgetHelper.getAmLabel(applicationContext)}")
            Log.d("WidgetTest", "pm=${WidgetHelper.getPmLabel(applicationContext)}")
            val h12 = when {
                hour == 0 -> 12
                else -> hour
            }
            // Locale.US keeps Western digits whatever the device locale is.
            String.format(Locale.US, "%d:%02d %s", h12, minute, ampm)
        } catch (_: Throwable) { time24 }
    }

    // ─── حساب الصلاة التالية ───

    private fun computeNextPrayer(): PrayerRow {
        val prefs = getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
        // Auto mode is off by default, and its window defaults to 10 minutes.
        val autoMode = prefs.getBoolean("nowbar_auto_mode", false)
        val autoMinutes = prefs.getInt("nowbar_auto_minutes", 10)

        if (autoMode) {
            val context = applicationContext
            val cal = Calendar.getInstance()
            val nowMinutes = cal[Calendar.HOUR_OF_DAY] * 60 + cal[Calendar.MINUTE]
            var bestPrayer: Triple<Int, String, String>? = null
            var minPast = Int.MAX_VALUE
            // Picks the prayer that began most recently inside the window, where diff must be in 0
            // until autoMinutes. With a 10-minute window at 12:35 (755), a dhuhr at 12:30 (750)
            // gives 5 and qualifies, but one at 12:25 gives 10 and does not. Unreadable times are
            // skipped.
            for (p in prayers) {
                val pMin = parseMinutes(getPrayerTime(p.second, p.third)) ?: continue
                val diff = nowMinutes - pMin
                if (diff in 0 until autoMinutes && diff < minPast) {
                    minPast = diff
                    bestPrayer = p
                }
            }
            // The elapsed minutes are split into hours and minutes, and isPast = true makes
            // createNotification use the elapsed label.
            if (bestPrayer != null) {
                return PrayerRow(
                    WidgetHelper.getPrayerName(context, bestPrayer.first),
                    to12HourFormat(getPrayerTime(bestPrayer.second, bestPrayer.third)),
                    WidgetHelper.formatHoursMinutes(context, minPast / 60, minPast % 60),
                    bestPrayer.first,
                    isPast = true
                )
            }
            // لا توجد صلاة داخل النافذة → يحسب الصلاة القادمة أدناه
        }

        // Reached when auto mode is off or when no prayer falls inside the window.
        val context = applicationContext
        val cal = Calendar.getInstance()
        val nowMinutes = cal[Calendar.HOUR_OF_DAY] * 60 + cal[Calendar.MINUTE]

        // Returns the first entry strictly later than now. At 13:00 (780), a dhuhr at 12:30 gives
        // -30 and is skipped, and an asr at 15:45 (945) gives 165, passed on as 2 hours and 45
        // minutes. A time equal to the current minute gives 0 and is passed over.
        for (p in prayerSchedule) {
            val tRaw = getPrayerTime(p.second, p.third)
            val minutes = parseMinutes(tRaw) ?: continue
            val diff = minutes - nowMinutes
            if (diff > 0) {
                return PrayerRow(
                    WidgetHelper.getPrayerName(context, p.first),
                    to12HourFormat(tRaw),
                    WidgetHelper.formatHoursMinutes(context, diff / 60, diff % 60),
                    p.first,
                    isPast = false
                )
            }
        }

        // Reached after the last time of the day, so it counts to tomorrow's fajr: at 22:00 (1320)
        // with fajr at 05:00 (300), 1440 - 1320 + 300 = 420 minutes, which is 7 hours. An
        // unreadable fajr leaves remaining at 0, shown as "--".
        val fajrRaw = getPrayerTime("fajr", "fajr_raw")
        val fajrMinutes = parseMinutes(fajrRaw)
        val remaining = if (fajrMinutes != null) (1440 - nowMinutes + fajrMinutes) else 0
        return PrayerRow(
            WidgetHelper.getPrayerName(context, 0),
            to12HourFormat(fajrRaw),
            if (remaining > 0) WidgetHelper.formatHoursMinutes(context, remaining / 60, remaining % 60) else "--",
            0,
            isPast = false
        )
    }

    /**
     * Looks first at the raw key, then at the key built from the prayerF style value, then at the
     * key built from the prayerBar style value; a stored "--:--" counts as absent and the search
     * goes on.
     */
    private fun getPrayerTime(prayerKey: String, rawKey: String): String {
        val prefs = getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE)
        val widgetF = prefs.getString("prayerF_widgetStyle", null)
        val widgetBar = prefs.getString("prayerBar_widgetStyle", null)
        val free = prefs.getString(rawKey, null)
        if (free != null) {
            val v = if (free == "--:--") null else free
            if (v != null) return v
        }
        if (widgetF != null) {
            val byStyleF = prefs.getString("prayerF_${prayerKey}_raw_$widgetF", null)
            if (byStyleF != null) {
                val v = if (byStyleF == "--:--") null else byStyleF
                if (v != null) return v
            }
        }
        if (widgetBar != null) {
            val byStyleBar = prefs.getString("prayerF_${prayerKey}_raw_$widgetBar", null)
            if (byStyleBar != null) {
                val v = if (byStyleBar == "--:--") null else byStyleBar
                if (v != null) return v
            }
        }
        // This placeholder fails TIME_PATTERN, so parseMinutes returns null and callers skip the
        // prayer.
        return "--:--"
    }

    /**
     * نسخة محمية من computeNextPrayer: تلتقط أي استثناء وتُعيد صفاً افتراضياً
     * بدل أن ينهار التطبيق.
     */
    private fun computeNextPrayerSafely(): PrayerRow {
        return try {
            computeNextPrayer()
        } catch (e: Throwable) {
            Log.e("NowBar", "فشل حساب الصلاة: ${e.message}", e)
            PrayerRow("--", "--:--", "--", 0, isPast = false)
        }
    }

    // ─── تحديث الإشعار ───

    internal fun refreshNotification() {
        try {
            // Computing and building each have their own fallback; this outer catch covers the
            // service lookup and notify.
            val row = computeNextPrayerSafely()
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(NOTIFICATION_ID, buildSafeNotification(row))
        } catch (e: Throwable) {
            WidgetHelpers.logErrorWithThrowable("فشل تحديث الإشعار: ", e.message, "NowBar", e)
        }
    }

    /**
     * Built on the main looper, so posted tasks run on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    @Volatile var destroyed = false

    /**
     * Posted once in onCreate and removed in onDestroy; removeCallbacks needs this same instance
     * to find the pending post.
     */
    private val refreshTask: Runnable = WidgetTask(this, 16)

    // ─── دورة حياة الخدمة ───

    override fun onCreate() {
        super.onCreate()
        // Flags and instance are set before any work; the catch below resets all three if startup
        // fails.
        isActive = true
        instance = this
        try {
            // On API 26 and above the channel must exist before startForeground posts the first
            // notification.
            createChannel()
            startForeground(NOTIFICATION_ID, buildSafeNotification(computeNextPrayerSafely()))
            handler.post(refreshTask)
        } catch (e: Throwable) {
            WidgetHelpers.logErrorWithThrowable("فشل onCreate: ", e.message, "NowBar", e)
            isActive = false
            isRunning = false
            instance = null
            try { stopSelf() } catch (_: Throwable) {}
        }
    }

    override fun onDestroy() {
        destroyed = true
        isActive = false
        isRunning = false
        instance = null
        // Removing refreshTask cancels any pending run after the service is gone.
        try { handler.removeCallbacks(refreshTask) } catch (_: Throwable) {}
        // STOP_FOREGROUND_REMOVE also takes the notification off the screen.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        super.onDestroy()
    }

    /**
     * يحدّث الإشعار عند وصول طلب NOWBAR_REFRESH، ويعيد START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Any other intent, including a null one, skips the refresh and only returns
            // START_STICKY.
            if (intent?.action == "com.example.widget.NOWBAR_REFRESH") {
                refreshNotification()
            }
        } catch (e: Throwable) {
            WidgetHelpers.logErrorWithThrowable("فشل onStartCommand: ", e.message, "NowBar", e)
        }
        return START_STICKY
    }

    /** لا تدعم الخدمة الربط (bind). */
    override fun onBind(intent: Intent?): IBinder? = null
}
