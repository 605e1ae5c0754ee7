/*
 * Draws a digital clock with an optional date line as a bitmap for each widget instance. A style
 * id read from "HomeWidgetPreferences" selects a set of per-style keys suffixed with that id.
 * Those keys, plus the global 12-hour flag and a Hijri day offset, feed the time string, a
 * DateFormatter date, the size from the widget options and an optional GlassConfig, all passed to
 * WidgetRenderer.renderLetterBanner. onUpdate first records each instance's type in
 * "widget_types". Resizes and ACTION_APPWIDGET_UPDATE broadcasts re-render, and since each render
 * reads the clock once, the shown time is only as current as the last of these calls.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.content.edit
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import styling.WidgetStyler
import java.util.Calendar

class ClockShadowWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Hijri day offset used when the stored "hijriOffset" is missing or can't be read as a
         * whole number.
         */
        const val DEFAULT_OFFSET = 0

        /**
         * Any exception is caught and logged before updateAppWidget runs, so a failed render
         * leaves the instance showing its previous content.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // A style key rather than the widget id: every instance reads the same style and
                // therefore the same per-style settings.
                val id = prefs.getString("clockshadow_widgetStyle", "shadow1") ?: "shadow1"

                // --- قراءة الإعدادات ---
                val timeFormat = if (prefs.getBoolean("global_use12h", true)) "12h" else "24h"

                // قراءة الـ offset بأمان
                val hijriOffsetVal = prefs.all["hijriOffset"].let { value ->
                    when (value) {
                        is Int -> value
                        is Long -> value.toInt()
                        is Double -> value.toInt()
                        is String -> value.toIntOrNull() ?: DEFAULT_OFFSET
                        else -> DEFAULT_OFFSET
                    }
                }

                val numberFormat = prefs.getString("clockshadow_numberFormat_$id", null) ?: "western"
                // The fallbacks apply only when the key is absent, because getString returns null
                // only then.
                val fontFamily = prefs.getString("clockshadow_fontFamily_$id", null) ?: "custom63"

                val showSeconds = prefs.getBoolean("clockshadow_showSeconds_$id", false)
                val showDate = prefs.getBoolean("clockshadow_showDate_$id", true)

                val dateType = prefs.getString("clockshadow_dateType_$id", null) ?: "gregorian"
                prefs.getString("clockshadow_dateFormat_$id", null)
                val dateNumbers = prefs.getString("clockshadow_dateNumbers_$id", null) ?: "western"

                // The raw prefs.all value is handed over with a default, so the stored type
                // doesn't have to be Float.
                val dateSizeOffset = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_dateOffset_$id"], 0f)

                val cornerRadius = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_cornerRadius_$id"], 24f)
                WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_shadowLayers_$id"], 5f)
                WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_shadowAlpha_$id"], 0.6f)
                WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_shadowOffset_$id"], 8f)

                val bgColor = WidgetRenderer.parseHexIntOrDefaultE(
                    -0xe3e3e2,
                    prefs.getString("clockshadow_bgColor_$id", null)
                )
                val textColor = WidgetRenderer.parseHexIntOrDefaultE(
                    -0x1,
                    prefs.getString("clockshadow_textPrimary_$id", null)
                )
                val dateColor = WidgetRenderer.parseHexIntOrDefaultE(
                    -0x51514e,
                    prefs.getString("clockshadow_dateColor_$id", null)
                )
                val gradStrength = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_bgOpacity_$id"], 0f)
                // When this style has no stored glass choice, the global glass setting from
                // WidgetUtils is the default.
                val isGlassBoxChecked = prefs.getBoolean("clockshadow_enableGlass_$id", WidgetUtils.isGlassEnabled(context))

                // --- معالجة الوقت والتاريخ ---
                val calendar = Calendar.getInstance()
                // Read once per render, so the seconds digits only change when updateWidget is
                // called again.
                var hour = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)
                val second = calendar.get(Calendar.SECOND)

                // Maps 0..23 to 1..12: hour 0 gives 0 % 12 = 0 and becomes 12, and hour 13 becomes
                // 1. There is no AM or PM marker.
                if (timeFormat == "12h") {
                    hour = hour % 12
                    if (hour == 0) hour = 12
                }

                // Zero-padded digits with no separator: 9:05:07 gives "0905", or "090507" with
                // seconds, and the renderer receives the string as is.
                val timeStr = if (showSeconds) {
                    "%02d%02d%02d".format(hour, minute, second)
                } else {
                    "%02d%02d".format(hour, minute)
                }
                // Only the exact value "arabic" sends the digits through
                // WidgetRenderer.toArabicDigits; every other value keeps the string unchanged.
                val finalTime = if (numberFormat == "arabic") WidgetRenderer.toArabicDigits(timeStr) else timeStr

                var dateStr = ""
                if (showDate) {
                    // hijriOffsetVal comes from the untyped prefs.all map, because getInt throws
                    // ClassCastException when the stored value has another type. Int, Long, Double
                    // and numeric strings are converted; for example "-1" gives -1, while "abc" or
                    // a Float gives 0.
                    val dateData = DateFormatter.dateDataFor(hijriOffsetVal)
                    // "hijri" and "both" are matched exactly. Any other value, including
                    // "gregorian" or a typo, uses the Gregorian format.
                    dateStr = when(dateType) {
                        "hijri" -> DateFormatter.format(dateData, DateFormatType.HIJRI_D_MONTH_Y, dateNumbers)
                        "both" -> {
                            // Both strings come from the same dateData, so in "both" mode the
                            // Gregorian and Hijri parts describe the same day.
                            val g = DateFormatter.format(dateData, DateFormatType.D_MONTH_AR_Y, dateNumbers)
                            val h = DateFormatter.format(dateData, DateFormatType.HIJRI_D_MONTH_Y, dateNumbers)
                            "$g  •  $h"
                        }
                        else -> DateFormatter.format(dateData, DateFormatType.D_MONTH_AR_Y, dateNumbers)
                    }
                }

                val typeface = FontRegistry.getTypeface(context, fontFamily)

                // --- القياسات ---
                val density = context.resources.displayMetrics.density
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // The larger of the min and max options is used, and getInt returns 0 for an
                // absent key. A value of 50 dp or less falls back to 300 dp wide or 160 dp high.
                val minWidthDp = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH))
                val safeMinWidthDp = if (minWidthDp > 50) minWidthDp else 300
                val minHeightDp = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
                val safeMinHeightDp = if (minHeightDp > 50) minHeightDp else 160

                val rawWidthPx = (safeMinWidthDp * density).toInt()
                val rawHeightPx = (safeMinHeightDp * density).toInt()
                // Keeps the bitmap between 200 and 1200 px wide and 120 and 1200 px high. For
                // example, 400 dp at density 3.5 gives 1400 px, which becomes 1200.
                val finalWidth = rawWidthPx.coerceIn(200, 1200)
                val finalHeight = rawHeightPx.coerceIn(120, 1200)

                var glassConfig: GlassConfig? = null
                // glassConfig stays null when glass is off; the renderer still receives the flag
                // separately.
                if (isGlassBoxChecked) {
                    glassConfig = GlassConfig(
                        cornerRadiusDp = cornerRadius,
                        topRightAlpha = 110,
                        bottomLeftAlpha = 5,

                        // 👇 استقبال مؤشرات التفعيل الـ 3 من الإعدادات
                        enableGlow = prefs.getBoolean("clockshadow_glassEnableGlow_$id", true),
                        enableReflection = prefs.getBoolean("clockshadow_glassEnableReflection_$id", true),
                        enableBlur = prefs.getBoolean("clockshadow_glassEnableBlur_$id", true),

                        glowIntensity = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_glassGlowIntensity_$id"], 0.4f),
                        reflectionIntensity = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_glassReflectionIntensity_$id"], 0.4f),
                        blurIntensity = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_glassBlurIntensity_$id"], 0.4f),
                        borderType = try {
                            // valueOf throws on a name that isn't a GlassBorderType constant, so a
                            // bad stored string falls back to CENTER.
                            GlassBorderType.valueOf(prefs.getString("clockshadow_glassBorderType_$id", "CENTER") ?: "CENTER")
                        } catch (_: Exception) { GlassBorderType.CENTER },
                        borderOffsetDp = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_glassBorderOffset_$id"], 0.5f),
                        maxStrokeWidthDp = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_glassMaxStrokeWidth_$id"], 1.2f),

                        // قراءة الـ 4 سماكات من الإعدادات
                        topRightThickness = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_glassTopRightThickness_$id"], 0.8f),
                        topLeftThickness = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_glassTopLeftThickness_$id"], 0.0f),
                        bottomRightThickness = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_glassBottomRightThickness_$id"], 0.0f),
                        bottomLeftThickness = WidgetRenderer.readClockShadowFloat(prefs.all["clockshadow_glassBottomLeftThickness_$id"], 0.8f)
                    )
                }

                // Width, height, time, date and colours all come from the steps above; dateStr is
                // empty when showDate is false.
                val bitmap = WidgetRenderer.renderLetterBanner(
                    context,
                    finalWidth, finalHeight,
                    finalTime, dateStr, showDate,
                    typeface, cornerRadius,
                    bgColor = bgColor,
                    textColor = textColor,
                    dateColor = dateColor,
                    dateSizeOffset = dateSizeOffset,
                    gradientStrength = gradStrength,
                    isGlassBoxChecked = isGlassBoxChecked,
                    glassConfig = glassConfig
                )

                val views = RemoteViews(context.packageName, R.layout.widget_clock_shadow)
                WidgetStyler.applyStyle(context, views)
                views.setImageViewBitmap(R.id.widget_image, bitmap)
                // The click action is set up with the style id, not the widget id.
                WidgetRenderer.setClickAction(context, views, R.id.widget_image, id)

                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                WidgetHelpers.logError("Error: ", e.message, "ClockShadowWidget")
            }
        }
    }
    /**
     * Writes "type_<id>" into "widget_types" for each instance before rendering, so that record
     * exists even if a render throws.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach { appWidgetId ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit { putString("type_$appWidgetId", "ClockShadowWidgetProvider") }
        }
        ids.forEach { appWidgetId ->
            updateWidget(appWidgetId, mgr, ctx)
        }
    }

    /**
     * Starts WidgetHelper's background service when the first instance of this provider is added.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.startBackgroundService(ctx)
        } else {
            WidgetHelper.startBackgroundService(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }
    /**
     * A resize changes the width and height options, so the bitmap is rebuilt at the new size.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions)
        updateWidget(appWidgetId, mgr, ctx)
    }
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // For this action, super.onReceive has already passed any ids carried in the intent to
        // onUpdate. This block then re-renders every instance returned by
        // WidgetHelpers.getWidgetIds, so listed ids are drawn twice.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = WidgetHelpers.getWidgetIds(ctx, ClockShadowWidgetProvider::class.java, mgr)
            ids.forEach { appWidgetManager ->
                updateWidget(appWidgetManager, mgr, ctx)
            }
        }
    }
}
