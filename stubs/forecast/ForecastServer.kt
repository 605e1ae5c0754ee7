// Stand-in for the forecast service's GET /v1/forecast (the weather fetches' host), which can't be reached here:
// a loopback HTTP server whose readings are worked out from the query (place, fields, days, unit) and the clock.
package forecast

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** Serves /v1/forecast on 127.0.0.1 at a free port; [baseUrl] is what "weather.forecast.base" takes. */
class ForecastServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each answered query with the JSON sent back, in order. */
    val answers: MutableList<Pair<Map<String, String>, JSONObject>> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/forecast") { ex -> handle(ex) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val lat = query["latitude"]?.toDoubleOrNull()
        val lon = query["longitude"]?.toDoubleOrNull()
        val (status, body) = if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180) {
            400 to JSONObject().put("error", true).put("reason", "latitude and longitude are required")
        } else {
            200 to forecast(lat, lon, query, System.currentTimeMillis()).also { answers.add(query to it) }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun forecast(lat: Double, lon: Double, q: Map<String, String>, now: Long): JSONObject {
        // Local solar time of the place: a degree of longitude is four minutes.
        val local = Instant.ofEpochMilli(now).atOffset(ZoneOffset.UTC).plusMinutes((lon * 4).toLong())
        val hour = local.hour.toDouble()
        val epochDay = local.toLocalDate().toEpochDay()
        val fahrenheit = q["temperature_unit"] == "fahrenheit"
        fun unit(c: Double) = round1(if (fahrenheit) c * 9 / 5 + 32 else c)
        // Warmer towards the equator; the day's warmest at 15:00, coolest at 03:00, a swing of ±5 °C.
        val mean = 35 - 0.5 * abs(lat)
        fun tempAt(day: Long, h: Double) = mean + (day % 5 - 2) + 5 * cos(2 * PI * (h - 15) / 24)
        fun code(day: Long) = CODES[floor(abs(lat) + abs(lon) + day).toLong().mod(CODES.size)]
        val humidity = (35 + (abs(lat * 7 + lon * 3) % 50)).roundToInt()
        val wind = round1(4 + abs(lat - lon) % 25)
        val temp = tempAt(epochDay, hour)

        val values = mapOf<String, Any>(
            "temperature_2m" to unit(temp),
            "apparent_temperature" to unit(temp + (humidity - 50) / 10.0 - wind / 10.0),
            "weather_code" to code(epochDay),
            "wind_speed_10m" to wind,
            "relative_humidity_2m" to humidity
        )
        val current = JSONObject().put("time", local.toLocalDateTime().withSecond(0).withNano(0).toString())
        q["current"]?.split(',')?.forEach { f -> values[f]?.let { current.put(f, it) } }

        val days = (q["forecast_days"]?.toIntOrNull() ?: 7).coerceIn(1, 16)
        val daily = JSONObject().put("time", JSONArray((0 until days).map { local.toLocalDate().plusDays(it.toLong()).toString() }))
        q["daily"]?.split(',')?.forEach { f ->
            val series = (0 until days).map { d ->
                val day = epochDay + d
                when (f) {
                    "temperature_2m_max" -> unit(tempAt(day, 15.0))
                    "temperature_2m_min" -> unit(tempAt(day, 3.0))
                    "weather_code" -> code(day)
                    else -> null
                }
            }
            if (series.all { it != null }) daily.put(f, JSONArray(series))
        }
        return JSONObject().put("latitude", lat).put("longitude", lon)
            .put("timezone", if (q["timezone"] == "auto") "GMT" else (q["timezone"] ?: "GMT"))
            .put("current", current).put("daily", daily)
    }

    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0

    private companion object {
        /** WMO weather codes, each drawn with its own picture in the widgets. */
        val CODES = intArrayOf(0, 1, 2, 3, 51, 61, 71, 80, 95)
    }
}
