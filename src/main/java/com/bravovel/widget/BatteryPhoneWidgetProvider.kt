/*
 * Draws a single phone battery icon widget from the battery's current level and charging state.
 * Placement and periodic updates reach updateWidget through onUpdate, resizing through
 * onAppWidgetOptionsChanged, and power connect or disconnect broadcasts reach refreshPhoneWidgets
 * through onReceive, while onEnabled starts the shared update schedule. updateWidget keeps no
 * state and reads the sticky ACTION_BATTERY_CHANGED broadcast on every redraw, so each bitmap
 * shows the battery at that moment.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.widget.RemoteViews
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetRenderer

class BatteryPhoneWidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED -> WidgetRenderer.refreshPhoneWidgets(context)
        }
    }

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        appWidgetIds.forEach { widgetId ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().apply {
                // Records this provider as the owner of the id before drawing it.
                putString("type_$widgetId", BatteryPhoneWidgetProvider::class.java.simpleName)
                apply()
            }
            updateWidget(widgetId, manager, context)
        }
    }

    companion object {
        const val zeroValue = 0

        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val options = manager.getAppWidgetOptions(appWidgetId)
                val density = context.resources.displayMetrics.density

                val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 70)
                val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 70)

                // Host sizes in dp (default 70) become pixels with a 120 px floor. For example, 70
                // dp at density 1.5 gives 105 px, which is raised to 120.
                val widthPx = (minWidthDp * density).toInt().coerceAtLeast(120)
                val heightPx = (minHeightDp * density).toInt().coerceAtLeast(120)

                val typeface = FontRegistry.getTypeface(context, "appfont3")

                // ── Read both battery level and charging state ──────────
                val batteryIntent = context.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                )

                val level = batteryIntent?.let {
                    val raw   = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                    // The level is a percentage of scale: raw 45 with scale 50 gives 90. A missing
                    // level or a non-positive scale gives -1.
                    if (raw >= zeroValue && scale > zeroValue) (raw * 100.0f / scale).toInt() else -1
                } ?: -1

                // The same sticky intent is fetched again for the status; a null result counts as
                // not charging.
                val statusIntent = context.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                )

                val isCharging = statusIntent?.let {
                    val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    // A FULL status also counts as charging, so it gets the charging drawable and
                    // the charging flag.
                    status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL
                } ?: false

                // ── Pick icon based on charging state ──────────────────
                val phoneDrawable = if (isCharging) R.drawable.phone5a else R.drawable.phone6

                val bitmap = WidgetRenderer.drawBatteryIcon(
                    context,
                    level,
                    phoneDrawable,
                    isCharging,
                    typeface,
                    widthPx,
                    heightPx
                )

                val views = RemoteViews(context.packageName, R.layout.widget_battery_phone)
                views.setImageViewBitmap(R.id.phoneImage, bitmap)
                manager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                WidgetHelpers.logErrorWithException("❌ ", e.message, "BatteryPhone", e)
            }
        }
    }
}
