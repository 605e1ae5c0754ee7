package scheduling

import android.content.Context
import app.scheduler.WidgetHelper

/** Schedules the periodic widget updates (the widgets' shared update alarms and work). */
fun scheduleAllUpdates(context: Context) = WidgetHelper.scheduleAllUpdates(context)
