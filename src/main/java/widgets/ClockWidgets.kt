package widgets

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import app.calendar.DateFormatter
import app.widget.render.ClockArt
import app.widget.render.ClockArt.centered
import app.widget.render.FontRegistry
import app.widget.render.GlassConfig
import com.bravovel.widget.LiquidGlassWidgetProvider
import java.util.Calendar
import java.util.Locale

// Settings readers, date and time text and the drawing of the liquid glass clock.

/** A float setting (Double, Long bits, Int or String) under [key], else [default]. */
fun getFloatPreference(prefs: SharedPreferences, key: String, default: Float): Float = ClockArt.float(prefs.all[key], default)

/** The text saved under [key]; a missing or non-text value gives [default]. */
fun getStringPreference(prefs: SharedPreferences, key: String, default: String): String = (prefs.all[key] as? String) ?: default

/** "HH:mm" or "HH:mm:ss" (12h: 1..12, no AM/PM), in Arabic-Indic digits when [numberFormat] is "arabic". */
fun formatTime(hour: Int, minute: Int, second: Int, timeFormat: String, numberFormat: String, showSeconds: Boolean): String {
    val h = if (timeFormat == "12h") (if (hour % 12 == 0) 12 else hour % 12) else hour
    val text = if (showSeconds) String.format(Locale.US, "%02d:%02d:%02d", h, minute, second)
        else String.format(Locale.US, "%02d:%02d", h, minute)
    return ClockArt.digits(text, numberFormat)
}

private fun dateText(day: Int, monthIndex: Int, year: Int, names: List<String>, dateFormat: String, numbers: String, era: String): String {
    val text = if (dateFormat == "numeric") String.format(Locale.US, "%02d/%02d/%d", day, monthIndex + 1, year)
        else "$day ${names[monthIndex]} $year $era"
    return ClockArt.digits(text.trim(), numbers)
}

/** The Gregorian date of [now]: "dd/MM/yyyy" when [dateFormat] is "numeric", else "d month yyyy م". */
fun formatDate(now: Calendar, dateFormat: String, dateNumbers: String): String =
    dateText(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH), now.get(Calendar.YEAR), DateFormatter.gregMonthNames, dateFormat, dateNumbers, "م")

/** Today's Hijri date moved by [hijriOffset] days: "dd/MM/yyyy" when "numeric", else "d month yyyy هـ". */
fun formatHijriDate(dateFormat: String, hijriOffset: Int, dateNumbers: String): String {
    val d = DateFormatter.currentDate(hijriOffset)
    return dateText(d.hijriDay, d.hijriMonthIndex, d.hijriYear, DateFormatter.hijriMonthNames, dateFormat, dateNumbers, "هـ")
}

/** Today's Hijri date moved by [hijriOffset] days, as "d month yyyy هـ". */
fun formatHijriDate(hijriOffset: Int, numberFormat: String): String = formatHijriDate("full", hijriOffset, numberFormat)

/**
 * The liquid glass clock: [timeText] at [timeFontSize] px in the font [fontFamily], the
 * [dateLines] below it at [dateFontSize] px, on the glass card when [enableGlass]. A failure gives
 * an empty 1 x 1 bitmap instead of an exception.
 */
fun renderBitmapSafe(
    context: Context, timeText: String, timeFontSize: Float, fontFamily: String, dateLines: List<String>,
    dateFontSize: Float, enableGlass: Boolean, glassConfig: GlassConfig?
): Bitmap = try {
    val tf = FontRegistry.getTypeface(context, fontFamily)
    val tp = ClockArt.paint(timeFontSize, -1, tf, true)
    val dp = ClockArt.paint(dateFontSize, 0xDDFFFFFF.toInt(), tf)
    val pad = timeFontSize * 0.3f
    val width = maxOf(tp.measureText(timeText), dateLines.maxOfOrNull { dp.measureText(it) } ?: 0f) + pad * 2
    val height = timeFontSize * 1.2f + dateLines.size * dateFontSize * 1.4f + pad * 2
    val bmp = ClockArt.bitmap(width.toInt(), height.toInt())
    val c = Canvas(bmp)
    if (enableGlass && glassConfig != null) {
        ClockArt.drawGlass(c, RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()), context.resources.displayMetrics.density, glassConfig)
    }
    c.centered(timeText, bmp.width / 2f, pad + timeFontSize * 0.6f, tp)
    dateLines.forEachIndexed { i, line -> c.centered(line, bmp.width / 2f, pad + timeFontSize * 1.2f + dateFontSize * (0.7f + 1.4f * i), dp) }
    bmp
} catch (e: Exception) {
    ClockArt.bitmap(1, 1)
}

/** Redraws every placed liquid glass clock. */
fun updateLiquidGlassWidgets(context: Context) =
    LiquidGlassWidgetProvider.updateWidgets(context, app.widget.render.widgetIdsOf(context, LiquidGlassWidgetProvider::class.java))
