package background

import android.content.Context
import app.calendar.WidgetUtils

/** Whether the user keeps background widget updates on (on until switched off). */
fun isBackgroundServiceEnabled(context: Context): Boolean = WidgetUtils.isBackgroundServiceEnabled(context)
