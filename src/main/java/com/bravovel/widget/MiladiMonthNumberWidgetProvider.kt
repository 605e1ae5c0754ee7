/*
 * Draws a widget that layers the day of the month, as a gradient text bitmap, with a tinted image
 * for the current month. updateWidget reads the active style from HomeWidgetPreferences, then that
 * style's color, alpha, scale and font settings, whose keys come from buildPrefKey. It sizes the
 * bitmap through computeWidgetSize, fills the image views and attaches a click action keyed by the
 * style. Every framework callback routes through updateWidget, and update or date-change
 * broadcasts redraw all widgets of this provider through the render helper.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import app.calendar.WidgetUpsellHelper
import calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import render.WidgetRenderer
import render.createGradientTextA
import render.updateMonthNumberWidgets
import app.scheduler.WidgetHelper
import java.util.Calendar

class MiladiMonthNumberWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateMonthNumberWidgets(context: Context) = render.updateMonthNumberWidgets(context)


        /**
         * Scopes each setting to a style: style mmn1 with base key numberColor gives
         * miladiMonthNum_numberColor_mmn1, so styles do not share values.
         */
        fun buildPrefKey(style: String, baseKey: String): String =
            "miladiMonthNum_${baseKey}_$style"

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

                // Falls back to mmn1 when no style is stored; the elvis only satisfies Kotlin's
                // nullable return type.
                val widgetStyle = prefs.getString("miladiMonthNum_widgetStyle", "mmn1") ?: "mmn1"

                val views = RemoteViews(context.packageName, R.layout.miladi_month_number_widget_layout)

                // ═══ قراءة الإعدادات ═══
                val numberColor = WidgetUtils.parseHexOrDefault(
                    Color.WHITE,
                    prefs.getString(buildPrefKey(widgetStyle, "numberColor"), null)
                )
                // Values come from prefs.all as untyped objects and go through
                // WidgetUtils.toFloat. The fallbacks are 0.18 for the top alpha, 0.03 for the
                // bottom alpha and 1.0 for the scale, and getFloat's ClassCastException on a
                // stored type mismatch is not involved.
                val topAlpha = WidgetUtils.toFloat(prefs.all[buildPrefKey(widgetStyle, "numberAlphaTop")], 0.18f)
                val bottomAlpha = WidgetUtils.toFloat(prefs.all[buildPrefKey(widgetStyle, "numberAlphaBottom")], 0.03f)
                val numberScale = WidgetUtils.toFloat(prefs.all[buildPrefKey(widgetStyle, "numberScale")], 1.0f)
                val monthImageColor = WidgetUtils.parseHexOrDefault(
                    Color.WHITE,
                    prefs.getString(buildPrefKey(widgetStyle, "monthImageColor"), null)
                )
                // ═══ الخط من FontRegistry ═══
                val fontKey = prefs.getString(buildPrefKey(widgetStyle, "numberFontFamily"), "english31") ?: "english31"
                // The font key defaults to english31 when the style has none stored.
                val numberTypeface = FontRegistry.getTypeface(context, fontKey)

                // ═══ التاريخ ═══
                val cal = Calendar.getInstance()
                // The large number is the day of the month, so the 7th draws "7"; the month number
                // only selects the image.
                val day = cal.get(Calendar.DAY_OF_MONTH)
                val month = cal.get(Calendar.MONTH) + 1

                // Default and clamp ranges are passed to the helper, and its widthPx and heightPx
                // become the target size of the number bitmap.
                val size = WidgetUpsellHelper.computeWidgetSize(
                    context, appWidgetManager, appWidgetId,
                    defaultWidthDp = 200, defaultHeightDp = 200,
                    clampW = 200..1200, clampH = 200..1200,
                    minThresholdDp = 8
                )

                val w = size.widthPx
                val h = size.heightPx

                // ═══ ┌─── Layer 0: الرقم الشبح ───┐ ═══
                views.setImageViewResource(R.id.armImage, R.drawable.patern_list_1st)
                views.setInt(R.id.armImage, "setColorFilter", Color.TRANSPARENT)
                views.setInt(R.id.armImage, "setImageAlpha", 0)

                views.setImageViewBitmap(
                    R.id.image2,
                    createGradientTextA(
                        text = day.toString(),
                        baseColor = numberColor,
                        topAlpha = topAlpha,
                        bottomAlpha = bottomAlpha,
                        targetWidthPx = w,
                        targetHeightPx = h,
                        typeface = numberTypeface,
                        scale = numberScale,
                    )
                )

                // ═══ ┌─── Layer 1: صورة الشهر ───┐ ═══
                val monthImg = context.resources.getIdentifier(
                    "melade$month", "drawable", context.packageName
                )

                // When no drawable named melade plus the month number exists, the image view keeps
                // what the layout defines.
                if (monthImg != 0) {
                    views.setImageViewResource(R.id.image, monthImg)
                    // Tints the month image with the style's color, white when none is stored or
                    // the stored text cannot be parsed.
                    views.setInt(R.id.image, "setColorFilter", monthImageColor)

                }

                // bluePanel is hidden on every update, whatever the style.
                views.setViewVisibility(R.id.bluePanel, View.GONE)

                // ═══ Touch → widgetStyle passed to setClickAction ═══

                WidgetRenderer.setClickAction(context, views, R.id.widgetRoot, widgetStyle)

                // Pushed only after every layer is set; an exception earlier leaves the widget's
                // previous views in place.
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // Failures are logged with the message only, and this widget is not updated.
                WidgetHelpers.logError("❌ Error: ", e.message, "MiladiMonthNum")
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager, widgetId: Int, opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, widgetId, opts)
        // A resize recomputes the size and redraws the number bitmap to fit.
        updateWidget(widgetId, mgr, ctx)
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each id is drawn separately with the same style settings; unlike the image providers, no
        // type is recorded in widget_types.
        ids.forEach { widgetId ->
            updateWidget(widgetId, mgr, ctx)
        }
    }

    /**
     * Runs when the first widget of this provider is placed, and schedules the shared updates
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

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)

    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // An update broadcast with ids has already reached onUpdate through super.onReceive; this
        // check also redraws every widget of this provider, and a date change refreshes the day
        // number.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_DATE_CHANGED) {
           updateMonthNumberWidgets(ctx)
        }
    }
}
