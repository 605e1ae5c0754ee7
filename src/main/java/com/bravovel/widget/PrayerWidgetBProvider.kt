/*
 * Renders one home-screen prayer widget whose prayer name, time and countdown are drawn into
 * bitmaps and set on image views, not placed in text views. `updateWidget` reads every style
 * setting and the five stored prayer times from a `SharedPreferences` store. It picks the next
 * prayer by comparing "HH:mm" strings against the current clock time, then formats and draws each
 * label with `createLabelBitmap`, and pushes the finished `RemoteViews` to the widget manager.
 * `onUpdate` records each widget id's type in the "widget_types" store before rendering.
 * `onReceive` reruns `onUpdate` for every instance of this provider when the time, time zone or
 * date changes.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.util.Calendar
import java.util.Locale

/** PrayerWidgetBProvider: مزوّد الودجيت B (يستخدم صورًا كعناصر عرض وليس TextView). */
class PrayerWidgetBProvider : AppWidgetProvider() {
    companion object {
        /**
         * Sizes the bitmap from the text's measured bounds plus 15 raw pixels on each side (not
         * scaled by density). For example, bounds of 100×40 px give a 130×70 ARGB_8888 bitmap, and
         * centre alignment at w/2 centres the text horizontally.
         */
        fun createLabelBitmap(
            sizeSp: Float,
            color: Int,
            context: Context,
            font: Typeface?,
            text: String
        ): Bitmap {
            // رسم النص داخل Bitmap بحجم حدوده مع هامش حوله
            val paint = WidgetHelpers.createColorPaint(Paint.ANTI_ALIAS_FLAG, color).apply {
                WidgetHelpers.applyTextStyle(context, TypedValue.COMPLEX_UNIT_SP, sizeSp, this, font)
                textAlign = Paint.Align.CENTER
            }
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            val padding = 15
            val w = bounds.width() + padding * 2
            val h = bounds.height() + padding * 2
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = WidgetHelpers.createCanvas(bmp, "createBitmap(...)", bmp)
            canvas.drawText(text, w / 2f, h - bounds.bottom.toFloat(), paint)
            return bmp
        }
        /**
         * Zero stands for both "no hours" and "no minutes" in the countdown, and is also the
         * fallback when the countdown can't be computed.
         */
        const val DEFAULT_VALUE = 0


        /**
         * A null text becomes the "--:--" placeholder. Only the "arabic" format changes anything:
         * it swaps each ASCII digit for its Arabic-Indic form (U+0660–U+0669), so "12:05 م"
         * becomes "١٢:٠٥ م". Characters outside the map pass through unchanged.
         */
        fun formatTimeText(text: String?, numberFormat: String): String {
            if (text == null) return "--:--"
            var t = text
            if (numberFormat == "arabic") {
                val arabicMap = mapOf(
                    '0' to '\u0660', '1' to '\u0661', '2' to '\u0662', '3' to '\u0663', '4' to '\u0664',
                    '5' to '\u0665', '6' to '\u0666', '7' to '\u0667', '8' to '\u0668', '9' to '\u0669'
                )
                t = t.map { arabicMap.getOrDefault(it, it) }.joinToString("")
            }
            return t
        }

        /**
         * Every visual setting is read from keys that end in `primarySuffix`. Missing or
         * unparsable values fall back to the literal defaults given at each read.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, prefs: android.content.SharedPreferences) {
            // Load layout
            val views = RemoteViews(context.packageName, R.layout.widget_prayer_layout)

            // تطبيق النمط العام على كل الودجيت أولاً
            WidgetStyler.applyStyle(context, views)

            // Read all settings
            val selectedStyle = prefs.getString("prayer_widgetStyle_b", "fff") ?: "fff"
            // Style settings are keyed in two steps: the chosen style name looks up a second
            // suffix, and that suffix selects the colour, size and font keys below.
            val primarySuffix = prefs.getString("prayer_widgetStyle_b_$selectedStyle", "fff") ?: "fff"
            val numberFormatSuffix = "b_$selectedStyle"
            // Reads through `prefs.all` and `toString()`, so any stored type is accepted rather
            // than throwing as `getString` would. This key uses `selectedStyle`, not
            // `primarySuffix`.
            val numberFormatB = prefs.all["prayer_numberFormat_$numberFormatSuffix"]?.toString() ?: "arabic"
            val is12HourRaw = prefs.getBoolean("global_use12h", true)
            val textColor = WidgetBitmaps.parseHexColorC(Color.WHITE, prefs.getString("prayer_textColor_b_$primarySuffix", null))
            val decorImageColor = WidgetBitmaps.parseHexColorC(Color.WHITE, prefs.getString("prayer_decorColor_b_$primarySuffix", null))
            val widgetBgColor = WidgetBitmaps.parseHexColorC(0xFF4F3924.toInt(), prefs.getString("prayer_finalWidgetColor_b_$primarySuffix", null))
            val nextPrayerColor = WidgetBitmaps.parseHexColorC(0xFFFFC107.toInt(), prefs.getString("prayer_nextPrayerColor_b_$primarySuffix", null))
            val highlightNextPrayer = prefs.getBoolean("prayer_highlightNextPrayer_b_$primarySuffix", true)
            // Opacities are clamped to 0..1 before being scaled to 0..255 alpha further down. For
            // example, 0.1 × 255 = 25.5, which truncates to 25.
            val selectedBackgroundOpacity = WidgetBitmaps.toFloatOrDefault(prefs.all["prayer_backgroundOpacity_b_$primarySuffix"], 0.0f).coerceIn(0.0f, 1.0f)
            val selectedDecorOpacity = WidgetBitmaps.toFloatOrDefault(prefs.all["prayer_decorOpacity_b_$primarySuffix"], 0.1f).coerceIn(0.0f, 1.0f)
            // The radius is clamped to 5..105 and is used only to pick the crop and mask drawables
            // below, not drawn as a radius.
            val cornerRadius = WidgetBitmaps.toFloatOrDefault(prefs.all["prayer_widgetRadius_b_$primarySuffix"], 20.0f).coerceIn(5.0f, 105.0f)
            val nameFontSizeB = WidgetBitmaps.toFloatOrDefault(prefs.all["prayer_nameFontSize_b_$primarySuffix"], 25f)
            val timeFontSizeB = WidgetBitmaps.toFloatOrDefault(prefs.all["prayer_timeFontSize_b_$primarySuffix"], 28f)

            // Both `when` blocks share the same thresholds, so the background crop and the decor
            // mask always have the same shape. For example, a radius of 20 falls in the ≤25 band
            // and gives `base_rounded_crop` with `mask_rounded`.
            val cropDrawableId = when {
                cornerRadius <= 10f -> R.drawable.base_square_crop
                cornerRadius <= 25f -> R.drawable.base_rounded_crop
                cornerRadius <= 45f -> R.drawable.base_circular_crop
                cornerRadius <= 75f -> R.drawable.base_squircle_crop
                else -> R.drawable.base_original
            }
            val decorMaskDrawableId = when {
                cornerRadius <= 10f -> R.drawable.mask_square
                cornerRadius <= 25f -> R.drawable.mask_rounded
                cornerRadius <= 45f -> R.drawable.mask_circular
                cornerRadius <= 75f -> R.drawable.mask_squircle
                else -> R.drawable.mask_original
            }
            val showCountdown = prefs.getBoolean("prayer_showCountdown_b_$primarySuffix", true)
            val countdownColorB = WidgetBitmaps.parseHexColorC(Color.WHITE, prefs.getString("prayer_countdownColor_b_$primarySuffix", null))
            val countdownFontSizeB = WidgetBitmaps.toFloatOrDefault(prefs.all["prayer_countdownSize_b_$primarySuffix"], 24f)

            // تطبيق الشكل والتخصيص
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The `setClipToOutline` call is made only on API 31 and above.
                views.setBoolean(R.id.widgetContainerB, "setClipToOutline", true)
            }

            // The container is an image view: the shape drawable is tinted with the background
            // colour and faded by the opacity alpha.
            views.setImageViewResource(R.id.widgetContainerB, cropDrawableId) // تحديث الشكل
            views.setInt(R.id.widgetContainerB, "setColorFilter", widgetBgColor) // تحديث اللون
            views.setInt(R.id.widgetContainerB, "setImageAlpha", (selectedBackgroundOpacity * 255).toInt()) // تحديث الشفافية

            // تطبيق الصورة الزخرفية
            val decorImageNameC = prefs.getString("prayer_decorImage_b_$primarySuffix", "decor_1") ?: "decor_1"
            // With an empty name, the decor view keeps whatever visibility the layout gives it. A
            // name that does not resolve to a drawable hides the view.
            if (decorImageNameC.isNotEmpty()) {
                // Resolves the stored drawable name at runtime. A result of 0 means no drawable
                // with that name exists in this package.
                val decorResId = context.resources.getIdentifier(decorImageNameC, "drawable", context.packageName)
                if (decorResId != 0) {
                    views.setViewVisibility(R.id.ivDecorImageB, View.VISIBLE)
                    views.setImageViewResource(R.id.ivDecorImageB, decorResId)
                    // The mask is applied as the view's background, behind the decor image.
                    views.setInt(R.id.ivDecorImageB, "setBackgroundResource", decorMaskDrawableId) // نطبق الماسك على الزخرفة
                    views.setInt(R.id.ivDecorImageB, "setColorFilter", decorImageColor)
                    views.setInt(R.id.ivDecorImageB, "setImageAlpha", (selectedDecorOpacity * 255).toInt())
                } else views.setViewVisibility(R.id.ivDecorImageB, View.GONE)
            }
            // Each prayer time is expected as a zero-padded 24-hour "HH:mm" string. A missing key
            // falls back to the "--:--" placeholder.
            val fajrTime = prefs.getString("fajr_raw", "--:--") ?: "--:--"
            val dhuhrTime = prefs.getString("dhuhr_raw", "--:--") ?: "--:--"
            val asrTime = prefs.getString("asr_raw", "--:--") ?: "--:--"
            val maghribTime = prefs.getString("maghrib_raw", "--:--") ?: "--:--"
            val ishaTime = prefs.getString("isha_raw", "--:--") ?: "--:--"
            val nowCal = Calendar.getInstance()
            // `Locale.US` keeps the digits ASCII, so the string comparison against the stored
            // times on the next lines stays valid.
            val currentTime = String.format(Locale.US, "%02d:%02d", nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE))
            val times = listOf("fajr" to fajrTime, "dhuhr" to dhuhrTime, "asr" to asrTime, "maghrib" to maghribTime, "isha" to ishaTime)
            // Works because the stored times are zero-padded "HH:mm" strings, so text order equals
            // clock order ("09:05" < "13:40"). Unset "--:--" entries are skipped, and when no time
            // is later today, the first set one (the next day's) is shown, else isha.
            val nextPrayer = times.firstOrNull { it.second != "--:--" && it.second > currentTime } ?: times.firstOrNull { it.second != "--:--" } ?: times.last()
            val displayKey = nextPrayer.first
            val displayTime = nextPrayer.second
            val selectedFont = prefs.getString("prayer_font_b_$primarySuffix", "Lyon") ?: "Lyon"
            val currentFont = FontRegistry.getTypeface(context, selectedFont)
            // Maps the prayer key to its Arabic name for drawing. The `else` branch is unreachable
            // with the five fixed keys above.
            val arabicName = when (displayKey) {
                "fajr" -> "الفجر"
                "dhuhr" -> "الظهر"
                "asr" -> "العصر"
                "maghrib" -> "المغرب"
                "isha" -> "العشاء"
                else -> "--"
            }
            // The name is drawn 4 sp larger than its configured size. It uses the highlight colour
            // only when highlighting is switched on.
            views.setImageViewBitmap(
                R.id.tvPrayerNameB,
                createLabelBitmap(
                    sizeSp = nameFontSizeB.plus(4f),
                    color = if (highlightNextPrayer) nextPrayerColor else textColor,
                    context = context,
                    font = currentFont,
                    text = arabicName
                )
            )
            // In 12-hour mode, hour 0 or 12 shows as 12. For example, "13:05" becomes "1:05 م" and
            // "00:30" becomes "12:30 ص". A string that fails to split or parse is shown as stored.
            val timeText = if (displayTime.isNullOrEmpty() || displayTime == "--:--") "--:--" else {
                if (is12HourRaw) {
                    try {
                        val parts = displayTime.split(":")
                        val h = parts[0].toInt()
                        val m = parts[1]
                        val ampm = if (h >= 12) "م" else "ص"
                        val hour12 = if (h % 12 == 0) 12 else h % 12
                        "$hour12:$m $ampm"
                    } catch (_: Exception) {
                        displayTime
                    }
                } else displayTime
            }
            // Digit conversion runs after the 12-hour step, so the AM/PM letters are kept as they
            // are.
            val finalFormattedTimeB = formatTimeText(timeText, numberFormatB)
            views.setImageViewBitmap(
                R.id.tvPrayerTimeB,
                createLabelBitmap(
                    sizeSp = timeFontSizeB,
                    color = if (highlightNextPrayer) nextPrayerColor else textColor,
                    context = context,
                    font = currentFont,
                    text = finalFormattedTimeB
                )
            )

            // Click actions
            WidgetRenderer.setClickAction(context, views, android.R.id.background, selectedStyle)


            // Countdown
            val (hours, minutes) = if (displayTime == "--:--") Pair(DEFAULT_VALUE, DEFAULT_VALUE) else try {
                val cal = Calendar.getInstance()
                val calendar = Calendar.getInstance()
                val pTime = displayTime.split(":")
                calendar.set(Calendar.HOUR_OF_DAY, pTime[0].toInt())
                calendar.set(Calendar.MINUTE, pTime[1].toInt())
                calendar.set(Calendar.SECOND, 0)
                if (calendar.timeInMillis <= cal.timeInMillis) calendar.add(Calendar.DAY_OF_YEAR, 1)
                val diff = calendar.timeInMillis - cal.timeInMillis
                Pair(((diff / (60 * 1000)) / 60).toInt(), ((diff / (60 * 1000)) % 60).toInt())
            } catch (_: Exception) {
                Pair(DEFAULT_VALUE, DEFAULT_VALUE)
            }
            if (showCountdown) {
                views.setViewVisibility(R.id.countdownGroupB, View.VISIBLE) // إظهار حاوية العنصرين

                // Zero parts are left out of the phrase. For example, 2 h 0 min reads "بعد 2 س",
                // and 0 h 0 min falls through to the "less than a minute" text.
                val arabicCountdown = if (hours > DEFAULT_VALUE && minutes > DEFAULT_VALUE) {
                    "بعد $hours س $minutes د"
                } else if (hours > DEFAULT_VALUE) {
                    "بعد $hours س"
                } else {
                    if (minutes > DEFAULT_VALUE) "بعد $minutes د" else "بعد أقل من دقيقة"
                }

                // The countdown phrase goes through the same digit conversion as the time, so its
                // numbers match the chosen number format.
                val finalFormattedCountdown = formatTimeText(arabicCountdown, numberFormatB)

                views.setImageViewBitmap(
                    R.id.tvCountdownB, // <--- استخدام عنصر الصورة
                    createLabelBitmap(
                        sizeSp = countdownFontSizeB,
                        color = countdownColorB,
                        context = context,
                        font = currentFont,
                        text = finalFormattedCountdown
                    )
                )
                views.setViewVisibility(R.id.tvCountdownB, View.VISIBLE)

                // إخفاء تفاصيل العداد
                views.setViewVisibility(R.id.layoutCountdownDetailsB, View.GONE)
                // Only the single countdown bitmap is shown. The separate hour, minute and second
                // views and their separators stay hidden.
                views.setViewVisibility(R.id.countdownHoursB, View.GONE)
                views.setViewVisibility(R.id.countdownMinutesB, View.GONE)
                views.setViewVisibility(R.id.countdownSecondsB, View.GONE)
                views.setViewVisibility(R.id.sepHoursB, View.GONE)
                views.setViewVisibility(R.id.sepMinutesB, View.GONE)

            } else {
                views.setViewVisibility(R.id.countdownGroupB, View.GONE)
            }


            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    } // End of companion object

    /**
     * For each id, writes this provider's name into the "widget_types" store. It then renders
     * every id from the same "HomeWidgetPreferences" store.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // تسجيل نوع كل ودجيت في widget_types
        appWidgetIds.forEachIndexed { index, id -> WidgetHelpers.putIndexedString("type_", id, context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit(), "PrayerWidgetBProvider", index, 1) }
        val sharedPref = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        for (appWidgetId in appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId, sharedPref)
    }
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else
            WidgetHelper.scheduleAllUpdates(ctx)
    }
    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            // طلب تحديث الودجيت
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            // الوقت تغير يدوياً (المستخدم قدم أو رجع الساعة)
            Intent.ACTION_TIME_CHANGED,
            // المنطقة الزمنية تغيرت (سفر)
            Intent.ACTION_TIMEZONE_CHANGED,
                // دخول يوم جديد (منتصف الليل)
            Intent.ACTION_DATE_CHANGED -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Collects every widget id belonging to this provider, so one broadcast refreshes
                // all of its instances.
                val appWidgetIds = WidgetHelpers.getAppWidgetIds(context, PrayerWidgetBProvider::class.java, appWidgetManager)
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }
}
