package utils

import android.content.Context

/** The glass and background-service switches, read as app.calendar.WidgetUtils reads them. */
object WidgetUtils {
    @JvmStatic
    fun isGlassEnabled(context: Context): Boolean = app.calendar.WidgetUtils.isGlassEnabled(context)

    @JvmStatic
    fun isBackgroundServiceEnabled(context: Context): Boolean = app.calendar.WidgetUtils.isBackgroundServiceEnabled(context)
}
