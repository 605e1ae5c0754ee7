/*
 * Draws the current time, and optionally a date, into one bitmap and pushes that bitmap into each
 * requested home-screen widget instance. Every setting comes from "HomeWidgetPreferences", and
 * most keys carry the active style id as a suffix, so a style with no saved values falls back to
 * the defaults written here. Redraws start from onUpdate (which first records each id's type),
 * from option changes for a single id, and from update, time-change and date-change broadcasts
 * that go through updateLiquidGlassWidgets. One call renders a single bitmap, shares it across all
 * ids, and recycles it in finally.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import utils.WidgetUtils
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import widgets.WidgetRenderer
import widgets.formatDate
import widgets.formatHijriDate
import widgets.formatTime
import widgets.getFloatPreference
import widgets.getStringPreference
import widgets.renderBitmapSafe
import widgets.updateLiquidGlassWidgets
import java.util.Calendar

class LiquidGlassWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Month names for indices 0 to 11 in calendar order; internal, so other code in this
         * module can read them, though nothing in this file does.
         */
        internal val gregorianMonthNames = listOf(
            "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
        )

        internal val hijriMonthNames = listOf(
            "محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
            "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"
        )

        /**
         * Reads all settings, renders once, then updates each id; any Throwable is logged rather
         * than rethrown, so a widget that fails to redraw keeps its previous image.
         */
        internal fun updateWidgets(context: Context, appWidgetIds: IntArray) {
            // An empty id array returns before preferences are read or a bitmap is allocated.
            if (appWidgetIds.isEmpty()) return
            // Declared outside the try so finally can recycle it even when a later step throws.
            var bitmap: Bitmap? = null
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val widgetManager = AppWidgetManager.getInstance(context)

                // The style id forms the suffix of every per-style key below; for style "abc" the
                // font is read from "datetime_fontFamily_abc".
                val styleId = getStringPreference(prefs, "datetime_widgetStyle", "fff")
                // Read through prefs.all because the stored type varies; a Double 1.7 becomes 1, a
                // String "2" becomes 2, and an unparsable string or any other type becomes 0.
                val hijriOffset = when (val v = prefs.all["hijriOffset"]) {
                    is Long -> v.toInt()
                    is Int -> v
                    is Double -> v.toInt()
                    is String -> v.toIntOrNull() ?: 0
                    else -> 0
                }
                // The 12h/24h choice is global and is not read per style.
                val use12h = prefs.getBoolean("global_use12h", true)
                val timeFormat = if (use12h) "12h" else "24h"

                val numberFormat = getStringPreference(prefs, "datetime_numberFormat_$styleId", "western")
                val fontFamily = getStringPreference(prefs, "datetime_fontFamily_$styleId", "ayman3")
                // getBoolean throws ClassCastException when the key holds another type; the catch
                // falls back to the same default as a missing key.
                val showSeconds = try { prefs.getBoolean("datetime_showSeconds_$styleId", false) } catch (_: Exception) { false }

                val timeFontSize = getFloatPreference(prefs, "datetime_timeFontSize_$styleId", 156f)
                val showDate = try { prefs.getBoolean("datetime_showDate_$styleId", true) } catch (_: Exception) { true }
                val dateType = getStringPreference(prefs, "datetime_dateType_$styleId", "gregorian")
                val dateFormat = getStringPreference(prefs, "datetime_dateFormat_$styleId", "numeric")
                val dateNumbers = getStringPreference(prefs, "datetime_dateNumbers_$styleId", "western")
                val dateFontSize = getFloatPreference(prefs, "datetime_dateFontSize_$styleId", 48f)
                // When the key is missing or mistyped, the glass default comes from
                // WidgetUtils.isGlassEnabled.
                val enableGlass = try { prefs.getBoolean("datetime_enableGlass_$styleId", WidgetUtils.isGlassEnabled(context)) } catch (_: Exception) { WidgetUtils.isGlassEnabled(context) }

                // A single Calendar snapshot feeds both the time text and the Gregorian date, so
                // the two always agree.
                val now = Calendar.getInstance()
                val hour = now.get(Calendar.HOUR_OF_DAY)
                val minute = now.get(Calendar.MINUTE)
                val second = now.get(Calendar.SECOND)

                val timeText = formatTime(hour, minute, second, timeFormat, numberFormat, showSeconds)

                // Stays empty when showDate is false or dateType is none of the three values;
                // "both" joins the two dates on one line with a bullet, so at most one line is
                // added.
                val dateLines = ArrayList<String>()
                if (showDate) {
                    when (dateType) {
                        "gregorian" -> dateLines.add(formatDate(now, dateFormat, dateNumbers))
                        "hijri" -> dateLines.add(formatHijriDate(dateFormat, hijriOffset, dateNumbers))
                        "both" -> dateLines.add("${formatDate(now, dateFormat, dateNumbers)}  •  ${formatHijriDate(dateFormat, hijriOffset, dateNumbers)}")
                    }
                }

                val cornerRadius = getFloatPreference(prefs, "datetime_cornerRadius_$styleId", 24f)

                // Null when glass is off; topRightAlpha and bottomLeftAlpha are fixed here, and a
                // border type name that valueOf does not match exactly falls back to CENTER.
                val glassConfig = if (enableGlass) {
                    GlassConfig(
                        cornerRadiusDp = cornerRadius,
                        topRightAlpha = 110,
                        bottomLeftAlpha = 5,
                        enableGlow = try { prefs.getBoolean("datetime_glassEnableGlow_$styleId", true) } catch (_: Exception) { true },
                        enableReflection = try { prefs.getBoolean("datetime_glassEnableReflection_$styleId", true) } catch (_: Exception) { true },
                        enableBlur = try { prefs.getBoolean("datetime_glassEnableBlur_$styleId", true) } catch (_: Exception) { true },
                        glowIntensity = getFloatPreference(prefs, "datetime_glassGlowIntensity_$styleId", 0.4f),
                        reflectionIntensity = getFloatPreference(prefs, "datetime_glassReflectionIntensity_$styleId", 0.4f),
                        blurIntensity = getFloatPreference(prefs, "datetime_glassBlurIntensity_$styleId", 0.4f),
                        borderType = try { GlassBorderType.valueOf(getStringPreference(prefs, "datetime_glassBorderType_$styleId", "CENTER")) } catch (_: Exception) { GlassBorderType.CENTER },
                        borderOffsetDp = getFloatPreference(prefs, "datetime_glassBorderOffset_$styleId", 0.5f),
                        maxStrokeWidthDp = getFloatPreference(prefs, "datetime_glassMaxStrokeWidth_$styleId", 1.2f),
                        topRightThickness = getFloatPreference(prefs, "datetime_glassTopRightThickness_$styleId", 0.8f),
                        topLeftThickness = getFloatPreference(prefs, "datetime_glassTopLeftThickness_$styleId", 0f),
                        bottomRightThickness = getFloatPreference(prefs, "datetime_glassBottomRightThickness_$styleId", 0f),
                        bottomLeftThickness = getFloatPreference(prefs, "datetime_glassBottomLeftThickness_$styleId", 0.8f)
                    )
                } else null

                // Rendered once per call, so every id in appWidgetIds receives the same image.
                bitmap = renderBitmapSafe(context, timeText, timeFontSize, fontFamily, dateLines, dateFontSize, enableGlass, glassConfig)

                // Each id has its own try, so one failing update is logged and the loop continues
                // with the next id.
                for (appWidgetId in appWidgetIds) {
                    try {
                        val views = RemoteViews(context.packageName, R.layout.widget_liquid_glass)
                        views.setImageViewBitmap(R.id.widgetImage, bitmap)

                        // Styling and the click action run after the bitmap is set; the click
                        // action is tied to the style id.
                        WidgetStyler.applyStyle(context, views)
                        WidgetRenderer.setClickAction(context, views, R.id.widgetImage, styleId)

                        widgetManager.updateAppWidget(appWidgetId, views)
                    } catch (e: Throwable) {
                        Log.e("LiquidGlass", "فشل تحديث widget $appWidgetId: ${e.message}", e)
                    }
                }
            } catch (e: Throwable) {
                Log.e("LiquidGlass", "خطأ غير متوقع: ${e.message}", e)
            } finally {
                // Runs on every path, including when rendering or an update threw; every
                // updateAppWidget call has already returned by this point.
                bitmap?.recycle()
            }
        }
    }

    /**
     * Stores "LiquidGlassWidgetProvider" under "type_<id>" in "widget_types" for each id; a failed
     * write only logs a warning and does not stop the redraw.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            try {
                context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$appWidgetId", "LiquidGlassWidgetProvider").apply()
            } catch (e: Throwable) {
                Log.w("LiquidGlass", "فشل حفظ widget_types: ${e.message}")
            }
        }
        updateWidgets(context, appWidgetIds)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // Runs when the first instance of this provider is placed, and schedules updates through
        // WidgetHelper.
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    /**
     * Only defers to the superclass; no scheduled work is cancelled here.
     */
    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions)
        // A resize or option change redraws only the affected id.
        updateWidgets(ctx, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // For ACTION_APPWIDGET_UPDATE, super.onReceive already routes the ids to onUpdate, and the
        // when below also calls updateLiquidGlassWidgets; time and date changes take only the
        // second path.
        super.onReceive(context, intent)
        try {
            when (intent.action) {
                AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED -> updateLiquidGlassWidgets(context)
            }
        } catch (e: Throwable) {
            Log.e("LiquidGlass", "فشل onReceive: ${e.message}", e)
        }
    }

}
