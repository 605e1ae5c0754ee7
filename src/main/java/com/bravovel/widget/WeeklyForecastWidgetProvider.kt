package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.log.WidgetHelpers

/**
 * The weekly forecast widget that WidgetRefreshTaskA (code 12) refreshes. The first commit holds
 * no view for it, so it has only the members its callers use.
 */
class WeeklyForecastWidgetProvider : AppWidgetProvider() {
    companion object {
        /** Sends the placed widgets of this provider through onUpdate. */
        @JvmStatic
        fun updateWeeklyWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = WidgetHelpers.getWidgetIds(context, WeeklyForecastWidgetProvider::class.java, manager)
            if (ids.isNotEmpty()) WeeklyForecastWidgetProvider().onUpdate(context, manager, ids)
        }
    }
}
