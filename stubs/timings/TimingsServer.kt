// Stand-in for the prayer timings service's GET /v1/timings (PrayerUpdateWorker's host), which can't be reached here:
// a loopback HTTP server whose data.timings are computed by the adhan library for the query's place (latitude,
// longitude), day (date=DD-MM-YYYY, else today), method and school, as "HH:mm" in the query's timezonestring (else
// the device's zone).
package timings

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlin.math.abs
import org.json.JSONObject

/** Serves /v1/timings on 127.0.0.1 at a free port; [baseUrl] is what "prayer.timings.base" takes. */
class TimingsServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each query with the JSON sent back (an error too), in order. */
    val answers: MutableList<Pair<Map<String, String>, JSONObject>> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/timings") { ex -> handle(ex) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = try {
            JSONObject().put("code", 200).put("status", "OK").put("data", timings(q))
        } catch (e: IllegalArgumentException) {
            JSONObject().put("code", 400).put("status", "BAD_REQUEST").put("data", e.message)
        }
        answers.add(q to body)
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(body.getInt("code"), bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun timings(q: Map<String, String>): JSONObject {
        val lat = q["latitude"]?.toDoubleOrNull()
        val lon = q["longitude"]?.toDoubleOrNull()
        require(lat != null && lon != null && abs(lat) <= 90 && abs(lon) <= 180) { "latitude and longitude are required" }
        val zone = try { q["timezonestring"]?.let { ZoneId.of(it) } ?: ZoneId.systemDefault() } catch (e: Exception) {
            throw IllegalArgumentException("unknown timezonestring")
        }
        val day = try { q["date"]?.let { LocalDate.parse(it, DAY) } ?: LocalDate.now(zone) } catch (e: Exception) {
            throw IllegalArgumentException("date must be DD-MM-YYYY")
        }
        val params = (METHODS[q["method"]?.toIntOrNull()] ?: CalculationMethod.MUSLIM_WORLD_LEAGUE).parameters
        params.madhab = if (q["school"] == "1") Madhab.HANAFI else Madhab.SHAFI
        val t = PrayerTimes(Coordinates(lat, lon), DateComponents(day.year, day.monthValue, day.dayOfMonth), params)
        val times = listOf("Fajr" to t.fajr, "Sunrise" to t.sunrise, "Dhuhr" to t.dhuhr, "Asr" to t.asr, "Maghrib" to t.maghrib, "Isha" to t.isha)
        require(times.all { it.second != null }) { "no prayer times for this place and day" }
        val out = JSONObject()
        for ((name, at) in times) out.put(name, HM.format((at as Date).toInstant().atZone(zone)))
        return JSONObject().put("timings", out)
    }

    private companion object {
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

        /** The service's method numbers that adhan has; any other falls back to the Muslim World League. */
        val METHODS = mapOf(
            1 to CalculationMethod.KARACHI, 2 to CalculationMethod.NORTH_AMERICA, 3 to CalculationMethod.MUSLIM_WORLD_LEAGUE,
            4 to CalculationMethod.UMM_AL_QURA, 5 to CalculationMethod.EGYPTIAN, 8 to CalculationMethod.DUBAI,
            9 to CalculationMethod.KUWAIT, 10 to CalculationMethod.QATAR, 11 to CalculationMethod.SINGAPORE,
            15 to CalculationMethod.MOON_SIGHTING_COMMITTEE, 16 to CalculationMethod.DUBAI
        )
    }
}
