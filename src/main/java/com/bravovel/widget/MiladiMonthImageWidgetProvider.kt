/*
 * Draws a widget showing a picture for the current month, looked up by drawable name and decoded
 * to fit the widget's maximum size. updateWidget builds the RemoteViews and decodes the image
 * through decodeScaledResourceB, using a placeholder when that fails. It then attaches a click
 * action and pushes the views. Updates and resizes both go through updateWidget, and onUpdate also
 * records each widget id's provider type in the widget_types preferences. Update and date-change
 * broadcasts redraw every widget of this provider through the render helper.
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
import render.decodeScaledResourceB
import render.updateMiladiMonthImageWidgets
import app.scheduler.WidgetHelper
import java.util.Calendar

class MiladiMonthImageWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateMiladiMonthImageWidgets(context: Context) = render.updateMiladiMonthImageWidgets(context)

        /**
         * Shown when no drawable has the month's name or its decode returns null.
         */
        private val placeholder = R.drawable.ic_hijri_image_place_holder

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val views = RemoteViews(context.packageName, R.layout.miladi_month_image_widget_layout)
                // Calendar.MONTH counts from 0, so adding 1 gives 1..12; March therefore maps to
                // styleproa3, with no zero padding.
                val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1

                val resourceName = "styleproa$currentMonth"
                val drawableId = context.resources.getIdentifier(
                    resourceName,
                    "drawable",
                    context.packageName
                )

                // getIdentifier returns 0 when no drawable has that name.
                if (drawableId != 0) {
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)

                    // These are the widget's maximum sizes in dp from the launcher options; 200 is
                    // used for any side the launcher has not reported.
                    val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200)
                    val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)

                    // Converts dp to pixels: 200 dp at density 2.75 gives 550 px, and toInt
                    // truncates any fraction.
                    val widthPx = (width * context.resources.displayMetrics.density).toInt()
                    val heightPx = (height * context.resources.displayMetrics.density).toInt()

                    val cachedBitmap = decodeScaledResourceB(context, drawableId, widthPx, heightPx)

                    if (cachedBitmap != null) {
                        views.setImageViewBitmap(R.id.image, cachedBitmap)
                    } else {
                        views.setImageViewResource(R.id.image, placeholder)
                    }
                } else {
                    views.setImageViewResource(R.id.image, placeholder)
                }

                // The click key joins a fixed prefix with the widget id, for example
                // miladiMonthImg_42, so each placed widget has its own key.
                WidgetRenderer.setClickAction(context, views, R.id.image, "miladiMonthImg_$appWidgetId")

                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // On failure updateAppWidget is never reached, so the widget keeps its previous
                // views and the error is only printed.
                e.printStackTrace()
            }
        }
    }

    /**
     * Called when the first widget of this provider is placed; it asks WidgetHelper to schedule
     * the shared periodic updates.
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
        // A resize draws the image again at the new maximum size.
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, appWidgetIds: IntArray) {
        // ✅ Track Widget Type
        appWidgetIds.forEachIndexed { index, widgetId ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit {
                    // One preference commit per id; an existing type stored for the same id is
                    // overwritten.
                    putString("type_$widgetId", "MiladiMonthImageWidgetProvider")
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
        // super.onReceive has already passed an update broadcast carrying ids to onUpdate. This
        // check also redraws all of this provider's widgets for that broadcast, and for a date
        // change, which shows the new month.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_DATE_CHANGED) {
            updateMiladiMonthImageWidgets(ctx)
        }
    }
}
