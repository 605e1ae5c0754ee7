/*
 * Robolectric tests for the month-picture widgets, Hijri and Gregorian: each test places a
 * provider, saves its settings into shared preferences, and checks which drawable resource the
 * widget shows and that its day number is drawn in red. CalendarHost.check is given a provider,
 * the view that holds the number, the settings to save, an optional sized view and a set of bad
 * values. Its callback gets the widget id and two drawn images, and most callbacks assert that red
 * appears in the later one. Expected names are built from the current Gregorian or Hijri month, so
 * they follow the clock.
 */
package com.bravovel.widget

import android.graphics.Color
import app.calendar.DateFormatter
import com.bravovel.widget.CalendarHost.check
import com.bravovel.widget.CalendarHost.has
import com.bravovel.widget.CalendarHost.img
import com.bravovel.widget.CalendarHost.res
import com.bravovel.widget.CalendarHost.set
import com.bravovel.widget.CalendarHost.showsDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.WidgetHost
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

@RunWith(RobolectricTestRunner::class)
class MonthWidgetsTest {
    private val red = Color.RED
    private val month = LocalDate.now().monthValue
    /**
     * Hijri month number, 1 to 12, for today moved forward by offset days; the tests use it to
     * predict the picture chosen when hijriOffset is set.
     */
    private fun hijriMonth(offset: Long = 0) = HijrahDate.now().plus(offset, java.time.temporal.ChronoUnit.DAYS).get(ChronoField.MONTH_OF_YEAR)

    @Test
    fun hijriMonthBigShowsTheMonthPictureOfItsSetAndTheDay() {
        // Adds one to the index so it matches the month number in the resource name, so for the
        // fifth month the expected picture is brandmonth_5.
        val m = DateFormatter.computeDateData(0).hijriMonthIndex + 1
        check(HijriMonthBigWidgetProvider::class.java, "bigNumberBadge",
            arrayOf("hijriMonthBig_monthImageSet_hmb1" to "brand", "hijriMonthBig_bigNumberColor_hmb1" to "FFFF0000",
                "hijriMonthBig_bigNumberAlpha_hmb1" to 1.0f), sized = "backgroundImage",
            bad = arrayOf("hijriMonthBig_bigNumberColor_hmb1" to "", "hijriMonthBig_monthImageSet_hmb1" to "nope")) { id, _, after ->
            assertTrue(has(after, red))
            // The image set saved as brand selects the brandmonth_ pictures.
            assertEquals("brandmonth_$m", res(id, "monthImage"))
        }
    }

    @Test
    fun hijriMonthImagesFollowTheHijriMonthAndOffset() {
        // The two Hijri image providers differ only in their resource prefix, so the same steps
        // run for both.
        for ((p, prefix) in listOf(HijriMonthImageWidgetProvider::class.java to "brandmonth_", HijriMonthImageWidgetProvider1::class.java to "month")) {
            val id = WidgetHost.place(p)
            assertTrue(showsDrawable(img(id, "widgetImage"), "$prefix${hijriMonth()}"))
            set("hijriOffset" to 30)
            // A date-change broadcast makes the provider redraw with the offset of 30 days that
            // was just saved.
            WidgetHost.deliver(p, android.content.Intent(android.content.Intent.ACTION_DATE_CHANGED))
            val shown = img(id, "widgetImage")
            assertTrue(showsDrawable(shown, "$prefix${hijriMonth(30)}"))
            CalendarHost.resize(p, id, 20, 20)
            // Checks identity, not content: after a resize the widget must hold a new image object
            // rather than the old bitmap. The offset is then set back to 0 so the next provider in
            // the loop starts from today.
            assertTrue(img(id, "widgetImage") !== shown)
            set("hijriOffset" to 0)
        }
    }

    @Test
    fun defaultDayNumbersShowThroughTheirMonthPictures() {
        // Collects the providers whose month picture hides the default day number; the assertion
        // below expects this list to be empty.
        val hidden = listOf(HijriMonthNumberWidgetProvider::class.java to "widgetImage", MiladiMonthNumberWidgetProvider::class.java to "image",
            MiladiMonthNumberWidgetProviderr::class.java to "widget_month", MonthNameWidgetProvider::class.java to "iv",
            HijriMonthBigWidgetProvider::class.java to "monthImage").filter { (p, picture) ->
            val root = WidgetHost.view(WidgetHost.place(p))
            // A picture hides the number when the pixels in its middle are one single colour with
            // alpha 255; singleOrNull gives null for several colours, and null never counts as
            // hidden.
            CalendarHost.middle(root, WidgetHost.draw(root), picture).distinct().singleOrNull()?.let { Color.alpha(it) == 255 } == true
        }.map { it.first.simpleName }
        assertEquals("the month picture covers the middle, where the default day number lies", emptyList<String>(), hidden)
    }

    @Test
    fun hijriMonthNumberShowsTheDayOverTheMonthPicture() {
        check(HijriMonthNumberWidgetProvider::class.java, "number_image",
            arrayOf("hijriMonthNum_numberColor_hmn1" to "FFFF0000", "hijriMonthNum_numberAlphaTop_hmn1" to 1.0f,
                "hijriMonthNum_numberAlphaBottom_hmn1" to 1.0f, "hijriOffset" to 30),
            bad = arrayOf("hijriMonthNum_numberColor_hmn1" to "#nothex")) { id, _, after ->
            assertTrue(has(after, red))
            // With hijriOffset at 30, the picture must be the month 30 days ahead, not today's
            // month.
            assertEquals("brandmonth_${hijriMonth(30)}", res(id, "widgetImage"))
            val drawn = WidgetHost.draw(WidgetHost.view(id))
            // Cuts a 120 by 120 square at (120, 30) from the drawn widget and requires red there,
            // so the number is drawn over the picture rather than under it.
            assertTrue("the number lies above the month image", has(android.graphics.Bitmap.createBitmap(drawn, 120, 30, 120, 120), red))
        }
    }

    @Test
    fun miladiMonthImagesShowTheGregorianMonth() {
        // Each variant names the same month differently; for May they expect styleproa5, melade05
        // and melade5.
        for ((p, name) in listOf(MiladiMonthImageWidgetProvider::class.java to "styleproa$month",
            MiladiMonthImageWidgetProviderr::class.java to "melade%02d".format(month), MiladiMonthImageWidgetProviderrr::class.java to "melade$month")) {
            val id = WidgetHost.place(p)
            val a = img(id, "image")
            assertTrue(p.simpleName, showsDrawable(a, name))
            CalendarHost.resize(p, id, 20, 20)
            assertTrue(p.simpleName, img(id, "image") !== a)
        }
    }

    @Test
    fun miladiMonthNumbersShowTheDayInTheirColour() {
        check(MiladiMonthNumberWidgetProvider::class.java, "image2",
            arrayOf("miladiMonthNum_numberColor_mmn1" to "FFFF0000", "miladiMonthNum_numberAlphaTop_mmn1" to 1.0f),
            bad = arrayOf("miladiMonthNum_numberColor_mmn1" to "")) { id, _, after ->
            assertTrue(has(after, red))
            // This provider uses the unpadded name, melade5 for May.
            assertEquals("melade$month", res(id, "image"))
        }
        check(MiladiMonthNumberWidgetProviderr::class.java, "widget_number",
            arrayOf("miladiMonthNum_numberColor_mmn1" to "FFFF0000", "miladiMonthNum_numberAlphaTop_mmn1" to 1.0f),
            bad = arrayOf("miladiMonthNum_numberColor_mmn1" to "")) { id, _, after ->
            assertTrue(has(after, red))
            // This provider uses the zero-padded name, melade05 for May.
            assertEquals("melade%02d".format(month), res(id, "widget_month"))
        }
    }

    @Test
    fun gregorianMonthShowsTheMonthOfItsStyleAndTheDay() {
        // Turns glass and blur on together with the red date colour; the callback also requires
        // white in the first image.
        check(GregorianMonthWidgetProvider::class.java, "circleNum",
            arrayOf("gregorian_monthStyle_fff" to "style_zayma", "gregorian_dateTextColor_fff" to "FFFF0000", "gregorian_enableGlass_fff" to true, "widget_blur_enabled" to true),
            sized = null, bad = arrayOf("gregorian_dateTextColor_fff" to "red")) { id, a, after ->
            assertTrue(has(after, red) && has(a, Color.WHITE))
            // The picture is chosen from the month alone, for May m5.
            assertEquals("m$month", res(id, "imageViewMonth"))
        }
        // Saves only a decor image and no opacity for it.
        WidgetHost.prefs().edit().putString("gregorian_decorImage_fff", "decor_1").commit()
        val decor = WidgetHost.view(WidgetHost.place(GregorianMonthWidgetProvider::class.java)).also { WidgetHost.draw(it) }.findViewById<android.view.View>(R.id.myocircle)
        // The decor view is drawn at its own size and must leave no ink, as the assertion's
        // message states for opacity 0.
        assertEquals("a decor of opacity 0 draws nothing", 0.0, WidgetHost.inked(WidgetHost.draw(decor, decor.width, decor.height)), 0.0)
    }

    @Test
    fun gregorianMonthrShowsTheDateLineOverTheMonthPicture() {
        check(GregorianMonthWidgetProviderr::class.java, "imageViewDate",
            arrayOf("gregWidget_textColor" to "FFFF0000", "gregWidget_dateLineStyle" to "full"), sized = null,
            bad = arrayOf("gregWidget_textColor" to "", "gregWidget_dateLineStyle" to "nope")) { id, _, after ->
            assertTrue(has(after, red))
            // The date line draws over the styleproa picture of the current month.
            assertEquals("styleproa$month", res(id, "monthstyleImage"))
        }
    }

    @Test
    fun monthNameTilesShowTheMonthPictureOfTheirDesignSet() {
        // Design set 2 with a red image colour; red must show only after the settings, never in
        // the first image.
        check(MonthNameWidgetProvider::class.java, "iv", arrayOf("monthName_designSet_mn1" to "2", "monthName_imgColor_mn1" to "FFFF0000"),
            bad = arrayOf("monthName_imgColor_mn1" to "x", "monthName_designSet_mn1" to "9")) { _, a, after -> assertTrue(has(after, red) && !has(a, red)) }
        check(HijriMonthNameWidgetProvider::class.java, "widget_image", arrayOf("hijriMonth_designSet_hm1" to "2", "hijriMonth_imgColor_hm1" to "FFFF0000"),
            bad = arrayOf("hijriMonth_imgColor_hm1" to "x", "hijriMonth_designSet_hm1" to "9")) { _, a, after -> assertTrue(has(after, red) && !has(a, red)) }
    }
}
