/*
 * Renders a current-weather home-screen widget as a single bitmap. renderWidget reads size
 * options, display toggles, colors and cached weather values from "HomeWidgetPreferences" under
 * "weather_"-prefixed keys and passes them to WeatherWidgetRenderer.drawWeatherCard. The resulting
 * bitmap is placed into one ImageView, and optional sections are forced off when the widget is
 * small. Refresh, time-change and boot broadcasts start a weather fetch, while standard update
 * broadcasts redraw every weather widget; onUpdate also records the provider type for each widget
 * id.
 */
package com.bravovel.widget

import app.widget.style.WidgetStyler

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import app.scheduler.WidgetHelper

import app.calendar.WidgetUtils

import app.widget.render.FontRegistry
import app.widget.render.WeatherWidgetRenderer
import app.widget.render.WidgetRenderer

// ══════════════════════════════════════════════════════════
// Weather Widget (الطقس)
// ══════════════════════════════════════════════════════════

class WeatherWidgetProvider : AppWidgetProvider() {
    /**
     * Redrawn on resize because the size decides isSmallWidget and the render height.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        renderWidget(appWidgetId, mgr, ctx)
    }
    /**
     * When the first instance is placed, schedules updates through WidgetHelper and starts a
     * weather fetch.
     */
    override fun onEnabled(ctx: Context) { super.onEnabled(ctx); if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx) else WidgetHelper.scheduleAllUpdates(ctx); WeatherWidgetRenderer.startWeatherFetch(ctx) }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    companion object {
        /** Redraws every placed weather widget. */
        fun updateWeatherWidgets(context: Context) = WeatherWidgetRenderer.updateWeatherWidgets(context)

        @JvmField val initialValue = 0

        /**
         * For example, wKey("temp") gives "weather_temp"; the style is not part of the key, so
         * every style reads the same settings.
         */
        fun wKey(key: String) = "weather_$key"

        fun renderWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The style is used only for the click action below.
                val style = widgetData.getString("weather_widgetStyle", "default") ?: "default"

                val launchOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val minW = launchOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                val maxW = launchOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                val minH = launchOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                val maxH = launchOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
                // Takes the larger of the reported min and max sizes in dp; 50 or less, including
                // an absent 0, falls back to 320×100. With no options this gives 320×100, which
                // counts as small because 100 < 180.
                val widthDp = if (maxOf(minW, maxW) > 50) maxOf(minW, maxW) else 320
                val heightDp = if (maxOf(minH, maxH) > 50) maxOf(minH, maxH) else 100
                val isSmallWidget = widthDp < 250 || heightDp < 180

                val fontName = widgetData.getString(wKey("font"), "font19") ?: "font19"
                val isCelsius = widgetData.getBoolean(wKey("celsius"), true)
                // On small widgets these sections are off regardless of the stored toggles.
                val showFeels = if (isSmallWidget) false else widgetData.getBoolean(wKey("showFeels"), true)
                val showWind = if (isSmallWidget) false else widgetData.getBoolean(wKey("showWind"), true)
                val showHumidity = if (isSmallWidget) false else widgetData.getBoolean(wKey("showHumidity"), true)
                val showForecast = if (isSmallWidget) false else widgetData.getBoolean(wKey("showForecast"), true)
                val showTime = if (isSmallWidget) false else widgetData.getBoolean(wKey("showTime"), true)
                val cornerDp = WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("cornerDp")], 20f)
                val currentCardCornerDp = WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("cardCornerDp")], 14f)
                // Alphas are parsed as floats and truncated to Int; for example, a stored 80.6
                // becomes 80.
                val bgAlpha = WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("bgAlpha")], 0f).toInt()
                val cardAlpha = WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("cardAlpha")], 80f).toInt()
                val cityName = widgetData.getString(wKey("city"), "—") ?: "—"

                val bgColor = WeatherWidgetRenderer.parseHexIntWeather(0xFF1C2F4A.toInt(), widgetData.getString(wKey("bgColor"), null))
                val textPrimary = WeatherWidgetRenderer.parseHexIntWeather(-1, widgetData.getString(wKey("textPrimary"), null))
                val textSecondary = WeatherWidgetRenderer.parseHexIntWeather(0xCCFFFFFF.toInt(), widgetData.getString(wKey("textSecondary"), null))
                val accentColor = WeatherWidgetRenderer.parseHexIntWeather(0xFF4FC3F7.toInt(), widgetData.getString(wKey("accentColor"), null))
                val cardColor = WeatherWidgetRenderer.parseHexIntWeather(0xFF2A4A6B.toInt(), widgetData.getString(wKey("cardColor"), null))

                val tempProp = WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("temp")], 0f)
                val feelsLikeProp = WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("feels")], 0f)
                val weatherCode = widgetData.getInt(wKey("code"), 0)
                val windSpeed = WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("wind")], 0f)
                val humidity = widgetData.getInt(wKey("humidity"), 0)
                val tempMax = WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("max")], 0f)
                val tempMin = WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("min")], 0f)
                val lastUpdate = widgetData.getString(wKey("updated"), "") ?: ""

                // Three forecast days as (code, max, min) for indices 0 to 2, each 0 when absent.
                val daily = (0..2).map { i ->
                    Triple(
                        widgetData.getInt(wKey("fc_code_$i"), 0),
                        WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("fc_max_$i")], 0f),
                        WeatherWidgetRenderer.parseFloatPrefAlt(widgetData.all[wKey("fc_min_$i")], 0f)
                    )
                }

                val typeface = FontRegistry.getTypeface(context, fontName)
                // The height is 1200 scaled by height/width, clamped to 400–1200. For example,
                // 320×100 gives 375, which is raised to 400; 300×300 gives 1200.
                val renderHeight = (1200 * (heightDp.toFloat() / widthDp)).toInt().coerceIn(400, 1200)
                // A placeholder is drawn only when the temperature is exactly 0 and no update time
                // is stored; a real 0° reading with a timestamp renders normally.
                val isPlaceholder = tempProp == 0f && lastUpdate.isEmpty()

                val weatherBitmap = WeatherWidgetRenderer.drawWeatherCard(
                    context = context, height = renderHeight, typeface = typeface,
                    cityName = cityName, temp = tempProp, feelsLike = feelsLikeProp,
                    weatherCode = weatherCode, windSpeedKmh = windSpeed,
                    humidity = humidity, tempMax = tempMax, tempMin = tempMin,
                    dailyForecast = daily, isCelsius = isCelsius,
                    showFeelsLike = showFeels, showWind = showWind,
                    showHumidity = showHumidity, showForecast = showForecast,
                    showTime = showTime,
                    bgColor = bgColor, bgAlpha = bgAlpha,
                    textPrimary = textPrimary, textSecondary = textSecondary,
                    accentColor = accentColor, cardColor = cardColor,
                    cardAlpha = cardAlpha,
                    cornerRadiusDp = cornerDp, cardCornerRadiusDp = currentCardCornerDp,
                    updatedAt = lastUpdate, isPlaceholder = isPlaceholder
                )

                val views = RemoteViews(context.packageName, R.layout.layout_home_weather)
                views.setImageViewBitmap(R.id.iv_weather, weatherBitmap)

                WidgetStyler.applyStyle(context, views)
                WidgetRenderer.setClickAction(context, views, R.id.iv_weather, style)

                // Reached only if every step above succeeded; on an exception the widget keeps its
                // previous content.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e("WeatherWidget", "Render error: ${e.message}")
            }
        }
    }

    /**
     * super.onReceive routes ACTION_APPWIDGET_UPDATE to onUpdate, so those widgets render there
     * and again through updateWeatherWidgets. The refresh, time-change and boot actions only start
     * a fetch and do not redraw here.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        when (intent.action) {
            "WEATHER_WIDGET_REFRESH", Intent.ACTION_TIME_CHANGED, Intent.ACTION_BOOT_COMPLETED -> { WeatherWidgetRenderer.startWeatherFetch(ctx) }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> { WeatherWidgetRenderer.updateWeatherWidgets(ctx) }
        }
    }

    /**
     * Records each id's provider type and renders it from the cached preferences; unlike the
     * forecast provider, no fetch is started here.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Remember which provider owns each widget id
        for (widgetId in ids) ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$widgetId", "WeatherWidgetProvider").apply()
        for (widgetId in ids) renderWidget(widgetId, mgr, ctx)
    }
}
