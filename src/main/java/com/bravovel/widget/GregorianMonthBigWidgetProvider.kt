package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.log.WidgetHelpers

/**
 * The big Gregorian month widget: its settings are keyed for ProviderDispatch (kind 8) and
 * WidgetRefreshTaskB (code 27) refreshes it. The first commit holds no view for it, so it has only
 * the members its callers use.
 */
class GregorianMonthBigWidgetProvider : AppWidgetProvider() {
    companion object {
        /** A setting of style [style], e.g. prefKey("s1", "bgColor") gives "gregorianMonthBig_bgColor_s1". */
        @JvmStatic
        fun prefKey(style: String, key: String): String = "gregorianMonthBig_${key}_$style"

        /** Sends the placed widgets of this provider through onUpdate. */
        @JvmStatic
        fun updateGregorianMonthBigWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = WidgetHelpers.getWidgetIds(context, GregorianMonthBigWidgetProvider::class.java, manager)
            if (ids.isNotEmpty()) GregorianMonthBigWidgetProvider().onUpdate(context, manager, ids)
        }
    }
}
