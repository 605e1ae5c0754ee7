/*
 * Renders the prayer-times grid home-screen widget as one bitmap. Each update reads style settings
 * and six prayer times from the HomeWidgetPreferences store, sizes a bitmap from the widget's
 * reported dimensions, has WidgetBitmaps draw it and pushes it through RemoteViews. Calls to
 * onUpdate, resizes, and the receiver's custom and clock broadcasts all lead to rendering. The
 * companion's updateWidget is static, so it can run without a provider instance. Settings are
 * keyed by the style name, not the widget id, so every grid instance shares one configuration.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer

class PrayerGridWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Track this widget type
        for (appWidgetId in appWidgetIds) {
            // Records each instance's provider type under type_<id> in a separate widget_types
            // store before any rendering happens.
            val widgetPrefs = context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
            widgetPrefs.edit().putString("type_$appWidgetId", "PrayerGridWidgetProvider").apply()
        }
        
        for (appWidgetId in appWidgetIds) updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions)
        // A resize changes the bitmap size that updateWidget derives from the widget options, so
        // the widget is redrawn.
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

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget actions, for example update to onUpdate. The when
        // below only adds the custom grid action and the clock and date changes.
        super.onReceive(context, intent)

        // Handle time and date updates automatically
        when (intent.action) {
            "PRAYER_GRID_UPDATE",
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> {
                // Update all prayer grid widgets
                WidgetBitmaps.updateGridWidget(context)
            }
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    companion object {
        const val NO_FLAGS = 0

        /** Per-style time first, then the shared raw time, then the auto-calculated one. */
        @JvmStatic
        fun getPrayerTime(prefs: SharedPreferences, widgetId: String, key: String): String {
            // With style grid1 and key fajr, the lookups are prayerF_fajr_raw_grid1, then
            // fajr_raw, then fajr_auto. If none of these is stored, the placeholder --:-- is
            // returned.
            val raw = prefs.getString("prayerF_${key}_raw_$widgetId", null)
            if (raw != null) return raw
            val legacy = prefs.getString("${key}_raw", null)
            if (legacy != null) return legacy
            return prefs.getString("${key}_auto", null) ?: "--:--"
        }

        @JvmStatic
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // widgetId holds the selected style name (default grid1), read from one shared
                // key. Every grid instance therefore uses the same style and the same settings
                // suffix, whatever its appWidgetId.
                val widgetId = widgetData.getString("prayerGrid_widgetStyle", "grid1") ?: "grid1"
                val fontKey = widgetData.getString("prayerGrid_font_$widgetId", null) ?: "ayman3"
                val numFormat = widgetData.getString("prayerGrid_numberFormat_$widgetId", null) ?: "arabic"
                val use12h = widgetData.getBoolean("global_use12h", true)

                // ----- Styling options (per style) -----
                val enableBg = widgetData.getBoolean("prayerGrid_enableBg_$widgetId", false)
                val bgColorHex = widgetData.getString("prayerGrid_bgColor_$widgetId", null)
                val bgColor = WidgetBitmaps.parseHexOrFallback(0xFF1C1C1E.toInt(), bgColorHex)
                // Numeric options are read from the untyped all map rather than with getFloat.
                // Type conversion and the default (the second argument) are left to
                // coerceToFloatGrid.
                val bgAlpha = WidgetBitmaps.coerceToFloatGrid(widgetData.all["prayerGrid_bgAlpha_$widgetId"], 0f)
                val enableGradient = widgetData.getBoolean("prayerGrid_enableGradient_$widgetId", true)
                widgetData.getString("prayerGrid_gradientDirection_$widgetId", null)
                val cornerRadius = WidgetBitmaps.coerceToFloatGrid(widgetData.all["prayerGrid_cornerRadius_$widgetId"], 20f)
                val textColorHex = widgetData.getString("prayerGrid_textColor_$widgetId", null)
                val textColor = WidgetBitmaps.parseHexOrFallback(0xFFFFFFFF.toInt(), textColorHex)
                val circleColorHex = widgetData.getString("prayerGrid_circleColor_$widgetId", null)
                val circleColor = WidgetBitmaps.parseHexOrFallback(0xFFFFFFFF.toInt(), circleColorHex)
                val textSize = WidgetBitmaps.coerceToFloatGrid(widgetData.all["prayerGrid_textSize_$widgetId"], 18f)
                val nameSize = WidgetBitmaps.coerceToFloatGrid(widgetData.all["prayerGrid_nameSize_$widgetId"], 16f)

                // Each of the six times is resolved through the per-style, then shared, then auto
                // fallback chain.
                val times = mapOf(
                    "fajr" to getPrayerTime(widgetData, widgetId, "fajr"),
                    "sunrise" to getPrayerTime(widgetData, widgetId, "sunrise"),
                    "dhuhr" to getPrayerTime(widgetData, widgetId, "dhuhr"),
                    "asr" to getPrayerTime(widgetData, widgetId, "asr"),
                    "maghrib" to getPrayerTime(widgetData, widgetId, "maghrib"),
                    "isha" to getPrayerTime(widgetData, widgetId, "isha")
                )
                
                val nextPrayer = WidgetBitmaps.nextPrayerName(times)
                val typeface = FontRegistry.getTypeface(context, fontKey)
                Log.d("PrayerGridWidget", "Times loaded: $times")
                Log.d("PrayerGridWidget", "Next prayer: $nextPrayer")
           
                val density = context.resources.displayMetrics.density
                val opts = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // Takes the larger of the reported minimum and maximum for each axis. An option
                // that is absent reads as 0.
                val minW = maxOf(opts.getInt("appWidgetMinWidth", 0), opts.getInt("appWidgetMaxWidth", 0))
                val minH = maxOf(opts.getInt("appWidgetMinHeight", 0), opts.getInt("appWidgetMaxHeight", 0))
                // A value of 50dp or less falls back to 320 by 100dp. Example: a max width of
                // 300dp at density 2.75 gives 825px, and a height that is not reported gives
                // 100dp, which is 275px.
                val wDp = minW.takeIf { it > 50 } ?: 320
                val hDp = minH.takeIf { it > 50 } ?: 100
           
                // Pixel sizes are clamped to 200..1200 wide and 80..1200 high, so very small or
                // very large widgets still get a bitmap inside these bounds.
                val bmpW = (wDp * density).toInt().coerceIn(200, 1200)
                val bmpH = (hDp * density).toInt().coerceIn(80, 1200)
           
                val bmp = WidgetBitmaps.drawPrayerList(
                    context = context,
                    targetWidthPx = bmpW,
                    targetHeightPx = bmpH,
                    times = times,
                    nextPrayer = nextPrayer,
                    typeface = typeface,
                    use12h = use12h,
                    numberFormat = numFormat,
                    enableBg = enableBg,
                    bgColor = bgColor,
                    bgAlpha = bgAlpha,
                    enableGradient = enableGradient,
                    cornerRadius = cornerRadius,
                    textColor = textColor,
                    circleColor = circleColor,
                    textSize = textSize,
                    nameSize = nameSize
                )
           
                val pkg = context.packageName
                val views = RemoteViews(pkg, R.layout.widget_image).apply {
                    setImageViewBitmap(R.id.widget_image, bmp)
                    WidgetStyler.applyStyle(context, this)
                }
           
                // The click target is the image view, tagged with the style name rather than the
                // numeric widget id.
                WidgetRenderer.setClickAction(context, views, R.id.widget_image, widgetId)
                appWidgetManager.updateAppWidget(appWidgetId, views)
           
            } catch (e: Exception) {
                // Any exception skips updateAppWidget, which leaves the previous widget content on
                // screen. The error is only logged.
                WidgetHelpers.logError("Error: ", e.message, "PrayerGridWidget")
            }
        }
    }
}
