/*
 * Draws a widget that shows a watch battery panel beside a phone battery panel and keeps it
 * current. onEnabled seeds the cached readings, registers a v6_2 receiver for battery and power
 * broadcasts on the application context, and posts one WidgetTask to the main looper; onDisabled
 * clears these. The system creates a new provider object for each broadcast, so this state lives
 * in the companion and lasts only as long as the process. onReceive redraws through
 * refreshDualWidgets only when a reading differs from the cache, while updateWidget always draws
 * from fresh readings.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.WidgetTask
import app.widget.render.FontRegistry
import app.widget.render.WidgetRenderer
import com.google.android.gms.internal.measurement.v6_2

class BatteryDualWidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetHelper.scheduleAllUpdates(context)
        // Seeding the cache here means the first battery broadcast causes a redraw only if
        // something changed after the widget was enabled.
        lastPhoneLevel = WidgetRenderer.getBatteryLevel(context)
        lastWatchLevel = WidgetRenderer.getWatchBatterySetting(context)
        lastCharging   = WidgetRenderer.isCharging(context)

        // The null check keeps repeated onEnabled calls from registering a second receiver.
        if (batteryReceiver == null) {
            batteryReceiver = v6_2(1)
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_BATTERY_CHANGED)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            // A receiver's own context may not register receivers
            context.applicationContext.registerReceiver(batteryReceiver, filter)
        }

        // The flag ensures that only one WidgetTask is posted per process, however often onEnabled
        // runs.
        if (refreshScheduled) return
        refreshScheduled = true
        handler     = Handler(Looper.getMainLooper())
        refreshTask = WidgetTask(context, 12)
        handler!!.post(refreshTask!!)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        batteryReceiver?.let { try { context.unregisterReceiver(it) } catch (_: Exception) {} }
        batteryReceiver = null
        handler?.removeCallbacks(refreshTask ?: return)
        handler     = null
        refreshTask = null
        // Clearing the flag lets a later onEnabled post a fresh task.
        refreshScheduled = false
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // The bitmap size follows the host's max width and height, so a resize needs a full
        // redraw.
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_BATTERY_CHANGED,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED -> {
                val phoneLevel = WidgetRenderer.getBatteryLevel(context)
                val watchLevel = WidgetRenderer.getWatchBatterySetting(context)
                val charging = WidgetRenderer.isCharging(context)
                // Battery broadcasts also arrive for changes the widget does not show, such as
                // temperature or voltage. Comparing the three shown values against the cache skips
                // those redraws.
                if (phoneLevel != lastPhoneLevel || watchLevel != lastWatchLevel || charging != lastCharging) {
                    lastPhoneLevel = phoneLevel; lastWatchLevel = watchLevel; lastCharging = charging
                    // The cache is updated before the redraw, so a later broadcast with the same
                    // values is ignored.
                    WidgetRenderer.refreshDualWidgets(context)
                }
            }
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().apply {
                // Records this provider as the owner of the id before drawing it.
                putString("type_$widgetId", BatteryDualWidgetProvider::class.java.simpleName)
                apply()
            }
            updateWidget(widgetId, manager, context)
        }
    }

    companion object {
        /** Redraws every placed dual battery widget. */
        fun updateBatteryDualWidgets(context: Context) = WidgetRenderer.refreshDualWidgets(context)

        var lastPhoneLevel: Int = -1
        var lastWatchLevel: Int = -1
        var lastCharging:   Boolean = false
        var handler:    Handler? = null
        var refreshTask: WidgetTask? = null
        var refreshScheduled = false
        var batteryReceiver: v6_2? = null

        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val options  = manager.getAppWidgetOptions(appWidgetId)
                val density  = context.resources.displayMetrics.density
                val maxW     = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,  250)
                val maxH     = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 80)
                // Sizes come from the host's max dp options (defaults 250 x 80), converted to
                // pixels and given a floor. For example, 250 dp at density 2.0 gives 500 px, so
                // each panel is 250 px wide.
                val wPx      = (maxW * density).toInt().coerceAtLeast(200)
                val hPx      = (maxH * density).toInt().coerceAtLeast(80)
                val typeface = FontRegistry.getTypeface(context, "appfont3")
                val level    = WidgetRenderer.getBatteryLevel(context)
                val watchVal = WidgetRenderer.getWatchBatterySetting(context)
                val charging = WidgetRenderer.isCharging(context)
                // Integer halving drops an odd pixel: a 501 px width gives two 250 px panels.
                val half     = wPx / 2

                // The watch panel is always drawn as not charging, while the phone panel's
                // drawable and charging flag follow the current charging state.
                val watchPanel = WidgetRenderer.drawBatteryPanel(context, watchVal, R.drawable.watch_battery2, false,   typeface, half, hPx)
                val phonePanel = WidgetRenderer.drawBatteryPanel(context, level,    if (charging) R.drawable.phone5a else R.drawable.phone6, charging, typeface, half, hPx)

                val combined = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888)
                val canvas   = Canvas(combined)
                // The watch panel sits at the left edge and the phone panel starts at x = half;
                // both use the full height hPx.
                canvas.drawBitmap(watchPanel, 0f,           0f, null)
                canvas.drawBitmap(phonePanel, half.toFloat(), 0f, null)

                val views = RemoteViews(context.packageName, R.layout.widget_battery_dual)
                views.setImageViewBitmap(R.id.dualBatteryImage, combined)
                manager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                WidgetHelpers.logErrorWithException("❌ ", e.message, "BatteryDual", e)
            }
        }
    }
}
