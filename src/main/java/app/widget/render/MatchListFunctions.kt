package app.widget.render

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import com.bravovel.widget.MatchListWidgetProvider
import org.json.JSONObject
import render.drawMatchText
import render.hijriOf
import render.is12HourFormat
import render.loadMatches
import render.parseIsoDate
import render.readMatchCache
import render.writeMatchCache
import java.io.File
import java.net.URI
import java.time.temporal.ChronoField
import java.util.Date

// Match data, dates and text bitmaps for the match-list widget, read from the same "all_matches"
// JSON array as the other match widgets, with the list widget's own copy of the last list.

private const val LIST_CACHE = "match_list_widget_cache"

/** Matches the Flutter side saved under "all_matches" in HomeWidgetPreferences. */
fun loadAllMatchesList(ctx: Context): List<JSONObject> = loadMatches(ctx)

/** The list widget's own copy of the last list it received. */
fun loadListMatches(ctx: Context): List<JSONObject> = readMatchCache(ctx, LIST_CACHE)

/** Keeps [matches] as the list widget's own copy. */
fun saveListMatchCache(ctx: Context, matches: List<JSONObject>) = writeMatchCache(ctx, LIST_CACHE, matches)

/** Same as render.parseIsoDate. */
fun parseIsoDate2(s: String): Date? = parseIsoDate(s)

/** Same as render.is12HourFormat. */
fun isUse12HourClock(ctx: Context): Boolean = is12HourFormat(ctx)

/** The Hijri day and month as "dd/MM", e.g. "05/09", the short form the list rows use. */
fun formatHijriDateAlt(ctx: Context, date: Date): String {
    val h = hijriOf(ctx, date)
    return "%02d/%02d".format(h.get(ChronoField.DAY_OF_MONTH), h.get(ChronoField.MONTH_OF_YEAR))
}

/** A stored number of any type as Float (see WidgetUtils.toFloat), else [default]. */
fun Any?.toFloatOrDefault2(default: Float): Float = WidgetUtils.toFloat(this, default)

/** A stored "AARRGGBB" hex colour, else [default]. */
fun parseHexOrDefault(default: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(default, hex)

/** [text] centred in a bitmap sized to it. */
fun renderCenteredTextW(ctx: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean = false): Bitmap =
    drawMatchText(ctx, text, color, sizeSp, typeface, bold, Paint.Align.CENTER)

/** [text] drawn against the [align] edge of a bitmap sized to it. */
fun createAlignedTextBitmapAlt(ctx: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean, align: Paint.Align): Bitmap =
    drawMatchText(ctx, text, color, sizeSp, typeface, bold, align)

/**
 * A flag without network access: the Base64 image the Flutter side saved for [url] in the
 * "flag_cache" JSON object of HomeWidgetPreferences, or the file a file: URL names. Null otherwise,
 * and the caller then downloads it on a background thread.
 */
fun loadFlagBitmap(ctx: Context, url: String): Bitmap? {
    return try {
        val cache = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).getString("flag_cache", null)
        val base64 = cache?.let { JSONObject(it).optString(url, "") }.orEmpty()
        when {
            base64.isNotEmpty() -> Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            url.startsWith("file:") -> BitmapFactory.decodeFile(File(URI(url)).path)
            else -> null
        }
    } catch (e: Exception) {
        WidgetHelpers.logError("❌ loadFlagBitmap: ", e.message ?: "", "MatchListWidget")
        null
    }
}

/** Redraws every placed match-list widget through its provider's onUpdate. */
fun updateMatchListWidgets(ctx: Context) {
    val mgr = AppWidgetManager.getInstance(ctx)
    val ids = WidgetHelpers.getWidgetIds(ctx, MatchListWidgetProvider::class.java, mgr)
    if (ids.isNotEmpty()) MatchListWidgetProvider().onUpdate(ctx, mgr, ids)
}
