package calendar

import android.content.Context

/**
 * The settings helpers of app.calendar.WidgetUtils under the name the month image and number
 * widgets import, plus the two readers they call by other names.
 */
object WidgetUtils {
    /** Whether background updates are on (app.calendar.WidgetUtils). */
    @JvmStatic
    fun isBackgroundServiceEnabled(context: Context): Boolean = app.calendar.WidgetUtils.isBackgroundServiceEnabled(context)

    /** Whether the app-wide glass effect is on (app.calendar.WidgetUtils). */
    @JvmStatic
    fun isGlassEnabled(context: Context): Boolean = app.calendar.WidgetUtils.isGlassEnabled(context)

    /** A hex ARGB string as a colour, else [default]. */
    @JvmStatic
    fun parseHexOrDefault(default: Int, hex: String?): Int = app.calendar.WidgetUtils.parseHexOrDefault(default, hex)

    /** A stored number of any type as Float, else [default]. */
    @JvmStatic
    fun toFloat(value: Any?, default: Float): Float = app.calendar.WidgetUtils.toFloat(value, default)

    /** Same as [toFloat]. */
    @JvmStatic
    fun toFloatOrDefault(value: Any?, default: Float): Float = app.calendar.WidgetUtils.toFloat(value, default)

    /** A stored number of any type as Int, else [default]. */
    @JvmStatic
    fun toIntOrDefault(default: Int, value: Any?): Int = app.calendar.WidgetUtils.toInt(default, value)

    /** [value] with Arabic-Indic digits when [language] is "arabic". */
    @JvmStatic
    fun localizeDigits(value: String, language: String): String = app.calendar.WidgetUtils.localizeDigits(value, language)
}
