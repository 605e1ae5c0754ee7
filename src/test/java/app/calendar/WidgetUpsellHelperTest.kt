/*
 * Checks the paid gate of two widgets. A widget placed without the paid flag shows its lock view
 * (upsell image or trial notice) and hides its content. Once "isPremiumUser" is saved as true and
 * the widget is redrawn, the content shows and the lock view hides. ink() measures how much of the
 * drawn images is painted, so a view that is visible but blank still fails.
 */
package app.calendar

import android.appwidget.AppWidgetProvider
import android.view.View
import com.bravovel.widget.GlassTimeArabicWidgetProvider
import com.bravovel.widget.PrayerCompactWidgetProvider
import com.bravovel.widget.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.WidgetHost

@RunWith(RobolectricTestRunner::class)
class WidgetUpsellHelperTest {
    /**
     * Reads only this view's own visibility; a hidden parent is not taken into account.
     */
    private fun shows(id: Int, viewId: Int) = WidgetHost.view(id).findViewById<View>(viewId).visibility == View.VISIBLE

    /** How much of each shown image is drawn on, the lock image ([lock]) apart from the content's. */
    private fun ink(id: Int, lock: Int) = WidgetHost.images(WidgetHost.view(id)).entries
        .partition { it.key == WidgetHost.context.resources.getResourceEntryName(lock) }
        .toList().map { part -> part.maxOfOrNull { WidgetHost.inked(it.value) } ?: 0.0 }

    @Test
    fun unpaidSeesTheUpsellOrTrialNoticeAndOnlyThePaidFlagShowsTheContent() {
        val cases = listOf<Triple<Class<out AppWidgetProvider>, Int, Int>>(
            Triple(GlassTimeArabicWidgetProvider::class.java, R.id.widgetRoot, R.id.upsellImage),
            Triple(PrayerCompactWidgetProvider::class.java, R.id.mainLayout, R.id.trialNoticeLayout)
        )
        // The ids keep the order of the cases, so the zip below pairs each provider with its own
        // widget.
        val ids = cases.map { (provider, content, lock) ->
            WidgetHost.place(provider).also { id ->
                assertEquals(provider.simpleName, listOf(false, true), listOf(shows(id, content), shows(id, lock)))
                // Index 0 is the lock view's image; more than half of it must be drawn on.
                assertTrue(provider.simpleName, ink(id, lock)[0] > 0.5)
            }
        }
        // commit() writes at once, so the update that follows reads the flag.
        WidgetHost.prefs().edit().putBoolean("isPremiumUser", true).commit()
        for ((c, id) in cases.zip(ids)) {
            WidgetHost.update(c.first, id)
            assertEquals(c.first.simpleName, listOf(true, false), listOf(shows(id, c.second), shows(id, c.third)))
            // Index 1 is the most-inked content image, which must now be drawn on; a part with no
            // images counts as 0.0.
            assertTrue(c.first.simpleName, ink(id, c.third)[1] > 0.0)
        }
    }
}
