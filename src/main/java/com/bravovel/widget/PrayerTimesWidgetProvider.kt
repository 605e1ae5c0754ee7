/*
 * Draws a home-screen prayer-times widget and renders its text as bitmaps: the day name, Hijri and
 * Gregorian dates, six prayer rows and a countdown to the next prayer. Update broadcasts, the two
 * custom tick actions and clock or date changes go to updatePrayerTimesWidgets, while onUpdate and
 * resize events call updateWidget directly for each id. updateWidget reads styling, fonts, toggles
 * and raw prayer times from HomeWidgetPreferences, mostly under keys suffixed with the chosen
 * style. It then asks getCurrentPrayer for the next prayer, which sets the highlight color and the
 * countdown target, draws each string through createTextBitmap, and pushes the whole RemoteViews
 * in one updateAppWidget call at the end.
 */
package com.bravovel.widget

import styling.WidgetStyler
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import render.WidgetRenderer
import render.createRoundedBitmapWithImage
import render.objectToFloat
import render.parseHexOrCurrent
import render.toArabicNumerals3
import render.updatePrayerTimesWidgets
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Locale

/**
 * Keeps no fields of its own, so every render starts again from SharedPreferences and the current
 * clock.
 */
class PrayerTimesWidgetProvider : AppWidgetProvider() {

    /**
     * Runs when the first instance of this widget is placed, and hands the scheduling to
     * WidgetHelper.scheduleAllUpdates.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    /**
     * super.onReceive runs first so the platform can route standard widget broadcasts to onUpdate
     * and the other callbacks. The when then redraws through updatePrayerTimesWidgets for the
     * listed actions, including the two custom string actions, so a standard update broadcast
     * reaches both onUpdate and this redraw. Any other action gets no extra handling here.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            "WIDGET_UPDATE_MINUTE",
            "WIDGET_UPDATE_DATE",
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> {
                updatePrayerTimesWidgets(context)
            }
        }
    }

    /**
     * Tags each id in widget_types with this provider's name, then renders every id in turn. An
     * empty id array does nothing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Record the widget type for each id
        appWidgetIds.forEach { id -> context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$id", "PrayerTimesWidgetProvider").apply() }
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }

    /**
     * A resize changes the max width and height options that updateWidget reads, so the widget is
     * redrawn to rebuild its bitmaps at the new size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    /**
     * Builds the full RemoteViews for one widget id and applies it. All the work sits in one try
     * block: any exception is printed and updateAppWidget is skipped, so the widget keeps what it
     * last showed rather than a half-built layout.
     */
    private fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
        
        try {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val views = RemoteViews(context.packageName, R.layout.prayer_times_widget)

            // ====================
            // STYLE & COLORS
            // ====================
            var style = prefs.getString("prayerTimes_widgetStyle", "default") ?: "default"
            
            // Read through prefs.all because the stored type can vary. A Double, Long, Int or
            // numeric String becomes whole days (a stored 1.0 becomes 1), while a missing key, any
            // other type or a non-numeric string gives 0.
            val hijriAdjustment = prefs.all["hijriOffset"]?.let {
                when (it) {
                    is Double -> it.toInt()
                    is Long -> it.toInt()
                    is Int -> it
                    is String -> it.toIntOrNull() ?: 0
                    else -> 0
                }
            } ?: 0

            // Apply base style
            WidgetStyler.applyBaseStyle(context, views)

            // --- Style-specific Customizations ---
            val bgColor = parseHexOrCurrent(0xFF0D0D0D.toInt(), prefs.getString("prayerTimes_backgroundColor_$style", null))
            // The style name is appended to each key, so every style keeps its own settings.
            // objectToFloat gets the raw stored value and a default, and the coercions clamp the
            // results: an opacity of 1.4 becomes 1, and a radius of 2 becomes 5.
            val bgOpacity = objectToFloat(prefs.all["prayerTimes_backgroundOpacity_$style"], 1.0f).coerceIn(0f, 1f)
            // Chooses between the single-bitmap background and the tinted drawable plus pattern
            // used further down.
            val bgUseGradient = prefs.getBoolean("prayerTimes_useGradient_$style", true)
            val bgGradientEndColor = parseHexOrCurrent(0xFF1A1A2E.toInt(), prefs.getString("prayerTimes_gradientEndColor_$style", null))
            val bgRadius = objectToFloat(prefs.all["prayerTimes_widgetRadius_$style"], 35.0f).coerceIn(5f, 105f)
            val bgShowPattern = prefs.getBoolean("prayerTimes_showPattern_$style", true)
            val bgPatternOpacity = objectToFloat(prefs.all["prayerTimes_patternOpacity_$style"], 0.08f).coerceIn(0f, 1f)

            // Customized Colors
            val textColor = parseHexOrCurrent(0xFFFFFFFF.toInt(), prefs.getString("prayerTimes_textColor_$style", null))
            // Colors the next prayer's row and its name in the countdown bar.
            val accentColor = parseHexOrCurrent(0xFFFFB300.toInt(), prefs.getString("prayerTimes_currentPrayerColor_$style", null))
            val countdownColor = parseHexOrCurrent(0xFF4FC3F7.toInt(), prefs.getString("prayerTimes_countdownColor_$style", null))

            // Font Sizes
            val hijriDateSize = objectToFloat(prefs.all["prayerTimes_hijriDateSize_$style"], 16.0f).coerceIn(10f, 40f)
            // Sizes are in sp, and each is clamped to its own range before createTextBitmap
            // converts it to pixels. The Hijri day and month share hijriDateSize.
            val gregorianDateSize = objectToFloat(prefs.all["prayerTimes_gregorianDateSize_$style"], 14.0f).coerceIn(10f, 40f)
            val dayNameSize = objectToFloat(prefs.all["prayerTimes_dayNameSize_$style"], 24.0f).coerceIn(10f, 50f)
            val prayerNameSize = objectToFloat(prefs.all["prayerTimes_prayerNameSize_$style"], 12.0f).coerceIn(8f, 30f)
            val prayerTimeSize = objectToFloat(prefs.all["prayerTimes_prayerTimeSize_$style"], 13.0f).coerceIn(8f, 30f)
            val countdownSize = objectToFloat(prefs.all["prayerTimes_countdownSize_$style"], 14.0f).coerceIn(10f, 30f)

            // Fonts
            val hijriFont = prefs.getString("prayerTimes_hijriFont_$style", "ayman19") ?: "ayman19"
            // Each font key is resolved by FontRegistry.getTypeface below, and all six share the
            // same default key.
            val gregorianFont = prefs.getString("prayerTimes_gregorianFont_$style", "ayman19") ?: "ayman19"
            val dayNameFont = prefs.getString("prayerTimes_dayNameFont_$style", "ayman19") ?: "ayman19"
            val prayerNameFont = prefs.getString("prayerTimes_prayerNameFont_$style", "ayman19") ?: "ayman19"
            val prayerTimeFont = prefs.getString("prayerTimes_prayerTimeFont_$style", "ayman19") ?: "ayman19"
            val countdownFont = prefs.getString("prayerTimes_countdownFont_$style", "ayman19") ?: "ayman19"

            // Visibility Toggles
            val showSunrise = prefs.getBoolean("prayerTimes_showSunrise_$style", true)
            // showSunrise both hides the sunrise row and removes sunrise from the next-prayer
            // search.
            val showGregorianDate = prefs.getBoolean("prayerTimes_showGregorianDate_$style", true)
            val showCountdown = prefs.getBoolean("prayerTimes_showCountdown_$style", true)

            // Global Formats
            val numberFormat = prefs.getString("prayerTimes_numberFormat_$style", "arabic") ?: "arabic"
            // This key has no style suffix, so the 12-hour setting is shared by every style,
            // unlike numberFormat above.
            val use12h = prefs.getBoolean("global_use12h", true)

            // Prayer Times Data
            val fajrRaw = prefs.getString("fajr_raw", "05:00") ?: "05:00"
            // Raw times are expected as 24-hour HH:mm strings. The parsing helpers treat '--:--'
            // as missing, and the defaults shown apply only when a key is absent.
            val sunriseRaw = prefs.getString("sunrise_raw", "06:00") ?: "06:00"
            val dhuhrRaw = prefs.getString("dhuhr_raw", "12:00") ?: "12:00"
            val asrRaw = prefs.getString("asr_raw", "15:30") ?: "15:30"
            val maghribRaw = prefs.getString("maghrib_raw", "18:00") ?: "18:00"
            val ishaRaw = prefs.getString("isha_raw", "19:30") ?: "19:30"

            // ====================
            // DATE CALCULATIONS
            // ====================
            val cal = Calendar.getInstance()
            // HijrahDate.now() uses the system clock and default zone, and the offset shifts it by
            // whole days, so -1 shows the previous Hijri day. The Gregorian fields come from
            // Calendar instead.
            val hijriDate = HijrahDate.now().plus(hijriAdjustment.toLong(), ChronoUnit.DAYS)
            
            val hDay = hijriDate.get(ChronoField.DAY_OF_MONTH)
            // MONTH_OF_YEAR is 1-based (1..12), so 1 is subtracted before indexing the month list.
            val hMonth = hijriDate.get(ChronoField.MONTH_OF_YEAR)
            
            // DAY_OF_WEEK runs from Calendar.SUNDAY = 1 to SATURDAY = 7, so index 0 of the weekday
            // list pairs with Sunday. Calendar.MONTH is already 0-based.
            val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
            val gDay = cal.get(Calendar.DAY_OF_MONTH)
            val gMonth = cal.get(Calendar.MONTH)

            // Formatting strings
            val hijriMonthArr = listOf("\u0645\u0640\u062d\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631\u0645",
                "\u0635\u0640\u0640\u0640\u0641\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                "\u0631\u0628\u064a\u0639 \u0627\u0644\u0623\u0648\u0644",
                "\u0631\u0628\u064a\u0639 \u0627\u0644\u062b\u0627\u0646\u064a",
                "\u062c\u0645\u0627\u062f\u0649 \u0627\u0644\u0623\u0648\u0644\u0649",
                "\u062c\u0645\u0627\u062f\u0649 \u0627\u0644\u0622\u062e\u0631\u0629",
                "\u0631\u062c\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0628",
                "\u0634\u0640\u0639\u0640\u0640\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0646",
                "\u0631\u0645\u0640\u0636\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0646",
                "\u0634\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648\u0627\u0644",
                "\u0630\u0648 \u0627\u0644\u0642\u0640\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062f\u0629",
                "\u0630\u0648 \u0627\u0644\u062d\u062c\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0629")

            // Seven entries in Calendar's Sunday-first order, indexed by DAY_OF_WEEK minus 1.
            val weekDayArr = listOf("\u0627\u0644\u0623\u062d\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062f",
                "\u0627\u0644\u0625\u062b\u0646\u0640\u0640\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0646",
                "\u0627\u0644\u062b\u0640\u0640\u0640\u0644\u0627\u062b\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0621",
                "\u0627\u0644\u0623\u0631\u0628\u0640\u0640\u0640\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0621",
                "\u0627\u0644\u062e\u0640\u0640\u0645\u0640\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0633",
                "\u0627\u0644\u062c\u0640\u0640\u0645\u0640\u0640\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0629",
                "\u0627\u0644\u0633\u0640\u0640\u0640\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062a")

            // Twelve entries indexed directly by Calendar.MONTH, where 0 is January.
            val gregorianMonthArr = listOf("\u064a\u0640\u0646\u0640\u0640\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                "\u0641\u0640\u0640\u0628\u0640\u0631\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                "\u0645\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0631\u0633",
                "\u0623\u0628\u0640\u0640\u0631\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0644",
                "\u0645\u0640\u0640\u0640\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648",
                "\u064a\u0640\u0648\u0646\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648",
                "\u064a\u0640\u0648\u0644\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648",
                "\u0623\u063a\u0640\u0633\u0640\u0637\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0633",
                "\u0633\u0640\u0628\u0640\u062a\u0640\u0645\u0640\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                "\u0623\u0643\u0640\u062a\u0640\u0648\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                "\u0646\u0640\u0648\u0641\u0640\u0645\u0640\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                "\u062f\u064a\u0640\u0633\u0640\u0645\u0640\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631")

            // The arabic format passes the digits through toArabicNumerals3, and any other value
            // keeps the plain digits.
            val hijriDayStr = if (numberFormat == "arabic") toArabicNumerals3(hDay.toString()) else hDay.toString()
            // The index checks fall back to an empty label instead of throwing, and
            // createTextBitmap still draws that as a small blank bitmap.
            val hijriMonthName = if (hMonth - 1 in hijriMonthArr.indices) hijriMonthArr[hMonth - 1] else ""
            val dayNameStr = if (dayOfWeek - 1 in weekDayArr.indices) weekDayArr[dayOfWeek - 1] else ""
            
            val gregorianDayStr = if (numberFormat == "arabic") toArabicNumerals3(gDay.toString()) else gDay.toString()
            val gregorianMonthName = if (gMonth in gregorianMonthArr.indices) gregorianMonthArr[gMonth] else ""

            // ====================
            // CALCULATIONS
            // ====================
            val (_, nextPrayer) = getCurrentPrayer(fajrRaw, sunriseRaw, dhuhrRaw, asrRaw, maghribRaw, ishaRaw, showSunrise)

            // Resolve Typefaces
            val hTf = FontRegistry.getTypeface(context, hijriFont)
            // Typefaces are resolved once per update. createTextBitmap accepts a null typeface,
            // which Paint treats as its default.
            val gTf = FontRegistry.getTypeface(context, gregorianFont)
            val dTf = FontRegistry.getTypeface(context, dayNameFont)
            val pnTf = FontRegistry.getTypeface(context, prayerNameFont)
            val ptTf = FontRegistry.getTypeface(context, prayerTimeFont)
            val cTf = FontRegistry.getTypeface(context, countdownFont)

            // ====================
            // DIMENSIONS & RENDERING
            // ====================
            val dm = context.resources.displayMetrics
            val density = dm.density
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Widget options are in dp, and 250 x 130 dp is used when they are absent. Multiplying
            // by density gives pixels (250 dp at density 2.75 gives 687 px), and the floors of 100
            // and 50 px keep bitmap creation from getting a zero size.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130)
            var bitmapW = (minWidth * density).toInt().coerceAtLeast(100)
            var bitmapH = (minHeight * density).toInt().coerceAtLeast(50)
            
            // Gradient mode draws the background and the pattern into one bitmap, so the separate
            // pattern view is hidden.
            if (bgUseGradient) {
                val bgBitmap = createRoundedBitmapWithImage(context, bgColor, bgGradientEndColor, bgRadius, true, bgShowPattern, bgPatternOpacity, bitmapW, bitmapH)
                views.setImageViewBitmap(R.id.widget_background, bgBitmap)
                // Opacity maps to an alpha of 0..255 by truncation, so 0.5 gives 127.
                views.setInt(R.id.widget_background, "setImageAlpha", (255 * bgOpacity).toInt())
                views.setViewVisibility(R.id.widget_pattern, View.GONE)
            } else {
                // Tinted drawable background + bitmap pattern
                val glassBgId = when {
                    // The radius picks one of five pre-shaped drawables by threshold. The default
                    // of 35 falls in the (25, 45] bucket and uses widget_glass_bg_md.
                    bgRadius <= 10f -> R.drawable.widget_glass_bg
                    bgRadius <= 25f -> R.drawable.widget_glass_bg_sharp
                    bgRadius <= 45f -> R.drawable.widget_glass_bg_md
                    bgRadius <= 75f -> R.drawable.widget_glass_bg_lg
                    else -> R.drawable.widget_glass_bg_xl
                }
                views.setImageViewResource(R.id.widget_background, glassBgId)
                // setColorFilter tints the drawable with the background color, and the gradient
                // end color is not used in this branch.
                views.setInt(R.id.widget_background, "setColorFilter", bgColor)
                views.setInt(R.id.widget_background, "setImageAlpha", (255 * bgOpacity).toInt())
                
                if (bgShowPattern) {
                    // The pattern is requested with zero colors and gradient off, and shown in its
                    // own view, which is made visible only here.
                    val patternBitmap = createRoundedBitmapWithImage(context, 0, 0, bgRadius, false, true, bgPatternOpacity, bitmapW, bitmapH)
                    views.setImageViewBitmap(R.id.widget_pattern, patternBitmap)
                    views.setViewVisibility(R.id.widget_pattern, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.widget_pattern, View.GONE)
                }
            }



            // Set Text Bitmaps
            views.setImageViewBitmap(R.id.widget_day_name, createTextBitmap(context, dayNameStr, textColor, dayNameSize, dTf))
            // The Hijri day and month are separate bitmaps sharing hijriDateSize and hTf.
            views.setImageViewBitmap(R.id.widget_hijri_date, createTextBitmap(context, hijriDayStr, textColor, hijriDateSize, hTf))
            views.setImageViewBitmap(R.id.widget_hijri_month, createTextBitmap(context, hijriMonthName, textColor, hijriDateSize, hTf))

            if (showGregorianDate) {
                views.setViewVisibility(R.id.widget_gregorian_container, View.VISIBLE)
                // The year view is hidden in both branches, and only the day and month are drawn.
                views.setViewVisibility(R.id.widget_gregorian_year, View.GONE)
                views.setImageViewBitmap(R.id.widget_gregorian_day, createTextBitmap(context, gregorianDayStr, textColor, gregorianDateSize, gTf))
                views.setImageViewBitmap(R.id.widget_gregorian_month, createTextBitmap(context, gregorianMonthName, textColor, gregorianDateSize, gTf))
            } else {
                views.setViewVisibility(R.id.widget_gregorian_container, View.GONE)
                views.setViewVisibility(R.id.widget_gregorian_year, View.GONE)
            }

            // Prayer Times Table
            val prayers = listOf(
                Pair("\u0627\u0644\u0640\u0640\u0641\u0640\u0640\u062c\u0640\u0640\u0631", Pair("fajr", fajrRaw)),
                Pair("\u0627\u0644\u0640\u0634\u0640\u0640\u0640\u0640\u0631\u0648\u0642", Pair("sunrise", sunriseRaw)),
                Pair("\u0627\u0644\u0640\u0638\u0640\u0640\u0647\u0640\u0640\u0631", Pair("dhuhr", dhuhrRaw)),
                Pair("\u0627\u0644\u0640\u0639\u0640\u0640\u0635\u0640\u0640\u0631", Pair("asr", asrRaw)),
                Pair("\u0627\u0644\u0640\u0645\u0640\u0640\u063a\u0640\u0640\u0631\u0628", Pair("maghrib", maghribRaw)),
                Pair("\u0627\u0644\u0640\u0639\u0640\u0640\u0634\u0640\u0640\u0627\u0621", Pair("isha", ishaRaw))
            )

            // Maps each key to its (name view, time view) ids. The keys match the prayers list
            // exactly, which is what keeps the non-null assertion in the loop from failing.
            val textIds = mapOf(
                "fajr" to Pair(R.id.widget_prayer_fajr, R.id.widget_time_fajr),
                "sunrise" to Pair(R.id.widget_prayer_sunrise, R.id.widget_time_sunrise),
                "dhuhr" to Pair(R.id.widget_prayer_dhuhr, R.id.widget_time_dhuhr),
                "asr" to Pair(R.id.widget_prayer_asr, R.id.widget_time_asr),
                "maghrib" to Pair(R.id.widget_prayer_maghrib, R.id.widget_time_maghrib),
                "isha" to Pair(R.id.widget_prayer_isha, R.id.widget_time_isha)
            )

            // All six rows are drawn, sunrise included even when it will be hidden, and the
            // sunrise row's visibility is set after the loop.
            for ((nameAr, prayerData) in prayers) {
                val (key, rawTime) = prayerData
                // The 12-hour conversion runs on the raw time before any numeral conversion, so
                // its parse sees the stored digits.
                val timeStr = if (use12h) to12HourFormat(rawTime) else rawTime
                val formattedTime = if (numberFormat == "arabic") toArabicNumerals3(timeStr) else timeStr
                
                // The next prayer's row, not the current one, takes accentColor. At 13:00 with the
                // default times the current window is dhuhr, so the asr row is highlighted.
                val rowColor = if (nextPrayer?.first == key) accentColor else textColor

                val ids = textIds[key]!!
                views.setImageViewBitmap(ids.first, createTextBitmap(context, nameAr, rowColor, prayerNameSize, pnTf))
                views.setImageViewBitmap(ids.second, createTextBitmap(context, formattedTime, rowColor, prayerTimeSize, ptTf))
            }

            views.setViewVisibility(R.id.widget_row_sunrise, if (showSunrise) View.VISIBLE else View.GONE)

            // Countdown Bottom Bar
            if (showCountdown && nextPrayer != null) {
                // nextPrayer.second is that prayer's raw HH:mm, which is the countdown target.
                views.setViewVisibility(R.id.widget_bottom_bar, View.VISIBLE)
                views.setViewVisibility(R.id.widget_countdown_container, View.VISIBLE)


                val nextPrayerName = when (nextPrayer.first) {
                    "fajr" -> "\u0627\u0644\u0640\u0640\u0641\u0640\u0640\u062c\u0640\u0640\u0631"
                    "sunrise" -> "\u0627\u0644\u0640\u0640\u0634\u0640\u0640\u0640\u0631\u0648\u0642"
                    "dhuhr" -> "\u0627\u0644\u0640\u0640\u0638\u0640\u0640\u0647\u0640\u0640\u0631"
                    "asr" -> "\u0627\u0644\u0640\u0640\u0639\u0640\u0640\u0635\u0640\u0640\u0631"
                    "maghrib" -> "\u0627\u0644\u0640\u0645\u0640\u0640\u063a\u0640\u0640\u0631\u0628"
                    "isha" -> "\u0627\u0644\u0640\u0639\u0640\u0640\u0634\u0640\u0640\u0627\u0621"
                    else -> ""
                }

                // formatCountdown parses the raw time, and numeral conversion applies only to the
                // finished string.
                val countdownRaw = formatCountdown(nextPrayer.second)
                val countdownStr = if (numberFormat == "arabic") toArabicNumerals3(countdownRaw) else countdownRaw

                // A fixed label and the countdown use countdownColor, while the prayer name uses
                // accentColor, all at countdownSize with cTf.
                views.setImageViewBitmap(R.id.widget_next_label, createTextBitmap(context, "\u0628\u0640\u0640\u0627\u0642\u0640\u0640\u064a \u0639\u0640\u0644\u0640\u0649", countdownColor, countdownSize, cTf))
                views.setImageViewBitmap(R.id.widget_next_name, createTextBitmap(context, nextPrayerName, accentColor, countdownSize, cTf))
                views.setImageViewBitmap(R.id.widget_countdown, createTextBitmap(context, countdownStr, countdownColor, countdownSize, cTf))
            } else {
                views.setViewVisibility(R.id.widget_bottom_bar, View.GONE)
                views.setViewVisibility(R.id.widget_countdown_container, View.GONE)
            }

            // Click Action
            WidgetRenderer.setClickAction(context, views, android.R.id.background, style)

            // Pushes the finished views in one call. It must stay last so every setting above is
            // included.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            // Errors go to stdout plus the stack trace, and nothing is retried.
            println("\u274c Error updating prayer times widget: ${e.message}")
            e.printStackTrace()
        }
    }

    // Renders a single line of text into a bitmap sized to fit it
    private fun createTextBitmap(
        context: Context, text: String, color: Int, textSizeSp: Float, typeface: Typeface?, align: String = "center"
    ): Bitmap {
        // Conversion from sp uses the display metrics, so the system font scale applies. The
        // bitmap is 20 px wider than the measured text and 10 px taller than the text size, so 100
        // px of text at a 40 px size gives a 120 x 50 bitmap.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics)
        paint.typeface = typeface
        paint.color = color
        paint.textAlign = when (align) {
            "right" -> Paint.Align.RIGHT
            "left" -> Paint.Align.LEFT
            else -> Paint.Align.CENTER
        }
        val width = paint.measureText(text) + 20
        val height = paint.textSize + 10
        // For empty text measureText returns 0, so the bitmap is still 20 px wide and createBitmap
        // never gets a zero width.
        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // x is the anchor that Paint.textAlign uses: a 10 px inset for left or right, or the
        // midpoint for center. Every call in this class uses the center default.
        val x = when (align) {
            "right" -> width - 10f
            "left" -> 10f
            else -> width / 2f
        }
        // Vertically center the text around the bitmap's middle line
        val y = height / 2f - (paint.ascent() + paint.descent()) / 2
        // Ascent is negative and descent positive, so subtracting their mean moves the baseline
        // below the middle. Ascent -30 and descent 8 give y = height / 2 + 11.
        canvas.drawText(text, x, y, paint)
        return bitmap
    }

    /**
     * Turns 'HH:mm' into a 12-hour string with a suffix chosen by hour >= 12. '13:05' gives '1:05'
     * with the first suffix, and '00:30' gives '12:30' with the second. The minute part is copied
     * unchanged, and '--:--' or any input that fails to parse is returned as is.
     */
    private fun to12HourFormat(time: String): String {
        if (time == "--:--") return "--:--"
        return try {
            val parts = time.split(":")
            val hour = parts[0].toInt()
            val minute = parts[1]
            val suffix = if (hour >= 12) "\u0645" else "\u0635"
            val hour12 = hour % 12
            "${if (hour12 != 0) hour12 else 12}:$minute $suffix"
        } catch (e: Exception) {
            time
        }
    }

    /**
     * Returns the key of the prayer whose window holds the current minute of day, plus the
     * following (key, raw time) pair. Each window runs to the next prayer's minute, and the last
     * wraps to the first plus 1440. At 20:00 (1200), with isha at 1170 and fajr at 300, isha's
     * window is [1170, 1740), so the result is isha with fajr next. Times after midnight but
     * before the first prayer match no window and reach the fallback.
     */
    private fun getCurrentPrayer(
        fajr: String, sunrise: String, dhuhr: String, asr: String, 
        maghrib: String, isha: String, showSunrise: Boolean
    ): Pair<String?, Pair<String, String>?> {
        val now = Calendar.getInstance()
        val currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        // Without sunrise the list has five entries, so neither the (i + 1) % size wrap nor the
        // fallback can yield sunrise.
        val prayers = if (showSunrise) {
            listOf("fajr" to fajr, "sunrise" to sunrise, "dhuhr" to dhuhr, "asr" to asr, "maghrib" to maghrib, "isha" to isha)
        } else {
            listOf("fajr" to fajr, "dhuhr" to dhuhr, "asr" to asr, "maghrib" to maghrib, "isha" to isha)
        }

        // 'HH:mm' becomes minutes since midnight ('15:30' gives 930), and a bad string maps to
        // null instead of aborting the search.
        val times = prayers.map { (name, timeStr) ->
            val min = if (timeStr != "--:--") {
                try {
                    val parts = timeStr.split(":")
                    parts[0].toInt() * 60 + parts[1].toInt()
                } catch (e: Exception) { null }
            } else null
            name to min
        }

        for (i in times.indices) {
            // A prayer with no parsed time never starts a window. When the next time is missing,
            // the current window shrinks to one minute.
            val startMin = times[i].second ?: continue
            val endMin = if (i + 1 < times.size) {
                times[i + 1].second ?: (startMin + 1)
            } else {
                (times[0].second ?: 0) + 1440
            }

            // until makes the end exclusive, so at exactly the next prayer's minute, that next
            // prayer becomes the current one.
            if (currentMinutes in startMin until endMin) {
                return prayers[i].first to prayers[(i + 1) % prayers.size]
            }
        }

        // The list always has at least five literal entries, so first() cannot throw. Before the
        // first prayer, this returns no current prayer and the first one as next.
        return null to prayers.first()
    }

    /**
     * Returns the time left until the next occurrence of 'HH:mm' as HH:MM:SS. The target is today
     * at that minute with zero seconds, so now 14:00:30 and '15:30' give 5370 s, shown as
     * '01:29:30'. '--:--' or a parse failure gives '00:00:00'.
     */
    private fun formatCountdown(time: String): String {
        if (time != "--:--") {
            try {
                val now = Calendar.getInstance()
                val target = Calendar.getInstance().apply {
                    val parts = time.split(":")
                    set(Calendar.HOUR_OF_DAY, parts[0].toInt())
                    set(Calendar.MINUTE, parts[1].toInt())
                    set(Calendar.SECOND, 0)
                }
                // A target that is not after now is moved to the same time tomorrow, so the
                // countdown never shows a time that has passed.
                if (target.timeInMillis <= now.timeInMillis) {
                    target.add(Calendar.DAY_OF_YEAR, 1)
                }
                val diff = (target.timeInMillis - now.timeInMillis) / 1000
                val h = diff.toInt() / 3600
                val m = (diff.toInt() % 3600) / 60
                val s = diff.toInt() % 60
                // Locale.US keeps Western digits whatever the device locale, and any numeral
                // conversion is left to the caller.
                return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
            } catch (_: Exception) {
            }
        }
        return "00:00:00"
    }

    companion object {
        const val STARTING_INDEX = 0
    }
}
