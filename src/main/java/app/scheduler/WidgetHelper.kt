package app.scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import app.calendar.WidgetRefreshTaskA
import app.calendar.WidgetRefreshTaskB
import app.calendar.WidgetRefreshTaskC
import app.calendar.WidgetUpdateTask
import app.calendar.WidgetUtils
import com.bravovel.widget.MainActivity
import com.bravovel.widget.UpdateReceiver
import java.util.Calendar

/**
 * Schedules the widget updates and runs the updaters on each cadence.
 *
 * Three self-rescheduling alarms drive [UpdateReceiver]: every second (request code 9997, action
 * WIDGET_UPDATE_SECOND), every minute (9999, WIDGET_UPDATE_MINUTE) and at each local midnight
 * (9998, WIDGET_UPDATE_DATE); the "stop" channel call cancels them with the same values. Nothing
 * is scheduled while background updates are switched off ("bg_service_enabled" false).
 *
 * Each cadence runs the codes of WidgetRefreshTaskA/B/C and WidgetUpdateTask whose widgets need
 * it: clocks that can show seconds (and second countdowns) every second, minute clocks, prayer
 * countdowns and live data every minute, dates, months and daily texts once a day. The else
 * branch of each task is run with the first code past its table (29 for A, B and the update
 * task, 3 for C).
 */
object WidgetHelper {
    private const val SECOND_REQUEST = 9997
    private const val MINUTE_REQUEST = 9999
    private const val DATE_REQUEST = 9998
    private const val ACTION_SECOND = "WIDGET_UPDATE_SECOND"
    private const val ACTION_MINUTE = "WIDGET_UPDATE_MINUTE"
    private const val ACTION_DATE = "WIDGET_UPDATE_DATE"

    // Clocks with a seconds option: DayClock, GlassClockFull, PhotoClock, SplitClock,
    // ClockVertical, DayTime / GlassTimeArabic, GlassClassic / AnalogClock, ClockShadow,
    // PetalClock / WeatherClock, PrayerGridr (h:m:s countdown), PrayerWidget (seconds
    // countdown), LiquidGlass.
    private val SECOND_A = intArrayOf(3, 19, 20, 21, 22, 23)
    private val SECOND_B = intArrayOf(6, 28)
    private val SECOND_C = intArrayOf(1, 2, 3)
    private val SECOND_U = intArrayOf(3, 9, 12, 22)

    // Prayer countdowns, minute clocks, football, battery and system info, the hourly
    // rotating texts and the forecast with hours.
    private val MINUTE_A = intArrayOf(0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 16, 25)
    private val MINUTE_B = intArrayOf(13, 17, 20, 21)
    private val MINUTE_C = intArrayOf()
    private val MINUTE_U = intArrayOf(0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27, 28, 29)

    // Dates, months, week days, day-based weather and the daily texts. Codes that repeat a
    // widget already refreshed on a faster cadence (B9 DateLine, B16 QuranVerse, B22 BatteryDual)
    // run here once a day.
    private val DAILY_A = intArrayOf(1, 12, 13, 17, 18, 24, 26, 27, 28, 29)
    private val DAILY_B = intArrayOf(0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 14, 15, 16, 18, 19, 22, 23, 24, 25, 26, 27, 29)
    private val DAILY_C = intArrayOf(0)
    private val DAILY_U = intArrayOf()

    private fun runCodes(context: Context, a: IntArray, b: IntArray, c: IntArray, u: IntArray) {
        for (code in a) WidgetRefreshTaskA(context, code).invoke()
        for (code in b) WidgetRefreshTaskB(context, code).invoke()
        for (code in c) WidgetRefreshTaskC(context, code).invoke()
        for (code in u) WidgetUpdateTask(context, code).invoke()
    }

    /** Redraws the widgets that change every second. */
    @JvmStatic
    fun runEverySecondUpdaters(context: Context) = runCodes(context, SECOND_A, SECOND_B, SECOND_C, SECOND_U)

    /** Redraws the widgets that change every minute. */
    @JvmStatic
    fun runEveryMinuteUpdaters(context: Context) = runCodes(context, MINUTE_A, MINUTE_B, MINUTE_C, MINUTE_U)

    /** Redraws the widgets that change once a day. */
    @JvmStatic
    fun runDailyUpdaters(context: Context) = runCodes(context, DAILY_A, DAILY_B, DAILY_C, DAILY_U)

    /** Redraws every widget once, whatever its cadence. */
    @JvmStatic
    fun refreshWidgets(context: Context) {
        runEverySecondUpdaters(context)
        runEveryMinuteUpdaters(context)
        runDailyUpdaters(context)
    }

    /** Arms the second, minute and date alarms (while background updates are on). */
    @JvmStatic
    fun scheduleAllUpdates(context: Context) {
        scheduleSecondUpdate(context)
        scheduleMinuteUpdate(context)
        scheduleDateUpdate(context)
    }

    /** Same as [scheduleAllUpdates], as some widgets' onEnabled call it. */
    @JvmStatic
    fun scheduleUpdates(context: Context) = scheduleAllUpdates(context)

    /** Same as [scheduleAllUpdates]. */
    @JvmStatic
    fun schedule(context: Context) = scheduleAllUpdates(context)

    /** Same as [scheduleAllUpdates]: the background updates are these alarms. */
    @JvmStatic
    fun startBackgroundService(context: Context) = scheduleAllUpdates(context)

    /** Arms the alarm for the start of the next second. */
    @JvmStatic
    fun scheduleSecondUpdate(context: Context) {
        val now = System.currentTimeMillis()
        scheduleAt(context, SECOND_REQUEST, ACTION_SECOND, now - now % 1000L + 1000L)
    }

    /** Arms the alarm for the start of the next minute. */
    @JvmStatic
    fun scheduleMinuteUpdate(context: Context) {
        val next = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.MINUTE, 1)
        }
        scheduleAt(context, MINUTE_REQUEST, ACTION_MINUTE, next.timeInMillis)
    }

    /** Arms the alarm for the next local midnight. */
    @JvmStatic
    fun scheduleDateUpdate(context: Context) {
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_MONTH, 1)
        }
        scheduleAt(context, DATE_REQUEST, ACTION_DATE, next.timeInMillis)
    }

    /** Same as [scheduleSecondUpdate]. */
    @JvmStatic
    fun scheduleSecondUpdates(context: Context) = scheduleSecondUpdate(context)

    /** Same as [scheduleMinuteUpdate]. */
    @JvmStatic
    fun scheduleMinuteUpdates(context: Context) = scheduleMinuteUpdate(context)

    /** Same as [scheduleDateUpdate]. */
    @JvmStatic
    fun scheduleDateUpdates(context: Context) = scheduleDateUpdate(context)

    /**
     * Sets a one-shot alarm that broadcasts [action] to UpdateReceiver at [triggerAt]. The
     * PendingIntent is built exactly as the "stop" call builds it to cancel. Without the
     * exact-alarm permission the alarm is inexact. RTC alarms wait for the device to wake.
     */
    private fun scheduleAt(context: Context, requestCode: Int, action: String, triggerAt: Long) {
        if (!WidgetUtils.isBackgroundServiceEnabled(context)) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, UpdateReceiver::class.java).apply { this.action = action }
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExact(AlarmManager.RTC, triggerAt, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC, triggerAt, pendingIntent)
        }
    }

    /** Makes a tap on the widget's root (android.R.id.background) open the app. */
    @JvmStatic
    fun setUniversalClickAction(context: Context, views: RemoteViews) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(android.R.id.background, pendingIntent)
    }

    /** A string setting that the Flutter side saved in "HomeWidgetPreferences". */
    @JvmStatic
    fun getPrefString(context: Context, key: String, default: String): String =
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).getString(key, default) ?: default

    private fun isArabic(context: Context) = getPrefString(context, "app_language", "ar") == "ar"

    private val ARABIC_PRAYERS = arrayOf("الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء")
    private val ENGLISH_PRAYERS = arrayOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha")

    /**
     * The name of prayer [index] (0 Fajr, 1 Sunrise, 2 Dhuhr, 3 Asr, 4 Maghrib, 5 Isha) in the
     * app's language ("app_language": Arabic for "ar", the default, else English).
     */
    @JvmStatic
    fun getPrayerName(context: Context, index: Int): String {
        val names = if (isArabic(context)) ARABIC_PRAYERS else ENGLISH_PRAYERS
        return names.getOrElse(index) { names[0] }
    }

    /** The before-noon marker in the app's language. */
    @JvmStatic
    fun getAmLabel(context: Context): String = if (isArabic(context)) "ص" else "AM"

    /** The after-noon marker in the app's language. */
    @JvmStatic
    fun getPmLabel(context: Context): String = if (isArabic(context)) "م" else "PM"

    /**
     * A duration as hours and minutes in the app's language, the hours left out when 0: "2س 5د"
     * or "45د" in Arabic, "2h 5m" or "45m" in English.
     */
    @JvmStatic
    fun formatHoursMinutes(context: Context, hours: Int, minutes: Int): String {
        val (h, m) = if (isArabic(context)) "س" to "د" else "h" to "m"
        return if (hours > 0) "$hours$h $minutes$m" else "$minutes$m"
    }
}
