/*
 * Renders the alternate prayer home-screen widget. onReceive and onUpdate trigger refreshes, and
 * updateWidget reads its settings and the five stored prayer times from the HomeWidgetPreferences
 * store, picks the next prayer and fills one RemoteViews. Most text is drawn into bitmaps by
 * createTextBitmap so the chosen typeface shows, with digits passed through formatTime first.
 * Visual settings are keyed by a second style id read through the first, while date and layout
 * options use the first id directly. Nothing is cached between calls: each refresh rereads
 * preferences and the clock, and the finished views are pushed once at the end.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.widget.RemoteViews
import android.util.TypedValue
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.style.WidgetStyler
import app.widget.render.FontRegistry
import app.widget.render.WidgetRenderer
import app.widget.render.objectToFloat2
import app.widget.render.parseHexColorB
import app.widget.render.formatArabicIndicDigits
import app.widget.render.updateAltWidgets
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Locale

/**
 * All drawing lives in the companion updateWidget, so it can be called with only a Context,
 * manager, widget id and preferences, without an instance of this provider.
 */
class PrayerWidgetAltProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive runs first and, for the update action, dispatches to onUpdate. That
        // action then also reaches updateAltWidgets below, so a standard update refreshes through
        // both paths.
        super.onReceive(context, intent)
        // Clock, time-zone and date changes trigger a refresh because the next prayer, the
        // countdown, the day name and both dates all depend on the current time.
        when (intent.action) {
            "android.appwidget.action.APPWIDGET_UPDATE",
            "android.intent.action.TIME_SET",
            "android.intent.action.TIMEZONE_CHANGED",
            "android.intent.action.DATE_CHANGED" -> {
                updateAltWidgets(context)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Remember which provider owns each widget id
        for (id in appWidgetIds) {
            // One edit is made per id under the key "type_" plus the numeric id, and apply()
            // writes it asynchronously.
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$id", "PrayerWidgetAltProvider").apply()
        }
        // The prayer times and every style option come from this one preferences file, which is
        // passed unchanged to each updateWidget call.
        val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        for (appWidgetId in appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId, widgetData)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isAvailable(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    companion object {
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, widgetData: SharedPreferences) {
            val views = RemoteViews(context.packageName, R.layout.widget_prayer_alt)
            WidgetStyler.applyStyle(context, views)

            // currentStyleId defaults to "fff". Its value becomes a key suffix for looking up
            // safeStyleId, so colours, sizes, font and decor are read under that second id, while
            // day, date and number options use currentStyleId. For example, a stored style "s2"
            // reads "prayer_widgetStyle_alt_s2" to choose the visual suffix.
            val currentStyleId = widgetData.getString("prayer_widgetStyle_alt", "fff") ?: "fff"
            val safeStyleId = widgetData.getString("prayer_widgetStyle_alt_$currentStyleId", "fff") ?: "fff"

            // ─── إعدادات عامة ───
            val hijriOffset = when (val obj = widgetData.all["hijriOffset"]) {
                is Long -> obj.toInt()
                is Int -> obj
                is Double -> obj.toInt()
                is String -> obj.toIntOrNull() ?: 0
                else -> 0
            }
            // The value is read through all[] and toString, so any stored type works. Only the
            // exact value "arabic" switches digits; anything else keeps ASCII digits.
            val currentNumberFormat = widgetData.all["prayer_numberFormat_alt_$currentStyleId"]?.toString() ?: "arabic"
            // This key is global rather than suffixed per style, so the 12-hour choice applies to
            // every widget.
            val use12h = widgetData.getBoolean("global_use12h", true)
            val showDayName = widgetData.getBoolean("prayer_showDayName_alt_$currentStyleId", true)
            val dayStyle = widgetData.getString("prayer_dayStyle_alt_$currentStyleId", "style_a") ?: "style_a"
            // Unlike hijriOffset above, which accepts Long, Int, Double or a numeric String,
            // dayOffset accepts only a stored Number, so a string value becomes 0. A Double such
            // as 1.9 truncates to 1.
            val dayOffset = (widgetData.all["prayer_dayOffset_alt_$currentStyleId"] as? Number)?.toInt() ?: 0
            val showHijri = widgetData.getBoolean("prayer_showHijriDate_alt_$currentStyleId", true)
            val showGregorian = widgetData.getBoolean("prayer_showGregorianDate_alt_$currentStyleId", true)
            val hijriFormat = widgetData.getString("prayer_hijriFormat_alt_$currentStyleId", "yyyy/MM/dd") ?: "yyyy/MM/dd"
            val gregorianFormat = widgetData.getString("prayer_gregorianFormat_alt_$currentStyleId", "dd/MM/yyyy") ?: "dd/MM/yyyy"

            // parseHexColorB takes the fallback colour first and uses it when the key is missing.
            val currentTextColor = parseHexColorB(Color.WHITE, widgetData.getString("prayer_textColor_alt_$safeStyleId", null))
            val currentDecorColor = parseHexColorB(Color.WHITE, widgetData.getString("prayer_decorColor_alt_$safeStyleId", null))
            val currentFinalWidgetColor = parseHexColorB(0xFF4F3924.toInt(), widgetData.getString("prayer_finalWidgetColor_alt_$safeStyleId", null))
            val currentNextPrayerColor = parseHexColorB(0xFFFFC107.toInt(), widgetData.getString("prayer_nextPrayerColor_alt_$safeStyleId", null))
            val highlightNextPrayer = widgetData.getBoolean("prayer_highlightNextPrayer_alt_$safeStyleId", true)

            // Opacities are clamped to 0..1 and later scaled to 0..255 for setImageAlpha; 0.5
            // gives 127 after truncation. The radius is clamped to 5..105, so the band choice
            // below always lands on one of the prepared shapes.
            val backgroundOpacity = objectToFloat2(widgetData.all["prayer_backgroundOpacity_alt_$safeStyleId"], 0.0f).coerceIn(0f, 1f)
            val decorOpacity = objectToFloat2(widgetData.all["prayer_decorOpacity_alt_$safeStyleId"], 0.1f).coerceIn(0f, 1f)
            val widgetRadius = objectToFloat2(widgetData.all["prayer_widgetRadius_alt_$safeStyleId"], 20f).coerceIn(5f, 105f)
            // Font sizes are not clamped. The next prayer name is drawn at nameFontSize + 4 and
            // the alarm icon at nameFontSize - 2.
            val nameFontSize = objectToFloat2(widgetData.all["prayer_nameFontSize_alt_$safeStyleId"], 25f)
            val timeFontSize = objectToFloat2(widgetData.all["prayer_timeFontSize_alt_$safeStyleId"], 20f)

            // Maps the clamped radius to a corner-drawable band. Values below 10 and exactly 10
            // both use the default rounded shape. A radius of 30 fails the 25 test, passes the 45
            // test and gives index 2, which selects the 40 drawables.
            val radiusIndex = when {
                widgetRadius < 10f -> -1
                widgetRadius == 10f -> 0
                else -> {
                    when {
                        widgetRadius <= 25f -> 1 // 20
                        widgetRadius <= 45f -> 2 // 40
                        widgetRadius <= 75f -> 3 // 60
                        else -> 4 // 105
                    }
                }
            }
            
            val mainBgRes = when (radiusIndex) {
                -1, 0 -> R.drawable.bg_shape_rounded
                1 -> R.drawable.bg_rounded_20
                2 -> R.drawable.bg_rounded_40
                3 -> R.drawable.bg_rounded_60
                else -> R.drawable.bg_rounded_105
            }
            
            // The decor layer uses the same index, so its corners follow the background's band.
            val decorBgRes = when (radiusIndex) {
                -1, 0 -> R.drawable.decor_shape_rounded
                1 -> R.drawable.decor_rounded_20
                2 -> R.drawable.decor_rounded_40
                3 -> R.drawable.decor_rounded_60
                else -> R.drawable.decor_rounded_105
            }

            val showCountdown = widgetData.getBoolean("prayer_showCountdown_alt_$safeStyleId", true)
            val countdownColor = parseHexColorB(Color.WHITE, widgetData.getString("prayer_countdownColor_alt_$safeStyleId", null))
            val countdownSize = objectToFloat2(widgetData.all["prayer_countdownSize_alt_$safeStyleId"], 24f)
            val countdownTitle = widgetData.getString("prayer_countdownTitle_alt_$safeStyleId", "متبقي :")

            // Outline clipping on the background container is set only from API level S upward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setBoolean(R.id.bg_container, "setClipToOutline", true)

            views.setImageViewResource(R.id.bg_container, mainBgRes)
            // The background drawable is tinted through setColorFilter, and its alpha comes from
            // backgroundOpacity. With the default opacity of 0, the background is fully
            // transparent.
            views.setInt(R.id.bg_container, "setColorFilter", currentFinalWidgetColor)
            views.setInt(R.id.bg_container, "setImageAlpha", (backgroundOpacity * 255).toInt())

            val safeDecorImageId = widgetData.getString("prayer_decorImage_alt_$safeStyleId", "decor_1") ?: "decor_1"
            // An empty decor name skips this block, leaving the decor view's visibility as the
            // layout sets it.
            if (safeDecorImageId.isNotEmpty()) {
                // The name is resolved at runtime as a drawable in this package. getIdentifier
                // returns 0 for an unknown name, which hides the decor view.
                val decorResId = context.resources.getIdentifier(safeDecorImageId, "drawable", context.packageName)
                if (decorResId != 0) {
                    views.setViewVisibility(R.id.decor_image, android.view.View.VISIBLE)
                    views.setImageViewResource(R.id.decor_image, decorResId)
                    views.setInt(R.id.decor_image, "setBackgroundResource", decorBgRes)
                    views.setInt(R.id.decor_image, "setColorFilter", currentDecorColor)
                    views.setInt(R.id.decor_image, "setImageAlpha", (decorOpacity * 255).toInt())
                } else {
                    views.setViewVisibility(R.id.decor_image, android.view.View.GONE)
                }
            }

            // ─── حساب الصلاة التالية ───
            val fajrRaw = widgetData.getString("fajr_raw", "--:--") ?: "--:--"
            val dhuhrRaw = widgetData.getString("dhuhr_raw", "--:--") ?: "--:--"
            val asrRaw = widgetData.getString("asr_raw", "--:--") ?: "--:--"
            val maghribRaw = widgetData.getString("maghrib_raw", "--:--") ?: "--:--"
            val ishaRaw = widgetData.getString("isha_raw", "--:--") ?: "--:--"
            
            val c = Calendar.getInstance()
            // ASCII digits so the string compares against the stored "HH:mm" times
            val currentTime = String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
            // The order fajr to isha matters, because firstOrNull picks the first later time in
            // this list order.
            val allPhases = listOf("fajr" to fajrRaw, "dhuhr" to dhuhrRaw, "asr" to asrRaw, "maghrib" to maghribRaw, "isha" to ishaRaw)
            // Stored times are compared as strings, which orders correctly only for zero-padded
            // 24-hour "HH:mm" values such as "05:10" < "12:30". Unset entries are skipped. When
            // every set time has passed, the first set one (the next day's) is used, else isha.
            val nextPair = allPhases.firstOrNull { it.second != "--:--" && it.second > currentTime } ?: allPhases.firstOrNull { it.second != "--:--" } ?: allPhases.last()
            // At "13:40" with dhuhr "12:30" and asr "15:45", dhuhr fails the greater-than test and
            // asr is chosen.
            val nextName = nextPair.first
            val nextTimeRaw = nextPair.second

            // The font is read under safeStyleId with "Lyon" as the default, and the resulting
            // typeface is shared by every text bitmap below.
            val currentFont = widgetData.getString("prayer_font_alt_$safeStyleId", "Lyon")
            val font = FontRegistry.getTypeface(context, currentFont ?: "Lyon")

            // ─── بناء الأقسام ───
            val targetDay = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
            
            // Day Name
            if (showDayName) {
                views.setViewVisibility(R.id.prayer_day_container, android.view.View.VISIBLE)
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Each table lists 2 through 7
                // and sends 1 to its else branch, and an unknown dayStyle uses the last table.
                // targetDay is today shifted by dayOffset days.
                val dayId = targetDay.get(Calendar.DAY_OF_WEEK)
                val dayRes = when (dayStyle) {
                    "style_a" -> when(dayId){ 2->R.drawable.st_h; 3->R.drawable.st_t; 4->R.drawable.st_w; 5->R.drawable.st_hh; 6->R.drawable.st_f; 7->R.drawable.st_s; else->R.drawable.st_sa }
                    "white" -> when(dayId){ 2->R.drawable.wh_h; 3->R.drawable.w_t; 4->R.drawable.w_w; 5->R.drawable.w_hh; 6->R.drawable.w_f; 7->R.drawable.w_s; else->R.drawable.w_sa }
                    "fff" -> when(dayId){ 2->R.drawable.h; 3->R.drawable.t; 4->R.drawable.w; 5->R.drawable.hh; 6->R.drawable.f; 7->R.drawable.s; else->R.drawable.sa }
                    "syle4" -> when(dayId){ 2->R.drawable.nh; 3->R.drawable.nt; 4->R.drawable.nw; 5->R.drawable.nhh; 6->R.drawable.nf; 7->R.drawable.ns; else->R.drawable.nsa }
                    "styleone" -> when(dayId){ 2->R.drawable.kh; 3->R.drawable.kt; 4->R.drawable.kw; 5->R.drawable.khh; 6->R.drawable.kf; 7->R.drawable.ks; else->R.drawable.ksa }
                    else -> when(dayId){ 2->R.drawable.morn; 3->R.drawable.tueh; 4->R.drawable.wedh; 5->R.drawable.thuh; 6->R.drawable.friloh; 7->R.drawable.statloh; else->R.drawable.sunloh }
                }
                views.setImageViewResource(R.id.prayer_day_name, dayRes)
                // The day drawable is tinted with the text colour.
                views.setInt(R.id.prayer_day_name, "setColorFilter", currentTextColor)
            } else views.setViewVisibility(R.id.prayer_day_container, android.view.View.GONE)

            // Gregorian Date
            if (showGregorian) {
                views.setViewVisibility(R.id.group_gregorian, android.view.View.VISIBLE)
                // Calendar.MONTH is 0-based, so gm adds 1 for numeric output, while the month-name
                // table is indexed with the raw value.
                val gy = targetDay.get(Calendar.YEAR); val gm = targetDay.get(Calendar.MONTH) + 1; val gd = targetDay.get(Calendar.DAY_OF_MONTH)
                val mNames = arrayOf("يناير", "فبراير", "\u0645\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0631\u0633", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر")
                // Tokens are replaced longest first (yyyy before yy, MMMM before MMM before MM
                // before M, dd before d), so a long token is consumed before its shorter form
                // could match inside it; gd=7 and gm=3 turn "dd/MM" into "07/03". The two branches
                // differ only in whether month names are substituted.
                val gText = if (gregorianFormat.contains("MMMM") || gregorianFormat.contains("MMM")) {
                    var res = gregorianFormat.replace("yyyy", gy.toString().padStart(4, '0')).replace("yy", (gy % 100).toString().padStart(2, '0')).replace("MMMM", mNames[targetDay.get(Calendar.MONTH)]).replace("MMM", mNames[targetDay.get(Calendar.MONTH)])
                    res = res.replace("MM", gm.toString().padStart(2, '0')).replace("M", gm.toString()).replace("dd", gd.toString().padStart(2, '0')).replace("d", gd.toString())
                    res
                } else {
                    var res = gregorianFormat.replace("yyyy", gy.toString().padStart(4, '0')).replace("yy", (gy % 100).toString().padStart(2, '0')).replace("MM", gm.toString().padStart(2, '0')).replace("M", gm.toString()).replace("dd", gd.toString().padStart(2, '0')).replace("d", gd.toString())
                    res
                }
                // A fixed suffix is appended before digit conversion, and the result is drawn at
                // nameFontSize in the text colour.
                views.setImageViewBitmap(R.id.prayer_gregorian_text, createTextBitmap(nameFontSize, currentTextColor, context, font, formatTime("$gText مـ", currentNumberFormat)))
            } else views.setViewVisibility(R.id.group_gregorian, android.view.View.GONE)

            // Hijri Date
            if (showHijri) {
                views.setViewVisibility(R.id.group_hijri, android.view.View.VISIBLE)
                // The Hijri date is today plus hijriOffset days through java.time's HijrahDate.
                // Any exception prints its stack trace and shows a fixed fallback string in the
                // selected digit style.
                val hDateStr = try {
                    val today = HijrahDate.now().plus(hijriOffset.toLong(), ChronoUnit.DAYS)
                    val hy = today.get(ChronoField.YEAR)
                    val hm = today.get(ChronoField.MONTH_OF_YEAR)
                    val hd = today.get(ChronoField.DAY_OF_MONTH)
                    val hMonths = arrayOf("محرم", "صفر", "ربيع الأول", "ربيع الثاني", "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "\u0631\u0645\u0636\u0640\u0640\u0640\u0640\u0640\u0627\u0646", "شوال", "ذو القعدة", "ذو الحجة")
                    // MONTH_OF_YEAR is 1-based, hence hm - 1 into the twelve names. Tokens are
                    // replaced in the same longest-first order as the Gregorian date.
                    var res = hijriFormat.replace("yyyy", hy.toString().padStart(4, '0')).replace("yy", (hy % 100).toString().padStart(2, '0')).replace("MMMM", hMonths[hm - 1]).replace("MMM", hMonths[hm - 1])
                    res = res.replace("MM", hm.toString().padStart(2, '0')).replace("M", hm.toString()).replace("dd", hd.toString().padStart(2, '0')).replace("d", hd.toString())
                    // Digits are converted here, so the draw call below does not pass this string
                    // through formatTime.
                    if (currentNumberFormat == "arabic") res.formatArabicIndicDigits() else res
                } catch (e: Exception) { e.printStackTrace(); if (currentNumberFormat == "arabic") "١٤٤٥/٠١/٠١" else "1445/01/01" }
                views.setImageViewBitmap(R.id.prayer_hijri_text, createTextBitmap(nameFontSize, currentTextColor, context, font, "$hDateStr هـ"))
            } else views.setViewVisibility(R.id.group_hijri, android.view.View.GONE)

            // اسم الصلاة التالية
            val arabicName = when(nextName) {
                "fajr" -> "صلاة الفجر"; "dhuhr" -> "صلاة الظهر"; "asr" -> "صلاة العصر"; "maghrib" -> "صلاة المغرب"; "isha" -> "صلاة العشاء"; else -> "--"
            }
            // A name outside the five known prayers maps to "--".
            views.setImageViewBitmap(R.id.prayer_next_name, createTextBitmap(nameFontSize + 4, currentNextPrayerColor, context, font, arabicName))

            // الوقت
            val displayTime = if (nextTimeRaw != "--:--" && nextTimeRaw.isNotEmpty()) {
                if (use12h) {
                    try {
                        val p = nextTimeRaw.split(":")
                        val h = p[0].toInt(); val m = p[1]
                        val amPmArText = if (h >= 12) "م" else "ص"
                        val dispH = if (h % 12 == 0) 12 else h % 12
                        "$dispH:$m $amPmArText"
                    } catch (e: Exception) { nextTimeRaw }
                } else nextTimeRaw
            } else "--:--"
            views.setImageViewBitmap(R.id.prayer_next_time, createTextBitmap(timeFontSize, currentNextPrayerColor, context, font, formatTime(displayTime, currentNumberFormat)))
            // The alarm icon gets a bitmap of empty text, so its size comes from the padding
            // alone.
            views.setImageViewBitmap(R.id.prayer_alarm_icon, createTextBitmap(nameFontSize - 2, currentNextPrayerColor, context, font, ""))

            // Click Action
            WidgetRenderer.setClickAction(context, views, android.R.id.background, currentStyleId)

            // Countdown
            var diffH = 0; var diffM = 0
            // The target is today at the stored hour and minute with seconds zeroed, moved one day
            // forward if it is not after now. At 22:15 with fajr "05:10", the target is next
            // morning: 415 minutes, so diffH is 6 and diffM is 55. Division truncates, so 59.9
            // minutes left count as 59. A parse failure leaves both values at 0.
            if (nextTimeRaw != "--:--") {
                try {
                    val now = Calendar.getInstance(); val target = Calendar.getInstance()
                    val p = nextTimeRaw.split(":")
                    target.set(Calendar.HOUR_OF_DAY, p[0].toInt()); target.set(Calendar.MINUTE, p[1].toInt()); target.set(Calendar.SECOND, 0)
                    if (target.timeInMillis <= now.timeInMillis) target.add(Calendar.DAY_OF_YEAR, 1)
                    val diffMillis = target.timeInMillis - now.timeInMillis
                    val totalMin = (diffMillis / 60000).toInt()
                    diffH = totalMin / 60; diffM = totalMin % 60
                } catch (e: Exception) {}
            }

            if (showCountdown) {
                views.setViewVisibility(R.id.group_countdown, android.view.View.VISIBLE)
                
                // Zero hours and zero minutes select the last text. This is also the result when
                // no time is set or parsing failed. Otherwise hours, minutes or both are shown.
                val remainingText = when {
                    diffH > 0 && diffM > 0 -> "بعد $diffH س $diffM د"
                    diffH > 0 -> "بعد $diffH س"
                    diffM > 0 -> "بعد $diffM د"
                    else -> "بعد أقل من دقيقة"
                }
                
                views.setImageViewBitmap(R.id.countdown_value, createTextBitmap(countdownSize, countdownColor, context, font, formatTime(remainingText, currentNumberFormat)))
                views.setViewVisibility(R.id.countdown_value, android.view.View.VISIBLE)
                
                // The other countdown views in the layout are hidden, so only the single text
                // bitmap shows.
                views.setViewVisibility(R.id.diff_seconds_val, android.view.View.GONE)
                views.setViewVisibility(R.id.hijri_hour_1, android.view.View.GONE)
                views.setViewVisibility(R.id.hijri_hour_2, android.view.View.GONE)
                views.setViewVisibility(R.id.diff_hours_val, android.view.View.GONE)
                views.setViewVisibility(R.id.diff_minutes_val, android.view.View.GONE)
                views.setViewVisibility(R.id.coloned_digit, android.view.View.GONE)
            } else views.setViewVisibility(R.id.group_countdown, android.view.View.GONE)

            // RemoteViews setter calls are only recorded; this call sends them all to the host in
            // one update, so it must stay last.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun formatTime(text: String?, format: String): String {
            // A null text yields "--:--" without digit conversion.
            if (text == null) return "--:--"
            // Only the "arabic" format passes through formatArabicIndicDigits. Every other format returns
            // the text unchanged.
            return if (format == "arabic") text.formatArabicIndicDigits() else text
        }

        /**
         * Draws the text into an ARGB_8888 bitmap sized to the measured glyph bounds plus 30 px in
         * each dimension, so the result is never smaller than 30 by 30.
         */
        fun createTextBitmap(maxSizeSp: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap {
            // WidgetHelpers sets up the paint with the colour, a size in sp and the typeface.
            // Centre alignment then makes x the horizontal middle of the bitmap.
            val p = WidgetHelpers.createColorPaint(Paint.ANTI_ALIAS_FLAG, color)
            WidgetHelpers.applyTextStyle(context, TypedValue.COMPLEX_UNIT_SP, maxSizeSp, p, typeface)
            p.textAlign = Paint.Align.CENTER
            
            val b = Rect()
            p.getTextBounds(text, 0, text.length, b)
            val padding = 30 
            val width = b.width() + padding
            val height = b.height() + padding
            
            val img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(img)
            val x = width / 2f
            // b.bottom is how far the glyphs reach below the baseline, so this baseline puts the
            // lowest glyph pixel on the bottom edge. The vertical padding all ends up above the
            // text, and the horizontal padding is split around the centred text.
            val y = height - b.bottom.toFloat()
            
            c.drawText(text, x, y, p)
            return img
        }
    }
}
