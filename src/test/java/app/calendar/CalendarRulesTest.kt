/*
 * Checks date rules under Robolectric. The Hijri offset of DateFormatter.currentDate moves only
 * the Hijri fields. Each DateFormatType writes its parts with the digits asked for. MonthImageSets
 * normalises set names and picks a month drawable, or else returns the given fallback. The
 * expected values come from elsewhere (java.time's HijrahDate, literal strings, resource entry
 * names), not from the code under test.
 */
package app.calendar

import format.NumberFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.WidgetHost
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

@RunWith(RobolectricTestRunner::class)
class CalendarRulesTest {
    @Test
    fun hijriOffsetMovesOnlyTheHijriDate() {
        val plain = DateFormatter.currentDate(0)
        // Forty days back always lands in a different Hijri month, so a wrong offset shows in the
        // month index or year and not only in the day.
        val moved = DateFormatter.currentDate(-40)
        val expected = HijrahDate.from(LocalDate.now().minusDays(40))
        // The Gregorian day must be the same as with no offset.
        assertEquals(plain.gregDay, moved.gregDay)
        assertEquals(expected.get(ChronoField.DAY_OF_MONTH), moved.hijriDay)
        // ChronoField.MONTH_OF_YEAR counts from 1 while hijriMonthIndex counts from 0, hence the
        // minus 1.
        assertEquals(expected.get(ChronoField.MONTH_OF_YEAR) - 1, moved.hijriMonthIndex)
        assertEquals(expected.get(ChronoField.YEAR), moved.hijriYear)
    }

    @Test
    fun formatsWriteTheirPartsAndDigits() {
        val d = DateData(5, 0, 2026, 4, 17, 6, 1447)
        assertEquals("5 يناير 2026", DateFormatter.format(d, DateFormatType.D_MONTH_AR_Y, "western"))
        assertEquals("الخميس ١٧ رجب", DateFormatter.format(d, DateFormatType.HIJRI_DAY_D_MONTH, "arabic"))
        // A null number format writes Western digits.
        assertEquals("الخميس 5 يناير 2026 م - 17 رجب 1447 هـ", DateFormatter.format(d, DateFormatType.DUAL_FULL_AR, null))
        assertEquals("١٢:٣٠", NumberFormatter("arabic")("12:30"))
        // Only the exact lowercase "arabic" switches to Arabic-Indic digits; "Arabic" leaves the
        // text as it is.
        assertEquals("12", NumberFormatter("Arabic")("12"))
    }

    @Test
    fun monthImageSetsChooseTheDrawableByNameOrFallBack() {
        val ctx = WidgetHost.context
        assertEquals("brand", MonthImageSets.normalizeSet(" Brand "))
        // A set name that is not known, such as "neon", falls back to "simple".
        assertEquals("simple", MonthImageSets.normalizeSet("neon"))
        // The set name is matched without regard to case, so "BRAND" with month 3 picks the
        // drawable "brandmonth_3".
        assertEquals("brandmonth_3", ctx.resources.getResourceEntryName(MonthImageSets.resolveMonthImage(ctx, 3, "BRAND", 7)))
        // An empty set name picks the plain "month12" drawable.
        assertEquals("month12", ctx.resources.getResourceEntryName(MonthImageSets.resolveMonthImage(ctx, 12, "", 7)))
        // Month 13 has no drawable, so the fallback 7 comes back unchanged.
        assertEquals(7, MonthImageSets.resolveMonthImage(ctx, 13, "brand", 7))
    }
}
