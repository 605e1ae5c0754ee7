/*
 * Draws a vertical digital clock widget as a single bitmap and pushes it to placed instances.
 * updateWidget reads every look-and-feel setting from HomeWidgetPreferences, keyed by the chosen
 * style rather than by widget id, so all instances with the same style share them. It then formats
 * the current time and the optional date, sizes the bitmap from the host's reported dimensions,
 * and hands everything to WidgetRenderer. Update broadcasts, onUpdate and option changes all
 * funnel into updateWidget, and onEnabled schedules the recurring updates.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.RemoteViews
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.util.Calendar

class ClockVerticalWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * Each helper reads clockvertical_<keyName>_<idText>; every caller passes the widget style
         * as idText.
         */
        private fun getBooleanPref(prefs: SharedPreferences, idText: String, keyName: String, def: Boolean): Boolean {
            return prefs.getBoolean("clockvertical_${keyName}_$idText", def)
        }
        
        /**
         * Accepts whatever type the value was stored as. A Long outside Int range is treated as
         * the raw bits of a double, because the bits of ordinary non-zero doubles fall far outside
         * that range. A Long within the range is taken as a whole number, so 12L gives 12f.
         * Unparsable strings and any other type return def.
         */
        private fun getFloatPref(prefs: SharedPreferences, idText: String, keyName: String, def: Float): Float {
            val realKey = "clockvertical_${keyName}_$idText"
            val all = prefs.all
            val raw = all[realKey]
            return when (raw) {
                is Long -> {
                    // قيم double المخزنة كبتات long
                    if (raw > Int.MAX_VALUE || raw < Int.MIN_VALUE) Double.fromBits(raw).toFloat() else raw.toFloat()
                }
                is Double -> raw.toFloat()
                is Float -> raw
                is Int -> raw.toFloat()
                is String -> raw.toFloatOrNull() ?: def
                else -> def
            }
        }
        
        private fun getStringPref(prefs: SharedPreferences, idText: String, keyName: String, def: String): String {
            return prefs.getString("clockvertical_${keyName}_$idText", null) ?: def
        }

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The style selects which set of clockvertical_*_<style> settings the rest of this
                // method reads; it defaults to vertical1.
                val widgetStyle: String = prefs.getString("clockvertical_widgetStyle", "vertical1") ?: "vertical1"
                val timeFmt: String = if (prefs.getBoolean("global_use12h", true)) "12h" else "24h"
                // The Hijri offset may be stored as Long, Int, Double or String. A Double is
                // truncated toward zero, and an unparsable string or any other type gives 0.
                val hijriOff: Int = when (val rawOffset = prefs.all["hijriOffset"]) {
                    is Long -> rawOffset.toInt()
                    is Int -> rawOffset
                    is Double -> rawOffset.toInt()
                    is String -> rawOffset.toIntOrNull() ?: 0
                    else -> 0
                }
                val numberFmt: String = getStringPref(prefs, widgetStyle, "numberFormat", "western")
                val fontFamily: String = getStringPref(prefs, widgetStyle, "fontFamily", "ayman63")
                val showSec: Boolean = getBooleanPref(prefs, widgetStyle, "showSeconds", false)
                val overlapFactor: Float = getFloatPref(prefs, widgetStyle, "overlapFactor", 0.4f)
                val shadowOpacity: Float = getFloatPref(prefs, widgetStyle, "shadowOpacity", 0.3f)
                val showDate: Boolean = getBooleanPref(prefs, widgetStyle, "showDate", true)
                val dateFormat: String = getStringPref(prefs, widgetStyle, "dateType", "gregorian")
                val dateFormatName: String = getStringPref(prefs, widgetStyle, "dateFormat", "numeric")
                val dateNumStyle: String = getStringPref(prefs, widgetStyle, "dateNumbers", "western")
                
                val dateSize: Float = getFloatPref(prefs, widgetStyle, "dateSize", 13f)
                val bgColor: Int = WidgetRenderer.parseColor(0xFF0D0D1A.toInt(), prefs.getString("clockvertical_bgColor_$widgetStyle", null))
                val textColor: Int = WidgetRenderer.parseColor(Color.WHITE, prefs.getString("clockvertical_textPrimary_$widgetStyle", null))
                val shadowColor: Int = WidgetRenderer.parseColor(0xFF6060A0.toInt(), prefs.getString("clockvertical_shadowColor_$widgetStyle", null))
                val dateColor: Int = WidgetRenderer.parseColor(0xFF8080AA.toInt(), prefs.getString("clockvertical_dateColor_$widgetStyle", null))
                val bgOpacity: Float = getFloatPref(prefs, widgetStyle, "bgOpacity", 0f)
                val containerRadius: Float = getFloatPref(prefs, widgetStyle, "cornerRadius", 28f)

                val enableGlass: Boolean =
                    getBooleanPref(prefs, widgetStyle, "enableGlass", WidgetUtils.isGlassEnabled(context))

                val calendar = Calendar.getInstance()
                var hour = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)
                val second = calendar.get(Calendar.SECOND)

                // 12-hour mode maps 0 and 12 to 12 and every other hour to hour % 12, so 00:15
                // shows hour 12 and 13:40 shows 01 after zero padding.
                if (timeFmt == "12h") hour = if (hour % 12 == 0) 12 else hour % 12

                var hourStr = "%02d".format(hour)
                var minuteStr = "%02d".format(minute)
                var secondStr = "%02d".format(second)

                // Only the value "arabic" converts the digits; any other numberFmt keeps Western
                // digits.
                if (numberFmt == "arabic") {
                    hourStr = WidgetRenderer.toArabicDigits(hourStr)
                    minuteStr = WidgetRenderer.toArabicDigits(minuteStr)
                    secondStr = WidgetRenderer.toArabicDigits(secondStr)
                }

                // The date is computed only when shown. "both" joins the Gregorian and Hijri forms
                // with a bullet, and an unknown dateType gives an empty string.
                val dateText: String = if (showDate) {
                    val dateData = DateFormatter.currentDate(hijriOff)
                    when (dateFormat) {
                        "gregorian" -> DateFormatter.format(dateData, DateFormatType.D_MONTH_AR_Y, dateNumStyle)
                        "hijri" -> DateFormatter.format(dateData, DateFormatType.HIJRI_D_MONTH_Y, dateNumStyle)
                        "both" -> DateFormatter.format(dateData, DateFormatType.D_MONTH_AR_Y, dateNumStyle) + "  •  " + 
                                  DateFormatter.format(dateData, DateFormatType.HIJRI_D_MONTH_Y, dateNumStyle)
                        else -> ""
                    }
                } else {
                    ""
                }

                val typeface = FontRegistry.getTypeface(context, fontFamily)
                val density = context.resources.displayMetrics.density
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                
                // Uses the larger of the host's min and max width. A result of 50 dp or less,
                // including 0 when the option is absent, falls back to 160 dp; height falls back
                // to 280 dp the same way.
                val widthDp = maxOf(
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0),
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                ).let { if (it > 50) it else 160 }
                
                val heightDp = maxOf(
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0),
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
                ).let { if (it > 50) it else 280 }

                // Pixel sizes are clamped before drawing: 180 dp at density 2.75 gives 495 px,
                // kept as is, while 600 dp at density 3.0 gives 1800 px, cut to 1200 for width or
                // 1400 for height.
                val bmpWidthPx = (widthDp * density).toInt().coerceIn(100, 1200)
                val bmpHeightPx = (heightDp * density).toInt().coerceIn(100, 1400)
                
                // الأبعاد الأساسية: العرض هو البعد الأصغر دائماً
                var actW = bmpWidthPx
                var actH = bmpHeightPx
                // Swapping keeps the bitmap portrait even when the host reports a wider area:
                // 900x500 px becomes 500x900.
                if (actW > actH) {
                    actW = bmpHeightPx
                    actH = bmpWidthPx
                }

                // بناء GlassConfig من SharedPreferences
                val glassConfig = if (enableGlass) GlassConfig(
                    cornerRadiusDp = containerRadius,
                    topRightAlpha = 110,
                    bottomLeftAlpha = 5,
                    enableGlow = getBooleanPref(prefs, widgetStyle, "glassEnableGlow", true),
                    enableReflection = getBooleanPref(prefs, widgetStyle, "glassEnableReflection", true),
                    enableBlur = getBooleanPref(prefs, widgetStyle, "glassEnableBlur", true),
                    glowIntensity = getFloatPref(prefs, widgetStyle, "glassGlowIntensity", 0.4f),
                    reflectionIntensity = getFloatPref(prefs, widgetStyle, "glassReflectionIntensity", 0.4f),
                    blurIntensity = getFloatPref(prefs, widgetStyle, "glassBlurIntensity", 0.4f),
                    borderType = try {
                        // An unknown border name makes valueOf throw, and the catch falls back to
                        // CENTER, the same value as the default.
                        GlassBorderType.valueOf(
                            getStringPref(
                                prefs,
                                widgetStyle,
                                "glassBorderType",
                                GlassBorderType.CENTER.name
                            )
                        )
                    } catch (_: Exception) {
                        GlassBorderType.CENTER
                    },
                    borderOffsetDp = getFloatPref(prefs, widgetStyle, "glassBorderOffset", 0.5f),
                    maxStrokeWidthDp = getFloatPref(prefs, widgetStyle, "glassMaxStrokeWidth", 1.2f),
                    topRightThickness = getFloatPref(prefs, widgetStyle, "glassTopRightThickness", 0.8f),
                    topLeftThickness = getFloatPref(prefs, widgetStyle, "glassTopLeftThickness", 0.0f),
                    bottomRightThickness = getFloatPref(prefs, widgetStyle, "glassBottomRightThickness", 0.0f),
                    bottomLeftThickness = getFloatPref(prefs, widgetStyle, "glassBottomLeftThickness", 0.8f)
                ) else null

                // The seconds text is passed as null when hidden, alongside the showSec flag.
                val finalSecondStr: String? = if (showSec) secondStr else null

                // All resolved settings reach the renderer in this one call; glassConfig is null
                // exactly when enableGlass is false.
                val bitmap: Bitmap = WidgetRenderer.drawTextBitmap(
                    context, actW, actH, 
                    hourStr, minuteStr, showSec, finalSecondStr, dateText, showDate,
                    typeface, containerRadius, bgColor, textColor, shadowColor, overlapFactor, dateColor, 
                    dateSize, bgOpacity, enableGlass, glassConfig
                )

                // The rendered bitmap fills the layout's image view. The click action is attached
                // before updateAppWidget, so it ships in the same update.
                val views = RemoteViews(context.packageName, R.layout.widget_clock_vertical).apply {
                    WidgetStyler.applyStyle(context, this)
                    setImageViewBitmap(R.id.widget_image, bitmap)
                }
                WidgetRenderer.setClickAction(context, views, R.id.widget_image, widgetStyle)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // Any failure is only logged and updateAppWidget is not reached, so the host keeps
                // showing the previous image.
                android.util.Log.e("ClockVerticalWidget", "Error: ${e.message}")
            }
        }
    }

    /**
     * super.onReceive dispatches the update action to onUpdate for the ids in its extras. This
     * block then redraws every instance of this provider, so a broadcast without ids still reaches
     * all of them.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val manager = AppWidgetManager.getInstance(context)
            manager.getAppWidgetIds(ComponentName(context, ClockVerticalWidgetProvider::class.java))
                .forEach { updateWidget(it, manager, context) }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Records each id's provider type in the widget_types store before drawing.
        appWidgetIds.forEach { context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$it", "ClockVerticalWidgetProvider").apply() }
        appWidgetIds.forEach { updateWidget(it, appWidgetManager, context) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: android.os.Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize changes the options bundle, so the bitmap is redrawn at the new size.
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    /**
     * Called when the first instance of this provider is placed; it starts the scheduled updates
     * through WidgetHelper.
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
}
