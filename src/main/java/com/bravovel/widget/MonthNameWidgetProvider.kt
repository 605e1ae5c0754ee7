/*
 * Renders the month-name home-screen widget as a single bitmap. The system callbacks all end in
 * drawMonthNameWidget, either for one id or through updateMonthNameWidgets for every placed
 * widget. Those callbacks are options changes, updates, and the time and date broadcasts seen in
 * onReceive. drawMonthNameWidget first reads the active style id from HomeWidgetPreferences and
 * loads each setting under keys scoped to that style. It then sizes a bitmap from the widget's
 * reported options, has createIconTile paint it, and pushes it through a RemoteViews. onEnabled
 * schedules updates through WidgetHelper.
 */
package com.bravovel.widget

import app.style.WidgetStyler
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
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetRenderer
import app.widget.render.createIconTile
import app.widget.render.parseHexInt
import app.widget.render.toFloatOrValue
import app.widget.render.updateMonthNameWidgets
import java.util.Calendar

class MonthNameWidgetProvider : AppWidgetProvider() {
    /**
     * Resizing changes the reported width and height, so the tile is redrawn at the new size for
     * just this widget id.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        drawMonthNameWidget(appWidgetId, mgr, ctx)
    }

    /**
     * Each id is first tagged in the widget_types preferences as belonging to this provider, then
     * drawn; apply() writes the tag asynchronously, so drawing does not wait on it.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach {
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$it", "MonthNameWidgetProvider").apply()
        
        }
        ids.forEach { appWidgetId -> drawMonthNameWidget(appWidgetId, mgr, ctx) } }
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        } }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }
    /**
     * super.onReceive still dispatches the standard widget broadcasts to onUpdate and the other
     * callbacks. The clock and date broadcasts are handled here so the shown month and day follow
     * system changes. That path redraws every placed widget rather than a given id list.
     */
    override fun onReceive(ctx: Context, intent: Intent) { super.onReceive(ctx, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED) {
            
            updateMonthNameWidgets(ctx)
        }
    }

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateMonthNameWidgets(context: Context) = app.widget.render.updateMonthNameWidgets(context)

        /**
         * Builds a style-scoped preference key, e.g. style mn1 and key font give
         * monthName_font_mn1, so each style keeps its own settings.
         */
        @JvmStatic
        fun monthNamePrefKey(style: String, key: String) = "monthName_${key}_$style"
        
        /**
         * Reads the settings, then draws and publishes one widget. Everything runs inside one try,
         * so any exception is logged and updateAppWidget is never reached, leaving the previous
         * image in place. Callers looping over ids still move on to the next one.
         */
        @JvmStatic
        fun drawMonthNameWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val sp = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

            // The style id defaults to mn1 when unset; the ?: repeats the default because
            // getString is typed as nullable even with a non-null default.
            val style = sp.getString("monthName_widgetStyle", "mn1") ?: "mn1"
            val fontName = sp.getString(monthNamePrefKey(style, "font"), "sample3") ?: "sample3"
            val tabLang = sp.getString(monthNamePrefKey(style, "numberFormat"), "western") ?: "western"
            val tabMonth = sp.getString(monthNamePrefKey(style, "designSet"), "1") ?: "1"

            // Numeric settings are read through sp.all so the raw stored object, whatever type it
            // was saved as, goes to toFloatOrValue with the fallback; getFloat would throw if the
            // value had been stored as another type.
            val bgCorner = toFloatOrValue(sp.all[monthNamePrefKey(style, "cornerRadius")], 20f)
            // 0xFF1C1C1E is a Long literal because it exceeds Int.MAX_VALUE; toInt() keeps the low
            // 32 bits, giving the full-alpha ARGB int used as the colour fallback.
            val bgColor = parseHexInt(0xFF1C1C1E.toInt(), sp.getString(monthNamePrefKey(style, "bgColor"), null))
            val bgAlpha = toFloatOrValue(sp.all[monthNamePrefKey(style, "bgAlpha")], 0f)
            val gradFactor = toFloatOrValue(sp.all[monthNamePrefKey(style, "gradFactor")], 0.4f)
            val gradAngle = sp.getString(monthNamePrefKey(style, "gradAngle"), "vertical") ?: "vertical"

            val numPos = sp.getString(monthNamePrefKey(style, "numPosition"), "center") ?: "center"
            val numSize = toFloatOrValue(sp.all[monthNamePrefKey(style, "numSize")], 60f)
            val numColor = parseHexInt(0xFFFFFFFF.toInt(), sp.getString(monthNamePrefKey(style, "numColor"), null))
            val numAlpha = toFloatOrValue(sp.all[monthNamePrefKey(style, "numAlpha")], 0.25f)
            val numBehind = sp.getBoolean(monthNamePrefKey(style, "numBehind"), true)

            val imgAlpha = toFloatOrValue(sp.all[monthNamePrefKey(style, "imgAlpha")], 1f)
            val tintStr = sp.getString(monthNamePrefKey(style, "imgColor"), null)
            // A null or empty tint string skips parsing and uses opaque white directly.
            val tintColor = if (tintStr != null && tintStr.isNotEmpty()) {
                parseHexInt(0xFFFFFFFF.toInt(), tintStr)
            } else {
                0xFFFFFFFF.toInt()
            }
            val imgSizePct = toFloatOrValue(sp.all[monthNamePrefKey(style, "imgSizePct")], 0.75f)
            val imgOffsetX = toFloatOrValue(sp.all[monthNamePrefKey(style, "imgOffsetX")], 0f)

            val useShadow = sp.getBoolean(monthNamePrefKey(style, "showShadow"), true)
            val shadowColor = parseHexInt(0xFF000000.toInt(), sp.getString(monthNamePrefKey(style, "shadowColor"), null))
            val shadowBlur = toFloatOrValue(sp.all[monthNamePrefKey(style, "shadowBlur")], 8f)

            // A stored per-style glass flag wins; otherwise the app-wide setting from WidgetUtils
            // is the default.
            val enableGlass = sp.getBoolean(monthNamePrefKey(style, "enableGlass"), WidgetUtils.isGlassEnabled(context))

            val cal = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3; the day of month is already
            // 1-based.
            val month = cal.get(Calendar.MONTH) + 1
            val day = cal.get(Calendar.DAY_OF_MONTH)

            val fontTypeface = FontRegistry.getTypeface(context, fontName)

            val density = context.resources.displayMetrics.density
            val opts = manager.getAppWidgetOptions(appWidgetId)
            // The larger of the min and max width options is used. A result of 50 dp or less,
            // including 0 when nothing was reported, is treated as missing and becomes 320 dp.
            val minWidthDp = maxOf(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0), 
                                  opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0))
                .let { if (it <= 50) null else it } ?: 320
            val minHeightDp = maxOf(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), 
                                   opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0))
                .let { if (it <= 50) null else it } ?: 100

            // Converts dp to pixels and clamps. At density 2.75 a missing width gives 320 × 2.75 =
            // 880 px and a missing height 100 × 2.75 = 275 px; 500 dp at density 3 gives 1500,
            // clamped to 1200.
            val targetW = (minWidthDp * density).toInt().coerceIn(200, 1200)
            val targetH = (minHeightDp * density).toInt().coerceIn(80, 1200)

            // Glass settings are only read when glass is enabled; otherwise glassConfig is null
            // and createIconTile receives enableGlass as false alongside it.
            val glassConfig: GlassConfig? = if (enableGlass) {
                val enableGlow = sp.getBoolean(monthNamePrefKey(style, "glassEnableGlow"), true)
                val enableReflection = sp.getBoolean(monthNamePrefKey(style, "glassEnableReflection"), true)
                val enableBlur = sp.getBoolean(monthNamePrefKey(style, "glassEnableBlur"), true)
                val glowIntensity = toFloatOrValue(sp.all[monthNamePrefKey(style, "glassGlowIntensity")], 0.4f)
                val reflectionIntensity = toFloatOrValue(sp.all[monthNamePrefKey(style, "glassReflectionIntensity")], 0.4f)
                val blurIntensity = toFloatOrValue(sp.all[monthNamePrefKey(style, "glassBlurIntensity")], 0.4f)
                
                // Border configuration
                val borderType = try {
                    // valueOf throws for any name that does not exactly match a constant (it is
                    // case-sensitive), so an unknown stored value falls back to CENTER.
                    GlassBorderType.valueOf(sp.getString(monthNamePrefKey(style, "glassBorderType"), "CENTER") ?: "CENTER")
                } catch (e: Exception) { GlassBorderType.CENTER }
                val borderOffset = toFloatOrValue(sp.all[monthNamePrefKey(style, "glassBorderOffset")], 0.5f)
                val maxStroke = toFloatOrValue(sp.all[monthNamePrefKey(style, "glassMaxStrokeWidth")], 1.2f)
                
                // Edge thicknesses
                val topRightThickness = toFloatOrValue(sp.all[monthNamePrefKey(style, "glassTopRightThickness")], 0.8f)
                val topLeftThickness = toFloatOrValue(sp.all[monthNamePrefKey(style, "glassTopLeftThickness")], 0f)
                val bottomRightThickness = toFloatOrValue(sp.all[monthNamePrefKey(style, "glassBottomRightThickness")], 0f)
                val bottomLeftThickness = toFloatOrValue(sp.all[monthNamePrefKey(style, "glassBottomLeftThickness")], 0.8f)
                
                // bgCorner goes in as the first argument, the same corner radius the tile
                // background receives.
                GlassConfig(
                    bgCorner,
                    110,
                    5,
                    enableGlow = enableGlow,
                    enableReflection = enableReflection,
                    enableBlur = enableBlur,
                    glowIntensity = glowIntensity,
                    reflectionIntensity = reflectionIntensity,
                    blurIntensity = blurIntensity,
                    borderType = borderType,
                    borderOffsetDp = borderOffset,
                    maxStrokeWidthDp = maxStroke,
                    topRightThickness = topRightThickness,
                    topLeftThickness = topLeftThickness,
                    bottomRightThickness = bottomRightThickness,
                    bottomLeftThickness = bottomLeftThickness
                )
            } else null

            // Argument order must match createIconTile's positional parameters; many neighbours
            // share a Float or Int type, so a swap would still compile but draw wrongly.
            val bmp = createIconTile(context, targetW, targetH, month, day, tabMonth, fontTypeface, tabLang, numPos, numSize, numColor, numAlpha, numBehind, imgAlpha, tintColor, imgSizePct, imgOffsetX, bgColor, bgAlpha, gradFactor, gradAngle, bgCorner, useShadow, shadowColor, shadowBlur, enableGlass, glassConfig)

            val rv = RemoteViews(context.packageName, R.layout.widget_monthname)
            rv.setImageViewBitmap(R.id.iv, bmp)
            // The bitmap, the styler's changes and the click action all go onto the same
            // RemoteViews, which is then sent in a single updateAppWidget call.
            WidgetStyler.applyStyle(context, rv)
            
            // The click action is keyed by the style id read above.
            WidgetRenderer.setClickAction(context, rv, R.id.iv, style)
            
            manager.updateAppWidget(appWidgetId, rv)
            } catch (e: Exception) {
                WidgetHelpers.logError("Error: ", e.message, "MonthName")
            }
        }
    }
}
