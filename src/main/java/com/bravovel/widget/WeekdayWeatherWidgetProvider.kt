/*
 * Draws a home-screen widget that shows today's weekday as an image, the saved city name, a
 * weather icon chosen from a stored numeric code, and the temperature. The background is one of
 * three things: a glass card bitmap, a vertical gradient bitmap, or a tinted drawable picked by
 * corner radius. onUpdate and onAppWidgetOptionsChanged call the companion's updateWidget for each
 * id. updateWidget reads per-style settings from "HomeWidgetPreferences", builds one RemoteViews
 * and pushes it to the manager. Update and date-change broadcasts also go to
 * WeatherWidgetRenderer.updateWeekdayWidgets. A failed render is only logged, so that widget keeps
 * its previous look.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.edit
import app.bitmap.CommonUtils
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WeatherWidgetHelper
import app.widget.render.WeatherWidgetRenderer
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import app.calendar.WidgetUtils
import styling.WidgetStyler
import java.util.Calendar

class WeekdayWeatherWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each id is tagged with this provider's type in "widget_types" before any drawing, one
        // preference edit per id.
        for (id in ids) ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit { putString("type_$id", "WeekdayWeatherWidgetProvider") }
        for (id in ids) updateWidget(id, mgr, ctx)
    }

    /**
     * Resizing delivers new size options, so the widget is redrawn to recompute pixel sizes,
     * bitmaps and the text scale.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }

        // onEnabled runs when the first instance of this provider is placed, so weather is fetched
        // at once and the next fetch is scheduled.
        WeatherWidgetHelper.fetchWeather(ctx)
        WeatherWidgetHelper.scheduleNextFetch(ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // super.onReceive dispatches the standard widget broadcasts, so an ACTION_APPWIDGET_UPDATE
        // reaches onUpdate first and then also triggers updateWeekdayWidgets below.
        super.onReceive(ctx, intent)
        val action = intent.action ?: return
        val activeActions = setOf(
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_DATE_CHANGED
        )
        // Only these two actions redraw here; ACTION_DATE_CHANGED lets the weekday image change
        // after midnight without a scheduled update.
        if (action !in activeActions) return
        WeatherWidgetRenderer.updateWeekdayWidgets(ctx)
    }

    companion object {
        /** Redraws every placed weekday-weather widget. */
        fun updateWeekdayWidgets(context: Context) = WeatherWidgetRenderer.updateWeekdayWidgets(context)

        /**
         * Keyed by Calendar.DAY_OF_WEEK values; updateWidget falls back to the Sunday image if a
         * lookup misses.
         */
        val weekdayIcons = mapOf(
            Calendar.SATURDAY to R.drawable.ic_sat_text,
            Calendar.SUNDAY to R.drawable.ic_sun_text,
            Calendar.MONDAY to R.drawable.ic_mon_text,
            Calendar.TUESDAY to R.drawable.ic_tue_text,
            Calendar.WEDNESDAY to R.drawable.ic_wed_text,
            Calendar.THURSDAY to R.drawable.ic_thu_text,
            Calendar.FRIDAY to R.drawable.ic_fri_text
        )

        /**
         * Style-scoped key, e.g. prefKey("ww1", "bgColor") gives "weekdayWeather_bgColor_ww1".
         */
        fun prefKey(style: String, key: String) = "weekdayWeather_${key}_$style"

        /**
         * Swaps each ASCII digit for its Arabic-Indic form and passes other characters through,
         * e.g. "-5°" becomes "-٥°".
         */
        fun toArabicDigits(s: String): String {
            val map = mapOf(
                '0' to '٠', '1' to '١', '2' to '٢', '3' to '٣', '4' to '٤',
                '5' to '٥', '6' to '٦', '7' to '٧', '8' to '٨', '9' to '٩'
            )
            return s.map { map[it] ?: it }.joinToString("")
        }

        /**
         * Fills a w×h ARGB bitmap with a top-to-bottom gradient whose two ends share one alpha,
         * e.g. opacity 0.5 gives alpha 127. The corner radius is clamped to half the shorter side:
         * 14dp at density 3 on 200×100 is 42px and is kept. Zero alpha returns a fully transparent
         * bitmap without drawing.
         */
        fun createGradientBitmap(clrStart: Int, clrEnd: Int, opacity: Float, cornerDp: Float, w: Int, h: Int, density: Float): Bitmap {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
            val alphaInt = (opacity * 255).toInt().coerceIn(0, 255)
            if (alphaInt == 0) { bitmap.eraseColor(0); return bitmap }
            val startColor = Color.argb(alphaInt, Color.red(clrStart), Color.green(clrStart), Color.blue(clrStart))
            val endColor = Color.argb(alphaInt, Color.red(clrEnd), Color.green(clrEnd), Color.blue(clrEnd))
            val radius = (cornerDp * density).coerceIn(0f, minOf(w, h).toFloat() / 2)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, 0f, 0f, h.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
            }
            canvas.drawRoundRect(rect, radius, radius, paint)
            return bitmap
        }

        /**
         * Builds the whole widget in one pass: size and scale, style settings, background, weekday
         * image, city bitmap, weather icon, temperature bitmap, click action, then one
         * updateAppWidget call.
         */
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val views = RemoteViews(context.packageName, R.layout.widget_weekday_weather)
                WidgetStyler.applyStyle(context, views)
                val density = context.resources.displayMetrics.density

                val options = manager.getAppWidgetOptions(appWidgetId)
                // The reported maximum width and height in dp are used, with defaults of 280×40
                // when absent. The pixel sizes then get floors of 200 and 30 so the bitmaps are
                // never empty.
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 280)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 40)
                val widthPx = (minWidth * density).toInt().coerceAtLeast(200)
                val heightPx = (minHeight * density).toInt().coerceAtLeast(30)

                // Averages the size ratios against a 280×40 baseline and clamps the result, e.g.
                // 350×80 gives (1.25 + 2.0) / 2 = 1.625, which becomes 1.5.
                val scaleFactor = run {
                    val wRatio = minWidth / 280f
                    val hRatio = minHeight / 40f
                    ((wRatio + hRatio) / 2f).coerceIn(0.7f, 1.5f)
                }

                val prefsName = "HomeWidgetPreferences"
                val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // The style name selects which set of prefKey-scoped settings every lookup below
                // reads.
                val styleName = prefs.getString("weekdayWeather_widgetStyle", "ww1") ?: "ww1"

                // getFloat reads the raw stored value from prefs.all and hands it to
                // WeatherWidgetRenderer.asFloat with the default.
                fun getFloat(key: String, def: Float) = WeatherWidgetRenderer.asFloat(prefs.all[key], def)
                fun getBool(key: String, def: Boolean) = prefs.getBoolean(key, def)
                fun getString(key: String, def: String) = prefs.getString(key, def) ?: def
                fun parseColor(key: String, def: Int): Int = WeatherWidgetRenderer.parseColor(def, prefs.getString(key, null))

                val cornerRadius = getFloat(prefKey(styleName, "cornerRadius"), 14f)
                val showGradient = prefs.getBoolean(prefKey(styleName, "showGradient"), true)
                val bgColor = parseColor(prefKey(styleName, "bgColor"), 0xFF1A1A2E.toInt())
                val bgAlpha = getFloat(prefKey(styleName, "bgAlpha"), 0f)
                val gradEndColor = parseColor(prefKey(styleName, "gradEndColor"), 0xFF0D0D1A.toInt())

                val imageColor = parseColor(prefKey(styleName, "imageColor"), 0xFFFFFFFF.toInt())
                val cityColor = parseColor(prefKey(styleName, "cityColor"), 0xFFCCCCCC.toInt())
                val tempColor = parseColor(prefKey(styleName, "weatherTempColor"), 0xFFFFC107.toInt())

                // Apply scaleFactor to text sizes dynamically
                val citySize = (getFloat(prefKey(styleName, "citySize"), 10f) * scaleFactor).coerceIn(7f, 15f)
                // Scaled, then clamped, e.g. 14 × 1.5 = 21 stays within 10..22.
                val tempSize = (getFloat(prefKey(styleName, "weatherTempSize"), 14f) * scaleFactor).coerceIn(10f, 22f)

                val fontFamily = getString(prefKey(styleName, "fontFamily"), "sample19")
                val numberFormat = getString(prefKey(styleName, "numberFormat"), "western")

                val typeface = FontRegistry.getTypeface(context, fontFamily)

                val calendar = Calendar.getInstance()
                val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
                val city = prefs.getString("weather_city_name", null) ?: "—"
                // The city, weather code and temperature use fixed keys that are not scoped by
                // style.
                val weatherCode = prefs.getInt("weeklyForecast_day0_code", 0)
                val temp = getFloat("weatherClock_temp", 24f)

                // The per-style flag takes precedence; WidgetUtils.isGlassEnabled supplies the
                // default only when the style has no stored value.
                val enableGlass = getBool(prefKey(styleName, "enableGlass"), WidgetUtils.isGlassEnabled(context))
                if (enableGlass) {
                    val config = GlassConfig(
                        cornerRadius, 110, 5,
                        enableGlow = prefs.getBoolean(prefKey(styleName, "glassEnableGlow"), true),
                        enableReflection = prefs.getBoolean(prefKey(styleName, "glassEnableReflection"), true),
                        enableBlur = prefs.getBoolean(prefKey(styleName, "glassEnableBlur"), true),
                        glowIntensity = getFloat(prefKey(styleName, "glassGlowIntensity"), 0.4f),
                        reflectionIntensity = getFloat(prefKey(styleName, "glassReflectionIntensity"), 0.4f),
                        blurIntensity = getFloat(prefKey(styleName, "glassBlurIntensity"), 0.4f),
                        borderType = try {
                            // valueOf throws for any name that is not a GlassBorderType constant,
                            // and the catch then uses CENTER.
                            GlassBorderType.valueOf(getString(prefKey(styleName, "glassBorderType"), "CENTER"))
                        } catch (_: Exception) {
                            GlassBorderType.CENTER
                        },
                        borderOffsetDp = getFloat(prefKey(styleName, "glassBorderOffset"), 0.5f),
                        maxStrokeWidthDp = getFloat(prefKey(styleName, "glassMaxStrokeWidth"), 1.2f),
                        topRightThickness = getFloat(prefKey(styleName, "glassTopRightThickness"), 0.8f),
                        topLeftThickness = getFloat(prefKey(styleName, "glassTopLeftThickness"), 0.0f),
                        bottomRightThickness = getFloat(prefKey(styleName, "glassBottomRightThickness"), 0.0f),
                        bottomLeftThickness = getFloat(prefKey(styleName, "glassBottomLeftThickness"), 0.8f)
                    )
                    views.setImageViewBitmap(R.id.widget_background, CommonUtils.createCardBitmap(widthPx, heightPx, density, config))
                } else {
                    // Drawable buckets by radius, e.g. 14 picks glass_medium and 80 picks
                    // glass_card.
                    val bgRes = when {
                        cornerRadius <= 10f -> R.drawable.glass_small
                        cornerRadius <= 25f -> R.drawable.glass_medium
                        cornerRadius <= 45f -> R.drawable.glass_large
                        cornerRadius <= 75f -> R.drawable.glass_xlarge
                        else -> R.drawable.glass_card
                    }
                    // setClipToOutline is only invoked on API 31 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        views.setBoolean(R.id.widget_background, "setClipToOutline", true)
                    // The gradient is used only when enabled and bgAlpha exceeds 0.01. With the
                    // default bgAlpha of 0, the tinted drawable branch runs instead, with image
                    // alpha 0.
                    if (showGradient && bgAlpha > 0.01f) {
                        views.setImageViewBitmap(R.id.widget_background,
                            createGradientBitmap(bgColor, gradEndColor, bgAlpha, cornerRadius, widthPx, heightPx, density))
                    } else {
                        views.setImageViewResource(R.id.widget_background, bgRes)
                        views.setInt(R.id.widget_background, "setColorFilter", bgColor)
                        // bgAlpha in 0..1 is scaled to the 0..255 image alpha, e.g. 0.4 gives 102.
                        views.setInt(R.id.widget_background, "setImageAlpha", (bgAlpha * 255).toInt())
                    }
                }

                views.setImageViewResource(R.id.weekday_image, weekdayIcons[dayOfWeek] ?: R.drawable.ic_sun_text)
                views.setInt(R.id.weekday_image, "setColorFilter", imageColor)
                views.setImageViewBitmap(
                    R.id.weather_city,
                    WeatherWidgetRenderer.createTextBitmap(context, city, cityColor, citySize, typeface, false)
                )

                // Codes not listed here, including the default 0 when none is stored, resolve to
                // the sunny icon.
                val drawableName = when (weatherCode) {
                    0 -> "weather_sunny"
                    1 -> "weather_mostly_sunny"
                    2 -> "weather_partly_cloudy"
                    3 -> "weather_cloudy"
                    45, 48 -> "weather_foggy"
                    51, 53, 55 -> "weather_drizzle"
                    61, 63, 65 -> "weather_rainy"
                    71, 73, 75 -> "weather_snowy"
                    80, 81, 82 -> "weather_showers"
                    95 -> "weather_thunderstorm"
                    else -> "weather_sunny"
                }
                // getIdentifier returns 0 when no drawable with this name exists in the package.
                val resId = context.resources.getIdentifier(drawableName, "drawable", context.packageName)
                // Fallback drawable when the weather icon is not found
                views.setImageViewResource(R.id.weather_icon, if (resId != 0) resId else 2131165886)

                // toInt truncates toward zero, e.g. 24.7 gives "24°" and -3.6 gives "-3°".
                val tempStr = temp.toInt().toString() + "°"
                val displayTemp = if (numberFormat == "arabic") toArabicDigits(tempStr) else tempStr
                views.setImageViewBitmap(
                    R.id.weather_temp,
                    WeatherWidgetRenderer.createTextBitmap(context, displayTemp, tempColor, tempSize, typeface, true)
                )

                // The tap action is attached to android.R.id.background and depends on the style
                // name.
                WidgetRenderer.setClickAction(context, views, android.R.id.background, styleName)
                manager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // Only the message is logged; updateAppWidget is skipped, so the widget keeps its
                // last rendered views.
                Log.e("WeekdayWeather", "❌ Error: ${e.message}")
            }
        }
    }
}
