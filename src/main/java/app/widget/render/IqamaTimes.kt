/*
 * Reads the stored azan times for five prayers from SharedPreferences, adds a minute offset to
 * each, and writes the result back under "<prayer>_iqama". getIqamaOffset finds the offset from a
 * key built from the prayer name and a caller-given suffix, and falls back to a built-in default.
 * updateIqamaTimes calls it once per prayer inside a single edit batch, so all iqama values are
 * applied together when the block ends.
 */
package app.widget.render

import android.content.SharedPreferences
import androidx.core.content.edit
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 🔧 حساب أوقات الإقامة
 */
abstract class IqamaTimes {
    companion object {
        // الصلوات الرئيسية
        val prayerNames = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

        // Offsets الافتراضية
        val iqamaOffsets =
            mapOf("fajr" to 20, "dhuhr" to 15, "asr" to 15, "maghrib" to 10, "isha" to 15)

        /**
         * The offset may be stored as an Int, a Long or a numeric String. Any other type, a failed
         * read or an unknown prayer gives the default; for example, the String "12" gives 12,
         * while a Float stored for "fajr" gives 20.
         */
        fun getIqamaOffset(prefs: SharedPreferences, prayerName: String, suffix: String): Int {
            val defaultOffset = iqamaOffsets[prayerName] ?: 15
            val key = "prayer_iqama_offset_${prayerName}_$suffix"

            val raw =
                try {
                    // Reading through prefs.all avoids the ClassCastException that getInt throws
                    // when the value was saved as a String.
                    val value = prefs.all[key]

                    when (value) {
                        is Int -> value
                        is Long -> value.toInt()
                        is String -> value.toIntOrNull()
                        else -> null
                    }
                } catch (e: Exception) {
                    null
                }

            return raw ?: defaultOffset
        }

        /**
         * Times are parsed as "HH:mm", and Calendar wraps the sum past midnight, so 23:50 plus 15
         * minutes is stored as "00:05". If the time cannot be parsed, the azan string is stored
         * unchanged as the iqama time.
         */
        fun updateIqamaTimes(prefs: SharedPreferences, suffix: String) {
            prefs.edit {
                prayerNames.forEach { prayer ->
                    val azan = prefs.getString(prayer, null)

                    // A prayer with no stored azan time gets no write, so any earlier iqama value
                    // stored under its key stays as it was.
                    if (!azan.isNullOrEmpty()) {
                        val offset = getIqamaOffset(prefs, prayer, suffix)

                        val iqama =
                            try {
                                val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
                                val azanTime = formatter.parse(azan)

                                if (azanTime != null) {
                                    Calendar.getInstance().apply {
                                        time = azanTime
                                        add(Calendar.MINUTE, offset)
                                    }
                                    .let { cal ->
                                        String.format(
                                            Locale.US,
                                            "%02d:%02d",
                                            cal[Calendar.HOUR_OF_DAY],
                                            cal[Calendar.MINUTE],
                                        )
                                    }
                                } else {
                                    azan
                                }
                            } catch (e: Exception) {
                                println("❌ خطأ في حساب وقت الإقامة: ${e.message}")
                                azan
                            }

                        putString("${prayer}_iqama", iqama)

                        println("🕌 $prayer: أذان=$azan | إقامة(+$offset)=$iqama")
                    } else {
                        println("⚠️ لا يوجد وقت أذان محفوظ لـ $prayer")
                    }
                }
            }
        }
    }
}
