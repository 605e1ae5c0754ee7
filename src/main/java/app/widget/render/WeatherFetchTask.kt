/*
 * Runnable that downloads current conditions and a three-day daily forecast for one
 * latitude/longitude, stores them under weatherClock_ keys in the given SharedPreferences, then
 * asks WeatherWidgetRenderer to redraw the clock widgets. The base URL comes from
 * WeatherWidgetHelper.forecastBaseUrl(). On success, on a non-200 reply or on any exception, the
 * widgets are redrawn, so after a failed fetch they show whatever was stored earlier. run() blocks
 * on network I/O for up to 15 s to connect plus 15 s to read, so it belongs on a background
 * thread.
 */
package app.widget.render

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class WeatherFetchTask(val latitude: Float, val longitude: Float, val context: Context, val prefs: SharedPreferences) : Runnable {
    override fun run() {
        var connection: HttpURLConnection? = null
        try {
            // forecast_days=3 asks for the three daily entries that the loop below writes.
            val url = URL(WeatherWidgetHelper.forecastBaseUrl() + "/v1/forecast?latitude=${latitude}&longitude=${longitude}&current=temperature_2m,apparent_temperature,weather_code,wind_speed_10m,relative_humidity_2m&daily=temperature_2m_max,temperature_2m_min,weather_code&timezone=auto&forecast_days=3")
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.requestMethod = "GET"
            connection.connect()

            // A non-200 reply writes nothing but still redraws, so the widgets keep their last
            // stored values.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                WeatherWidgetRenderer.updateClockWidgets(context)
                return
            }

            val response = connection.inputStream.reader().buffered().readText()
            val root = JSONObject(response)
            val current = root.getJSONObject("current")
            val daily = root.getJSONObject("daily")

            val temp = current.getDouble("temperature_2m").toFloat()
            // Optional fields fall back: feels-like to the actual temperature, wind and humidity
            // to 0. getDouble and getInt on temperature and weather code throw JSONException
            // instead, which the catch handles.
            val feelsLike = current.optDouble("apparent_temperature", temp.toDouble()).toFloat()
            val weatherCode = current.getInt("weather_code")
            val wind = current.optDouble("wind_speed_10m", 0.0).toFloat()
            val humidity = current.optInt("relative_humidity_2m", 0)

            val maxTemps = daily.getJSONArray("temperature_2m_max")
            val minTemps = daily.getJSONArray("temperature_2m_min")
            val codes = daily.getJSONArray("weather_code")

            prefs.edit().apply {
                putFloat("weatherClock_temp", temp)
                putFloat("weatherClock_feelsLike", feelsLike)
                putInt("weatherClock_weatherCode", weatherCode)
                putFloat("weatherClock_wind", wind)
                putInt("weatherClock_humidity", humidity)
                // The first daily entry also serves as the current max/min. If either array is
                // empty this throws, apply() below is never reached, and no partial update is
                // written.
                putFloat("weatherClock_maxTemp", maxTemps.getDouble(0).toFloat())
                putFloat("weatherClock_minTemp", minTemps.getDouble(0).toFloat())

                // optInt and optDouble write 0 for any day the reply lacks, so all nine forecast
                // keys exist after every successful parse.
                for (day in 0 until 3) {
                    putInt("weatherClock_fc_code_$day", codes.optInt(day, 0))
                    putFloat("weatherClock_fc_max_$day", maxTemps.optDouble(day, 0.0).toFloat())
                    putFloat("weatherClock_fc_min_$day", minTemps.optDouble(day, 0.0).toFloat())
                }

                // Written only when the whole parse has succeeded.
                putLong("weatherClock_lastFetch", System.currentTimeMillis())
                apply()
            }

            WeatherWidgetRenderer.updateClockWidgets(context)

        } catch (e: Exception) {
            Log.e("WeatherClock", "❌ Fetch error: ${e.message}")
            WeatherWidgetRenderer.updateClockWidgets(context)
        } finally {
            // Runs on every path, including the early return for a non-200 reply.
            connection?.disconnect()
        }
    }
}
