package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import app.widget.render.FontRegistry
import app.widget.render.WidgetScope
import app.widget.render.createAlignedTextBitmapAlt
import app.widget.render.renderCenteredTextW
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import render.createAlignedTextBitmap2
import render.findClosestMatchIndex
import render.findCurrentMatchIndex
import render.parseIsoDate
import render.renderCenteredTextX
import testing.WidgetHost
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Taps, resizes and reads for the football and text widget tests. */
internal object Ft {
    val ctx get() = WidgetHost.context

    fun image(id: Int, view: String): Bitmap? = WidgetHost.images(WidgetHost.view(id))[view]

    fun text(id: Int, view: String): String =
        (WidgetHost.views(WidgetHost.view(id)).first { WidgetHost.name(it) == view } as android.widget.TextView).text.toString()

    fun shows(id: Int, view: String, expected: Bitmap) =
        assertTrue("$view shows another image", image(id, view)?.sameAs(expected) == true)

    /**
     * Clicks [view] as the launcher does; the broadcast it sends reaches its receiver once, through
     * Robolectric where the manifest filter names the action, else through WidgetHost.deliver.
     */
    @Suppress("UNCHECKED_CAST")
    fun tap(id: Int, view: String) {
        val app = shadowOf(WidgetHost.context as android.app.Application)
        val before = app.broadcastIntents.size
        WidgetHost.views(WidgetHost.view(id)).first { WidgetHost.name(it) == view }.performClick()
        val sent = app.broadcastIntents.drop(before).last()
        val target = sent.component!!.className
        if (app.getReceiversForIntent(sent).any { it.javaClass.name == target }) WidgetHost.settle()
        else WidgetHost.deliver(Class.forName(target) as Class<BroadcastReceiver>, sent)
    }

    fun resize(provider: Class<out AppWidgetProvider>, id: Int, minW: Int, maxW: Int, minH: Int, maxH: Int) {
        val opts = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minW); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxW)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minH); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxH)
        }
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, opts)
        WidgetHost.deliver(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, opts))
    }

    fun until(what: String, cond: () -> Boolean) {
        repeat(250) { if (cond()) return; WidgetHost.settle(1) }
        assertTrue(what, cond())
    }

    /** Empties a provider's in-memory list, as after a process restart. */
    fun restart(provider: Class<*>, field: String) =
        provider.getDeclaredField(field).apply { isAccessible = true }.set(null, emptyList<Any>())
}

@RunWith(RobolectricTestRunner::class)
class FootballWidgetsTest {
    private val ctx = WidgetHost.context
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L
    private val light = Color.rgb(0xF5, 0xF5, 0xF5)

    private fun iso(t: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(t))

    private fun match(home: String, at: Long, status: String = "FIXTURE", score: Int = -1, flag: String = "") = JSONObject()
        .put("home_team", home).put("away_team", "$home-2").put("match_time", iso(at)).put("status", status)
        .put("home_score", score).put("away_score", score).put("home_flag", flag)

    private fun saveMatches(vararg m: JSONObject) = WidgetHost.prefs().edit().putString("all_matches", JSONArray(m.toList()).toString()).commit()

    private fun png(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun matchWidgetShowsTheCurrentMatchAndStepsThroughTheList() {
        saveMatches(match("A", now - 24 * hour, "FINISHED", 2), match("C", now + 24 * hour))
        val id = WidgetHost.place(MatchWidgetProvider::class.java)
        val tf = FontRegistry.getTypeface(ctx, "custom14")
        fun team(t: String) = renderCenteredTextX(ctx, t, light, 20f, tf, true)
        Ft.shows(id, "txt_home", team("C"))
        Ft.tap(id, "prev_match")
        Ft.shows(id, "txt_home", team("A"))
        Ft.shows(id, "txt_time", renderCenteredTextX(ctx, "2 - 2", Color.rgb(0xAA, 0xAA, 0xAA), 26f, tf, true))
        Ft.restart(MatchWidgetProvider::class.java, "matches")
        Ft.tap(id, "next_match")
        Ft.shows(id, "txt_home", team("C"))

        WidgetHost.prefs().edit().putString("all_matches", "not json").commit()
        WidgetHost.update(MatchWidgetProvider::class.java, id)
        Ft.shows(id, "txt_home", team("C"))

        saveMatches(match("E", now + hour))
        Ft.tap(id, "refresh")
        Ft.shows(id, "txt_home", team("E"))
        WidgetHost.prefs().edit().putBoolean("match_mw1_enableGlass", true).commit()
        Ft.resize(MatchWidgetProvider::class.java, id, 200, 400, 100, 150)
        val d = ctx.resources.displayMetrics.density
        assertEquals((400 * d).toInt(), Ft.image(id, "widget_bg")!!.width)
        assertEquals((150 * d).toInt(), Ft.image(id, "widget_bg")!!.height)
    }

    @Test
    fun matchListPagesFourMatchesAtATimeAndGoesCompactWhenNarrow() {
        MatchListWidgetProvider.matchList = emptyList()
        val id = WidgetHost.place(MatchListWidgetProvider::class.java)
        Ft.shows(id, "row1_score_time", renderCenteredTextW(ctx, "افتح التطبيق للتحديث", light, 14f, FontRegistry.getTypeface(ctx, "ayman14")))

        // Only H5's flag loads (from the flag cache); the others' downloads fail.
        saveMatches(*(1..5).map { match("H$it", now + it * hour, flag = "http://127.0.0.1:1/$it.png") }.toTypedArray())
        WidgetHost.prefs().edit().putString("flag_cache", JSONObject().put("http://127.0.0.1:1/5.png",
            android.util.Base64.encodeToString(png(Color.BLUE), android.util.Base64.DEFAULT)).toString()).commit()
        WidgetHost.update(MatchListWidgetProvider::class.java, id)
        val tf = FontRegistry.getTypeface(ctx, "ayman14")
        fun home(t: String) = createAlignedTextBitmapAlt(ctx, t, light, 14f, tf, true, Paint.Align.RIGHT)
        Ft.shows(id, "row1_home_team", home("H1"))
        Ft.shows(id, "row4_home_team", home("H4"))
        Ft.tap(id, "btn_next_page")
        Ft.shows(id, "row1_home_team", home("H5"))
        assertTrue("row1_home_flag" in WidgetHost.images(WidgetHost.view(id)))
        assertFalse("row2_home_team" in WidgetHost.images(WidgetHost.view(id)))
        Ft.tap(id, "btn_prev_page")
        Ft.shows(id, "row2_home_team", home("H2"))
        assertFalse("H5's flag left on H1's row", "row1_home_flag" in WidgetHost.images(WidgetHost.view(id)))

        Ft.resize(MatchListWidgetProvider::class.java, id, 200, 240, 100, 200)
        val shown = WidgetHost.images(WidgetHost.view(id))
        assertFalse("row1_home_team" in shown)
        assertTrue("row1_score_time" in shown)
    }

    @Test
    fun horizontalMatchShowsTheClosestMatchAndStepsThroughTheList() {
        saveMatches(match("A", now - 2 * hour, "LIVE", 1), match("C", now + 72 * hour), match("F", now + 96 * hour))
        val id = WidgetHost.place(MatchHorizontalWidgetProvider::class.java)
        val tf = FontRegistry.getTypeface(ctx, "ayman14")
        fun home(t: String) = createAlignedTextBitmap2(ctx, t, light, 14f, tf, true, Paint.Align.LEFT)
        Ft.shows(id, "tv_home_team", home("A"))
        Ft.tap(id, "btn_next")
        Ft.shows(id, "tv_home_team", home("C"))
        Ft.tap(id, "btn_next")
        Ft.tap(id, "btn_prev")
        Ft.shows(id, "tv_home_team", home("C"))

        Ft.resize(MatchHorizontalWidgetProvider::class.java, id, 250, 300, 100, 150)
        assertFalse("tv_home_team" in WidgetHost.images(WidgetHost.view(id)))
        assertTrue("tv_time" in WidgetHost.images(WidgetHost.view(id)))
    }

    @Test
    fun groupStandingsShowEachGroupInPositionOrder() {
        fun row(pos: Int, name: String) = JSONObject().put("position", pos).put("team_name", name).put("points", 9 - pos).put("group_name", "G$name")
        WidgetHost.prefs().edit().putString("group_standings", JSONObject()
            .put("1", JSONArray(listOf(row(2, "X"), row(1, "Y")))).put("2", JSONArray(listOf(row(1, "Z")))).toString()).commit()
        val id = WidgetHost.place(GroupStandingsWidgetProvider::class.java)
        val tf = FontRegistry.getTypeface(ctx, "appfont14")
        fun team(t: String) = WidgetScope.createAlignedTextBitmap(ctx, t, light, 14f, tf, false, Paint.Align.LEFT)
        Ft.shows(id, "tv1", team("Y"))
        Ft.shows(id, "tv2", team("X"))
        Ft.shows(id, "tvTitle", WidgetScope.createCenteredTextBitmap(ctx, "GY", light, 16f, tf, 64))
        assertFalse("tv3" in WidgetHost.images(WidgetHost.view(id)))
        Ft.tap(id, "btnNext")
        Ft.shows(id, "tv1", team("Z"))
        assertFalse("tv2" in WidgetHost.images(WidgetHost.view(id)))
        Ft.tap(id, "btnPrev")
        Ft.tap(id, "btnPrev")
        Ft.shows(id, "tvTitle", WidgetScope.createCenteredTextBitmap(ctx, "المجموعة 12", light, 16f, tf, 64))

        WidgetHost.prefs().edit().putString("group_standings", JSONObject().put("1", JSONArray(listOf(row(1, "W")))).toString()).commit()
        Ft.tap(id, "btnRefresh")
        Ft.shows(id, "tv1", team("W"))
        WidgetHost.prefs().edit().putBoolean("group_enableGlass_gw1", true).commit()
        Ft.resize(GroupStandingsWidgetProvider::class.java, id, 200, 360, 200, 360)
        assertEquals((360 * ctx.resources.displayMetrics.density).toInt(), Ft.image(id, "widget_bg")!!.width)
    }

    @Test
    fun bracketDrawsOnlyAFullSetOf32TeamsAndReloadsOnItsRefreshTap() {
        Ft.restart(BracketWidgetProvider::class.java, "teams")
        fun teams(prefix: String, n: Int = 32, flag: String = "") = JSONArray((1..n).map { JSONObject().put("name", "$prefix$it").put("flag", flag) }).toString()
        WidgetHost.prefs().edit().putString("bracket_teams", teams("T", 31)).commit()
        val id = WidgetHost.place(BracketWidgetProvider::class.java)
        assertFalse("widget_32_img" in WidgetHost.images(WidgetHost.view(id)))

        WidgetHost.prefs().edit().putString("bracket_teams", teams("T")).commit()
        WidgetHost.update(BracketWidgetProvider::class.java, id)
        val first = Ft.image(id, "widget_32_img")!!
        assertTrue(WidgetHost.inked(first) > 0.9)
        WidgetHost.prefs().edit().putString("bracket_teams", teams("U")).commit()
        Ft.tap(id, "background")
        assertFalse(first.sameAs(Ft.image(id, "widget_32_img")))
        // A flag URL's file name is no drawable name: ".../sa.png" draws no R.drawable.sa.
        WidgetHost.prefs().edit().putString("bracket_teams", teams("T", flag = "https://flags.invalid/sa.png")).commit()
        Ft.tap(id, "background")
        assertTrue(first.sameAs(Ft.image(id, "widget_32_img")))
        Ft.resize(BracketWidgetProvider::class.java, id, 300, 400, 300, 420)
        assertEquals((400 * ctx.resources.displayMetrics.density).toInt(), Ft.image(id, "widget_32_img")!!.width)
    }

    @Test
    fun worldCupBracketDrawsTheSavedMatchesAndOpensItsSettings() {
        fun save(winner: String) = WidgetHost.prefs().edit().putString("wcBracket_matches", JSONArray(listOf(
            JSONObject().put("home_team", "A").put("away_team", "B").put("round", "R32").put("bracket_position", 3).put("winner", winner),
            JSONObject().put("home_team", "A").put("away_team", "C").put("round", "F").put("winner", winner)
        )).toString()).commit()
        save("")
        val id = WidgetHost.place(WorldCupBracketWidgetProvider::class.java)
        val first = Ft.image(id, "widgetImageView")!!
        save("A")
        WidgetHost.update(WorldCupBracketWidgetProvider::class.java, id)
        assertFalse(first.sameAs(Ft.image(id, "widgetImageView")))
        Ft.resize(WorldCupBracketWidgetProvider::class.java, id, 250, 250, 250, 250)
        assertEquals(Ft.image(id, "widgetImageView")!!.width, Ft.image(id, "widgetImageView")!!.height)
        assertFalse(Ft.image(id, "widgetImageView")!!.width == first.width)

        WidgetHost.views(WidgetHost.view(id)).first { WidgetHost.name(it) == "widgetImageView" }.performClick()
        val started = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals("wcBracket_$id", started.getStringExtra("widgetType"))
    }

    @Test
    fun flagsLoadFromTheirUrls() {
        val png = png(Color.RED)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } }
        server.start()
        try {
            val base = "http://${server.address.address.hostAddress}:${server.address.port}"
            saveMatches(match("A", now + hour, flag = "$base/a.png"), match("B", now + 2 * hour, flag = "$base/saved.png"))
            WidgetHost.prefs().edit().putString("flag_cache", JSONObject()
                .put("$base/saved.png", android.util.Base64.encodeToString(png(Color.BLUE), android.util.Base64.DEFAULT)).toString()).commit()
            WidgetHost.prefs().edit().putString("group_standings", JSONObject().put("1", JSONArray(listOf(
                JSONObject().put("position", 1).put("team_name", "A").put("team_logo", "$base/l.png")))).toString()).commit()
            val red = { id: Int, view: String -> Ft.image(id, view)?.let { it.getPixel(it.width / 2, it.height / 2) == Color.RED } == true }
            val blue = Ft.image(WidgetHost.place(MatchListWidgetProvider::class.java), "row2_home_flag")!!
            val single = WidgetHost.place(MatchWidgetProvider::class.java)
            val list = WidgetHost.place(MatchListWidgetProvider::class.java)
            val horizontal = WidgetHost.place(MatchHorizontalWidgetProvider::class.java)
            val group = WidgetHost.place(GroupStandingsWidgetProvider::class.java)
            Ft.until("match flag") { red(single, "home_flag") }
            Ft.until("list flag") { red(list, "row1_home_flag") }
            Ft.until("horizontal flag") { red(horizontal, "iv_home_flag") }
            Ft.until("group logo") { red(group, "tv1Icon") }
            assertEquals(Color.BLUE, blue.getPixel(blue.width / 2, blue.height / 2))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun matchChoiceAndDates() {
        fun at(h: Long, status: String = "FIXTURE") = match("x", now + h * hour, status)
        assertEquals(1, findCurrentMatchIndex(listOf(at(-3), at(2), at(1, "FINISHED"), at(5)), now))
        assertEquals(2, findCurrentMatchIndex(listOf(at(-3), at(2), at(-9, "HT")), now))
        assertEquals(1, findCurrentMatchIndex(listOf(at(-5), at(-1), at(-3)), now))
        assertEquals(0, findClosestMatchIndex(listOf(at(-1), at(2)), now))
        assertEquals(1, findClosestMatchIndex(listOf(at(-3), at(2)), now))
        assertEquals(1781204400000L, parseIsoDate("2026-06-11T19:00:00Z")!!.time)
        assertEquals(1781204400000L, parseIsoDate("2026-06-11T22:00:00+03:00")!!.time)
        assertEquals(1781204400000L, parseIsoDate("2026-06-11T19:00:00.000Z")!!.time)
        assertEquals(null, parseIsoDate("11/06/2026"))
    }
}
