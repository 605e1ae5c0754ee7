/*
 * Draws a second Hijri-month picture widget. It works like the brandmonth one but uses drawables
 * named month<n>, its own layout, and decodeScaledResourceAlt for scaling. The month comes from
 * today's Hijri date, moved by the stored day offset when that offset is not 0. The name is
 * resolved to a resource, scaled to the widget's size in pixels, and pushed with a per-widget
 * click key. Per-id callbacks and the update and date-change broadcasts follow the same path as in
 * the other image provider. Here the broadcasts go through the updateHijriMonthImageWidgets
 * helper.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import calendar.WidgetUtils
import render.WidgetRenderer
import render.decodeScaledResourceAlt
import render.updateHijriMonthImageWidgets
import app.scheduler.WidgetHelper
import java.time.Period
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

class HijriMonthImageWidgetProvider1 : AppWidgetProvider() {
    override fun onUpdate(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The stored type for each id is "HijriMonthImageWidgetProvider1". That value is what
        // separates these widgets from the other image provider's entries in widget_types.
        for (appWidgetId in appWidgetIds) {
            // Save type for routing
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$appWidgetId", "HijriMonthImageWidgetProvider1").apply()
        }
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, mgr, ctx)
        }
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions)
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // An update broadcast is first passed by super.onReceive to onUpdate, so these widgets are
        // drawn there and again by the helper. A date change only triggers the helper.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_DATE_CHANGED
        ) {
            updateHijriMonthImageWidgets(ctx)
        }
    }

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateHijriMonthImageWidgets(context: Context) = render.updateHijriMonthImageWidgets(context)

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, ctx: Context) {
            // Exceptions are printed, not rethrown. The widget then stays as it was, because
            // updateAppWidget is never reached.
            try {
                val views = RemoteViews(ctx.packageName, R.layout.hijri_month_image_widget_1)
                // Hijri Month Image (month1..month12)
                var monthOfYear = HijrahDate.now().get(ChronoField.MONTH_OF_YEAR)
                try {
                    val prefs = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    val hijriOffset = prefs.getInt("hijriOffset", 0)
                    if (hijriOffset != 0) {
                        // For example, an offset of +2 on the 29th of a month can cross into the
                        // next month and give a higher month number. If reading preferences fails,
                        // the unshifted month is used.
                        monthOfYear = HijrahDate.now().plus(hijriOffset.toLong(), java.time.temporal.ChronoUnit.DAYS).get(ChronoField.MONTH_OF_YEAR)
                    }
                } catch (e: Exception) {
                    // Keep the month without offset
                }

                val resId = ctx.resources.getIdentifier("month$monthOfYear", "drawable", ctx.packageName)
                // The widget size is only read when the month drawable exists. A missing name
                // (getIdentifier returns 0) goes straight to the month1 fallback without sizing.
                if (resId != 0) {
                    // Get widget dimensions for optimal scaling
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200)
                    val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)
                    val density = ctx.resources.displayMetrics.density
                    // dp times density gives pixels, for example the default 200 dp at density 3
                    // gives 600 px.
                    val targetWidth = (minWidth * density).toInt()
                    val targetHeight = (minHeight * density).toInt()
                    
                    val bitmap = decodeScaledResourceAlt(
                        ctx,
                        resId,
                        targetWidth,
                        targetHeight
                    )
                    // A null bitmap from decodeScaledResourceAlt also falls back to month1, so the
                    // widget always gets some image.
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.widgetImage, bitmap)
                    } else {
                        views.setImageViewResource(R.id.widgetImage, R.drawable.month1)
                    }
                } else {
                    views.setImageViewResource(R.id.widgetImage, R.drawable.month1)
                }

                // The key has the form hijriMonthImg1_<id>, which keeps it apart from the keys of
                // the other image provider.
                WidgetRenderer.setClickAction(ctx, views, R.id.widgetImage, "hijriMonthImg1_$appWidgetId")

                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
