/*
 * Every update method builds a new instance of one provider and passes it to refreshPlaced.
 * refreshPlaced asks WidgetHelpers.getWidgetIds for the ids placed under that instance's class,
 * then calls the provider's onUpdate directly on the calling thread. Nothing is kept between
 * calls: each call fetches its own AppWidgetManager and passes that same manager to both the
 * lookup and onUpdate.
 */
package app.widget.render

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.log.WidgetHelpers
import com.bravovel.widget.PrayerFullWidgetProvider
import com.bravovel.widget.PrayerGridWidgetProvider
import com.bravovel.widget.PrayerGridWidgetProviderr
import com.bravovel.widget.PrayerNextOnlyWidgetProvider
import com.bravovel.widget.PrayerRowWidgetProvider
import com.bravovel.widget.PrayerTimelineWidgetProvider
import com.bravovel.widget.PrayerTimesWidgetProvider
import com.bravovel.widget.PrayerWeatherWidgetProvider
import com.bravovel.widget.PrayerWidgetAltProvider
import com.bravovel.widget.PrayerWidgetBarProvider
import com.bravovel.widget.PrayerWidgetCProvider
import com.bravovel.widget.PrayerWidgetDualProvider
import com.bravovel.widget.PrayerWidgetGProvider
import com.bravovel.widget.PrayerWidgetGridProvider
import com.bravovel.widget.PrayerWidgetListProvider
import com.bravovel.widget.PrayerWidgetProvider
import com.bravovel.widget.TripleCalendarWidgetProvider

/**
 * Redraws every placed widget of one provider, for WidgetUpdateTask: each member hands the ids of
 * its provider's placed widgets to that provider's onUpdate, as an update broadcast would.
 */
object WidgetUpdaters {
    /** Runs [provider]'s onUpdate with the ids of its placed widgets; nothing when none is placed. */
    @JvmStatic
    fun refreshPlaced(context: Context, provider: AppWidgetProvider) {
        val manager = AppWidgetManager.getInstance(context)
        // provider.javaClass is the runtime class, so the ids are looked up for the concrete
        // provider passed in, not for AppWidgetProvider.
        val ids = WidgetHelpers.getWidgetIds(context, provider.javaClass, manager)
        // With no placed widget the provider's onUpdate is skipped entirely, so it never receives
        // an empty id array.
        if (ids.isNotEmpty()) provider.onUpdate(context, manager, ids)
    }

    /**
     * Each updater below constructs its provider afresh on every call, so no provider instance is
     * reused from one refresh to the next.
     */
    @JvmStatic fun updatePrayerAltWidgets(context: Context) = refreshPlaced(context, PrayerWidgetAltProvider())
    @JvmStatic fun updatePrayerBarWidgets(context: Context) = refreshPlaced(context, PrayerWidgetBarProvider())
    @JvmStatic fun updatePrayerCWidgets(context: Context) = refreshPlaced(context, PrayerWidgetCProvider())
    @JvmStatic fun updatePrayerFullWidgets(context: Context) = refreshPlaced(context, PrayerFullWidgetProvider())
    @JvmStatic fun updatePrayerGWidgets(context: Context) = refreshPlaced(context, PrayerWidgetGProvider())
    /**
     * PrayerGridWidgetProvider, PrayerGridWidgetProviderr and PrayerWidgetGridProvider are three
     * distinct classes, and each one's ids are looked up under its own class by its own method.
     */
    @JvmStatic fun updatePrayerGridWidgets(context: Context) = refreshPlaced(context, PrayerGridWidgetProvider())
    @JvmStatic fun updatePrayerGridrWidgets(context: Context) = refreshPlaced(context, PrayerGridWidgetProviderr())
    @JvmStatic fun updatePrayerListWidgets(context: Context) = refreshPlaced(context, PrayerWidgetListProvider())
    @JvmStatic fun updatePrayerNextOnlyWidgets(context: Context) = refreshPlaced(context, PrayerNextOnlyWidgetProvider())
    @JvmStatic fun updatePrayerRowWidgets(context: Context) = refreshPlaced(context, PrayerRowWidgetProvider())
    @JvmStatic fun updatePrayerTimelineWidgets(context: Context) = refreshPlaced(context, PrayerTimelineWidgetProvider())
    @JvmStatic fun updatePrayerTimesWidgets(context: Context) = refreshPlaced(context, PrayerTimesWidgetProvider())
    @JvmStatic fun updatePrayerWeatherWidgets(context: Context) = refreshPlaced(context, PrayerWeatherWidgetProvider())
    @JvmStatic fun updatePrayerWidgetDualWidgets(context: Context) = refreshPlaced(context, PrayerWidgetDualProvider())
    @JvmStatic fun updatePrayerWidgetGridWidgets(context: Context) = refreshPlaced(context, PrayerWidgetGridProvider())
    /**
     * This covers only the ids looked up for PrayerWidgetProvider itself, not those of the other
     * Prayer providers listed here.
     */
    @JvmStatic fun updatePrayerWidgets(context: Context) = refreshPlaced(context, PrayerWidgetProvider())
    /**
     * TripleCalendarWidgetProvider takes the same path as the prayer providers above.
     */
    @JvmStatic fun updateTripleCalendarWidgets(context: Context) = refreshPlaced(context, TripleCalendarWidgetProvider())
}
