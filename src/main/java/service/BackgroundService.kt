package service

import android.content.Context
import app.calendar.WidgetUtils

/** Whether the user keeps background widget updates on (see WidgetUtils.isBackgroundServiceEnabled). */
object BackgroundService {
    @JvmStatic
    fun isBackgroundServiceEnabled(context: Context): Boolean = WidgetUtils.isBackgroundServiceEnabled(context)
}
