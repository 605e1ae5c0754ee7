package android.support.v4.media.session

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.calendar.WidgetUtils
import app.widget.render.BracketMatch
import app.widget.render.Match
import app.widget.render.SortComparator
import app.widget.render.loadFlagBitmap
import com.bravovel.widget.WorldCupBracketWidgetProvider
import org.json.JSONArray

/**
 * The World Cup bracket widget's settings and drawing, under the name a shrinker gave them. The
 * matches are the JSON array the Flutter side saves under "wcBracket_matches" in
 * HomeWidgetPreferences: {"home_team", "away_team", "home_flag", "away_flag", "winner", "round"
 * ("R32", "R16", "QF", "SF" or "F"), "home_score", "away_score", "bracket_position" (0-based
 * within its round)}.
 */
object b_2 {
    private val ROUNDS = listOf("R32", "R16", "QF", "SF", "F")

    /** Settings file the Flutter home_widget plugin writes. */
    @JvmStatic
    fun u(context: Context): SharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    /** The number stored under [key] (any numeric type) as Float, else [default]. */
    @JvmStatic
    fun s(default: Float, context: Context, key: String): Float = WidgetUtils.toFloat(u(context).all[key], default)

    /** The saved matches, ordered by bracket position; empty when missing or malformed. */
    @JvmStatic
    fun loadMatches(context: Context): List<Match> = try {
        val arr = JSONArray(u(context).getString("wcBracket_matches", null) ?: "[]")
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            Match(
                it.optString("home_team", ""), it.optString("away_team", ""),
                it.optString("home_flag", ""), it.optString("away_flag", ""),
                it.optString("winner", ""), it.optString("round", "R32"),
                it.optInt("home_score", -1), it.optInt("away_score", -1), it.optInt("bracket_position", 0)
            )
        }.sortedWith(SortComparator(2))
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * The round bracket as a [width] x [height] bitmap: one ring per round from the round of 32
     * outside (16 matches of 2 x 11.25 degrees) to the semi-finals inside, each match an arc with
     * its two teams (the winner in bright gold), and the final in the gold centre.
     */
    @JvmStatic
    fun m(context: Context, width: Int, height: Int): Bitmap {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(WorldCupBracketWidgetProvider.blackColor)
        val cx = w / 2f
        val cy = h / 2f
        val outer = minOf(w, h) / 2f * 0.96f
        val ringW = outer / 5.5f
        val matches = loadMatches(context)
        val step = WorldCupBracketWidgetProvider.angleStepRadians
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f; color = WorldCupBracketWidgetProvider.darkGoldColor }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = ringW * 0.22f }
        for ((ring, round) in ROUNDS.dropLast(1).withIndex()) {
            val count = 16 shr ring
            val radius = outer - ringW * (ring + 0.5f)
            for (p in 0 until count) {
                val span = step * 2 * (1 shl ring)
                val slot = BracketMatch("", "", p * span, (p + 1) * span, radius)
                val match = matches.firstOrNull { it.round == round && it.bracketPosition == p }
                fill.strokeWidth = ringW * 0.9f
                fill.color = if (match == null) WorldCupBracketWidgetProvider.charcoalColor else WorldCupBracketWidgetProvider.goldColor and 0x40FFFFFF
                val oval = RectF(cx - slot.radius, cy - slot.radius, cx + slot.radius, cy + slot.radius)
                val startDeg = Math.toDegrees(slot.angleStart.toDouble()).toFloat() - 90f
                val sweep = Math.toDegrees((slot.angleEnd - slot.angleStart).toDouble()).toFloat()
                canvas.drawArc(oval, startDeg + 0.5f, sweep - 1f, false, fill)
                canvas.drawArc(RectF(oval.left - ringW / 2, oval.top - ringW / 2, oval.right + ringW / 2, oval.bottom + ringW / 2), startDeg, sweep, false, edge)
                if (match != null) drawTeams(canvas, context, match, slot, cx, cy, text, ringW)
            }
        }
        val center = ringW * 1.1f
        canvas.drawCircle(cx, cy, center, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WorldCupBracketWidgetProvider.goldColor })
        val final = matches.firstOrNull { it.round == "F" }
        text.color = WorldCupBracketWidgetProvider.blackColor
        text.textSize = ringW * 0.3f
        canvas.drawText(final?.winner?.takeIf { it.isNotEmpty() } ?: "🏆", cx, cy + text.textSize / 3, text)
        return bmp
    }

    /** Writes the two teams of [match] at the middles of the two halves of [slot]'s arc. */
    private fun drawTeams(canvas: Canvas, context: Context, match: Match, slot: BracketMatch, cx: Float, cy: Float, text: Paint, ringW: Float) {
        val mid = (slot.angleStart + slot.angleEnd) / 2
        listOf(
            Triple(match.home, match.homeFlag, (slot.angleStart + mid) / 2) to match.homeScore,
            Triple(match.away, match.awayFlag, (mid + slot.angleEnd) / 2) to match.awayScore
        ).forEach { (team, score) ->
            val (name, flagUrl, angle) = team
            val x = cx + slot.radius * Math.sin(angle.toDouble()).toFloat()
            val y = cy - slot.radius * Math.cos(angle.toDouble()).toFloat()
            val flag = flagUrl.takeIf { it.isNotEmpty() }?.let { loadFlagBitmap(context, it) }
            if (flag != null) {
                val f = ringW * 0.3f
                canvas.drawBitmap(flag, null, RectF(x - f / 2, y - f, x + f / 2, y - f * 0.3f), null)
            }
            text.color = when {
                match.winner.isEmpty() -> WorldCupBracketWidgetProvider.goldColor
                match.winner == name -> WorldCupBracketWidgetProvider.brightGoldColor
                else -> WorldCupBracketWidgetProvider.amberColor
            }
            val label = if (score >= 0) "$name $score" else name
            canvas.drawText(label.take(12), x, y + text.textSize / 2, text)
        }
    }
}
