/*
 * Dispatches an integer code, fixed at construction, to a single widget refresh that runs when the
 * instance is invoked as a no-argument function. Codes 0 to 28 have their own branches, and any
 * other value refreshes MonthNameWidgetProvider. Most branches call a static update helper with
 * the Context. The rest first collect the placed ids with WidgetHelpers.getWidgetIds and do
 * nothing when none are found. Some providers can be reached from more than one code, so the same
 * widgets may be refreshed by different paths.
 */
package app.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import app.log.WidgetHelpers
import app.widget.render.GlassClassicWidget
import com.bravovel.widget.AzkarWidgetProvider
import com.bravovel.widget.BatteryDualWidgetProvider
import com.bravovel.widget.BatteryWidgetProvider
import com.bravovel.widget.DateLineWidgetProvider
import com.bravovel.widget.DigitalClockStyleWidgetProvider
import com.bravovel.widget.DotProgressWidgetProvider
import com.bravovel.widget.GlassTimeArabicWidgetProvider
import com.bravovel.widget.GregorianMonthBigWidgetProvider
import com.bravovel.widget.GregorianMonthWidgetProvider
import com.bravovel.widget.GregorianMonthWidgetProviderr
import com.bravovel.widget.HadithWidgetProvider
import com.bravovel.widget.HijriCalendarWidgetProvider
import com.bravovel.widget.HijriDayMonthWidgetProvider
import com.bravovel.widget.HijriMonthBigWidgetProvider
import com.bravovel.widget.HijriMonthNameWidgetProvider
import com.bravovel.widget.HijriMonthNumberWidgetProvider
import com.bravovel.widget.HijriProgressWidgetProvider
import com.bravovel.widget.MiladiMonthImageWidgetProvider
import com.bravovel.widget.MiladiMonthImageWidgetProviderr
import com.bravovel.widget.MiladiMonthImageWidgetProviderrr
import com.bravovel.widget.MiladiMonthNumberWidgetProviderr
import com.bravovel.widget.MonthCalendarWidgetProvider
import com.bravovel.widget.MonthNameWidgetProvider
import com.bravovel.widget.ProfileCardWidgetProvider
import com.bravovel.widget.QuranVerseWidgetProvider
import com.bravovel.widget.SystemInfoWidgetProvider
import com.bravovel.widget.TextRotationWidgetProvider

// Refreshes the widgets of one type, chosen by timeBasedTextWidget.
class WidgetRefreshTaskB(
    val context: Context,
    val timeBasedTextWidget: Int
) : () -> Unit {
    /**
     * The refresh runs synchronously. A code such as 29 or -5 is not rejected; it simply takes the
     * else branch.
     */
    override fun invoke() {
        when (timeBasedTextWidget) {
            0 -> HijriMonthNumberWidgetProvider.updateHijriMonthNumberWidgets(context)
            1 -> HijriMonthNameWidgetProvider.updateHijriMonthNameWidgets(context)
            // Codes 1 and 2 both refresh HijriMonthNameWidgetProvider. Code 1 goes through its
            // static helper, while code 2 calls onUpdate on a new instance with the ids found
            // here.
            2 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, HijriMonthNameWidgetProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    HijriMonthNameWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            3 -> HijriDayMonthWidgetProvider.refreshHijriDayMonthWidgets(context)
            4 -> HijriMonthBigWidgetProvider.refreshHijriMonthBigWidgets(context)
            5 -> MonthCalendarWidgetProvider.updateMonthCalendarWidgets(context)
            6 -> GlassTimeArabicWidgetProvider.updateGlassTimeArabicWidgets(context)
            7 -> MiladiMonthImageWidgetProvider.updateMiladiMonthImageWidgets(context)
            8 -> HijriCalendarWidgetProvider.updateHijriCalendarWidgets(context)
            9 -> DateLineWidgetProvider.updateDateLineWidgets(context)
            // Codes 10 and 11 both target DotProgressWidgetProvider in the same way. Code 10 calls
            // onUpdate with the looked-up ids, and code 11 calls updateDotProgressWidgets.
            10 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, DotProgressWidgetProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    DotProgressWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            11 -> DotProgressWidgetProvider.updateDotProgressWidgets(context)
            12 -> HijriProgressWidgetProvider.updateHijriProgressWidgets(context)
            13 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, TextRotationWidgetProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    // Each widget is updated on its own. updateWidget takes the id first and the
                    // context last, not the onUpdate argument order.
                    for (id in ids) {
                        TextRotationWidgetProvider.updateWidget(id, manager, context)
                    }
                }
            }
            14 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, HadithWidgetProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    // The call is guarded like the other id-based branches, so a new
                    // HadithWidgetProvider is created only when at least one id is found.
                    HadithWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            15 -> AzkarWidgetProvider.updateAzkarWidgets(context)
            // Codes 16, 22 and 6 here reach the same helpers as codes 16, 15 and 25 in
            // WidgetRefreshTaskA. Either task can therefore refresh QuranVerseWidgetProvider,
            // BatteryDualWidgetProvider and GlassTimeArabicWidgetProvider.
            16 -> QuranVerseWidgetProvider.updateQuranWidgets(context)
            17 -> DigitalClockStyleWidgetProvider.updateDigitalClockStyleWidgets(context)
            18 -> ProfileCardWidgetProvider.updateProfileCardWidgets(context)
            // MiladiMonthImageWidgetProviderr (code 19) and MiladiMonthImageWidgetProviderrr (code
            // 23) are separate from the MiladiMonthImageWidgetProvider used at code 7. Each has
            // its own method name: updateMonthImageWidgets and updateMonthImageWidgetsAlt.
            19 -> MiladiMonthImageWidgetProviderr.updateMonthImageWidgets(context)
            20 -> BatteryWidgetProvider.updateBatteryWidgets(context)
            21 -> SystemInfoWidgetProvider.updateSystemInfoWidgets(context)
            22 -> BatteryDualWidgetProvider.updateBatteryDualWidgets(context)
            23 -> MiladiMonthImageWidgetProviderrr.updateMonthImageWidgetsAlt(context)
            24 -> MiladiMonthNumberWidgetProviderr.updateMonthNumberWidgetsAlt(context)
            25 -> {
                val manager = AppWidgetManager.getInstance(context)
                // Codes 25 and 26 target two separate classes, GregorianMonthWidgetProvider and
                // GregorianMonthWidgetProviderr. Only the first is refreshed through an id lookup
                // and onUpdate.
                val ids = WidgetHelpers.getWidgetIds(context, GregorianMonthWidgetProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    GregorianMonthWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            26 -> GregorianMonthWidgetProviderr.updateAllWidgets(context)
            27 -> GregorianMonthBigWidgetProvider.updateGregorianMonthBigWidgets(context)
            28 -> GlassClassicWidget.updateGlassClassicWidgets(context)
            else -> MonthNameWidgetProvider.updateMonthNameWidgets(context)
        }
    }
}
