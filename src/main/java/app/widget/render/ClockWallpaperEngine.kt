package app.widget.render

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.widget.WidgetTask
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.util.Calendar

/**
 * Draws the live wallpaper clock of [clockService] on [surfaceHolder]: WidgetTask kind 14 draws a
 * frame (background, Hijri and Gregorian date layers, day, years, time, foreground) and re-posts
 * itself on [handler] every second while [start]ed. Holds the reused time paint and the decoded
 * background and foreground images with the paths they came from. Each layer reads its settings
 * from FlutterSharedPreferences under its key: "<key>" (shown, default true), "<key>_x" and
 * "<key>_y" (centre, as fractions of the canvas), "<key>_size" (an image's width as a fraction
 * of the canvas width, a text's size in px) and "<key>_color" (a text's ARGB colour).
 */
class ClockWallpaperEngine(val clockService: WallpaperService, val surfaceHolder: SurfaceHolder) {
    val handler = Handler(Looper.getMainLooper())

    /** The time's paint, centred on its x. */
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    var lastBgPath: String? = null
    var lastFgPath: String? = null
    var cachedBg: Bitmap? = null
    var cachedFg: Bitmap? = null

    private val layerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val frame = WidgetTask(this, 14)

    /** Draws now and every second after. */
    fun start() {
        handler.removeCallbacks(frame)
        handler.post(frame)
    }

    /** Stops drawing. */
    fun stop() = handler.removeCallbacks(frame)

    /** The app's drawable named [name], or null when there is none. */
    fun loadDrawable(name: String): Drawable? {
        val id = clockService.resources.getIdentifier(name, "drawable", clockService.packageName)
        return if (id == 0) null else try { clockService.getDrawable(id) } catch (_: Exception) { null }
    }

    /** Draws [drawable] (kept to its aspect ratio) as the layer [key], unless hidden or null. */
    fun drawImageLayer(canvas: Canvas, prefs: SharedPreferences, key: String, drawable: Drawable?) {
        if (drawable == null || !isShown(prefs, key)) return
        val (defaultX, defaultY) = defaultCentre(key)
        val cx = getFloatPref(prefs, "${key}_x", defaultX) * canvas.width
        val cy = getFloatPref(prefs, "${key}_y", defaultY) * canvas.height
        val width = getFloatPref(prefs, "${key}_size", 0.3f) * canvas.width
        val ratio = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0)
            drawable.intrinsicHeight.toFloat() / drawable.intrinsicWidth else 1f
        val height = width * ratio
        drawable.setBounds(
            (cx - width / 2f).toInt(), (cy - height / 2f).toInt(),
            (cx + width / 2f).toInt(), (cy + height / 2f).toInt()
        )
        drawable.draw(canvas)
    }

    /** Draws the image of week day [day] (Calendar.DAY_OF_WEEK, 1 Sunday to 7 Saturday), "days<day>", as the layer "flutter.service_day". */
    fun drawDayNumber(canvas: Canvas, prefs: SharedPreferences, day: Int) =
        drawImageLayer(canvas, prefs, "flutter.service_day", loadDrawable("days$day"))

    /** Draws [text] in font [fontName] as the layer [key], unless hidden. */
    fun drawTextLayer(canvas: Canvas, prefs: SharedPreferences, key: String, text: String, fontName: String) {
        if (!isShown(prefs, key)) return
        val (defaultX, defaultY) = defaultCentre(key)
        layerPaint.typeface = FontRegistry.getTypeface(clockService.applicationContext, fontName)
        layerPaint.textSize = getFloatPref(prefs, "${key}_size", 60f)
        layerPaint.color = (prefs.all["${key}_color"] as? Number)?.toLong()?.toInt() ?: Color.WHITE
        canvas.drawText(
            text,
            getFloatPref(prefs, "${key}_x", defaultX) * canvas.width,
            getFloatPref(prefs, "${key}_y", defaultY) * canvas.height,
            layerPaint
        )
    }

    private fun isShown(prefs: SharedPreferences, key: String) = prefs.all[key] as? Boolean ?: true

    /** Where a layer sits until the user moves it: Hijri items left, Gregorian right, the day between. */
    private fun defaultCentre(key: String): Pair<Float, Float> = when (key) {
        "flutter.service_hijri" -> 0.3f to 0.25f
        "flutter.service_miladi" -> 0.7f to 0.25f
        "flutter.service_hijriYear" -> 0.3f to 0.35f
        "flutter.service_miladiYear" -> 0.7f to 0.35f
        else -> 0.5f to 0.7f
    }

    companion object {
        /** The prefix that Flutter's shared_preferences puts before a double stored as a string. */
        private const val FLUTTER_DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"

        /** A number setting as Float, whatever type Flutter stored it as; [default] when missing or not a number. */
        @JvmStatic
        fun getFloatPref(prefs: SharedPreferences, key: String, default: Float): Float =
            when (val v = prefs.all[key]) {
                is Number -> v.toFloat()
                is String -> v.removePrefix(FLUTTER_DOUBLE_PREFIX).toFloatOrNull() ?: default
                else -> default
            }

        /** The Hijri (Umm al-Qura) date of [calendar]'s day: year, month (1 to 12), day. */
        @JvmStatic
        fun toHijriDate(calendar: Calendar): IntArray {
            val hijri = HijrahDate.from(
                LocalDate.of(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
            )
            return intArrayOf(
                hijri.get(ChronoField.YEAR),
                hijri.get(ChronoField.MONTH_OF_YEAR),
                hijri.get(ChronoField.DAY_OF_MONTH)
            )
        }

        /** [text] with Western digits as Arabic-Indic ones. */
        @JvmStatic
        fun toArabicDigits(text: String): String = app.calendar.WidgetUtils.toArabicDigits(text)

        /** [color] with its alpha scaled by [opacity] (0 to 1). */
        @JvmStatic
        fun withAlpha(opacity: Float, color: Int): Int {
            val alpha = (Color.alpha(color) * opacity.coerceIn(0f, 1f)).toInt()
            return (color and 0x00FFFFFF) or (alpha shl 24)
        }
    }
}
