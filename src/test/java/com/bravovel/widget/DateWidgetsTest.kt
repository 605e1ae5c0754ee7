/*
 * Robolectric tests for the date widgets. Each sets colour and layout preferences and lets
 * CalendarHost.check redraw the widget. The blocks then check for the red colour, the day-name
 * drawable and the rendered Hijri month image. A last test checks that decor shapes let the
 * background colour through. The two date providers read separate key sets, the
 * _WidgetSettingsPage keys and the date_..._default keys.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.graphics.Color
import app.calendar.DateFormatter
import com.bravovel.widget.CalendarHost.check
import com.bravovel.widget.CalendarHost.has
import com.bravovel.widget.CalendarHost.img
import com.bravovel.widget.CalendarHost.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DateWidgetsTest {
    private val red = Color.RED

    @Test
    fun dateWidgetShowsTheDateInItsColourAndDigits() {
        // DUAL_FULL_AR with western digits and glass is the changed set; the unknown format type
        // NOPE is among the fallback inputs.
        check(DateWidgetProvider::class.java, "img_date_part1",
            arrayOf("dateTextColor_WidgetSettingsPage" to "FFFF0000", "numberFormat_WidgetSettingsPage" to "western",
                "enableGlass_WidgetSettingsPage" to true, "dateFormatType_WidgetSettingsPage" to "DUAL_FULL_AR"),
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE, sized = "glass_bg",
            bad = arrayOf("dateTextColor_WidgetSettingsPage" to "", "dateFormatType_WidgetSettingsPage" to "NOPE")) { id, _, after ->
            assertTrue(has(after, red))
            // texts collects the widget's text views; at least one must be non-blank, the
            // separator.
            assertTrue("separator shows", testing.WidgetHost.texts(testing.WidgetHost.view(id)).any { it.isNotBlank() })
        val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // The day-name view must hold the drawable StyleResources picks for today in style_a; res
        // returns a resource name, which getIdentifier turns back into an id to compare.
        assertEquals(app.calendar.StyleResources.getDayDrawable(day, testing.WidgetHost.context, "style_a"),
            testing.WidgetHost.context.resources.getIdentifier(CalendarHost.res(id, "img_day_name"), "drawable", testing.WidgetHost.context.packageName))
        }
    }

    @Test
    fun dateWidgetrShowsHijriOrBothDayNumbers() {
        check(DateWidgetProviderr::class.java, "ivDayName",
            arrayOf("date_dayNameColor_default" to "FFFF0000", "date_displayMode_default" to "both", "date_enableGlass_default" to true),
            sized = "ivDateBackground", bad = arrayOf("date_dayNameColor_default" to "zz")) { id, _, after ->
            assertTrue(has(after, red))
            // Mode both shows the Gregorian number, while glass enabled keeps the decor background
            // hidden.
            assertTrue(shown(id, "ivGregorianNumber") && !shown(id, "ivDateDecorBackground"))
            val month = DateFormatter.hijriMonths[DateFormatter.currentDate(0).hijriMonthIndex]
            val ctx = testing.WidgetHost.context
            // The Hijri month image must equal, pixel for pixel, renderText called directly for
            // today's Hijri month at offset 0, with the same colour, size, font19 typeface and
            // centre alignment.
            assertTrue(img(id, "ivHijriMonth").sameAs(DateWidgetProviderr.renderText(ctx, month, -1489568, 22f,
                app.widget.render.FontRegistry.getTypeface(ctx, "font19"), "center")))
        }
    }

    @Test
    fun decorShapesLetTheBackgroundColourShow() {
        val host = testing.WidgetHost
        // Decor and a fully opaque green background are set for both providers before either is
        // placed.
        host.prefs().edit().putString("decorImage_WidgetSettingsPage", "decor_1").putString("date_backgroundColor_default", "FF00FF00")
            .putFloat("date_backgroundOpacity_default", 1f).putString("date_decorImage_default", "decor_1").commit()
        // Drawing first lays out the tree, so the decor view has a real width and height.
        val root = host.view(host.place(DateWidgetProvider::class.java)).also { host.draw(it) }
        val decor = root.findViewById<android.view.View>(R.id.img_decor)
        // The decor view drawn at its own size must carry no ink at all.
        assertEquals("a decor of opacity 0 draws nothing", 0.0, host.inked(host.draw(decor, decor.width, decor.height)), 0.0)
        val view = host.view(host.place(DateWidgetProviderr::class.java))
        // The middle 180 x 90 crop of the second provider must contain green, the background
        // showing through its decor.
        assertTrue(has(android.graphics.Bitmap.createBitmap(host.draw(view), 90, 45, 180, 90), Color.GREEN))
    }

    @Test
    fun dateLineDrawsOneLineOfGregorianOrHijriDate() {
        // The TIME_SET action redraws; the default text must be white and the Hijri mode red.
        check(DateLineWidgetProvider::class.java, "date_line",
            arrayOf("dateLine_textColor_dl1" to "FFFF0000", "dateLine_displayMode_dl1" to "hijri"),
            action = "android.intent.action.TIME_SET", sized = "widget_container",
            bad = arrayOf("dateLine_textColor_dl1" to "", "dateLine_dateFormatType_dl1" to "NOPE")) { _, a, after ->
            assertTrue(has(after, red) && has(a, Color.WHITE))
        }
    }
}
