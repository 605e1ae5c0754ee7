/*
 * Shows a picture for the current Hijri month as a home-screen widget. The picture is the drawable
 * named brandmonth_<month>, where the month can be shifted by a day offset stored in preferences.
 * It is scaled to the widget's reported size and sent through RemoteViews. onUpdate and
 * onAppWidgetOptionsChanged redraw single ids through the companion updateWidget. Update and
 * date-change broadcasts go to a helper that redraws every placed widget. onUpdate also records
 * each id's provider name before drawing.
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
import render.decodeScaledResource
import render.refreshHijriMonthImageWidgets
import app.scheduler.WidgetHelper
import java.time.Period
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

class HijriMonthImageWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each id is stored under type_<id>, for example type_42 gets
        // "HijriMonthImageWidgetProvider". apply() writes it asynchronously, so the drawing loop
        // below does not wait for the write.
        for (appWidgetId in appWidgetIds) {
            // Save type for routing
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$appWidgetId", "HijriMonthImageWidgetProvider").apply()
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
        // super.onReceive already passes ACTION_APPWIDGET_UPDATE on to onUpdate, so the ids in
        // such an intent are drawn there and again by the helper. ACTION_DATE_CHANGED only reaches
        // this branch, which moves the image on to a new month.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_DATE_CHANGED
        ) {
            refreshHijriMonthImageWidgets(ctx)
        }
    }

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun refreshHijriMonthImageWidgets(context: Context) = render.refreshHijriMonthImageWidgets(context)

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            // If building or sending the views throws, the stack trace is printed, updateAppWidget
            // is skipped and the widget keeps its previous image.
            try {
                val views = RemoteViews(context.packageName, R.layout.hijri_month_image_widget)
                
                // Get widget options for sizing
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // The reported maximum size is in dp and defaults to 200 when the option is
                // absent. Multiplying by density gives pixels, for example 200 dp at density 2.5
                // gives 500 px.
                val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200)
                val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)
                val density = context.resources.displayMetrics.density
                val widthPx = (minW * density).toInt()
                val heightPx = (minH * density).toInt()

                // Hijri Month number
                var monthOfYear = HijrahDate.now().get(ChronoField.MONTH_OF_YEAR)

                // Read Hijri Offset from prefs and apply it to the month
                try {
                    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    val hijriOffset = prefs.getInt("hijriOffset", 0)
                    if (hijriOffset != 0) {
                        // The offset is applied in days to today's date before the month is read.
                        // An offset of -1 on the first day of a Hijri month therefore gives the
                        // previous month's number.
                        monthOfYear = HijrahDate.now().plus(hijriOffset.toLong(), java.time.temporal.ChronoUnit.DAYS).get(ChronoField.MONTH_OF_YEAR)
                    }
                } catch (e: Exception) {
                    // Keep the month without offset
                }

                // Load drawable by name using Resources (Dynamic based on offset)
                val resId = context.resources.getIdentifier("brandmonth_$monthOfYear", "drawable", context.packageName)

                // getIdentifier returns 0 when no drawable has this name. In that case, and also
                // when decodeScaledResource returns null, the fixed brandmonth_1 image is shown
                // instead.
                if (resId != 0) {
                    // Load a bitmap scaled to the widget size
                    val bitmap = decodeScaledResource(
                        context,
                        resId,
                        widthPx,
                        heightPx
                    )
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.widgetImage, bitmap)
                    } else {
                        views.setImageViewResource(R.id.widgetImage, R.drawable.brandmonth_1)
                    }
                } else {
                    views.setImageViewResource(R.id.widgetImage, R.drawable.brandmonth_1)
                }

                // The click key includes the widget id, for example hijriMonthImg_42, so each
                // placed widget gets its own key.
                WidgetRenderer.setClickAction(context, views, R.id.widgetImage, "hijriMonthImg_$appWidgetId")

                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
