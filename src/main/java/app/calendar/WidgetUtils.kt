package app.calendar

import android.content.Context

object WidgetUtils {
    /**
     * Keys are only the ten ASCII digits. Any other char has no entry, so toArabicDigits copies it
     * unchanged.
     */
    @JvmField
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

    /** Converts Western digits to Arabic-Indic digits when [language] is "arabic". */
    @JvmStatic
    fun localizeDigits(value: String, language: String): String {
        // Only the exact lowercase string "arabic" converts. Any other value, including "Arabic",
        // returns [value] as is.
        return if (language == "arabic") toArabicDigits(value) else value
    }

    /**
     * Converts a raw stored value of various types (including String) to Float, falling back to
     * [default].
     */
    @JvmStatic
    fun toFloat(value: Any?, default: Float): Float {
        return when (value) {
            is Double -> value.toFloat()
            is Float -> value
            is Int -> value.toFloat()
            is Long -> {
                // Longs outside Int range are treated as the raw IEEE 754 bits of a double,
                // ones within it as plain numeric values.
                if (value > Int.MAX_VALUE || value < Int.MIN_VALUE)
                        java.lang.Double.longBitsToDouble(value).toFloat()
                else value.toFloat()
            }
            is String -> value.toFloatOrNull() ?: default
            else -> default
        }
    }

    /**
     * Converts various types (String, Long, Double) to Int, falling back to [default].
     */
    @JvmStatic
    fun toInt(default: Int, value: Any?): Int {
        // Double truncates toward zero, so 3.9 becomes 3. A Long outside Int range keeps its low
        // 32 bits. A String such as "3.5" fails toIntOrNull and yields [default].
        return when (value) {
            is Long -> value.toInt()
            is Double -> value.toInt()
            is Int -> value
            is String -> value.toIntOrNull() ?: default
            else -> default
        }
    }

    /**
     * Checks if the global glass effect is enabled in shared preferences.
     */
    @JvmStatic
    fun isGlassEnabled(ctx: Context): Boolean {
        // Any failure reading the preference reports the effect as disabled.
        return try {
            val sp = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            sp.getBoolean("global_glassEnabled", false)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks if background updates are enabled via user preference.
     */
    @JvmStatic
    fun isBackgroundServiceEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("widget_bg_prefs", Context.MODE_PRIVATE)
        // Defaults to true, so background updates stay on until the flag is explicitly stored as
        // false.
        return prefs.getBoolean("bg_service_enabled", true)
    }

    /** Parses a hex string with a fallback value. */
    @JvmStatic
    fun parseHexOrDefault(default: Int, hex: String?): Int {
        return try {
            // toLong(16) then toInt keeps the low 32 bits, so "FFFFFFFF" becomes -1. Null, a "#"
            // prefix or non-hex text yields [default].
            hex?.toLong(16)?.toInt() ?: default
        } catch (_: Exception) {
            default
        }
    }

    /** Same as [toFloat]: a stored setting of any type as Float, or [default]. */
    @JvmStatic
    fun readFloat(value: Any?, default: Float): Float = toFloat(value, default)

    /** Same as [toFloat]. */
    @JvmStatic
    fun getFloatOrDefault(value: Any?, default: Float): Float = toFloat(value, default)

    /** Same as [toFloat]. */
    @JvmStatic
    fun parseFloat(value: Any?, default: Float): Float = toFloat(value, default)

    /** Same as [toInt]: a stored setting of any type as Int, or [default]. */
    @JvmStatic
    fun readInt(default: Int, value: Any?): Int = toInt(default, value)

    /** Same as [parseHexOrDefault]: a stored hex colour, or [default]. */
    @JvmStatic
    fun parseColor(default: Int, hex: String?): Int = parseHexOrDefault(default, hex)

    /** Same as [isGlassEnabled]: the default of a widget's own glass setting. */
    @JvmStatic
    fun isGlassDefault(ctx: Context): Boolean = isGlassEnabled(ctx)

    /** Same as [isBackgroundServiceEnabled], under the names that the widgets' onEnabled use. */
    @JvmStatic
    fun shouldScheduleUpdates(context: Context): Boolean = isBackgroundServiceEnabled(context)

    /** Same as [isBackgroundServiceEnabled]. */
    @JvmStatic
    fun isSupported(context: Context): Boolean = isBackgroundServiceEnabled(context)

    /** Same as [isBackgroundServiceEnabled]. */
    @JvmStatic
    fun isConfigured(context: Context): Boolean = isBackgroundServiceEnabled(context)

    /** Same as [isBackgroundServiceEnabled]. */
    @JvmStatic
    fun isAvailable(context: Context): Boolean = isBackgroundServiceEnabled(context)

    /** Replaces each Western digit in [text] with its Arabic-Indic counterpart. */
    @JvmStatic
    fun toArabicDigits(text: String): String {
        // Each char maps to exactly one char, so the output length equals the input length.
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val char = text[i]
            sb.append(digitMap[char] ?: char)
            i += 1
        }
        return sb.toString()
    }
}
