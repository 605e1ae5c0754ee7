package app.widget.petal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import app.widget.render.ClockArt
import com.bravovel.widget.PetalClockWidgetProvider
import kotlin.math.cos
import kotlin.math.sin

// Settings readers and drawing of the petal clock (PetalClockWidgetProvider).

/** The colour saved under [key] in HomeWidgetPreferences, as "#RRGGBB" or "#AARRGGBB"; else [default]. */
fun getColorPref(context: Context, key: String, default: String): Int {
    val saved = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).all[key] as? String
    return ClockArt.color(ClockArt.color(0xFF000000.toInt(), default), saved)
}

/** The text saved under [key] in HomeWidgetPreferences; a missing or empty value gives [default]. */
fun getStringPref(context: Context, key: String, default: String): String {
    val saved = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).all[key] as? String
    return if (saved.isNullOrEmpty()) default else saved
}

/** A float setting stored as Double, Long bits, Int or String; else [default]. */
fun readFloat(value: Any?, default: Float): Float = ClockArt.float(value, default)

/** One clock hand from ([cx], [cy]) at [angle] radians, [length] long and [width] wide, with round ends. */
fun drawHand(c: Canvas, cx: Float, cy: Float, angle: Double, length: Float, width: Float, color: Int) {
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = width
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
    }
    c.drawLine(cx, cy, cx + length * cos(angle).toFloat(), cy + length * sin(angle).toFloat(), p)
}

/** Redraws every placed petal clock. */
fun refreshAll(context: Context) {
    val ids = app.widget.render.widgetIdsOf(context, PetalClockWidgetProvider::class.java)
    if (ids.isNotEmpty()) {
        PetalClockWidgetProvider().onUpdate(context, android.appwidget.AppWidgetManager.getInstance(context), ids)
    }
}
