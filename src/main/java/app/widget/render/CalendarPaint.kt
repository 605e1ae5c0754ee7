package app.widget.render

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.TypedValue
import app.bitmap.CommonUtils
import kotlin.math.max
import kotlin.math.min

/**
 * Drawing shared by the calendar and date widgets: text and badge bitmaps, rounded gradients,
 * backgrounds with the optional glass card, tinted drawables and the settings readers behind the
 * many small top-level helpers those widgets import.
 */
internal object CalendarPaint {

    /** Arabic-Indic digits for "arabic", the text unchanged for any other format. */
    fun localize(text: String, numberFormat: String?): String =
        if (numberFormat == "arabic") text.map { if (it in '0'..'9') '\u0660' + (it - '0') else it }.joinToString("") else text

    /** A stored number of any type as Float: Longs outside Int range hold the bits of a double. */
    fun readFloat(value: Any?, default: Float): Float = app.calendar.WidgetUtils.toFloat(value, default)

    /** A hex colour such as "FF112233" (an optional leading '#' is dropped); bad or null input gives [default]. */
    fun parseHex(default: Int, hex: String?): Int {
        if (hex.isNullOrBlank()) return default
        return try { hex.trim().removePrefix("#").toLong(16).toInt() } catch (e: Exception) { default }
    }

    fun sp(context: Context, value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.resources.displayMetrics)

    fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb((alpha.coerceIn(0f, 1f) * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    /** [color] darkened by [factor] (0 keeps it, 1 gives black), alpha kept. */
    fun darken(color: Int, factor: Float): Int {
        val f = 1f - factor.coerceIn(0f, 1f)
        return Color.argb(Color.alpha(color), (Color.red(color) * f).toInt(), (Color.green(color) * f).toInt(), (Color.blue(color) * f).toInt())
    }

    /** A bitmap just large enough for [text] in [sizeSp], drawn in [color], with an optional soft shadow. */
    fun textBitmap(context: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, shadow: Boolean = false): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = sp(context, sizeSp).coerceAtLeast(1f)
            this.typeface = typeface
            textAlign = Paint.Align.LEFT
            if (shadow) setShadowLayer(textSize / 10f, 0f, textSize / 20f, Color.argb(120, 0, 0, 0))
        }
        val fm = paint.fontMetrics
        val pad = if (shadow) paint.textSize / 5f else paint.textSize / 10f
        val w = (paint.measureText(text) + 2 * pad).toInt().coerceAtLeast(1)
        val h = (fm.bottom - fm.top + 2 * pad).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawText(text, pad, pad - fm.top, paint)
        return bmp
    }

    /**
     * A square [sizePx] cell with [text] centred in [textColor]. When [marked], a circle filled
     * with [fillColor] and ringed in [ringColor] is drawn behind it (today's cell).
     */
    fun badgeBitmap(context: Context, text: String, textColor: Int, sizeSp: Float, typeface: Typeface?, sizePx: Int, marked: Boolean, ringColor: Int, fillColor: Int): Bitmap {
        val size = sizePx.coerceAtLeast(8)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val c = size / 2f
        if (marked) {
            val stroke = max(1f, size / 24f)
            canvas.drawCircle(c, c, c - stroke, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillColor })
            canvas.drawCircle(c, c, c - stroke, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ringColor; style = Paint.Style.STROKE; strokeWidth = stroke
            })
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = min(sp(context, sizeSp), size * 0.6f).coerceAtLeast(1f)
            this.typeface = if (marked) Typeface.create(typeface, Typeface.BOLD) else typeface
            textAlign = Paint.Align.CENTER
        }
        val fm = paint.fontMetrics
        canvas.drawText(text, c, c - (fm.ascent + fm.descent) / 2f, paint)
        return bmp
    }

    /** A rounded rectangle filled top to bottom from [start] to [end], both at [alpha] when given. */
    fun roundedGradient(width: Int, height: Int, radiusPx: Float, start: Int, end: Int, alpha: Float? = null): Bitmap {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c0 = if (alpha != null) withAlpha(start, alpha) else start
        val c1 = if (alpha != null) withAlpha(end, alpha) else end
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(), c0, c1, Shader.TileMode.CLAMP)
        }
        val r = radiusPx.coerceIn(0f, min(w, h) / 2f)
        Canvas(bmp).drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, paint)
        return bmp
    }

    /**
     * Paints a widget background on [canvas]: the glass card when [enableGlass] and a config are
     * given, otherwise, when [bgAlpha] is above zero, a rounded gradient from [bgColor] to the same
     * colour darkened by [gradFactor], running "vertical", "horizontal" or "diagonal".
     */
    fun drawBackground(canvas: Canvas, context: Context, width: Int, height: Int, bgColor: Int, bgAlpha: Float,
                       gradFactor: Float, gradAngle: String, radiusDp: Float, enableGlass: Boolean, glassConfig: GlassConfig?) {
        val density = context.resources.displayMetrics.density
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val r = (radiusDp * density).coerceIn(0f, min(width, height) / 2f)
        if (enableGlass && glassConfig != null) {
            val glass = CommonUtils.createCardBitmap(width, height, density, glassConfig)
            canvas.drawBitmap(glass, null, rect, Paint(Paint.FILTER_BITMAP_FLAG))
            return
        }
        if (bgAlpha <= 0f) return
        val start = withAlpha(bgColor, bgAlpha)
        val end = withAlpha(darken(bgColor, gradFactor), bgAlpha)
        val (x1, y1) = when (gradAngle) {
            "horizontal" -> width.toFloat() to 0f
            "diagonal" -> width.toFloat() to height.toFloat()
            else -> 0f to height.toFloat()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = LinearGradient(0f, 0f, x1, y1, start, end, Shader.TileMode.CLAMP) }
        canvas.drawRoundRect(rect, r, r, paint)
    }

    /** The drawable called [name], or 0 when the app has none by that name. */
    fun drawableId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "drawable", context.packageName)

    /**
     * Draws drawable [resId] fitted (aspect kept) and centred in [dst], tinted with [tint] when not
     * null, at [alpha] (0..1). Returns false when the resource cannot be loaded.
     */
    fun drawImage(canvas: Canvas, context: Context, resId: Int, dst: RectF, tint: Int?, alpha: Float): Boolean {
        if (resId == 0) return false
        val d = try { context.getDrawable(resId) } catch (e: Resources.NotFoundException) { null } ?: return false
        val iw = d.intrinsicWidth.takeIf { it > 0 } ?: dst.width().toInt()
        val ih = d.intrinsicHeight.takeIf { it > 0 } ?: dst.height().toInt()
        val scale = min(dst.width() / iw, dst.height() / ih)
        val w = iw * scale
        val h = ih * scale
        val left = dst.centerX() - w / 2f
        val top = dst.centerY() - h / 2f
        d.mutate()
        d.setBounds(left.toInt(), top.toInt(), (left + w).toInt(), (top + h).toInt())
        if (tint != null) d.colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
        d.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        d.draw(canvas)
        return true
    }

    /**
     * Resource [resId] as a bitmap no larger than [width] x [height] (aspect kept): bitmaps are
     * decoded with a sample size, other drawables are drawn at that size. Null when it can't be loaded.
     */
    fun decodeScaled(context: Context, resId: Int, width: Int, height: Int): Bitmap? {
        if (resId == 0) return null
        val tw = width.coerceAtLeast(1)
        val th = height.coerceAtLeast(1)
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(context.resources, resId, bounds)
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                var sample = 1
                while (bounds.outWidth / (sample * 2) >= tw && bounds.outHeight / (sample * 2) >= th) sample *= 2
                val decoded = BitmapFactory.decodeResource(context.resources, resId, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?: return null
                val scale = min(tw.toFloat() / decoded.width, th.toFloat() / decoded.height)
                if (scale >= 1f) decoded
                else Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
            } else {
                val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
                if (drawImage(Canvas(bmp), context, resId, RectF(0f, 0f, tw.toFloat(), th.toFloat()), null, 1f)) bmp else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Text centred on ([cx], baseline from [cy] as the vertical centre). */
    fun drawCenteredText(canvas: Canvas, text: String, cx: Float, cy: Float, paint: Paint) {
        val fm = paint.fontMetrics
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, paint)
    }

    /** The largest text size up to [maxPx] at which [text] fits in [maxWidth]. */
    fun fitTextSize(paint: Paint, text: String, maxPx: Float, maxWidth: Float): Float {
        paint.textSize = maxPx.coerceAtLeast(1f)
        val w = paint.measureText(text)
        if (w > maxWidth && w > 0f) paint.textSize = (maxPx * maxWidth / w).coerceAtLeast(1f)
        return paint.textSize
    }
    /**
     * A month tile: the background, the month image [imageRes] (or [fallbackName] as text when the
     * app has no such drawable) sized to [imgSizePct] of the short side and moved by [imgOffsetX] of
     * the width, tinted [imgColor] at [imgAlpha] with an optional blurred shadow, and [numberText]
     * in [numColor] at [numAlpha], placed at [numPos] ("center", "left", "right", "top", "bottom"),
     * behind or in front of the image.
     */
    fun monthTile(context: Context, width: Int, height: Int, imageRes: Int, fallbackName: String, numberText: String,
                  typeface: Typeface?, numPos: String, numSize: Float, numColor: Int, numAlpha: Float, numBehind: Boolean,
                  imgAlpha: Float, imgColor: Int, imgSizePct: Float, imgOffsetX: Float,
                  bgColor: Int, bgAlpha: Float, gradFactor: Float, gradAngle: String, radiusDp: Float,
                  showShadow: Boolean, shadowColor: Int, shadowBlur: Float, enableGlass: Boolean, glassConfig: GlassConfig?): Bitmap {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        val density = context.resources.displayMetrics.density
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawBackground(canvas, context, w, h, bgColor, bgAlpha, gradFactor, gradAngle, radiusDp, enableGlass, glassConfig)

        // The month image is drawn on its own layer first, so its shadow can be cut from its alpha.
        val side = min(w, h) * imgSizePct.coerceIn(0.05f, 1f)
        val cx = w / 2f + imgOffsetX * w
        val dst = RectF(cx - side / 2f, h / 2f - side / 2f, cx + side / 2f, h / 2f + side / 2f)
        val layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val layerCanvas = Canvas(layer)
        if (!drawImage(layerCanvas, context, imageRes, dst, imgColor, 1f)) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = imgColor; this.typeface = typeface }
            fitTextSize(p, fallbackName, dst.height() * 0.45f, dst.width())
            drawCenteredText(layerCanvas, fallbackName, dst.centerX(), dst.centerY(), p)
        }

        val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = withAlpha(numColor, numAlpha)
            this.typeface = typeface
        }
        fitTextSize(numPaint, numberText, min(sp(context, numSize), h * 0.9f), w * 0.9f)
        val numWidth = numPaint.measureText(numberText)
        val margin = 8f * density
        val (nx, ny) = when (numPos) {
            "left", "start" -> (margin + numWidth / 2f) to h / 2f
            "right", "end" -> (w - margin - numWidth / 2f) to h / 2f
            "top" -> w / 2f to (margin + numPaint.textSize / 2f)
            "bottom" -> w / 2f to (h - margin - numPaint.textSize / 2f)
            else -> w / 2f to h / 2f
        }
        if (numBehind) drawCenteredText(canvas, numberText, nx, ny, numPaint)
        if (showShadow) {
            val offset = IntArray(2)
            val blur = android.graphics.BlurMaskFilter((shadowBlur * density).coerceAtLeast(0.5f), android.graphics.BlurMaskFilter.Blur.NORMAL)
            val shadow = layer.extractAlpha(Paint().apply { maskFilter = blur }, offset)
            canvas.drawBitmap(shadow, offset[0].toFloat(), offset[1] + 2f * density, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = shadowColor })
        }
        canvas.drawBitmap(layer, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = (imgAlpha.coerceIn(0f, 1f) * 255).toInt() })
        if (!numBehind) drawCenteredText(canvas, numberText, nx, ny, numPaint)
        return bmp
    }
}
