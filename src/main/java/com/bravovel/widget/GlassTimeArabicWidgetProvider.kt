/*
 * Shows the current time, optionally with seconds, as a rendered glyph strip over an optional
 * background bitmap. Before any drawing, WidgetUpsellHelper can take over the views and end the
 * update early. Settings come from shared preferences under keys that prefKey builds from the
 * selected style, except the hour format, which is a global key. Time, date and update broadcasts
 * redraw every instance through WidgetRenderer, and update and resize callbacks redraw single ids.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.BackgroundParams
import app.calendar.BackgroundStyle
import app.calendar.WidgetUpsellHelper
import app.calendar.WidgetUtils
import effects.BackgroundEffectFactory
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.util.Calendar

class GlassTimeArabicWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Redraws each id separately; failures are caught inside updateWidget.
        ids.forEach { updateWidget(it, mgr, ctx) }
    }

    /**
     * ACTION_TIME_CHANGED is handled too, so setting the clock by hand redraws the widget straight
     * away.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED) {
            WidgetRenderer.updateGlassTimeArabicWidgets(ctx)
        }
    }

    /**
     * Runs when the first instance is placed, and schedules the recurring updates through
     * WidgetHelper.
     */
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

    /**
     * Redraws after a resize so the background is drawn at the new size.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
    }


    companion object {
        /** Redraws every placed Arabic glass time widget. */
        fun updateGlassTimeArabicWidgets(context: Context) = WidgetRenderer.updateGlassTimeArabicWidgets(context)

        /**
         * For example, prefKey("gtsAr1", "textSize") gives "glassTimeAr_textSize_gtsAr1".
         */
        fun prefKey(style: String, key: String): String {
            return "glassTimeAr_${key}_$style"
        }

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                // The views are created and styled before the upsell check so that the helper
                // works on the same RemoteViews object.
                val v = RemoteViews(context.packageName, R.layout.glass_time_arabic_widget)
                WidgetStyler.applyStyle(context, v)
                // When the helper returns true it has handled this widget, and no time is drawn.
                if (WidgetUpsellHelper.updateWidgetUpsell(
                        context, appWidgetManager, appWidgetId, v,
                        "glass_time_ar_locked")) return

                // Returns a pixel size that is destructured into w and h, with a 250×120 default
                // and minimums of 100 wide and 80 high.
                val (w, h) = WidgetUpsellHelper.computeWidgetSize(
                    context, appWidgetManager, appWidgetId,
                    defaultWidthDp = 250, defaultHeightDp = 120,
                    clampW = 100..Int.MAX_VALUE, clampH = 80..Int.MAX_VALUE, minThresholdDp = 72
                )
                val density = context.resources.displayMetrics.density

                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val ps = prefs.getString("glassTimeAr_widgetStyle", "gtsAr1") ?: "gtsAr1"

                val BG_STYLE = prefs.getString(prefKey(ps, "bgStyle"), "none") ?: "none"

                val BG_RAD = WidgetUtils.toFloat(prefs.all[prefKey(ps, "cornerRadius")], 24f)
                val BG_COL = WidgetUtils.parseHexOrDefault(0xFF1C1C1E.toInt(), prefs.getString(prefKey(ps, "bgColor"), null))
                val BG_ALP = WidgetUtils.toFloat(prefs.all[prefKey(ps, "bgAlpha")], 0.0f)
                val GRAD_COL2 = WidgetUtils.parseHexOrDefault(0xFF0D0D1A.toInt(), prefs.getString(prefKey(ps, "gradEndColor"), null))

                // background
                if (BG_STYLE == "none") {
                    // Clears the image so that no bitmap from an earlier style stays visible.
                    v.setImageViewBitmap(R.id.glassTimeArTimeGlyphBg, null)
                } else {
                    val style = CommonUtils.parseStyle(BG_STYLE)
                    // A glass config is built only for the GLASS style. The lambda binds ps so
                    // that the factory reads this style's own keys.
                    val glassConfig = if (style == BackgroundStyle.GLASS) BackgroundEffectFactory.buildGlassConfig(prefs, { key: String -> prefKey(ps, key) }, BG_RAD) else null
                    v.setImageViewBitmap(R.id.glassTimeArTimeGlyphBg, CommonUtils.createGradientBitmap(
                        context,
                        BackgroundParams(style, w, h, BG_RAD, density, BG_COL, BG_ALP, GRAD_COL2, glassConfig)
                    ))
                }

                // time strip
                val glassAlpha = WidgetUtils.toFloat(prefs.all[prefKey(ps, "glassAlpha")], 0.2f)
                val glowIntensity = WidgetUtils.toFloat(prefs.all[prefKey(ps, "glowIntensity")], 0.4f)
                val shadowIntensity = WidgetUtils.toFloat(prefs.all[prefKey(ps, "shadowIntensity")], 0.3f)
                val alphaBorder1 = WidgetUtils.toFloat(prefs.all[prefKey(ps, "borderAlpha")], 0.3f)
                val BORDER_THICK = WidgetUtils.toFloat(prefs.all[prefKey(ps, "maxStrokeWidthDp")], 1.2f)
                val TOP_RIGHT_THICKNESS = WidgetUtils.toFloat(prefs.all[prefKey(ps, "topRightThickness")], 1f)
                val TOP_LEFT_THICKNESS = WidgetUtils.toFloat(prefs.all[prefKey(ps, "topLeftThickness")], 0f)
                val BOTTOM_RIGHT_THICKNESS = WidgetUtils.toFloat(prefs.all[prefKey(ps, "bottomRightThickness")], 0f)
                val BOTTOM_LEFT_THICKNESS = WidgetUtils.toFloat(prefs.all[prefKey(ps, "bottomLeftThickness")], 0.8f)
                val TS_COL = WidgetUtils.parseHexOrDefault(0xFFAFAFAF.toInt(), prefs.getString(prefKey(ps, "textColor"), null))
                val TS_SZ = WidgetUtils.toFloat(prefs.all[prefKey(ps, "textSize")], 150f)
                val SEP_COLOR = prefs.getString(prefKey(ps, "separatorColor"), null).let {
                    WidgetUtils.parseHexOrDefault(android.graphics.Color.argb(130, 255, 255, 255), it)
                }
                // The hour format is a global key shared by all widgets, not a per-style setting.
                val TIME_FORMAT = prefs.getString("global_hourFormat", "12") ?: "12"
                val ALSOSEC = prefs.getBoolean(prefKey(ps, "showSeconds"), false)

                val arabicTypeface = FontRegistry.getTypeface(context, "ayman")

                // current time
                val cal = Calendar.getInstance()
                val timeH = cal.get(Calendar.HOUR_OF_DAY)
                val timeM = cal.get(Calendar.MINUTE)
                val timeS = cal.get(Calendar.SECOND)
                var hour = timeH
                if (TIME_FORMAT == "12") {
                    // Maps 0 to 12 and 13–23 to 1–11, and leaves 12 as 12; no AM/PM marker is
                    // added.
                    hour = if (hour == 0) 12 else if (hour > 12) hour - 12 else hour
                }

                val sep = ":"
                // The values are zero-padded, so 9:05:07 becomes "09:05" or "09:05:07".
                val timeStr = if (ALSOSEC) "%02d$sep%02d$sep%02d".format(hour, timeM, timeS) else "%02d$sep%02d".format(hour, timeM)

                // time strip
                val timeBmp = WidgetRenderer.createColonGlyphStripBitmap(context, WidgetUtils.toArabicDigits(timeStr), TS_COL, TS_SZ, arabicTypeface, density, glassAlpha, glowIntensity, shadowIntensity, BORDER_THICK, TOP_RIGHT_THICKNESS, TOP_LEFT_THICKNESS, BOTTOM_RIGHT_THICKNESS, BOTTOM_LEFT_THICKNESS, SEP_COLOR)
                v.setImageViewBitmap(R.id.glassTimeArTimeGlyphStrip, timeBmp)

                // Nothing is pushed until both bitmaps are set. An exception logs the error and
                // leaves the previous views in place.
                appWidgetManager.updateAppWidget(appWidgetId, v)
            } catch (e: Exception) {WidgetHelpers.logErrorWithException("❌ Error: ", e.message, "GlassTimeWidget", e)}
        }
    }
}
