package app.widget.render

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import com.bravovel.widget.GroupStandingsWidgetProvider
import com.bravovel.widget.MatchListWidgetProvider
import org.json.JSONObject
import render.drawMatchText

/**
 * Loads the group standings the Flutter side saved and hands them to a callback on the main
 * thread, after the caller has pushed its own update. The standings are the JSON object under
 * "group_standings" in HomeWidgetPreferences: group number ("1".."12") to an array of team rows
 * ({"team_name", "team_logo", "position", "played", "won", "drawn", "lost", "points",
 * "group_name"}).
 */
class WidgetScope {
    /**
     * A StandingsSaver (a widget with no standings yet) is always served. Other callbacks, the
     * background refresh of a widget that already shows standings, run at most once per
     * [THROTTLE_MS] and never while another load is pending. Nothing is handed on when no standings
     * are saved.
     */
    fun refreshThrottled(callback: (Map<Int, List<JSONObject>?>) -> Unit) {
        if (callback is StandingsSaver) appContext = callback.context.applicationContext ?: callback.context
        val context = appContext ?: return
        if (callback !is StandingsSaver) {
            if (GroupStandingsWidgetProvider.loading ||
                System.currentTimeMillis() - GroupStandingsWidgetProvider.lastUpdateTime < THROTTLE_MS) return
            GroupStandingsWidgetProvider.loading = true
        }
        Handler(Looper.getMainLooper()).post {
            try {
                val groups = loadStandings(context)
                GroupStandingsWidgetProvider.lastUpdateTime = System.currentTimeMillis()
                if (groups.isNotEmpty()) callback(groups)
            } catch (e: Exception) {
                WidgetHelpers.logError("❌ standings: ", e.message ?: "", "GroupWidget")
            } finally {
                if (callback !is StandingsSaver) GroupStandingsWidgetProvider.loading = false
            }
        }
    }

    companion object {
        const val THROTTLE_MS = 5 * 60_000L

        /** The application context last seen, from which the standings are read. */
        @Volatile
        var appContext: Context? = null

        /** The saved standings by group number; empty when missing or malformed. */
        @JvmStatic
        fun loadStandings(context: Context): Map<Int, List<JSONObject>?> {
            val json = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                .getString("group_standings", null) ?: return emptyMap()
            return try {
                val obj = JSONObject(json)
                obj.keys().asSequence().mapNotNull { key ->
                    val group = key.toIntOrNull() ?: return@mapNotNull null
                    val arr = obj.optJSONArray(key)
                    group to arr?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
                }.toMap()
            } catch (_: Exception) {
                emptyMap()
            }
        }

        /** Redraws every placed group-standings widget. */
        @JvmStatic
        fun updateGroupStandingsWidgets(context: Context) {
            appContext = context.applicationContext ?: context
            val mgr = AppWidgetManager.getInstance(context)
            val ids = WidgetHelpers.getWidgetIds(context, GroupStandingsWidgetProvider::class.java, mgr)
            if (ids.isEmpty()) return
            val provider = GroupStandingsWidgetProvider()
            ids.forEach { provider.updateWidget(it, mgr, context) }
        }

        /** A stored number of any type as Float (see WidgetUtils.toFloat), else [default]. */
        @JvmStatic
        fun toFloatOrTwenty(value: Any?, default: Float): Float = WidgetUtils.toFloat(value, default)

        /** A stored "AARRGGBB" hex colour, else [default]. */
        @JvmStatic
        fun parseHexColor2(default: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(default, hex)

        /** A gradient from [startColor] to [endColor] at [alpha] (0..1), see MatchListWidgetProvider. */
        @JvmStatic
        fun createAlphaGradientBitmap(alpha: Float, startColor: Int, endColor: Int): Bitmap =
            MatchListWidgetProvider.createGradientBitmap(startColor, endColor, alpha, true)

        /**
         * [text] centred in a bitmap sized to it. [flags] is the caller's default-argument mask:
         * 96 (bit 32 set) draws regular weight, 64 bold.
         */
        @JvmStatic
        fun createCenteredTextBitmap(context: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, flags: Int): Bitmap =
            drawMatchText(context, text, color, sizeSp, typeface, flags and 32 == 0, Paint.Align.CENTER)

        /** [text] drawn against the [align] edge of a bitmap sized to it. */
        @JvmStatic
        fun createAlignedTextBitmap(context: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean, align: Paint.Align): Bitmap =
            drawMatchText(context, text, color, sizeSp, typeface, bold, align)
    }
}
