/*
 * Refreshes one family of home-screen widgets, chosen by an integer code, each time the task is
 * invoked as a no-argument function. Holding the context and code lets callers build the task now
 * and run it later. Most codes hand the whole job to a renderer or updater helper. For a few, the
 * task looks up the placed widget ids of one provider class and, only when that list is not empty,
 * updates them itself. Any code outside 0 to 28 falls to the timeline updater.
 */
package app.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import app.log.WidgetHelpers
import app.widget.render.PrayerWidgetContent
import app.widget.render.PrayerWidgetProvider2
import app.widget.render.WeatherWidgetRenderer
import app.widget.render.WidgetRenderer
import app.widget.render.WidgetUpdaters
import app.widget.render.refreshPrayerDualWidgets
import app.widget.render.updateLiquidGlassWidgets
import app.widget.render.updatePrayerCardWidgets
import app.widget.render.updatePrayerCompactWidgets
import com.bravovel.widget.DateTimeWidgetProvider
import com.bravovel.widget.PrayerWidgetBProvider
import com.bravovel.widget.PrayerWidgetBarProvider
import com.bravovel.widget.PrayerWidgetNewProvider
import com.bravovel.widget.StoragePhoneWidgetProvider

/** Refreshes all placed widgets of the widget type selected by [kind]. */
class WidgetUpdateTask(@JvmField val context: Context, @JvmField val kind: Int) : () -> Unit {
    override fun invoke() {
        // Each code from 0 to 28 selects exactly one widget family. The else branch catches every
        // other value, so kind 29 or kind -1 both refresh the timeline widgets rather than doing
        // nothing.
        when (kind) {
            0 -> WidgetRenderer.updateBatteryPhoneWidgets(context)
            1 -> WidgetRenderer.updateDateLineWidgets(context)
            2 -> {
                // One manager instance serves both the id lookup and the onUpdate call below, so
                // the ids and the update refer to the same widget host state.
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, StoragePhoneWidgetProvider::class.java, manager)
                // An empty id list means no widget of this provider is placed, so the provider is
                // not created and onUpdate is never called.
                if (ids.isNotEmpty()) {
                    StoragePhoneWidgetProvider().onUpdate(context, manager, ids)
                }
            }
            3 -> WeatherWidgetRenderer.updateWeatherClockWidgets(context)
            4 -> WidgetUpdaters.updateTripleCalendarWidgets(context)
            5 -> updatePrayerCompactWidgets(context)
            6 -> WidgetUpdaters.updatePrayerFullWidgets(context)
            7 -> WidgetUpdaters.updatePrayerNextOnlyWidgets(context)
            8 -> WidgetUpdaters.updatePrayerWeatherWidgets(context)
            9 -> WidgetUpdaters.updatePrayerGridrWidgets(context)
            10 -> WidgetUpdaters.updatePrayerTimesWidgets(context)
            11 -> {
                // The manager is fetched inline here because only the id lookup needs it. The
                // update call below takes just the context and ids.
                val ids = WidgetHelpers.getWidgetIds(
                        context,
                        DateTimeWidgetProvider::class.java,
                        AppWidgetManager.getInstance(context)
                )
                if (ids.isNotEmpty()) {
                    DateTimeWidgetProvider()
                    DateTimeWidgetProvider.updateWidgets(context, ids)
                }
            }
            12 -> WidgetUpdaters.updatePrayerWidgets(context)
            13 -> WidgetUpdaters.updatePrayerAltWidgets(context)
            14 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, PrayerWidgetProvider2::class.java, manager)
                if (ids.isNotEmpty()) {
                    PrayerWidgetProvider2()
                    // Each placed id is redrawn one at a time with the same manager and context.
                    // With ids [7, 12], widget 7 is fully updated before widget 12.
                    for (id in ids) {
                        PrayerWidgetContent.updateWidget(id, manager, context)
                    }
                }
            }
            15 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, PrayerWidgetBProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    // The "HomeWidgetPreferences" store is opened once, before the loop, and the
                    // same instance is passed to every id's update. This avoids reopening it per
                    // widget.
                    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    PrayerWidgetBProvider()
                    for (id in ids) {
                        PrayerWidgetBProvider.updateWidget(context, manager, id, prefs)
                    }
                }
            }
            16 -> WidgetUpdaters.updatePrayerBarWidgets(context)
            17 -> WidgetUpdaters.updatePrayerCWidgets(context)
            18 -> WidgetUpdaters.updatePrayerWidgetDualWidgets(context)
            19 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, PrayerWidgetBarProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    PrayerWidgetBarProvider()
                    // Bar widgets go through updateBarWidget rather than onUpdate, one call per
                    // placed id.
                    for (id in ids) {
                        PrayerWidgetBarProvider.updateBarWidget(id, manager, context)
                    }
                }
            }
            20 -> WidgetUpdaters.updatePrayerGWidgets(context)
            21 -> WidgetUpdaters.updatePrayerWidgetGridWidgets(context)
            22 -> updateLiquidGlassWidgets(context)
            23 -> WidgetUpdaters.updatePrayerListWidgets(context)
            24 -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = WidgetHelpers.getWidgetIds(context, PrayerWidgetNewProvider::class.java, manager)
                if (ids.isNotEmpty()) {
                    // This mirrors code 15: one shared preferences instance is read for all ids of
                    // the new provider, and the loop runs only when at least one widget is placed.
                    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    PrayerWidgetNewProvider()
                    for (id in ids) {
                        PrayerWidgetNewProvider.updateWidget(context, manager, id, prefs)
                    }
                }
            }
            25 -> updatePrayerCardWidgets(context)
            26 -> WidgetUpdaters.updatePrayerRowWidgets(context)
            27 -> refreshPrayerDualWidgets(context)
            // Code 28 is the highest explicit code. Anything above it lands in the else branch.
            28 -> WidgetUpdaters.updatePrayerGridWidgets(context)
            else -> WidgetUpdaters.updatePrayerTimelineWidgets(context)
        }
    }
}
