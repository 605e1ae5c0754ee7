/*
 * Draws a home-screen widget that shows today's day of the month as a gradient text bitmap, with a
 * drawable picked by the current month beside it. The companion's updateWidget does all the
 * drawing for one widget id. It reads the selected style from the "HomeWidgetPreferences" store,
 * resolves per-style colours, alphas, scale and font through styleKey, builds RemoteViews and
 * pushes them. onUpdate and size changes call it for single ids, while update and date-change
 * broadcasts go to the render package's redraw-all function.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import app.calendar.WidgetUpsellHelper
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetRenderer
import app.widget.render.createGradientTextB
import app.widget.render.updateMonthNumberWidgetsAlt
import java.util.Calendar

class MiladiMonthNumberWidgetProviderr : AppWidgetProvider() {

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateMonthNumberWidgetsAlt(context: Context) = app.widget.render.updateMonthNumberWidgetsAlt(context)


        /**
         * Builds per-style preference keys, so each style keeps its own settings; style "mmn1"
         * with key "numberColor" gives "miladiMonthNum_numberColor_mmn1".
         */
        fun styleKey(style: String, key: String) = "miladiMonthNum_${key}_$style"

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The stored style selects which styleKey entries the rest of this method reads; a
                // missing or null value falls back to "mmn1".
                val style = prefs.getString("miladiMonthNum_widgetStyle", "mmn1") ?: "mmn1"

                val views = RemoteViews(context.packageName, R.layout.miladi_month_number_widget)

                val defaultNumColor  = -1
                val numColor         = WidgetUtils.parseHexOrDefault(defaultNumColor, prefs.getString(styleKey(style, "numberColor"), null))
                // Float settings come from prefs.all rather than getFloat, so the raw stored
                // object, whatever its type, reaches the helper together with its default.
                val alphaTop         = WidgetUtils.getFloatOrDefault(prefs.all[styleKey(style, "numberAlphaTop")], 0.18f)
                val alphaBottom      = WidgetUtils.getFloatOrDefault(prefs.all[styleKey(style, "numberAlphaBottom")], 0.03f)
                val numSizeMultiplier = WidgetUtils.getFloatOrDefault(prefs.all[styleKey(style, "numberScale")], 1.0f)
                val monthColor       = WidgetUtils.parseHexOrDefault(-1, prefs.getString(styleKey(style, "monthImageColor"), null))
                val fontKey          = prefs.getString(styleKey(style, "numberFontFamily"), "english31") ?: "english31"
                val numTypeface      = FontRegistry.getTypeface(context, fontKey)


                val calendar = Calendar.getInstance()
                // Calendar.MONTH is zero-based, so one is added to get 1..12 for the drawable name
                // below.
                val month    = calendar.get(Calendar.MONTH) + 1
                val day      = calendar.get(Calendar.DAY_OF_MONTH)

                val displayDay = day.toString()

                val size         = WidgetUpsellHelper.computeWidgetSize(
                    context, appWidgetManager, appWidgetId, 200, 200, 200..1200, 200..1200
                )
                // These pixel sizes become the dimensions of the day-number bitmap.
                val targetWidth  = size.widthPx
                val targetHeight = size.heightPx


                // The background image is set but given a zero colour filter and zero image alpha,
                // so it is fully transparent and only the number and month image show.
                views.setImageViewResource(R.id.widget_background, R.drawable.bcorner_linear)
                views.setInt(R.id.widget_background, "setColorFilter", 0x00000000)
                views.setInt(R.id.widget_background, "setImageAlpha", 0)

                // Day number bitmap — uses global gradient helper
                val dayBitmap = createGradientTextB(
                    text        = displayDay,
                    textColor   = numColor,
                    alphaTop    = alphaTop,
                    alphaBottom = alphaBottom,
                    widthPx     = targetWidth,
                    heightPx    = targetHeight,
                    typeface    = numTypeface,
                    sizeMultiplier = numSizeMultiplier
                )
                views.setImageViewBitmap(R.id.widget_number, dayBitmap)

                // Month icon — drawable only, no bitmap text
                val monthDrawableName = if (month < 10) "melade0$month" else "melade$month"
                // The month is zero-padded when below 10, so March looks up "melade03" and
                // November "melade11". getIdentifier returns 0 when no such drawable exists; the
                // month view is then neither set nor tinted.
                val monthResId = context.resources.getIdentifier(monthDrawableName, "drawable", context.packageName)
                if (monthResId != 0) {
                    views.setImageViewResource(R.id.widget_month, monthResId)
                    views.setInt(R.id.widget_month, "setColorFilter", monthColor)
                }

                views.setViewVisibility(R.id.widget_subtext, View.GONE)

                WidgetRenderer.setClickAction(context, views, R.id.widget_container, style)
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // Any exception while reading settings or building the bitmap is only logged, and
                // updateAppWidget is skipped, so that widget keeps its previous contents.
                WidgetHelpers.logError("❌ Error: ", e.message, "MiladiMonthNum")
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redraws right after a resize so the day bitmap is rebuilt at the new size.
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        if (WidgetUtils.isBackgroundServiceEnabled(context)) WidgetHelper.scheduleAllUpdates(context) else WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class hands ACTION_APPWIDGET_UPDATE to onUpdate, so that action redraws both
        // there and in the call below. ACTION_DATE_CHANGED is not dispatched by the base class, so
        // it triggers a redraw only here.
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_DATE_CHANGED -> updateMonthNumberWidgetsAlt(context)
        }
    }

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }
}
