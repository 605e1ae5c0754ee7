/*
 * Renders a home-screen prayer widget from values kept in the "HomeWidgetPreferences" shared
 * preferences. The system callbacks onUpdate and onReceive both lead to the companion's
 * updateWidget, which builds one RemoteViews per widget id and hands it to AppWidgetManager.
 * updateWidget reads a style name, then a second key stored under that name, and uses the two as
 * suffixes to look up colours, sizes, font, toggles and date formats. Text is drawn into bitmaps
 * with the chosen typeface by createTextBitmap, and localizeTime optionally converts digits. The
 * next prayer and the countdown come from zero-padded 24-hour "HH:mm" strings at render time, so
 * what is shown changes only when an update runs.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import android.util.TypedValue
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import math.MathUtils
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Locale

class PrayerWidgetNewProvider : AppWidgetProvider() {

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // Whatever WidgetUtils reports, scheduleAllUpdates is called once when the first instance
        // of this provider is placed.
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)){
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        var i = 0
        // Records each id in the "widget_types" preferences under this provider's name. The helper
        // gets the current index and a step of 1, and its return value becomes the next index, so
        // the loop ends only once that returned value reaches appWidgetIds.size. A new editor is
        // requested on every pass.
        while (i < appWidgetIds.size) i = WidgetHelpers.putIndexedStringAndAdvance("type_", appWidgetIds[i], context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit(), "PrayerWidgetNewProvider", i, 1)
        // None of the keys read in updateWidget include the widget id, so every instance of this
        // provider renders the same content.
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        for (appWidgetId in appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId, prefs)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // For ACTION_APPWIDGET_UPDATE the base class already dispatches to onUpdate for the ids in
        // the intent; the branch below then renders every id of this provider again.
        super.onReceive(context, intent)

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED -> {
                // Time, timezone and date changes move the next prayer, the countdown and both
                // dates, so all placed instances are re-rendered. With none placed,
                // getAppWidgetIds gives an empty array and the loop does nothing.
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, PrayerWidgetNewProvider::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

                for (appWidgetId in appWidgetIds) {
                    updateWidget(context, appWidgetManager, appWidgetId, widgetData)
                }
            }
        }
    }

    companion object {
        const val DEFAULT_ZERO = 0

        // تحويل الأرقام إلى الصيغة العربية عند اختيارها
        fun localizeTime(timeStr: String?, numberFormat: String): String {
            // A null time yields the placeholder whatever the format. Any numberFormat other than
            // exactly "arabic" returns the text untouched; only "arabic" passes it to
            // WidgetBitmaps.convertArabicDigits.
            if (timeStr == null) return "--:--"
            if (numberFormat != "arabic") return timeStr
            return WidgetBitmaps.convertArabicDigits(timeStr)
        }

        // رسم النص في صورة Bitmap
        fun createTextBitmap(
            size: Float, color: Int, context: Context, typeface: Typeface, text: String
        ): Bitmap {
            val paint = WidgetHelpers.createColorPaint(Paint.ANTI_ALIAS_FLAG, color)
            // The size is passed with the SP unit, so the same number can render at different
            // pixel sizes on different devices.
            WidgetHelpers.applyTextStyle(context, TypedValue.COMPLEX_UNIT_SP, size, paint, typeface)
            paint.textAlign = Paint.Align.CENTER
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            // The bitmap is the measured text bounds plus 30 px on each axis, e.g. text measuring
            // 120x40 gives a 150x70 bitmap. Empty text measures 0x0 and gives a blank 30x30
            // bitmap.
            val bmpWidth = bounds.width() + 30
            val bmpHeight = bounds.height() + 30
            val bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
            val canvas = WidgetHelpers.createCanvas(bitmap, "createBitmap(...)", bitmap)
            // Centre alignment makes x the horizontal midpoint. The baseline sits bounds.bottom
            // above the bottom edge, so descenders end exactly at the edge and all 30 px of extra
            // height lie above the glyphs.
            canvas.drawText(text, bmpWidth / 2f, bmpHeight - bounds.bottom.toFloat(), paint)
            return bitmap
        }

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, widgetData: SharedPreferences) {
            val views = RemoteViews(context.packageName, R.layout.prayer_widget_new_layout)
            WidgetStyler.applyTo(context, views)

            // جلب إعدادات الويدجت الخاصة 
            val widgetStyle = widgetData.getString("prayer_widgetStyle_new", "fff") ?: "fff"
            // Two-level lookup: widgetStyle suffixes the number-format, day and date keys, and the
            // value stored under prayer_widgetStyle_new_<widgetStyle> becomes styleKey, which
            // suffixes the colour, size, font, decor and countdown keys. With nothing stored, both
            // are "fff".
            val styleKey = widgetData.getString("prayer_widgetStyle_new_$widgetStyle", "fff") ?: "fff"

            // Read through all[] with toString so any stored type is accepted; a missing key means
            // "arabic".
            val numberFormat = widgetData.all["prayer_numberFormat_new_$widgetStyle"]?.toString() ?: "arabic"
            val use12h = widgetData.getBoolean("global_use12h", true)

            // The offset may have been stored as Long, Int, Double or text. Each becomes a day
            // count; a Double is truncated (1.9 gives 1), and unparsable text or any other type
            // gives 0.
            val hijriOffset: Int = when (val rawOffset = widgetData.all["hijriOffset"]) {
                is Long -> rawOffset.toInt()
                is Int -> rawOffset
                is Double -> rawOffset.toInt()
                is String -> rawOffset.toIntOrNull() ?: 0
                else -> 0
            }

            val showDayName = widgetData.getBoolean("prayer_showDayName_new_$widgetStyle", true)
            val dayStyle = widgetData.getString("prayer_dayStyle_new_$widgetStyle", "style_a") ?: "style_a"
            // Only a stored number is accepted; the string "1" falls back to 0. This offset moves
            // the day name and the Gregorian date, while the Hijri date uses hijriOffset instead.
            val dateOffsetInt = (widgetData.all["prayer_dayOffset_new_$widgetStyle"] as? Number)?.toInt() ?: 0
            val showHijri = widgetData.getBoolean("prayer_showHijriDate_new_$widgetStyle", true)
            val showGreg = widgetData.getBoolean("prayer_showGregorianDate_new_$widgetStyle", true)
            val hijriFormat = widgetData.getString("prayer_hijriFormat_new_$widgetStyle", "yyyy/MM/dd") ?: "yyyy/MM/dd"
            val gregFormat = widgetData.getString("prayer_gregorianFormat_new_$widgetStyle", "dd/MM/yyyy") ?: "dd/MM/yyyy"

            // جلب التخصيص
            val dateTextColor = WidgetBitmaps.decodeHexOrDefault(Color.WHITE, widgetData.getString("prayer_textColor_new_$styleKey", null))
            val widgetDecorColor = WidgetBitmaps.decodeHexOrDefault(Color.WHITE, widgetData.getString("prayer_decorColor_new_$styleKey", null))
            val widgetBackgroundColor = WidgetBitmaps.decodeHexOrDefault(-0xb0c6dc, widgetData.getString("prayer_finalWidgetColor_new_$styleKey", null))
            val highlightColor = WidgetBitmaps.decodeHexOrDefault(-0x3ef9, widgetData.getString("prayer_nextPrayerColor_new_$styleKey", null))
            val isHighlightEnabled = widgetData.getBoolean("prayer_highlightNextPrayer_new_$styleKey", true)

            // Both opacities are clamped to 0..1 and later multiplied by 255 for setImageAlpha,
            // e.g. 0.5 gives an alpha of 127.
            val bgOpacity = MathUtils.clamp(WidgetBitmaps.numberToFloat(widgetData.all["prayer_backgroundOpacity_new_$styleKey"], 0f), 0f, 1f)
            val decorOpacity = MathUtils.clamp(WidgetBitmaps.numberToFloat(widgetData.all["prayer_decorOpacity_new_$styleKey"], 0f), 0f, 1f)
            val widgetRadius = MathUtils.clamp(WidgetBitmaps.numberToFloat(widgetData.all["prayer_widgetRadius_new_$styleKey"], 20f), 5f, 105f)
            val rawPrayerSize = WidgetBitmaps.numberToFloat(widgetData.all["prayer_nameFontSize_new_$styleKey"], 25f)
            val rawTimeSize = WidgetBitmaps.numberToFloat(widgetData.all["prayer_timeFontSize_new_$styleKey"], 20f)

            // The radius, clamped to 5..105, only selects one of five pre-rounded drawables; e.g.
            // 30 falls in (25, 45] and picks bg_round_2 here and bg_decor_2 below, so both layers
            // keep the same corner shape.
            val bgResId = when {
                widgetRadius <= 10f -> R.drawable.bg_round_0
                widgetRadius <= 25f -> R.drawable.bg_round_1
                widgetRadius <= 45f -> R.drawable.bg_round_2
                widgetRadius <= 75f -> R.drawable.bg_round_3
                else -> R.drawable.bg_round_4
            }

            val decorResId = when {
                widgetRadius <= 10f -> R.drawable.bg_decor_0
                widgetRadius <= 25f -> R.drawable.bg_decor_1
                widgetRadius <= 45f -> R.drawable.bg_decor_2
                widgetRadius <= 75f -> R.drawable.bg_decor_3
                else -> R.drawable.bg_decor_4
            }

            // Both dates are drawn 4 units below the name size, the name at +2 and the empty label
            // at -2; a name size of 25 gives 21, 27 and 23.
            val datePrayerSize = rawPrayerSize - 4
            val isCountdownEnabled = widgetData.getBoolean("prayer_showCountdown_new_$styleKey", true)
            val countdownColor = WidgetBitmaps.decodeHexOrDefault(Color.WHITE, widgetData.getString("prayer_countdownColor_new_$styleKey", null))
            val countdownTextSize = WidgetBitmaps.numberToFloat(widgetData.all["prayer_countdownSize_new_$styleKey"], 24f)
            widgetData.getString("prayer_countdownTitle_new_$styleKey", "متبقي :")

            // Clipping to the outline is requested only on API 31 and newer and is skipped on
            // older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setBoolean(R.id.prayer_new_bg_bitmap_image, "setClipToOutline", true)
            views.setImageViewResource(R.id.prayer_new_bg_bitmap_image, bgResId)
            // The background colour reaches the view as a colour filter over the chosen drawable,
            // and the opacity as image alpha.
            views.setInt(R.id.prayer_new_bg_bitmap_image, "setColorFilter", widgetBackgroundColor)
            views.setInt(R.id.prayer_new_bg_bitmap_image, "setImageAlpha", (bgOpacity * 255).toInt())

            // ==========================================
            // 🔥 الزخارف الديناميكية (Decor Logic)
            // ==========================================
            val decorImageName = widgetData.getString("prayer_decorImage_new_$styleKey", "decor_1") ?: "decor_1"
            // The decor image is resolved by name at run time, so any drawable name stored in
            // preferences can be used. An unknown name resolves to 0 and hides the overlay. An
            // empty name changes nothing here, so the overlay keeps whatever visibility the layout
            // gives it.
            if (decorImageName.isNotEmpty()) {
                val resId = context.resources.getIdentifier(decorImageName, "drawable", context.packageName)
                if (resId != 0) {
                    views.setViewVisibility(R.id.prayer_new_overlay_bitmap_image, View.VISIBLE)
                    views.setImageViewResource(R.id.prayer_new_overlay_bitmap_image, resId)
                    // The radius-matched decor drawable becomes the overlay's background, while
                    // the named image is its foreground; the colour filter and alpha that follow
                    // act on the image.
                    views.setInt(R.id.prayer_new_overlay_bitmap_image, "setBackgroundResource", decorResId)
                    views.setInt(R.id.prayer_new_overlay_bitmap_image, "setColorFilter", widgetDecorColor)
                    views.setInt(R.id.prayer_new_overlay_bitmap_image, "setImageAlpha", (decorOpacity * 255).toInt())
                } else {
                    views.setViewVisibility(R.id.prayer_new_overlay_bitmap_image, View.GONE)
                }
            }

            // حساب الصلاة القادمة
            val fajr = widgetData.getString("fajr_raw", "--:--") ?: "--:--"
            val dhuhr = widgetData.getString("dhuhr_raw", "--:--") ?: "--:--"
            val asr = widgetData.getString("asr_raw", "--:--") ?: "--:--"
            val maghrib = widgetData.getString("maghrib_raw", "--:--") ?: "--:--"
            val isha = widgetData.getString("isha_raw", "--:--") ?: "--:--"

            val currentCal = Calendar.getInstance()
            // Locale.US keeps ASCII digits and zero padding, which the string comparison with the
            // stored times depends on.
            val currentTime = String.format(Locale.US, "%02d:%02d", currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE))

            val prayersList = listOf(Pair("fajr", fajr), Pair("dhuhr", dhuhr), Pair("asr", asr), Pair("maghrib", maghrib), Pair("isha", isha))
            // Picks the first set time later than now by plain string comparison. This only orders
            // correctly because both sides are zero-padded 24-hour "HH:mm". If every set time has
            // passed, the first set time (tomorrow's) is used. If none is set, the last entry
            // (isha) is used, and its time is "--:--".
            val (nextPrayerKey, nextPrayerTime) = prayersList.firstOrNull { it.second != "--:--" && it.second > currentTime } ?: prayersList.firstOrNull { it.second != "--:--" } ?: prayersList.last()

            // تطبيق الخط المختار
            val fontFamily = widgetData.getString("prayer_font_new_$styleKey", "Lyon") ?: "Lyon"
            // The typeface is resolved once and used for every text bitmap below.
            val uniTypeface = FontRegistry.getTypeface(context, fontFamily)

            // 1. رسم اليوم (Day Name Image)
            val targetDate = Calendar.getInstance()
            // Adding through DAY_OF_YEAR rolls over into the next month and year, e.g. +1 on the
            // last day of a year gives the first day of the next.
            targetDate.add(Calendar.DAY_OF_YEAR, dateOffsetInt)

            if (showDayName) {
                views.setViewVisibility(R.id.day_text_container, View.VISIBLE)

                val dayOfWeek = targetDate.get(Calendar.DAY_OF_WEEK)
                // dayStyle picks one of several sets of pre-drawn day-name images, and keys must
                // match exactly ("syle4" included). Any unrecognised value uses the name_day_*
                // set. DAY_OF_WEEK is always 1..7, so the inner else branches are not reached.
                val resId = when(dayStyle) {
                    "style_a" -> when(dayOfWeek) {
                        Calendar.SUNDAY -> R.drawable.name_day_sunday_stylea
                        Calendar.MONDAY -> R.drawable.name_day_monday_stylea
                        Calendar.TUESDAY -> R.drawable.name_day_tuesday_stylea
                        Calendar.WEDNESDAY -> R.drawable.name_day_wednesday_stylea
                        Calendar.THURSDAY -> R.drawable.name_day_thursday_stylea
                        Calendar.FRIDAY -> R.drawable.name_day_friday_stylea
                        Calendar.SATURDAY -> R.drawable.name_day_saturday_stylea
                        else -> R.drawable.name_day_sunday_stylea
                    }
                    "syle4" -> when(dayOfWeek) {
                        Calendar.SUNDAY -> R.drawable.abdo_sunday
                        Calendar.MONDAY -> R.drawable.abdo_monday
                        Calendar.TUESDAY -> R.drawable.abdo_tuesday
                        Calendar.WEDNESDAY -> R.drawable.abdo_wednesday
                        Calendar.THURSDAY -> R.drawable.abdo_thursday
                        Calendar.FRIDAY -> R.drawable.abdo_friday
                        Calendar.SATURDAY -> R.drawable.abdo_saturday
                        else -> R.drawable.abdo_sunday
                    }
                    "styleone" -> when(dayOfWeek) {
                        Calendar.SUNDAY -> R.drawable.sunday_styleone
                        Calendar.MONDAY -> R.drawable.monday_styleone
                        Calendar.TUESDAY -> R.drawable.tuesday_styleone
                        Calendar.WEDNESDAY -> R.drawable.wednesday_styleone
                        Calendar.THURSDAY -> R.drawable.thursday_styleone
                        Calendar.FRIDAY -> R.drawable.friday_styleone
                        Calendar.SATURDAY -> R.drawable.saturday_styleone
                        else -> R.drawable.sunday_styleone
                    }
                    "white" -> when(dayOfWeek) {
                        Calendar.SUNDAY -> R.drawable.white_sunday
                        Calendar.MONDAY -> R.drawable.white_monday
                        Calendar.TUESDAY -> R.drawable.white_tuesday
                        Calendar.WEDNESDAY -> R.drawable.white_wednesday
                        Calendar.THURSDAY -> R.drawable.white_thursday
                        Calendar.FRIDAY -> R.drawable.white_friday
                        Calendar.SATURDAY -> R.drawable.white_saturday
                        else -> R.drawable.white_sunday
                    }
                    "fff" -> when(dayOfWeek) {
                        Calendar.SUNDAY -> R.drawable.one_sunday_name_day
                        Calendar.MONDAY -> R.drawable.one_monday_name_day
                        Calendar.TUESDAY -> R.drawable.one_tuesday_name_day
                        Calendar.WEDNESDAY -> R.drawable.one_wednesday_name_day
                        Calendar.THURSDAY -> R.drawable.one_thursday_name_day
                        Calendar.FRIDAY -> R.drawable.one_friday_name_day
                        Calendar.SATURDAY -> R.drawable.one_saturday_name_day
                        else -> R.drawable.one_sunday_name_day
                    }
                    else -> when(dayOfWeek) {
                        Calendar.SUNDAY -> R.drawable.name_day_sunday
                        Calendar.MONDAY -> R.drawable.name_day_monday
                        Calendar.TUESDAY -> R.drawable.name_day_tuesday
                        Calendar.WEDNESDAY -> R.drawable.name_day_wednesday
                        Calendar.THURSDAY -> R.drawable.name_day_thursday
                        Calendar.FRIDAY -> R.drawable.name_day_friday
                        Calendar.SATURDAY -> R.drawable.name_day_saturday
                        else -> R.drawable.name_day_sunday
                    }
                }
                views.setImageViewResource(R.id.day_text_bitmap, resId)
                // The day name is a static drawable tinted with the date text colour, so the font
                // and size settings do not affect it.
                views.setInt(R.id.day_text_bitmap, "setColorFilter", dateTextColor)
            } else {
                views.setViewVisibility(R.id.day_text_container, View.GONE)
            }

            // 2. رسم التاريخ الميلادي Bitmap
            if (showGreg) {
                views.setViewVisibility(R.id.date_gregorian_container, View.VISIBLE)
                val y = targetDate.get(Calendar.YEAR)
                // Calendar months are 0-based, hence +1 for display and -1 when indexing the month
                // names.
                val m = targetDate.get(Calendar.MONTH) + 1
                val d = targetDate.get(Calendar.DAY_OF_MONTH)

                val monthNames = arrayOf("يناير", "فبراير", "مـــارس", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر")
                val mNameS = monthNames[m - 1]

                var f = gregFormat
                // The two branches differ only in replacing month names. Longer tokens go first so
                // "yyyy" is not consumed as two "yy" and "MMMM" not as "MM" twice; formatPadded
                // gets the value, width and token for the padded forms. For day 5 and month 3,
                // "d/M" becomes "5/3".
                if (f.contains("MMMM") || f.contains("MMM")) {
                    f = WidgetHelpers.formatPadded(f, y, 4, "yyyy").replace("yy", (y % 100).toString().padStart(2, '0'))
                    f = f.replace("MMMM", mNameS).replace("MMM", mNameS)
                    f = WidgetHelpers.formatPadded(f, m, 2, "MM").replace("M", m.toString())
                    f = WidgetHelpers.formatPadded(f, d, 2, "dd").replace("d", d.toString())
                } else {
                    f = WidgetHelpers.formatPadded(f, y, 4, "yyyy").replace("yy", (y % 100).toString().padStart(2, '0'))
                    f = WidgetHelpers.formatPadded(f, m, 2, "MM").replace("M", m.toString())
                    f = WidgetHelpers.formatPadded(f, d, 2, "dd").replace("d", d.toString())
                }

                // The suffix is added before localization, so the whole string goes through the
                // same digit conversion.
                val groReportStr = localizeTime("$f مـ", numberFormat)
                views.setImageViewBitmap(R.id.date_gregorian_text_bitmap, createTextBitmap(datePrayerSize, dateTextColor, context, uniTypeface, groReportStr))
            } else {
                views.setViewVisibility(R.id.date_gregorian_container, View.GONE)
            }

            // 3. رسم التاريخ الهجري Bitmap
            if (showHijri) {
                views.setViewVisibility(R.id.date_hijri_container, View.VISIBLE)
                val hijriText = try {
                    // HijrahDate.now reads the system clock in the default zone, and the offset
                    // moves it by whole days, crossing month ends as needed. Any exception while
                    // building the text shows a fixed placeholder date in the chosen digit style.
                    val hijriDate = HijrahDate.now().plus(hijriOffset.toLong(), ChronoUnit.DAYS)

                    val hYear = hijriDate.get(ChronoField.YEAR)
                    val hMonthValue = hijriDate.get(ChronoField.MONTH_OF_YEAR)
                    val hDay = hijriDate.get(ChronoField.DAY_OF_MONTH)

                    val hMonthNames = arrayOf("محرم", "صفر", "ربيع الأول", "ربيع الثاني", "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضـــان", "شوال", "ذو القعدة", "ذو الحجة")
                    // MONTH_OF_YEAR is 1..12 for this calendar, so subtracting 1 indexes the 12
                    // names.
                    val hMonthNameS = hMonthNames[hMonthValue - 1]

                    var fh = hijriFormat
                    // Same token order as the Gregorian path, done with plain replace calls and
                    // explicit padding.
                    fh = fh.replace("yyyy", hYear.toString().padStart(4, '0')).replace("yy", (hYear % 100).toString().padStart(2, '0'))
                    fh = fh.replace("MMMM", hMonthNameS).replace("MMM", hMonthNameS)
                    fh = fh.replace("MM", hMonthValue.toString().padStart(2, '0')).replace("M", hMonthValue.toString())
                    fh = fh.replace("dd", hDay.toString().padStart(2, '0')).replace("d", hDay.toString())

                    // Digits are converted directly here, not through localizeTime, and the suffix
                    // is added after conversion.
                    val reportStr = if (numberFormat == "arabic") WidgetBitmaps.convertArabicDigits(fh) else fh
                    "$reportStr هـ"
                } catch (e: Exception) {
                    if (numberFormat == "arabic") "١٤٤٥/٠١/٠١ هـ" else "1445/01/01 هـ"
                }
                views.setImageViewBitmap(R.id.date_hijri_text_bitmap, createTextBitmap(datePrayerSize, dateTextColor, context, uniTypeface, hijriText))
            } else {
                views.setViewVisibility(R.id.date_hijri_container, View.GONE)
            }

            // 4. رسم النصوص (الأسماء والأوقات)
            val arabicPrayerName = when (nextPrayerKey) {
                "fajr" -> "صلاة الفجر"
                "dhuhr" -> "صلاة الظهر"
                "asr" -> "صلاة العصر"
                "maghrib" -> "صلاة المغرب"
                "isha" -> "صلاة العشاء"
                else -> "--"
            }

            // Name and time share one colour rule: the highlight colour when highlighting is on,
            // otherwise the date text colour.
            val targetNameColor = if (isHighlightEnabled) highlightColor else dateTextColor
            views.setImageViewBitmap(R.id.next_prayer_date_image, createTextBitmap(rawPrayerSize + 2f, targetNameColor, context, uniTypeface, arabicPrayerName))

            val targetTimeColor = if (isHighlightEnabled) highlightColor else dateTextColor
            val formattedTime = if (nextPrayerTime.isNotEmpty() && nextPrayerTime != "--:--") {
                // 12-hour conversion: "13:05" gives 13 % 12 = 1, shown as "1:05" with the marker
                // for hours of 12 and above; "00:30" gives 0, shown as 12 with the other marker. A
                // string that fails to parse is shown unchanged.
                if (use12h) {
                    try {
                        val parts = nextPrayerTime.split(":")
                        val hour = parts[0].toInt()
                        val minute = parts[1]
                        val ampm = if (hour >= 12) "م" else "ص"
                        val hr12 = hour % 12
                        val displayHour = if (hr12 == 0) 12 else hr12
                        "$displayHour:$minute $ampm"
                    } catch (e: Exception) { nextPrayerTime }
                } else { nextPrayerTime }
            } else { "--:--" }

            val finalTimeStr = localizeTime(formattedTime, numberFormat)
            views.setImageViewBitmap(R.id.next_prayer_time_image, createTextBitmap(rawTimeSize, targetTimeColor, context, uniTypeface, finalTimeStr))
            // The label is drawn from empty text, so it receives the blank 30x30 bitmap.
            views.setImageViewBitmap(R.id.next_prayer_label_image, createTextBitmap(rawPrayerSize - 2f, targetTimeColor, context, uniTypeface, ""))

            WidgetRenderer.setClickAction(context, views, android.R.id.background, widgetStyle)

            // حساب العداد الرقمي
            var diffHours = 0
            var diffMins = 0
            // The countdown is skipped for an unset prayer, leaving 0 hours and 0 minutes.
            if (nextPrayerTime != "--:--") {
                try {
                    val calNow = Calendar.getInstance()
                    val calTarget = Calendar.getInstance()
                    val pParts = nextPrayerTime.split(":")
                    calTarget.set(Calendar.HOUR_OF_DAY, pParts[0].toInt())
                    calTarget.set(Calendar.MINUTE, pParts[1].toInt())
                    calTarget.set(Calendar.SECOND, 0)
                    // A time of day at or before now is moved to tomorrow, matching the fallback
                    // to the first set prayer when every time has passed.
                    if (calTarget.timeInMillis <= calNow.timeInMillis) calTarget.add(Calendar.DAY_OF_YEAR, 1)

                    val diffInMillis = calTarget.timeInMillis - calNow.timeInMillis
                    // Integer division truncates, e.g. 2 h 59 min 40 s left gives 179 minutes, so
                    // 2 hours and 59 minutes. A parse failure leaves both values at 0.
                    val totalMins = (diffInMillis / 60000).toInt()
                    diffHours = totalMins / 60
                    diffMins = totalMins % 60
                } catch (e: Exception) {}
            }

            // 5. رسم العداد و عناصر الشريط (Bitmap Text)
            if (isCountdownEnabled) {
                // إلغاء إخفاء الصندوق (ليظهر العد التنازلي)
                views.setViewVisibility(R.id.digital_countdown_box, View.VISIBLE)

                // 90 minutes gives 1 and 30 and the first branch; exactly 120 gives 2 and 0 and
                // the hours-only text; 0 total minutes, as with an unset prayer, gives the
                // under-a-minute text.
                val cdHeader = when {
                    diffHours > 0 && diffMins > 0 -> "بعد $diffHours س $diffMins د"
                    diffHours > 0 -> "بعد $diffHours س"
                    diffMins > 0 -> "بعد $diffMins د"
                    else -> "بعد أقل من دقيقة"
                }
                // The countdown text goes through localizeTime, so its digits follow numberFormat
                // like the other texts.
                views.setImageViewBitmap(R.id.digital_countdown_hours_center_bitmap, createTextBitmap(countdownTextSize, countdownColor, context, uniTypeface, localizeTime(cdHeader, numberFormat)))
                views.setViewVisibility(R.id.digital_countdown_hours_center_bitmap, View.VISIBLE)

                // إخفاء العناصر الداخلية
                views.setViewVisibility(R.id.countdown_title_bitmap, View.GONE)
                views.setViewVisibility(R.id.digital_countdown_circle_painter, View.GONE)
                views.setViewVisibility(R.id.digital_countdown_digital_hours, View.GONE)
                views.setViewVisibility(R.id.digital_countdown_digital_mins, View.GONE)

                // إلغاء عرض أسماء الساعات والدقائق
                views.setViewVisibility(R.id.hours_label_bitmap, View.GONE)
                views.setViewVisibility(R.id.mins_label_bitmap, View.GONE)

            } else {
                views.setViewVisibility(R.id.digital_countdown_box, View.GONE)
            }

            // Sends the complete view set for this id, replacing what it showed before.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
