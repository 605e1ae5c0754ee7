/*
 * Robolectric tests for the weather widgets, run against a local ForecastServer that each test
 * starts. The weather.forecast.base system property points the widgets' fetches at it. Fetches run
 * on threads named with a "weather-" prefix and post their redraws to the main thread. For that
 * reason every check that follows a fetch first calls fetched(), which waits for both. The helpers
 * read the server's last request and answer so that stored preferences and drawn images can be
 * compared with what was actually served. The tests also cover moving to a second place, resizing,
 * the alarms that refetch, the unpaid upsell and a failed fetch.
 */
package com.bravovel.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import app.widget.render.FontRegistry
import app.widget.render.WeatherWidget
import app.widget.render.WeatherWidgetHelper
import app.widget.render.WeatherWidgetRenderer
import forecast.ForecastServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.WidgetHost

@RunWith(RobolectricTestRunner::class)
class WeatherWidgetsTest {
    /**
     * The context, preferences and server are looked up through WidgetHost on each access rather
     * than held from construction.
     */
    private val ctx: Context get() = WidgetHost.context
    private val prefs get() = WidgetHost.prefs()
    private lateinit var server: ForecastServer

    @Before fun start() {
        // A new server for each test, so the answers list holds only that test's requests.
        server = ForecastServer()
        System.setProperty("weather.forecast.base", server.baseUrl)
    }

    @After fun stop() {
        // Waits for fetch threads first so none outlives the server. The close is wrapped because
        // the failed-fetch test has already closed it.
        fetched()
        runCatching { server.close() }
        System.clearProperty("weather.forecast.base")
    }

    /**
     * Sets the saved place that the next fetch asks about.
     */
    private fun moveTo(lat: Float, lon: Float) = prefs.edit().putFloat("weather_lat", lat).putFloat("weather_lon", lon).commit()

    /** Waits for the fetch threads, then for the redraws they post to the main thread. */
    private fun fetched() {
        // Each thread gets up to 10 seconds. A thread still running after that is left, and the
        // checks then see the older state.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("weather-") }.forEach { it.join(10_000) }
        WidgetHost.settle()
    }

    private fun send(receiver: Class<out BroadcastReceiver>, intent: Intent) = WidgetHost.deliver(receiver, intent).also { fetched() }
    private fun shown(id: Int) = WidgetHost.images(WidgetHost.view(id))
    /**
     * A query parameter of the last request, e.g. asked("latitude") is "24.69" after a fetch from
     * Riyadh.
     */
    private fun asked(param: String) = server.answers.last().first[param]
    /**
     * A value from the "current" block of the last answer. day() reads index i of an array in the
     * "daily" block.
     */
    private fun now(field: String) = server.answers.last().second.getJSONObject("current").getDouble(field).toFloat()
    private fun day(field: String, i: Int) = server.answers.last().second.getJSONObject("daily").getJSONArray(field).getDouble(i).toFloat()
    /**
     * Truncates toward zero, so 24.7 gives "24°" and -3.6 gives "-3°".
     */
    private fun degrees(t: Float) = "${t.toInt()}°"

    /**
     * Decodes the drawable the renderer names for a weather code. The icon checks compare against
     * it.
     */
    private fun icon(code: Float): Bitmap = BitmapFactory.decodeResource(ctx.resources,
        ctx.resources.getIdentifier(WeatherWidgetRenderer.weatherIconName(code.toInt()), "drawable", ctx.packageName))

    /**
     * Gives the same value as both minimum and maximum, so the widget sees an exact size, then
     * delivers the options-changed broadcast.
     */
    private fun resize(provider: Class<out AppWidgetProvider>, id: Int, w: Int, h: Int) {
        val o = Bundle()
        listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH).forEach { o.putInt(it, w) }
        listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).forEach { o.putInt(it, h) }
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, o)
        WidgetHost.deliver(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o))
    }

    /**
     * The saved intent of the last alarm scheduled with that action. It throws if none was
     * scheduled.
     */
    private fun alarm(action: String): Intent = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent }.last { it.action == action }

    @Test fun weatherCardShowsTheFetchedReadingOfEachPlace() {
        val id = WidgetHost.place(WeatherWidgetProvider::class.java)
        fetched()
        // With no place saved, the first fetch asks for latitude 24.69 in Celsius.
        assertEquals("24.69" to "celsius", asked("latitude") to asked("temperature_unit"))
        assertEquals(now("temperature_2m"), prefs.getFloat("weather_temp", 0f))
        assertEquals(day("weather_code", 2).toInt(), prefs.getInt("weather_fc_code_2", -1))
        val riyadh = shown(id).getValue("iv_weather")

        moveTo(MOSCOW.first, MOSCOW.second)
        // Switching to Fahrenheit changes the unit asked for. The refresh broadcast stores the
        // answered temperature as served.
        prefs.edit().putBoolean("weather_celsius", false).commit()
        send(WeatherWidgetProvider::class.java, Intent("WEATHER_WIDGET_REFRESH"))
        assertEquals("55.75" to "fahrenheit", asked("latitude") to asked("temperature_unit"))
        assertEquals(now("temperature_2m"), prefs.getFloat("weather_temp", 0f))
        assertFalse(shown(id).getValue("iv_weather").sameAs(riyadh))
        // A direct fetchWeather stores the answer converted by F = C × 9/5 + 32, e.g. 20 becomes
        // 68.
        WeatherWidgetHelper.fetchWeather(ctx)
        fetched()
        assertEquals(now("temperature_2m") * 9f / 5f + 32f, prefs.getFloat("weather_temp", 0f), 0.01f)

        resize(WeatherWidgetProvider::class.java, id, 300, 400)
        // A 400-high resize must give a 1200-pixel-high card image.
        assertEquals(1200, shown(id).getValue("iv_weather").height)
    }

    @Test fun weatherClockShowsTheFetchOfItsPlaceAndRefetchesOnItsActions() {
        moveTo(RIYADH.first, RIYADH.second)
        val id = WidgetHost.place(WeatherClockWidgetProvider::class.java)
        fetched()
        // The clock widget asks for three forecast days and stores the day-2 minimum under its own
        // weatherClock_ keys.
        assertEquals("3", asked("forecast_days"))
        assertEquals(now("temperature_2m"), prefs.getFloat("weatherClock_temp", 0f))
        assertEquals(day("temperature_2m_min", 2), prefs.getFloat("weatherClock_fc_min_2", 0f))
        assertTrue(shown(id).getValue("weatherIcon").sameAs(icon(now("weather_code"))))
        val riyadh = shown(id)

        moveTo(MOSCOW.first, MOSCOW.second)
        send(WeatherClockWidgetProvider::class.java, Intent(WeatherClockWidgetProvider.ACTION_FORCE_UPDATE))
        assertEquals("55.75", asked("latitude"))
        assertTrue(shown(id).getValue("weatherIcon").sameAs(icon(now("weather_code"))))
        assertFalse(shown(id).getValue("weatherIcon").sameAs(riyadh.getValue("weatherIcon")))
        val moscowTemp = shown(id).getValue("tempText")
        assertFalse(moscowTemp.sameAs(riyadh.getValue("tempText")))
        // The "big" size setting must leave the temperature image unchanged.
        prefs.edit().putString("weatherClock_currentTempSize_default", "big").commit()
        WidgetHost.update(WeatherClockWidgetProvider::class.java, id)
        assertTrue(shown(id).getValue("tempText").sameAs(moscowTemp))

        val asks = server.answers.size
        // This action must cause exactly one more request and schedule an alarm with the same
        // action for this provider.
        send(WeatherClockWidgetProvider::class.java, Intent("WEATHER_CLOCK_FETCH"))
        assertEquals(asks + 1, server.answers.size)
        assertEquals(WeatherClockWidgetProvider::class.java.name, alarm("WEATHER_CLOCK_FETCH").component?.className)

        // The background must be exactly the 320 given as the width.
        resize(WeatherClockWidgetProvider::class.java, id, 320, 160)
        assertEquals(320, shown(id).getValue("widgetBackground").width)
    }

    @Test fun forecastShowsTheSevenFetchedDaysOfEachPlace() {
        moveTo(RIYADH.first, RIYADH.second)
        // An unparsable colour must fall back to the default today colour that the checks below
        // expect.
        prefs.edit().putString("weatherF_tempColor_wf1", "not a colour").commit()
        val id = WidgetHost.place(WeatherForecastWidgetProvider::class.java)
        fetched()
        val tf = FontRegistry.getTypeface(ctx, "font19")
        fun showsTheAnswer() {
            val s = shown(id)
            assertTrue(s.getValue("iv_weatherF_icon").sameAs(icon(now("weather_code"))))
            assertTrue(s.getValue("iv_weatherF_todayTemp").sameAs(
                WeatherWidgetRenderer.createCenteredTextBitmap(ctx, degrees(now("temperature_2m")), 0xFFFFB300.toInt(), 34f, tf, 64)))
            // Today, at index 0, is drawn in the highlight colour and the other six days in
            // translucent white. The max/min text uses Arabic digits.
            for (i in 0 until 7) {
                assertTrue(s.getValue("iv_weatherF_s${i + 1}_icon").sameAs(icon(day("weather_code", i))))
                val temps = WeatherWidgetRenderer.toArabicDigits("${day("temperature_2m_max", i).toInt()}°/${day("temperature_2m_min", i).toInt()}°")
                val color = if (i == 0) 0xFFFFB300.toInt() else 0x99FFFFFF.toInt()
                assertTrue(s.getValue("iv_weatherF_rt$i").sameAs(WeatherWidgetRenderer.createCenteredTextBitmap(ctx, temps, color, 10f, tf, 96)))
            }
        }
        assertEquals("7", asked("forecast_days"))
        showsTheAnswer()
        val riyadh = shown(id).getValue("iv_weatherF_icon")

        moveTo(MOSCOW.first, MOSCOW.second)
        send(WeatherForecastWidgetProvider::class.java, Intent("WEATHER_FORECAST_FETCH"))
        assertEquals("55.75", asked("latitude"))
        showsTheAnswer()
        assertFalse(shown(id).getValue("iv_weatherF_icon").sameAs(riyadh))

        resize(WeatherForecastWidgetProvider::class.java, id, 300, 200)
        assertEquals(300 to 200, shown(id).getValue("iv_weatherF_bg").let { it.width to it.height })

        // Hiding the week title must leave the daily row visible.
        prefs.edit().putBoolean("weatherF_showWeekTitle_wf1", false).commit()
        WidgetHost.update(WeatherForecastWidgetProvider::class.java, id)
        assertEquals(View.VISIBLE, WidgetHost.view(id).findViewById<View>(R.id.ll_weatherF_daily).visibility)
    }

    @Test fun weekdayWeatherShowsTheHourlyFetchOfEachPlace() {
        moveTo(RIYADH.first, RIYADH.second)
        val id = WidgetHost.place(WeekdayWeatherWidgetProvider::class.java)
        fetched()
        val tf = FontRegistry.getTypeface(ctx, "sample19")
        fun showsTheAnswer(size: Float = 14f) {
            val s = shown(id)
            // The icon follows the first daily code, while the temperature follows the current
            // reading.
            assertTrue(s.getValue("weather_icon").sameAs(icon(day("weather_code", 0))))
            assertTrue(s.getValue("weather_temp").sameAs(
                WeatherWidgetRenderer.createTextBitmap(ctx, degrees(now("temperature_2m")), 0xFFFFC107.toInt(), size, tf, true)))
        }
        showsTheAnswer()
        val riyadh = shown(id).getValue("weather_icon")

        moveTo(MOSCOW.first, MOSCOW.second)
        // The forecast widget's own alarm intent triggers the fetch, and this widget must redraw
        // from the answer it shares.
        send(WeatherForecastWidgetProvider::class.java, alarm("WEATHER_FORECAST_FETCH"))
        assertEquals("55.75", asked("latitude"))
        showsTheAnswer()
        assertFalse(shown(id).getValue("weather_icon").sameAs(riyadh))

        // At 560 by 80, the temperature text grows from 14 to 21.
        resize(WeekdayWeatherWidgetProvider::class.java, id, 560, 80)
        showsTheAnswer(21f)
    }

    @Test fun prayerWeatherShowsItsUpsellUnpaid() {
        // Saved weather and prayer data are present, yet with no purchase saved the content stays
        // hidden.
        prefs.edit().putFloat("weatherClock_temp", 31f).putString("fajr_raw", "04:50").commit()
        val id = WidgetHost.place(PrayerWeatherWidgetProvider::class.java)
        val view = WidgetHost.view(id)
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_content).visibility)
        assertEquals(setOf("imgLockedPrayerWeather"), shown(id).keys)
        // More than half of the locked image's pixels must be drawn on.
        assertTrue(WidgetHost.inked(shown(id).getValue("imgLockedPrayerWeather")) > 0.5)
        view.performClick()
        assertEquals("prayer_weather_locked", shadowOf(WidgetHost.context as android.app.Application).nextStartedActivity.getStringExtra("widgetType"))
    }

    @Test fun weatherWidgetShowsTheFetchedPlaceAndRedrawsOnItsTap() {
        val id = WidgetHost.place(WeatherWidget::class.java)
        val unset = shown(id).getValue("bg_image")
        moveTo(RIYADH.first, RIYADH.second)
        WeatherWidgetHelper.fetchWeather(ctx)
        fetched()
        assertEquals(now("temperature_2m"), prefs.getFloat("weather_temp", 0f))
        val riyadh = shown(id).getValue("bg_image")
        assertFalse(riyadh.sameAs(unset))

        moveTo(MOSCOW.first, MOSCOW.second)
        WeatherWidgetHelper.fetchWeather(ctx)
        fetched()
        val moscow = shown(id).getValue("bg_image")
        assertFalse(moscow.sameAs(riyadh))

        // The tap must redraw from the stored temperature without a new fetch, so only the main
        // looper is settled.
        prefs.edit().putFloat("weather_temp", 41f).commit()
        WidgetHost.view(id).findViewById<View>(R.id.bg_image).performClick()
        WidgetHost.settle()
        assertFalse(shown(id).getValue("bg_image").sameAs(moscow))

        resize(WeatherWidget::class.java, id, 400, 200)
        assertEquals(400 to 200, shown(id).getValue("bg_image").let { it.width to it.height })
    }

    @Test fun aFailedFetchKeepsTheSavedReadingsAndStillRedraws() {
        moveTo(RIYADH.first, RIYADH.second)
        val id = WidgetHost.place(WeatherClockWidgetProvider::class.java)
        fetched()
        // Snapshot of every preference before the server goes away.
        val saved = prefs.all.toMap()
        server.close()
        prefs.edit().putBoolean("weatherClock_showHijriDate_default", false).commit()
        // Tries all three fetch paths against the closed server.
        send(WeatherClockWidgetProvider::class.java, Intent(WeatherClockWidgetProvider.ACTION_FORCE_UPDATE))
        WeatherWidgetHelper.fetchWeather(ctx)
        WeatherWidgetRenderer.startWeatherFetch(ctx)
        fetched()
        // Only the preference changed here may differ. The missing Hijri date shows that the
        // widget still redrew.
        assertEquals(saved, prefs.all.filterKeys { it != "weatherClock_showHijriDate_default" })
        assertFalse("hijriDateText" in shown(id))
    }

    private companion object {
        /**
         * The Riyadh latitude rounds to the "24.69" asked for when no place has been saved.
         */
        val RIYADH = 24.69f to 46.72f
        val MOSCOW = 55.75f to 37.62f
    }
}
