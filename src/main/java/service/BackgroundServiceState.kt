package service

import android.content.Context

/** Whether background widget updates are on (the flag app.calendar.WidgetUtils reads). */
fun isBackgroundServiceEnabled(context: Context): Boolean = app.calendar.WidgetUtils.isBackgroundServiceEnabled(context)
