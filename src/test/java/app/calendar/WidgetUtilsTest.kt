/*
 * Checks app.calendar.WidgetUtils. The two switches each read their own preference file, with
 * glass off and the background service on by default. The converters handle values in the forms
 * that Flutter's saved preferences hold.
 */
package app.calendar

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsFlagsReadTheirPreferenceFilesWithTheirDefaults() {
        // These are the defaults when nothing has been saved.
        assertFalse(WidgetUtils.isGlassEnabled(context))
        assertTrue(WidgetUtils.isBackgroundServiceEnabled(context))
        // Glass is read from "HomeWidgetPreferences" and the service switch from
        // "widget_bg_prefs", so each flag must be written to its own file.
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("global_glassEnabled", true).commit()
        context.getSharedPreferences("widget_bg_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("bg_service_enabled", false).commit()
        assertTrue(WidgetUtils.isGlassEnabled(context))
        assertFalse(WidgetUtils.isBackgroundServiceEnabled(context))
    }

    @Test
    fun storedValuesConvertAsFlutterSavesThem() {
        // A Long holding a double's bits decodes to that double, yet a plain Long such as 12 stays
        // 12; both forms must work.
        assertEquals(2.5f, WidgetUtils.toFloat(java.lang.Double.doubleToLongBits(2.5), 0f), 0f)
        assertEquals(12f, WidgetUtils.toFloat(12L, 0f), 0f)
        assertEquals(-12.5f, WidgetUtils.toFloat(java.lang.Double.doubleToLongBits(-12.5), 0f), 0f)
        // Text that is not a number gives the default.
        assertEquals(7f, WidgetUtils.toFloat("x", 7f), 0f)
        // Eight hex digits with no '#' parse as ARGB, so opaque white gives -1.
        assertEquals(-1, WidgetUtils.parseHexOrDefault(5, "FFFFFFFF"))
        // With a leading '#', the default 5 comes back.
        assertEquals(5, WidgetUtils.parseHexOrDefault(5, "#FFFFFF"))
        assertEquals("١٢:٣٠", WidgetUtils.localizeDigits("12:30", "arabic"))
        // "Arabic" with a capital letter leaves the digits Western.
        assertEquals("12:30", WidgetUtils.localizeDigits("12:30", "Arabic"))
    }
}
