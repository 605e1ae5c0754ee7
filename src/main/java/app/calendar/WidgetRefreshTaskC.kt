/*
 * Picks one of four widget refreshes by an integer code set at construction and runs it when the
 * instance is invoked as a no-argument function. Codes 0, 1 and 2 have fixed branches. Every other
 * value, such as 3 or -1, refreshes PetalClockWidgetProvider.
 */
package app.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import app.log.WidgetHelpers
import com.bravovel.widget.AnalogClockWidgetProvider
import com.bravovel.widget.ClockShadowWidgetProvider
import com.bravovel.widget.PetalClockWidgetProvider
import com.bravovel.widget.WeekDayImageWidgetProvider

// Refreshes the widgets of one type, chosen by timeBasedTextWidget.
class WidgetRefreshTaskC(
    val context: Context,
    val timeBasedTextWidget: Int
) : () -> Unit {
    override fun invoke() {
        when (timeBasedTextWidget) {
            0 -> WeekDayImageWidgetProvider.updateWeekDayImageWidgets(context)
            1 -> AnalogClockWidgetProvider.updateAnalogClockWidgets(context)
            2 -> {
                val manager = AppWidgetManager.getInstance(context)
                // ClockShadowWidgetProvider is refreshed only when the lookup finds placed ids, by
                // calling onUpdate on a new instance. The other three codes use static helpers
                // that take only the Context.
                val ids = WidgetHelpers.getWidgetIds(context, ClockShadowWidgetProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    ClockShadowWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            else -> PetalClockWidgetProvider.updatePetalClockWidgets(context)
        }
    }
}
