/*
 * Checks how the prayer widgets pick the next prayer, apply iqama and Hijri offsets, and honour
 * several settings: the 12-hour clock, per-style times, style colours and resizes. Each test saves
 * times and preferences, places a provider through WidgetHost and keeps a bitmap from
 * prayerImages. It then changes one preference, redraws by WidgetHost.update or a delivered
 * broadcast, and asserts the bitmap changed or stayed equal. Times are built relative to now by
 * inMinutes, so before each test the default zone is moved to one where it is about noon, and
 * restored after.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.os.Bundle
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.widget.render.PrayerWidgetProvider2
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.WidgetHost

@RunWith(RobolectricTestRunner::class)
class PrayerRulesTest {
    /**
     * Read when the test instance is built, before atNoon replaces the default, so restoreZone
     * puts back the zone the run started with. atNoon's offset is noon minus the UTC seconds into
     * the day, cut to whole minutes. At 03:00 UTC (10 800 s) that is 43 200 - 10 800 = 32 400 s,
     * so +09:00 and local noon.
     */
    private val zone = TimeZone.getDefault()

    /** A time zone in which it is noon now, so that times a few minutes either side stay on today. */
    @Before
    fun atNoon() = TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((43_200 - (System.currentTimeMillis() / 1000 % 86_400).toInt()) / 60 * 60)))

    /**
     * Runs after every test, including failing ones, so the shifted zone does not carry into the
     * next test in the same JVM.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Turns minute offsets from now into HH:mm strings in the default zone; the double modulo
     * keeps negative sums in 0..1439. At 12:00 (720), a delta of -300 gives 420, written 07:00,
     * and -1 gives 11:59.
     */
    private fun inMinutes(vararg deltas: Int): List<String> {
        val c = Calendar.getInstance()
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        return deltas.map { ((now + it) % 1440 + 1440) % 1440 }.map { String.format("%02d:%02d", it / 60, it % 60) }
    }

    /**
     * True when the view whose id is looked up by [name] in the app's package is VISIBLE in the
     * widget's current view tree.
     */
    private fun visible(id: Int, name: String) =
        WidgetHost.view(id).findViewById<View>(WidgetHost.context.resources.getIdentifier(name, "id", WidgetHost.context.packageName)).visibility == View.VISIBLE

    @Test
    fun afterIshaTheNextPrayerIsTomorrowsFajrWithItsCountdownHighlightAndIcon() {
        // Fajr to maghrib were one minute ago and isha is two minutes ahead, so isha is the next
        // prayer and its marker shows instead of fajr's.
        savePrayerTimes(inMinutes(-1, -1, -1, -1, -1, 2))
        val id = WidgetHost.place(PrayerWidgetProvider::class.java)
        assertTrue(visible(id, "prayer_next_isha") && !visible(id, "prayer_next_fajr"))
        // Kept for comparison: counting down two minutes to isha and 1439 minutes to tomorrow's
        // fajr must draw different hours.
        val hours = prayerImages(id).getValue("countdown_hours")
        // All six times are now a minute past, so nothing is left today and the next prayer must
        // be tomorrow's fajr.
        savePrayerTimes(inMinutes(-1, -1, -1, -1, -1, -1))
        WidgetHost.update(PrayerWidgetProvider::class.java, id)
        assertTrue(visible(id, "prayer_next_fajr") && !visible(id, "prayer_next_isha"))
        assertFalse(prayerImages(id).getValue("countdown_hours").sameAs(hours))
        // Paid mode plus a red next-prayer colour for style pf1; red() must then find that colour
        // in the full widget's fajr time bitmap and not in isha's.
        WidgetHost.prefs().edit().putBoolean("isPremiumUser", true).putString("prayerFull_nextPrayerColor_pf1", "FFFF0000").commit()
        val full = WidgetHost.place(PrayerFullWidgetProvider::class.java)
        assertTrue(red(prayerImages(full).getValue("ivPrayerFullFajrTime")) && !red(prayerImages(full).getValue("ivPrayerFullIshaTime")))
        // Each of the three widgets that show a next-prayer icon must load it from
        // R.drawable.salah1 in this after-isha state; createdFromResId comes from Robolectric's
        // drawable shadow.
        for ((wid, icon) in listOf(full to R.id.salah, WidgetHost.place(PrayerNextOnlyWidgetProvider::class.java) to R.id.next_prayer_icon,
                WidgetHost.place(PrayerCompactWidgetProvider::class.java) to R.id.nextPrayerIcon)) {
            assertEquals(R.drawable.salah1, shadowOf(WidgetHost.view(wid).findViewById<ImageView>(icon).drawable).createdFromResId)
        }
    }

    @Test
    fun afterIshaTheAltNewAndBWidgetsNameTomorrowsFajr() {
        // For each provider, the next-prayer name drawn with all times ahead (fajr today) must
        // equal the one drawn with all times past (fajr tomorrow).
        for ((provider, name) in listOf(PrayerWidgetAltProvider::class.java to "prayer_next_name",
                PrayerWidgetNewProvider::class.java to "next_prayer_date_image", PrayerWidgetBProvider::class.java to "tvPrayerNameB")) {
            savePrayerTimes(inMinutes(2, 3, 4, 5, 6, 7))
            val id = WidgetHost.place(provider)
            val fajr = prayerImages(id).getValue(name)
            // All six times fall in the last six minutes, so the next prayer rolls over to
            // tomorrow's fajr.
            savePrayerTimes(inMinutes(-6, -5, -4, -3, -2, -1))
            WidgetHost.update(provider, id)
            assertTrue(provider.simpleName, prayerImages(id).getValue(name).sameAs(fajr))
        }
    }

    /**
     * True when any pixel has red above 200, green below 60 and alpha above 200, with blue
     * unchecked; an opaque FFFF0000 pixel passes.
     */
    private fun red(b: Bitmap): Boolean {
        // Copies every pixel row by row, with a stride of one bitmap width, into a single array.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return px.any { Color.red(it) > 200 && Color.green(it) < 60 && Color.alpha(it) > 200 }
    }

    @Test
    fun iqamaOffsetOfTheStyleDecidesWhetherTheRowCountsDownToTheIqama() {
        // Dhuhr was five minutes ago and asr is two hours ahead; with an offset of 2 the dhuhr
        // iqama is three minutes past, so the label drawn with the style's offset must differ from
        // the one drawn without it.
        savePrayerTimes(inMinutes(-300, -200, -5, 120, 240, 300))
        val id = WidgetHost.place(PrayerRowWidgetProvider::class.java)
        val waiting = prayerImages(id).getValue("time_remaining_label")
        // The offset is written for the style named default, as
        // prayer_iqama_offset_<prayer>_<style>.
        WidgetHost.prefs().edit().putInt("prayer_iqama_offset_dhuhr_default", 2).commit()
        WidgetHost.update(PrayerRowWidgetProvider::class.java, id)
        assertFalse(prayerImages(id).getValue("time_remaining_label").sameAs(waiting))
    }

    @Test
    fun theWorkerSavesIqamaTimesFromTheStylesOffsetsElseTheDefaults() {
        // Style s1 is in manual mode with fajr 04:40 and maghrib 23:55; dhuhr's offset is 7 and
        // asr's is the non-number x, which must fall back to the default.
        WidgetHost.prefs().edit().putString("prayer_widgetStyle", "s1").putBoolean("prayer_manualMode_s1", true)
            .putString("prayer_manualFajr_s1", "04:40").putString("prayer_manualMaghrib_s1", "23:55")
            .putInt("prayer_iqama_offset_dhuhr_s1", 7).putString("prayer_iqama_offset_asr_s1", "x").commit()
        // doWork is called directly on a new worker, so its result and the saved iqama keys are
        // checked without any WorkManager scheduling.
        assertEquals(ListenableWorker.Result.success(), PrayerUpdateWorker(WidgetHost.context, WorkerParameters(UUID.randomUUID())).doWork())
        // 05:00 is 20 minutes after 04:40, and 12:07 is 7 after dhuhr's unset manual value of
        // 12:00. Maghrib 23:55 plus ten wraps past midnight to 00:05.
        assertEquals(listOf("05:00", "12:07", "15:45", "00:05"),
            listOf("fajr", "dhuhr", "asr", "maghrib").map { WidgetHost.prefs().getString("${it}_iqama", null) })
    }

    @Test
    fun theHijriOffsetMovesTheHijriDateAndABadOneCountsAsNone() {
        // Fixed times suffice, since only the Hijri date is compared.
        savePrayerTimes(EARLY_TIMES)
        for ((p, view) in listOf(PrayerTimesWidgetProvider::class.java to "widget_hijri_date", PrayerGridWidgetProviderr::class.java to "iv_hijri_day",
                PrayerWidgetAltProvider::class.java to "prayer_hijri_text", PrayerWidgetNewProvider::class.java to "date_hijri_text_bitmap")) {
            // Removed before each provider because the previous pass leaves the string x under
            // this key.
            WidgetHost.prefs().edit().remove("hijriOffset").commit()
            val id = WidgetHost.place(p)
            val today = prayerImages(id).getValue(view)
            // A one-day offset must redraw the Hijri bitmap.
            WidgetHost.prefs().edit().putLong("hijriOffset", 1).commit()
            WidgetHost.update(p, id)
            assertFalse(p.simpleName, prayerImages(id).getValue(view).sameAs(today))
            // The same key now holds a string; the widget must draw as with no offset, equal to
            // the first bitmap.
            WidgetHost.prefs().edit().putString("hijriOffset", "x").commit()
            WidgetHost.update(p, id)
            assertTrue(p.simpleName, prayerImages(id).getValue(view).sameAs(today))
        }
    }

    @Test
    fun theTwelveHourSettingRedrawsTheTimes() {
        // Paid mode, since unpaid the full widget draws only ivProLock and none of its times.
        WidgetHost.prefs().edit().putBoolean("isPremiumUser", true).commit()
        for ((p, view) in listOf(PrayerWidgetProvider::class.java to "prayer_asr", PrayerTimesWidgetProvider::class.java to "widget_time_asr",
                PrayerGridWidgetProviderr::class.java to "tv_prayer_asr_time", PrayerWidgetProvider2::class.java to "imgAsrTime",
                PrayerFullWidgetProvider::class.java to "ivPrayerFullAsrTime")) {
            savePrayerTimes(EARLY_TIMES)
            // 24-hour first, so the kept bitmap shows asr as 15:30.
            WidgetHost.prefs().edit().putBoolean("global_use12h", false).commit()
            val id = WidgetHost.place(p)
            val h24 = prayerImages(id).getValue(view)
            WidgetHost.prefs().edit().putBoolean("global_use12h", true).commit()
            WidgetHost.update(p, id)
            val pm = prayerImages(id).getValue(view)
            assertFalse(p.simpleName, pm.sameAs(h24))
            // Only asr moves, from 15:30 to 03:30; both read 3:30 on a 12-hour clock, so the
            // bitmaps differ only if the AM or PM part is drawn.
            savePrayerTimes(EARLY_TIMES.map { if (it == "15:30") "03:30" else it })
            WidgetHost.update(p, id)
            assertFalse("${p.simpleName} tells 03:30 from 15:30", prayerImages(id).getValue(view).sameAs(pm))
        }
    }

    @Test
    fun theDualPanelShowsTheNextPrayerOnTheRightAndThePreviousOnTheLeft() {
        // Dhuhr an hour ago and asr an hour ahead make dhuhr the previous prayer and asr the next.
        savePrayerTimes(inMinutes(-300, -200, -60, 60, 240, 300))
        val id = WidgetHost.place(PrayerWidgetDualProvider::class.java)
        val before = prayerImages(id).getValue("widget_image")
        // Only asr moves, from 60 to 90 minutes ahead; the previous and next prayers stay dhuhr
        // and asr.
        savePrayerTimes(inMinutes(-300, -200, -60, 90, 240, 300))
        WidgetHost.update(PrayerWidgetDualProvider::class.java, id)
        val after = prayerImages(id).getValue("widget_image")
        // Crops width/2 columns starting at x; for an odd width the right half starts at width/2
        // and still fits.
        fun half(b: Bitmap, x: Int) = Bitmap.createBitmap(b, x, 0, b.width / 2, b.height)
        assertTrue("dhuhr, the previous prayer, on the left", half(after, 0).sameAs(half(before, 0)))
        assertFalse("asr, the next prayer, on the right", half(after, after.width / 2).sameAs(half(before, before.width / 2)))
    }

    @Test
    fun timesSavedForTheWidgetsStyleWinOverTheSharedOnes() {
        // Each entry is a provider, the style name its per-style keys use, and the bitmap to
        // compare.
        for ((p, style, view) in listOf(
            Triple(DayPrayerWidgetProvider::class.java, "dp1", "day_prayer_image"),
            Triple(NextPrayerCardWidgetProvider::class.java, "npc1", "next_prayer_image"),
            Triple(PrayerDualWidgetProvider::class.java, "dual1", "mainBitmap"),
            Triple(PrayerGridWidgetProvider::class.java, "grid1", "widget_image"),
            Triple(PrayerTimelineWidgetProvider::class.java, "tl1", "img_timeline_widget"),
            Triple(PrayerWidgetBarProvider::class.java, "bar1", "bitmap_placeholder"),
            Triple(PrayerWidgetCProvider::class.java, "style1", "img_widget"),
            Triple(PrayerWidgetDualProvider::class.java, "dual1", "widget_image"),
            Triple(PrayerWidgetGridProvider::class.java, "grid1", "tile_fajr"),
            Triple(PrayerWidgetListProvider::class.java, "list1", "widget_main_canvas"),
            Triple(SalahCardWidgetProvider::class.java, "sc1", "salah_card_image"),
            Triple(PrayerWidgetProvider2::class.java, "default", "imgFajrTime"))) {
            // Cleared for each provider so keys written for the previous style cannot affect this
            // one.
            WidgetHost.prefs().edit().clear().commit()
            savePrayerTimes(EARLY_TIMES)
            val id = WidgetHost.place(p)
            val shared = prayerImages(id).getValue(view)
            // The shared keys stay EARLY_TIMES while prayerF_widgetStyle is set and that style's
            // prayerF_<prayer>_raw_<style> keys get LATE_TIMES. A changed bitmap therefore shows
            // the per-style times were read.
            savePrayerTimes(EARLY_TIMES, LATE_TIMES, style)
            WidgetHost.update(p, id)
            assertFalse(p.simpleName, prayerImages(id).getValue(view).sameAs(shared))
        }
    }

    @Test
    fun theStylesBackgroundColourAndOpacityAreDrawn() {
        // Keys are the colour, then an opacity or alpha where the style has one, then the grid's
        // enable flag.
        for ((p, keys, view) in listOf(
            Triple(DayPrayerWidgetProvider::class.java, listOf("dayPrayer_bgColor_dp1", "dayPrayer_bgOpacity_dp1"), "day_prayer_image"),
            Triple(NextPrayerCardWidgetProvider::class.java, listOf("nextPrayerCard_bgColor_npc1", "nextPrayerCard_bgAlpha_npc1"), "next_prayer_image"),
            Triple(PrayerCardWidgetProvider::class.java, listOf("prayerCard_bgColor_card1", "prayerCard_bgAlpha_card1"), "prayer_card_image"),
            Triple(PrayerDualWidgetProvider::class.java, listOf("prayerDual_bgColor_dual1", "prayerDual_bgOpacity_dual1"), "mainBitmap"),
            Triple(PrayerGridWidgetProvider::class.java, listOf("prayerGrid_bgColor_grid1", "prayerGrid_bgAlpha_grid1", "prayerGrid_enableBg_grid1"), "widget_image"),
            Triple(PrayerTimelineWidgetProvider::class.java, listOf("prayerTimeline_bgColor_tl1", "prayerTimeline_bgOpacity_tl1"), "img_timeline_widget"),
            Triple(PrayerWidgetBarProvider::class.java, listOf("prayerBar_bgColor_bar1"), "bitmap_placeholder"),
            Triple(PrayerWidgetCProvider::class.java, listOf("prayerC_bgColor_style1"), "img_widget"),
            Triple(PrayerWidgetDualProvider::class.java, listOf("prayerDual_bgColor_dual1"), "widget_image"),
            Triple(PrayerWidgetGProvider::class.java, listOf("prayerG_backgroundColor_ggg", "prayerG_backgroundOpacity_ggg"), "widget_g_image"),
            Triple(PrayerWidgetListProvider::class.java, listOf("prayerList_bgColor_list1"), "widget_main_canvas"))) {
            // The braces call Kotlin's scope function apply, not the editor's apply(). The opacity
            // of 1 and the flag join the same edit, and commit writes them all together.
            WidgetHost.prefs().edit().clear().putString(keys[0], "FFFF0000").apply { keys.getOrNull(1)?.let { putFloat(it, 1f) } }
                .apply { keys.getOrNull(2)?.let { putBoolean(it, true) } }.commit()
            savePrayerTimes(EARLY_TIMES)
            // An opaque FFFF0000 background must leave pixels that red() accepts.
            assertTrue(p.simpleName, red(prayerImages(WidgetHost.place(p)).getValue(view)))
        }
    }

    @Test
    fun theCardsLabelPrefixGradientNameColourAndRemainingTimeSettingsAreDrawn() {
        // Each entry changes one setting from its unset value; the value's type chooses putString,
        // putFloat or putBoolean below.
        for ((p, setting, view) in listOf(
            Triple(NextPrayerCardWidgetProvider::class.java, "nextPrayerCard_remPrefix_npc1" to "خلال", "next_prayer_image"),
            Triple(NextPrayerCardWidgetProvider::class.java, "nextPrayerCard_showLabel_npc1" to false, "next_prayer_image"),
            Triple(NextPrayerCardWidgetProvider::class.java, "nextPrayerCard_labelColor_npc1" to "FFFF0000", "next_prayer_image"),
            Triple(NextPrayerCardWidgetProvider::class.java, "nextPrayerCard_gradFactor_npc1" to 0f, "next_prayer_image"),
            Triple(NextPrayerCardWidgetProvider::class.java, "nextPrayerCard_gradAngle_npc1" to "horizontal", "next_prayer_image"),
            Triple(PrayerCardWidgetProvider::class.java, "prayerCard_prayerNameColor_card1" to "FFFF0000", "prayer_card_image"),
            Triple(UnifiedWidgetProvider::class.java, "unified_showRem_u1" to false, "widget_canvas_unified"))) {
            // Full opacity for the npc1 card is saved on every pass, whatever the provider, before
            // the first draw.
            WidgetHost.prefs().edit().clear().putFloat("nextPrayerCard_bgAlpha_npc1", 1f).commit()
            savePrayerTimes(EARLY_TIMES)
            val id = WidgetHost.place(p)
            val before = prayerImages(id).getValue(view)
            // String and Float are matched first; anything else is cast to Boolean.
            WidgetHost.prefs().edit().apply { setting.second.let { if (it is String) putString(setting.first, it) else if (it is Float) putFloat(setting.first, it) else putBoolean(setting.first, it as Boolean) } }.commit()
            WidgetHost.update(p, id)
            val after = prayerImages(id).getValue(view)
            assertFalse(setting.first, after.sameAs(before))
            // A colour setting must also show as red pixels, not just change the bitmap.
            if (setting.second == "FFFF0000") assertTrue(setting.first, red(after))
        }
    }

    @Test
    fun aResizeRedrawsAtTheNewSize() {
        // Paid mode, since unpaid the full widget draws only ivProLock and no progress bar.
        WidgetHost.prefs().edit().putBoolean("isPremiumUser", true).commit()
        savePrayerTimes(EARLY_TIMES)
        for ((p, view) in listOf(DayPrayerWidgetProvider::class.java to "day_prayer_image", NextPrayerCardWidgetProvider::class.java to "next_prayer_image",
                PrayerCardWidgetProvider::class.java to "prayer_card_image", PrayerCircleWidgetProvider::class.java to "prayer_ring",
                PrayerDualWidgetProvider::class.java to "mainBitmap", PrayerFullWidgetProvider::class.java to "ivProgressBar",
                PrayerGridWidgetProvider::class.java to "widget_image", PrayerGridWidgetProviderr::class.java to "iv_background",
                PrayerTimelineWidgetProvider::class.java to "img_timeline_widget", PrayerTimesWidgetProvider::class.java to "widget_background",
                PrayerWidgetBarProvider::class.java to "bitmap_placeholder", PrayerWidgetCProvider::class.java to "img_widget",
                PrayerWidgetDualProvider::class.java to "widget_image", PrayerWidgetGProvider::class.java to "widget_g_image",
                PrayerWidgetGridProvider::class.java to "tile_fajr", PrayerWidgetListProvider::class.java to "widget_main_canvas",
                SalahCardWidgetProvider::class.java to "salah_card_image")) {
            val id = WidgetHost.place(p)
            // Only the width is kept; the first draw must be narrower than the 400 dp set below.
            val before = prayerImages(id).getValue(view).width
            val o = Bundle()
            // 400 by 200 dp as both the minimum and the maximum, so either bound a provider reads
            // gives the same size.
            listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to 400, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH to 400,
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT to 200, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 200).forEach { o.putInt(it.first, it.second) }
            // The manager stores the options, and the options-changed broadcast carries the same
            // bundle.
            AppWidgetManager.getInstance(WidgetHost.context).updateAppWidgetOptions(id, o)
            WidgetHost.deliver(p, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o))
            assertTrue(p.simpleName, prayerImages(id).getValue(view).width > before)
        }
    }
}
