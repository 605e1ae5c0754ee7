/*
 * Robolectric tests for the clock widgets. Each test writes shared preferences and places or
 * broadcasts to a provider through WidgetHost, then reads the bitmaps set on the widget's image
 * views. Most tests go through the local check. It walks one widget from its default colour to
 * green, back again through bad settings, and finally through a resize. Colours are matched with a
 * per-channel tolerance, so antialiased edges still count.
 */
package com.bravovel.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import app.widget.render.GlassClassicWidget
import app.widget.render.GlassClockFullWidget
import app.widget.render.GlassClockWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.WidgetHost

@RunWith(RobolectricTestRunner::class)
class ClockWidgetsTest {
    private val green = "FF00FF00"
    /**
     * Near-green pixel count of a bitmap, the measure every green setting is judged by.
     */
    private val greens = { b: Bitmap -> count(b, 0xFF00FF00.toInt()) }

    /**
     * Booleans and Ints keep their types; anything else, a Float or Long included, is stored as
     * its toString() text. commit() writes synchronously, so the broadcast that follows reads the
     * new values.
     */
    private fun set(vararg kv: Pair<String, Any>) = WidgetHost.prefs().edit().apply {
        kv.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else if (v is Int) putInt(k, v) else putString(k, v.toString()) }
    }.commit()

    /**
     * getValue throws when the widget holds no bitmap under that view name, failing the test
     * there.
     */
    private fun img(id: Int, name: String): Bitmap = WidgetHost.images(WidgetHost.view(id)).getValue(name)

    /** Pixels within a small distance of [color] on every channel. */
    private fun count(b: Bitmap, color: Int): Int {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // Shifts 0, 8, 16 and 24 pick blue, green, red and alpha, and each must differ by under
        // 40: 0xFF10E020 counts as 0xFF00FF00, but 0xFF30FF30 fails on red, which is off by 48.
        return px.count { p -> (0..24 step 8).all { Math.abs((p ushr it and 255) - (color ushr it and 255)) < 40 } }
    }

    /** A tap on [view] opens MainActivity with the widget's [style] for its settings screen. */
    private fun tapOpens(id: Int, view: Int, style: String) {
        WidgetHost.view(id).findViewById<View>(view).performClick()
        // nextStartedActivity is null if the click started nothing, and reading its component then
        // throws, failing the test.
        val started = shadowOf(WidgetHost.context as Application).nextStartedActivity
        // Class and widgetType are compared as one pair, so a failure reports both.
        assertEquals(MainActivity::class.java.name to style, started.component?.className to started.getStringExtra("widgetType"))
    }

    private fun send(p: Class<out AppWidgetProvider>, action: String) = WidgetHost.deliver(p, Intent(action))

    /** The launcher resizes widget [id] to [w] x [h] dp. */
    private fun resize(p: Class<out AppWidgetProvider>, id: Int, w: Int, h: Int) {
        // One options bundle for w x h dp is both stored with the manager and carried in the
        // broadcast, so the provider can read the size from either.
        val o = WidgetHost.size(w, h)
        AppWidgetManager.getInstance(WidgetHost.context).updateAppWidgetOptions(id, o)
        WidgetHost.deliver(p, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o))
    }

    /**
     * Places [p], checks [view] is drawn in its [default] colour, that [second] settings paint it green after [action],
     * that [bad] settings fall back to the default colour, and that a resize redraws it ([sized] at the new size).
     */
    private fun check(p: Class<out AppWidgetProvider>, view: String, default: Int, second: Array<Pair<String, Any>>, bad: Array<Pair<String, Any>>,
                      action: String = AppWidgetManager.ACTION_APPWIDGET_UPDATE, sized: String? = view, resizes: Boolean = true): Int {
        val id = WidgetHost.place(p)
        // More than 20 pixels near the default colour counts as drawn, and none may be green yet.
        assertTrue(count(img(id, view), default) > 20)
        assertEquals(0, greens(img(id, view)))
        set(*second)
        send(p, action)
        assertTrue(greens(img(id, view)) > 20)
        set(*bad)
        // bad is written over second, so second's keys missing from bad keep their values; the
        // green colour key has to be among the bad keys for the count to fall to zero.
        send(p, action)
        assertEquals(0, greens(img(id, view)))
        assertTrue(count(img(id, view), default) > 20)
        if (resizes) {
            // With sized null the view itself is compared, but only for being a new bitmap object,
            // not for a new size.
            val before = img(id, sized ?: view)
            resize(p, id, 400, 300)
            val after = img(id, sized ?: view)
            assertNotSame(before, after)
            // A 400 x 300 dp resize must change at least one dimension of the sized view's bitmap.
            if (sized != null) assertNotEquals(before.width to before.height, after.width to after.height)
        }
        return id
    }

    @Test
    fun analogClock() {
        val root = WidgetHost.view(WidgetHost.place(AnalogClockWidgetProvider::class.java))
        val dial = CalendarHost.middle(root, WidgetHost.draw(root), "clock_numbers")
        // Around clock_numbers there must be a near-white pixel, all channels above 230, and an
        // opaque dark one, all channels below 100.
        assertTrue("the default white hands show on the dial", dial.any { Color.red(it) > 230 && Color.green(it) > 230 && Color.blue(it) > 230 } &&
            dial.any { Color.alpha(it) > 200 && maxOf(Color.red(it), Color.green(it), Color.blue(it)) < 100 })
        val id = check(AnalogClockWidgetProvider::class.java, "clock_hands_container", Color.WHITE,
            arrayOf("analogClock_hourColor_ac1" to green, "analogClock_minuteColor_ac1" to green),
            arrayOf("analogClock_hourColor_ac1" to "", "analogClock_minuteColor_ac1" to "zz", "analogClock_decorImage_ac1" to "no_such"),
            Intent.ACTION_TIME_CHANGED)
        // The unknown decor name from the bad settings must leave the decor view GONE.
        assertEquals(View.GONE, WidgetHost.view(id).findViewById<View>(R.id.clock_decor).visibility)
    }

    @Test
    fun clockShadow() {
        // Arabic digits and a 24-hour clock are set along with the green colour, so those paths
        // draw during the green step too.
        val id = check(ClockShadowWidgetProvider::class.java, "widget_image", Color.WHITE,
            arrayOf("clockshadow_textPrimary_shadow1" to green, "clockshadow_numberFormat_shadow1" to "arabic", "global_use12h" to false),
            arrayOf("clockshadow_textPrimary_shadow1" to "", "clockshadow_fontFamily_shadow1" to "no_font"))
        tapOpens(id, R.id.widget_image, "shadow1")
    }

    @Test
    fun clockVertical() {
        check(ClockVerticalWidgetProvider::class.java, "widget_image", Color.WHITE,
            arrayOf("clockvertical_textPrimary_vertical1" to green, "clockvertical_dateType_vertical1" to "hijri", "hijriOffset" to 1),
            arrayOf("clockvertical_textPrimary_vertical1" to "", "clockvertical_fontFamily_vertical1" to "no_font"))
    }

    @Test
    fun digitalClock() {
        // sized = bgImage: on resize, the background bitmap, not clockText, must change size.
        check(DigitalClockWidgetProvider::class.java, "clockText", Color.WHITE,
            arrayOf("digitalClock_clockColor_DigitalClockWidgetProvider" to green, "global_use12h" to false),
            arrayOf("digitalClock_clockColor_DigitalClockWidgetProvider" to "", "digitalClock_dateFormatType_DigitalClockWidgetProvider" to "NOPE"),
            sized = "bgImage")
    }

    @Test
    fun digitalClockStyle() {
        // Positional arguments: the redraw broadcast is ACTION_DATE_CHANGED and bgImage is the
        // view checked for a new size.
        check(DigitalClockStyleWidgetProvider::class.java, "clockText", Color.WHITE,
            arrayOf("digitalClockStyle_clockColor_dcs1" to green, "digitalClockStyle_clockFontStyle_dcs1" to "regular"),
            arrayOf("digitalClockStyle_clockColor_dcs1" to "", "digitalClockStyle_dateFormatType_dcs1" to "NOPE"),
            Intent.ACTION_DATE_CHANGED, "bgImage")
    }

    @Test
    fun splitClock() {
        check(SplitClockWidgetProvider::class.java, "split_clock_image", Color.WHITE,
            arrayOf("splitClock_textColor_sc1" to green, "splitClock_numberFormat_sc1" to "arabic"),
            arrayOf("splitClock_textColor_sc1" to "", "splitClock_font_sc1" to "no_font"),
            Intent.ACTION_TIMEZONE_CHANGED)
    }

    @Test
    fun splitClockDrawsItsSecondsLabelsCellOpacityAndExtraCell() {
        set("splitClock_cellBgColor_sc1" to green, "splitClock_textColor_sc1" to "00000000", "splitClock_labelColor_sc1" to "FFFF0000",
            "splitClock_showSeparator_sc1" to false)
        val id = WidgetHost.place(SplitClockWidgetProvider::class.java)
        // Counts left edges of exact-green runs along the middle row, one per cell; transparent
        // text and no separator keep each cell a single run.
        fun cells(b: Bitmap) = (1 until b.width).count { x -> b.getPixel(x, b.height / 2) == 0xFF00FF00.toInt() && b.getPixel(x - 1, b.height / 2) != 0xFF00FF00.toInt() }
        // Each redraw commits its settings, then sends an update broadcast.
        fun redraw(vararg kv: Pair<String, Any>) = set(*kv).also { send(SplitClockWidgetProvider::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE) }
        assertEquals("hours, minutes and seconds", 3, cells(img(id, "split_clock_image")))
        // Red comes only from labelColor, so its presence shows whether labels are drawn.
        assertTrue(count(img(id, "split_clock_image"), Color.RED) > 20)
        redraw("splitClock_showSeconds_sc1" to false, "splitClock_showLabels_sc1" to false)
        // Seconds off leaves the hours and minutes cells; labels off removes all red.
        assertEquals(2, cells(img(id, "split_clock_image")))
        assertEquals(0, count(img(id, "split_clock_image"), Color.RED))
        redraw("splitClock_showLabels_sc1" to true, "splitClock_layoutStyle_sc1" to 1)
        // The layoutStyle 1 drawing, captured as hijri, is the reference that extraCell 1 must
        // change.
        val hijri = img(id, "split_clock_image")
        redraw("splitClock_extraCell_sc1" to 1)
        assertFalse("the extra cell shows the Gregorian date", img(id, "split_clock_image").sameAs(hijri))
        redraw("splitClock_cellBgAlpha_sc1" to 0)
        // Cell alpha 0 must remove every green pixel, though the cell colour is still green.
        assertEquals(0, greens(img(id, "split_clock_image")))
    }

    @Test
    fun petalClock() {
        // The default idle colour is 0xFF2A2A4A, the colour setting takes a leading #, and the
        // resize step is skipped.
        val id = check(PetalClockWidgetProvider::class.java, "petal_clock_image", 0xFF2A2A4A.toInt(),
            arrayOf("petal_idle" to "#$green", "petal_number_lang" to "arabic"),
            arrayOf("petal_idle" to "", "petal_font" to "no_font"),
            Intent.ACTION_TIME_CHANGED, resizes = false)
        tapOpens(id, R.id.petal_clock_image, "petal1")
    }

    @Test
    fun photoClock() {
        // A solid green 30 x 20 PNG in the cache dir serves as the photo, so the green count here
        // comes from the photo, not a text colour.
        val photo = java.io.File(WidgetHost.context.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // PHOTO_CLOCK_UPDATE is the provider's own action; the bad settings point at a file that
        // does not exist and clear the clock colour, and no green may remain.
        check(PhotoClockWidgetProvider::class.java, "photo_clock_image", Color.WHITE,
            arrayOf("photoClock_photoPath_pc1" to photo.path, "photoClock_showSeconds_pc1" to true),
            arrayOf("photoClock_photoPath_pc1" to "/no/such.png", "photoClock_clockColor_pc1" to ""),
            "PHOTO_CLOCK_UPDATE")
    }

    @Test
    fun dayClock() {
        // The default Gregorian date colour is 0xCCFFFFFF, white at alpha 0xCC.
        check(DayClockWidgetProvider::class.java, "tv_gregorian_date", 0xCCFFFFFF.toInt(),
            arrayOf("dayClock_gregColor_dc1" to green, "dayClock_numberFormat_dc1" to "western", "dayClock_enableGlass_dc1" to true),
            arrayOf("dayClock_gregColor_dc1" to "", "dayClock_font_dc1" to "no_font"),
            Intent.ACTION_TIME_CHANGED, "widget_background")
    }

    @Test
    fun dayTime() {
        check(DayTimeWidgetProvider::class.java, "time_text_widget", Color.WHITE,
            arrayOf("daytime_textColor_default" to green, "global_use12h" to false, "daytime_enableGlass_default" to true),
            arrayOf("daytime_textColor_default" to "", "daytime_font_default" to "no_font"),
            Intent.ACTION_TIMEZONE_CHANGED, "widget_background")
    }

    @Test
    fun dateTime() {
        check(DateTimeWidgetProvider::class.java, "time_text", Color.WHITE,
            arrayOf("datetime_textColor_fff" to green, "datetime_numberFormat_fff" to "western", "datetime_enableGlass_fff" to true),
            arrayOf("datetime_textColor_fff" to "", "datetime_fontFamily_fff" to "no_font"),
            Intent.ACTION_TIME_CHANGED, "widget_container")
    }

    @Test
    fun dayTimeAndDateTimeShowTheirBackgroundThroughTheDecorAndTheDateWhenSmall() {
        set("daytime_finalWidgetColor_default" to green, "datetime_finalWidgetColor_fff" to green, "datetime_backgroundOpacity_fff" to 1,
            "datetime_decorImage_fff" to "decor_1")
        // Crops the central 180 x 90 px: offsets 90 and 45 leave equal margins on a 360 x 180 px
        // drawing, the size named in the message below.
        val middle = { v: View -> Bitmap.createBitmap(WidgetHost.draw(v), 90, 45, 180, 90) }
        val day = WidgetHost.view(WidgetHost.place(DayTimeWidgetProvider::class.java))
        // With a green widget colour and a decor image set, green must still show in the middle.
        assertTrue(greens(middle(day)) > 0)
        // A laid-out height above zero for date_hijri_text means the date line is kept at this
        // size.
        assertTrue("date shown at 360x180", day.findViewById<View>(R.id.date_hijri_text).height > 0)
        assertTrue(greens(middle(WidgetHost.view(WidgetHost.place(DateTimeWidgetProvider::class.java)))) > 0)
    }

    @Test
    fun glassTimeArabicShowsItsUpsellUnpaidAndTheTimeWhenPaid() {
        val id = WidgetHost.place(GlassTimeArabicWidgetProvider::class.java)
        // Unpaid, the widget holds exactly one bitmap, the upsell image.
        assertEquals(setOf("upsellImage"), WidgetHost.images(WidgetHost.view(id)).keys)
        set("isPremiumUser" to true)
        // check places a fresh widget, now paid, and compares its glyph strip against the gray
        // default 0xFFAFAFAF.
        check(GlassTimeArabicWidgetProvider::class.java, "glassTimeArTimeGlyphStrip", 0xFFAFAFAF.toInt(),
            arrayOf("glassTimeAr_textColor_gtsAr1" to green, "global_hourFormat" to "24"),
            arrayOf("glassTimeAr_textColor_gtsAr1" to "", "glassTimeAr_bgStyle_gtsAr1" to "unknown"),
            Intent.ACTION_TIME_CHANGED, "glassTimeArTimeGlyphBg")
    }

    @Test
    fun liquidGlass() {
        val p = LiquidGlassWidgetProvider::class.java
        val id = WidgetHost.place(p)
        // The drawing from the default settings is the reference size.
        val first = img(id, "widgetImage")
        set("datetime_showDate_fff" to false, "datetime_timeFontSize_fff" to "100.0")
        send(p, Intent.ACTION_DATE_CHANGED)
        val second = img(id, "widgetImage")
        // Hiding the date and setting time size 100.0 must shrink both dimensions.
        assertTrue(second.width < first.width && second.height < first.height)
        set("datetime_fontFamily_fff" to "no_font", "datetime_timeFontSize_fff" to "big")
        send(p, Intent.ACTION_TIME_CHANGED)
        // An unparseable size and an unknown font must fall back to a drawing taller than the
        // 100.0 one.
        assertTrue(img(id, "widgetImage").height > second.height)
        resize(p, id, 400, 300)
        // After the resize only a new bitmap object is required, not a given size.
        assertNotSame(second, img(id, "widgetImage"))
    }

    @Test
    fun glassClock() {
        // Date size and western digits ride along with the green Hijri colour.
        val id = check(GlassClockWidget::class.java, "clock_canvas", 0xCCFFFFFF.toInt(),
            arrayOf("glassClock_hijriColor_gc1" to green, "glassClock_dateSize_gc1" to 20, "glassClock_numberFormat_gc1" to "western"),
            arrayOf("glassClock_hijriColor_gc1" to "", "glassClock_font_gc1" to "no_font"),
            Intent.ACTION_TIME_CHANGED)
        tapOpens(id, R.id.clock_canvas, "gc1")
        assertEquals(View.GONE, WidgetHost.view(id).findViewById<View>(R.id.gc_full_divider).visibility)
    }

    @Test
    fun glassClockFull() {
        // sized = null, so after the resize the clock text only has to be a new bitmap object.
        check(GlassClockFullWidget::class.java, "gc_full_clock_text", Color.WHITE,
            arrayOf("glassClock_clockColor_gc1" to green, "glassClock_use12h_gc1" to false, "glassClock_clockSize_gc1" to 40),
            arrayOf("glassClock_clockColor_gc1" to "", "glassClock_dateFont_gc1" to "no_font"),
            Intent.ACTION_DATE_CHANGED, null)
    }

    @Test
    fun glassClassic() {
        // A 12-hour format is set with the green colour, an unknown displayType is among the
        // fallback inputs, and widget_bg must change size on resize.
        check(GlassClassicWidget::class.java, "time_main", Color.WHITE,
            arrayOf("glassClassic_numberColor_gcc1" to green, "glassClassic_hourFormat_gcc1" to "12"),
            arrayOf("glassClassic_numberColor_gcc1" to "", "glassClassic_displayType_gcc1" to "unknown"),
            Intent.ACTION_TIME_CHANGED, "widget_bg")
    }
}
