package app.widget.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import app.widget.render.ClockArt.centered
import java.util.Calendar
import java.util.Locale

// Top-level helpers of the glass clocks (GlassClockWidget, GlassClockFullWidget) and the photo clock.

/** Float settings (Double, Long bits, Int or String), else [default]. */
fun readFloatAlt(value: Any?, default: Float): Float = ClockArt.float(value, default)
fun readFloatAltTwo(value: Any?, default: Float): Float = ClockArt.float(value, default)
fun readFloatValue(value: Any?, default: Float): Float = ClockArt.float(value, default)

/** Colour settings ("#AARRGGBB", "AARRGGBB", "0x…", "#RRGGBB"), else [default]. */
fun parseHexIntOrDefaultA(default: Int, hex: String?): Int = ClockArt.color(default, hex)
fun parseHexIntOrDefaultB(default: Int, hex: String?): Int = ClockArt.color(default, hex)
fun parseHexIntChecked(default: Int, hex: String?): Int = ClockArt.color(default, hex)

/** Western digits to Arabic-Indic digits. */
fun toArabicDigitsAlt2(s: String): String = ClockArt.arabicDigits(s)

/** A 100 x 100 diagonal blend from [start] to [end] at [alpha] 0..1 (the ImageView stretches it). */
fun createSquareGradientBitmapAlt(alpha: Float, start: Int, end: Int): Bitmap = ClockArt.card(100, 100, 0f, start, end, alpha)

/** [text] at [size] sp with a soft dark shadow. */
fun createShadowedTextBitmap(size: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap {
    val px = ClockArt.sp(context, size)
    return ClockArt.text(text, px, color, typeface, shadowColor = Color.argb(90, 0, 0, 0), shadowRadius = px * 0.08f)
}

/** [text] at [size] sp, drawn bold when [isBold]. */
fun createBoldTextBitmap(context: Context, text: String, color: Int, size: Float, typeface: Typeface?, isBold: Boolean): Bitmap =
    ClockArt.text(text, ClockArt.sp(context, size), color, typeface, isBold)

/** Redraws every placed full glass clock. */
fun updateGlassClockFullWidgets(context: Context) =
    eachWidget(context, GlassClockFullWidget::class.java) { id, m -> GlassClockFullWidget.updateWidget(id, m, context) }

/** Redraws every placed photo clock. */
fun updatePhotoClockWidgets(context: Context) =
    eachWidget(context, com.bravovel.widget.PhotoClockWidgetProvider::class.java) { id, m ->
        com.bravovel.widget.PhotoClockWidgetProvider.updateWidget(id, m, context)
    }

/**
 * The glass clock: a rounded [bgColor] card at [bgAlpha] 0..1 (darkening downwards by
 * [gradFactor] when [showBgGrad]), the [hour] and [minute] each on a glass tile ([glassColor] fill
 * at [fillAlpha], border at [strokeAlpha], highlight at [hlAlpha] on the [lightAngle] side, shadow
 * at [shadowAlpha], alphas 0..255) with a colon between ("dots" draws two dots), then the Hijri
 * line ([centers]) and the Gregorian line ([dateLine]) below a separator. Sizes are dp.
 */
fun renderClockBitmap(
    context: Context, widthPx: Int, heightPx: Int, typeface: Typeface?, hour: String, minute: String,
    hijriDate: String, gregDate: String, centers: Boolean, dateLine: Boolean, bgColor: Int, bgAlpha: Float,
    showBgGrad: Boolean, gradFactor: Float, cornerRadius: Float, glassColor: Int, fillAlpha: Int, strokeAlpha: Int,
    hlAlpha: Int, shadowAlpha: Int, lightAngle: String, clockSize: Float, colonSize: Float, dateSize: Float,
    colonStyle: String, hijriColor: Int, gregColor: Int, showSeparator: Boolean, separatorColor: Int
): Bitmap {
    val d = context.resources.displayMetrics.density
    val f = gradFactor.coerceIn(0f, 1f)
    val end = if (showBgGrad) Color.argb(Color.alpha(bgColor), (Color.red(bgColor) * (1 - f)).toInt(),
        (Color.green(bgColor) * (1 - f)).toInt(), (Color.blue(bgColor) * (1 - f)).toInt()) else bgColor
    val bmp = ClockArt.card(widthPx, heightPx, cornerRadius * d, bgColor, end, bgAlpha)
    val c = Canvas(bmp)
    val lines = listOfNotNull(hijriDate.takeIf { centers && it.isNotEmpty() }, gregDate.takeIf { dateLine && it.isNotEmpty() })
    val dateH = lines.size * dateSize * d * 1.5f
    val clockH = bmp.height - dateH - (if (lines.isNotEmpty() && showSeparator) 4 * d else 0f)
    val tp = ClockArt.paint(clockSize * d, Color.WHITE, typeface, true)
    ClockArt.fit(tp, "$hour:$minute", bmp.width * 0.7f)
    val tileW = tp.measureText("00") * 1.3f
    val tileH = minOf(clockH * 0.8f, tp.textSize * 1.4f)
    val colonW = colonSize * d * 0.6f
    val top = (clockH - tileH) / 2f
    val left = (bmp.width - tileW * 2 - colonW) / 2f
    val light = lightAngle.lowercase(Locale.US)
    fun tile(x: Float, text: String) {
        val r = RectF(x, top, x + tileW, top + tileH)
        val rad = tileH * 0.2f
        c.drawRoundRect(RectF(r).apply { offset(0f, 3 * d) }, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(shadowAlpha.coerceIn(0, 255), 0, 0, 0) })
        c.drawRoundRect(r, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ClockArt.withAlpha(glassColor, fillAlpha / 255f) })
        val hl = Paint(Paint.ANTI_ALIAS_FLAG)
        val fromX = if (light.endsWith("right")) r.right else r.left
        val fromY = if (light.startsWith("bottom")) r.bottom else r.top
        hl.shader = LinearGradient(fromX, fromY, r.centerX(), r.centerY(), ClockArt.withAlpha(glassColor, hlAlpha / 255f), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawRoundRect(r, rad, rad, hl)
        c.drawRoundRect(r, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = d; color = ClockArt.withAlpha(glassColor, strokeAlpha / 255f)
        })
        c.centered(text, r.centerX(), r.centerY(), tp)
    }
    tile(left, hour)
    tile(left + tileW + colonW, minute)
    val colonColor = ClockArt.withAlpha(Color.WHITE, 0.85f)
    val cx = left + tileW + colonW / 2f
    if (colonStyle == "dots") {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colonColor }
        c.drawCircle(cx, top + tileH * 0.35f, colonW * 0.18f, p)
        c.drawCircle(cx, top + tileH * 0.65f, colonW * 0.18f, p)
    } else {
        c.centered(":", cx, top + tileH / 2f, ClockArt.paint(colonSize * d, colonColor, typeface, true))
    }
    var y = clockH
    if (lines.isNotEmpty() && showSeparator) {
        c.drawRect(bmp.width * 0.2f, y, bmp.width * 0.8f, y + d, Paint().apply { color = separatorColor })
        y += 4 * d
    }
    lines.forEachIndexed { i, line ->
        val p = ClockArt.paint(dateSize * d, if (i == 0 && centers && hijriDate.isNotEmpty()) hijriColor else gregColor, typeface)
        ClockArt.fit(p, line, bmp.width * 0.9f)
        c.centered(line, bmp.width / 2f, y + dateSize * d * 0.75f, p)
        y += dateSize * d * 1.5f
    }
    return bmp
}

/**
 * The photo clock: a rounded [bgColor] card at [bgAlpha] 0..255 (or the glass card of
 * [glassScaleFactor] when [isGlass]), the photo at [photoPath] on the left as a rounded square
 * [imgSizePercentage] of the height high (cropStyle 1 crops to fill, 0 fits whole, other values
 * stretch) with an optional border, and the time filling the rest in [clockColor].
 */
fun createPhotoClockBitmap(
    context: Context, width: Int, height: Int, photoPath: String, typeface: Typeface?, bgColor: Int, clockColor: Int,
    bgAlpha: Int, cornerRadius: Float, imgCornerRadius: Float, cropStyle: Int, imgSizePercentage: Float, use12h: Boolean,
    numberFormat: String, showSeconds: Boolean, imgBorderColor: Int, imgBorderDp: Float, isGlass: Boolean,
    glassScaleFactor: GlassConfig?
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = if (isGlass && glassScaleFactor != null) ClockArt.glass(width, height, d, glassScaleFactor)
        else ClockArt.card(width, height, cornerRadius * d, bgColor, bgColor, bgAlpha / 255f)
    val c = Canvas(bmp)
    val side = (bmp.height * imgSizePercentage.coerceIn(0.1f, 1f))
    val margin = (bmp.height - side) / 2f
    val img = RectF(margin, margin, margin + side, margin + side)
    val rad = imgCornerRadius * d
    val photo = if (photoPath.isNotEmpty()) try { java.io.File(photoPath).inputStream().use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null } else null
    if (photo != null) {
        c.save()
        c.clipPath(Path().apply { addRoundRect(img, rad, rad, Path.Direction.CW) })
        val src = when (cropStyle) {
            1 -> {
                val s = minOf(photo.width, photo.height)
                Rect((photo.width - s) / 2, (photo.height - s) / 2, (photo.width + s) / 2, (photo.height + s) / 2)
            }
            else -> Rect(0, 0, photo.width, photo.height)
        }
        val dst = if (cropStyle == 0) {
            val scale = minOf(side / photo.width, side / photo.height)
            val w = photo.width * scale
            val h = photo.height * scale
            RectF(img.centerX() - w / 2, img.centerY() - h / 2, img.centerX() + w / 2, img.centerY() + h / 2)
        } else img
        c.drawBitmap(photo, src, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        c.restore()
    } else {
        c.drawRoundRect(img, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ClockArt.withAlpha(clockColor, 0.15f) })
    }
    if (imgBorderDp > 0f) {
        c.drawRoundRect(img, rad, rad, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = imgBorderDp * d; color = imgBorderColor
        })
    }
    val now = Calendar.getInstance()
    val h24 = now.get(Calendar.HOUR_OF_DAY)
    val h = if (use12h) (if (h24 % 12 == 0) 12 else h24 % 12) else h24
    val time = ClockArt.digits(
        if (showSeconds) String.format(Locale.US, "%02d:%02d:%02d", h, now.get(Calendar.MINUTE), now.get(Calendar.SECOND))
        else String.format(Locale.US, "%02d:%02d", h, now.get(Calendar.MINUTE)), numberFormat)
    val areaLeft = img.right + margin
    val tp = ClockArt.paint(bmp.height * 0.45f, clockColor, typeface, true)
    ClockArt.fit(tp, time, (bmp.width - areaLeft - margin).coerceAtLeast(1f))
    c.centered(time, (areaLeft + bmp.width - margin) / 2f, bmp.height / 2f, tp)
    return bmp
}
