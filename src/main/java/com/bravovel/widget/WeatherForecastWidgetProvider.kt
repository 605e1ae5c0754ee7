/*
 * Renders a seven-day forecast home-screen widget by reading style settings and cached weather
 * values from the "HomeWidgetPreferences" shared preferences. Each text element is drawn as a
 * bitmap through WeatherWidgetRenderer, and the finished RemoteViews go to AppWidgetManager.
 * Style-dependent settings are looked up under keys built by fKey from the selected style, while
 * current-weather and per-day values use fixed "weatherF_" keys shared by every style. Lifecycle
 * callbacks and broadcasts either call renderWidget for specific ids or hand off to
 * WeatherWidgetRenderer to start a fetch and redraw all forecast widgets. onUpdate also records
 * the provider type for each widget id in the "widget_types" preferences.
 */
package com.bravovel.widget

import app.widget.style.WidgetStyler

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import java.util.Calendar
import java.util.Locale

import app.calendar.WidgetUtils

import app.scheduler.WidgetHelper

import app.widget.render.FontRegistry
import app.widget.render.WeatherWidgetRenderer
import app.widget.render.WidgetRenderer

// ══════════════════════════════════════════════════════════
// Weather Forecast Widget (7 Days)
// ══════════════════════════════════════════════════════════

class WeatherForecastWidgetProvider : AppWidgetProvider() {
    /**
     * A resize changes the size options that renderWidget reads to size the background bitmap, so
     * the widget is redrawn with the new dimensions.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        renderWidget(appWidgetId, mgr, ctx)
    }
    /**
     * When the first instance is placed, schedules periodic updates through WidgetHelper and
     * starts a forecast fetch.
     */
    override fun onEnabled(ctx: Context) { super.onEnabled(ctx); if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx) else WidgetHelper.scheduleAllUpdates(ctx); WeatherWidgetRenderer.startForecastFetch(ctx) }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    companion object {
        /** Redraws every placed forecast widget. */
        fun updateForecastWidgets(context: Context) = WeatherWidgetRenderer.updateForecastWidgets(context)

        /**
         * Arabic day names ordered so that index 0 matches Calendar.SUNDAY minus one; renderWidget
         * indexes this with DAY_OF_WEEK - 1 plus the row offset, modulo 7.
         */
        val dayNames = arrayOf("الأحـــد", "الإثنيـــن", "الثلاثـــاء", "الأربعـــاء", "الخميـــس", "الجمـــعة", "الســـبت")
        /**
         * Indexed directly by Calendar.MONTH, which runs 0 (January) to 11.
         */
        val monthNames = arrayOf("يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر")

        /**
         * Builds a per-style key; for example, fKey("wf1", "font") gives "weatherF_font_wf1", so
         * each style keeps its own font, colors and sizes.
         */
        fun fKey(style: String, key: String) = "weatherF_${key}_${style}"

        /**
         * Reads every setting and cached value, fills the layout, then pushes it in one
         * updateAppWidget call. Any exception is logged and swallowed before that call, so a
         * failed render leaves the widget showing its previous content.
         */
        fun renderWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The stored style selects which fKey settings are read; "wf1" is used when
                // nothing is stored.
                val style = widgetData.getString("weatherF_widgetStyle", "wf1") ?: "wf1"
                val views = RemoteViews(context.packageName, R.layout.layout_weather_forecast)

                WidgetStyler.applyStyle(context, views)

                val fontName = widgetData.getString(fKey(style, "font"), "font19") ?: "font19"
                val numberFormat = widgetData.getString(fKey(style, "numberFormat"), "arabic") ?: "arabic"
                val use12h = widgetData.getBoolean("global_use12h", true)

                // Numeric settings are taken from the raw widgetData.all map rather than getFloat,
                // which would throw ClassCastException if the value had been saved as another
                // type; the second argument is the fallback.
                val cornerDp = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "cornerRadius")], 20f)
                val showGradient = widgetData.getBoolean(fKey(style, "showGradient"), true)
                // Colors are stored as hex strings; the stored string, or null when unset, is
                // passed together with a built-in ARGB value.
                val bgColor = WeatherWidgetRenderer.parseHexIntForecast(0xFF0D0D1A.toInt(), widgetData.getString(fKey(style, "bgColor"), null))
                val bgAlpha = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "bgAlpha")], 0f)
                val gradEndColor = WeatherWidgetRenderer.parseHexIntForecast(0xFF1A1A3E.toInt(), widgetData.getString(fKey(style, "gradEndColor"), null))
                val textColor = WeatherWidgetRenderer.parseHexIntForecast(-1, widgetData.getString(fKey(style, "textColor"), null))
                val accentColor = WeatherWidgetRenderer.parseHexIntForecast(0xFF4FC3F7.toInt(), widgetData.getString(fKey(style, "accentColor"), null))
                val tempColor = WeatherWidgetRenderer.parseHexIntForecast(0xFFFFB300.toInt(), widgetData.getString(fKey(style, "tempColor"), null))
                val secondaryColor = WeatherWidgetRenderer.parseHexIntForecast(0x99FFFFFF.toInt(), widgetData.getString(fKey(style, "secondaryColor"), null))

                val clockSize = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "clockSize")], 22f)
                val citySize = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "citySize")], 13f)
                val todayTempSize = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "todayTempSize")], 34f)
                val todayDescSize = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "todayDescSize")], 11f)
                val todayExtraSize = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "todayExtraSize")], 10f)
                val weekNameSize = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "weekNameSize")], 11f)
                val weekTempSize = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "weekTempSize")], 10f)
                val weekTitleSize = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "weekTitleSize")], 12f)
                val dateSize = WeatherWidgetRenderer.toFloatFromPref(widgetData.all[fKey(style, "dateSize")], 10f)

                val cityName = widgetData.getString(fKey(style, "cityName"), "الرياض") ?: "الرياض"
                val showWeekTitle = widgetData.getBoolean(fKey(style, "showWeekTitle"), true)

                // Current-weather values use fixed keys, not fKey, so switching styles does not
                // change the data shown.
                val tempC = WeatherWidgetRenderer.toFloatFromPref(widgetData.all["weatherF_currentTemp"], 24f)
                val feelsLikeOpt = WeatherWidgetRenderer.toFloatFromPref(widgetData.all["weatherF_feelsLike"], 24f)
                val weatherCode = widgetData.getInt("weatherF_weatherCode", 0)
                val windSpeed = WeatherWidgetRenderer.toFloatFromPref(widgetData.all["weatherF_windSpeed"], 0f)
                val humidity = widgetData.getInt("weatherF_humidity", 0)

                val typeface = FontRegistry.getTypeface(context, fontName)
                val cal = Calendar.getInstance()

                val rawHour = cal.get(Calendar.HOUR_OF_DAY)
                val min = cal.get(Calendar.MINUTE)
                // 12-hour conversion maps 0 to 12 and 13–23 to 1–11, leaving 1–12 unchanged; for
                // example, 15:07 becomes "03:07". No AM/PM marker is added.
                val timeStrDefault = if (use12h) {
                    val h12 = if (rawHour == 0) 12 else if (rawHour > 12) rawHour - 12 else rawHour
                    // Locale.US yields ASCII digits whatever the device locale is; the "arabic"
                    // number format converts them afterwards.
                    String.format(Locale.US, "%02d:%02d", h12, min)
                } else {
                    String.format(Locale.US, "%02d:%02d", rawHour, min)
                }
                val timeStr = if (numberFormat == "arabic") WeatherWidgetRenderer.toArabicDigits(timeStrDefault) else timeStrDefault

                val dayOfMonthRaw = cal.get(Calendar.DAY_OF_MONTH).toString()
                val dayOfMonthStr = if (numberFormat == "arabic") WeatherWidgetRenderer.toArabicDigits(dayOfMonthRaw) else dayOfMonthRaw
                // For example, on the 5th of March this is the day number "5" (converted when the
                // format is arabic), a space, then monthNames[2].
                val dateStr = "$dayOfMonthStr ${monthNames[cal.get(Calendar.MONTH)]}"

                val density = context.resources.displayMetrics.density
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // The size option is in dp and defaults to 250 when absent; it is converted to
                // pixels with the screen density and floored at 100 px. For example, 180 dp at
                // density 2.75 gives 495 px.
                val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
                val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250)
                val w = (minW * density).toInt().coerceAtLeast(100)
                val h = (minH * density).toInt().coerceAtLeast(100)

                // The gradient is drawn only when it is switched on and the background alpha is
                // above 0.01; otherwise the renderer receives false.
                val isGradientOn = showGradient && bgAlpha > 0.01f
                views.setImageViewBitmap(R.id.iv_weatherF_bg, WeatherWidgetRenderer.createRoundedGradientBitmap(bgColor, gradEndColor, bgAlpha, cornerDp, isGradientOn, w, h))

                views.setImageViewBitmap(R.id.iv_weatherF_time, WeatherWidgetRenderer.createCenteredTextBitmap(context, timeStr, textColor, clockSize, typeface, 64))
                views.setImageViewBitmap(R.id.iv_weatherF_city, WeatherWidgetRenderer.createCenteredTextBitmap(context, cityName, accentColor, citySize, typeface, 64))

                val iconRes = WeatherWidgetRenderer.weatherIconName(weatherCode)
                // The drawable is resolved by name at runtime. getIdentifier returns 0 for an
                // unknown name, and in that case the icon view is left as the layout defines it.
                val resId = context.resources.getIdentifier(iconRes, "drawable", context.packageName)
                if (resId != 0) views.setImageViewResource(R.id.iv_weatherF_icon, resId)

                views.setImageViewBitmap(R.id.iv_weatherF_todayTemp, WeatherWidgetRenderer.createCenteredTextBitmap(context, "${tempC.toInt()}°", tempColor, todayTempSize, typeface, 64))
                views.setImageViewBitmap(R.id.iv_weatherF_todayDesc, WeatherWidgetRenderer.createCenteredTextBitmap(context, WeatherWidgetRenderer.weatherDescriptionArabic(weatherCode), secondaryColor, todayDescSize, typeface, 96))
                // Today's high and low come from the day-0 forecast keys; with no stored value
                // these labels show 28 and 18.
                views.setImageViewBitmap(R.id.iv_weatherF_todayMax, WeatherWidgetRenderer.createCenteredTextBitmap(context, "العظمى: ${WeatherWidgetRenderer.toFloatFromPref(widgetData.all["weatherF_max_0"], 28f).toInt()}°", textColor, todayExtraSize, typeface, 96))
                views.setImageViewBitmap(R.id.iv_weatherF_todayMin, WeatherWidgetRenderer.createCenteredTextBitmap(context, "الصغرى: ${WeatherWidgetRenderer.toFloatFromPref(widgetData.all["weatherF_min_0"], 18f).toInt()}°", textColor, todayExtraSize, typeface, 96))

                views.setImageViewBitmap(R.id.iv_weatherF_humidity, WeatherWidgetRenderer.createCenteredTextBitmap(context, "رطوبة: $humidity%", secondaryColor, todayExtraSize, typeface, 96))
                views.setImageViewBitmap(R.id.iv_weatherF_wind, WeatherWidgetRenderer.createCenteredTextBitmap(context, "رياح: ${windSpeed.toInt()} كم/س", secondaryColor, todayExtraSize, typeface, 96))
                views.setImageViewBitmap(R.id.iv_weatherF_date, WeatherWidgetRenderer.createCenteredTextBitmap(context, dateStr, secondaryColor, dateSize, typeface, 96))

                // Turning the title off hides only the title; the daily list stays shown. The rows
                // are rendered into it below.
                if (showWeekTitle) {
                    views.setViewVisibility(R.id.tv_weatherF_weekTitle, View.VISIBLE)
                    views.setImageViewBitmap(R.id.tv_weatherF_weekTitle, WeatherWidgetRenderer.createCenteredTextBitmap(context, "تـوقـعـات", accentColor, weekTitleSize, typeface, 64))
                    views.setViewVisibility(R.id.ll_weatherF_daily, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.tv_weatherF_weekTitle, View.GONE)
                    views.setViewVisibility(R.id.ll_weatherF_daily, View.VISIBLE)
                }

                val nameIds = listOf(R.id.iv_weatherF_rn0, R.id.iv_weatherF_rn1, R.id.iv_weatherF_rn2, R.id.iv_weatherF_rn3, R.id.iv_weatherF_rn4, R.id.iv_weatherF_rn5, R.id.iv_weatherF_rn6)
                val tmpIds = listOf(R.id.iv_weatherF_rt0, R.id.iv_weatherF_rt1, R.id.iv_weatherF_rt2, R.id.iv_weatherF_rt3, R.id.iv_weatherF_rt4, R.id.iv_weatherF_rt5, R.id.iv_weatherF_rt6)
                val weatherIconIds = listOf(R.id.iv_weatherF_s1_icon, R.id.iv_weatherF_s2_icon, R.id.iv_weatherF_s3_icon, R.id.iv_weatherF_s4_icon, R.id.iv_weatherF_s5_icon, R.id.iv_weatherF_s6_icon, R.id.iv_weatherF_s7_icon)

                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a 0-based index
                // into dayNames.
                val todayIndexOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1

                // Row i reads weatherF_max_i, weatherF_min_i and weatherF_code_i and wraps the
                // weekday. For example, on a Friday (index 5), row 3 shows dayNames[(5+3)%7] =
                // dayNames[1].
                for (index in 0 until 7) {
                    val max = WeatherWidgetRenderer.toFloatFromPref(widgetData.all["weatherF_max_$index"], 0f).toInt()
                    val min = WeatherWidgetRenderer.toFloatFromPref(widgetData.all["weatherF_min_$index"], 0f).toInt()
                    val code = widgetData.getInt("weatherF_code_$index", 0)
                    val dayIndex = (todayIndexOfWeek + index) % 7
                    // Row 0 uses a fixed label instead of a weekday name and is drawn in the
                    // accent and temperature colors; the other rows use the text and secondary
                    // colors.
                    val dayName = if (index == 0) "اليوم" else dayNames[dayIndex]
                    val isToday = index == 0
                    val rowTextCol = if (isToday) accentColor else textColor
                    val rowTmpCol = if (isToday) tempColor else secondaryColor

                    // Day names are drawn right-aligned, and isToday is passed through to the
                    // renderer.
                    views.setImageViewBitmap(nameIds[index], WeatherWidgetRenderer.createAlignedTextBitmap(context, dayName, rowTextCol, weekNameSize, typeface, isToday, Paint.Align.RIGHT))
                    val maxStr = if (numberFormat == "arabic") WeatherWidgetRenderer.toArabicDigits(max.toString()) else max.toString()
                    val minStr = if (numberFormat == "arabic") WeatherWidgetRenderer.toArabicDigits(min.toString()) else min.toString()
                    // Each row shows "max°/min°"; for example, 31 and 22 give "31°/22°", with the
                    // digits converted when the format is arabic. Unset values show 0.
                    views.setImageViewBitmap(tmpIds[index], WeatherWidgetRenderer.createCenteredTextBitmap(context, "$maxStr°/$minStr°", rowTmpCol, weekTempSize, typeface, 96))

                    val wIconRes = WeatherWidgetRenderer.weatherIconName(code)
                    val wresId = context.resources.getIdentifier(wIconRes, "drawable", context.packageName)
                    if (wresId != 0) views.setImageViewResource(weatherIconIds[index], wresId)
                }

                // The click action is attached to android.R.id.background and receives the current
                // style.
                WidgetRenderer.setClickAction(context, views, android.R.id.background, style)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e("WeatherF", "❌ ${e.message}", e)
            }
        }
    }

    /**
     * super.onReceive already routes ACTION_APPWIDGET_UPDATE to onUpdate, so for that action the
     * widgets are rendered there and then again through updateForecastWidgets. The custom fetch
     * action starts a fetch and immediately redraws all widgets from the cached preferences.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        when (intent.action) { "WEATHER_FORECAST_FETCH" -> { WeatherWidgetRenderer.startForecastFetch(ctx); WeatherWidgetRenderer.updateForecastWidgets(ctx) }; AppWidgetManager.ACTION_APPWIDGET_UPDATE -> { WeatherWidgetRenderer.updateForecastWidgets(ctx) } }
    }

    /**
     * For each id, records its type and renders from the current preferences; a new forecast fetch
     * is then started once for the whole batch.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Remember which provider owns each widget id
        for (widgetId in ids) ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$widgetId", "WeatherForecastWidgetProvider").apply()
        for (widgetId in ids) renderWidget(widgetId, mgr, ctx)
        WeatherWidgetRenderer.startForecastFetch(ctx)
    }
}
