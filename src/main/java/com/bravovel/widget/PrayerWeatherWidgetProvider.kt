/*
 * Renders a home-screen widget that shows the clock, day, weather and six prayer times, or a
 * locked upgrade banner for users who aren't premium. Every entry point ends in the companion's
 * updateWidget. It reads all settings and data from the "HomeWidgetPreferences" store, most of
 * them under style-scoped keys built by prefKey. It draws text and backgrounds as bitmaps into
 * RemoteViews and pushes them to the AppWidgetManager in a single updateAppWidget call. onEnabled
 * starts the periodic scheduling and the weather fetching that later updates rely on.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WeatherWidgetHelper
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.util.Calendar
import java.util.Locale

/**
 * Stateless receiver: each callback rebuilds the full RemoteViews from shared preferences, so no
 * field state survives between broadcasts.
 */
class PrayerWeatherWidgetProvider : AppWidgetProvider() {

    /**
     * Before drawing, records each widget id in "widget_types" as belonging to this provider,
     * under key "type_<id>", so other code can tell which provider owns an id.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            // apply() writes asynchronously, so the type entry may not be on disk yet when
            // updateWidget runs just after.
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", "PrayerWeatherWidgetProvider").apply()
        }
        for (id in ids) updateWidget(id, mgr, ctx)
    }

    /**
     * Sizes come from the widget options, so a resize must redraw for the bitmaps to match the new
     * bounds.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // The base class already routes ACTION_APPWIDGET_UPDATE to onUpdate; that action
        // additionally triggers updateWeatherWidgets.
        super.onReceive(ctx, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            WidgetBitmaps.updateWeatherWidgets(ctx)
        }
    }

    /**
     * Runs when the first instance is placed: schedules all widget updates, starts an immediate
     * weather fetch and schedules the next one.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
        WeatherWidgetHelper.fetchWeather(ctx)
        WeatherWidgetHelper.scheduleNextFetch(WeatherWidgetHelper, ctx)
    }

    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    companion object {
        // Builds the preference key of a setting for the receiver style id
        @JvmStatic
        fun String.prefKey(key: String): String = "prayerWeather_${key}_$this"

        @JvmStatic
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            // Any exception anywhere in the build is caught at the end and logged with the tag
            // "PrayerWeather"; in that case updateAppWidget is never called and the host keeps
            // showing the previous views.
            try {
                val views = RemoteViews(context.packageName, R.layout.widget_prayer_weather)
                WidgetStyler.applyStyle(context, views)
                // If the preferences can't be opened, prefs stays null and every later read falls
                // back through ?. to its hard-coded default, which also makes isPremium false.
                val prefs = try { context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE) } catch (e: Exception) { null }
                val isPremium = try { prefs?.getBoolean("isPremiumUser", false) ?: false } catch (e: Exception) { false }

                if (!isPremium) {
                    // The locked banner is sized from the minimum dimensions in dp, converted to
                    // pixels, e.g. the 250 dp default width at density 2.0 gives 500 px.
                    val opt = manager.getAppWidgetOptions(appWidgetId)
                    val w = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
                    val h = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
                    val density = context.resources.displayMetrics.density
                    views.setViewVisibility(R.id.widget_content, View.GONE)
                    views.setViewVisibility(R.id.imgLockedPrayerWeather, View.VISIBLE)
                    views.setImageViewBitmap(R.id.imgLockedPrayerWeather, WidgetBitmaps.createUpgradeBannerLegacy(context, (w * density).toInt(), (h * density).toInt()))
                    // The locked view gets its own click tag instead of the style id, so a tap is
                    // handled as an upgrade request.
                    WidgetRenderer.setClickAction(context, views, android.R.id.background, "prayer_weather_locked")
                    // Returning here skips all style and data reads; the content container stays
                    // hidden behind the banner.
                    manager.updateAppWidget(appWidgetId, views); return
                }

                // Both visibilities are set explicitly because a previously pushed locked layout
                // may have left the content hidden.
                views.setViewVisibility(R.id.widget_content, View.VISIBLE)
                views.setViewVisibility(R.id.imgLockedPrayerWeather, View.GONE)

                val density = context.resources.displayMetrics.density
                val opt = manager.getAppWidgetOptions(appWidgetId)
                val maxW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 280)
                val maxH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160)
                // Pixel size uses the maximum dp bounds with floors of 150 by 80 px, e.g. 280 dp
                // at density 2.0 gives 560 px, while at density 0.5 it gives 140 and is raised to
                // 150.
                val wPx = (maxW * density).toInt().let { if (it < 150) 150 else it }
                val hPx = (maxH * density).toInt().let { if (it < 80) 80 else it }

                // The selected style id picks which prayerWeather_*_<style> keys the rest of the
                // reads use; it defaults to "pw1".
                val styleId = prefs?.getString("prayerWeather_widgetStyle", "pw1") ?: "pw1"
                // Numeric settings are read from the raw map rather than a typed getter, so
                // whatever type was stored goes to objectToFloatOrDefault together with the
                // fallback.
                val radius = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("cornerRadius")), 30f)
                val showGrad = prefs?.getBoolean(styleId.prefKey("showGradient"), true) ?: true
                val sCol = WidgetBitmaps.parseHexColor(0xFF1A1A2E.toInt(), prefs?.getString(styleId.prefKey("bgColor"), null))
                // With the default bgAlpha of 0, the gradient branch below is skipped and the
                // solid background is drawn with alpha 0.
                val bgAlpha = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("bgAlpha")), 0.0f)
                val eCol = WidgetBitmaps.parseHexColor(0xFF0F3460.toInt(), prefs?.getString(styleId.prefKey("gradEndColor"), null))
                val textColor = WidgetBitmaps.parseHexColor(0xFFFFFFFF.toInt(), prefs?.getString(styleId.prefKey("textColor"), null))
                val dayImageColor = WidgetBitmaps.parseHexColor(0xFFFFFFFF.toInt(), prefs?.getString(styleId.prefKey("dayImageColor"), null))
                val weatherColor = WidgetBitmaps.parseHexColor(0xFFFFFFFF.toInt(), prefs?.getString(styleId.prefKey("weatherColor"), null))
                val nextPrayerColor = WidgetBitmaps.parseHexColor(0xFFFFC107.toInt(), prefs?.getString(styleId.prefKey("nextPrayerColor"), null))
                val progressBgColor = WidgetBitmaps.parseHexColor(0x33FFFFFF, prefs?.getString(styleId.prefKey("progressBgColor"), null))

                val timeFontSize = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("timeTextSize")), 38f)
                val weatherFontSize = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("weatherTextSize")), 25f)
                val cityFontSize = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("cityNameSize")), 18f)
                val dayNameFontSize = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("dayNameSize")), 18f)
                val prayerNameSize = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("prayerNameSize")), 16f)
                val prayerTimeSize = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("prayerTimeSize")), 16f)
                val progHeight = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("progressHeight")), 6f)

                val timeFontFamily = prefs?.getString(styleId.prefKey("timeFontFamily"), "ayman19") ?: "ayman19"
                val dayNameFontFamily = prefs?.getString(styleId.prefKey("dayFontFamily"), "ayman19") ?: "ayman19"
                val prayerFontFamily = prefs?.getString(styleId.prefKey("prayerFontFamily"), "ayman19") ?: "ayman19"

                // The 12-hour flag and the weather values are global keys, shared by every style.
                val use12h = prefs?.getBoolean("global_use12h", true) ?: true
                val numberFormat = prefs?.getString(styleId.prefKey("numberFormat"), "western") ?: "western"

                val timeFont = try { FontRegistry.getTypeface(context, timeFontFamily) } catch (e: Exception) { Typeface.DEFAULT_BOLD }
                val dayNameFont = try { FontRegistry.getTypeface(context, dayNameFontFamily) } catch (e: Exception) { Typeface.DEFAULT_BOLD }
                val prayerFont = try { FontRegistry.getTypeface(context, prayerFontFamily) } catch (e: Exception) { Typeface.DEFAULT_BOLD }

                val weatherCode = prefs?.getInt("weatherClock_weatherCode", 0) ?: 0
                // City name tries the style-scoped key, then the global weather city, then a dash.
                val cityName = prefs?.getString(styleId.prefKey("cityName"), null) ?: prefs?.getString("weather_city_name", null) ?: "—"
                val tempVal = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get("weatherClock_temp"), 24.0f)
                // toInt truncates, so a stored 24.6 shows as "24°"; digits are localized only when
                // numberFormat is exactly "arabic".
                val tempStr = (if (numberFormat.equals("arabic")) WidgetBitmaps.localizeDigits("${tempVal.toInt()}°") else "${tempVal.toInt()}°")

                // Prayer times are raw strings; "--:--" stands in when a time hasn't been stored
                // yet and is passed through unchanged to the helpers below.
                val fajrTime = prefs?.getString("fajr_raw", "--:--") ?: "--:--"
                val sunriseTime = prefs?.getString("sunrise_raw", "--:--") ?: "--:--"
                val dhuhrTime = prefs?.getString("dhuhr_raw", "--:--") ?: "--:--"
                val asrTime = prefs?.getString("asr_raw", "--:--") ?: "--:--"
                val maghribTime = prefs?.getString("maghrib_raw", "--:--") ?: "--:--"
                val ishaTime = prefs?.getString("isha_raw", "--:--") ?: "--:--"

                // The next-prayer key must match the first element of the prayersList triples,
                // since it is compared with them to choose the highlight color.
                val nextPrayerKey = WidgetBitmaps.findNextPrayerName(fajrTime, sunriseTime, dhuhrTime, asrTime, maghribTime, ishaTime)
                val progress = WidgetBitmaps.getPrayerProgress(fajrTime, sunriseTime, dhuhrTime, asrTime, maghribTime, ishaTime)

                val calendar = Calendar.getInstance()
                val currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
                val hourRaw = calendar.get(Calendar.HOUR_OF_DAY); val minuteRaw = calendar.get(Calendar.MINUTE)
                // Converts to 12-hour form by hand: hour 0 becomes 12, 13 becomes 1 and 12 stays
                // 12, so 13:05 renders "01:05" with no AM/PM marker; Locale.US keeps ASCII digits
                // for the later localization step.
                val time = if (use12h) { val h12 = when { hourRaw == 0 -> 12; hourRaw > 12 -> hourRaw - 12; else -> hourRaw }; String.format(Locale.US, "%02d:%02d", h12, minuteRaw) } else { String.format(Locale.US, "%02d:%02d", hourRaw, minuteRaw) }
                val finalTime = if (numberFormat.equals("arabic")) WidgetBitmaps.localizeDigits(time) else time

                val daysAr = listOf("الأحد", "الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت")
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
                // this Sunday-first list; an out-of-range value gives an empty string.
                val finalDay = daysAr.getOrNull(currentDayOfWeek - 1) ?: ""

                // The style's own glass flag wins; without it, the app-wide glass setting decides.
                val isGlassEnabled = prefs?.getBoolean(styleId.prefKey("enableGlass"), WidgetUtils.isGlassEnabled(context)) ?: WidgetUtils.isGlassEnabled(context)

                if (isGlassEnabled) {
                    val glassEnableGlow = prefs?.getBoolean(styleId.prefKey("glassEnableGlow"), true) ?: true
                    val glassEnableReflection = prefs?.getBoolean(styleId.prefKey("glassEnableReflection"), true) ?: true
                    val glassEnableBlur = prefs?.getBoolean(styleId.prefKey("glassEnableBlur"), true) ?: true
                    val glassGlowIntensity = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("glassGlowIntensity")), 0.4f)
                    val glassReflectionIntensity = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("glassReflectionIntensity")), 0.4f)
                    val glassBlurIntensity = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("glassBlurIntensity")), 0.4f)
                    // valueOf throws on an unknown or mistyped stored name, and that case falls
                    // back to CENTER.
                    val glassBorderType = try {
                        GlassBorderType.valueOf(
                            prefs?.getString(styleId.prefKey("glassBorderType"), GlassBorderType.CENTER.name)
                                ?: GlassBorderType.CENTER.name
                        )
                    } catch (e: Exception) {
                        GlassBorderType.CENTER
                    }
                    val glassBorderOffset = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("glassBorderOffset")), 0.5f)
                    val glassMaxStrokeWidth = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("glassMaxStrokeWidth")), 1.2f)
                    val glassTopRightThickness = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("glassTopRightThickness")), 0.8f)
                    val glassTopLeftThickness = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("glassTopLeftThickness")), 0.0f)
                    val glassBottomRightThickness = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("glassBottomRightThickness")), 0.0f)
                    val glassBottomLeftThickness = WidgetBitmaps.objectToFloatOrDefault(prefs?.all?.get(styleId.prefKey("glassBottomLeftThickness")), 0.8f)
                    // The glass card is rendered at the clamped pixel size, with the same corner
                    // radius as the other background modes.
                    views.setImageViewBitmap(R.id.prayerWeather_backgroundImageView, CommonUtils.createCardBitmap(wPx, hPx, density, GlassConfig(radius, 110, 5, glassEnableGlow, glassEnableReflection, glassEnableBlur, glassGlowIntensity, glassReflectionIntensity, glassBlurIntensity, glassBorderType, glassBorderOffset, glassMaxStrokeWidth, topRightThickness = glassTopRightThickness, topLeftThickness = glassTopLeftThickness, bottomRightThickness = glassBottomRightThickness, bottomLeftThickness = glassBottomLeftThickness)))
                    // Clears the tint and sets full opacity explicitly, because the solid-color
                    // branch sets both on this same view and the glass bitmap must not inherit
                    // them.
                    views.setInt(R.id.prayerWeather_backgroundImageView, "setColorFilter", 0)
                    views.setInt(R.id.prayerWeather_backgroundImageView, "setImageAlpha", 255)
                } else {
                    // A gradient is drawn only when it is enabled and the alpha is above 0.01;
                    // otherwise a tinted rounded drawable is used.
                    if (showGrad && bgAlpha > 0.01f) {
                        views.setImageViewBitmap(R.id.prayerWeather_backgroundImageView, WidgetBitmaps.createGradientBitmap(sCol, eCol, bgAlpha, radius, wPx, hPx, density))
                        views.setInt(R.id.prayerWeather_backgroundImageView, "setColorFilter", 0)
                        views.setInt(R.id.prayerWeather_backgroundImageView, "setImageAlpha", 255)
                    } else {
                        // Outline clipping is only requested on API 31 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setBoolean(R.id.prayerWeather_backgroundImageView, "setClipToOutline", true)
                        // Picks the nearest rounded drawable by radius, e.g. 30 falls in the 45
                        // bucket and uses rounded_bg_radius_42; the drawable is tinted with the
                        // start color, and its alpha is 255 times bgAlpha, so 0.5 gives 127.
                        views.setImageViewResource(R.id.prayerWeather_backgroundImageView, when { radius <= 10 -> R.drawable.rounded_bg_radius_10; radius <= 25 -> R.drawable.rounded_bg_radius_25; radius <= 45 -> R.drawable.rounded_bg_radius_42; radius <= 75 -> R.drawable.rounded_bg_radius_78; else -> R.drawable.rounded_bg }); views.setInt(R.id.prayerWeather_backgroundImageView, "setColorFilter", sCol); views.setInt(R.id.prayerWeather_backgroundImageView, "setImageAlpha", (255 * bgAlpha).toInt())
                    }
                }

                // Maps the stored numeric weather code to a drawable name, e.g. 61 gives
                // "weather_rainy"; any unlisted code, such as 4, falls back to "weather_sunny".
                val weatherIconName = when (weatherCode) { 0 -> "weather_sunny"; 1 -> "weather_mostly_sunny"; 2 -> "weather_partly_cloudy"; 3 -> "weather_cloudy"; 45, 48 -> "weather_foggy"; 51, 53, 55 -> "weather_drizzle"; 61, 63, 65 -> "weather_rainy"; 71, 73, 75 -> "weather_snowy"; 77 -> "weather_hail"; 80, 81, 82 -> "weather_showers"; 85, 86 -> "weather_snow_showers"; 95 -> "weather_thunderstorm"; 96 -> "weather_hail_storm"; 99 -> "weather_hail_storm"; else -> "weather_sunny" }
                // getIdentifier returns 0 when no drawable has that name, and the partly cloudy
                // icon is used in that case.
                val resId = context.resources.getIdentifier(weatherIconName, "drawable", context.packageName); views.setImageViewResource(R.id.prayerWeather_weatherIcon, if (resId == 0) R.drawable.weather_partly_cloudy else resId)

                // Temperature and city both use the weather color and the prayer font; the clock
                // uses the text color and its own font.
                views.setImageViewBitmap(R.id.prayerWeather_weatherText, WidgetBitmaps.createCenteredTextBitmap(weatherFontSize, weatherColor, context, prayerFont, tempStr)); views.setImageViewBitmap(R.id.prayerWeather_cityName, WidgetBitmaps.createCenteredTextBitmap(cityFontSize, weatherColor, context, prayerFont, cityName)); views.setImageViewBitmap(R.id.prayerWeather_timeText, WidgetBitmaps.createCenteredTextBitmap(timeFontSize, textColor, context, timeFont, finalTime))

                // Day images are named by day number, e.g. Tuesday (3) looks up "days3"; days7
                // covers a missing resource, and the image is tinted with dayImageColor.
                val dayImageName = "days$currentDayOfWeek"
                val dayImageId = context.resources.getIdentifier(dayImageName, "drawable", context.packageName)
                views.setImageViewResource(R.id.prayerWeather_dateDay, if (dayImageId == 0) R.drawable.days7 else dayImageId); views.setInt(R.id.prayerWeather_dateDay, "setColorFilter", dayImageColor)

                // Each entry: prayer key, Arabic label, raw time
                val prayersList = listOf(Triple("fajr", "الفجر", fajrTime), Triple("sunrise", "الشروق", sunriseTime), Triple("dhuhr", "الظهر", dhuhrTime), Triple("asr", "العصر", asrTime), Triple("maghrib", "المغرب", maghribTime), Triple("isha", "العشاء", ishaTime))
                // Connects each prayer key to its label and time views; ?.let below skips any key
                // that has no view.
                val labMap = mapOf("fajr" to R.id.prayerWeather_lab1, "sunrise" to R.id.prayerWeather_lab2, "dhuhr" to R.id.prayerWeather_lab3, "asr" to R.id.prayerWeather_lab4, "maghrib" to R.id.prayerWeather_lab5, "isha" to R.id.prayerWeather_lab6)
                val timeMap = mapOf("fajr" to R.id.prayerWeather_time1, "sunrise" to R.id.prayerWeather_time2, "dhuhr" to R.id.prayerWeather_time3, "asr" to R.id.prayerWeather_time4, "maghrib" to R.id.prayerWeather_time5, "isha" to R.id.prayerWeather_time6)

                for (p in prayersList) {
                    // The highlighted color goes only to the entry whose key equals nextPrayerKey;
                    // finalTime here is a per-prayer local that shadows the clock string.
                    val color = if (p.first == nextPrayerKey) nextPrayerColor else textColor; var finalTime = p.third
                    // AM/PM conversion runs on the western digits first, and digit localization
                    // follows, so the converter always sees the raw format.
                    if (use12h) finalTime = WidgetBitmaps.toAmPmLabel(finalTime); if (numberFormat.equals("arabic")) finalTime = WidgetBitmaps.localizeDigits(finalTime)
                    labMap[p.first]?.let { views.setImageViewBitmap(it, WidgetBitmaps.createCenteredTextBitmap(prayerNameSize, color, context, prayerFont, p.second)) }
                    timeMap[p.first]?.let { views.setImageViewBitmap(it, WidgetBitmaps.createCenteredTextBitmap(prayerTimeSize, color, context, prayerFont, finalTime)) }
                }

                // The progress bar spans 92% of the widget width, e.g. 560 px gives 515 px, and
                // uses the next-prayer color for its filled segments.
                views.setImageViewBitmap(R.id.prayerWeather_progressImage, WidgetBitmaps.createSegmentedBarBitmap((wPx * 0.92f).toInt(), progHeight, density, progress, progressBgColor, nextPrayerColor))

                // A tap is tagged with the style id so the handler can open that style's settings;
                // all views are pushed together in the updateAppWidget call that follows.
                WidgetRenderer.setClickAction(context, views, android.R.id.background, styleId)
                manager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) { WidgetHelpers.logError("❌ Error: ", e.message, "PrayerWeather") }
        }
    }
}
