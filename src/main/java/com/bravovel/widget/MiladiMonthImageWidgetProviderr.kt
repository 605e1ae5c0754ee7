/*
 * Draws a widget showing a picture for the current month, found by a zero-padded drawable name and
 * decoded to fit the widget's maximum size. updateWidget builds the RemoteViews and decodes the
 * image through decodeScaledResourceC, with a placeholder as fallback. It then sets a click action
 * and pushes the views. Update and resize callbacks route through it, and onUpdate also records
 * each id's provider type in widget_types. Update and date-change broadcasts redraw every widget
 * of this provider through the render helper.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.content.edit
import calendar.WidgetUtils
import render.WidgetRenderer
import render.decodeScaledResourceC
import render.updateMonthImageWidgets
import app.scheduler.WidgetHelper
import java.util.Calendar

class MiladiMonthImageWidgetProviderr : AppWidgetProvider() {

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateMonthImageWidgets(context: Context) = render.updateMonthImageWidgets(context)

        /**
         * Used when the month drawable is missing or cannot be decoded.
         */
        private val placeholder = R.drawable.ic_hijri_image_place_holder

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val views = RemoteViews(context.packageName, R.layout.miladi_month_image_widget_layoutt)
                val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
                // Pads months below 10 with a zero: March gives melade03 and November gives
                // melade11.
                val resourceName = if (currentMonth < 10) "melade0$currentMonth" else "melade$currentMonth"
                val drawableId = context.resources.getIdentifier(
                    resourceName, "drawable", context.packageName
                )

                // getIdentifier returns 0 when no drawable has that name.
                if (drawableId != 0) {
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)

                    // Maximum widget size in dp as reported by the launcher, with 200 for any side
                    // it does not supply.
                    val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200)
                    val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)

                    // Converts dp to pixels, truncating: 180 dp at density 3.0 becomes 540 px.
                    val widthPx = (width * context.resources.displayMetrics.density).toInt()
                    val heightPx = (height * context.resources.displayMetrics.density).toInt()

                    val cachedBitmap = decodeScaledResourceC(context, drawableId, widthPx, heightPx)

                    if (cachedBitmap != null) {
                        views.setImageViewBitmap(R.id.image, cachedBitmap)
                    } else {
                        views.setImageViewResource(R.id.image, placeholder)
                    }
                } else {
                    views.setImageViewResource(R.id.image, placeholder)
                }

                // The key prefix miladiMonthImg2_ plus the widget id keeps these click actions
                // apart from those of the other month-image providers.
                WidgetRenderer.setClickAction(context, views, R.id.image, "miladiMonthImg2_$appWidgetId")
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // The exception is only printed; because updateAppWidget is skipped, the widget
                // keeps what it showed before.
                e.printStackTrace()
            }
        }
    }

    /**
     * Called when the first widget of this provider is placed; it schedules the shared updates
     * through WidgetHelper.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // ✅ Check if Background Service is enabled

        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(ctx,mgr,appWidgetId,newOptions)
        // A resize decodes the image again for the new size.
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, appWidgetIds: IntArray) {
        // ✅ Track Widget Type
        appWidgetIds.forEachIndexed { index, widgetId ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit {
                    // Stores this provider's name under the widget id, replacing any earlier entry
                    // for that id.
                    putString("type_$widgetId", "MiladiMonthImageWidgetProviderr")
                }

        }
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, mgr, ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)

    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // Update broadcasts that carry ids have already reached onUpdate through super.onReceive.
        // Here they, and date changes, also trigger a redraw of every widget of this provider.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_DATE_CHANGED) {
            updateMonthImageWidgets(ctx)
        }
    }
}
