/*
 * Draws the prayer widgets' pictures and converts their stored settings.
 * createRoundedBitmapWithImage paints a rounded vertical gradient and can overlay a clipped grid
 * of stars. drawDayPrayerCard splits a canvas into a left next-prayer panel and a right
 * weekday-and-date panel, using entries built by parseDayPrayerTimes. updatePrayerTimesWidgets
 * gathers the placed widget ids and passes them to a new provider's onUpdate. The setting helpers
 * only delegate to floatSetting, colorSetting and WidgetUtils.
 */
package render

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import app.widget.render.colorSetting
import app.widget.render.drawCentered
import app.widget.render.floatSetting
import app.widget.render.roundedGradient
import app.widget.render.widgetIdsOf
import com.bravovel.widget.PrayerTimesWidgetProvider

// Helpers of PrayerTimesWidgetProvider.

fun objectToFloat(value: Any?, default: Float): Float = floatSetting(value, default)

fun parseHexOrCurrent(default: Int, hex: String?): Int = colorSetting(default, hex)

/** [text] with Arabic-Indic digits. */
fun toArabicNumerals3(text: String): String = app.calendar.WidgetUtils.toArabicDigits(text)

/**
 * The rounded background of [w] x [h] px: a gradient from [startColor] to [endColor] (or plain
 * [startColor]), with corner [radiusDp], and, when [showPattern], a grid of eight-pointed stars
 * drawn in white at [patternOpacity].
 */
fun createRoundedBitmapWithImage(
    context: Context, startColor: Int, endColor: Int, radiusDp: Float, useGradient: Boolean,
    showPattern: Boolean, patternOpacity: Float, w: Int, h: Int
): Bitmap {
    val density = context.resources.displayMetrics.density
    val radius = radiusDp * density
    // When useGradient is false, both ends of the gradient are startColor, so the fill is flat.
    val bmp = roundedGradient(w, h, startColor, if (useGradient) endColor else startColor, 1f, radius, vertical = true)
    if (showPattern && patternOpacity > 0f) {
        val canvas = Canvas(bmp)
        // Clipping to the same rounded rectangle keeps the stars inside the rounded corners
        // instead of drawing over the transparent pixels outside them.
        val clip = Path().apply { addRoundRect(0f, 0f, w.toFloat(), h.toFloat(), radius, radius, Path.Direction.CW) }
        canvas.clipPath(clip)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = density
            color = Color.WHITE
            // The opacity is clamped to 0..1 and then scaled to an alpha, so 0.4 gives 102 and 1.5
            // gives 255.
            alpha = (patternOpacity.coerceIn(0f, 1f) * 255).toInt()
        }
        // With density 2, each cell is 56 px and each square has a half-side of 19.6 px. The first
        // star is centred at (28, 28).
        val cell = 28f * density
        val r = cell * 0.35f
        var y = cell / 2
        // Both loops run past the bitmap edge, to h + cell and w + cell, so the stars cut by the
        // right and bottom edges are still drawn; the clip trims them.
        while (y < h + cell) {
            var x = cell / 2
            while (x < w + cell) {
                // Two squares, one turned by 45 degrees, make each star.
                canvas.drawRect(x - r, y - r, x + r, y + r, paint)
                // The save and restore pair undoes the rotation, so the next star's first square
                // stays aligned with the axes.
                canvas.save()
                canvas.rotate(45f, x, y)
                canvas.drawRect(x - r, y - r, x + r, y + r, paint)
                canvas.restore()
                x += cell
            }
            y += cell
        }
    }
    return bmp
}

/** Redraws every placed PrayerTimesWidgetProvider widget through the provider's onUpdate. */
fun updatePrayerTimesWidgets(context: Context) {
    val ids = widgetIdsOf(context, PrayerTimesWidgetProvider::class.java)
    // Nothing runs when no widget is placed. Otherwise a new provider instance is created just to
    // run its onUpdate for these ids.
    if (ids.isNotEmpty()) PrayerTimesWidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), ids)
}

// Helpers of DayPrayerWidgetProvider, called through WidgetRenderer.

/** The five saved times fajr..isha as entries with hour and minute (-1 when unreadable). */
internal fun parseDayPrayerTimes(rawTimes: List<String>): List<app.widget.render.PrayerEntry> {
    val keys = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")
    // The list position picks the key; entries after the fifth get "prayer<i>". For example, 755
    // minutes gives hour 12 and minute 35, and an unreadable value gives -1 for both.
    return rawTimes.mapIndexed { i, raw ->
        val key = keys.getOrElse(i) { "prayer$i" }
        val m = app.widget.render.prayerMinutesOf(raw)
        app.widget.render.PrayerEntry(key, m?.div(60) ?: -1, m?.rem(60) ?: -1, app.widget.render.prayerNameAr(key))
    }
}

/**
 * The day-and-prayer card: on the left the next prayer (after isha, tomorrow's fajr), its time and
 * the time left; on the right the weekday image (drawable "days<1..7>", Sunday first, tinted) and
 * the Hijri and Gregorian dates of [dateData].
 */
internal fun drawDayPrayerCard(
    context: Context, w: Int, h: Int, prayers: List<app.widget.render.PrayerEntry>, typeface: android.graphics.Typeface?,
    use12h: Boolean, numberFormat: String, radius: Float, padding: Float, dayImgColor: Int, dayImgAlpha: Float,
    showHijri: Boolean, hijriSize: Float, hijriColor: Int, showGreg: Boolean, gregSize: Float, gregColor: Int, rightBgColor: Int,
    prayerNameSize: Float, prayerTimeSize: Float, remSize: Float, prayerNameColor: Int, prayerTimeColor: Int, remColor: Int,
    leftBgColor: Int, showRemLabel: Boolean, bgColor: Int, bgOpacity: Float, dateData: app.calendar.DateData
): Bitmap {
    val d = context.resources.displayMetrics.density
    // Both sides are forced to at least 1, because Bitmap.createBitmap throws for a zero or
    // negative size.
    val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val r = radius * d
    val pad = padding * d
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    fill.color = app.widget.render.withAlpha(bgColor, bgOpacity)
    c.drawRoundRect(android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, fill)
    // The left panel takes 55% of the width. Each panel is drawn over the full background with its
    // own rounded corners.
    val split = w * 0.55f
    fill.color = leftBgColor
    c.drawRoundRect(android.graphics.RectF(0f, 0f, split, h.toFloat()), r, r, fill)
    fill.color = rightBgColor
    c.drawRoundRect(android.graphics.RectF(split, 0f, w.toFloat(), h.toFloat()), r, r, fill)

    // Left: the next prayer.
    val times = prayers.map { if (it.hour < 0) "--:--" else String.format(java.util.Locale.US, "%02d:%02d", it.hour, it.minute) }
    val now = app.widget.render.nowMinutesOfDay()
    val idx = app.widget.render.nextPrayerIndexOf(times, now)
    // An index outside the list gives null, and the left panel is then left empty.
    val next = prayers.getOrNull(idx)
    val cx = split / 2
    if (next != null) {
        val raw = times[idx]
        val time = app.widget.render.localizedDigits(if (use12h) app.widget.render.to12HourText(raw) else raw, numberFormat)
        val np = app.widget.render.textPaint(prayerNameSize * d, prayerNameColor, typeface).also { app.widget.render.fitText(it, next.name, split - 2 * pad) }
        val tp = app.widget.render.textPaint(prayerTimeSize * d, prayerTimeColor, typeface).also { app.widget.render.fitText(it, time, split - 2 * pad) }
        // A prayer whose time could not be read shows 0 minutes remaining.
        val remMin = if (next.hour >= 0) app.widget.render.minutesUntil(raw, now) else 0
        val rem = (if (showRemLabel) "المتبقي " else "") + app.widget.render.remainingTextOf(remMin, numberFormat)
        val rp = app.widget.render.textPaint(remSize * d, remColor, typeface).also { app.widget.render.fitText(it, rem, split - 2 * pad) }
        // For sizes 40, 60 and 30 with h 200, the block is 139 px high. The baselines fall at
        // 70.5, 130.5 and 169.5, which centres the block vertically.
        val total = np.textSize + tp.textSize + rp.textSize * 1.3f
        var y = (h - total) / 2 + np.textSize
        c.drawCentered(next.name, cx, y, np)
        y += tp.textSize
        c.drawCentered(time, cx, y, tp)
        y += rp.textSize * 1.3f
        c.drawCentered(rem, cx, y, rp)
    }

    // Right: the weekday image and the dates.
    val rightW = w - split
    val rcx = split + rightW / 2
    val lines = mutableListOf<Pair<String, Paint>>()
    if (showHijri) {
        // A month index outside the name table gives an empty month name; the day and year are
        // still shown.
        val text = "${dateData.hijriDay} ${app.widget.render.HIJRI_MONTHS_AR.getOrElse(dateData.hijriMonthIndex) { "" }} ${dateData.hijriYear}"
        lines += app.widget.render.localizedDigits(text, numberFormat) to app.widget.render.textPaint(hijriSize * d, hijriColor, typeface)
    }
    if (showGreg) {
        val text = "${dateData.gregDay} ${app.widget.render.GREGORIAN_MONTHS_AR.getOrElse(dateData.gregMonthIndex) { "" }} ${dateData.gregYear}"
        lines += app.widget.render.localizedDigits(text, numberFormat) to app.widget.render.textPaint(gregSize * d, gregColor, typeface)
    }
    lines.forEach { (t, p) -> app.widget.render.fitText(p, t, rightW - 2 * pad) }
    // Each date line is given 1.25 times its text size.
    val textH = lines.sumOf { (it.second.textSize * 1.25f).toDouble() }.toFloat()
    // For h 200, pad 16 and textH 50, the side is (200 - 32 - 50) × 0.9 = 106 px. The value is
    // clamped between 1 and the panel's inner width.
    val imgSide = ((h - 2 * pad - textH) * 0.9f).toInt().coerceIn(1, (rightW - 2 * pad).toInt().coerceAtLeast(1))
    // Adding 1 to gregDayOfWeek (0..6) selects the drawables "days1" to "days7".
    val dayImg = app.widget.render.tintedDrawable(context, "days${dateData.gregDayOfWeek + 1}", imgSide, imgSide, dayImgColor, (dayImgAlpha * 255).toInt())
    // Starting here centres the image and the date lines as one block in the height.
    var y = (h - imgSide - textH) / 2
    if (dayImg != null) c.drawBitmap(dayImg, rcx - imgSide / 2f, y, null)
    else {
        // When the drawable cannot be loaded, the weekday name is drawn instead. Its size is 40%
        // of the image side and its baseline is at 65% of that side.
        val dayName = app.widget.render.DAY_NAMES_AR.getOrElse(dateData.gregDayOfWeek) { "" }
        val p = app.widget.render.textPaint(imgSide * 0.4f, dayImgColor, typeface).also { app.widget.render.fitText(it, dayName, rightW - 2 * pad) }
        p.alpha = (dayImgAlpha.coerceIn(0f, 1f) * 255).toInt()
        c.drawCentered(dayName, rcx, y + imgSide * 0.65f, p)
    }
    y += imgSide
    for ((t, p) in lines) {
        // The y position moves down by 1.25 times the line's size before each line is drawn, so
        // the first date sits one step below the image.
        y += p.textSize * 1.25f
        c.drawCentered(t, rcx, y, p)
    }
    return bmp
}
