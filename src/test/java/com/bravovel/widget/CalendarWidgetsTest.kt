/*
 * Robolectric tests for the calendar-style widgets, each built on CalendarHost.check. Each test
 * passes a provider, a view name, changed preferences and bad ones, and most add a block that gets
 * the widget id and two rendered bitmaps. Grid tests then find today's cell, the only day_ image
 * inked above 30%, and read its column from the last character of its name. They compare that
 * column with the device's weekday as the Hijri offset and the week start change, redrawing each
 * time with an ACTION_DATE_CHANGED broadcast.
 */
package com.bravovel.widget

import android.content.Intent
import android.graphics.Color
import com.bravovel.widget.CalendarHost.check
import com.bravovel.widget.CalendarHost.has
import com.bravovel.widget.CalendarHost.img
import com.bravovel.widget.CalendarHost.res
import com.bravovel.widget.CalendarHost.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.WidgetHost
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CalendarWidgetsTest {
    private val red = Color.RED
    /**
     * Java numbering, 1 for Sunday through 7 for Saturday; grid columns and the image indices
     * below are checked against it.
     */
    private val weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)

    /** The grid cell drawn with the today badge (the one cell far more inked than the others). */
    private fun today(id: Int): String = WidgetHost.images(WidgetHost.view(id)).filterKeys { it.startsWith("day_") && it.count { c -> c == '_' } == 2 }
        .filterValues { WidgetHost.inked(it) > 0.3 }.keys.single()

    @Test
    fun hijriCalendarGridMarksTodayAndFollowsTheOffset() {
        // The changed settings include hijriOffset 2, so the first redraw already draws the grid
        // shifted by two Hijri days.
        check(HijriCalendarWidgetProvider::class.java, "tvMonth",
            arrayOf("hijriCal_titleColor_hc1" to "FFFF0000", "hijriOffset" to 2), sized = "day_1_1",
            bad = arrayOf("hijriCal_titleColor_hc1" to "", "hijriCal_weekStartDay_hc1" to "someday")) { id, _, after ->
            assertTrue(has(after, red))
            // Column captured under offset 2; resetting the offset to 0 and redrawing must put a
            // different day number in the badge, yet both columns must still equal the weekday.
            val shifted = today(id)
            val badge = img(id, shifted)
            CalendarHost.set("hijriOffset" to 0)
            WidgetHost.deliver(HijriCalendarWidgetProvider::class.java, Intent(Intent.ACTION_DATE_CHANGED))
            val sunday = today(id)
            assertFalse(img(id, sunday).sameAs(badge))
            assertEquals("today under its weekday with or without the offset", listOf(weekday, weekday), listOf(shifted, sunday).map { it.last() - '0' })
            // Friday becomes the first column, so every weekday's column moves.
            CalendarHost.set("hijriCal_weekStartDay_hc1" to "friday")
            WidgetHost.deliver(HijriCalendarWidgetProvider::class.java, Intent(Intent.ACTION_DATE_CHANGED))
            // The Sunday-start column rotates: Sunday 1 becomes (1+1)%7+1 = 3, after Friday and
            // Saturday, and Friday 6 becomes 7%7+1 = 1.
            assertEquals((sunday.last() - '0' + 1) % 7 + 1, today(id).last() - '0')
        }
    }

    @Test
    fun monthCalendarGridStartsOnTheChosenWeekday() {
        check(MonthCalendarWidgetProvider::class.java, "widget_title",
            arrayOf("monthCal_titleColor_mc1" to "FFFF0000"), sized = "day_1_1",
            bad = arrayOf("monthCal_titleColor_mc1" to "zz", "monthCal_weekStartDay_mc1" to "someday")) { id, _, after ->
            assertTrue(has(after, red))
            val sunday = today(id)
            CalendarHost.set("monthCal_weekStartDay_mc1" to "saturday")
            WidgetHost.deliver(MonthCalendarWidgetProvider::class.java, Intent(Intent.ACTION_DATE_CHANGED))
            // With Saturday first, each day moves one column right and Saturday wraps to the
            // front: Sunday 1 becomes 1%7+1 = 2, Saturday 7 becomes 7%7+1 = 1.
            assertEquals((sunday.last() - '0') % 7 + 1, today(id).last() - '0')
        }
    }

    @Test
    fun hijriDayMonthDrawsDayAndMonthHalves() {
        // The red year colour must appear in the bitmap after the change and be absent from the
        // other one; an empty colour and an unknown divider style are the fallback inputs.
        check(HijriDayMonthWidgetProvider::class.java, "widget_image", arrayOf("hijriDM_yearColor_hd1" to "FFFF0000"),
            action = Intent.ACTION_TIME_CHANGED, bad = arrayOf("hijriDM_yearColor_hd1" to "", "hijriDM_dividerStyle_hd1" to "zig")) { _, a, after ->
            assertTrue(has(after, red) && !has(a, red))
        }
    }

    @Test
    fun tripleCalendarShowsItsUpsellWhenUnpaid() {
        val id = WidgetHost.place(TripleCalendarWidgetProvider::class.java)
        // Unpaid, the content view is hidden and the locked banner, more than half inked, stands
        // in for it.
        assertFalse(shown(id, "widget_content"))
        val banner = img(id, "widget_locked_banner")
        assertTrue(WidgetHost.inked(banner) > 0.5)
        // The banner is redrawn for the new size, so its width must change.
        CalendarHost.resize(TripleCalendarWidgetProvider::class.java, id, 400, 300)
        assertNotEquals(banner.width, img(id, "widget_locked_banner").width)
    }

    @Test
    fun weekDayShowsTodaysNameImageAndHijriDate() {
        check(WeekDayWidgetProvider::class.java, "weekDay_widget_date", arrayOf("weekDay_hijriColor_wd1" to "FFFF0000", "hijriOffset" to 3, "weekDay_enableGlass_wd1" to true),
            sized = "base_background_id", bad = arrayOf("weekDay_hijriColor_wd1" to "", "weekDay_dateFormatType_wd1" to "NOPE")) { id, _, after ->
            assertTrue(has(after, red))
            val names = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")
            // names is indexed from zero, so weekday 1 picks sun and 7 picks sat.
            assertEquals("ic_${names[weekday - 1]}_text", res(id, "weekDay_widget_images"))
        }
    }

    @Test
    fun weekDayImagesShowTodaysPicture() {
        // Both image providers use one picture set, the second with an _alt suffix; indices run
        // from 0 on Sunday, hence weekday - 1.
        for ((p, suffix) in listOf(WeekDayImageWidgetProvider::class.java to "", WeekDayImageWidgetProviderr::class.java to "_alt")) {
            val id = WidgetHost.place(p)
            WidgetHost.deliver(p, Intent(Intent.ACTION_DATE_CHANGED))
            assertEquals("weekDay${weekday - 1}_widget_images$suffix", res(id, "widget_image"))
        }
    }

    @Test
    fun weekDaysImageFollowsItsStyle() {
        // No block and sized = null, so only the checks inside CalendarHost.check run, with
        // style_a as the changed style.
        check(app.widget.render.WeekDaysWidget::class.java, "widget_image", arrayOf<Pair<String, Any>>("weekdays_style" to "style_a"), sized = null)
    }

    @Test
    fun dotProgressDrawsItsDotsInTheirColour() {
        check(DotProgressWidgetProvider::class.java, "dpMainContainer", arrayOf("dotProgress_dotColor_pw1" to "FFFF0000",
            "dotProgress_dotAlphaFilled_pw1" to 255), bad = arrayOf("dotProgress_dotColor_pw1" to "", "dotProgress_bgStyle_pw1" to "odd")) { id, a, after ->
            assertTrue(has(after, red) && !has(a, red))
            // The weekday has its own row above the header line, which looks the same with the weekday hidden.
            val line = (26 * WidgetHost.context.resources.displayMetrics.density).toInt()
            // Crops the bottom `line` pixels across the full width, 26 dp at the device density,
            // for example 52 px at density 2.
            fun header(b: android.graphics.Bitmap) = android.graphics.Bitmap.createBitmap(b, 0, b.height - line, b.width, line)
            CalendarHost.set("dotProgress_showWeekday_pw1" to false)
            WidgetHost.deliver(DotProgressWidgetProvider::class.java, Intent(Intent.ACTION_DATE_CHANGED))
            // With the weekday hidden, that bottom strip must be pixel-identical to the drawing
            // made while the weekday still showed.
            assertTrue(header(img(id, "dpMainContainer")).sameAs(header(after)))
        }
    }

    @Test
    fun unifiedDrawsDatePrayersAndWeather() {
        // A red background must show after a time-changed broadcast; an empty colour and an
        // unknown font are the fallback inputs.
        check(UnifiedWidgetProvider::class.java, "widget_canvas_unified", arrayOf("unified_bgColor_u1" to "FFFF0000"),
            action = Intent.ACTION_TIME_CHANGED, bad = arrayOf("unified_bgColor_u1" to "", "unified_font_u1" to "nofont")) { _, _, after ->
            assertTrue(has(after, red))
        }
    }
}
