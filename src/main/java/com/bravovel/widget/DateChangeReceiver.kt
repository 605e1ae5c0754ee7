package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Forces an immediate update of the date widgets when the date, the time
 * or the time zone changes.
 */
class DateChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                // Only broadcast when date widgets are present
                val widgetManager = AppWidgetManager.getInstance(context)
                // Only DateWidgetProvider instances are looked up. Nothing is sent when none
                // exist.
                val dateWidgetIds = widgetManager.getAppWidgetIds(ComponentName(context, DateWidgetProvider::class.java))
                if (dateWidgetIds.isNotEmpty()) {
                    // The explicit component means only that provider receives this intent. The id
                    // extra lets its onUpdate receive exactly these widgets.
                    val updateDate = Intent(context, DateWidgetProvider::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dateWidgetIds)
                    }
                    context.sendBroadcast(updateDate)
                }
            }
        }
    }
}
