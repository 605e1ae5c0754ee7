/*
 * Each function builds a new instance of one widget provider and passes it, with the caller's
 * context, to WidgetUpdaters.refreshPlaced; the functions hold no state of their own.
 */
package app.widget.render

import android.content.Context
import com.bravovel.widget.LiquidGlassWidgetProvider
import com.bravovel.widget.PrayerCardWidgetProvider
import com.bravovel.widget.PrayerCompactWidgetProvider
import com.bravovel.widget.PrayerDualWidgetProvider

// Redraw every placed widget of one provider (WidgetUpdateTask and the providers' own receivers).

fun updatePrayerCompactWidgets(context: Context) = WidgetUpdaters.refreshPlaced(context, PrayerCompactWidgetProvider())

fun updatePrayerCardWidgets(context: Context) = WidgetUpdaters.refreshPlaced(context, PrayerCardWidgetProvider())

/**
 * Named refresh rather than update, but it works the same way as the functions beside it.
 */
fun refreshPrayerDualWidgets(context: Context) = WidgetUpdaters.refreshPlaced(context, PrayerDualWidgetProvider())

fun updateLiquidGlassWidgets(context: Context) = WidgetUpdaters.refreshPlaced(context, LiquidGlassWidgetProvider())
