package app.widget.render

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.calendar.WidgetUtils
import com.bravovel.widget.WeatherForecastWidgetProvider

/**
 * Starts the 7-day weather fetch (WeatherFetchWorker) for the saved place, keeps it repeating
 * through an alarm, and redraws every widget that shows weather once the fetch has saved.
 */
object WeatherWidgetHelper {
    private const val FETCH_REQUEST = 20002

    /**
     * Base URL of the forecast service. The system property "weather.forecast.base" points the
     * fetches at another host (a loopback stand-in in tests); the service's own URL is the default.
     */
    @JvmStatic
    fun forecastBaseUrl(): String = System.getProperty("weather.forecast.base") ?: "https://api.open-meteo.com"

    /**
     * Fetches on a background thread for the saved coordinates and city ("weather_city_name", else
     * "weather_city"; with neither, the default place's name, or "—" for unnamed coordinates).
     */
    @JvmStatic
    fun fetchWeather(context: Context) {
        val ctx = context.applicationContext ?: context
        val prefs = WeatherWidgetRenderer.getPrefs(ctx)
        val (lat, lon) = WeatherWidgetRenderer.savedLocation(prefs)
        val defaultPlace = WidgetUtils.toFloat(prefs.all["weather_lat"], 0f) == 0f && WidgetUtils.toFloat(prefs.all["weather_lon"], 0f) == 0f
        val city = prefs.getString("weather_city_name", null)?.ifEmpty { null }
            ?: prefs.getString("weather_city", null)?.ifEmpty { null }
            ?: if (defaultPlace) "الرياض" else "—"
        Thread(WeatherFetchWorker(lat, lon, ctx, prefs, city), "weather-fetch").start()
    }

    /** Repeats the fetch hourly through WeatherForecastWidgetProvider's "WEATHER_FORECAST_FETCH". */
    @JvmStatic
    fun scheduleNextFetch(context: Context) {
        val intent = Intent(context, WeatherForecastWidgetProvider::class.java).apply { action = "WEATHER_FORECAST_FETCH" }
        val pending = PendingIntent.getBroadcast(context, FETCH_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pending)
    }

    /** Form some callers use, with the object passed first. */
    @JvmStatic
    fun scheduleNextFetch(helper: WeatherWidgetHelper, context: Context) = helper.scheduleNextFetch(context)

    /** Redraws every widget kind that reads the saved weather. */
    @JvmStatic
    fun updateAllWidgets(context: Context) {
        WeatherWidgetRenderer.updateWeatherWidgets(context)
        WeatherWidgetRenderer.updateForecastWidgets(context)
        WeatherWidgetRenderer.updateClockWidgets(context)
        WeatherWidgetRenderer.updateWeekdayWidgets(context)
        WidgetBitmaps.updateWeatherWidgets(context)
        WidgetRenderer.updateAppWidgets(context)
    }
}
