/*
 * Maps an integer code to one widget refresh call and runs it when the object is invoked as a
 * no-argument function. The Context and the code are fixed at construction, so each instance
 * refreshes the same target every time it is invoked. Codes 0 to 28 each have their own branch.
 * Most branches call a static update helper that takes only the Context. The others first collect
 * the placed widget ids through WidgetHelpers.getWidgetIds and then hand them to the provider.
 */
package app.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import app.log.WidgetHelpers
import app.widget.render.GlassClockFullWidget
import app.widget.render.GlassClockWidget
import app.widget.render.WeatherWidget
import app.widget.render.WeekDaysWidget
import com.bravovel.widget.BatteryDualWidgetProvider
import com.bravovel.widget.ClockVerticalWidgetProvider
import com.bravovel.widget.DayClockWidgetProvider
import com.bravovel.widget.DayPrayerWidgetProvider
import com.bravovel.widget.DayTimeWidgetProvider
import com.bravovel.widget.DigitalClockWidgetProvider
import com.bravovel.widget.GlassTimeArabicWidgetProvider
import com.bravovel.widget.GroupStandingsWidgetProvider
import com.bravovel.widget.HijriMonthImageWidgetProvider
import com.bravovel.widget.HijriMonthImageWidgetProvider1
import com.bravovel.widget.MatchHorizontalWidgetProvider
import com.bravovel.widget.MatchListWidgetProvider
import com.bravovel.widget.MatchWidgetProvider
import com.bravovel.widget.MiladiMonthNumberWidgetProvider
import com.bravovel.widget.NextPrayerCardWidgetProvider
import com.bravovel.widget.PhotoClockWidgetProvider
import com.bravovel.widget.PrayerCircleWidgetProvider
import com.bravovel.widget.QuranVerseWidgetProvider
import com.bravovel.widget.SalahCardWidgetProvider
import com.bravovel.widget.SplitClockWidgetProvider
import com.bravovel.widget.UnifiedWidgetProvider
import com.bravovel.widget.WeatherForecastWidgetProvider
import com.bravovel.widget.WeatherWidgetProvider
import com.bravovel.widget.WeekDayImageWidgetProviderr
import com.bravovel.widget.WeekdayWeatherWidgetProvider
import com.bravovel.widget.WeeklyForecastWidgetProvider

// Refreshes the widgets of one type, chosen by timeBasedTextWidget.
class WidgetRefreshTaskA(
    val context: Context,
    val timeBasedTextWidget: Int
) : () -> Unit {
    /**
     * The refresh runs synchronously on whichever thread calls invoke. Because the class
     * implements () -> Unit, an instance can be passed to any API that takes a plain function. A
     * code outside 0..28, for example -1 or 29, is not rejected: it falls to the else branch and
     * refreshes HijriMonthImageWidgetProvider1.
     */
    override fun invoke() {
        when (timeBasedTextWidget) {
            0 -> SalahCardWidgetProvider.updateSalahCardWidgets(context)
            1 -> UnifiedWidgetProvider.updateUnifiedWidgets(context)
            2 -> {
                // In branches like this one, a fresh provider instance is created and onUpdate is
                // called directly with the context, the AppWidgetManager and the ids found for
                // that provider class.
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, DayPrayerWidgetProvider::class.java, manager)
                // The empty check means onUpdate never runs when no widget of this provider is
                // placed, so with no ids the branch does nothing.
                if (ids.isNotEmpty()) {
                    DayPrayerWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            3 -> DayClockWidgetProvider.updateDayClockWidgets(context)
            4 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, NextPrayerCardWidgetProvider::class.java, manager)
                // This uses the same lookup-then-onUpdate pattern as code 2 and is skipped when
                // the lookup returns no ids.
                if (ids.isNotEmpty()) {
                    NextPrayerCardWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            5 -> PrayerCircleWidgetProvider.updatePrayerCircleWidgets(context)
            6 -> GroupStandingsWidgetProvider.updateGroupStandingsWidgets(context)
            7 -> MatchListWidgetProvider.updateMatchListWidgets(context)
            8 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, GlassClockWidget::class.java, manager)
                if (ids.isNotEmpty()) {
                    GlassClockWidget().onUpdate(context, manager, ids)
                }
            }
            9 -> MatchHorizontalWidgetProvider.updateMatchHorizontalWidgets(context)
            10 -> MatchWidgetProvider.updateMatchWidgets(context)
            11 -> WeatherForecastWidgetProvider.updateForecastWidgets(context)
            12 -> WeeklyForecastWidgetProvider.updateWeeklyWidgets(context)
            13 -> WeatherWidgetProvider.updateWeatherWidgets(context)
            14 -> DigitalClockWidgetProvider.updateDigitalClockWidgets(context)
            15 -> BatteryDualWidgetProvider.updateBatteryDualWidgets(context)
            16 -> QuranVerseWidgetProvider.updateQuranWidgets(context)
            17 -> WeekdayWeatherWidgetProvider.updateWeekdayWidgets(context)
            // Code 18 uses WeatherWidget from app.widget.render, which is a different class from
            // the WeatherWidgetProvider refreshed by code 13.
            18 -> WeatherWidget.updateAppWidgets(context)
            19 -> GlassClockFullWidget.updateGlassClockFullWidgets(context)
            20 -> PhotoClockWidgetProvider.updatePhotoClockWidgets(context)
            21 -> SplitClockWidgetProvider.updateSplitClockWidgets(context)
            22 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, ClockVerticalWidgetProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    ClockVerticalWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            23 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, DayTimeWidgetProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    DayTimeWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            24 -> MiladiMonthNumberWidgetProvider.updateMonthNumberWidgets(context)
            25 -> GlassTimeArabicWidgetProvider.updateGlassTimeArabicWidgets(context)
            // WeekDayImageWidgetProviderr is a separate class from WeekDayImageWidgetProvider,
            // which WidgetRefreshTaskC refreshes for its code 0.
            26 -> WeekDayImageWidgetProviderr.updateWeekDayImageWidgets(context)
            27 -> {
                // Unlike the other id-based branches, WeekDaysWidget.updateWidgets receives only
                // the context and the ids, so the manager is fetched inline just for the lookup
                // and is not kept.
                val ids = WidgetHelpers.getWidgetIds(context, WeekDaysWidget::class.java, AppWidgetManager.getInstance(context))
                if (ids.isNotEmpty()) {
                    WeekDaysWidget.updateWidgets(context, ids)
                }
            }
            // Code 28 calls refreshHijriMonthImageWidgets on HijriMonthImageWidgetProvider. The
            // else branch instead calls updateHijriMonthImageWidgets on the separate class
            // HijriMonthImageWidgetProvider1.
            28 -> HijriMonthImageWidgetProvider.refreshHijriMonthImageWidgets(context)
            else -> HijriMonthImageWidgetProvider1.updateHijriMonthImageWidgets(context)
        }
    }
}
