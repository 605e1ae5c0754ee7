/*
 * Holds one immutable battery reading. Its companion has a display helper that needs no instance
 * and works on any string, not only battery values.
 */
package app.widget.render

/**
 * Data class for battery information
 */
data class BatteryInfo(
    val level: Int,
    val isCharging: Boolean,
    val chargingType: String,
    val temperature: Float,
    val voltage: Float,
    val health: String,
    val timeRemainingMs: Long
) {
    companion object {
        // Replaces Western digits with Arabic-Indic digits
        fun toArabicDigits(s: String): String {
            val digitMap =
                mapOf(
                    '0' to '٠',
                    '1' to '١',
                    '2' to '٢',
                    '3' to '٣',
                    '4' to '٤',
                    '5' to '٥',
                    '6' to '٦',
                    '7' to '٧',
                    '8' to '٨',
                    '9' to '٩'
                )
            // Characters without a mapping, such as '%' or spaces, pass through unchanged, so
            // "45%" becomes "٤٥%".
            return s.map { digitMap[it] ?: it }.joinToString("")
        }
    }
}
