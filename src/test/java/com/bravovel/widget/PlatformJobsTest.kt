/*
 * Robolectric tests for the background jobs behind the widgets: update and boot receivers,
 * WorkManager workers, foreground services, alarm-driven Now Bar scheduling, the match
 * notification and the live wallpaper. Each test triggers a job the way the platform would and
 * then reads the results back from Robolectric's shadows, namely scheduled alarms, started or
 * stopped services, posted notifications and the image views a widget shows. Shared preferences
 * carry the input, for example prayer times written as HH:mm strings and the bg_service_enabled
 * switch. Tests that compare clock times first move the default time zone so that it is noon now,
 * and restoreZone puts the saved zone back after each test.
 */
package com.bravovel.widget

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.SurfaceHolder
import android.widget.RemoteViews
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.WidgetHost

@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    private val ctx: Context = WidgetHost.context
    private val prefs = WidgetHost.prefs()
    private val am = ctx.getSystemService(AlarmManager::class.java)
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    /**
     * Saved before any test changes the default zone, so restoreZone can put it back.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** A time zone in which it is 12:00:00 now. */
    private fun atNoon() =
        TimeZone.setDefault(SimpleTimeZone((43_200_000L - System.currentTimeMillis() % 86_400_000L).toInt(), "noon"))

    /**
     * Maps each scheduled alarm's intent action to its trigger time; if two alarms share an
     * action, only the last one is kept.
     */
    private fun alarms() = shadowOf(am).scheduledAlarms.associate { shadowOf(it.operation).savedIntent.action!! to it.triggerAtTime }

    /**
     * Cancels every scheduled alarm through its PendingIntent, so later checks see only the alarms
     * the job under test arms.
     */
    private fun clearAlarms() = shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation) }

    /** Replaces what widget [id] shows with an empty layout, so that a redraw can be seen. */
    private fun blank(id: Int) = AppWidgetManager.getInstance(ctx).updateAppWidget(id, RemoteViews(ctx.packageName, R.layout.widget_monthname))

    /**
     * Names of the image views the widget shows now; blank empties this set, so finding a name
     * again proves a redraw.
     */
    private fun shown(id: Int) = WidgetHost.images(WidgetHost.view(id)).keys

    /**
     * Both helpers use a non-null assertion, so a missing notification fails the test with an
     * exception.
     */
    private fun title(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun text(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Saves Dhuhr [minutes] from now (two hours by default) for the Now Bar's auto mode and returns that minute. */
    private fun nowBarAuto(minutes: Int = 120): Long {
        // Rounds down to the whole minute: minutes 120 at 09:14:37 gives 11:14:00.000.
        val t = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // The time is stored zero-padded, for example "11:14", because the receivers read prayer
        // times in that form.
        prefs.edit().putBoolean("nowbar_auto_mode", true).putString("dhuhr_raw", "%02d:%02d".format(t[Calendar.HOUR_OF_DAY], t[Calendar.MINUTE])).commit()
        return t.timeInMillis
    }

    /**
     * Each cadence names the alarm action, a provider that redraws at that rate, and an image view
     * that proves the redraw.
     */
    private val cadences = listOf(
        Triple("WIDGET_UPDATE_SECOND", AnalogClockWidgetProvider::class.java, "clock_hands_container"),
        Triple("WIDGET_UPDATE_MINUTE", DigitalClockWidgetProvider::class.java, "clockText"),
        Triple("WIDGET_UPDATE_DATE", WeekDayImageWidgetProvider::class.java, "widget_image"),
    )

    @Test
    fun updateReceiverRunsEachCadenceAndArmsItsNextTick() {
        for ((action, provider, image) in cadences) {
            val id = WidgetHost.place(provider)
            blank(id)
            clearAlarms()
            // Reading the time before and after delivery bounds where the next tick may fall.
            val now = System.currentTimeMillis()
            WidgetHost.deliver(UpdateReceiver::class.java, Intent(action))
            val after = System.currentTimeMillis()
            assertTrue(action, image in shown(id))
            // Exactly one alarm must be armed, and only for the cadence that was just run.
            assertEquals(setOf(action), alarms().keys)
            val next = alarms().getValue(action)
            val at = Calendar.getInstance().apply { timeInMillis = next }
            // The next tick must fall after now and on the cadence's boundary: a whole second
            // within a second, second 0 within a minute, or local midnight within a day.
            when (action) {
                "WIDGET_UPDATE_SECOND" -> assertTrue(next % 1000 == 0L && next in now + 1..after + 1000)
                "WIDGET_UPDATE_MINUTE" -> assertTrue(at[Calendar.SECOND] == 0 && next in now + 1..after + 60_000)
                else -> assertTrue(at[Calendar.HOUR_OF_DAY] == 0 && at[Calendar.MINUTE] == 0 && next in now + 1..now + 86_400_000)
            }
            // The armed alarm must come back to UpdateReceiver itself, which keeps the cycle
            // going.
            assertEquals(UpdateReceiver::class.java.name, shadowOf(shadowOf(am).scheduledAlarms[0].operation).savedIntent.component!!.className)
        }
    }

    /**
     * Places one widget per cadence, blanks them, runs the job, then requires every widget to be
     * redrawn and all three cadence alarms to be armed.
     */
    private fun redrawsAllAndArmsAll(run: () -> Unit) {
        val ids = cadences.map { WidgetHost.place(it.second).also(::blank) }
        clearAlarms()
        run()
        cadences.forEachIndexed { i, c -> assertTrue(c.third in shown(ids[i])) }
        assertEquals(cadences.map { it.first }.toSet(), alarms().keys)
    }

    @Test
    fun bootRedrawsEveryCadenceAndArmsAllUnlessBackgroundUpdatesAreOff() {
        redrawsAllAndArmsAll { WidgetHost.deliver(UpdateReceiver::class.java, Intent(Intent.ACTION_BOOT_COMPLETED)) }

        clearAlarms()
        // With background updates off, a minute tick arms no alarm, so the cycle stops.
        ctx.getSharedPreferences("widget_bg_prefs", Context.MODE_PRIVATE).edit().putBoolean("bg_service_enabled", false).commit()
        WidgetHost.deliver(UpdateReceiver::class.java, Intent("WIDGET_UPDATE_MINUTE"))
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun bootReceiverSchedulesPrayerWorkTheNowBarAlarmsAndTheClockService() {
        // Dhuhr two hours ahead lies outside the Now Bar window, so boot should arm a show alarm
        // instead of starting the bar.
        val dhuhr = nowBarAuto()
        val app = shadowOf(ctx as Application)
        WidgetHost.deliver(BootReceiver::class.java, Intent(Intent.ACTION_BOOT_COMPLETED))
        val work = WorkManager.getInstance(ctx).uniquePeriodicWork.getValue("prayer_update_work")
        assertEquals(PrayerUpdateWorker::class.java, work.workerClass)
        // The periodic prayer work repeats every 4 hours and runs only on a connected network.
        assertEquals(4 * 3_600_000L, work.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // The show alarm fires 10 minutes (600000 ms) before Dhuhr.
        assertEquals(dhuhr - 600_000L, alarms()["com.sample.widget.NOWBAR_AUTO_SHOW"])
        assertEquals(ClockUpdateService::class.java.name, app.nextStartedService.component!!.className)

        ctx.getSharedPreferences("widget_bg_prefs", Context.MODE_PRIVATE).edit().putBoolean("bg_service_enabled", false).commit()
        WidgetHost.deliver(BootReceiver::class.java, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With background updates off, boot starts no service.
        assertEquals(null, app.nextStartedService)
    }

    @Test
    fun nowBarAutoModeShowsAtOnceInsideAWindow() {
        // atNoon sets the zone offset to noon minus the current UTC time of day: at 09:00 UTC that
        // is +3 hours, at 15:00 UTC it is -3 hours, and local time is 12:00 either way. A Dhuhr 3
        // minutes later at 12:03 then stays within the same day.
        atNoon()
        val dhuhr = nowBarAuto(3)
        val app = shadowOf(ctx as Application)
        WidgetHost.deliver(BootReceiver::class.java, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Dhuhr is 3 minutes away, inside the 10-minute window, so boot starts the Now Bar service
        // at once.
        assertEquals(TestNowBarService::class.java.name, app.nextStartedService.component!!.className)
        assertEquals(dhuhr + 600_000L, alarms()["com.sample.widget.NOWBAR_AUTO_HIDE"])
        // Since today's show time has passed, the next show is tomorrow's Dhuhr minus 10 minutes.
        assertEquals(dhuhr + 86_400_000L - 600_000L, alarms()["com.sample.widget.NOWBAR_AUTO_SHOW"])
    }

    @Test
    fun nowBarAlarmsShowHideAndRescheduleAroundThePrayers() {
        val dhuhr = nowBarAuto()
        val app = shadowOf(ctx as Application)
        WidgetHost.deliver(NowBarAlarmReceiver::class.java, Intent("com.sample.widget.NOWBAR_AUTO_SHOW"))
        assertEquals(TestNowBarService::class.java.name, app.nextStartedService.component!!.className)
        // The show alarm starts the service without writing the nowBarEnabled switch.
        assertFalse(prefs.contains("nowBarEnabled"))
        // The reschedule alarm is expected at 00:01:00 tomorrow.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(
            mapOf(
                "com.sample.widget.NOWBAR_AUTO_SHOW" to dhuhr - 600_000L,
                "com.sample.widget.NOWBAR_AUTO_HIDE" to dhuhr + 600_000L,
                "com.sample.widget.NOWBAR_RESCHEDULE" to tomorrow.timeInMillis,
            ),
            alarms()
        )

        clearAlarms()
        WidgetHost.deliver(NowBarAlarmReceiver::class.java, Intent("com.sample.widget.NOWBAR_AUTO_HIDE"))
        assertEquals(TestNowBarService::class.java.name, app.nextStoppedService.component!!.className)
        // The hide alarm stops the service and saves nowBarEnabled as false; the default true in
        // this read shows that the value was written.
        assertFalse(prefs.getBoolean("nowBarEnabled", true))
        // Hiding arms the show, hide and reschedule alarms again.
        assertEquals(3, alarms().size)

        prefs.edit().putBoolean("nowbar_auto_mode", false).commit()
        WidgetHost.deliver(NowBarAlarmReceiver::class.java, Intent("com.sample.widget.NOWBAR_RESCHEDULE"))
        // With auto mode off, the reschedule alarm arms nothing.
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun dateChangeRedrawsThePlacedDateWidgetsOnly() {
        val sent = ArrayList<Intent>()
        // Captures broadcasts instead of sending them, so the test sees each update the receiver
        // asks for.
        val sender = object : ContextWrapper(ctx) {
            override fun sendBroadcast(intent: Intent) { sent.add(intent) }
        }
        DateChangeReceiver().onReceive(sender, Intent(Intent.ACTION_DATE_CHANGED))
        // With no date widget placed, a date change sends nothing.
        assertTrue(sent.isEmpty())
        val id = WidgetHost.place(DateWidgetProvider::class.java)
        blank(id)
        DateChangeReceiver().onReceive(sender, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        // A time zone change must send a single update, aimed at the placed DateWidgetProvider.
        val update = sent.single()
        assertEquals(DateWidgetProvider::class.java.name, update.component!!.className)
        WidgetHost.deliver(DateWidgetProvider::class.java, update)
        assertTrue("img_day_name" in shown(id))
    }

    @Test
    fun widgetUpdateWorkerRedrawsAllWidgetsAndArmsTheAlarms() {
        redrawsAllAndArmsAll {
            // The worker is run directly, and its result must be Success.
            assertEquals("Success", WorkManager.getInstance(ctx).run(OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java).build()).toString())
        }
    }

    @Test
    fun clockUpdateServiceShowsTheNextPrayerAndTicksTheAnalogClocks() {
        atNoon()
        prefs.edit().putString("fajr_raw", "04:30").putString("dhuhr_raw", "12:30").commit()
        val id = WidgetHost.place(AnalogClockWidgetProvider::class.java)
        blank(id)
        val controller = Robolectric.buildService(ClockUpdateService::class.java).create().startCommand(0, 1)
        val n = shadowOf(controller.get()).lastForegroundNotification
        // At noon, with Fajr at 04:30 and Dhuhr at 12:30, the next prayer is Dhuhr, with 30
        // minutes left.
        assertEquals("الظهر - 12:30 م", title(n))
        assertEquals("المتبقي: 30د", text(n))
        // Running the main looper lets the service's posted tick redraw the analog clock.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("clock_hands_container" in shown(id))

        controller.destroy()
        blank(id)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After destroy, three seconds pass with no redraw, so the ticking must stop with the
        // service.
        assertFalse("clock_hands_container" in shown(id))
    }

    @Test
    fun dayClockSyncStartsWithThePlacedWidgetRedrawsAndArmsItsNextMinuteThenStops() {
        val id = WidgetHost.place(DayClockWidgetProvider::class.java)
        // Placing the widget alone starts DayClockSyncService.
        val started = shadowOf(ctx as Application).nextStartedService
        assertEquals(DayClockSyncService::class.java.name, started.component!!.className)
        blank(id)
        clearAlarms()
        val service = Robolectric.buildService(DayClockSyncService::class.java, started).create().startCommand(0, 1).get()
        // The service runs in the foreground with notification id 1002.
        assertEquals(1002, shadowOf(service).lastForegroundNotificationId)
        assertTrue("dl_txt_time_bitmap" in shown(id))
        val alarm = shadowOf(am).scheduledAlarms.single()
        // The next run is armed 100 to 300 ms past a minute boundary.
        assertTrue(alarm.triggerAtTime % 60_000L in 100L..300L)
        assertEquals(DayClockSyncService::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // After one pass the service stops itself and leaves the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).isForegroundStopped)
    }

    @Test
    fun nowBarNotifiesTheNextPrayerFromTheSavedTimes() {
        atNoon()
        prefs.edit().putBoolean("prayer_manualMode_default", true).commit()
        // In manual mode the worker saves the prayer times the Now Bar reads; from noon the next
        // prayer is Asr at 3:30 PM, 3 hours 30 minutes away.
        WorkManager.getInstance(ctx).run(OneTimeWorkRequest.Builder(PrayerUpdateWorker::class.java).build())
        val controller = Robolectric.buildService(TestNowBarService::class.java).create()
        val n = shadowOf(nm).getNotification(TestNowBarService.NOTIFICATION_ID)
        assertEquals("العصر · 3:30 م", title(n))
        assertEquals("المتبقي: 3س 30د", text(n))
        assertTrue(TestNowBarService.isActive)

        // In auto mode, with Dhuhr at 11:55 and English chosen, the refresh should show Dhuhr and
        // the 5 minutes since it, because noon is still within 10 minutes after it.
        prefs.edit().putBoolean("nowbar_auto_mode", true).putString("dhuhr_raw", "11:55").putString("app_language", "en").commit()
        controller.withIntent(Intent("com.example.widget.NOWBAR_REFRESH")).startCommand(0, 2)
        val refreshed = shadowOf(nm).getNotification(TestNowBarService.NOTIFICATION_ID)
        assertEquals("Dhuhr · 11:55 AM", title(refreshed))
        assertEquals("مضى: 5m", text(refreshed))
        controller.destroy()
        // isActive is set while the service lives and cleared on destroy.
        assertFalse(TestNowBarService.isActive)
    }

    @Test
    fun matchNotificationShowsTheLiveMatchElseTheNextOneToday() {
        atNoon()
        val soon = System.currentTimeMillis() + 3_600_000L
        // Kickoff one hour ahead, written as an ISO time in UTC the way the saved match list holds
        // it.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(soon)
        val next = JSONObject().put("home_team", "Ahli").put("away_team", "Hilal").put("match_time", iso)
        val live = JSONObject().put("home_team", "Nasr").put("away_team", "Ittihad").put("home_score", 2).put("away_score", 1)
            .put("status", "LIVE").put("game_time", "45")
        prefs.edit().putString("all_matches", JSONArray().put(next).put(live).toString()).commit()
        val controller = Robolectric.buildService(MatchLiveNotificationService::class.java).create()
        val n = shadowOf(controller.get()).lastForegroundNotification
        // A match with status LIVE is shown first: both teams, the score, and the game minute in
        // the text.
        assertEquals("Nasr  2 - 1  Ittihad", title(n))
        assertEquals("مباشر45'", text(n))

        prefs.edit().putString("all_matches", JSONArray().put(next).toString()).commit()
        // With only the upcoming match left, the 60-second refresh switches notification 997 to
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // The kickoff time is expected in Riyadh time, formatted with an Arabic locale.
        val kickoff = SimpleDateFormat("HH:mm", Locale("ar")).apply { timeZone = TimeZone.getTimeZone("Asia/Riyadh") }.format(soon)
        assertEquals("Ahli  $kickoff  Hilal", title(shadowOf(nm).getNotification(997)))
        controller.destroy()
    }

    @Test
    fun liveWallpaperDrawsTheTimeAndBothYearsEachSecondWhileVisible() {
        val frame = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888)
        var posted = 0
        // A SurfaceHolder proxy hands out a canvas on the test bitmap and counts each posted
        // frame.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            when (m.name) {
                "lockCanvas" -> Canvas(frame)
                "unlockCanvasAndPost" -> { posted++; null }
                else -> null
            }
        } as SurfaceHolder
        // Red and green are saved as the Hijri and Gregorian year colours, so each year's text can
        // be found by its colour.
        WidgetHost.prefs("FlutterSharedPreferences").edit()
            .putLong("flutter.service_hijriYear_color", 0xFFFF0000).putLong("flutter.service_miladiYear_color", 0xFF00FF00).commit()
        val service = Robolectric.buildService(ClockWallpaperService::class.java).create().get()
        val engine = service.onCreateEngine()
        engine.onSurfaceCreated(holder)
        engine.onVisibilityChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        // Becoming visible draws exactly one frame at once.
        assertEquals(1, posted)
        val px = IntArray(frame.width * frame.height).also { frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height) }
        assertEquals(Color.BLACK, px[0])
        // The corner stays black while the sampled spots for the time and both years are drawn
        // over.
        for ((x, y) in listOf(0.16 to 0.25, 0.56 to 0.25, 0.5 to 0.7)) assertTrue(frame.getPixel((x * 540).toInt(), (y * 960).toInt()) != Color.BLACK)
        // White, red and green must each cover more than 50 pixels.
        for (c in listOf(Color.WHITE, Color.RED, Color.GREEN)) assertTrue(Integer.toHexString(c), px.count { it == c } > 50)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Two more seconds give two more frames, one per second.
        assertEquals(3, posted)
        engine.onVisibilityChanged(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Once hidden, no further frames are posted.
        assertEquals(3, posted)
    }
}
