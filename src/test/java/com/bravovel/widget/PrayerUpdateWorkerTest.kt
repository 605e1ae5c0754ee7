/*
 * Runs PrayerUpdateWorker against a local TimingsServer and checks several things: the request it
 * sends and the times it saves with style and default offsets. It also checks the widgets and
 * service it refreshes, and its manual and failing paths. The server starts when the test instance
 * is built and its base URL goes into the prayer.timings.base system property; stop closes the
 * server and clears the property. Each test edits prefs, runs the work and reads server.answers, a
 * list of query map and JSON answer pairs.
 */
package com.bravovel.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.WidgetHost
import timings.TimingsServer

@RunWith(RobolectricTestRunner::class)
class PrayerUpdateWorkerTest {
    private val ctx: Context = WidgetHost.context
    private val prefs = WidgetHost.prefs()
    /**
     * Built per test instance, so each test's answers list starts empty.
     */
    private val server = TimingsServer().also { System.setProperty("prayer.timings.base", it.baseUrl) }

    @After
    fun stop() {
        server.close()
        System.clearProperty("prayer.timings.base")
    }

    /**
     * Returns the work's outcome as text, compared with Success or Failure.
     */
    private fun runPrayerWork() = WorkManager.getInstance(ctx).run(OneTimeWorkRequest.Builder(PrayerUpdateWorker::class.java).build()).toString()

    /**
     * The widget is then overwritten with the month-name layout, so prayer images found afterwards
     * were drawn by the work's refresh.
     */
    private fun placeBlank(provider: Class<out android.appwidget.AppWidgetProvider>) = WidgetHost.place(provider).also {
        AppWidgetManager.getInstance(ctx).updateAppWidget(it, RemoteViews(ctx.packageName, R.layout.widget_monthname))
    }

    @Test
    fun prayerWorkSavesTheServiceTimesWithOffsetsAndRefreshesWidgetsAndNowBar() {
        // Latitude is a string under prayer_lat, longitude a float under lon and school an int.
        // Style s7 moves fajr +10 and dhuhr -20, and isha's -15 comes from the default style as a
        // string.
        prefs.edit().putString("prayer_widgetStyle", "s7").putString("prayerF_widgetStyle", "bar1")
            .putString("prayer_lat", "21.42").putFloat("lon", 39.5f).putString("prayer_calc_method", "3").putInt("prayer_calc_school", 1)
            .putInt("prayer_calculated_offset_fajr_s7", 10).putInt("prayer_calculated_offset_dhuhr_s7", -20)
            .putString("prayer_calculated_offset_isha_default", "-15").commit()
        val full = placeBlank(PrayerWidgetProvider::class.java)
        val bar = placeBlank(PrayerWidgetBarProvider::class.java)
        val nowBar = Robolectric.buildService(TestNowBarService::class.java).create()

        assertEquals("Success", runPrayerWork())
        // single() fails unless exactly one request was answered.
        val (query, answer) = server.answers.single()
        assertEquals(listOf("21.42", "39.5", "3", "1"), listOf("latitude", "longitude", "method", "school").map { query.getValue(it) })
        val t = answer.getJSONObject("data").getJSONObject("timings")
        val offsets = mapOf("fajr" to 10L, "dhuhr" to -20L, "isha" to -15L)
        for (k in listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha")) {
            // Service names are capitalised; a Dhuhr of 12:10 with -20 is expected as 11:50, while
            // sunrise, asr and maghrib keep the service time.
            val v = LocalTime.parse(t.getString(k.replaceFirstChar { it.uppercase() })).plusMinutes(offsets[k] ?: 0).toString()
            for (key in listOf(k, "${k}_raw", "prayerF_${k}_raw_bar1")) assertEquals(key, v, prefs.getString(key, null))
        }
        assertEquals(prefs.getString("sunrise", null), prefs.getString("sunrise_raw_bar1", null))
        assertTrue("prayer_fajr" in WidgetHost.images(WidgetHost.view(full)))
        assertTrue("bitmap_placeholder" in WidgetHost.images(WidgetHost.view(bar)))
        assertEquals("com.example.widget.NOWBAR_REFRESH", shadowOf(ctx as Application).nextStartedService.action)
        nowBar.destroy()
    }

    @Test
    fun aZeroStyleOffsetKeepsTheServiceTimeAndTimesStayAsciiInAnArabicLocale() {
        val locale = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale("ar"))
        try {
            // Style s7's zero fajr offset must win over the default style's 10, while dhuhr takes
            // s7's 5.
            prefs.edit().putString("prayer_widgetStyle", "s7").putString("prayer_lat", "21.42").putString("prayer_lon", "39.5")
                .putInt("prayer_calculated_offset_fajr_s7", 0).putInt("prayer_calculated_offset_fajr_default", 10)
                .putInt("prayer_calculated_offset_dhuhr_s7", 5).commit()
            assertEquals("Success", runPrayerWork())
            val t = server.answers.single().second.getJSONObject("data").getJSONObject("timings")
            // LocalTime.toString writes ASCII digits, so equality also shows that no Arabic-Indic
            // digits were saved.
            assertEquals(listOf(t.getString("Fajr"), LocalTime.parse(t.getString("Dhuhr")).plusMinutes(5).toString()),
                listOf("fajr", "dhuhr").map { prefs.getString(it, null) })
        } finally {
            java.util.Locale.setDefault(locale)
        }
    }

    @Test
    fun prayerWorkManualModeSkipsTheServiceAndBadInputFails() {
        prefs.edit().putBoolean("prayer_manualMode_default", true).putString("prayer_manualFajr_default", "04:44").commit()
        assertEquals("Success", runPrayerWork())
        // Unset dhuhr is saved as 12:00 and sunrise_raw as an empty string.
        assertEquals(listOf("04:44", "12:00", ""), listOf("fajr", "dhuhr", "sunrise_raw").map { prefs.getString(it, null) })
        assertTrue(server.answers.isEmpty())

        prefs.edit().putBoolean("prayer_manualMode_default", false).commit()
        // With manual mode off and no coordinates saved in this test, the work fails; the single
        // answer below shows this run made no request.
        assertEquals("Failure", runPrayerWork())
        // Latitude 95 lies outside ±90 and the method x is not a number.
        prefs.edit().putFloat("lat", 95f).putFloat("lon", 31f).putString("prayer_calc_method", "x").commit()
        assertEquals("Failure", runPrayerWork())
        assertEquals("04:44", prefs.getString("fajr", null))
        val (query, answer) = server.answers.single()
        // The request carried method 4 and school 0, and the server answered with code 400.
        assertEquals(listOf("4", "0", 400), listOf(query.getValue("method"), query.getValue("school"), answer.get("code")))
    }
}
