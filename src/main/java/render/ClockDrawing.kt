package render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.widget.RemoteViews
import app.widget.render.ClockArt
import app.widget.render.ClockArt.centered

// Top-level text, colour, float and click helpers that the clock and date providers import from
// package render.

/** One line of [text] at [fontSize] sp in [color] and [typeface]. */
fun createTextBitmap(fontSize: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
    ClockArt.text(text, ClockArt.sp(context, fontSize), color, typeface)

/** One line of [text] at [size] sp, drawn bold when [bold]. */
fun createTextBitmap(context: Context, text: String, color: Int, size: Float, typeface: Typeface?, bold: Boolean): Bitmap =
    ClockArt.text(text, ClockArt.sp(context, size), color, typeface, bold)

/**
 * [text] filling a [widthPx] x [heightPx] bitmap (its height times [sizeFactor], narrowed to fit),
 * fading from [alphaTop] at the top to [alphaBottom] at the bottom (0..1).
 */
fun createTextBitmap(
    text: String, textColor: Int, alphaTop: Float, alphaBottom: Float,
    widthPx: Int, heightPx: Int, typeface: Typeface?, sizeFactor: Float
): Bitmap {
    val bmp = ClockArt.bitmap(widthPx, heightPx)
    val p = ClockArt.paint(bmp.height * 0.8f * sizeFactor, textColor, typeface)
    ClockArt.fit(p, text, bmp.width * 0.95f)
    p.shader = LinearGradient(0f, 0f, 0f, bmp.height.toFloat(), ClockArt.withAlpha(textColor, alphaTop),
        ClockArt.withAlpha(textColor, alphaBottom), Shader.TileMode.CLAMP)
    Canvas(bmp).centered(text, bmp.width / 2f, bmp.height / 2f, p)
    return bmp
}

/** The colour written in [hex] ("#AARRGGBB", "AARRGGBB", "0x…", "#RRGGBB"), else [default]. */
fun parseHexIntOrDefaultG(default: Int, hex: String?): Int = ClockArt.color(default, hex)

/** Makes a tap on [viewId] open the app's settings for [style]. */
fun setClickAction(context: Context, views: RemoteViews, viewId: Int, style: String) =
    ClockArt.setClickAction(context, views, viewId, style)

/** A float setting stored as Double, Long bits, Int or String; else [default]. */
fun toFloatValue(value: Any?, default: Float): Float = ClockArt.float(value, default)

/** This stored setting as a float, as [toFloatValue] reads it. */
@JvmName("toFloatValueOf")
fun Any?.toFloatValue(default: Float): Float = ClockArt.float(this, default)

