/*
 * Turns a key prefix plus a fixed kind number into a plain (String) -> String that builds keys
 * with one provider's static key builder. The kind is chosen at construction. Each call passes the
 * stored prefix and the call's argument to the builder matching that kind, so one instance always
 * builds keys in a single provider's format.
 */
package app.widget.render

import com.bravovel.widget.AppFolderWidgetProvider
import com.bravovel.widget.AppGridWidgetProvider
import com.bravovel.widget.DateLineWidgetProvider
import com.bravovel.widget.DigitalClockStyleWidgetProvider
import com.bravovel.widget.DigitalClockWidgetProvider
import com.bravovel.widget.GlassTimeArabicWidgetProvider
import com.bravovel.widget.GoogleSearchWidgetProvider
import com.bravovel.widget.GregorianMonthBigWidgetProvider
import com.bravovel.widget.TasbihWidgetProvider
import com.bravovel.widget.YouTubeNavWidgetProvider
import com.bravovel.widget.YouTubeSearchWidgetProvider

// Binds a key prefix to the key builder of the provider selected by kind
class ProviderDispatch(val key: String, val kind: Int) : (String) -> String {
    /**
     * Kinds 5 and 6 both go to GlassTimeArabicWidgetProvider. Any kind outside 0–10, negatives
     * included, falls to YouTubeSearchWidgetProvider, so kind 12 with argument "x" calls
     * YouTubeSearchWidgetProvider.prefKey(key, "x").
     */
    override fun invoke(p0: String): String = when(kind) {
        0 -> AppFolderWidgetProvider.key(key, p0)
        1 -> AppGridWidgetProvider.gridPrefKey(key, p0)
        2 -> DateLineWidgetProvider.prefKey(key, p0)
        3 -> DigitalClockStyleWidgetProvider.buildPrefKey(key, p0)
        4 -> DigitalClockWidgetProvider.buildPrefKey(key, p0)
        5 -> GlassTimeArabicWidgetProvider.prefKey(key, p0)
        6 -> GlassTimeArabicWidgetProvider.prefKey(key, p0)
        7 -> GoogleSearchWidgetProvider.prefKey(key, p0)
        8 -> GregorianMonthBigWidgetProvider.prefKey(key, p0)
        9 -> TasbihWidgetProvider.buildPrefKey(key, p0)
        10 -> YouTubeNavWidgetProvider.buildPrefKey(key, p0)
        else -> YouTubeSearchWidgetProvider.prefKey(key, p0)
    }
}
