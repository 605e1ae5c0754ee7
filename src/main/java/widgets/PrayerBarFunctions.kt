package widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import app.widget.render.PrayerState
import app.widget.render.currentPrayerIndexOf
import app.widget.render.colorSetting
import app.widget.render.drawCard
import app.widget.render.drawCentered
import app.widget.render.drawProgressBar
import app.widget.render.fitText
import app.widget.render.floatSetting
import app.widget.render.gregorianDateLine
import app.widget.render.hijriDateLine
import app.widget.render.localizedDigits
import app.widget.render.minutesUntil
import app.widget.render.nextPrayerIndexOf
import app.widget.render.nowMinutesOfDay
import app.widget.render.prayerMinutesOf
import app.widget.render.prayerNameAr
import app.widget.render.progressBetween
import app.widget.render.remainingTextOf
import app.widget.render.textPaint
import app.widget.render.to12HourText
import app.widget.render.eachWidget
import com.bravovel.widget.PrayerWidgetBarProvider
import com.bravovel.widget.PrayerWidgetCProvider

// Prayer helpers of the bar (PrayerWidgetBarProvider) and ring (PrayerWidgetCProvider) widgets.

private val FIVE_KEYS = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

fun toFloatOrDefault(value: Any?, default: Float): Float = floatSetting(value, default)

/** A stored number as Float; without one, 20 (the widgets' default corner radius). */
fun parseFloatValue(value: Any?, default: Float = 20f): Float = floatSetting(value, default)

fun parseHexColorD(default: Int, hex: String?): Int = colorSetting(default, hex)
fun parseHexToInt(default: Int, hex: String?): Int = colorSetting(default, hex)

/** Today's day and Gregorian month in Arabic, digits as [numberFormat] asks. */
fun formatGregorianDate(numberFormat: String): String = gregorianDateLine(numberFormat)

/** Today's Hijri date, moved by the saved "hijriOffset" days, with Western digits. */
fun getHijriDate(context: Context): String {
    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    val offset = when (val raw = prefs.all["hijriOffset"]) {
        is Int -> raw; is Long -> raw.toInt(); is Double -> raw.toInt(); is Float -> raw.toInt()
        is String -> raw.toIntOrNull() ?: 0
        else -> 0
    }
    return hijriDateLine(offset, "western")
}

/** The next of the five prayers (after isha, tomorrow's fajr) and the minutes left until it. */
fun nextPrayerCountdown(fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String): NextPrayerTime {
    val times = listOf(fajr, dhuhr, asr, maghrib, isha)
    val now = nowMinutesOfDay()
    val idx = nextPrayerIndexOf(times, now)
    val raw = times[idx]
    val rem = if (prayerMinutesOf(raw) != null) minutesUntil(raw, now) else -1
    return NextPrayerTime(FIVE_KEYS[idx], prayerNameAr(FIVE_KEYS[idx]), raw, rem)
}

/** Share (0..1) of the time from [prevRaw] to [nextRaw] that has passed. */
fun getPrayerProgressRange(prevRaw: String, nextRaw: String): Float = progressBetween(prevRaw, nextRaw)

/** Which of the five prayers ran last and which comes next, with the times and minutes left. */
fun getPrayerStatus(fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String): PrayerState {
    val times = listOf(fajr, dhuhr, asr, maghrib, isha)
    val now = nowMinutesOfDay()
    val next = nextPrayerIndexOf(times, now)
    val rem = if (prayerMinutesOf(times[next]) != null) minutesUntil(times[next], now) else 0
    return PrayerState(currentPrayerIndexOf(times, now), next, times, rem)
}

/** Redraws every placed PrayerWidgetBarProvider widget. */
fun updateBarWidgets(context: Context) =
    eachWidget(context, PrayerWidgetBarProvider::class.java) { id, mgr -> PrayerWidgetBarProvider.updateBarWidget(id, mgr, context) }

/** Redraws every placed PrayerWidgetCProvider widget. */
fun updateCompactWidget(context: Context) =
    eachWidget(context, PrayerWidgetCProvider::class.java) { id, mgr -> PrayerWidgetCProvider.updateCWidget(id, mgr, context) }

private fun shownTime(raw: String, use12h: Boolean, numberFormat: String) =
    localizedDigits(if (use12h) to12HourText(raw) else raw, numberFormat)

/**
 * The bar widget: a header with the next prayer, its time and the time left beside the weekday
 * and dates, a progress bar from the previous prayer, and a row of the five prayers with the next
 * one highlighted.
 */
fun renderPrayerBarBitmap(
    context: Context, w: Int, h: Int, prayers: List<Triple<String, String, String>>, next: NextPrayerTime, remText: String,
    weekDay: String, hijriDate: String, gregDate: String, typeface: Typeface?, use12h: Boolean, numberFormat: String,
    headerNameSize: Float, remSize: Float, hijriSize: Float, prayerNameSize: Float, prayerTimeSize: Float,
    cornerRadius: Float, progressHeight: Float, showHijri: Boolean, showGreg: Boolean, showProgress: Boolean, progress: Float,
    bgColor: Int, nextNameColor: Int, nextTimeColor: Int, remColor: Int, hijriColor: Int, gregColor: Int,
    normalNameColor: Int, normalTimeColor: Int, activeNameColor: Int, activeTimeColor: Int, activeBgColor: Int,
    dividerColor: Int, progressBgColor: Int, progressFillColor: Int
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawCard(w, h, bgColor, cornerRadius * d)
    val pad = 10f * d
    val right = w - pad
    // Header: the next prayer on the right.
    val header = "${next.name} ${shownTime(next.time, use12h, numberFormat)}"
    val hp = textPaint(headerNameSize * d, nextNameColor, typeface).apply { textAlign = Paint.Align.RIGHT }
    fitText(hp, header, w * 0.55f)
    val headerY = pad + hp.textSize
    c.drawText(header, right, headerY, hp)
    val rp = textPaint(remSize * d, remColor, typeface).apply { textAlign = Paint.Align.RIGHT }
    val rem = localizedDigits(remText, numberFormat)
    fitText(rp, rem, w * 0.55f)
    c.drawText(rem, right, headerY + rp.textSize * 1.3f, rp)
    // Dates on the left.
    var y = pad + hijriSize * d
    val dp = textPaint(hijriSize * d, hijriColor, typeface)
    fitText(dp, weekDay, w * 0.4f)
    c.drawText(weekDay, pad, y, dp)
    if (showHijri) {
        y += dp.textSize * 1.2f
        fitText(dp, hijriDate, w * 0.4f)
        c.drawText(hijriDate, pad, y, dp)
    }
    if (showGreg) {
        val gp = textPaint(hijriSize * d * 0.85f, gregColor, typeface)
        fitText(gp, gregDate, w * 0.4f)
        y += gp.textSize * 1.25f
        c.drawText(gregDate, pad, y, gp)
    }
    var top = maxOf(headerY + rp.textSize * 1.8f, y + 6f * d)
    if (showProgress) {
        c.drawProgressBar(RectF(pad, top, w - pad, top + progressHeight * d), progress, progressBgColor, progressFillColor)
        top += progressHeight * d + 6f * d
    }
    // Row of prayers, first prayer on the right.
    val n = prayers.size.coerceAtLeast(1)
    val colW = (w - 2 * pad) / n
    val rowBottom = h - pad
    // Name and time share the row, so each gets at most 0.38 of its height.
    val rowText = (rowBottom - top) * 0.38f
    val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dividerColor; strokeWidth = d }
    for ((i, p) in prayers.withIndex()) {
        val left = w - pad - (i + 1) * colW
        val cx = left + colW / 2
        val active = p.first == next.key
        if (active) {
            val r = RectF(left + 2 * d, top, left + colW - 2 * d, rowBottom)
            c.drawRoundRect(r, 8f * d, 8f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = activeBgColor })
        } else if (i > 0) c.drawLine(left + colW, top + 4 * d, left + colW, rowBottom - 4 * d, divider)
        val np = textPaint(minOf(prayerNameSize * d, rowText), if (active) activeNameColor else normalNameColor, typeface)
        fitText(np, p.second, colW - 4 * d)
        val tp = textPaint(minOf(prayerTimeSize * d, rowText), if (active) activeTimeColor else normalTimeColor, typeface)
        val t = shownTime(p.third, use12h, numberFormat)
        fitText(tp, t, colW - 4 * d)
        val mid = (top + rowBottom) / 2
        c.drawCentered(p.second, cx, mid - 2 * d, np)
        c.drawCentered(t, cx, mid + tp.textSize, tp)
    }
    return bmp
}

/**
 * The ring widget: a ring of the progress from the previous prayer to the next, with the next
 * prayer's name and time left inside, the dates above, and the six times listed beside it.
 */
fun renderPrayerRingBitmap(
    context: Context, w: Int, h: Int, hijriDate: String, gregorianDate: String, status: PrayerState,
    fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String, sunrise: String,
    use12h: Boolean, numberFormat: String, typeface: Typeface?,
    bgColor: Int, ringBgColor: Int, ringFgColor: Int, textPrimary: Int, textSecondary: Int, nextPrayerColor: Int,
    remainingColor: Int, listNextColor: Int, listNormalColor: Int, cornerRadius: Float
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawCard(w, h, bgColor, cornerRadius * d)
    val pad = 10f * d
    // Ring on the right.
    val side = (h - 2 * pad).coerceAtMost(w * 0.4f)
    val stroke = side * 0.08f
    val oval = RectF(w - pad - side + stroke / 2, (h - side) / 2 + stroke / 2, w - pad - stroke / 2, (h + side) / 2 - stroke / 2)
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND }
    ring.color = ringBgColor
    c.drawArc(oval, 0f, 360f, false, ring)
    val times = listOf(fajr, dhuhr, asr, maghrib, isha)
    val nextRaw = times.getOrElse(status.curIdx) { fajr }
    val prevRaw = times.getOrElse(status.prevIdx) { isha }
    ring.color = ringFgColor
    c.drawArc(oval, -90f, 360f * progressBetween(prevRaw, nextRaw), false, ring)
    val nextName = prayerNameAr(FIVE_KEYS.getOrElse(status.curIdx) { "fajr" })
    val np = textPaint(side * 0.16f, nextPrayerColor, typeface).also { fitText(it, nextName, side * 0.7f) }
    c.drawCentered(nextName, oval.centerX(), oval.centerY(), np)
    val rem = remainingTextOf(status.remMin, numberFormat)
    val rp = textPaint(side * 0.11f, remainingColor, typeface).also { fitText(it, rem, side * 0.7f) }
    c.drawCentered(rem, oval.centerX(), oval.centerY() + rp.textSize * 1.4f, rp)
    // Dates and list on the left.
    val listRight = w - 2 * pad - side
    val dp = textPaint(h * 0.09f, textPrimary, typeface).apply { textAlign = Paint.Align.RIGHT }
    val hijri = localizedDigits(hijriDate, numberFormat)
    fitText(dp, hijri, listRight - pad)
    var y = pad + dp.textSize
    c.drawText(hijri, listRight, y, dp)
    val gp = textPaint(h * 0.07f, textSecondary, typeface).apply { textAlign = Paint.Align.RIGHT }
    fitText(gp, gregorianDate, listRight - pad)
    y += gp.textSize * 1.3f
    c.drawText(gregorianDate, listRight, y, gp)
    val rows = listOf("fajr" to fajr, "sunrise" to sunrise, "dhuhr" to dhuhr, "asr" to asr, "maghrib" to maghrib, "isha" to isha)
    val nextKey = FIVE_KEYS.getOrElse(status.curIdx) { "fajr" }
    val rowH = (h - y - pad) / rows.size
    for ((key, raw) in rows) {
        y += rowH
        val color = if (key == nextKey) listNextColor else listNormalColor
        val lp = textPaint(rowH * 0.75f, color, typeface).apply { textAlign = Paint.Align.RIGHT }
        c.drawText(prayerNameAr(key), listRight, y, lp)
        lp.textAlign = Paint.Align.LEFT
        c.drawText(shownTime(raw, use12h, numberFormat), pad, y, lp)
    }
    return bmp
}
