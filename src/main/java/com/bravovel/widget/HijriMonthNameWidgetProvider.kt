/*
 * Renders the Hijri month widget as one bitmap built from many per-style preferences. The active
 * style, hm1 by default, selects which preference keys are read for font, number format, colours,
 * alphas, sizes, shadow and an optional glass border. Today's Hijri date is shifted by a day
 * offset that may be stored as any of several types, and its month and day go to drawNumberWidget.
 * The result is placed in RemoteViews, styled, given a click action keyed by the style, and sent
 * for one widget id. Per-id callbacks draw single widgets, while update, time-change and
 * date-change broadcasts use a helper for all of them.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import render.drawNumberWidget
import render.parseHexIntWithRadix
import render.toFloatNumber
import render.updateHijriMonthNameWidgets
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit

class HijriMonthNameWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each id is recorded as "HijriMonthNameWidgetProvider" under type_<id> before any drawing
        // happens.
        for (appId in ids) {
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$appId", "HijriMonthNameWidgetProvider").apply()
        }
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
        // ACTION_TIME_CHANGED is also handled here, so a manual clock change redraws the day and
        // month. An update broadcast has already reached onUpdate through super.onReceive.
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> updateHijriMonthNameWidgets(ctx)
        }
    }

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateHijriMonthNameWidgets(context: Context) = render.updateHijriMonthNameWidgets(context)

        /**
         * Builds keys as hijriMonth_<key>_<style>, for example prefKey("hm1", "font") gives
         * "hijriMonth_font_hm1". Each style therefore keeps its own settings.
         */
        fun prefKey(style: String, key: String): String = "hijriMonth_${key}_${style}"

        fun updateWidget(appId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // A null stored style also becomes hm1, so every prefKey call below gets a
                // non-null style.
                val style = prefs.getString("hijriMonth_widgetStyle", "hm1") ?: "hm1"

                // Read style specific prefs (or defaults)
                val fontName = prefs.getString(prefKey(style, "font"), "brand3") ?: "brand3"
                val numberFormat = prefs.getString(prefKey(style, "numberFormat"), "western") ?: "western"
                val designSet = prefs.getString(prefKey(style, "designSet"), "1") ?: "1"
                // The raw value from prefs.all is passed instead of a typed getter. A number saved
                // as Int, Long, Float, Double or String reaches toFloatNumber, together with the
                // default used when the key is unset.
                val borderRadius = toFloatNumber(prefs.all[prefKey(style, "cornerRadius")], 20.0f)
                // A missing colour key passes null as the string. The first argument, for example
                // 0xFF1C1C1E for the background, is the default colour.
                val colorBg = parseHexIntWithRadix(0xFF1C1C1E.toInt(), prefs.getString(prefKey(style, "bgColor"), null))
                val bgTransparency = toFloatNumber(prefs.all[prefKey(style, "bgAlpha")], 0f)
                val colorGradFactor = toFloatNumber(prefs.all[prefKey(style, "gradFactor")], 0.4f)
                val colorGradAngle = prefs.getString(prefKey(style, "gradAngle"), "vertical") ?: "vertical"
                val monthNumPosition = prefs.getString(prefKey(style, "numPosition"), "center") ?: "center"
                val monthNumSize = toFloatNumber(prefs.all[prefKey(style, "numSize")], 60.0f)
                val monthNumColor = parseHexIntWithRadix(android.graphics.Color.WHITE, prefs.getString(prefKey(style, "numColor"), null))
                val monthNumAlpha = toFloatNumber(prefs.all[prefKey(style, "numAlpha")], 0.25f)
                val monthNumBehind = prefs.getBoolean(prefKey(style, "numBehind"), true)
                val monthImgAlpha = toFloatNumber(prefs.all[prefKey(style, "imgAlpha")], 1.0f)
                val monthImgColorStr = prefs.getString(prefKey(style, "imgColor"), null)
                // A null or empty stored tint skips parsing and leaves the month image white.
                val monthImgColor = if (!monthImgColorStr.isNullOrEmpty()) parseHexIntWithRadix(android.graphics.Color.WHITE, monthImgColorStr) else android.graphics.Color.WHITE
                val monthImgSizePct = toFloatNumber(prefs.all[prefKey(style, "imgSizePct")], 0.75f)
                val monthImgOffsetX = toFloatNumber(prefs.all[prefKey(style, "imgOffsetX")], 0.0f)
                val showShadow = prefs.getBoolean(prefKey(style, "showShadow"), true)
                val shadowColor = parseHexIntWithRadix(android.graphics.Color.BLACK, prefs.getString(prefKey(style, "shadowColor"), null))
                val shadowRadius = toFloatNumber(prefs.all[prefKey(style, "shadowBlur")], 8.0f)
                // When this style has no stored glass setting, WidgetUtils.isGlassEnabled(context)
                // decides the default.
                val enableGlass = prefs.getBoolean(prefKey(style, "enableGlass"), WidgetUtils.isGlassEnabled(context))

                // Apply Hijri Offset
                val hijriOffset = when (val rawOffset = prefs.all["hijriOffset"]) {
                    is Long -> rawOffset.toInt()
                    is Int -> rawOffset
                    is Double -> rawOffset.toInt()
                    is String -> rawOffset.toIntOrNull() ?: 0
                    else -> 0
                }
                val hijriCal = HijrahDate.now()
                // Month and day are both read from the shifted date. An offset of -1 on the 1st of
                // a month therefore shows the previous month and its last day.
                val pickedHijri = hijriCal.plus(hijriOffset.toLong(), ChronoUnit.DAYS)

                val day = pickedHijri.get(ChronoField.DAY_OF_MONTH)
                val month = pickedHijri.get(ChronoField.MONTH_OF_YEAR)

                // Typeface
                val typeface = FontRegistry.getTypeface(context, fontName)

                // Widget dimensions
                val density = context.resources.displayMetrics.density
                val opts = appWidgetManager.getAppWidgetOptions(appId)
                // The larger of the reported min and max sizes is used. A value of 50 dp or less,
                // including 0 when the options are absent, falls back to 320 dp wide and 100 dp
                // high.
                val minW = maxOf(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0), opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)).let { if (it > 50) it else 320 }
                val minH = maxOf(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)).let { if (it > 50) it else 100 }
                // After the dp-to-pixel conversion the bitmap is clamped. For example, 320 dp at
                // density 4 gives 1280 px and is cut to 1200, and 100 dp at density 0.75 gives 75
                // px and is raised to 80.
                val widthPx = (minW * density).toInt().coerceIn(200, 1200)
                val heightPx = (minH * density).toInt().coerceIn(80, 1200)

                // glassConfig stays null unless glass is enabled. drawNumberWidget always receives
                // enableGlass alongside it.
                var glassConfig: GlassConfig? = null
                if (enableGlass) {
                    val enableRadialGlow = prefs.getBoolean(prefKey(style, "glassEnableGlow"), true)
                    val enableGuidedReflection = prefs.getBoolean(prefKey(style, "glassEnableReflection"), true)
                    val enableDirectionalBlur = prefs.getBoolean(prefKey(style, "glassEnableBlur"), true)

                    val glowIntensity = toFloatNumber(prefs.all[prefKey(style, "glassGlowIntensity")], 0.4f)
                    val reflectionIntensity = toFloatNumber(prefs.all[prefKey(style, "glassReflectionIntensity")], 0.4f)
                    val blurIntensity = toFloatNumber(prefs.all[prefKey(style, "glassBlurIntensity")], 0.4f)

                    // These two values are fixed, not read from preferences. They are passed into
                    // GlassConfig as topRightAlpha and bottomLeftAlpha.
                    val glowSpreadAngle = 110
                    val reflectionAngleRange = 5

                    // valueOf throws for a stored name that matches no constant, and the catch
                    // then falls back to CENTER. An unset key already defaults to the string
                    // "CENTER".
                    val borderType = try {
                        GlassBorderType.valueOf(prefs.getString(prefKey(style, "glassBorderType"), "CENTER") ?: "CENTER")
                    } catch (e: Exception) {
                        GlassBorderType.CENTER
                    }

                    val borderOffset = toFloatNumber(prefs.all[prefKey(style, "glassBorderOffset")], 0.5f)
                    val borderMaxStrokeWidth = toFloatNumber(prefs.all[prefKey(style, "glassMaxStrokeWidth")], 1.2f)
                    val topRightThickness = toFloatNumber(prefs.all[prefKey(style, "glassTopRightThickness")], 0.8f)
                    val topLeftThickness = toFloatNumber(prefs.all[prefKey(style, "glassTopLeftThickness")], 0.0f)
                    val bottomRightThickness = toFloatNumber(prefs.all[prefKey(style, "glassBottomRightThickness")], 0.0f)
                    val bottomLeftThickness = toFloatNumber(prefs.all[prefKey(style, "glassBottomLeftThickness")], 0.8f)

                    glassConfig = GlassConfig(
                        cornerRadiusDp = borderRadius,
                        topRightAlpha = glowSpreadAngle,
                        bottomLeftAlpha = reflectionAngleRange,
                        enableGlow = enableRadialGlow,
                        enableReflection = enableGuidedReflection,
                        enableBlur = enableDirectionalBlur,
                        glowIntensity = glowIntensity,
                        reflectionIntensity = reflectionIntensity,
                        blurIntensity = blurIntensity,
                        borderType = borderType,
                        borderOffsetDp = borderOffset,
                        maxStrokeWidthDp = borderMaxStrokeWidth,
                        topRightThickness = topRightThickness,
                        topLeftThickness = topLeftThickness,
                        bottomRightThickness = bottomRightThickness,
                        bottomLeftThickness = bottomLeftThickness
                    )
                }

                // Every setting read above goes into this single call. It receives the shifted
                // month and day, so the bitmap already contains all layers, and the RemoteViews
                // below only host it.
                val finalBmp = drawNumberWidget(
                    context, widthPx, heightPx, month, day, designSet, typeface, numberFormat,
                    monthNumPosition, monthNumSize, monthNumColor, monthNumAlpha, monthNumBehind,
                    monthImgAlpha, monthImgColor, monthImgSizePct, monthImgOffsetX,
                    colorBg, bgTransparency, colorGradFactor, colorGradAngle, borderRadius,
                    showShadow, shadowColor, shadowRadius, enableGlass, glassConfig
                )

                val views = RemoteViews(context.packageName, R.layout.widget_layout_hijri3)
                views.setImageViewBitmap(R.id.widget_image, finalBmp)

                // Apply common widget styling
                WidgetStyler.applyStyle(context, views)

                // Click action
                WidgetRenderer.setClickAction(context, views, R.id.widget_image, style)

                appWidgetManager.updateAppWidget(appId, views)
            } catch (e: Exception) {
                // A failure anywhere in the draw is logged with its message under the HijriMonth
                // tag. updateAppWidget is skipped, so the widget keeps its last image.
                WidgetHelpers.logError("Error: ", e.message, "HijriMonth")
            }
        }
    }
}
