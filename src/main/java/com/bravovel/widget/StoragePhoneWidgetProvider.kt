/*
 * Draws a storage-usage gauge widget. updateWidget takes the current usage from
 * WidgetBitmaps.storageUsage and renders a gauge bitmap in the fixed ayman3 font. The bitmap is
 * sized from the widget's maximum dp dimensions and posted through RemoteViews. onUpdate records
 * each id in widget_types and draws it, onAppWidgetOptionsChanged redraws on resize, and onEnabled
 * schedules updates through WidgetHelper.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps

class StoragePhoneWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Registration and drawing happen together per id, so each id is recorded in widget_types
        // just before it is drawn.
        for (appWidgetId in appWidgetIds) {
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$appWidgetId", "StoragePhoneWidgetProvider").apply()
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    companion object {
        /**
         * Draws one gauge. Exceptions are logged together with the throwable, and the widget keeps
         * its previous image.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                
                val density = context.resources.displayMetrics.density
                // Only the max dimensions are read, defaulting to 70 dp when absent.
                val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 70)
                val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 70)

                // Each side is raised to at least 120 px, with no upper cap. For example, 70 dp at
                // density 1 gives 70 px, which is lifted to 120, while at density 3 it gives 210.
                var widthPx = (widthDp * density).toInt()
                var heightPx = (heightDp * density).toInt()
                
                // Fallbacks for minimum sane bound
                if (widthPx < 120) widthPx = 120
                if (heightPx < 120) heightPx = 120

                val typeface = FontRegistry.getTypeface(context, "ayman3")
                // Only storage.first is used below, as the gauge's used percentage.
                val storage = WidgetBitmaps.storageUsage()
                
                // widthPx is passed as sizePx, alongside heightPx as the second dimension.
                val bitmap = WidgetBitmaps.createGaugeBitmap(
                    usedPercent = storage.first,
                    typeface = typeface,
                    sizePx = widthPx,
                    heightPx = heightPx,
                    context = context
                )

                val views = RemoteViews(context.packageName, R.layout.widget_storage_phone)
                views.setImageViewBitmap(R.id.storage_phone_image, bitmap)
                
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                WidgetHelpers.logErrorWithException("❌ ", e.message, "StoragePhone", e)
            }
        }
    }

}
