package render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import app.calendar.WidgetUtils
import org.json.JSONArray
import java.time.LocalDate

// The Hadith widget's data and drawing. Ahadith come from the bundled asset "hadith.json", a JSON
// array of {"text": ..., "source": ...}; the widget moves to the next one each new day.

/** A stored number of any type as Float (see WidgetUtils.toFloat), else 20. */
fun Any?.toFloatOrTwenty(): Float = WidgetUtils.toFloat(this, 20f)

/** A stored "AARRGGBB" hex colour, else [default]. */
fun parseHexIntOrDefault(default: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(default, hex)

/** Reads the bundled ahadith as (text, source) pairs; empty if the asset is missing or malformed. */
internal fun loadHadithList(context: Context): List<Pair<String, String>> = try {
    val arr = JSONArray(context.assets.open("hadith.json").bufferedReader().use { it.readText() })
    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        .map { it.optString("text", "") to it.optString("source", "") }
        .filter { it.first.isNotEmpty() }
} catch (_: Exception) {
    emptyList()
}

/**
 * The Hadith to show today as (text, source). The index in HomeWidgetPreferences
 * ("hadith_index") advances by one, wrapping, on the first call of each new day
 * ("hadith_day", the epoch day), so every redraw of the same day shows the same one. Without
 * bundled ahadith, the last one shown ("hadith_current_text"/"_source") is kept.
 */
fun nextHadith(context: Context, today: Long = LocalDate.now().toEpochDay()): Pair<String, String> {
    val prefs = getWidgetPreferences(context)
    val list = loadHadithList(context)
    if (list.isEmpty()) {
        return (prefs.getString("hadith_current_text", null) ?: "") to (prefs.getString("hadith_current_source", null) ?: "")
    }
    var index = prefs.getInt("hadith_index", -1)
    if (prefs.getLong("hadith_day", Long.MIN_VALUE) != today || index !in list.indices) {
        index = (index + 1).mod(list.size)
        prefs.edit().putInt("hadith_index", index).putLong("hadith_day", today).apply()
    }
    return list[index]
}

/**
 * Draws the Hadith card: a rounded rectangle of [bgColor] with [radiusDp] corners, an opening
 * quote mark in [quoteColor], the text centred and wrapped in [textColor] (its size shrunk until it
 * fits), and the source below it in [sourceColor].
 */
fun createHadithBitmap(
    context: Context,
    widthPx: Int,
    heightPx: Int,
    hadithText: String,
    sourceText: String,
    typeface: Typeface?,
    radiusDp: Float,
    bgColor: Int,
    textColor: Int,
    quoteColor: Int,
    sourceColor: Int
): Bitmap {
    val dm = context.resources.displayMetrics
    val w = widthPx.coerceAtLeast(1)
    val h = heightPx.coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp, dm)
    canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor })

    val pad = (12 * dm.density).toInt()
    val quotePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = quoteColor
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28f, dm)
        textAlign = Paint.Align.RIGHT
    }
    canvas.drawText("❝", (w - pad).toFloat(), pad - quotePaint.fontMetrics.ascent * 0.8f, quotePaint)

    val sourcePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = sourceColor
        this.typeface = typeface
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, dm)
    }
    val sourceHeight = if (sourceText.isEmpty()) 0f else sourcePaint.fontMetrics.descent - sourcePaint.fontMetrics.ascent
    val textWidth = (w - pad * 2).coerceAtLeast(1)
    val textArea = (h - pad * 2 - sourceHeight.toInt()).coerceAtLeast(1)

    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = textColor; this.typeface = typeface }
    var sizeSp = 16f
    var layout: StaticLayout
    do {
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, dm)
        layout = StaticLayout.Builder.obtain(hadithText, 0, hadithText.length, textPaint, textWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.1f).build()
        sizeSp -= 1f
    } while (layout.height > textArea && sizeSp >= 8f)

    val top = pad + ((textArea - layout.height) / 2f).coerceAtLeast(0f)
    canvas.save()
    canvas.clipRect(0, pad, w, pad + textArea)
    canvas.translate(pad.toFloat(), top)
    layout.draw(canvas)
    canvas.restore()

    if (sourceText.isNotEmpty()) {
        sourcePaint.textAlign = Paint.Align.CENTER
        canvas.drawText(sourceText, w / 2f, h - pad - sourcePaint.fontMetrics.descent, sourcePaint)
    }
    return bmp
}
