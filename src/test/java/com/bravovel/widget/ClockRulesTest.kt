/*
 * Plain JUnit tests, without Robolectric, for the time and date formatters that several widget
 * renderers share. They pin the twelve-hour rules and Arabic-Indic digits. They also check that a
 * Hijri offset moves only the Hijri fields and fix the exact text each date layout produces.
 */
package com.bravovel.widget

import app.calendar.DateData
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import render.WidgetRenderer

class ClockRulesTest {
    @Test
    fun twelveHourClocksShowMidnightAndNoonAsTwelveAndAfternoonFromOne() {
        // Hour 0 must read 12 on a 12h clock and 00 on a 24h clock, hour 12 reads 12 on both, and
        // hour 13 reads 01; all three formatters must agree on every case.
        for ((h, twelve, full) in listOf(Triple(0, "12:05", "00:05"), Triple(12, "12:05", "12:05"), Triple(13, "01:05", "13:05"))) {
            assertEquals(twelve, widgets.formatTime(h, 5, 9, "12h", "western", false))
            assertEquals(full, widgets.formatTime(h, 5, 9, "24h", "western", false))
            assertEquals(twelve, WidgetRenderer.formatTime("12h", h, 5, "western"))
            assertEquals(full, DateTimeWidgetProvider.formatTime("24h", h, 5, "western"))
            assertEquals(twelve, DateTimeWidgetProvider.formatTime("12h", h, 5, "western"))
        }
        // With true as the last argument the seconds are included, and the arabic format converts
        // every digit but leaves the colons.
        assertEquals("١٣:٠٥:٠٩", widgets.formatTime(13, 5, 9, "24h", "arabic", true))
        assertEquals("٠١:٠٥", DateTimeWidgetProvider.formatTime("12h", 13, 5, "arabic"))
    }

    @Test
    fun hijriOffsetMovesOnlyTheHijriDate() {
        val today = LocalDate.now()
        // Umm al-Qura: 1 Ramadan 1446 is 1 March 2025.
        val offset = ChronoUnit.DAYS.between(today, LocalDate.of(2025, 3, 1)).toInt()
        val d = DateFormatter.currentDate(offset)
        assertEquals(listOf(1, 8, 1446), listOf(d.hijriDay, d.hijriMonthIndex, d.hijriYear))
        assertEquals(listOf(today.dayOfMonth, today.monthValue - 1, today.year), listOf(d.gregDay, d.gregMonthIndex, d.gregYear))
        assertEquals("1 رمضان 1446 هـ", widgets.formatHijriDate("full", offset, "western"))
    }

    @Test
    fun dateFormatsWriteTheirLayouts() {
        // DateData months count from zero: 0 yields the same Gregorian name as GregorianCalendar
        // month 0 below. formatDateAlt and formatDate take one-based months, 9 and 1.
        val d = DateData(15, 0, 2026, 4, 25, 6, 1447)
        assertEquals("15 يناير 2026", DateFormatter.format(d, DateFormatType.D_MONTH_AR_Y, "western"))
        // A null number format leaves the digits western.
        assertEquals("الخميس 15 يناير 2026", DateFormatter.format(d, DateFormatType.DAY_AR_D_MONTH_Y, null))
        assertEquals("٢٥ رجب ١٤٤٧ هـ", DateFormatter.format(d, DateFormatType.HIJRI_D_MONTH_Y_H, "arabic"))
        assertEquals("الخميس 15 يناير 2026 م - 25 رجب 1447 هـ", DateFormatter.format(d, DateFormatType.DUAL_FULL_AR, "western"))
        assertEquals("٠٥ رمضان ١٤٤٧ هـ", WidgetRenderer.formatDateAlt(1447, 9, 5, "dd MMMM yyyy هـ", "arabic"))
        assertEquals("05/01/2026", WidgetRenderer.formatDate(2026, 1, 5, "dd/MM/yyyy", "western"))
        assertEquals("05/01/2026", widgets.formatDate(java.util.GregorianCalendar(2026, 0, 5), "numeric", "western"))
        assertEquals("5 يناير 2026 م", widgets.formatDate(java.util.GregorianCalendar(2026, 0, 5), "named", "western"))
    }
}
