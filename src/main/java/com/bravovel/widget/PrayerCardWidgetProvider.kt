/*
 * Draws a home-screen prayer card widget as one bitmap and pushes it through RemoteViews. Resize,
 * update and time or date broadcasts all lead either to the companion's updateWidget for one id or
 * to updatePrayerCardWidgets from the render package. updateWidget reads every setting from
 * HomeWidgetPreferences under keys suffixed with the chosen style name. It then picks the current
 * and next prayer from stored times, works out progress and pixel size, and passes it all to
 * drawDateCard. onUpdate first records each widget id's provider name in widget_types, then draws.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import app.style.WidgetStyler
import app.widget.render.FontRegistry
import app.widget.render.drawDateCard
import app.widget.render.formatArabicDayMonth
import app.widget.render.formatHijriDate
import app.widget.render.formatTimeParts
import app.widget.render.formatTimeUntil
import app.widget.render.getNextPrayer
import app.widget.render.nextPrayerFromTimes
import app.widget.render.parseFloatValue
import app.widget.render.parseHexIntStrict
import app.widget.render.setClickAction
import app.widget.render.updatePrayerCardWidgets
import java.util.Calendar

class PrayerCardWidgetProvider : AppWidgetProvider() {

    /**
     * The size the bitmap is drawn at comes from the widget options, so a resize has to redraw to
     * match the new bounds.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions)
        updateWidget(appWidgetId, mgr, ctx)
    }

    /**
     * Runs when the first instance of this widget is placed and starts update scheduling through
     * WidgetHelper.
     */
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
        // AppWidgetProvider's own onReceive already routes ACTION_APPWIDGET_UPDATE to onUpdate, so
        // that broadcast reaches both onUpdate and updatePrayerCardWidgets; the time and date
        // broadcasts are handled only by the branch below.
        super.onReceive(ctx, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> {
                updatePrayerCardWidgets(ctx)
            }
        }
    }
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each id is stored as "type_<id>" with this provider's class name in the widget_types
        // file, overwriting any earlier entry for that id.
        ids.forEachIndexed { _, id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", "PrayerCardWidgetProvider").apply()
        }

        // Update all widgets using the companion helper
        ids.forEach { updateWidget(it, mgr, ctx) }
    }

    companion object {

        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                // All later keys take the style name as a suffix, so switching the style switches
                // every colour, font and time read below.
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

                val style = prefs.getString("prayerCard_widgetStyle", "card1") ?: "card1"

                // --- Get hijri offset safely ---
                val hijriRaw = prefs.all["hijriOffset"]
                // The offset may be stored as Long, Int, Double or String, so prefs.all is read
                // raw and each type is narrowed by hand. For example, 1.9 becomes 1 because
                // Double.toInt truncates, "-1" becomes -1, and "abc" or any other type becomes 0.
                val hijriOffset = when (hijriRaw) {
                    is Long -> hijriRaw.toInt()
                    is Int -> hijriRaw
                    is Double -> hijriRaw.toInt()
                    is String -> hijriRaw.toIntOrNull() ?: 0
                    else -> 0
                }

                val fontFamily = prefs.getString("prayerCard_font_$style", "custom3") ?: "custom3"
                val numberFormat = prefs.getString("prayerCard_numberFormat_$style", "arabic") ?: "arabic"
                // This flag is global, not per style, so every style shares the 12/24-hour choice.
                val use12h = prefs.getBoolean("global_use12h", true)

                val cornerRadius = parseFloatValue(prefs.all["prayerCard_cornerRadius_$style"], 20f)
                // bgColor is a var because its alpha is replaced just below; the parsed colour's
                // own alpha is discarded.
                var bgColor = parseHexIntStrict(0xFF1C1C1E.toInt(), prefs.getString("prayerCard_bgColor_$style", null))

                val bgAlpha = parseFloatValue(prefs.all["prayerCard_bgAlpha_$style"], 0f)
                // The stored alpha is a fraction from 0 to 1. With the default 0 the card
                // background is fully transparent; 0.5 gives 127.5, which truncates to 127. Values
                // outside the range are clamped to 0 or 255.
                val alphaInt = (bgAlpha * 255).coerceIn(0f, 255f).toInt()
                bgColor = Color.argb(alphaInt, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor))

                // Each colour falls back to its built-in default when the style key is absent, and
                // the same key pattern "prayerCard_<name>_<style>" is used throughout.
                val timeColor = parseHexIntStrict(
                    0xFFFFFFFF.toInt(),
                    prefs.getString("prayerCard_timeColor_$style", null)
                )

                val pNameColor = parseHexIntStrict(
                    0xFFAEAEB2.toInt(),
                    prefs.getString("prayerCard_prayerNameColor_$style", null)
                )

                val cdownColor = parseHexIntStrict(
                    0xFFFFFFFF.toInt(),
                    prefs.getString("prayerCard_countdownColor_$style", null)
                )

                val dateColor = parseHexIntStrict(
                    0xFFAEAEB2.toInt(),
                    prefs.getString("prayerCard_dateColor_$style", null)
                )

                val progressBgColor = parseHexIntStrict(
                    0x33FFFFFF,
                    prefs.getString("prayerCard_progressBgColor_$style", null)
                )

                val progressFillColor = parseHexIntStrict(
                    0xFFFFFFFF.toInt(),
                    prefs.getString("prayerCard_progressFillColor_$style", null)
                )

                // --- Prayer Times with fallback ---
                val fajr = prefs.getString("prayerCard_fajr_$style", null) ?: prefs.getString("fajr_raw", "--:--") ?: "--:--"
                // A per-style time takes priority, then the shared "_raw" key, and finally the
                // "--:--" placeholder.
                val sunrise = prefs.getString("prayerCard_sunrise_$style", null) ?: prefs.getString("sunrise_raw", "--:--") ?: "--:--"
                val dhuhr = prefs.getString("prayerCard_dhuhr_$style", null) ?: prefs.getString("dhuhr_raw", "--:--") ?: "--:--"
                val asr = prefs.getString("prayerCard_asr_$style", null) ?: prefs.getString("asr_raw", "--:--") ?: "--:--"
                val maghrib = prefs.getString("prayerCard_maghrib_$style", null) ?: prefs.getString("maghrib_raw", "--:--") ?: "--:--"
                val isha = prefs.getString("prayerCard_isha_$style", null) ?: prefs.getString("isha_raw", "--:--") ?: "--:--"

                // currentPrayer is chosen from all six times including sunrise, while nextPrayer
                // below is chosen from five, without sunrise. The card shows both, using their
                // names, hours and minutes.
                val currentPrayer = getNextPrayer(fajr, sunrise, dhuhr, asr, maghrib, isha)
                val nextPrayer = nextPrayerFromTimes(fajr, dhuhr, asr, maghrib, isha)

                val currentTimeStr = formatTimeParts(numberFormat, currentPrayer.hour, currentPrayer.minute, use12h)
                val nextTimeStr = formatTimeParts(numberFormat, nextPrayer.hour, nextPrayer.minute, use12h)
                // The countdown is computed from the next prayer's hour and minute only, in the
                // selected number format.
                val remainingText = formatTimeUntil(nextPrayer.hour, nextPrayer.minute, numberFormat)
                val gregorianDate = formatArabicDayMonth(numberFormat)
                val hijriDate = formatHijriDate(hijriOffset, numberFormat)

                // --- Font Loader ---
                val typeFace = FontRegistry.getTypeface(context, fontFamily)

                // --- Progress Calculation ---
                val now = Calendar.getInstance()
                // Progress is the fraction of the span between currentPrayer and nextPrayer that
                // has elapsed, measured in minutes since midnight.
                val nowTotalMins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
                val prayerStart = currentPrayer.hour * 60 + currentPrayer.minute
                val prayerEnd = nextPrayer.hour * 60 + nextPrayer.minute

                val progress = try {
                    // An end at or before the start means the span crosses midnight, so 1440
                    // minutes are added around it. Example: start 1200, end 300, now 1380 gives
                    // elapsed 180 and total 240 + 300 = 540, so progress is about 0.33. If start
                    // equals end, total is 1440.
                    if (prayerEnd <= prayerStart) {
                        val elapsed = if (nowTotalMins >= prayerStart) nowTotalMins - prayerStart else nowTotalMins + (1440 - prayerStart)
                        val total = (1440 - prayerStart) + prayerEnd
                        (elapsed.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    } else {
                        // Same-day span: start 720, end 900, now 780 gives 60 / 180, about 0.33. A
                        // time before the start gives a negative value, which is clamped to 0.
                        val elapsed = nowTotalMins - prayerStart
                        val total = prayerEnd - prayerStart
                        (elapsed.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    }
                } catch (_: Exception) {
                    0f
                }

                // --- Scale-aware Dimensions ---
                val density = context.resources.displayMetrics.density

                val options = manager.getAppWidgetOptions(appWidgetId)
                val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                val maxWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                val maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)

                // The larger of min and max is used. Any value of 50 dp or less, including the 0
                // returned when the option is missing, falls back to 320 × 100 dp.
                val widthDp = maxOf(minWidthDp, maxWidthDp).takeIf { it > 50 } ?: 320
                val heightDp = maxOf(minHeightDp, maxHeightDp).takeIf { it > 50 } ?: 100

                // At density 2.75 the fallback gives 880 × 275 px. The clamps keep the bitmap
                // between 200 and 1200 px wide and 80 and 1200 px high.
                val safeW = (widthDp * density).toInt().coerceIn(200, 1200)
                val safeH = (heightDp * density).toInt().coerceIn(80, 1200)

                // --- Draw Bitmap ---
                val bitmap = drawDateCard(
                    context, safeW, safeH,
                    currentTimeStr, currentPrayer.name,
                    nextTimeStr, nextPrayer.name,
                    remainingText, hijriDate,
                    gregorianDate,
                    progress, typeFace, cornerRadius,
                    bgColor,
                    timeColor,
                    cdownColor,
                    dateColor,
                    progressBgColor,
                    progressFillColor,
                    pNameColor
                )

                // A fresh RemoteViews is built on every call, so only what is set here reaches the
                // widget.
                val views = RemoteViews(context.packageName, R.layout.prayer_card_widget)
                views.setImageViewBitmap(R.id.prayer_card_image, bitmap)
                WidgetStyler.applyStyle(context, views)
                // The click handler is bound to the card image and receives the style name.
                setClickAction(context, views, R.id.prayer_card_image, style)

                // This line is reached only if everything above succeeded; on any exception the
                // widget keeps whatever it last showed.
                manager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e("PrayerCardWidget", "Error: ${e.message}")
            }
        }
    }


}
