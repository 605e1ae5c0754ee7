package render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import app.widget.render.CalendarPaint
import app.widget.render.createBoundedTextBitmap
import app.widget.render.createGradientTextB
import app.widget.render.eachWidget
import com.bravovel.widget.DateLineWidgetProvider
import com.bravovel.widget.HijriCalendarWidgetProvider
import com.bravovel.widget.HijriMonthBigWidgetProvider
import com.bravovel.widget.HijriMonthImageWidgetProvider
import com.bravovel.widget.HijriMonthImageWidgetProvider1
import com.bravovel.widget.HijriMonthNameWidgetProvider
import com.bravovel.widget.HijriMonthNumberWidgetProvider
import com.bravovel.widget.MiladiMonthImageWidgetProvider
import com.bravovel.widget.MiladiMonthImageWidgetProviderr
import com.bravovel.widget.MiladiMonthImageWidgetProviderrr
import com.bravovel.widget.MiladiMonthNumberWidgetProvider
import com.bravovel.widget.UnifiedWidgetProvider

// Helpers of the calendar and date widgets that they import from package render: the
// update-all functions, settings readers, text and badge bitmaps and scaled month images.

fun updateDateLineWidgets(context: Context) =
    eachWidget(context, DateLineWidgetProvider::class.java) { id, mgr -> DateLineWidgetProvider.updateWidget(id, mgr, context) }

fun updateHijriCalendarWidgets(context: Context) =
    eachWidget(context, HijriCalendarWidgetProvider::class.java) { id, mgr -> HijriCalendarWidgetProvider.updateWidget(id, mgr, context) }

fun refreshHijriMonthBigWidgets(context: Context) =
    eachWidget(context, HijriMonthBigWidgetProvider::class.java) { id, mgr -> HijriMonthBigWidgetProvider.updateWidget(id, mgr, context) }

fun refreshHijriMonthImageWidgets(context: Context) =
    eachWidget(context, HijriMonthImageWidgetProvider::class.java) { id, mgr -> HijriMonthImageWidgetProvider.updateWidget(id, mgr, context) }

fun updateHijriMonthImageWidgets(context: Context) =
    eachWidget(context, HijriMonthImageWidgetProvider1::class.java) { id, mgr -> HijriMonthImageWidgetProvider1.updateWidget(id, mgr, context) }

fun updateHijriMonthNameWidgets(context: Context) =
    eachWidget(context, HijriMonthNameWidgetProvider::class.java) { id, mgr -> HijriMonthNameWidgetProvider.updateWidget(id, mgr, context) }

fun updateHijriMonthNumberWidgets(context: Context) =
    eachWidget(context, HijriMonthNumberWidgetProvider::class.java) { id, mgr -> HijriMonthNumberWidgetProvider.updateWidget(id, mgr, context) }

fun updateMiladiMonthImageWidgets(context: Context) =
    eachWidget(context, MiladiMonthImageWidgetProvider::class.java) { id, mgr -> MiladiMonthImageWidgetProvider.updateWidget(id, mgr, context) }

fun updateMonthImageWidgets(context: Context) =
    eachWidget(context, MiladiMonthImageWidgetProviderr::class.java) { id, mgr -> MiladiMonthImageWidgetProviderr.updateWidget(id, mgr, context) }

fun updateMonthImageWidgetsAlt(context: Context) =
    eachWidget(context, MiladiMonthImageWidgetProviderrr::class.java) { id, mgr -> MiladiMonthImageWidgetProviderrr.updateWidget(id, mgr, context) }

fun updateMonthNumberWidgets(context: Context) =
    eachWidget(context, MiladiMonthNumberWidgetProvider::class.java) { id, mgr -> MiladiMonthNumberWidgetProvider.updateWidget(id, mgr, context) }

fun updateUnifiedWidgets(context: Context) =
    eachWidget(context, UnifiedWidgetProvider::class.java) { id, mgr -> UnifiedWidgetProvider.updateWidget(id, mgr, context) }

/** A stored number of any type (Float, Double, Int, Long, numeric String) as Float, else [default]. */
fun Any?.toFloat(default: Float): Float = CalendarPaint.readFloat(this, default)

/** Same reading as [toFloat]. */
fun toFloatNumber(value: Any?, default: Float): Float = CalendarPaint.readFloat(value, default)

/** A hex ARGB string ("FF112233") as a colour; null or bad input gives [default]. */
fun parseHexIntFallback(default: Int, hex: String?): Int = CalendarPaint.parseHex(default, hex)

/** Same parsing as [parseHexIntFallback]. */
fun parseHexIntUnified(default: Int, hex: String?): Int = CalendarPaint.parseHex(default, hex)

/** Same parsing as [parseHexIntFallback]. */
fun parseHexIntWithRadix(default: Int, hex: String?): Int = CalendarPaint.parseHex(default, hex)

/** Same parsing as [parseHexIntFallback] (the hex is read as a Long, so "FF…" colours fit). */
fun parseHexLongOrDefault(default: Int, hex: String?): Int = CalendarPaint.parseHex(default, hex)

/** This text with its western digits turned into Arabic-Indic ones. */
fun String.toArabicDigitsAlt(): String = CalendarPaint.localize(this, "arabic")

/** Arabic weekday names for a calendar header, starting at [weekStart] ("sunday", "saturday", "monday" or "friday"). */
fun getWeekdayNames(weekStart: String): List<String> = app.widget.render.getArabicWeekdayNames(weekStart)

/** [text] in [sizeSp] and [color], in a bitmap sized to the text. */
fun createLineTextBitmap(sizeSp: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
    createBoundedTextBitmap(sizeSp, color, context, typeface, text)

/** Same as [createLineTextBitmap], for the Hijri month info line. */
fun createHijriMonthBitmap(sizeSp: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
    createBoundedTextBitmap(sizeSp, color, context, typeface, text)

/** Same as [createLineTextBitmap], for a weekday header label. */
fun createHijriLabelBitmap(sizeSp: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
    createBoundedTextBitmap(sizeSp, color, context, typeface, text)

/**
 * A [cellSizePx] day cell with [text] in [textColor]; when [isToday] a circle filled with
 * [badgeFillColor] and ringed in [badgeRingColor] is drawn behind it.
 */
fun createTextBadgeBitmap(context: Context, text: String, textColor: Int, textSizeSp: Float, typeface: Typeface?, cellSizePx: Int,
                          isToday: Boolean, badgeRingColor: Int, badgeFillColor: Int): Bitmap =
    CalendarPaint.badgeBitmap(context, text, textColor, textSizeSp, typeface, cellSizePx, isToday, badgeRingColor, badgeFillColor)

/** A background gradient from [startColor] to [endColor], both at [alpha]; the image view stretches it. */
fun createTwoColorBitmap(alpha: Float, startColor: Int, endColor: Int): Bitmap =
    CalendarPaint.roundedGradient(256, 256, 0f, startColor, endColor, alpha)

/** Same as app.widget.render.createGradientTextB: a large number fading from [topAlpha] to [bottomAlpha]. */
fun createGradientTextA(text: String, baseColor: Int, topAlpha: Float, bottomAlpha: Float, targetWidthPx: Int, targetHeightPx: Int,
                        typeface: Typeface?, scale: Float): Bitmap =
    createGradientTextB(text, baseColor, topAlpha, bottomAlpha, targetWidthPx, targetHeightPx, typeface, scale)

/**
 * The big faint number of HijriMonthBigWidgetProvider: [text] filling [scale] of the shorter side of
 * a [width] x [height] bitmap in [color] at [alpha] (0..255), clipped to the widget's rounded
 * corners of [cornerRadiusPx].
 */
fun createRoundedBadgeBitmap(text: String, color: Int, alpha: Int, width: Int, height: Int, typeface: Typeface?,
                             cornerRadiusPx: Float, scale: Float): Bitmap {
    val w = width.coerceAtLeast(1)
    val h = height.coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    val r = cornerRadiusPx.coerceIn(0f, minOf(w, h) / 2f)
    canvas.clipPath(android.graphics.Path().apply {
        addRoundRect(android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, android.graphics.Path.Direction.CW)
    })
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.argb(alpha.coerceIn(0, 255), android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color))
        this.typeface = typeface
    }
    CalendarPaint.fitTextSize(paint, text, minOf(w, h) * scale.coerceIn(0.1f, 1.5f), w * 0.95f)
    CalendarPaint.drawCenteredText(canvas, text, w / 2f, h / 2f, paint)
    return bmp
}

/** Resource [resId] decoded to fit [width] x [height] px (aspect kept); null when it can't be loaded. */
fun decodeScaledResource(context: Context, resId: Int, width: Int, height: Int): Bitmap? =
    CalendarPaint.decodeScaled(context, resId, width, height)

/** Same as [decodeScaledResource]. */
fun decodeScaledResourceAlt(context: Context, resId: Int, width: Int, height: Int): Bitmap? =
    CalendarPaint.decodeScaled(context, resId, width, height)

/** Same as [decodeScaledResource]. */
fun decodeScaledResourceB(context: Context, resId: Int, width: Int, height: Int): Bitmap? =
    CalendarPaint.decodeScaled(context, resId, width, height)

/** Same as [decodeScaledResource]. */
fun decodeScaledResourceC(context: Context, resId: Int, width: Int, height: Int): Bitmap? =
    CalendarPaint.decodeScaled(context, resId, width, height)

/** Same as [decodeScaledResource]. */
fun decodeScaledResourceD(context: Context, resId: Int, width: Int, height: Int): Bitmap? =
    CalendarPaint.decodeScaled(context, resId, width, height)
