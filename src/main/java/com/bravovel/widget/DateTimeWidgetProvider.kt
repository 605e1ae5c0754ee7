/*
 * Renders a clock widget that shows the time and optional Hijri and Gregorian date rows, refreshed
 * on update, on size change and on time or date broadcasts. updateWidgets reads the active style
 * from "datetime_widgetStyle" and the per-style keys of the form "datetime_<setting>_<style>" once
 * per call. It then builds one RemoteViews per widget id with a background (a glass bitmap or a
 * tinted rounded drawable), an optional decor image, a time bitmap from formatTime and date rows
 * from bindDateViews. The time, date and settings are read once per call, so all ids updated
 * together show the same minute.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import app.calendar.DateData
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.bitmap.CommonUtils
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.createTextBitmap
import render.parseHexIntOrDefaultG
import render.setClickAction
import render.toFloatValue
import java.util.Calendar
import java.util.Locale

class DateTimeWidgetProvider : AppWidgetProvider() {
    companion object {
        private const val DEFAULT_VALUE = 0

        /**
         * Returns "hh:mm" with zero padding and no AM/PM marker. In 12h mode hour 0 becomes 12 and
         * hours above 12 drop by 12, while 12 stays 12. For example, h=0, m=5 gives "12:05" and
         * h=13, m=30 gives "01:30".
         */
        fun formatTime(format: String, h: Int, m: Int, numberFormat: String): String {
            val time = if (format == "12h") {
                val h12 = when {
                    h == 0 -> 12
                    h > 12 -> h - 12
                    else -> h
                }
                String.format(Locale.US, "%02d:%02d", h12, m)
            } else {
                String.format(Locale.US, "%02d:%02d", h, m)
            }
            // Only the exact value "arabic" converts digits; any other number format returns the
            // Latin-digit string unchanged.
            return if (numberFormat == "arabic") {
                // Western digits to Arabic-Indic digits
                val digitMap = mapOf(
                    '0' to '\u0660',
                    '1' to '\u0661',
                    '2' to '\u0662',
                    '3' to '\u0663',
                    '4' to '\u0664',
                    '5' to '\u0665',
                    '6' to '\u0666',
                    '7' to '\u0667',
                    '8' to '\u0668',
                    '9' to '\u0669'
                )
                // Maps the string one character at a time, so the colon and any other non-digit
                // pass through unchanged.
                time.map { digitMap[it] ?: it }.joinToString("")
            } else time
        }

        /**
         * Shows exactly one of the top or bottom date containers; any position other than "bottom"
         * uses the top one. Each row is hidden when its flag is false, and its text is empty in
         * that case. Errors are printed and swallowed, so the caller still sends the views.
         */
        fun bindDateViews(context: Context, views: RemoteViews, dateData: DateData, showHijri: Boolean, showGregorian: Boolean, position: String, color: Int, fontSize: Float, numberFormat: String, typeface: Typeface) {
            try {
                // The Hijri row always uses HIJRI_D_MONTH_Y_H and the Gregorian row always uses
                // D_MONTH_AR_Y; no style setting changes these formats.
                val hDate = if (showHijri) DateFormatter.format(dateData, DateFormatType.HIJRI_D_MONTH_Y_H, numberFormat) else ""
                val gDate = if (showGregorian) DateFormatter.format(dateData, DateFormatType.D_MONTH_AR_Y, numberFormat) else ""
                if (position == "bottom") {
                    views.setViewVisibility(R.id.date_container_bottom, View.VISIBLE)
                    views.setViewVisibility(R.id.date_container_top, View.GONE)
                    views.setViewPadding(R.id.date_container_bottom, 0, 0, 0, 0)
                    if (showHijri) {
                        views.setViewVisibility(R.id.hijri_row_bottom, View.VISIBLE)
                        views.setImageViewBitmap(R.id.hijri_text_bottom, createTextBitmap(fontSize, color, context, typeface, hDate))
                    } else {
                        views.setViewVisibility(R.id.hijri_row_bottom, View.GONE)
                    }
                    if (showGregorian) {
                        views.setViewVisibility(R.id.gregorian_row_bottom, View.VISIBLE)
                        views.setImageViewBitmap(R.id.gregorian_text_bottom, createTextBitmap(fontSize, color, context, typeface, gDate))
                    } else {
                        views.setViewVisibility(R.id.gregorian_row_bottom, View.GONE)
                    }
                } else {
                    views.setViewVisibility(R.id.date_container_bottom, View.GONE)
                    views.setViewVisibility(R.id.date_container_top, View.VISIBLE)
                    views.setViewPadding(R.id.date_container_top, 0, 0, 0, 0)
                    if (showHijri) {
                        views.setViewVisibility(R.id.hijri_row_top, View.VISIBLE)
                        views.setImageViewBitmap(R.id.hijri_text_top, createTextBitmap(fontSize, color, context, typeface, hDate))
                    } else {
                        views.setViewVisibility(R.id.hijri_row_top, View.GONE)
                    }
                    if (showGregorian) {
                        views.setViewVisibility(R.id.gregorian_row_top, View.VISIBLE)
                        views.setImageViewBitmap(R.id.gregorian_text_top, createTextBitmap(fontSize, color, context, typeface, gDate))
                    } else {
                        views.setViewVisibility(R.id.gregorian_row_top, View.GONE)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun updateWidgets(context: Context, appWidgetIds: IntArray) {
            // An empty id array returns before any preference, font or date work is done.
            if (appWidgetIds.isEmpty()) return
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val manager = AppWidgetManager.getInstance(context)
                val calendar = Calendar.getInstance()
                val styleName = prefs.getString("datetime_widgetStyle", "fff") ?: "fff"
                // The 12/24-hour choice is app-wide rather than per style, and it defaults to 12h.
                val timeFormat = if (prefs.getBoolean("global_use12h", true)) "12h" else "24h"
                // Accepts the offset whatever numeric or text type it was stored as. For example,
                // Long 1 gives 1 and String "-1" gives -1, while unparseable text or a missing key
                // gives 0.
                val hijriOffset = when (val rawVal = prefs.all["hijriOffset"]) {
                    is Long -> rawVal.toInt()
                    is Int -> rawVal
                    is Double -> rawVal.toInt()
                    is String -> rawVal.toIntOrNull() ?: DEFAULT_VALUE
                    else -> DEFAULT_VALUE
                }
                val effectiveNumberFormat = prefs.getString("datetime_numberFormat_$styleName", "arabic") ?: "arabic"
                val effectiveFontName = prefs.getString("datetime_fontFamily_$styleName", "ayman3") ?: "ayman3"
                // Sizes and opacities are clamped to fixed ranges: time size 20–200, date size
                // 10–30, opacities 0–1 and radius 5–105. For example, a stored time size of 300
                // renders at 200.
                val timeFontSize = prefs.all["datetime_timeFontSize_$styleName"].toFloatValue(48f).coerceIn(20f, 200f)
                val showHijri = prefs.getBoolean("datetime_showHijriDate_$styleName", true)
                val showGregorian = prefs.getBoolean("datetime_showGregorianDate_$styleName", true)
                val datePosition = prefs.getString("datetime_datePosition_$styleName", "bottom") ?: "bottom"
                val dateColor = parseHexIntOrDefaultG(0xFFFFFFFF.toInt(), prefs.getString("datetime_dateTextColor_$styleName", null))
                val dateFontSize = prefs.all["datetime_dateFontSize_$styleName"].toFloatValue(16f).coerceIn(10f, 30f)
                val textColor = parseHexIntOrDefaultG(0xFFFFFFFF.toInt(), prefs.getString("datetime_textColor_$styleName", null))
                val decorColor = parseHexIntOrDefaultG(0xFFFFFFFF.toInt(), prefs.getString("datetime_decorColor_$styleName", null))
                val finalWidgetColor = parseHexIntOrDefaultG(0xFF4F3924.toInt(), prefs.getString("datetime_finalWidgetColor_$styleName", null))
                val backgroundOpacity = prefs.all["datetime_backgroundOpacity_$styleName"].toFloatValue(0f).coerceIn(0f, 1f)
                val decorOpacity = prefs.all["datetime_decorOpacity_$styleName"].toFloatValue(0f).coerceIn(0f, 1f)
                val widgetRadius = prefs.all["datetime_widgetRadius_$styleName"].toFloatValue(40f).coerceIn(5f, 105f)

                // Picks the pre-shaped card drawable whose bucket holds the clamped radius. For
                // example, 40 gives widget_shape_40px, and anything above 85 uses
                // widget_background_new. Because the radius is at least 5, the no-radius shape is
                // chosen only at exactly 5.
                val cardRes = when {
                    widgetRadius <= 5f -> R.drawable.widget_no_radius
                    widgetRadius <= 15f -> R.drawable.widget_shape_3px
                    widgetRadius <= 25f -> R.drawable.widget_shape_20px
                    widgetRadius <= 35f -> R.drawable.widget_shape_30px
                    widgetRadius <= 45f -> R.drawable.widget_shape_40px
                    widgetRadius <= 65f -> R.drawable.widget_shape_50px
                    widgetRadius <= 85f -> R.drawable.widget_shape_70px
                    else -> R.drawable.widget_background_new
                }
                // Decor backgrounds use coarser buckets than the card. For example, radius 40
                // gives bg_decor_30px while the card gets widget_shape_40px.
                val decorBgRes = when {
                    widgetRadius <= 10f -> R.drawable.bg_decor_3px
                    widgetRadius <= 25f -> R.drawable.bg_decor_20px
                    widgetRadius <= 45f -> R.drawable.bg_decor_30px
                    widgetRadius <= 75f -> R.drawable.bg_decor_50px
                    else -> R.drawable.bg_decor_98px
                }
                val useGlass = prefs.getBoolean("datetime_enableGlass_$styleName", WidgetUtils.isGlassEnabled(context))

                // The typeface and DateData are created once and shared by every widget in this
                // call.
                val typeface = FontRegistry.getTypeface(context, effectiveFontName)
                val dateData = DateFormatter.currentDate(hijriOffset)

                // Each id gets a fresh RemoteViews. Only the pixel size differs between ids;
                // everything else comes from the values read above.
                for (appWidgetId in appWidgetIds) {
                    val views = RemoteViews(context.packageName, R.layout.date_time_widget).apply {
                        WidgetStyler.applyStyle(context, this)
                    }
                    // Zeroes the padding on the time view and on both date containers before any
                    // content is set.
                    views.setViewPadding(R.id.time_text, 0, 0, 0, 0)
                    views.setViewPadding(R.id.date_container_bottom, 0, 0, 0, 0)
                    views.setViewPadding(R.id.date_container_top, 0, 0, 0, 0)
                    val density = context.resources.displayMetrics.density
                    val opts = manager.getAppWidgetOptions(appWidgetId)
                    // Pixel sizes come from the max width and height options, with floors of 100
                    // px and 50 px. For example, 100 dp at density 2.0 gives a height of 200 px.
                    val scaledWidthPx = (opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250) * density).toInt().takeIf { it >= 100 } ?: 100
                    val scaledHeightPx = (opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100) * density).toInt().takeIf { it >= 50 } ?: 50
                    if (useGlass) {
                        // The glass card bitmap is built from the radius and the per-style glow,
                        // reflection, blur, border and corner-thickness settings. An unknown
                        // border type name falls back to CENTER, and the two corner alphas are
                        // fixed at 110 and 5.
                        val glassConfig = GlassConfig(
                            cornerRadiusDp = widgetRadius,
                            topRightAlpha = 110,
                            bottomLeftAlpha = 5,
                            enableGlow = prefs.getBoolean("datetime_glassEnableGlow_$styleName", true),
                            enableReflection = prefs.getBoolean("datetime_glassEnableReflection_$styleName", true),
                            enableBlur = prefs.getBoolean("datetime_glassEnableBlur_$styleName", true),
                            glowIntensity = prefs.all["datetime_glassGlowIntensity_$styleName"].toFloatValue(0.4f),
                            reflectionIntensity = prefs.all["datetime_glassReflectionIntensity_$styleName"].toFloatValue(0.4f),
                            blurIntensity = prefs.all["datetime_glassBlurIntensity_$styleName"].toFloatValue(0.4f),
                            borderType = try { GlassBorderType.valueOf(prefs.getString("datetime_glassBorderType_$styleName", "CENTER") ?: "CENTER") } catch (e: Exception) { GlassBorderType.CENTER },
                            borderOffsetDp = prefs.all["datetime_glassBorderOffset_$styleName"].toFloatValue(0.5f),
                            maxStrokeWidthDp = prefs.all["datetime_glassMaxStrokeWidth_$styleName"].toFloatValue(1.2f),
                            topRightThickness = prefs.all["datetime_glassTopRightThickness_$styleName"].toFloatValue(0.8f),
                            topLeftThickness = prefs.all["datetime_glassTopLeftThickness_$styleName"].toFloatValue(0f),
                            bottomRightThickness = prefs.all["datetime_glassBottomRightThickness_$styleName"].toFloatValue(0f),
                            bottomLeftThickness = prefs.all["datetime_glassBottomLeftThickness_$styleName"].toFloatValue(0.8f)
                        )
                        val bitmap = CommonUtils.createCardBitmap(scaledWidthPx, scaledHeightPx, density, glassConfig)
                        views.setImageViewBitmap(R.id.widget_container, bitmap)
                        // Resets tint and alpha to neutral so the bitmap shows its own colors. The
                        // non-glass branch below instead tints and fades the drawable.
                        views.setInt(R.id.widget_container, "setColorFilter", 0)
                        views.setInt(R.id.widget_container, "setImageAlpha", 255)
                    } else {
                        // Outline clipping is requested only on Android 12 (API 31) and newer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            views.setBoolean(R.id.widget_container, "setClipToOutline", true)
                        }
                        views.setImageViewResource(R.id.widget_container, cardRes)
                        views.setInt(R.id.widget_container, "setColorFilter", finalWidgetColor)
                        // Opacity in 0–1 scales to an alpha of 0–255 by truncation; for example,
                        // 0.5 gives 127. The default of 0 makes the card fully transparent.
                        views.setInt(R.id.widget_container, "setImageAlpha", (backgroundOpacity * 255).toInt())
                    }
                    val decorImagePath = prefs.getString("datetime_decorImage_$styleName", null)
                    val resId = if (!decorImagePath.isNullOrEmpty()) {
                        // Keeps only the file name up to its first dot and looks it up as a
                        // drawable in this package. For example, "images/flower.png" becomes
                        // "flower". A name with no matching drawable yields 0.
                        val assetPath = decorImagePath.substringAfterLast("/").substringBefore(".")
                        context.resources.getIdentifier(assetPath, "drawable", context.packageName)
                    } else 0
                    // The decor view is shown only when a matching drawable exists. It is then
                    // shaped, faded and tinted by the style's decor settings.
                    if (resId != 0) {
                        views.setViewVisibility(R.id.decor_image_top, View.VISIBLE)
                        views.setImageViewResource(R.id.decor_image_top, resId)
                        views.setInt(R.id.decor_image_top, "setBackgroundResource", decorBgRes)
                        views.setInt(R.id.decor_image_top, "setImageAlpha", (decorOpacity * 255).toInt())
                        views.setInt(R.id.decor_image_top, "setColorFilter", decorColor)
                    } else {
                        views.setViewVisibility(R.id.decor_image_top, View.GONE)
                    }
                    // Hour and minute come from the single Calendar created before the loop, so
                    // every id shows the same time.
                    val hour = calendar.get(Calendar.HOUR_OF_DAY)
                    val minute = calendar.get(Calendar.MINUTE)
                    views.setViewVisibility(R.id.time_text, View.VISIBLE)
                    views.setImageViewBitmap(R.id.time_text, createTextBitmap(timeFontSize, textColor, context, typeface, formatTime(timeFormat, hour, minute, effectiveNumberFormat)))
                    bindDateViews(context, views, dateData, showHijri, showGregorian, datePosition, dateColor, dateFontSize, effectiveNumberFormat, typeface)
                    // Tapping the background runs the click action for this style; the finished
                    // views then replace the widget's content.
                    setClickAction(context, views, android.R.id.background, styleName)
                    manager.updateAppWidget(appWidgetId, views)
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Records each id's provider name under "type_<id>" in the "widget_types" file, with one
        // apply per id, before rendering.
        val sharedPref = context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
        appWidgetIds.forEach { id -> sharedPref.edit().putString("type_$id", "DateTimeWidgetProvider").apply() }
        updateWidgets(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: android.os.Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redraws only the resized id so that its bitmaps match the new max size.
        updateWidgets(context, intArrayOf(appWidgetId))
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val serviceEnabled = WidgetUtils.isBackgroundServiceEnabled(context)
        if (serviceEnabled) {
            WidgetHelper.scheduleAllUpdates(context)
        } else {
            WidgetHelper.scheduleAllUpdates(context)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Update, time-set and date-change broadcasts redraw every id currently placed for this
        // provider's component.
        when (intent.action) {
            "android.appwidget.action.APPWIDGET_UPDATE", "android.intent.action.TIME_SET", "android.intent.action.DATE_CHANGED" ->
                updateWidgets(context, AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, DateTimeWidgetProvider::class.java)))
        }
    }
}
