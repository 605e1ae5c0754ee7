/*
 * Checks that the prayer widgets draw from the times PrayerUpdateWorker saves, and checks layout
 * rules: a hidden tile, rows that fit their text, a visible background colour, marker and icon
 * placement, and the paid and unpaid views. The top-level helpers savePrayerTimes and
 * prayerImages, and the two times lists, are shared with the other test files. Most tests go
 * through showsSavedTimes, which draws with EARLY_TIMES and again with LATE_TIMES. It requires
 * each named bitmap to be inked and changed.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import app.calendar.DateFormatter
import app.widget.render.formatArabicDayMonth
import app.widget.render.PrayerWidgetProvider2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.WidgetHost
import widgets.formatGregorianDate

/**
 * Order matches the six entries of each times list.
 */
private val KEYS = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha")
/**
 * Each entry differs from the same entry of LATE_TIMES, so each time bitmap must change between
 * the two.
 */
internal val EARLY_TIMES = listOf("04:10", "05:40", "12:05", "15:30", "18:20", "19:50")
internal val LATE_TIMES = listOf("05:25", "06:50", "13:15", "16:45", "19:35", "21:05")

/** Saves [times] (fajr, sunrise, dhuhr, asr, maghrib, isha) under the keys PrayerUpdateWorker writes, [perStyle] under its prayerF_… keys. */
internal fun savePrayerTimes(times: List<String>, perStyle: List<String> = times, styleF: String? = null) {
    // One editor, written once by commit at the end, so the widgets read all keys together and the
    // write is finished before the next line runs.
    val e = WidgetHost.prefs().edit()
    if (styleF != null) e.putString("prayerF_widgetStyle", styleF)
    KEYS.forEachIndexed { i, k ->
        e.putString(k, times[i]).putString("${k}_raw", times[i])
        if (styleF != null) e.putString("prayerF_${k}_raw_$styleF", perStyle[i])
    }
    e.commit()
}

/**
 * The widget's current bitmaps, keyed by view id name.
 */
internal fun prayerImages(id: Int): Map<String, Bitmap> = WidgetHost.images(WidgetHost.view(id))

@RunWith(RobolectricTestRunner::class)
class PrayerWidgetsTest {
    /**
     * Places [p] with EARLY_TIMES saved, saves LATE_TIMES and redraws it by [action] (an update by default); each of
     * [views] is drawn on and shows something else after the change.
     */
    private fun showsSavedTimes(p: Class<out AppWidgetProvider>, vararg views: String, action: String? = null) {
        savePrayerTimes(EARLY_TIMES)
        val id = WidgetHost.place(p)
        val before = prayerImages(id)
        savePrayerTimes(LATE_TIMES)
        // With no action it is a plain update; otherwise a bare intent with that action is
        // delivered to the provider, with no widget id.
        if (action == null) WidgetHost.update(p, id) else WidgetHost.deliver(p, Intent(action))
        val after = prayerImages(id)
        for (v in views) {
            // The inked check keeps a blank bitmap from passing the change check.
            assertTrue("$v drawn", WidgetHost.inked(after.getValue(v)) > 0.005)
            assertFalse("$v changed with the saved times", after.getValue(v).sameAs(before.getValue(v)))
        }
    }

    // Tests given an action show that this broadcast, not only an update, redraws from the saved
    // times.
    @Test fun dayPrayer() { showsSavedTimes(DayPrayerWidgetProvider::class.java, "day_prayer_image", action = Intent.ACTION_DATE_CHANGED) }
    @Test fun nextPrayerCard() { showsSavedTimes(NextPrayerCardWidgetProvider::class.java, "next_prayer_image", action = Intent.ACTION_TIME_CHANGED) }
    @Test fun prayerCard() { showsSavedTimes(PrayerCardWidgetProvider::class.java, "prayer_card_image", action = Intent.ACTION_TIME_CHANGED) }
    @Test fun prayerCircle() { showsSavedTimes(PrayerCircleWidgetProvider::class.java, "widget_prayer_time", "widget_remaining") }
    @Test fun prayerDual() { showsSavedTimes(PrayerDualWidgetProvider::class.java, "mainBitmap", action = "PRAYER_DUAL_UPDATE") }
    @Test fun prayerGrid() { showsSavedTimes(PrayerGridWidgetProvider::class.java, "widget_image", action = "PRAYER_GRID_UPDATE") }
    @Test fun prayerNextOnly() { showsSavedTimes(PrayerNextOnlyWidgetProvider::class.java, "next_prayer_time") }
    @Test fun prayerRow() { showsSavedTimes(PrayerRowWidgetProvider::class.java, "prayer_time") }
    @Test fun prayerTimeline() { showsSavedTimes(PrayerTimelineWidgetProvider::class.java, "img_timeline_widget") }
    @Test fun prayerBar() { showsSavedTimes(PrayerWidgetBarProvider::class.java, "bitmap_placeholder") }
    @Test fun prayerC() { showsSavedTimes(PrayerWidgetCProvider::class.java, "img_widget") }
    @Test fun prayerWidgetDual() { showsSavedTimes(PrayerWidgetDualProvider::class.java, "widget_image") }
    @Test fun prayerG() { showsSavedTimes(PrayerWidgetGProvider::class.java, "widget_g_image") }
    @Test fun prayerList() { showsSavedTimes(PrayerWidgetListProvider::class.java, "widget_main_canvas") }
    @Test fun salahCard() { showsSavedTimes(SalahCardWidgetProvider::class.java, "salah_card_image") }
    @Test fun prayerB() { showsSavedTimes(PrayerWidgetBProvider::class.java, "tvPrayerTimeB", "tvCountdownB", action = Intent.ACTION_TIMEZONE_CHANGED) }
    @Test fun prayerAlt() { showsSavedTimes(PrayerWidgetAltProvider::class.java, "prayer_next_time", "countdown_value", action = "android.intent.action.TIME_SET") }
    @Test fun prayerNew() { showsSavedTimes(PrayerWidgetNewProvider::class.java, "next_prayer_time_image", "digital_countdown_hours_center_bitmap", action = Intent.ACTION_TIME_CHANGED) }
    // One tile per key, sunrise included.
    @Test fun prayerGridTiles() { showsSavedTimes(PrayerWidgetGridProvider::class.java, *KEYS.map { "tile_$it" }.toTypedArray()) }

    @Test fun prayerGridHidesTheSunriseTileWhenTurnedOffAndStillOpensOnATap() {
        WidgetHost.prefs().edit().putBoolean("prayerGrid_showSunrise_grid1", false).commit()
        val id = WidgetHost.place(PrayerWidgetGridProvider::class.java)
        // INVISIBLE rather than GONE, so the hidden tile keeps its space.
        assertEquals(View.INVISIBLE, WidgetHost.view(id).findViewById<View>(R.id.tile_sunrise).visibility)
        // The root keeps a click listener with a tile hidden.
        assertTrue(WidgetHost.view(id).hasOnClickListeners())
    }

    /**
     * At their 320x100 dp fallback size the list's six rows and the bar's bottom row keep their text: none spills into
     * the bottom padding. Placed at the size their provider info gives, they draw at it, and the next prayer's
     * highlighted row is tall enough for text of 10 dp (list text is 0.6 of a row, bar name and time 0.38 each).
     */
    @Test fun listAndBarRowsFitTheirText() {
        savePrayerTimes(EARLY_TIMES)
        val d = WidgetHost.context.resources.displayMetrics.density
        // Per provider: the bottom padding in dp and the least row height, 10/0.6 - 2 ≈ 14.7 dp
        // for the list and 10/0.38 ≈ 26.3 dp for the bar.
        for ((placement, rowDp) in listOf(Triple(PrayerWidgetListProvider::class.java, "widget_main_canvas", 8) to 10 / 0.6f - 2,
                Triple(PrayerWidgetBarProvider::class.java, "bitmap_placeholder", 10) to 10 / 0.38f)) {
            val (p, view, pad) = placement
            val b = prayerImages(WidgetHost.place(p)).getValue(view)
            // The card colour is sampled one pixel below the top edge, at mid-width.
            val card = b.getPixel(b.width / 2, 1)
            // The bottom (pad - 1) dp, 7 dp for the list and 9 for the bar, less 20 dp on each
            // side, must hold only the card colour.
            for (y in b.height - ((pad - 1) * d).toInt() until b.height) for (x in (20 * d).toInt() until b.width - (20 * d).toInt())
                assertEquals("${p.simpleName} at $x,$y", card, b.getPixel(x, y))
            val size = WidgetHost.newSize(p)
            val placed = prayerImages(WidgetHost.place(p, size)).getValue(view)
            assertEquals("drawn at the placed height", (size.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * d).toInt(), placed.height)
            // For each column this counts pixels of the highlight colour; the largest count stands
            // for the highlighted row's height.
            val highlighted = (0 until placed.width).maxOf { x -> (0 until placed.height).count { placed.getPixel(x, it) == 0xFF3A3A3C.toInt() } }
            assertTrue("${p.simpleName}: next prayer row $highlighted px", highlighted >= rowDp * d)
        }
        assertTrue("the bar's date line leaves the weekday to its own line", DateFormatter.dayNames.none { it in formatGregorianDate("western") })
        assertTrue("the card's date line keeps it", DateFormatter.dayNames.any { it in formatArabicDayMonth("western") })
    }

    @Test fun decorShapesLetTheBackgroundColourShow() {
        for ((p, key) in listOf(PrayerWidgetAltProvider::class.java to "_alt_fff", PrayerWidgetBProvider::class.java to "_b_fff",
                PrayerWidgetNewProvider::class.java to "_new_fff", PrayerWidgetProvider::class.java to "_fff")) {
            // Each suffix selects one provider's style, given an opaque green background.
            WidgetHost.prefs().edit().putString("prayer_finalWidgetColor$key", "FF00FF00").putFloat("prayer_backgroundOpacity$key", 1f).commit()
            // Crops 180x90 px from (90, 45) of the drawn widget; createBitmap throws if the
            // drawing is smaller than 270x135.
            val middle = Bitmap.createBitmap(WidgetHost.draw(WidgetHost.view(WidgetHost.place(p))), 90, 45, 180, 90)
            assertTrue(p.simpleName, CalendarHost.has(middle, Color.GREEN))
        }
    }

    @Test fun nextPrayerMarkerAndIconShow() {
        savePrayerTimes(EARLY_TIMES)
        // Drawn first so the views are laid out and have sizes.
        val root = WidgetHost.view(WidgetHost.place(PrayerWidgetProvider::class.java)).also { WidgetHost.draw(it) }
        // single() requires exactly one visible view whose name starts with prayer_next_.
        val marker = WidgetHost.views(root).single { WidgetHost.name(it).startsWith("prayer_next_") && it.visibility == View.VISIBLE }
        assertEquals(0xFFFFC107.toInt(), WidgetHost.draw(marker, marker.width, marker.height).getPixel(marker.width / 2, marker.height / 2))
        val next = WidgetHost.view(WidgetHost.place(PrayerNextOnlyWidgetProvider::class.java)).also { WidgetHost.draw(it) }
        val (icon, time) = listOf(R.id.next_prayer_icon, R.id.next_prayer_time).map { next.findViewById<View>(it) }
        // The icon and time must not overlap horizontally.
        assertTrue("icon beside the time", icon.right <= time.left || time.right <= icon.left)
    }

    @Test fun prayerWidget() {
        showsSavedTimes(PrayerWidgetProvider::class.java, "prayer_fajr", "prayer_sunrise", "prayer_asr", "prayer_maghrib", "prayer_isha",
            "countdown_minutes", action = Intent.ACTION_DATE_CHANGED)
    }

    @Test fun prayerWidget2() {
        // Five time bitmaps, without sunrise.
        showsSavedTimes(PrayerWidgetProvider2::class.java, *listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha").map { "img${it}Time" }.toTypedArray())
    }

    @Test fun prayerTimes() {
        showsSavedTimes(PrayerTimesWidgetProvider::class.java, *KEYS.map { "widget_time_$it" }.toTypedArray(), "widget_countdown",
            action = "WIDGET_UPDATE_MINUTE")
    }

    @Test fun prayerGridR() {
        showsSavedTimes(PrayerGridWidgetProviderr::class.java, *KEYS.map { "tv_prayer_${it}_time" }.toTypedArray(), "iv_countdown_time",
            action = Intent.ACTION_TIME_CHANGED)
    }

    @Test fun prayerCompactShowsTheTrialNoticeUnpaidAndTheNextPrayerPaid() {
        savePrayerTimes(EARLY_TIMES)
        val id = WidgetHost.place(PrayerCompactWidgetProvider::class.java)
        // Unpaid, the only bitmap drawn is the trial notice.
        assertEquals(setOf("trialNoticeLayout"), prayerImages(id).keys)
        WidgetHost.prefs().edit().putBoolean("isPremiumUser", true).commit()
        // showsSavedTimes places a new widget, now in paid mode.
        showsSavedTimes(PrayerCompactWidgetProvider::class.java, "nextPrayerBitmap", "remainingBitmap")
    }

    @Test fun prayerFullShowsTheLockUnpaidAndTheDayPaid() {
        savePrayerTimes(EARLY_TIMES)
        val id = WidgetHost.place(PrayerFullWidgetProvider::class.java)
        // Unpaid, only the lock bitmap is drawn.
        assertEquals(setOf("ivProLock"), prayerImages(id).keys)
        WidgetHost.prefs().edit().putBoolean("isPremiumUser", true).commit()
        showsSavedTimes(PrayerFullWidgetProvider::class.java, *KEYS.map { "ivPrayerFull${it.replaceFirstChar(Char::uppercase)}Time" }.toTypedArray(),
            "ivRemainingTime")
    }
}
