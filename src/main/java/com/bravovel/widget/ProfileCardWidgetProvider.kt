package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.log.WidgetHelpers

/**
 * The profile card widget that WidgetRefreshTaskB (code 18) refreshes. The first commit holds no
 * view for it, so it has only the members its callers use.
 */
class ProfileCardWidgetProvider : AppWidgetProvider() {
    companion object {
        /** Sends the placed widgets of this provider through onUpdate. */
        @JvmStatic
        fun updateProfileCardWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = WidgetHelpers.getWidgetIds(context, ProfileCardWidgetProvider::class.java, manager)
            if (ids.isNotEmpty()) ProfileCardWidgetProvider().onUpdate(context, manager, ids)
        }
    }
}
