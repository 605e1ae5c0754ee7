/*
 * Renders the split clock widget as one bitmap drawn by WidgetBitmaps.drawCalendarWidget.
 * updateWidget reads the splitClock style id and resolves every per-style setting plus a global
 * Hijri offset. It builds an optional glass-effect config, sizes the bitmap from the widget
 * options and posts it through RemoteViews. The provider overrides redraw single ids on update or
 * resize. onReceive redraws all placed clocks when the time, date or time zone changes.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig

class SplitClockWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Redraws every placed split clock. */
        fun updateSplitClockWidgets(context: Context) = WidgetBitmaps.updateSplitClockWidgets(context)

        /**
         * Builds a per-style key; for example, prefKey("sc1", "gap") gives "splitClock_gap_sc1".
         */
        fun prefKey(styleId: String, key: String): String = "splitClock_${key}_$styleId"

        /**
         * Draws one clock for appWidgetId. Any exception during reading, drawing or posting is
         * logged, and updateAppWidget is then never reached, so the previous image stays.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val sp = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val styleId = sp.getString("splitClock_widgetStyle", "sc1") ?: "sc1"

                fun gS(key: String, def: String) = sp.getString(prefKey(styleId, key), def) ?: def
                fun gI(key: String, def: Int) = WidgetBitmaps.parseColorOrDefault(def, sp.getString(prefKey(styleId, key), null))
                // Goes through sp.all so a non-Float stored value still reaches asFloat instead of
                // making getFloat throw ClassCastException.
                fun gF(key: String, def: Float) = WidgetBitmaps.asFloat(sp.all[prefKey(styleId, key)], def)
                // getBoolean throws ClassCastException when a non-Boolean is stored under the key.
                // The outer catch turns that into a skipped update.
                fun gB(key: String, def: Boolean) = sp.getBoolean(prefKey(styleId, key), def)


                // Global rather than per style, and read through sp.all because it may be stored
                // as Long, Int, Double or String. For example, "-1" gives -1, 1.9 truncates to 1,
                // and an unparseable or absent value gives 0.
                val hijriOffset = when (val v = sp.all["hijriOffset"]) {
                    is Long -> v.toInt()
                    is Int  -> v
                    is Double -> v.toInt()
                    is String -> v.toIntOrNull() ?: 0
                    else -> 0
                }

                val fontName = gS("font", "ayman")
                val numberFormat = gS("numberFormat", "western")
                // These three are read with getInt, so unlike the gF values they must be stored as
                // Int or the whole update is skipped.
                val layoutStyle = sp.getInt(prefKey(styleId, "layoutStyle"), 0)
                val extraCell = sp.getInt(prefKey(styleId, "extraCell"), 0)
                val labelPosition = sp.getInt(prefKey(styleId, "labelPosition"), 0)
                
                val use12h = sp.getBoolean("global_use12h", true)
                val showSeconds = sp.getBoolean(prefKey(styleId, "showSeconds"), true)
                val showLabels = sp.getBoolean(prefKey(styleId, "showLabels"), true)
                val showSeparator = sp.getBoolean(prefKey(styleId, "showSeparator"), true)
                
                val outerCorner = gF("outerCorner", 22f)
                val cellCorner = gF("cellCorner", 16f)
                val gap = gF("gap", 8f)
                // Alphas are stored as floats on a 0–255 scale, then truncated and clamped: 127.8
                // gives 127, 300 gives 255, and -5 gives 0. bgAlpha defaults to fully transparent,
                // while cellBgAlpha (next) defaults to opaque.
                val bgAlpha = gF("bgAlpha", 0f).toInt().coerceIn(0, 255)
                
                val cellBgAlpha = gF("cellBgAlpha", 255f).toInt().coerceIn(0, 255)
                // Hex literals above Int.MAX_VALUE are Long in Kotlin. toInt() keeps the same 32
                // ARGB bits as a negative Int.
                val bgColor = gI("bgColor", 0xFF2C2C2E.toInt())
                val cellBgColor = gI("cellBgColor", 0xFF3A3A3C.toInt())
                val textColor = gI("textColor", 0xFFFFFFFF.toInt())
                val labelColor = gI("labelColor", 0xAAFFFFFF.toInt())
                val separatorColor = gI("separatorColor", 0x88FFFFFF.toInt()) 

                // Glass config
                val appGlassEnabled = WidgetUtils.isGlassEnabled(context)
                // Per-style flag whose default is the app-wide glass setting, so a style without
                // its own value follows the app.
                val enableGlass = gB("enableGlass", appGlassEnabled)


                val typeface = FontRegistry.getTypeface(context, fontName)

                val density = context.resources.displayMetrics.density
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                
                val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
                
                // Same rule as the salah card: values of 50 dp or less fall back to 320x100 dp. At
                // density 2, that gives 640x200 px before clamping.
                val targetWdp = if (maxOf(minW, maxW) > 50) maxOf(minW, maxW) else 320
                val targetHdp = if (maxOf(minH, maxH) > 50) maxOf(minH, maxH) else 100
                
                val widthPx = (targetWdp * density).toInt().coerceIn(200, 1200)
                val heightPx = (targetHdp * density).toInt().coerceIn(80, 1200)

                // A config is built only when glass is on; otherwise null is passed together with
                // enableGlass = false. All glass keys are per style.
                val glassConfig = if (enableGlass) {
                    val glowEnabled = gB("glassEnableGlow", true)
                    val reflectionEnabled = gB("glassEnableReflection", true)
                    val blurEnabled = gB("glassEnableBlur", true)
                    val glowIntensity = gF("glassGlowIntensity", 0.4f)
                    val reflectionIntensity = gF("glassReflectionIntensity", 0.4f)
                    val blurIntensity = gF("glassBlurIntensity", 0.4f)
                    // valueOf needs the exact, case-sensitive constant name. Any other stored
                    // string, such as "center", falls back to CENTER instead of aborting the
                    // update.
                    val borderPos = try { 
                        val borderPosStr = gS("glassBorderType", "CENTER")
                        GlassBorderType.valueOf(borderPosStr) 
                    } catch (_: Exception) { 
                        GlassBorderType.CENTER 
                    }
                    val borderOffset = gF("glassBorderOffset", 0.5f)
                    val maxStrokeWidth = gF("glassMaxStrokeWidth", 1.2f)
                    val topRightThickness = gF("glassTopRightThickness", 0.8f)
                    val topLeftThickness = gF("glassTopLeftThickness", 0.0f)
                    val bottomRightThickness = gF("glassBottomRightThickness", 0.0f)
                    val bottomLeftThickness = gF("glassBottomLeftThickness", 0.8f)
                    // cornerRadiusDp reuses outerCorner, so that one setting shapes both the card
                    // and the glass outline. topRightAlpha and bottomLeftAlpha are fixed here
                    // rather than read from preferences.
                    GlassConfig(
                        cornerRadiusDp = outerCorner,
                        topRightAlpha = 110,
                        bottomLeftAlpha = 5,
                        enableGlow = glowEnabled,
                        enableReflection = reflectionEnabled,
                        enableBlur = blurEnabled,
                        glowIntensity = glowIntensity,
                        reflectionIntensity = reflectionIntensity,
                        blurIntensity = blurIntensity,
                        borderType = borderPos,
                        borderOffsetDp = borderOffset,
                        maxStrokeWidthDp = maxStrokeWidth,
                        topRightThickness = topRightThickness,
                        topLeftThickness = topLeftThickness,
                        bottomRightThickness = bottomRightThickness,
                        bottomLeftThickness = bottomLeftThickness
                    )
                } else null

                // Colours and their alphas are passed separately (bgColor with bgAlpha,
                // cellBgColor with cellBgAlpha), and combining them is left to drawCalendarWidget.
                val bitmap = WidgetBitmaps.drawCalendarWidget(
                    context = context, widthPx = widthPx, heightPx = heightPx,
                    typeface = typeface, bgColor = bgColor, bgAlpha = bgAlpha,
                    cellBgColor = cellBgColor, textColor = textColor,
                    labelColor = labelColor, separatorColor = separatorColor,
                    outerCorner = outerCorner, cellCorner = cellCorner,
                    gap = gap, layoutStyle = layoutStyle, use12h = use12h,
                    numberFormat = numberFormat, showSeparator = showSeparator,
                    labelPosition = labelPosition, hijriOffset = hijriOffset,
                    enableGlass = enableGlass, glassConfig = glassConfig,
                    showSeconds = showSeconds, showLabels = showLabels, extraCell = extraCell, cellBgAlpha = cellBgAlpha
                )

                val views = RemoteViews(context.packageName, R.layout.widget_split_clock)
                views.setImageViewBitmap(R.id.split_clock_image, bitmap)
                // The click action is bound to the clock image and keyed by the current styleId.
                WidgetRenderer.setClickAction(context, views, R.id.split_clock_image, styleId)
                WidgetStyler.applyStyle(context, views)
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                WidgetHelpers.logError("Error: ", e.message, "SplitClockWidget")
            }
        }
    }

    /**
     * Registers each id as SplitClockWidgetProvider in widget_types with an asynchronous apply(),
     * then draws every id. Per-id failures are contained inside updateWidget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Record the provider type for each widget id
        for (id in appWidgetIds) {
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", "SplitClockWidgetProvider").apply()
        }
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }

    /**
     * Runs when the first clock is placed. Updates are scheduled through WidgetHelper in either
     * branch.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        if (WidgetUtils.isBackgroundServiceEnabled(context)) {
            WidgetHelper.scheduleAllUpdates(context)
        } else {
            WidgetHelper.scheduleAllUpdates(context)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    /**
     * A resize changes the reported dp bounds, so the clock is redrawn at once to match them.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    /**
     * Beyond the salah card's actions, ACTION_TIMEZONE_CHANGED also triggers a full redraw.
     * super.onReceive has already routed ACTION_APPWIDGET_UPDATE to onUpdate before this runs.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                WidgetBitmaps.updateSplitClockWidgets(context)
            }
        }
    }
}
