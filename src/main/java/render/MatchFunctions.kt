package render

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.util.TypedValue
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import com.bravovel.widget.MatchHorizontalWidgetProvider
import com.bravovel.widget.MatchListWidgetProvider
import com.bravovel.widget.MatchLiveNotificationService
import com.bravovel.widget.MatchWidgetProvider
import org.json.JSONArray
import org.json.JSONObject
import java.time.ZoneId
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

// Match data, dates and text bitmaps for the single-match and horizontal match widgets. The Flutter
// side saves every match as one JSON array under "all_matches" in HomeWidgetPreferences; each widget
// also keeps its own copy of the last non-empty list, so it can draw after the shared data is gone.

/** Settings file the Flutter home_widget plugin writes. */
fun getWidgetPreferences(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

/** Matches the Flutter side saved under "all_matches"; empty when missing or malformed. */
fun loadMatches(ctx: Context): List<JSONObject> =
    parseMatchArray(getWidgetPreferences(ctx).getString("all_matches", null))

/** Same data as [loadMatches], for the horizontal widget. */
fun loadAllMatches(ctx: Context): List<JSONObject> = loadMatches(ctx)

/** The single-match widget's own copy of the last list it received. */
fun loadCachedMatches(ctx: Context): List<JSONObject> = readMatchCache(ctx, MATCH_CACHE)

/** Keeps [matches] as the single-match widget's own copy. */
fun saveMatchCache(ctx: Context, matches: List<JSONObject>) = writeMatchCache(ctx, MATCH_CACHE, matches)

/** The horizontal widget's own copy of the last list it received. */
fun loadHorizontalMatches(ctx: Context): List<JSONObject> = readMatchCache(ctx, HORIZONTAL_CACHE)

/** Keeps [matches] as the horizontal widget's own copy. */
fun saveHorizontalMatchCache(ctx: Context, matches: List<JSONObject>) = writeMatchCache(ctx, HORIZONTAL_CACHE, matches)

private const val MATCH_CACHE = "match_widget_cache"
private const val HORIZONTAL_CACHE = "match_h_widget_cache"

internal fun parseMatchArray(json: String?): List<JSONObject> {
    if (json.isNullOrEmpty()) return emptyList()
    return try {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    } catch (e: Exception) {
        WidgetHelpers.logError("❌ parseMatches: ", e.message ?: "", "MatchWidget")
        emptyList()
    }
}

internal fun readMatchCache(ctx: Context, file: String): List<JSONObject> =
    parseMatchArray(ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getString("matches", null))

internal fun writeMatchCache(ctx: Context, file: String, matches: List<JSONObject>) {
    ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        .putString("matches", JSONArray(matches).toString()).apply()
}

/** Parses a match_time such as "2026-06-11T19:00:00Z" or "2026-06-11T22:00:00+03:00"; null if none fits. */
fun parseIsoDate(s: String): Date? = MatchLiveNotificationService.parseDate(s)

/** Same as [parseIsoDate]. */
fun parseIsoDateAlt(s: String): Date? = parseIsoDate(s)

private fun isLive(m: JSONObject) = m.optString("status") == "LIVE" || m.optString("status") == "HT"

private fun matchTime(m: JSONObject): Long? = parseIsoDate(m.optString("match_time", ""))?.time

/**
 * The match to show by default: the first LIVE or HT match; else the next one to kick off (the
 * earliest start at or after now that has not finished); else the one that started last; else 0.
 */
fun findCurrentMatchIndex(matches: List<JSONObject>, now: Long = System.currentTimeMillis()): Int {
    matches.indexOfFirst { isLive(it) }.let { if (it >= 0) return it }
    var best = -1
    var bestTime = Long.MAX_VALUE
    matches.forEachIndexed { i, m ->
        val t = matchTime(m) ?: return@forEachIndexed
        if (t >= now && m.optString("status") != "FINISHED" && t < bestTime) { best = i; bestTime = t }
    }
    if (best >= 0) return best
    var latest = Long.MIN_VALUE
    matches.forEachIndexed { i, m ->
        val t = matchTime(m) ?: return@forEachIndexed
        if (t > latest) { best = i; latest = t }
    }
    return if (best >= 0) best else 0
}

/** The first LIVE or HT match, else the match whose start is nearest to now (before or after), else 0. */
fun findClosestMatchIndex(matches: List<JSONObject>, now: Long = System.currentTimeMillis()): Int {
    matches.indexOfFirst { isLive(it) }.let { if (it >= 0) return it }
    var best = 0
    var bestDistance = Long.MAX_VALUE
    matches.forEachIndexed { i, m ->
        val t = matchTime(m) ?: return@forEachIndexed
        val d = Math.abs(t - now)
        if (d < bestDistance) { best = i; bestDistance = d }
    }
    return best
}

/** "global_use12h" in HomeWidgetPreferences, 12-hour by default as the horizontal widget reads it. */
fun is12HourFormat(ctx: Context): Boolean =
    try { getWidgetPreferences(ctx).getBoolean("global_use12h", true) } catch (_: Exception) { true }

private val HIJRI_MONTHS = arrayOf(
    "محرم", "صفر", "ربيع الأول", "ربيع الثاني", "جمادى الأولى", "جمادى الآخرة",
    "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"
)

/** The Hijri date of [date] on the Riyadh calendar day, moved by the "hijriOffset" setting in days. */
internal fun hijriOf(ctx: Context, date: Date): HijrahDate {
    val offset = WidgetUtils.toInt(0, getWidgetPreferences(ctx).all["hijriOffset"])
    val day = date.toInstant().atZone(ZoneId.of("Asia/Riyadh")).toLocalDate()
    return HijrahDate.from(day).plus(offset.toLong(), ChronoUnit.DAYS)
}

/** Day and Hijri month name, e.g. "12 رمضان". */
fun formatHijriDate(ctx: Context, date: Date): String {
    val h = hijriOf(ctx, date)
    return "${h.get(ChronoField.DAY_OF_MONTH)} ${HIJRI_MONTHS[h.get(ChronoField.MONTH_OF_YEAR) - 1]}"
}

/** Same as [formatHijriDate]. */
fun formatHijriDateShort(ctx: Context, date: Date): String = formatHijriDate(ctx, date)

/** A font by its settings name, as every widget resolves it. */
fun loadTypeface(ctx: Context, fontKey: String): Typeface = FontRegistry.getTypeface(ctx, fontKey)

/** Same as [loadTypeface]. */
fun getTypeface(ctx: Context, fontKey: String): Typeface = loadTypeface(ctx, fontKey)

/** A stored number of any type as Float (see WidgetUtils.toFloat), else [default]. */
fun toFloatOrDefaultAlt(value: Any?, default: Float): Float = WidgetUtils.toFloat(value, default)

/** Same as [toFloatOrDefaultAlt]. */
fun toFloatConverted(value: Any?, default: Float): Float = WidgetUtils.toFloat(value, default)

/** A stored "AARRGGBB" hex colour, else [default]. */
fun parseHexOrDefaultAlt(default: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(default, hex)

/** Same as [parseHexOrDefaultAlt]. */
fun parseHexIntValue(default: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(default, hex)

/** The solid or two-colour card background of the match widget (see MatchListWidgetProvider). */
fun createGradientBackground(startColor: Int, endColor: Int, alpha: Float, showGradient: Boolean): Bitmap =
    MatchListWidgetProvider.createGradientBitmap(startColor, endColor, alpha, showGradient)

/**
 * A 600x300 background fading from [leftColor] through [centerColor] to [rightColor]; the side
 * colours take [sideAlpha] and the centre [centerAlpha] (0..1). [reversed] swaps the sides.
 */
fun createMatchFadeBitmap(
    leftColor: Int, rightColor: Int, centerColor: Int,
    sideAlpha: Float, centerAlpha: Float, reversed: Boolean
): Bitmap {
    val w = 600
    val h = 300
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    fun withAlpha(c: Int, a: Float) = Color.argb((a * 255).toInt().coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))
    val first = withAlpha(if (reversed) rightColor else leftColor, sideAlpha)
    val last = withAlpha(if (reversed) leftColor else rightColor, sideAlpha)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(0f, 0f, w.toFloat(), 0f,
            intArrayOf(first, withAlpha(centerColor, centerAlpha), last), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
    }
    Canvas(bmp).drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
    return bmp
}

/** Same as [createMatchFadeBitmap]. */
fun createMatchHorizontalFadeBitmap(
    leftColor: Int, rightColor: Int, centerColor: Int,
    sideAlpha: Float, centerAlpha: Float, reversed: Boolean
): Bitmap = createMatchFadeBitmap(leftColor, rightColor, centerColor, sideAlpha, centerAlpha, reversed)

/**
 * Draws [text] in [color] at [sizeSp] into a bitmap just large enough for it, placed by [align]
 * (LEFT, CENTER or RIGHT) in a width of at least [minWidthPx]. Empty text gives a 1x1 transparent
 * bitmap.
 */
internal fun drawMatchText(
    ctx: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?,
    bold: Boolean, align: Paint.Align, minWidthPx: Int = 0
): Bitmap {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp.coerceAtLeast(1f), ctx.resources.displayMetrics)
        this.typeface = if (bold) Typeface.create(typeface ?: Typeface.DEFAULT, Typeface.BOLD) else typeface
        this.color = color
        textAlign = align
    }
    if (text.isEmpty()) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    val fm = paint.fontMetrics
    val pad = (paint.textSize * 0.15f).toInt() + 2
    val w = ((paint.measureText(text) + pad * 2).toInt()).coerceAtLeast(minWidthPx).coerceAtLeast(1)
    val h = ((fm.descent - fm.ascent) + pad * 2).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val x = when (align) {
        Paint.Align.LEFT -> pad.toFloat()
        Paint.Align.RIGHT -> (w - pad).toFloat()
        else -> w / 2f
    }
    Canvas(bmp).drawText(text, x, pad - fm.ascent, paint)
    return bmp
}

/** [text] centred in a bitmap sized to it; bold when [bold]. */
fun renderCenteredTextX(ctx: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean = false): Bitmap =
    drawMatchText(ctx, text, color, sizeSp, typeface, bold, Paint.Align.CENTER)

/**
 * Same as [renderCenteredTextX]; [flags] is the caller's default-argument mask (64 or 96) and
 * changes nothing once [bold] is given.
 */
fun renderCenteredText(ctx: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean, flags: Int): Bitmap =
    renderCenteredTextX(ctx, text, color, sizeSp, typeface, bold)

/** [text] drawn against the [align] edge of a bitmap sized to it. */
fun createAlignedTextBitmapAlt2(ctx: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean, align: Paint.Align): Bitmap =
    drawMatchText(ctx, text, color, sizeSp, typeface, bold, align)

/** Same as [createAlignedTextBitmapAlt2]. */
fun createAlignedTextBitmap2(ctx: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean, align: Paint.Align): Bitmap =
    drawMatchText(ctx, text, color, sizeSp, typeface, bold, align)

/** Redraws every placed single-match widget through its provider's onUpdate. */
fun updateMatchWidgets(ctx: Context) {
    val mgr = AppWidgetManager.getInstance(ctx)
    val ids = WidgetHelpers.getWidgetIds(ctx, MatchWidgetProvider::class.java, mgr)
    if (ids.isNotEmpty()) MatchWidgetProvider().onUpdate(ctx, mgr, ids)
}

/** Redraws every placed horizontal match widget through its provider's onUpdate. */
fun updateMatchHorizontalWidgets(ctx: Context) {
    val mgr = AppWidgetManager.getInstance(ctx)
    val ids = WidgetHelpers.getWidgetIds(ctx, MatchHorizontalWidgetProvider::class.java, mgr)
    if (ids.isNotEmpty()) MatchHorizontalWidgetProvider().onUpdate(ctx, mgr, ids)
}
