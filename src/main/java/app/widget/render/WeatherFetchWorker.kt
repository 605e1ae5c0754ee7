/*
 * Downloads a forecast over HTTP and writes current conditions and daily highs, lows and codes
 * into SharedPreferences, then asks the widgets to redraw. Each instance is fixed by its
 * constructor to one of two jobs. The first is a seven-day fetch that stores several key families,
 * converts the weather_* temperatures to the widget's unit and saves the city name. The second is
 * a three-day fetch requested directly in a given unit. Both jobs trigger a redraw on success, on
 * a non-200 reply and on any exception.
 */
package app.widget.render

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.json.JSONObject

/**
 * run() does blocking network I/O, so the instance must be handed to a thread or executor, because
 * Android rejects network calls made on the main thread.
 */
class WeatherFetchWorker : Runnable {
    /**
     * Set only by the constructors: 0 selects the seven-day fetch and 1 the three-day fetch.
     */
    private val mode: Int
    private val latitude: Float
    private val longitude: Float
    private val context: Context
    private val prefs: SharedPreferences
    private val cityName: String?
    private val units: String?

    /**
     * Worker for fetching the 7-day forecast and storing the city name
     */
    constructor(latitude: Float, longitude: Float, context: Context, prefs: SharedPreferences, cityName: String) {
        this.mode = 0
        this.latitude = latitude
        this.longitude = longitude
        this.cityName = cityName
        this.units = null
        this.context = context
        this.prefs = prefs
    }

    /**
     * Worker for fetching the 3-day forecast in the given temperature unit
     */
    constructor(latitude: Float, longitude: Float, units: String, context: Context, prefs: SharedPreferences) {
        this.mode = 1
        this.latitude = latitude
        this.longitude = longitude
        this.cityName = null
        this.units = units
        this.context = context
        this.prefs = prefs
    }

    override fun run() {
        when (mode) {
            0 -> {
                // The !! cannot fail here, since mode 0 is set only by the constructor that takes
                // a non-null cityName.
                fetchForecast(cityName!!)
            }
            else -> {
                fetchFutureWeather()
            }
        }
    }

    private fun fetchForecast(cityName: String) {
        val ctx = context
        val p = prefs

        var conn: HttpURLConnection? = null
        try {
            // Coordinates are sent as given and no temperature_unit parameter is added, so the
            // conversion below treats the returned temperatures as Celsius.
            val url =
                (WeatherWidgetHelper.forecastBaseUrl() + "/v1/forecast?" +
                "latitude=" + latitude + "&longitude=" + longitude +
                "&current=temperature_2m,apparent_temperature,weather_code,wind_speed_10m,relative_humidity_2m" +
                "&daily=temperature_2m_max,temperature_2m_min,weather_code" +
                "&timezone=auto&forecast_days=7")

            conn = URL(url).openConnection() as HttpURLConnection
            // Connect and read each time out after 15 seconds; a timeout throws and lands in the
            // catch block.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.requestMethod = "GET"
            conn.connect()

            // On a non-200 reply nothing is written, so the stored keys keep their previous
            // values, but the widgets are still asked to redraw.
            if (conn.responseCode != 200) {
                Log.e("WeatherFetchWorker", "❌ HTTP " + conn.responseCode)
                WeatherWidgetHelper.updateAllWidgets(ctx)
                return
            }

            // The whole body is read into memory before parsing; a missing current or daily object
            // throws and goes to the catch.
            val response = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(response)
            val current = json.getJSONObject("current")
            val daily = json.getJSONObject("daily")

            val temp = current.getDouble("temperature_2m").toFloat()
            // Only temperature_2m and weather_code are required here; feels-like falls back to the
            // actual temperature, and wind and humidity fall back to 0.
            val feels = current.optDouble("apparent_temperature", temp.toDouble()).toFloat()
            val code = current.getInt("weather_code")
            val wind = current.optDouble("wind_speed_10m", 0.0).toFloat()
            val hum = current.optInt("relative_humidity_2m", 0)

            val dailyMax = daily.getJSONArray("temperature_2m_max")
            val dailyMin = daily.getJSONArray("temperature_2m_min")
            val dailyCode = daily.getJSONArray("weather_code")

            // Time for widget display
            val cal = Calendar.getInstance()
            // 9:05 gives "09:05".
            val h = cal.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
            val m = cal.get(Calendar.MINUTE).toString().padStart(2, '0')
            val updated = "$h:$m"

            // The weather_* temperatures are read in the unit chosen for the weather widget
            // ("weather_celsius"), as the 3-day fetch stores them; this fetch is in Celsius.
            val fahrenheit = !p.getBoolean("weather_celsius", true)
            // For example, when Fahrenheit is chosen, 20°C is stored as 20 * 9 / 5 + 32 = 68; wind
            // and humidity are never converted.
            fun unit(celsius: Float) = if (fahrenheit) celsius * 9f / 5f + 32f else celsius

            // All writes go into one editor and are committed together by apply() at the end, so a
            // throw before that leaves every key unchanged.
            p.edit().apply {
                    // مفاتيح ساعة الطقس
                putFloat("weatherClock_temp", temp)
                putFloat("weatherClock_feelsLike", feels)
                putInt("weatherClock_weatherCode", code)
                putFloat("weatherClock_wind", wind)
                putInt("weatherClock_humidity", hum)
                // Index 0 of the daily arrays is taken as today; the weatherClock_* and weatherF_*
                // keys keep the raw Celsius values.
                putFloat("weatherClock_maxTemp", dailyMax.optDouble(0, 0.0).toFloat())
                putFloat("weatherClock_minTemp", dailyMin.optDouble(0, 0.0).toFloat())
                putLong("weatherClock_lastFetch", System.currentTimeMillis())
                
                // مفاتيح ويدجت الطقس
                putFloat("weather_temp", unit(temp))
                putFloat("weather_feels", unit(feels))
                putInt("weather_code", code)
                putFloat("weather_wind", wind)
                putInt("weather_humidity", hum)
                putFloat("weather_max", unit(dailyMax.optDouble(0, 0.0).toFloat()))
                putFloat("weather_min", unit(dailyMin.optDouble(0, 0.0).toFloat()))
                putString("weather_updated", updated)
                // مفاتيح عامة
                putFloat("weatherF_currentTemp", temp)
                putFloat("weatherF_feelsLike", feels)
                putInt("weatherF_weatherCode", code)
                putFloat("weatherF_windSpeed", wind)
                putInt("weatherF_humidity", hum)

                // Seven days are written for every family except weatherClock; the opt getters
                // return 0 for indexes past the end of a shorter array instead of throwing.
                for (i in 0 until 7) {
                    val fcCode = dailyCode.optInt(i, 0)
                    val fcMax = dailyMax.optDouble(i, 0.0).toFloat()
                    val fcMin = dailyMin.optDouble(i, 0.0).toFloat()

                    // ساعة الطقس تحفظ الأيام الثلاثة الأولى فقط
                    if (i <= 2) {
                        putInt("weatherClock_fc_code_" + i, fcCode)
                        putFloat("weatherClock_fc_max_" + i, fcMax)
                        putFloat("weatherClock_fc_min_" + i, fcMin)
                    }

                    putInt("weather_fc_code_" + i, fcCode)
                    putFloat("weather_fc_max_" + i, unit(fcMax))
                    putFloat("weather_fc_min_" + i, unit(fcMin))

                    putInt("weatherF_code_" + i, fcCode)
                    putFloat("weatherF_max_" + i, fcMax)
                    putFloat("weatherF_min_" + i, fcMin)

                    putInt("weeklyForecast_day" + i + "_code", fcCode)
                    putFloat("weeklyForecast_day" + i + "_max", fcMax)
                    putFloat("weeklyForecast_day" + i + "_min", fcMin)

                    // اسم اليوم
                    val cal2 = Calendar.getInstance()
                    cal2.add(Calendar.DAY_OF_YEAR, i)
                    val days =
                        arrayOf(
                                "الأحد",
                                "الإثنين",
                                "الثلاثاء",
                                "الأربعاء",
                                "الخميس",
                                "الجمعة",
                                "السبت"
                        )
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
                    // indexes the array, which starts at Sunday; a Tuesday (3) gives index 2.
                    putString("weeklyForecast_day" + i + "_name", days[cal2.get(Calendar.DAY_OF_WEEK) - 1])
                }

                // Save city name
                    putString("weather_city_name", cityName)
                val prefix = "prayerWeather_cityName_"
                    // pw1 is written explicitly so that this key exists even before any other
                    // prayerWeather_cityName_ key has been stored.
                    putString("prayerWeather_cityName_pw1", cityName)

                // p.all reflects the committed prefs, not this pending edit, so every previously
                // stored key with the prefix is overwritten with the new city name.
                for (key in p.all.keys.filter { it.startsWith(prefix) }) {
                        putString(key, cityName)
                }
            }.apply()

                    Log.i("WeatherFetchWorker", "✅ تم جلب الطقس: " + temp + "° كود:" + code + " مدينة:" + cityName + " (7 أيام)")
                    // The redraw comes only after apply(), which updates the in-memory prefs at
                    // once, so the widgets see the new values.
                    WeatherWidgetHelper.updateAllWidgets(ctx)

        } catch (e: Exception) {
            // Any exception, including a missing JSON key or a network failure, is logged and the
            // widgets are still redrawn.
            Log.e("WeatherFetchWorker", "❌ خطأ في الجلب: " + e.message)
            WeatherWidgetHelper.updateAllWidgets(ctx)
        } finally {
            // Runs on success, early return and exception alike; conn is null only if opening the
            // connection failed.
            conn?.disconnect()
        }
    }

    /**
     * Mode 1 path: a shorter fetch that writes only the weather_* keys, with temperatures already
     * in the requested unit.
     */
    private fun fetchFutureWeather() {
        val ctx = context
        val p = prefs
        // A coordinate of exactly 0 is treated as unset and replaced by a fixed fallback value.
        val lat = if (latitude == 0.0f) 24.69f else latitude
        val lon = if (longitude == 0.0f) 46.72f else longitude

        var conn: HttpURLConnection? = null
        try {
            // The query matches the seven-day fetch but asks for three days and a temperature_unit
            // taken from units, so nothing is converted after parsing.
            val url =
                (WeatherWidgetHelper.forecastBaseUrl() + "/v1/forecast?" +
                "latitude=" + lat + "&longitude=" + lon +
                "&current=temperature_2m,apparent_temperature,weather_code,wind_speed_10m,relative_humidity_2m" +
                "&daily=temperature_2m_max,temperature_2m_min,weather_code" +
                "&timezone=auto&forecast_days=3&temperature_unit=" + units)

            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.requestMethod = "GET"
            conn.connect()

            if (conn.responseCode != 200) {
                WeatherWidgetRenderer.updateWeatherWidgets(ctx)
                return
            }

            val response = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(response)
            val current = json.getJSONObject("current")
            val daily = json.getJSONObject("daily")

            val temp = current.getDouble("temperature_2m").toFloat()
            // Unlike the seven-day path, every current field is required here: a missing one
            // throws from get* and the whole update is skipped.
            val feels = current.getDouble("apparent_temperature").toFloat()
            val code = current.getInt("weather_code")
            val wind = current.getDouble("wind_speed_10m").toFloat()
            val hum = current.getInt("relative_humidity_2m")

            val dailyMax = daily.getJSONArray("temperature_2m_max")
            val dailyMin = daily.getJSONArray("temperature_2m_min")
            val dailyCode = daily.getJSONArray("weather_code")

            // Time for widget display
            val cal = Calendar.getInstance()
            val h = cal.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
            val m = cal.get(Calendar.MINUTE).toString().padStart(2, '0')
            val updated = "$h:$m"

            p.edit().apply {
                putFloat("weather_temp", temp)
                putFloat("weather_feels", feels)
                putInt("weather_code", code)
                putFloat("weather_wind", wind)
                putInt("weather_humidity", hum)
                // getDouble and getInt throw on a short array, which aborts the block before
                // apply(), so a partial forecast is never stored.
                putFloat("weather_max", dailyMax.getDouble(0).toFloat())
                putFloat("weather_min", dailyMin.getDouble(0).toFloat())
                putString("weather_updated", updated)

                // Three days are written, matching forecast_days=3; any weather_fc_* indexes 3 to
                // 6 left by a seven-day fetch are not touched.
                for (i in 0 until 3) {
                    putInt("weather_fc_code_" + i, dailyCode.getInt(i))
                    putFloat("weather_fc_max_" + i, dailyMax.getDouble(i).toFloat())
                    putFloat("weather_fc_min_" + i, dailyMin.getDouble(i).toFloat())
                }
            }.apply()

            WeatherWidgetRenderer.updateWeatherWidgets(ctx)

        } catch (e: Exception) {
            // The exception is not logged; the widgets redraw with whatever values are already
            // stored.
            WeatherWidgetRenderer.updateWeatherWidgets(ctx)
        } finally {
            conn?.disconnect()
        }
    }
}
