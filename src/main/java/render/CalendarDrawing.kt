/*
 * Draws three widgets as single bitmaps: the Hijri day-month panels, the Hijri month tile and the
 * unified prayer widget. The two large drawers follow one path. They make an ARGB bitmap, paint
 * the styled background with CalendarPaint.drawBackground, cut the inner area into RectF boxes,
 * and fill each box. Pictures go through imageOrText and text goes through textPaint,
 * CalendarPaint.fitTextSize and CalendarPaint.drawCenteredText. The month tile is handed whole to
 * CalendarPaint.monthTile. The unified widget also parses and formats prayer times with minutesOf
 * and clockText and draws its weather with drawWeatherGlyph.
 */
package render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import app.calendar.DateFormatter
import app.widget.render.CalendarPaint
import app.widget.render.GlassConfig
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.util.Calendar
import kotlin.math.min

// The whole-widget bitmaps of the Hijri day-month, Hijri month-name and unified widgets.

private val dayImageNames = listOf("day_sun", "day_mon", "day_tue", "day_wed", "day_thu", "day_fri", "day_sat")
/**
 * Parallel to dayImageNames, Sunday first. Both lists are indexed by Calendar.DAY_OF_WEEK - 1,
 * which runs 0..6.
 */
private val arabicDayNames = listOf("الأحد", "الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت")

/** Today's Hijri date moved by [offsetDays]. */
private fun hijriToday(offsetDays: Int): HijrahDate = HijrahDate.from(LocalDate.now().plusDays(offsetDays.toLong()))

/** Draws drawable [name] fitted in [dst], or [fallback] as text in the same colour when the app has no such drawable. */
private fun imageOrText(canvas: Canvas, context: Context, name: String, fallback: String, dst: RectF, color: Int, alpha: Float, typeface: Typeface?) {
    // When CalendarPaint.drawImage reports that it drew the picture, the method returns here and
    // the text fallback is never drawn.
    if (CalendarPaint.drawImage(canvas, context, CalendarPaint.drawableId(context, name), dst, color, alpha)) return
    // The fallback alpha is the colour's own alpha scaled by [alpha]. For example, a colour with
    // alpha 128 and alpha 0.5 passes about 0.25.
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = CalendarPaint.withAlpha(color, alpha * Color.alpha(color) / 255f); this.typeface = typeface }
    // The fallback text starts from half the box height and is bounded by the box width.
    CalendarPaint.fitTextSize(p, fallback, dst.height() * 0.5f, dst.width())
    CalendarPaint.drawCenteredText(canvas, fallback, dst.centerX(), dst.centerY(), p)
}

private fun textPaint(context: Context, color: Int, sizeSp: Float, typeface: Typeface?) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    this.typeface = typeface
    // The size given in sp is converted by CalendarPaint.sp and floored at 1 px, so a zero or
    // negative setting still yields a usable paint.
    textSize = CalendarPaint.sp(context, sizeSp).coerceAtLeast(1f)
}

/**
 * The Hijri day-month widget as one bitmap, in three panels: on the left today's weekday picture
 * (day_sun..day_sat) over the Gregorian day number, in the middle the Hijri day, the year line and
 * the days left in the Hijri month ("[remPrefix] N [remSuffix]", or [remainingText] when set), on
 * the right the Hijri month picture (month1..month12) over the Hijri year. Panels are split by a
 * "line", "dashed" or no ("none") divider; each side panel takes [splitRatio] of the inner width.
 */
fun drawCalendarWidget(
    context: Context, width: Int, height: Int, fontPreference: Typeface?, numberFormat: String, cornerRadius: Float,
    padding: Float, dividerStyle: String, splitRatio: Float, bgColor: Int, bgAlpha: Float, gradDark: Float, gradAngle: String,
    leftImgSize: Float, leftImgColor: Int, leftImgAlpha: Float, showLeftNum: Boolean, leftNumSize: Float, leftNumColor: Int,
    leftBgColor: Int, hijriDay: String, hijriYear: String, remainingText: String, showRem: Boolean, remPrefix: String,
    remSuffix: String, centerHijriSizeRatio: Float, centerRemSizeRatio: Float, centerDaysSizeRatio: Float, centerHijriColor: Int,
    centerLabelColor: Int, centerRemColor: Int, centerCircle: Boolean, centerCircleColor: Int, rightImgSize: Float,
    rightImgColor: Int, rightImgAlpha: Float, showYear: Boolean, rightYearSize: Float, rightYearColor: Int, rightBgColor: Int,
    hijriOffset: Int, enableGlass: Boolean, glassConfig: GlassConfig?
): Bitmap {
    // Bitmap.createBitmap throws on a zero size, so both sides are floored at 1 px.
    val w = width.coerceAtLeast(1)
    val h = height.coerceAtLeast(1)
    val density = context.resources.displayMetrics.density
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // The background goes down first; the panels, pictures and text are drawn over it.
    CalendarPaint.drawBackground(canvas, context, w, h, bgColor, bgAlpha, gradDark, gradAngle, cornerRadius, enableGlass, glassConfig)

    // Padding is in dp and is capped at a quarter of the shorter side, so the inner box keeps at
    // least half of each side. For example, 200x100 px at density 2 with padding 20 gives 40,
    // capped to 25, which leaves an inner box of 150x50.
    val pad = (padding * density).coerceIn(0f, min(w, h) / 4f)
    val inner = RectF(pad, pad, w - pad, h - pad)
    // The ratio is held to 0.1..0.45, so the two side panels together take at most 90% and the
    // centre keeps at least 10%. For example, an inner width of 150 with ratio 0.3 gives sides of
    // 45 and a centre of 60.
    val sideW = inner.width() * splitRatio.coerceIn(0.1f, 0.45f)
    val left = RectF(inner.left, inner.top, inner.left + sideW, inner.bottom)
    val right = RectF(inner.right - sideW, inner.top, inner.right, inner.bottom)
    val center = RectF(left.right, inner.top, right.left, inner.bottom)
    // Panel corners use half the widget radius in px, and never more than half a side panel's
    // width.
    val panelR = (cornerRadius * density / 2f).coerceAtMost(sideW / 2f)
    // A fully transparent panel colour skips the fill entirely.
    if (Color.alpha(leftBgColor) > 0) canvas.drawRoundRect(left, panelR, panelR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = leftBgColor })
    if (Color.alpha(rightBgColor) > 0) canvas.drawRoundRect(right, panelR, panelR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = rightBgColor })

    // Only the Hijri values carry the user's offset. The weekday and Gregorian day below come from
    // Calendar without it.
    val today = hijriToday(hijriOffset)
    val cal = Calendar.getInstance()
    val month = today.get(ChronoField.MONTH_OF_YEAR)
    val year = today.get(ChronoField.YEAR)

    // Left: weekday picture and the Gregorian day number.
    val numH = if (showLeftNum) left.height() * 0.28f else 0f
    // The picture box is the panel minus the bottom 28% kept for the day number; that strip is
    // zero when the number is hidden.
    val leftImg = RectF(left.left, left.top, left.right, left.bottom - numH)
    // The picture is a square sized from the box's shorter side times leftImgSize, held to 0.1..1,
    // and centred in the box.
    val leftSide = min(leftImg.width(), leftImg.height()) * leftImgSize.coerceIn(0.1f, 1f)
    // DAY_OF_WEEK runs Sunday=1..Saturday=7, so subtracting 1 gives the list index; Wednesday
    // gives 3, "day_wed".
    val dow = cal.get(Calendar.DAY_OF_WEEK) - 1
    imageOrText(canvas, context, dayImageNames[dow], arabicDayNames[dow],
        RectF(leftImg.centerX() - leftSide / 2, leftImg.centerY() - leftSide / 2, leftImg.centerX() + leftSide / 2, leftImg.centerY() + leftSide / 2),
        leftImgColor, leftImgAlpha, fontPreference)
    if (showLeftNum) {
        val p = textPaint(context, leftNumColor, leftNumSize, fontPreference)
        // The number is localized first, so the fitting below measures the digits that will
        // actually be drawn.
        val text = CalendarPaint.localize(cal.get(Calendar.DAY_OF_MONTH).toString(), numberFormat)
        CalendarPaint.fitTextSize(p, text, p.textSize, left.width())
        // The number is centred in the reserved strip, half its height above the panel bottom.
        CalendarPaint.drawCenteredText(canvas, text, left.centerX(), left.bottom - numH / 2f, p)
    }

    // Right: Hijri month picture and the Hijri year.
    val yearH = if (showYear) right.height() * 0.28f else 0f
    val rightImg = RectF(right.left, right.top, right.right, right.bottom - yearH)
    val rightSide = min(rightImg.width(), rightImg.height()) * rightImgSize.coerceIn(0.1f, 1f)
    // The Hijri month 1..12 picks drawable month1..month12. The fallback name is blank if
    // hijriMonths has no such entry.
    imageOrText(canvas, context, "month$month", DateFormatter.hijriMonths.getOrElse(month - 1) { "" },
        RectF(rightImg.centerX() - rightSide / 2, rightImg.centerY() - rightSide / 2, rightImg.centerX() + rightSide / 2, rightImg.centerY() + rightSide / 2),
        rightImgColor, rightImgAlpha, fontPreference)
    if (showYear) {
        val p = textPaint(context, rightYearColor, rightYearSize, fontPreference)
        val text = CalendarPaint.localize(year.toString(), numberFormat)
        CalendarPaint.fitTextSize(p, text, p.textSize, right.width())
        CalendarPaint.drawCenteredText(canvas, text, right.centerX(), right.bottom - yearH / 2f, p)
    }

    // Centre: optional circle, the Hijri day, the year line and the days left.
    if (centerCircle) {
        // The circle takes 92% of half the centre's shorter side, leaving a margin inside the
        // panel.
        val radius = min(center.width(), center.height()) / 2f * 0.92f
        canvas.drawCircle(center.centerX(), center.centerY(), radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = centerCircleColor })
    }
    // A non-empty remainingText overrides the computed count. With neither that text nor showRem,
    // the third line is empty.
    val remText = when {
        remainingText.isNotEmpty() -> remainingText
        showRem -> {
            // For example, day 12 of a 30-day month gives 18, and the month's last day gives 0.
            val daysLeft = today.lengthOfMonth() - today.get(ChronoField.DAY_OF_MONTH)
            "$remPrefix ${CalendarPaint.localize(daysLeft.toString(), numberFormat)} $remSuffix"
        }
        else -> ""
    }
    val dayPaint = textPaint(context, centerHijriColor, centerHijriSizeRatio, fontPreference)
    val yearPaint = textPaint(context, centerLabelColor, centerRemSizeRatio, fontPreference)
    val remPaint = textPaint(context, centerRemColor, centerDaysSizeRatio, fontPreference)
    val maxW = center.width() * 0.9f
    // The Hijri day is also capped at half the centre height so it cannot crowd the other two
    // lines.
    CalendarPaint.fitTextSize(dayPaint, hijriDay, min(dayPaint.textSize, center.height() * 0.5f), maxW)
    CalendarPaint.fitTextSize(yearPaint, hijriYear, yearPaint.textSize, maxW)
    CalendarPaint.fitTextSize(remPaint, remText, remPaint.textSize, maxW)
    // Empty lines are dropped here so they take no room in the vertical stack.
    val lines = listOf(hijriDay to dayPaint, hijriYear to yearPaint, remText to remPaint).filter { it.first.isNotEmpty() }
    val gap = 2f * density
    // The stack height is each line's spacing plus a gap, minus the gap after the last line. For
    // example, spacings 40 and 20 with a 4 px gap give 44 + 24 - 4 = 64.
    val total = lines.sumOf { (it.second.fontSpacing + gap).toDouble() }.toFloat() - gap
    // The stack starts half its height above the centre, so the block is vertically centred.
    var y = center.centerY() - total / 2f
    for ((text, p) in lines) {
        // Each line is centred on the middle of its own slot, then y moves down by its spacing and
        // the gap.
        CalendarPaint.drawCenteredText(canvas, text, center.centerX(), y + p.fontSpacing / 2f, p)
        y += p.fontSpacing + gap
    }

    // Dividers between the panels.
    if (dividerStyle != "none") {
        val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(70, 255, 255, 255)
            strokeWidth = density
            style = Paint.Style.STROKE
            // "dots" gets the same dash as "dashed". Any other value except "none" draws a solid
            // line.
            if (dividerStyle == "dashed" || dividerStyle == "dots") pathEffect = DashPathEffect(floatArrayOf(4f * density, 4f * density), 0f)
        }
        // The dividers span the middle 70% of the inner height.
        val top = inner.top + inner.height() * 0.15f
        val bottom = inner.bottom - inner.height() * 0.15f
        // One divider is drawn on each boundary between a side panel and the centre.
        for (x in floatArrayOf(left.right, right.left)) canvas.drawPath(Path().apply { moveTo(x, top); lineTo(x, bottom) }, dp)
    }
    return bmp
}

/**
 * The Hijri month tile of HijriMonthNameWidgetProvider: the picture of Hijri [month] in
 * [designSet] ("1": brandmonth_1.., "2": month1..) with the Hijri [day] number, on the styled
 * background; the month name is written instead when the picture is missing.
 */
fun drawNumberWidget(context: Context, width: Int, height: Int, month: Int, day: Int, designSet: String, typeface: Typeface?,
                     numberFormat: String, numPos: String, numSize: Float, numColor: Int, numAlpha: Float, numBehind: Boolean,
                     imgAlpha: Float, imgColor: Int, imgSizePct: Float, imgOffsetX: Float, bgColor: Int, bgAlpha: Float,
                     gradFactor: Float, gradAngle: String, radius: Float, showShadow: Boolean, shadowColor: Int, shadowBlur: Float,
                     enableGlass: Boolean, glassConfig: GlassConfig?): Bitmap {
    // Only designSet "2" uses the month1.. pictures; every other value uses brandmonth_1...
    val prefix = if (designSet == "2") "month" else "brandmonth_"
    return CalendarPaint.monthTile(context, width, height, CalendarPaint.drawableId(context, "$prefix$month"),
        DateFormatter.hijriMonths.getOrElse(month - 1) { "" }, CalendarPaint.localize(day.toString(), numberFormat), typeface,
        numPos, numSize, numColor, numAlpha, numBehind, imgAlpha, imgColor, imgSizePct, imgOffsetX, bgColor, bgAlpha,
        gradFactor, gradAngle, radius, showShadow, shadowColor, shadowBlur, enableGlass, glassConfig)
}

/** "HH:mm" (seconds or an AM/PM marker after it are allowed) as minutes of the day, or null. */
private fun minutesOf(time: String): Int? {
    // This takes the first h:mm match anywhere in the text, so seconds after it or a marker around
    // it are ignored.
    val m = Regex("(\\d{1,2}):(\\d{2})").find(time) ?: return null
    var hour = m.groupValues[1].toInt()
    val minute = m.groupValues[2].toInt()
    val upper = time.uppercase()
    // For example, "9:30 PM" becomes hour 21 and returns 1290, and "12:15 AM" becomes hour 0 and
    // returns 15. "12:00 PM" stays at 12.
    if (upper.contains("PM") && hour < 12) hour += 12
    if (upper.contains("AM") && hour == 12) hour = 0
    // Out-of-range values such as "25:00" or "7:75" give null, and callers then fall back to the
    // raw text.
    return if (hour in 0..23 && minute in 0..59) hour * 60 + minute else null
}

/** [minutes] of the day as "HH:mm", or "h:mm" with [use12h]. */
private fun clockText(minutes: Int, use12h: Boolean): String {
    var hour = minutes / 60
    // In 12-hour mode, hours 0 and 12 show as 12 and 13 shows as 1. For example, 1290 gives
    // "9:30", or "21:30" in 24-hour mode; no AM/PM marker is added.
    if (use12h) hour = if (hour % 12 == 0) 12 else hour % 12
    // Locale.US keeps ASCII digits, which the caller may then convert with CalendarPaint.localize.
    return String.format(java.util.Locale.US, if (use12h) "%d:%02d" else "%02d:%02d", hour, minutes % 60)
}

/** A small weather glyph for open-meteo [code] (sun, cloud, rain, snow or storm) in [color]. */
private fun drawWeatherGlyph(canvas: Canvas, code: Int, box: RectF, color: Int) {
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    val s = min(box.width(), box.height())
    val cx = box.centerX()
    val cy = box.centerY()
    // Codes 0 and 1 draw a sun: a disc with eight rays, one every 45 degrees.
    if (code == 0 || code == 1) {
        canvas.drawCircle(cx, cy, s * 0.22f, p)
        p.strokeWidth = s * 0.06f
        for (i in 0 until 8) {
            val a = Math.toRadians(i * 45.0)
            canvas.drawLine(cx + (s * 0.32f * Math.cos(a)).toFloat(), cy + (s * 0.32f * Math.sin(a)).toFloat(),
                cx + (s * 0.45f * Math.cos(a)).toFloat(), cy + (s * 0.45f * Math.sin(a)).toFloat(), p)
        }
        return
    }
    // A cloud of three circles on a flat base, raised when something falls from it.
    val lift = if (code >= 51) s * 0.12f else 0f
    // Every code other than 0 and 1 draws the cloud. Codes from 51 up raise it to leave room for
    // the falling marks below.
    canvas.drawCircle(cx - s * 0.18f, cy - lift, s * 0.17f, p)
    canvas.drawCircle(cx + s * 0.05f, cy - s * 0.1f - lift, s * 0.22f, p)
    canvas.drawCircle(cx + s * 0.24f, cy - lift, s * 0.15f, p)
    canvas.drawRoundRect(RectF(cx - s * 0.35f, cy - lift, cx + s * 0.39f, cy + s * 0.15f - lift), s * 0.07f, s * 0.07f, p)
    val baseY = cy + s * 0.15f - lift
    // 51..67 and 80..82 draw three slanted rain streaks, 71..77, 85 and 86 draw three snow dots,
    // and 95..99 draw a lightning bolt. Other codes, such as 3 or 45, draw only the cloud.
    when (code) {
        in 51..67, in 80..82 -> { p.strokeWidth = s * 0.05f; for (i in -1..1) canvas.drawLine(cx + i * s * 0.18f, baseY + s * 0.08f, cx + i * s * 0.18f - s * 0.06f, baseY + s * 0.25f, p) }
        in 71..77, 85, 86 -> for (i in -1..1) canvas.drawCircle(cx + i * s * 0.18f, baseY + s * 0.16f, s * 0.04f, p)
        in 95..99 -> canvas.drawPath(Path().apply {
            // This closes a six-point zigzag bolt hanging from the cloud base.
            moveTo(cx + s * 0.04f, baseY + s * 0.04f); lineTo(cx - s * 0.08f, baseY + s * 0.2f); lineTo(cx + s * 0.02f, baseY + s * 0.2f)
            lineTo(cx - s * 0.06f, baseY + s * 0.34f); lineTo(cx + s * 0.12f, baseY + s * 0.14f); lineTo(cx + s * 0.02f, baseY + s * 0.14f); close()
        }, p)
    }
}

/**
 * The unified widget as one bitmap: a header with today's weekday and Hijri month pictures, the
 * Hijri date (and year) and the weather; the next prayer with its time and, when [showRem], the
 * time left until it; and a row of the five prayers with the next one highlighted. [prayerTimes]
 * are "HH:mm" in the order fajr, dhuhr, asr, maghrib, isha; [strokePx] is the inner padding in dp.
 */
fun drawUnifiedWidget(
    context: Context, width: Int, height: Int, typeface: Typeface?, prayerTimes: List<String>, temp: Float, weatherCode: Int,
    isCelsius: Boolean, showWeather: Boolean, bgColor: Int, bgAlpha: Float, gradFactor: Float, mainTextColor: Int,
    secondTextColor: Int, activeNameColor: Int, activeTimeColor: Int, activeBgColor: Int, normalNameColor: Int,
    normalTimeColor: Int, dividerColor: Int, numberFormat: String, use12h: Boolean, cornerRadius: Float, strokePx: Float,
    colorImgDay: Int, alphaImgDay: Float, colorImgMonth: Int, alphaImgMonth: Float, colorImgWx: Int,
    prayerNameSize: Float, prayerTimeSize: Float, mainNameSize: Float, mainTimeSize: Float, remSize: Float, hijriSize: Float,
    yearSize: Float, tempSize: Float, showRemBg: Boolean, remBgColor: Int, showYear: Boolean, hijriOffset: Int,
    showRem: Boolean
): Bitmap {
    val w = width.coerceAtLeast(1)
    val h = height.coerceAtLeast(1)
    val density = context.resources.displayMetrics.density
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // This widget always uses a vertical gradient and never the glass effect.
    CalendarPaint.drawBackground(canvas, context, w, h, bgColor, bgAlpha, gradFactor, "vertical", cornerRadius, false, null)
    // The inner padding is strokePx in dp, capped at a quarter of the shorter side as in
    // drawCalendarWidget.
    val pad = (strokePx * density).coerceIn(0f, min(w, h) / 4f)
    val inner = RectF(pad, pad, w - pad, h - pad)
    val loc = { s: String -> CalendarPaint.localize(s, numberFormat) }

    // Next prayer: the first time still ahead today, else tomorrow's fajr.
    val cal = Calendar.getInstance()
    // The current time is taken in minutes of the day, to compare with the parsed prayer times.
    val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    val minutes = prayerTimes.map { minutesOf(it) }
    // This finds the first parsed time strictly after now. Unparseable entries are skipped, and a
    // prayer at exactly the current minute no longer counts as next.
    var next = minutes.indexOfFirst { it != null && it > now }
    // When every time has passed, fajr at index 0 is taken as next, counted into tomorrow. For
    // example, now 22:00 (1320) and fajr 04:30 (270) give 270 + 1440 - 1320 = 390. If fajr does
    // not parse, remaining is null and no countdown is shown.
    val remaining = if (next >= 0) minutes[next]!! - now else {
        next = 0
        minutes[0]?.let { it + 24 * 60 - now }
    }
    // The names are indexed like prayerTimes, so index next and the cell index i select the
    // matching name.
    val names = com.bravovel.widget.UnifiedWidgetProvider.ARABIC_PRAYER_NAMES

    // Header.
    val headerH = inner.height() * 0.32f
    // The header takes the top 32% of the inner box.
    val header = RectF(inner.left, inner.top, inner.right, inner.top + headerH)
    // Pictures are squares of 90% of the header height. The weekday picture sits at the right edge
    // and the month picture just left of it.
    val imgSide = headerH * 0.9f
    val dow = cal.get(Calendar.DAY_OF_WEEK) - 1
    val hijri = hijriToday(hijriOffset)
    val hMonth = hijri.get(ChronoField.MONTH_OF_YEAR)
    imageOrText(canvas, context, dayImageNames[dow], arabicDayNames[dow],
        RectF(header.right - imgSide, header.centerY() - imgSide / 2, header.right, header.centerY() + imgSide / 2), colorImgDay, alphaImgDay, typeface)
    imageOrText(canvas, context, "month$hMonth", DateFormatter.hijriMonths.getOrElse(hMonth - 1) { "" },
        RectF(header.right - 2 * imgSide, header.centerY() - imgSide / 2, header.right - imgSide, header.centerY() + imgSide / 2), colorImgMonth, alphaImgMonth, typeface)
    // The date text ends 4 dp left of the month picture.
    val textRight = header.right - 2 * imgSide - 4 * density
    // The weather takes the left 28% of the header, and the date box starts after it.
    val weatherW = if (showWeather) header.width() * 0.28f else 0f
    val dateBox = RectF(header.left + weatherW, header.top, textRight, header.bottom)
    val hijriText = "${loc(hijri.get(ChronoField.DAY_OF_MONTH).toString())} ${DateFormatter.hijriMonths.getOrElse(hMonth - 1) { "" }}"
    val hijriPaint = textPaint(context, mainTextColor, hijriSize, typeface)
    CalendarPaint.fitTextSize(hijriPaint, hijriText, hijriPaint.textSize, dateBox.width())
    if (showYear) {
        val yearPaint = textPaint(context, secondTextColor, yearSize, typeface)
        val yearText = "${loc(hijri.get(ChronoField.YEAR).toString())} هـ"
        CalendarPaint.fitTextSize(yearPaint, yearText, yearPaint.textSize, dateBox.width())
        // With the year shown, the two lines sit above and below the centre, each shifted by half
        // the other line's spacing.
        CalendarPaint.drawCenteredText(canvas, hijriText, dateBox.centerX(), dateBox.centerY() - yearPaint.fontSpacing / 2f, hijriPaint)
        CalendarPaint.drawCenteredText(canvas, yearText, dateBox.centerX(), dateBox.centerY() + hijriPaint.fontSpacing / 2f, yearPaint)
    } else {
        CalendarPaint.drawCenteredText(canvas, hijriText, dateBox.centerX(), dateBox.centerY(), hijriPaint)
    }
    if (showWeather) {
        // The glyph is a square of 70% of the header height at the header's left edge.
        val glyph = RectF(header.left, header.centerY() - headerH * 0.35f, header.left + headerH * 0.7f, header.centerY() + headerH * 0.35f)
        drawWeatherGlyph(canvas, weatherCode, glyph, colorImgWx)
        // Math.round of a Float gives an Int; for example, 23.6 becomes "24°".
        val tempText = loc("${Math.round(temp)}°")
        val tempPaint = textPaint(context, mainTextColor, tempSize, typeface)
        // The temperature gets the weather area that the glyph leaves, floored at 1 px.
        CalendarPaint.fitTextSize(tempPaint, tempText, tempPaint.textSize, (weatherW - glyph.width()).coerceAtLeast(1f))
        CalendarPaint.drawCenteredText(canvas, tempText, glyph.right + (weatherW - glyph.width()) / 2f, header.centerY(), tempPaint)
    }

    // Next prayer, its time and the time left.
    val midH = inner.height() * 0.3f
    // The middle band takes 30% of the inner height, and the prayer row below gets the remaining
    // 38%.
    val mid = RectF(inner.left, header.bottom, inner.right, header.bottom + midH)
    val namePaint = textPaint(context, mainTextColor, mainNameSize, typeface)
    val timePaint = textPaint(context, mainTextColor, mainTimeSize, typeface)
    val nextName = names.getOrElse(next) { "" }
    // A parsed time is reformatted for the chosen clock. An unparseable time is shown as written,
    // and a missing one as "--:--".
    val nextTime = minutes.getOrNull(next)?.let { loc(clockText(it, use12h)) } ?: prayerTimes.getOrElse(next) { "--:--" }
    CalendarPaint.fitTextSize(namePaint, nextName, min(namePaint.textSize, midH * 0.8f), mid.width() / 3f)
    CalendarPaint.fitTextSize(timePaint, nextTime, min(timePaint.textSize, midH * 0.9f), mid.width() / 3f)
    // The band is split into thirds: the name is in the right third, the time in the middle, and
    // the countdown in the left third.
    CalendarPaint.drawCenteredText(canvas, nextName, mid.right - mid.width() / 6f, mid.centerY(), namePaint)
    CalendarPaint.drawCenteredText(canvas, nextTime, mid.centerX(), mid.centerY(), timePaint)
    if (showRem && remaining != null) {
        // The countdown is hours and minutes; for example, 390 gives "- 06:30".
        val remText = "- " + loc(String.format(java.util.Locale.US, "%02d:%02d", remaining / 60, remaining % 60))
        val remPaint = textPaint(context, secondTextColor, remSize, typeface)
        CalendarPaint.fitTextSize(remPaint, remText, min(remPaint.textSize, midH * 0.6f), mid.width() / 3f - 8 * density)
        val cx = mid.left + mid.width() / 6f
        if (showRemBg) {
            // The pill reaches 6 dp past each side of the text and 2 dp above and below. Its
            // corner radius equals its half-height, which makes the ends round.
            val rw = remPaint.measureText(remText) / 2f + 6 * density
            val rh = remPaint.fontSpacing / 2f + 2 * density
            canvas.drawRoundRect(RectF(cx - rw, mid.centerY() - rh, cx + rw, mid.centerY() + rh), rh, rh, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = remBgColor })
        }
        CalendarPaint.drawCenteredText(canvas, remText, cx, mid.centerY(), remPaint)
    }

    // The five prayers, right to left, the next one on a highlighted plate.
    val row = RectF(inner.left, mid.bottom, inner.right, inner.bottom)
    // There are five equal cells laid right to left: i = 0 (fajr) is the rightmost cell and i = 4
    // (isha) the leftmost.
    val cellW = row.width() / 5f
    val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dividerColor; strokeWidth = density }
    for (i in 0 until 5) {
        val cell = RectF(row.right - (i + 1) * cellW, row.top, row.right - i * cellW, row.bottom)
        val active = i == next
        if (active) {
            val r = 8f * density
            canvas.drawRoundRect(RectF(cell.left + density, cell.top + density, cell.right - density, cell.bottom - density), r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = activeBgColor })
        } else if (i < 4 && i + 1 != next) {
            canvas.drawLine(cell.left, cell.top + cell.height() * 0.2f, cell.left, cell.bottom - cell.height() * 0.2f, divider)
        }
        val np = textPaint(context, if (active) activeNameColor else normalNameColor, prayerNameSize, typeface)
        val tp = textPaint(context, if (active) activeTimeColor else normalTimeColor, prayerTimeSize, typeface)
        val name = names.getOrElse(i) { "" }
        val time = minutes.getOrNull(i)?.let { loc(clockText(it, use12h)) } ?: prayerTimes.getOrElse(i) { "--:--" }
        CalendarPaint.fitTextSize(np, name, np.textSize, cellW * 0.9f)
        CalendarPaint.fitTextSize(tp, time, tp.textSize, cellW * 0.9f)
        // The name sits above the centre and the time below, each offset by half the other's
        // spacing.
        CalendarPaint.drawCenteredText(canvas, name, cell.centerX(), cell.centerY() - tp.fontSpacing / 2f, np)
        CalendarPaint.drawCenteredText(canvas, time, cell.centerX(), cell.centerY() + np.fontSpacing / 2f, tp)
    }
    return bmp
}
