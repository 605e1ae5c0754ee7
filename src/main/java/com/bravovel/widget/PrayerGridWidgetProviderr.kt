/*
 * Draws a prayer-times grid widget. Style, font, size and visibility settings and raw "HH:mm"
 * prayer times are read from the "HomeWidgetPreferences" shared preferences, and each piece of
 * text is drawn into a bitmap by renderText and placed on an ImageView of one RemoteViews.
 * findCurrentPrayer finds the period the current minute falls in and returns the upcoming entry,
 * which updateWidget uses to pick the highlighted row and as the target for formatCountdown.
 * onUpdate, size changes and date, time or update broadcasts all end in updateWidget. Each update
 * rebuilds everything from preferences and the clock, and no fields hold state between calls.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.util.TypedValue
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.style.WidgetStyler
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import app.widget.render.WidgetRenderer
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Locale

// ════════════════════════════════════════════════════════════════
// Prayer Grid Widget — مع العداد التنازلي
// ════════════════════════════════════════════════════════════════
class PrayerGridWidgetProviderr : AppWidgetProvider() {

    companion object {
        /**
         * Draws one line of text into a tightly sized ARGB bitmap, because RemoteViews cannot
         * apply custom typefaces to text directly. The size goes to WidgetHelpers.applyTextStyle
         * as an SP value together with the typeface. The bitmap is then sized from the paint's
         * measured width and textSize. Any align value other than "right" or "left" centres the
         * text.
         */
        fun renderText(ctx: Context, text: String, color: Int, textSize: Float, typeface: Typeface?, align: String = "center"): Bitmap {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            WidgetHelpers.applyTextStyle(ctx, TypedValue.COMPLEX_UNIT_SP, textSize, paint, typeface)
            paint.color = color
            paint.textAlign = when(align) {
                "right" -> Paint.Align.RIGHT
                "left" -> Paint.Align.LEFT
                else -> Paint.Align.CENTER
            }
            // Adds 10 px of padding on each side and 5 px above and below. Text measuring 80 px
            // with a textSize of 30 gives a 100 x 40 bitmap. Empty text still gives a valid 20 px
            // wide bitmap.
            val width = paint.measureText(text) + 20
            val height = paint.textSize + 10
            val bm = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bm)
            // The x position is the anchor for the chosen Paint.Align, so right-aligned text ends
            // 10 px from the right edge and left-aligned text starts 10 px from the left edge.
            val x = when(align) {
                "right" -> width - 10f
                "left" -> 10f
                else -> width/2f
            }
            // Ascent is negative, so subtracting half of descent plus ascent from the middle moves
            // the baseline down far enough to centre the glyphs vertically.
            canvas.drawText(text, x, height/2f - (paint.descent() + paint.ascent())/2, paint)
            return bm
        }

        /**
         * Converts a 24-hour "HH:mm" string to 12-hour form and keeps the minutes text as given,
         * so leading zeros survive. Hours of 12 or more get the first suffix and the rest get the
         * second. For example, "13:05" becomes "1:05" with the first suffix, and "00:30" becomes
         * "12:30" with the second. The "--:--" placeholder, input without a colon and a
         * non-numeric hour are all returned unchanged.
         */
        private fun to12HourLabel(hhmm: String): String {
            if (hhmm == "--:--") return "--:--"
            return try {
                val parts = hhmm.split(":")
                val h = parts[0].toInt()
                val m = parts[1]
                val ampm = if (h >= 12) "م" else "ص"
                val h12 = h % 12
                val h12Display = if (h12 == 0) 12 else h12
                "$h12Display:$m $ampm"
            } catch (e: Exception) { hhmm }
        }

        /**
         * Returns the key of the period the clock is in, or null, paired with the (key, time) of
         * the entry after it. Times are turned into minutes since midnight. The sunrise entry is
         * included only when showSunrise is set, so without it fajr runs until dhuhr.
         */
        private fun findCurrentPrayer(
            f: String, s: String, d: String, a: String, m: String, i: String,
            showSunrise: Boolean
        ): Pair<String?, Pair<String, String>?> {
            val cal = Calendar.getInstance()
            // Seconds are dropped, so a period starts at the first second of its minute.
            val currentMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            val prayers = if (showSunrise) {
                listOf("fajr" to f, "sunrise" to s, "dhuhr" to d, "asr" to a, "maghrib" to m, "isha" to i)
            } else {
                listOf("fajr" to f, "dhuhr" to d, "asr" to a, "maghrib" to m, "isha" to i)
            }
            val times = prayers.map { (name, time) ->
                val minutes = if (time == "--:--") null else {
                    try {
                        val parts = time.split(":")
                        parts[0].toInt() * 60 + parts[1].toInt()
                    } catch (e: Exception) { null }
                }
                name to minutes
            }
            var currentIndex = -1
            for (idx in times.indices) {
                val min = times[idx].second ?: continue
                // حساب نهاية الفترة.. الفجر ينتهي عند الشروق، إلخ
                val end = if (idx + 1 < times.size) {
                    // When the following entry has no time, the period lasts a single minute. When
                    // the following time is earlier, the range is empty and the entry never
                    // matches.
                    times[idx + 1].second ?: (min + 1)
                } else {
                    (times[0].second ?: 0) + 1440
                }
                // The last entry wraps past midnight to fajr plus 1440. For example, with isha at
                // 19:30 (1170) and fajr at 05:00 (300), isha covers 1170 until 1740, so 21:00
                // (1260) is isha and fajr is next. At 02:00 (120) nothing matches, because the
                // wrapped range is not checked against small minute values.
                if (currentMin in min until end) {
                    currentIndex = idx
                    break
                }
            }
            val current = if (currentIndex != -1) prayers[currentIndex].first else null
            // When no period matched, as before fajr, the first entry is treated as next.
            // Otherwise the index after the current one is taken modulo the list size, so isha is
            // followed by fajr.
            val next = if (currentIndex != -1) prayers[(currentIndex + 1) % prayers.size] else prayers.first()
            return current to next
        }

        /**
         * Sets the target to today at the given hour and minute with zero seconds, and moves it
         * one day ahead if it is not after now. The difference in whole seconds is split into
         * hours, minutes and seconds. For example, 14:20:30 to "15:30" is 4170 s, giving
         * "01:09:30". Locale.US keeps the digits ASCII so a later digit conversion works the same
         * way.
         */
        private fun formatCountdown(targetTime24: String): String {
            if (targetTime24 == "--:--") return "00:00:00"
            return try {
                val nowCal = Calendar.getInstance()
                val targetCal = Calendar.getInstance()
                val parts = targetTime24.split(":")
                targetCal.set(Calendar.HOUR_OF_DAY, parts[0].toInt())
                targetCal.set(Calendar.MINUTE, parts[1].toInt())
                targetCal.set(Calendar.SECOND, 0)
                // Once the target minute has started, the target moves to tomorrow, so during that
                // minute the countdown reads about 23:59:xx instead of a negative value.
                if (targetCal.timeInMillis <= nowCal.timeInMillis) {
                    targetCal.add(Calendar.DAY_OF_YEAR, 1)
                }
                val diff = ((targetCal.timeInMillis - nowCal.timeInMillis) / 1000).toInt()
                val h = diff / 3600
                val m = diff % 3600 / 60
                val s = diff % 60
                String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
            } catch (e: Exception) { "00:00:00" }
        }
    }

    /**
     * Builds the whole widget in one pass and pushes it. Most style keys carry the selected style
     * group as a suffix, so each group keeps its own colours, sizes and fonts. If anything throws,
     * the error is only printed and updateAppWidget is never reached, so the widget keeps its
     * previous content.
     */
    fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
        try {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val views = RemoteViews(context.packageName, R.layout.widget_prayer_grid)
            
            // ── قراءة الإعدادات ──
            val currentGroup = prefs.getString("prayerGrid_widgetStyle", "default") ?: "default"
            // Reads the offset through prefs.all because its stored type can differ. Long and
            // Double values are truncated to Int, strings are parsed, and any other type or an
            // unparsable string gives 0.
            val rawOffset = prefs.all["hijriOffset"]
            val hijriOffset = when (rawOffset) {
                is Long -> rawOffset.toInt()
                is Int -> rawOffset
                is Double -> rawOffset.toInt()
                is String -> rawOffset.toIntOrNull() ?: 0
                else -> 0
            }

            // RemoteViews replays its actions in the order they were added, so anything set below
            // on the same views takes effect after this styling.
            WidgetStyler.applyStyle(context, views)

            // ── إعدادات الخلفية ──
            val bgColor = WidgetBitmaps.parseColor(0xFF0D0D0D.toInt(), prefs.getString("prayerGrid_backgroundColor_$currentGroup", null))
            // Defaults to 0.0 and is clamped to 0..1, so an unset opacity leaves the background
            // fully transparent. An opacity of 0.5 becomes an image alpha of 127 further down.
            val bgOpacity = WidgetBitmaps.readFloat(prefs.all["prayerGrid_backgroundOpacity_$currentGroup"], 0.0f).coerceIn(0.0f, 1.0f)
            val useGradient = prefs.getBoolean("prayerGrid_useGradient_$currentGroup", true)
            val gradientEndColor = WidgetBitmaps.parseColor(0xFF1A1A2E.toInt(), prefs.getString("prayerGrid_gradientEndColor_$currentGroup", null))
            // The radius is clamped to 5..105 and is used both for the drawn background and for
            // choosing a drawable in the non-gradient path.
            val widgetRadius = WidgetBitmaps.readFloat(prefs.all["prayerGrid_widgetRadius_$currentGroup"], 35.0f).coerceIn(5f, 105f)
            val showPattern = prefs.getBoolean("prayerGrid_showPattern_$currentGroup", true)
            val patternOpacity = WidgetBitmaps.readFloat(prefs.all["prayerGrid_patternOpacity_$currentGroup"], 0.06f).coerceIn(0f, 1f)

            // ── إعدادات النصوص ──
            val textColor = WidgetBitmaps.parseColor(0xFFFFFFFF.toInt(), prefs.getString("prayerGrid_textColor_$currentGroup", null))
            val currentPrayerColor = WidgetBitmaps.parseColor(0xFFFFB300.toInt(), prefs.getString("prayerGrid_currentPrayerColor_$currentGroup", null))
            val countdownColor = WidgetBitmaps.parseColor(0xFF4FC3F7.toInt(), prefs.getString("prayerGrid_countdownColor_$currentGroup", null))

            // ── إعدادات الأحجام ──
            val dayNameSize = WidgetBitmaps.readFloat(prefs.all["prayerGrid_dayNameSize_$currentGroup"], 26.0f).coerceIn(12f, 50f)
            // Each size is read as a float with its own default and clamped to its own range. The
            // result is passed to renderText as an SP value.
            val hijriSize = WidgetBitmaps.readFloat(prefs.all["prayerGrid_hijriDateSize_$currentGroup"], 16.0f).coerceIn(10f, 40f)
            val gregorianSize = WidgetBitmaps.readFloat(prefs.all["prayerGrid_gregorianDateSize_$currentGroup"], 14.0f).coerceIn(10f, 40f)
            val prayerNameSize = WidgetBitmaps.readFloat(prefs.all["prayerGrid_prayerNameSize_$currentGroup"], 13.0f).coerceIn(8f, 28f)
            val prayerTimeSize = WidgetBitmaps.readFloat(prefs.all["prayerGrid_prayerTimeSize_$currentGroup"], 14.0f).coerceIn(8f, 28f)
            val countdownSize = WidgetBitmaps.readFloat(prefs.all["prayerGrid_countdownSize_$currentGroup"], 13.0f).coerceIn(10f, 28f)

            // ── إعدادات الخطوط المستقلة ──
            val dayNameFont = prefs.getString("prayerGrid_dayNameFont_$currentGroup", "ayman19") ?: "ayman19"
            // Each text part has its own font key and falls back to "ayman19" when unset.
            // FontRegistry turns the key into a Typeface.
            val hijriFont = prefs.getString("prayerGrid_hijriFont_$currentGroup", "ayman19") ?: "ayman19"
            val gregorianFont = prefs.getString("prayerGrid_gregorianFont_$currentGroup", "ayman19") ?: "ayman19"
            val prayerNameFont = prefs.getString("prayerGrid_prayerNameFont_$currentGroup", "ayman19") ?: "ayman19"
            val prayerTimeFont = prefs.getString("prayerGrid_prayerTimeFont_$currentGroup", "ayman19") ?: "ayman19"
            val countdownFont = prefs.getString("prayerGrid_countdownFont_$currentGroup", "ayman19") ?: "ayman19"

            // ── إعدادات العرض ──
            val showSunrise = prefs.getBoolean("prayerGrid_showSunrise_$currentGroup", true)
            val showGregorian = prefs.getBoolean("prayerGrid_showGregorianDate_$currentGroup", true)
            val showCountdown = prefs.getBoolean("prayerGrid_showCountdown_$currentGroup", true)
            val numberFormat = prefs.getString("prayerGrid_numberFormat_$currentGroup", "arabic") ?: "arabic"
            // This key is global and not suffixed with the style group, so the clock format is
            // shared across styles.
            val use12Hour = prefs.getBoolean("global_use12h", true)

            // ── قراءة مواعيد الصلاة الفعلية ──
            val fajr = prefs.getString("fajr_raw", "05:00") ?: "05:00"
            // Raw times are 24-hour "HH:mm" strings with fixed fallbacks. The "--:--" placeholder
            // is handled as missing by the helpers.
            val sunrise = prefs.getString("sunrise_raw", "06:00") ?: "06:00"
            val dhuhr = prefs.getString("dhuhr_raw", "12:00") ?: "12:00"
            val asr = prefs.getString("asr_raw", "15:30") ?: "15:30"
            val maghrib = prefs.getString("maghrib_raw", "18:00") ?: "18:00"
            val isha = prefs.getString("isha_raw", "19:30") ?: "19:30"

            val cal = Calendar.getInstance()
            // Shifts today's Hijrah date by the configured number of days. An offset of -1 shows
            // yesterday's Hijrah day and month.
            val hijri = HijrahDate.now().plus(hijriOffset.toLong(), ChronoUnit.DAYS)

            val hijriDay = hijri.get(ChronoField.DAY_OF_MONTH)
            val hijriMonth = hijri.get(ChronoField.MONTH_OF_YEAR)
            val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
            // gMonth holds the day of the month and gMonthName holds Calendar's zero-based month
            // index, which is why the month lookup below does not subtract one.
            val gMonth = cal.get(Calendar.DAY_OF_MONTH)
            val gMonthName = cal.get(Calendar.MONTH)

            // Indexed by Hijrah month minus one.
            val hijriMonthNames = listOf("\u0645\u0640\u062d\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631\u0645",
                    "\u0635\u0640\u0640\u0640\u0641\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                    "\u0631\u0628\u064a\u0640\u0640\u0639 \u0627\u0644\u0623\u0648\u0644",
                    "\u0631\u0628\u064a\u0640\u0640\u0639 \u0627\u0644\u062b\u0627\u0646\u064a",
                    "\u062c\u0645\u0640\u0640\u0627\u062f\u0649 \u0627\u0644\u0623\u0648\u0644\u0649",
                    "\u062c\u0645\u0640\u0640\u0627\u062f\u0649 \u0627\u0644\u0622\u062e\u0631\u0629",
                    "\u0631\u062c\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0628",
                    "\u0634\u0640\u0639\u0640\u0640\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0646",
                    "\u0631\u0645\u0640\u0636\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0646",
                    "\u0634\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648\u0627\u0644",
                    "\u0630\u0648 \u0627\u0644\u0642\u0640\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062f\u0629",
                    "\u0630\u0648 \u0627\u0644\u062d\u062c\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0629")
            // Indexed by Calendar.DAY_OF_WEEK minus one, so the first entry is used for
            // Calendar.SUNDAY.
            val dayNames = listOf("\u0627\u0644\u0623\u062d\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062f",
                    "\u0627\u0644\u0625\u062b\u0646\u0640\u0640\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0646",
                    "\u0627\u0644\u062b\u0640\u0640\u0640\u0644\u0627\u062b\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0621",
                    "\u0627\u0644\u0623\u0631\u0628\u0640\u0640\u0640\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0621",
                    "\u0627\u0644\u062e\u0640\u0640\u0645\u0640\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0633",
                    "\u0627\u0644\u062c\u0640\u0640\u0645\u0640\u0640\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0629",
                    "\u0627\u0644\u0633\u0640\u0640\u0640\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062a")
            // Indexed directly by the zero-based Calendar.MONTH value.
            val gregorianMonths = listOf("\u064a\u0640\u0646\u0640\u0640\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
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

            // Digits are converted with WidgetBitmaps.toArabicDigits only when numberFormat is
            // "arabic". Any other value keeps ASCII digits.
            val displayHijriDay = if (numberFormat == "arabic") WidgetBitmaps.toArabicDigits(hijriDay.toString()) else hijriDay.toString()
            // getOrElse gives an empty string for an index outside the list, which renderText
            // draws as an empty padded bitmap.
            val displayHijriMonth = hijriMonthNames.getOrElse(hijriMonth - 1) { "" }
            val displayDayName = dayNames.getOrElse(dayOfWeek - 1) { "" }
            val displayGDay = if (numberFormat == "arabic") WidgetBitmaps.toArabicDigits(gMonth.toString()) else gMonth.toString()
            val displayGMonth = gregorianMonths.getOrElse(gMonthName) { "" }

            // ── الصلاة القادمة ──
            val prayerInfo = findCurrentPrayer(fajr, sunrise, dhuhr, asr, maghrib, isha, showSunrise)
            // Only the upcoming entry is used, for both the highlighted row and the countdown. The
            // current period is discarded.
            val nextPrayer = prayerInfo.second

            // ── الخطوط ──
            val daynameFont = FontRegistry.getTypeface(context, dayNameFont)
            val hijriFontTf = FontRegistry.getTypeface(context, hijriFont)
            val gregFont = FontRegistry.getTypeface(context, gregorianFont)
            val prayNameFont = FontRegistry.getTypeface(context, prayerNameFont)
            val prayTimeFont = FontRegistry.getTypeface(context, prayerTimeFont)
            val countFont = FontRegistry.getTypeface(context, countdownFont)

            // ── إعداد الخلفية ──
            val density = context.resources.displayMetrics.density
            // The largest size the launcher reports, in dp, falls back to 250 x 130 and is
            // converted to pixels, with a floor of 100 x 50. At density 2.75, 250 dp gives 687 px.
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
            val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130)
            var widthPx = (widthDp * density).toInt()
            if (widthPx < 100) widthPx = 100
            var heightPx = (heightDp * density).toInt()
            if (heightPx < 50) heightPx = 50

            // The gradient path draws one bitmap with the gradient and the optional pattern
            // together, so the separate pattern view is hidden.
            if (useGradient) {
                val customBg = WidgetBitmaps.createBackground(context, bgColor, gradientEndColor, widgetRadius, true, showPattern, patternOpacity, widthPx, heightPx)
                views.setImageViewBitmap(R.id.iv_background, customBg)
                views.setInt(R.id.iv_background, "setImageAlpha", (bgOpacity * 255).toInt())
                views.setViewVisibility(R.id.iv_pattern_bg, View.GONE)
            } else {
                // Chooses a prebuilt shape by radius bucket. The default 35 maps to bg_widget, 40
                // to bg_widget_rounded, and anything above 85 to bg.
                val bgRes = when {
                    widgetRadius <= 5f -> R.drawable.bg_widget_sharp
                    widgetRadius <= 15f -> R.drawable.bg_widget_extra_soft
                    widgetRadius <= 25f -> R.drawable.bg_widget_soft
                    widgetRadius <= 35f -> R.drawable.bg_widget
                    widgetRadius <= 45f -> R.drawable.bg_widget_rounded
                    widgetRadius <= 65f -> R.drawable.bg_widget_large_radius
                    widgetRadius <= 85f -> R.drawable.bg_widget_extreme_round
                    else -> R.drawable.bg
                }
                views.setImageViewResource(R.id.iv_background, bgRes)
                // The drawable is tinted with bgColor through a colour filter instead of being
                // drawn with it.
                views.setInt(R.id.iv_background, "setColorFilter", bgColor)
                views.setInt(R.id.iv_background, "setImageAlpha", (bgOpacity * 255).toInt())
                if (showPattern) {
                    // Passing zero colours with gradient off asks for a bitmap containing only the
                    // pattern, drawn at patternOpacity over the tinted drawable.
                    val patternBmp = WidgetBitmaps.createBackground(context, 0, 0, widgetRadius, false, true, patternOpacity, widthPx, heightPx)
                    views.setImageViewBitmap(R.id.iv_pattern_bg, patternBmp)
                    views.setViewVisibility(R.id.iv_pattern_bg, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.iv_pattern_bg, View.GONE)
                }
            }

            // ── الرأس ──
            views.setImageViewBitmap(R.id.iv_day_name, renderText(context, displayDayName, textColor, dayNameSize, daynameFont))
            // The Hijrah day and month share one size and font but are separate bitmaps, so the
            // layout can place them apart.
            views.setImageViewBitmap(R.id.iv_hijri_day, renderText(context, displayHijriDay, textColor, hijriSize, hijriFontTf))
            views.setImageViewBitmap(R.id.iv_hijri_month, renderText(context, displayHijriMonth, textColor, hijriSize, hijriFontTf))

            // Both the containers and the images are toggled. When the date is hidden, no
            // Gregorian bitmaps are drawn at all.
            if (showGregorian) {
                views.setViewVisibility(R.id.container_greg_day, View.VISIBLE)
                views.setViewVisibility(R.id.container_greg_month, View.VISIBLE)
                views.setImageViewBitmap(R.id.iv_greg_day, renderText(context, displayGDay, textColor, gregorianSize, gregFont))
                views.setImageViewBitmap(R.id.iv_greg_month, renderText(context, displayGMonth, textColor, gregorianSize, gregFont))
            } else {
                views.setViewVisibility(R.id.container_greg_day, View.GONE)
                views.setViewVisibility(R.id.container_greg_month, View.GONE)
            }

            // ── الصلوات ──
            data class PrayerRow(val ids: Pair<Int, Int>, val name: String, val time: String, val key: String)

            // Each row pairs its name and time view ids with a key. The key must match the keys
            // used in findCurrentPrayer, because highlighting compares them.
            val prayersData = listOf(
                PrayerRow(R.id.tv_prayer_fajr_name to R.id.tv_prayer_fajr_time, "الـفـجـر", fajr, "fajr"),
                PrayerRow(R.id.tv_prayer_sunrise_name to R.id.tv_prayer_sunrise_time, "الـشـروق", sunrise, "sunrise"),
                PrayerRow(R.id.tv_prayer_dhuhr_name to R.id.tv_prayer_dhuhr_time, "الـظـهـر", dhuhr, "dhuhr"),
                PrayerRow(R.id.tv_prayer_asr_name to R.id.tv_prayer_asr_time, "الـعـصـر", asr, "asr"),
                PrayerRow(R.id.tv_prayer_maghrib_name to R.id.tv_prayer_maghrib_time, "الـمـغـرب", maghrib, "maghrib"),
                PrayerRow(R.id.tv_prayer_isha_name to R.id.tv_prayer_isha_time, "الـعـشـاء", isha, "isha")
            )

            // The sunrise row is drawn even when it is hidden, and its visibility is set after the
            // loop.
            prayersData.forEach { p ->
                var timeText = if (use12Hour) to12HourLabel(p.time) else p.time
                if (numberFormat == "arabic") timeText = WidgetBitmaps.toArabicDigits(timeText)
                
                /**
                 * The highlight goes to the upcoming prayer, not the one in progress.
                 */
                val isCurrent = nextPrayer?.first == p.key
                val color = if (isCurrent) currentPrayerColor else textColor

                views.setImageViewBitmap(p.ids.first, renderText(context, p.name, color, prayerNameSize, prayNameFont))
                views.setImageViewBitmap(p.ids.second, renderText(context, timeText, color, prayerTimeSize, prayTimeFont))
            }

            views.setViewVisibility(R.id.container_prayer_sunrise, if (showSunrise) View.VISIBLE else View.GONE)

            // ── العداد التنازلي ──
            if (showCountdown && nextPrayer != null) {
                // findCurrentPrayer always returns a next entry, so in practice this branch
                // depends only on showCountdown.
                views.setViewVisibility(R.id.divider_countdown, View.VISIBLE)
                views.setViewVisibility(R.id.container_countdown, View.VISIBLE)
                views.setViewVisibility(R.id.tv_countdown_vertical, View.VISIBLE)

                // Maps the next key back to the same display names used for the rows. An unknown
                // key renders an empty name.
                val pName = when (nextPrayer.first) {
                    "fajr" -> "الـفـجـر"
                    "sunrise" -> "الـشـروق"
                    "dhuhr" -> "الـظـهـر"
                    "asr" -> "الـعـصـر"
                    "maghrib" -> "الـمـغـرب"
                    "isha" -> "الـعـشـاء"
                    else -> ""
                }
                
                // The countdown is computed once per update and drawn as a static bitmap, so it
                // only changes when the widget is next updated.
                var cdText = formatCountdown(nextPrayer.second)
                if (numberFormat == "arabic") cdText = WidgetBitmaps.toArabicDigits(cdText)

                views.setImageViewBitmap(R.id.iv_countdown_label, renderText(context, "بـاقـي عـلـى", countdownColor, countdownSize, countFont))
                // The prayer name uses the highlight colour so it matches the highlighted row.
                views.setImageViewBitmap(R.id.iv_countdown_prayer_name, renderText(context, pName, currentPrayerColor, countdownSize, countFont))
                views.setImageViewBitmap(R.id.iv_countdown_time, renderText(context, cdText, countdownColor, countdownSize, countFont, "center"))
            } else {
                views.setViewVisibility(R.id.divider_countdown, View.GONE)
                views.setViewVisibility(R.id.container_countdown, View.GONE)
                views.setViewVisibility(R.id.tv_countdown_vertical, View.GONE)
            }

            // Applied after every other action, so this group-based background is the final step
            // on the root background view.
            WidgetRenderer.applyBackground(context, views, android.R.id.background, currentGroup)

            // Replaces the widget's whole view set with these views. Nothing from earlier updates
            // is kept.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            // Errors go only to standard output and the stack trace. No fallback view is shown.
            println("❌ Error updating prayer grid widget: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Records "PrayerGridWidgetProviderr" as the type of each widget id in the "widget_types"
     * preferences before any of them are drawn.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", "PrayerGridWidgetProviderr").apply()
        }
        appWidgetIds.forEach { updateWidget(it, appWidgetManager, context) }
    }

    /**
     * Bitmap sizes depend on the widget's reported dimensions, so a resize triggers a full redraw.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    /**
     * Schedules periodic refreshes through WidgetHelper.scheduleUpdates whether or not
     * WidgetUtils.isConfigured reports true.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isConfigured(ctx)) {
            WidgetHelper.scheduleUpdates(ctx)
        } else {
            WidgetHelper.scheduleUpdates(ctx)
        }
    }

    /**
     * Only defers to the base class. Nothing scheduled in onEnabled is cancelled here.
     */
    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    /**
     * The base class runs first and already routes update broadcasts to onUpdate. For update,
     * date-changed and time-changed broadcasts, WidgetBitmaps.updateAllWidgets is then called as
     * well, so an update broadcast refreshes this provider through both routes.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // ✅ تحديث فوري للودجيت عند تغيير الوقت أو التاريخ
                WidgetBitmaps.updateAllWidgets(context)
            }
        }
    }
}
