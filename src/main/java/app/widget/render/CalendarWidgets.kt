package app.widget.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import com.bravovel.widget.GregorianMonthWidgetProviderr
import com.bravovel.widget.MiladiMonthNumberWidgetProviderr
import com.bravovel.widget.MonthCalendarWidgetProvider
import com.bravovel.widget.MonthNameWidgetProvider

// Helpers of the calendar and date widgets (Gregorian month, month calendar, month name, month
// number) that they import from this package.

/** Redraws every placed GregorianMonthWidgetProviderr. */
fun updateAllWidgets(context: Context) =
    eachWidget(context, GregorianMonthWidgetProviderr::class.java) { id, mgr -> GregorianMonthWidgetProviderr.updateWidget(id, mgr, context) }

/** Redraws every placed MonthCalendarWidgetProvider. */
fun updateMonthCalendarWidgets(context: Context) =
    eachWidget(context, MonthCalendarWidgetProvider::class.java) { id, mgr -> MonthCalendarWidgetProvider.updateWidget(id, mgr, context) }

/** Redraws every placed MonthNameWidgetProvider. */
fun updateMonthNameWidgets(context: Context) =
    eachWidget(context, MonthNameWidgetProvider::class.java) { id, mgr -> MonthNameWidgetProvider.drawMonthNameWidget(id, mgr, context) }

/** Redraws every placed MiladiMonthNumberWidgetProviderr. */
fun updateMonthNumberWidgetsAlt(context: Context) =
    eachWidget(context, MiladiMonthNumberWidgetProviderr::class.java) { id, mgr -> MiladiMonthNumberWidgetProviderr.updateWidget(id, mgr, context) }

/** A stored number of any type (Float, Double, Int, Long, numeric String) as Float, else [default]. */
fun Any?.toFloatOrDefault(default: Float): Float = CalendarPaint.readFloat(this, default)

/** Same reading as [toFloatOrDefault]. */
fun toFloatOrDefaultMonth(value: Any?, default: Float): Float = CalendarPaint.readFloat(value, default)

/** Same reading as [toFloatOrDefault]. */
fun toFloatOrValue(value: Any?, default: Float): Float = CalendarPaint.readFloat(value, default)

/** A hex ARGB string ("FF112233") as a colour; null or bad input gives [default]. */
fun parseHexColor(default: Int, hex: String?): Int = CalendarPaint.parseHex(default, hex)

/** Same parsing as [parseHexColor]. */
fun parseHexInt(default: Int, hex: String?): Int = CalendarPaint.parseHex(default, hex)

/** Same parsing as [parseHexColor]. */
fun parseHexValue(default: Int, hex: String?): Int = CalendarPaint.parseHex(default, hex)

/** [text] with Arabic-Indic digits when [numberFormat] is "arabic", else unchanged. */
fun localizeDigits(text: String, numberFormat: String): String = CalendarPaint.localize(text, numberFormat)

/** [number] written in [numberFormat] ("arabic" gives Arabic-Indic digits). */
fun formatNumberLocalized(number: Int, numberFormat: String): String = CalendarPaint.localize(number.toString(), numberFormat)

/** The date line of [style], e.g. "5/3/2026" or "5 مارس 2026"; digits stay western. */
fun formatByStyle(style: DateLineStyle, year: Int, month: Int, monthName: String, day: Int, separator: String): String =
    when (style) {
        DateLineStyle.SHORT_NUMERIC -> "$day$separator$month$separator$year"
        DateLineStyle.YEAR_FIRST -> "$year$separator$month$separator$day"
        DateLineStyle.DAY_MONTH_NAME_YEAR -> "$day $monthName $year"
        DateLineStyle.DAY_MONTH_NAME -> "$day $monthName"
        DateLineStyle.MONTH_NAME_YEAR -> "$monthName $year"
    }

/** Short Arabic weekday names for a grid header, starting at [weekStart] ("sunday", "saturday", "monday" or "friday"). */
fun getArabicWeekdayNames(weekStart: String): List<String> {
    val names = listOf("أحد", "إثنين", "ثلاثاء", "أربعاء", "خميس", "جمعة", "سبت")
    val first = when (weekStart) { "saturday" -> 6; "monday" -> 1; "friday" -> 5; else -> 0 }
    return List(7) { names[(first + it) % 7] }
}

/** [text] in [sizeSp] and [color], in a bitmap sized to the text. */
fun createBoundedTextBitmap(sizeSp: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
    CalendarPaint.textBitmap(context, text, color, sizeSp, typeface)

/** Same as [createBoundedTextBitmap]. */
fun createFontMetricsTextBitmap(sizeSp: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
    CalendarPaint.textBitmap(context, text, color, sizeSp, typeface)

/** Same as [createBoundedTextBitmap], for a weekday header label. */
fun createMonthLabelBitmap(sizeSp: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
    CalendarPaint.textBitmap(context, text, color, sizeSp, typeface)

/** [text] in [color] and [size] sp, with a soft drop shadow when [showShadow]. */
fun createCenteredTextBitmap(context: Context, text: String, color: Int, size: Float, typeface: Typeface?, showShadow: Boolean): Bitmap =
    CalendarPaint.textBitmap(context, text, color, size, typeface, showShadow)

/**
 * A [sizeInPx] day cell with [text] drawn in [bgColor]; with [showStroke] (today) a circle filled
 * with [strokeColor] and ringed in [textColor] is drawn behind the number.
 */
fun createBadgeBitmap(context: Context, text: String, bgColor: Int, textSizePx: Float, typeface: Typeface?, sizeInPx: Int,
                      showStroke: Boolean, textColor: Int, strokeColor: Int): Bitmap =
    CalendarPaint.badgeBitmap(context, text, bgColor, textSizePx, typeface, sizeInPx, showStroke, textColor, strokeColor)

/** A background gradient from [colorHex] to [colorHex2], both at [alphaValue]; the image view stretches it. */
fun createInlineGradientBitmap(alphaValue: Float, colorHex: Int, colorHex2: Int): Bitmap =
    CalendarPaint.roundedGradient(256, 256, 0f, colorHex, colorHex2, alphaValue)

/**
 * [text] filling about 80% of a [widthPx] x [heightPx] bitmap (times [sizeMultiplier]), in
 * [textColor] fading from [alphaTop] at its top to [alphaBottom] at its bottom.
 */
fun createGradientTextB(text: String, textColor: Int, alphaTop: Float, alphaBottom: Float, widthPx: Int, heightPx: Int,
                        typeface: Typeface?, sizeMultiplier: Float): Bitmap {
    val w = widthPx.coerceAtLeast(1)
    val h = heightPx.coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface }
    CalendarPaint.fitTextSize(paint, text, h * 0.8f * sizeMultiplier.coerceIn(0.1f, 3f), w * 0.95f)
    val fm = paint.fontMetrics
    val baseline = h / 2f - (fm.ascent + fm.descent) / 2f
    paint.shader = LinearGradient(0f, baseline + fm.ascent, 0f, baseline + fm.descent,
        CalendarPaint.withAlpha(textColor, alphaTop), CalendarPaint.withAlpha(textColor, alphaBottom), Shader.TileMode.CLAMP)
    paint.textAlign = Paint.Align.CENTER
    Canvas(bmp).drawText(text, w / 2f, baseline, paint)
    return bmp
}

/**
 * The Gregorian month tile of MonthNameWidgetProvider: the month picture of [designSet] ("1":
 * melade1.., "2": styleproa1.., "3": xm1..) with the day number, on the styled background.
 */
fun createIconTile(context: Context, width: Int, height: Int, month: Int, day: Int, designSet: String, typeface: Typeface?,
                   numberFormat: String, numPos: String, numSize: Float, numColor: Int, numAlpha: Float, numBehind: Boolean,
                   imgAlpha: Float, imgColor: Int, imgSizePct: Float, imgOffsetX: Float, bgColor: Int, bgAlpha: Float,
                   gradFactor: Float, gradAngle: String, radius: Float, showShadow: Boolean, shadowColor: Int, shadowBlur: Float,
                   enableGlass: Boolean, glassConfig: GlassConfig?): Bitmap {
    val prefix = when (designSet) { "2" -> "styleproa"; "3" -> "xm"; else -> "melade" }
    val names = listOf("يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر")
    return CalendarPaint.monthTile(context, width, height, CalendarPaint.drawableId(context, "$prefix$month"),
        names.getOrElse(month - 1) { "" }, CalendarPaint.localize(day.toString(), numberFormat), typeface, numPos, numSize,
        numColor, numAlpha, numBehind, imgAlpha, imgColor, imgSizePct, imgOffsetX, bgColor, bgAlpha, gradFactor, gradAngle,
        radius, showShadow, shadowColor, shadowBlur, enableGlass, glassConfig)
}
