package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.log.WidgetHelpers

/**
 * The Hijri year progress widget that WidgetRefreshTaskB (code 12) refreshes. The first commit
 * holds no view for it, so it has only the members its callers use.
 */
class HijriProgressWidgetProvider : AppWidgetProvider() {
    companion object {
        /** Sends the placed widgets of this provider through onUpdate. */
        @JvmStatic
        fun updateHijriProgressWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = WidgetHelpers.getWidgetIds(context, HijriProgressWidgetProvider::class.java, manager)
            if (ids.isNotEmpty()) HijriProgressWidgetProvider().onUpdate(context, manager, ids)
        }
    }
}
