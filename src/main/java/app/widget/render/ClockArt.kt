package app.widget.render

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import com.bravovel.widget.MainActivity
import kotlin.math.max
import kotlin.math.min

/**
 * Drawing and settings helpers behind the clock widgets' renderers: text bitmaps, rounded cards,
 * gradients, the glass card, colour and float readers, digits, the shared tap action and the
 * "redraw every placed widget of a provider" loop.
 */
internal object ClockArt {

    /** A float setting stored by Flutter as Double, Long bits, Int or String; else [default]. */
    fun float(value: Any?, default: Float): Float = WidgetUtils.toFloat(value, default)

    /**
     * A colour written as "#AARRGGBB", "AARRGGBB", "0xAARRGGBB" or "#RRGGBB" (opaque); a null,
     * empty or unreadable text gives [default].
     */
    fun color(default: Int, hex: String?): Int {
        val t = hex?.trim()?.removePrefix("#")?.removePrefix("0x")?.removePrefix("0X") ?: return default
        val v = t.toLongOrNull(16) ?: return default
        return when (t.length) {
            6 -> (0xFF000000L or v).toInt()
            8 -> v.toInt()
            else -> default
        }
    }

    /** Western digits 0-9 become Arabic-Indic digits; other characters stay. */
    fun arabicDigits(s: String): String = app.calendar.WidgetUtils.toArabicDigits(s)

    /** [s] in Arabic-Indic digits when [numberFormat] is "arabic", else as is. */
    fun digits(s: String, numberFormat: String?): String = if (numberFormat == "arabic") arabicDigits(s) else s

    fun sp(context: Context, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

    fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb((Color.alpha(color) * alpha.coerceIn(0f, 1f)).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    fun paint(sizePx: Float, color: Int, typeface: Typeface?, bold: Boolean = false): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = max(1f, sizePx)
        this.color = color
        this.typeface = typeface ?: Typeface.DEFAULT
        isFakeBoldText = bold && this.typeface?.isBold != true
    }

    /**
     * One line of [text] drawn in [sizePx] pixels, cut to its own size plus room for the shadow.
     * [maxWidthPx] above 0 shrinks the text to fit that width.
     */
    fun text(
        text: String, sizePx: Float, color: Int, typeface: Typeface?, bold: Boolean = false,
        shadowColor: Int = Color.TRANSPARENT, shadowRadius: Float = 0f, letterSpacing: Float = 0f, maxWidthPx: Int = 0
    ): Bitmap {
        val p = paint(sizePx, color, typeface, bold)
        p.letterSpacing = letterSpacing
        if (maxWidthPx > 0) {
            val w = p.measureText(text)
            if (w > maxWidthPx) p.textSize = p.textSize * maxWidthPx / w
        }
        if (Color.alpha(shadowColor) > 0 && shadowRadius > 0f) p.setShadowLayer(shadowRadius, 0f, shadowRadius / 3f, shadowColor)
        val pad = (shadowRadius * 1.5f + p.textSize * 0.05f).toInt() + 1
        val fm = p.fontMetrics
        val w = max(1, p.measureText(text).toInt() + 2 * pad)
        val h = max(1, (fm.descent - fm.ascent).toInt() + 2 * pad)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawText(text, pad.toFloat(), pad - fm.ascent, p)
        return bmp
    }

    /** Draws [text] centred on x = [cx] with its vertical middle at [cy]. */
    fun Canvas.centered(text: String, cx: Float, cy: Float, p: Paint) {
        p.textAlign = Paint.Align.CENTER
        drawText(text, cx, cy - (p.descent() + p.ascent()) / 2f, p)
    }

    /** Shrinks [p] so that [text] is at most [maxWidth] wide. */
    fun fit(p: Paint, text: String, maxWidth: Float) {
        val w = p.measureText(text)
        if (w > maxWidth && w > 0f) p.textSize = p.textSize * maxWidth / w
    }

    fun bitmap(w: Int, h: Int): Bitmap = Bitmap.createBitmap(max(1, w), max(1, h), Bitmap.Config.ARGB_8888)

    /** A rounded card in [start] blending down to [end] (same colour for a solid card), at [alpha] 0..1. */
    fun card(w: Int, h: Int, radiusPx: Float, start: Int, end: Int, alpha: Float): Bitmap {
        val bmp = bitmap(w, h)
        drawCard(Canvas(bmp), RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()), radiusPx, start, end, alpha)
        return bmp
    }

    fun drawCard(c: Canvas, r: RectF, radiusPx: Float, start: Int, end: Int, alpha: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(r.left, r.top, r.right, r.bottom, withAlpha(start, alpha), withAlpha(end, alpha), Shader.TileMode.CLAMP)
        val rad = min(radiusPx, min(r.width(), r.height()) / 2f)
        c.drawRoundRect(r, rad, rad, p)
    }

    /** The glass card of [cfg] filling a [w] x [h] bitmap. */
    fun glass(w: Int, h: Int, density: Float, cfg: GlassConfig): Bitmap {
        val bmp = bitmap(w, h)
        drawGlass(Canvas(bmp), RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()), density, cfg)
        return bmp
    }

    /**
     * Glass drawn plainly: a translucent white fill fading from the top-right alpha to the
     * bottom-left alpha, the tint, an optional glow (top-right), reflection (top) and frosted shade
     * (bottom), and a border whose strength at each corner follows the corner thicknesses. The
     * border sits inside, on or outside the card edge as [GlassConfig.borderType] says.
     */
    fun drawGlass(c: Canvas, area: RectF, density: Float, cfg: GlassConfig) {
        val stroke = max(0.5f, cfg.maxStrokeWidthDp * density)
        val offset = cfg.borderOffsetDp * density
        val card = RectF(area)
        val border = RectF(area)
        when (cfg.borderType) {
            GlassBorderType.OUTER -> { card.inset(stroke + offset, stroke + offset); border.inset(stroke / 2f, stroke / 2f) }
            GlassBorderType.CENTER -> { card.inset(stroke / 2f, stroke / 2f); border.inset(stroke / 2f, stroke / 2f) }
            GlassBorderType.INNER -> border.inset(offset + stroke / 2f, offset + stroke / 2f)
        }
        val radius = min(cfg.cornerRadiusDp * density, min(card.width(), card.height()) / 2f).coerceAtLeast(0f)
        val a = cfg.glassAlpha.coerceIn(0f, 1f)
        val clip = Path().apply { addRoundRect(card, radius, radius, Path.Direction.CW) }
        c.save()
        c.clipPath(clip)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        fill.shader = LinearGradient(card.right, card.top, card.left, card.bottom,
            Color.argb((cfg.topRightAlpha * a).toInt().coerceIn(0, 255), 255, 255, 255),
            Color.argb((cfg.bottomLeftAlpha * a).toInt().coerceIn(0, 255), 255, 255, 255), Shader.TileMode.CLAMP)
        c.drawRect(card, fill)
        c.drawColor(cfg.tintColor)
        if (cfg.enableGlow && cfg.glowIntensity > 0f) {
            val g = Paint(Paint.ANTI_ALIAS_FLAG)
            g.shader = RadialGradient(card.right, card.top, max(card.width(), card.height()) * 0.7f,
                Color.argb((120 * cfg.glowIntensity * a).toInt().coerceIn(0, 255), 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            c.drawRect(card, g)
        }
        if (cfg.enableReflection && cfg.reflectionIntensity > 0f) {
            val g = Paint(Paint.ANTI_ALIAS_FLAG)
            g.shader = LinearGradient(0f, card.top, 0f, card.centerY(),
                Color.argb((90 * cfg.reflectionIntensity * a).toInt().coerceIn(0, 255), 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            c.drawRect(card.left, card.top, card.right, card.centerY(), g)
        }
        if (cfg.enableBlur && cfg.blurIntensity > 0f) {
            val g = Paint(Paint.ANTI_ALIAS_FLAG)
            g.shader = LinearGradient(0f, card.bottom, 0f, card.centerY(),
                Color.argb((70 * cfg.blurIntensity * a).toInt().coerceIn(0, 255), 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            c.drawRect(card.left, card.centerY(), card.right, card.bottom, g)
        }
        c.restore()
        fun edge(t: Float) = Color.argb((255 * t.coerceIn(0f, 1f) * cfg.outerAlphaMultiplier.coerceIn(0f, 1f) * a).toInt(), 255, 255, 255)
        val tr = edge(cfg.topRightThickness); val br = edge(cfg.bottomRightThickness)
        val bl = edge(cfg.bottomLeftThickness); val tl = edge(cfg.topLeftThickness)
        val right = edge((cfg.topRightThickness + cfg.bottomRightThickness) / 2f)
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            shader = SweepGradient(border.centerX(), border.centerY(), intArrayOf(right, br, bl, tl, tr, right),
                floatArrayOf(0f, 0.125f, 0.375f, 0.625f, 0.875f, 1f))
        }
        val br2 = min(radius + (card.left - border.left), min(border.width(), border.height()) / 2f).coerceAtLeast(0f)
        c.drawRoundRect(border, br2, br2, line)
    }

    /**
     * Makes a tap on [viewId] open the app with the widget's [style] as "widgetType", which
     * MainActivity forwards to the Flutter settings screen.
     */
    fun setClickAction(context: Context, views: RemoteViews, viewId: Int, style: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("widgetType", style)
        }
        val pi = PendingIntent.getActivity(context, (style + viewId).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(viewId, pi)
    }
}
