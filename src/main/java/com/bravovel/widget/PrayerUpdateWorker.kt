/*
 * Refreshes the prayer widgets' times in a WorkManager job. doWork reads the widget style from the
 * HomeWidgetPreferences store. It takes the times either from that style's manual entries or from
 * an HTTP timings request built from stored coordinates and calculation settings, then shifts the
 * fetched times by stored per-prayer minute offsets. The results are written back to the same
 * preferences under plain, raw and prayerF-prefixed keys, after which iqama times are updated and
 * both widget providers are redrawn. The companion helpers read values whatever type they were
 * stored as, turning missing or unparsable ones into 0, 0.0 or null.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.widget.render.IqamaTimes
import app.widget.render.WidgetBitmaps
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Worker.doWork runs on WorkManager's background thread, so the blocking network read below stays
 * off the main thread.
 */
class PrayerUpdateWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    /**
     * Returns success only after the times are saved and the widgets redrawn. Any exception on the
     * way, such as a network error or a missing JSON object, is caught and ends in failure, and so
     * do zero coordinates.
     */
    override fun doWork(): Result {
        val context = applicationContext

        try {
            val data = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

            // Read widget ID
            val widgetId = data.getString("prayer_widgetStyle", "default") ?: "default"
            
            println("🆔 styleId = $widgetId")

            // Check if manual mode is enabled for this specific widget
            val isManualMode = data.getBoolean("prayer_manualMode_$widgetId", false)
            
            val times = JSONObject()

            if (isManualMode) {
                // ✅ Manual mode: Read from manual times for this specific widget
                times.put("Fajr", data.getString("prayer_manualFajr_$widgetId", "05:00"))
                times.put("Dhuhr", data.getString("prayer_manualDhuhr_$widgetId", "12:00"))
                times.put("Asr", data.getString("prayer_manualAsr_$widgetId", "15:30"))
                times.put("Maghrib", data.getString("prayer_manualMaghrib_$widgetId", "18:00"))
                times.put("Isha", data.getString("prayer_manualIsha_$widgetId", "19:30"))
                
            } else {
                // ✅ Automatic mode: Read coordinates from SharedPreferences
                // Try prayer_lat first, then fallback to lat
                val latRaw = getCoordinate(data, "prayer_lat", "lat")
                val lonRaw = getCoordinate(data, "prayer_lon", "lon")
                
                println("📍 الإحداثيات: lat=$latRaw, lon=$lonRaw")

                // ✅ Check if coordinates are valid
                if (latRaw == 0.0 || lonRaw == 0.0) {
                    println("⚠️ إحداثيات غير صالحة")
                    return Result.failure()
                }

                // readIntegerOrNull gives null for a missing or non-numeric value, so these
                // defaults also apply when a value such as "abc" is stored.
                val method = data.readIntegerOrNull("prayer_calc_method") ?: 4
                val school = data.readIntegerOrNull("prayer_calc_school") ?: 0

                // A JVM system property can override the base address. The query carries the
                // coordinates, the method and the school.
                val apiUrl =
                    (System.getProperty("prayer.timings.base") ?: "https://api.aladhan.com") + "/v1/timings?latitude=$latRaw&longitude=$lonRaw&method=$method&school=$school"

                println("🌐 URL: $apiUrl | method=$method | school=$school")

                // Both timeouts are 15 seconds. A timeout or an HTTP error surfaces as an
                // exception from getInputStream and is handled by the catch below.
                val json = URL(apiUrl).openConnection().apply {
                    connectTimeout = 15000
                    readTimeout = 15000
                }.getInputStream().use { stream ->
                    stream.readBytes().toString(Charsets.UTF_8)
                }

                val root = JSONObject(json)
                // getJSONObject throws if data or timings is absent. Each optString below instead
                // falls back to its fixed default when only that one time is missing.
                val jsonTimes = root.getJSONObject("data").getJSONObject("timings")

                val rawFajr = jsonTimes.optString("Fajr", "05:00")
                val rawSunrise = jsonTimes.optString("Sunrise", "06:00")
                val rawDhuhr = jsonTimes.optString("Dhuhr", "12:00")
                val rawAsr = jsonTimes.optString("Asr", "15:30")
                val rawMaghrib = jsonTimes.optString("Maghrib", "18:00")
                val rawIsha = jsonTimes.optString("Isha", "19:30")

                println("📋 جميع مفاتيح الإزاحة:")
                // Diagnostic only: logs every stored key that mentions offset or calculated,
                // showing which offset keys exist, and changes nothing.
                for ((key, value) in data.all) {
                    if (key.contains("offset") || key.contains("calculated")) {
                        println("   $key = $value")
                    }
                }

                // Each fetched time is shifted by its stored minute offset. Sunrise goes under the
                // lowercase key that the save step reads.
                times.put("Fajr", getAdjustedPrayerTime(data, rawFajr, widgetId, "fajr"))
                times.put("Dhuhr", getAdjustedPrayerTime(data, rawDhuhr, widgetId, "dhuhr"))
                times.put("Asr", getAdjustedPrayerTime(data, rawAsr, widgetId, "asr"))
                times.put("Maghrib", getAdjustedPrayerTime(data, rawMaghrib, widgetId, "maghrib"))
                times.put("Isha", getAdjustedPrayerTime(data, rawIsha, widgetId, "isha"))
                times.put("sunrise", getAdjustedPrayerTime(data, rawSunrise, widgetId, "sunrise"))
            }

            // Save times
            val editor = data.edit()

            editor.putString("fajr", times.optString("Fajr"))
            editor.putString("dhuhr", times.optString("Dhuhr"))
            editor.putString("asr", times.optString("Asr"))
            editor.putString("maghrib", times.optString("Maghrib"))
            editor.putString("isha", times.optString("Isha"))
            editor.putString("sunrise", times.optString("sunrise"))

            // The _raw keys receive the same values as the plain keys, offsets included.
            editor.putString("sunrise_raw", times.optString("sunrise"))

            editor.putString("fajr_raw", times.optString("Fajr"))
            editor.putString("dhuhr_raw", times.optString("Dhuhr"))
            editor.putString("asr_raw", times.optString("Asr"))
            editor.putString("maghrib_raw", times.optString("Maghrib"))
            editor.putString("isha_raw", times.optString("Isha"))

            // For prayerF widget
            val widgetIdF = data.getString("prayerF_widgetStyle", null)
            editor.putString("prayerF_fajr_raw_$widgetIdF", times.optString("Fajr"))
            editor.putString("prayerF_sunrise_raw_$widgetIdF", times.optString("sunrise"))

            editor.putString("prayerF_dhuhr_raw_$widgetIdF", times.optString("Dhuhr"))
            editor.putString("prayerF_asr_raw_$widgetIdF", times.optString("Asr"))
            editor.putString("prayerF_maghrib_raw_$widgetIdF", times.optString("Maghrib"))
            editor.putString("prayerF_isha_raw_$widgetIdF", times.optString("Isha"))

            editor.putString("sunrise_raw_$widgetIdF", times.optString("sunrise"))

            editor.apply()

            println("✅ تم حفظ الأوقات:")
            println("   fajr    = ${times.optString("Fajr")}")
            println("   sunrise = ${times.optString("sunrise")}")
            println("   dhuhr   = ${times.optString("Dhuhr")}")
            println("   asr     = ${times.optString("Asr")}")
            println("   maghrib = ${times.optString("Maghrib")}")
            println("   isha    = ${times.optString("Isha")}")

            // Runs after the save so it works from the freshly written times, keyed by the same
            // style id.
            IqamaTimes.updateIqamaTimes(data, widgetId)

            val appWidgetManager = AppWidgetManager.getInstance(context)

            // Update PrayerWidgetProvider widgets
            val fullComponent = ComponentName(context, PrayerWidgetProvider::class.java)
            val fullIds = appWidgetManager.getAppWidgetIds(fullComponent)
            if (fullIds.isNotEmpty()) {
                // The provider is created directly and its onUpdate is called with every placed
                // widget id, instead of going through a broadcast. The call is skipped when no
                // such widget is placed.
                val prayerWidgetProvider = PrayerWidgetProvider()
                prayerWidgetProvider.onUpdate(context, appWidgetManager, fullIds)
            }

            // Update the bar widgets, which read the prayerF times saved above
            val flatComponent = ComponentName(context, PrayerWidgetBarProvider::class.java)
            val flatIds = appWidgetManager.getAppWidgetIds(flatComponent)
            if (flatIds.isNotEmpty()) {
                val prayerFWidgetProvider = PrayerWidgetBarProvider()
                prayerFWidgetProvider.onUpdate(context, appWidgetManager, flatIds)
            }
            
            val nowBarRunning = TestNowBarService.isActive
            WidgetBitmaps.refreshNowBar(context)


            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only after the catch. A failure result makes WorkManager record the run as
        // failed without retrying it.
        return Result.failure()
    }
    
    companion object {
        /**
         * Get coordinate with fallback key support
         */
        private fun getCoordinate(
            prefs: SharedPreferences, 
            primaryKey: String, 
            fallbackKey: String
        ): Double {
            // Try primary key first
            var value = readDouble(prefs, primaryKey)
            // Exactly 0.0 counts as absent, so a prayer_lat stored as 0 falls through to lat. When
            // both keys give 0.0, doWork rejects the coordinates.
            if (value == 0.0) {
                // Try fallback key
                value = readDouble(prefs, fallbackKey)
                if (value == 0.0) {
                    println("⚠️ لم نجد إحداثية في $primaryKey أو $fallbackKey")
                } else {
                    println("📍 وجدنا إحداثية في $fallbackKey = $value")
                }
            } else {
                println("📍 وجدنا إحداثية في $primaryKey = $value")
            }
            return value
        }

        /**
         * Adds a per-prayer minute offset to an HH:mm string and returns the result as zero-padded
         * 24-hour HH:mm.
         */
        private fun getAdjustedPrayerTime(
            prefs: SharedPreferences,
            original: String,
            widgetId: String,
            prayerName: String
        ): String {
            // A missing or non-numeric offset reads as 0.
            var offsetMinutes = readInt(prefs, "prayer_calculated_offset_${prayerName}_$widgetId")

            // 🔁 لو ما وجدناه، نبحث عن مفاتيح بديلة (fallback)
            if (!prefs.contains("prayer_calculated_offset_${prayerName}_$widgetId")) {
                val fallbackKeys = listOf(
                    "prayer_calculated_offset_${prayerName}_style_1",
                    "prayer_calculated_offset_${prayerName}_1",
                    "prayer_calculated_offset_${prayerName}_default"
                )
                for (key in fallbackKeys) {
                    val value = readInt(prefs, key)
                    if (value != 0) {
                        println("✅ إزاحة من مفتاح بديل: $key = $value")
                        offsetMinutes = value
                        break
                    }
                }
            }

            println("⏰ $prayerName: أصلي=$original | إزاحة=$offsetMinutes دقيقة")

            // With a zero offset the input is returned untouched, so a string that would not parse
            // still passes through.
            if (offsetMinutes == 0) return original

            // Parsing puts the time on the epoch day and Calendar arithmetic wraps across
            // midnight. For example, 23:50 plus 20 gives 00:10, and 00:05 minus 10 gives 23:55.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            val parsed: Date? = sdf.parse(original)
            if (parsed != null) {
                val calendar = Calendar.getInstance()
                calendar.time = parsed
                calendar.add(Calendar.MINUTE, offsetMinutes)

                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)
                // Locale.US keeps the digits ASCII whatever the device locale is.
                val adjusted = String.format(Locale.US, "%02d:%02d", hour, minute)

                println("✅ $prayerName بعد الإزاحة: $adjusted")
                return adjusted
            }

            return original
        }

        // ✅ READ DOUBLE ROBUST
        private fun readDouble(prefs: SharedPreferences, key: String): Double {
            // Reads through prefs.all because the typed getters throw ClassCastException when the
            // stored type differs. Float, Double, Long, Int and numeric String all convert, and
            // anything else gives 0.0.
            return try {
                when (val value = prefs.all[key]) {
                    is Float -> value.toDouble()
                    is Double -> value
                    is Long -> value.toDouble()
                    is Int -> value.toDouble()
                    is String -> value.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                }
            } catch (e: Exception) {
                println("❌ خطأ في قراءة $key: ${e.message}")
                0.0
            }
        }

        // Reads an Int, or null when missing or not a number
        private fun SharedPreferences.readIntegerOrNull(key: String): Int? {
            // A Long is narrowed with toInt, which keeps only its low 32 bits if it is out of
            // range. A Float or Double falls to null, so the caller's default applies.
            return try {
                when (val value = all[key]) {
                    is Int -> value
                    is Long -> value.toInt()
                    is String -> value.toIntOrNull()
                    else -> null
                }
            } catch (e: Exception) {
                println("❌ خطأ في قراءة $key: ${e.message}")
                null
            }
        }

        // Reads an offset in minutes, 0 when missing or not a number
        private fun readInt(prefs: SharedPreferences, key: String): Int {
            // Same conversion as readIntegerOrNull but with 0 in place of null, which
            // getAdjustedPrayerTime treats as no offset; a stored String "-5" gives -5.
            return try {
                when (val value = prefs.all[key]) {
                    is Int -> value
                    is Long -> value.toInt()
                    is String -> value.toIntOrNull() ?: 0
                    else -> 0
                }
            } catch (e: Exception) {
                println("❌ خطأ في قراءة offset $key: ${e.message}")
                0
            }
        }
    }
}
