/*
 * Draws a Hijri widget that shows a large number over a month image. The number is the day of the
 * month from the offset-shifted Hijri date, rendered as a text bitmap, and the image is the
 * brandmonth_<month> drawable tinted with a colour from preferences. Settings are read per style,
 * hmn1 by default, through prefKey. The size comes from WidgetUpsellHelper.computeWidgetSize.
 * Per-id callbacks draw single widgets, and update and date-change broadcasts use a helper that
 * redraws all of them.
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
import dates.hijriDateWithOffset
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import render.WidgetRenderer
import render.createTextBitmap
import render.updateHijriMonthNumberWidgets
import app.scheduler.WidgetHelper
import java.time.temporal.ChronoField

class HijriMonthNumberWidgetProvider : AppWidgetProvider() {

    /**
     * Here onUpdate only draws. It writes nothing to widget_types.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (appId in ids) {
            updateWidget(appId, mgr, ctx)
        }
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetId: Int,
        opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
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
        // The update action has already been sent to onUpdate by super.onReceive, so it is drawn
        // twice. A date change only goes through the helper, which moves the number to the new
        // day.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_DATE_CHANGED
        ) {
            updateHijriMonthNumberWidgets(ctx)
        }
    }

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateHijriMonthNumberWidgets(context: Context) = render.updateHijriMonthNumberWidgets(context)

        /**
         * Keys take the form hijriMonthNum_<key>_<style>, for example prefKey("hmn1",
         * "numberScale") gives "hijriMonthNum_numberScale_hmn1".
         */
        fun prefKey(style: String, key: String): String = "hijriMonthNum_${key}_${style}"

        fun updateWidget(appId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val style = prefs.getString("hijriMonthNum_widgetStyle", "hmn1") ?: "hmn1"
                val views = RemoteViews(context.packageName, R.layout.widget_month_number)

                // Read per-style prefs
                val textColor = WidgetUtils.parseHexOrDefault(Color.WHITE, prefs.getString(prefKey(style, "numberColor"), null))
                // These read the raw stored value so that any stored numeric type can be
                // converted. The second argument is used when the key is missing.
                val alphaTop = WidgetUtils.toFloatOrDefault(prefs.all[prefKey(style, "numberAlphaTop")], 0.15f)
                val alphaBottom = WidgetUtils.toFloatOrDefault(prefs.all[prefKey(style, "numberAlphaBottom")], 0.01f)
                val monthSizeFactor = WidgetUtils.toFloatOrDefault(prefs.all[prefKey(style, "numberScale")], 1.0f)
                val monthImageColor = WidgetUtils.parseHexOrDefault(Color.WHITE, prefs.getString(prefKey(style, "monthImageColor"), null))
                val numberFontFamily = prefs.getString(prefKey(style, "numberFontFamily"), "english31") ?: "english31"

                // Hijri date
                val hijriOffset = WidgetUtils.toIntOrDefault(0, prefs.all["hijriOffset"])
                // The offset is read from the raw value with 0 as its default. The month and day
                // below both come from the date that hijriDateWithOffset returns for it.
                val hijriDate = hijriDateWithOffset(hijriOffset)
                val monthOfYear = hijriDate.get(ChronoField.MONTH_OF_YEAR)
                val dayOfMonth = hijriDate.get(ChronoField.DAY_OF_MONTH)

                // Size
                val size = WidgetUpsellHelper.computeWidgetSize(
                    context,
                    appWidgetManager,
                    appId,
                    200,
                    200,
                    (200..1200),
                    (200..1200),
                    8
                )
                val widthPx = size.widthPx
                val heightPx = size.heightPx

                // Render number bitmap
                val typeface = FontRegistry.getTypeface(context, numberFontFamily)

                // The rendered text is the day of the month, for example "14". It is not the month
                // number.
                val bmp = createTextBitmap(
                    text = dayOfMonth.toString(),
                    textColor = textColor,
                    alphaTop = alphaTop.toFloat(),
                    alphaBottom = alphaBottom.toFloat(),
                    widthPx = widthPx,
                    heightPx = heightPx,
                    typeface = typeface,
                    sizeFactor = monthSizeFactor.toFloat()
                )
                
                // The glass overlay drawable is set, then given a colour filter of 0 and an image
                // alpha of 0, which makes it fully transparent.
                views.setImageViewResource(R.id.overlay, R.drawable.overlay_glass)
                views.setInt(R.id.overlay, "setColorFilter", 0)
                views.setInt(R.id.overlay, "setImageAlpha", 0)
                views.setImageViewBitmap(R.id.number_image, bmp)

                // Month image
                val resId = context.resources
                    .getIdentifier("brandmonth_$monthOfYear", "drawable", context.packageName)
                
                // When no brandmonth_<month> drawable exists, getIdentifier returns 0 and
                // widgetImage keeps whatever the layout gives it, with no tint. A found image is
                // tinted with monthImageColor.
                if (resId != 0) {
                    views.setImageViewResource(R.id.widgetImage, resId)
                    views.setInt(R.id.widgetImage,"setColorFilter",monthImageColor)
                }

                // The glow view is always hidden for this widget.
                views.setViewVisibility(R.id.widget_image_glow, View.GONE)

                // Click action
                WidgetRenderer.setClickAction(context, views, R.id.widget_root, style)

                appWidgetManager.updateAppWidget(appId, views)
            } catch (e: Exception) {
                // Errors are logged under the HijriMonthNum tag. updateAppWidget is skipped, so
                // the previous content stays.
                WidgetHelpers.logError("❌ Error: ", e.message, "HijriMonthNum")
            }
        }
    }
}
