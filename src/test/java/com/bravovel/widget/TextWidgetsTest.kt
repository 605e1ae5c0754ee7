/*
 * Robolectric tests for the text widgets: azkar, hadith, Quran verse, tasbih and text rotation.
 * Each test places a widget through WidgetHost, writes preference keys to steer it, then checks
 * the text and bitmaps it shows. The bitmap checks draw the expected image with the same renderer,
 * font, size and colours the widget should use and compare it pixel for pixel. Because of this, a
 * change to a widget's font, colour or size must be made in the matching expected call as well.
 * Tests that depend on time move saved timestamps or day numbers back instead of waiting.
 */
package com.bravovel.widget

import android.graphics.Color
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import render.createHadithBitmap
import render.nextHadith
import testing.WidgetHost
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class TextWidgetsTest {
    private val ctx = WidgetHost.context
    private val density = ctx.resources.displayMetrics.density
    /**
     * One hour in milliseconds; setting a last-update time to now minus 2 * hour puts it past a
     * one-hour interval.
     */
    private val hour = 3_600_000L

    /**
     * Builds the JSON the rotation widget reads, e.g. items("a", "b") gives
     * [{"text":"a"},{"text":"b"}].
     */
    private fun items(vararg texts: String) = JSONArray(texts.map { JSONObject().put("text", it) }).toString()

    /**
     * The morning list has three entries, so stepping back twice from 2/3 goes to 1/3 and then
     * wraps to 3/3. The sleep list has four entries.
     */
    @Test
    fun azkarStepsThroughEachListAndCountsTasbih() {
        val id = WidgetHost.place(AzkarWidgetProvider::class.java)
        val morning = Ft.text(id, "category_text_view")
        val first = Ft.image(id, "azkar_content_image_view")!!
        assertTrue(morning.endsWith("(1/3)"))
        Ft.tap(id, "button_next")
        assertTrue(Ft.text(id, "category_text_view").endsWith("(2/3)"))
        assertFalse(first.sameAs(Ft.image(id, "azkar_content_image_view")))
        Ft.tap(id, "button_prev")
        Ft.tap(id, "button_prev")
        assertTrue(Ft.text(id, "category_text_view").endsWith("(3/3)"))
        Ft.tap(id, "button_sleep")
        assertTrue(Ft.text(id, "category_text_view").endsWith("(1/4)"))
        assertFalse(Ft.text(id, "category_text_view") == morning)

        // The tasbih counter starts at 0 with a target of 33. counter_container counts one tap,
        // and counter_touch_area brings the count back to 0.
        Ft.tap(id, "button_tasbih")
        assertEquals("0", Ft.text(id, "counter_text_view"))
        assertEquals("/33", Ft.text(id, "target_text_view"))
        Ft.tap(id, "counter_container")
        Ft.tap(id, "counter_container")
        assertEquals("2", Ft.text(id, "counter_text_view"))
        Ft.tap(id, "counter_touch_area")
        assertEquals("0", Ft.text(id, "counter_text_view"))

        // Swaps in a two-phrase list with targets 2 and 5. Two taps reach the first target and
        // move on to phrase 2/2 with a fresh count against /5.
        WidgetHost.prefs().edit().putString("azkar_tasbihList_az1", JSONArray(listOf(
            JSONObject().put("text", "a").put("count", 2), JSONObject().put("text", "b").put("count", 5))).toString()).commit()
        Ft.tap(id, "counter_container")
        Ft.tap(id, "counter_container")
        assertTrue(Ft.text(id, "category_text_view").endsWith("(2/2)"))
        assertEquals("0" to "/5", Ft.text(id, "counter_text_view") to Ft.text(id, "target_text_view"))
        // One tap brings the count to 1. Stepping back then shows 0, so moving between phrases
        // does not carry the count over. Stepping forward from 1/2 wraps back to 1/2 rather than
        // reaching 3/2.
        Ft.tap(id, "counter_container")
        Ft.tap(id, "button_prev")
        assertEquals("0", Ft.text(id, "counter_text_view"))
        Ft.tap(id, "button_next")
        assertTrue(Ft.text(id, "category_text_view").endsWith("(1/2)"))

        // The content image must be 300 dp wide in pixels after the resize, which ties its width
        // to the first resize figure.
        Ft.resize(AzkarWidgetProvider::class.java, id, 300, 344, 200, 300)
        assertEquals((300 * density).toInt(), Ft.image(id, "azkar_content_image_view")!!.width)
    }

    @Test
    fun hadithShowsTodaysHadithAndOpensItInTheApp() {
        val list = JSONArray(ctx.assets.open("hadith.json").bufferedReader().readText())
        // Renders the expected card for asset entry i at w by h dp with the widget's font, size
        // and colours. Any change to the widget's styling has to be copied here.
        fun card(i: Int, w: Int, h: Int) = createHadithBitmap(ctx, (w * density).toInt(), (h * density).toInt(),
            list.getJSONObject(i).getString("text"), list.getJSONObject(i).getString("source"), FontRegistry.getTypeface(ctx, "ayman3"),
            20f, 0xFF1C1C1E.toInt(), Color.WHITE, Color.WHITE, 0xFFAEAEB2.toInt())
        val id = WidgetHost.place(HadithWidgetProvider::class.java)
        Ft.shows(id, "hadith_image", card(0, 320, 100))
        // An update on the same day must keep entry 0.
        WidgetHost.update(HadithWidgetProvider::class.java, id)
        Ft.shows(id, "hadith_image", card(0, 320, 100))

        // Moving the saved day back by one means the next draw counts as a new day and moves to
        // entry 1. The expected card is 300 by 150 dp, the second and fourth figures given to
        // resize.
        WidgetHost.prefs().edit().putLong("hadith_day", LocalDate.now().toEpochDay() - 1).commit()
        Ft.resize(HadithWidgetProvider::class.java, id, 250, 300, 100, 150)
        Ft.shows(id, "hadith_image", card(1, 300, 150))

        // Tapping the card must start MainActivity with the show_hadith flag and the text of the
        // entry now shown.
        Ft.tap(id, "hadith_image")
        val opened = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("show_hadith", false))
        assertEquals(list.getJSONObject(1).getString("text"), opened.getStringExtra("hadith_text"))
    }

    @Test
    fun quranVerseAsksForVersesThenRotatesThemInOrder() {
        val id = WidgetHost.place(QuranVerseWidgetProvider::class.java)
        // With no verses saved, the widget shows only its single prompt text.
        assertEquals(listOf("اختر آيات من التطبيق"), WidgetHost.texts(WidgetHost.view(id)))

        val verses = JSONArray(listOf("v0", "v1").map { JSONObject().put("ayah", it).put("surah", "s").put("ayahNumber", "1") })
        // Two verses, shown in order, with a one-hour interval and a last update two hours ago.
        WidgetHost.prefs().edit().putString("quranverse_selectedVerses_default", verses.toString())
            .putString("quranverse_displayMode_default", "sequential").putInt("quranverse_interval_default", 1)
            .putLong("quranverse_lastUpdate_default", System.currentTimeMillis() - 2 * hour).commit()
        // Of these two updates, only the first is past the interval. The expected v1 means exactly
        // one step, so the second update must not step again.
        WidgetHost.update(QuranVerseWidgetProvider::class.java, id)
        WidgetHost.update(QuranVerseWidgetProvider::class.java, id)
        val tf = FontRegistry.getTypeface(ctx, "quranfont21")
        // The expected width rounds 320 dp and the 12 dp inset to pixels separately before
        // subtracting.
        val width = (320 * density).toInt() - (12 * density).toInt()
        Ft.shows(id, "verse_image", QuranVerseWidgetProvider.renderSingleLineText(ctx, "v1", Color.WHITE, 18f, tf, width))
        assertFalse("surah_image" in WidgetHost.images(WidgetHost.view(id)))
        // An index past the end of the two-verse list must bring back v0.
        WidgetHost.prefs().edit().putInt("quranverse_currentIndex_default", 5).commit()
        WidgetHost.update(QuranVerseWidgetProvider::class.java, id)
        Ft.shows(id, "verse_image", QuranVerseWidgetProvider.renderSingleLineText(ctx, "v0", Color.WHITE, 18f, tf, width))

        // The surah image is absent at the placed size and appears only after this larger resize.
        Ft.resize(QuranVerseWidgetProvider::class.java, id, 250, 300, 120, 200)
        assertTrue("surah_image" in WidgetHost.images(WidgetHost.view(id)))
    }

    @Test
    fun tasbihCountsTapsResetsAndMovesBetweenPhrases() {
        val id = WidgetHost.place(TasbihWidgetProvider::class.java)
        val tf = FontRegistry.getTypeface(ctx, "example3")
        // The counter is drawn as wrapped text with a fixed colour and size. Expected values such
        // as "1/33" are rendered the same way.
        fun counter(t: String) = WidgetBitmaps.createWrappedTextBitmap(ctx, t, 0xFFFFD700.toInt(), 18f, tf, 0f)
        Ft.shows(id, "tasbih_counter", counter("0/33"))
        val first = Ft.image(id, "tasbih_text")!!
        Ft.tap(id, "tasbih_container")
        Ft.shows(id, "tasbih_counter", counter("1/33"))
        Ft.tap(id, "btn_reset")
        Ft.shows(id, "tasbih_counter", counter("0/33"))
        // Three phrases on, the target shows 34.
        Ft.tap(id, "btn_next_widget")
        Ft.tap(id, "btn_next_widget")
        Ft.tap(id, "btn_next_widget")
        Ft.shows(id, "tasbih_counter", counter("0/34"))
        Ft.tap(id, "btn_prev_widget")
        Ft.tap(id, "btn_prev_widget")
        Ft.shows(id, "tasbih_text", first)

        // The background width must change when the widget grows.
        val width = Ft.image(id, "bg_widget")!!.width
        Ft.resize(TasbihWidgetProvider::class.java, id, 300, 320, 300, 320)
        assertFalse(width == Ft.image(id, "bg_widget")!!.width)
    }

    @Test
    fun tasbihGoesPastEachTargetOntoTheNextPhraseAndRestartsAfterTheLast() {
        // Two phrases with a target of 1 each. The saved list is written before placing so the
        // widget starts from it.
        WidgetHost.prefs().edit().putString("tasbih_phrases_tsb1", JSONArray(listOf("a", "b").map {
            JSONObject().put("text", it).put("count", 1).put("current", 0) }).toString()).commit()
        val id = WidgetHost.place(TasbihWidgetProvider::class.java)
        val tf = FontRegistry.getTypeface(ctx, "example3")
        fun counter(t: String) = WidgetBitmaps.createWrappedTextBitmap(ctx, t, 0xFFFFD700.toInt(), 18f, tf, 0f)
        val a = Ft.image(id, "tasbih_text")!!
        // Records the counter and phrase images after each of four taps.
        val shown = listOf(1, 2, 3, 4).map { Ft.tap(id, "tasbih_container"); Ft.image(id, "tasbih_counter")!! to Ft.image(id, "tasbih_text")!! }
        // Tap 1 reaches the target and shows 1/1 while staying on a. Tap 2 goes past the target
        // onto b at 0/1. Tap 3 shows 1/1 on b. Tap 4 restarts at a with 0/1, so the list wraps
        // after its last phrase.
        assertTrue(shown[0].first.sameAs(counter("1/1")) && shown[0].second.sameAs(a))
        assertTrue(shown[1].first.sameAs(counter("0/1")) && !shown[1].second.sameAs(a))
        assertTrue(shown[2].first.sameAs(counter("1/1")))
        assertTrue(shown[3].first.sameAs(counter("0/1")) && shown[3].second.sameAs(a))

        // A list whose text is not a string and that has no count must make the widget fall back
        // to its default 0/33 counter.
        WidgetHost.prefs().edit().putString("tasbih_phrases_tsb1", "[{\"text\": 1}]").commit()
        WidgetHost.update(TasbihWidgetProvider::class.java, id)
        Ft.shows(id, "tasbih_counter", counter("0/33"))
    }

    @Test
    fun textRotationAsksForTextsThenMovesOnAfterItsInterval() {
        val id = WidgetHost.place(TextRotationWidgetProvider::class.java)
        // With no items saved, the widget shows only its single prompt text.
        assertEquals(listOf("أضف نصوصاً من التطبيق"), WidgetHost.texts(WidgetHost.view(id)))

        WidgetHost.prefs().edit().putString("textrotation_items_default", items("a", "b", "c"))
            .putInt("textrotation_interval_default", 1)
            .putLong("textrotation_lastUpdate_default", System.currentTimeMillis() - 2 * hour).commit()
        // As with the verse widget, two updates with the interval passed once must step exactly
        // once, from a to b. Once a rotating text is shown, no TextView text remains.
        WidgetHost.update(TextRotationWidgetProvider::class.java, id)
        WidgetHost.update(TextRotationWidgetProvider::class.java, id)
        // Passing null as the font name gets the registry's default typeface. The widget's default
        // text is black at 24.
        val tf = FontRegistry.getTypeface(ctx, null)
        Ft.shows(id, "widget_main_image", TextRotationWidgetProvider.createTextBitmap(24f, Color.BLACK, ctx, tf, "b"))
        assertTrue(WidgetHost.texts(WidgetHost.view(id)).isEmpty())

        // Sets a green widget colour, a decor image and a green decor colour. The 180 by 90 crop
        // of the drawn widget must still contain green, so the decor cannot hide the colour.
        WidgetHost.prefs().edit().putString("textrotation_finalWidgetColor_default", "FF00FF00").putString("textrotation_decorImage_default", "decor_1")
            .putString("textrotation_decorColor_default", "FF00FF00").commit()
        WidgetHost.update(TextRotationWidgetProvider::class.java, id)
        assertTrue("decor shape lets the colour show", CalendarHost.has(android.graphics.Bitmap.createBitmap(WidgetHost.draw(WidgetHost.view(id)), 90, 45, 180, 90), Color.GREEN))
        // A saved text colour replaces black in the expected text bitmap.
        WidgetHost.prefs().edit().putString("textrotation_textColor_default", "FF2196F3").commit()
        WidgetHost.update(TextRotationWidgetProvider::class.java, id)
        Ft.shows(id, "widget_main_image", TextRotationWidgetProvider.createTextBitmap(24f, 0xFF2196F3.toInt(), ctx, tf, "b"))

        // With an index past the three items and no saved last-update time, the widget must show c
        // and write a last-update time back.
        WidgetHost.prefs().edit().putInt("textrotation_currentIndex_default", 7).remove("textrotation_lastUpdate_default").commit()
        WidgetHost.update(TextRotationWidgetProvider::class.java, id)
        Ft.shows(id, "widget_main_image", TextRotationWidgetProvider.createTextBitmap(24f, 0xFF2196F3.toInt(), ctx, tf, "c"))
        assertTrue(WidgetHost.prefs().contains("textrotation_lastUpdate_default"))
    }

    @Test
    fun hadithAdvancesOncePerDayAndWraps() {
        // Each call sees the state the previous call saved, so the order of days matters. A
        // repeated day keeps its hadith, and each new day moves one entry on.
        val shown = listOf(10L, 10L, 11L, 12L, 13L, 14L).map { nextHadith(ctx, it).first }
        val list = JSONArray(ctx.assets.open("hadith.json").bufferedReader().readText())
        val texts = (0 until list.length()).map { list.getJSONObject(it).getString("text") }
        // Day 14 is back on entry 0, so this expectation holds only while the asset has four
        // hadiths.
        assertEquals(listOf(texts[0], texts[0], texts[1], texts[2], texts[3], texts[0]), shown)
    }
}
