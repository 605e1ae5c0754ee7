/*
 * Renders the battery home-screen widget as a single bitmap and pushes it to the launcher through
 * RemoteViews. renderWidget reads style options from the shared widget preferences. It then reads
 * the live battery level and charging state and the widget's current size, and hands all of it to
 * WidgetRenderer to draw. onUpdate and options changes render individual widget ids. Enabling the
 * widget and battery or power broadcasts first cache the level, charging flag and an HH:mm stamp
 * in the same preferences, then ask WidgetRenderer to redraw every battery widget.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import render.WidgetRenderer
import java.util.Calendar

/**
 * Battery widget provider that renders the battery state as a bitmap.
 */
class BatteryWidgetProvider : AppWidgetProvider() {

	companion object {
		/** Redraws every placed battery widget. */
		fun updateBatteryWidgets(context: Context) = WidgetRenderer.updateBatteryWidgets(context)


		/**
		 * Exposed as a static method so Java callers can render one widget id without an instance.
		 */
		@JvmStatic
		fun renderWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
			// Any failure is only logged, so the widget keeps its previously pushed view, because
			// updateAppWidget is never reached.
			try {
				val widgetData = WidgetRenderer.getWidgetPreferences2(context)
				
				// getString returns a nullable String, so the elvis repeats the default to get a
				// non-null value.
				val batteryStyle = widgetData.getString("battery_style", "circular") ?: "circular"
				val fontKey = widgetData.getString("battery_font", "ayman3") ?: "ayman3"
				val showPercentage = widgetData.getBoolean("battery_showPercentage", true)
				val showStatus = widgetData.getBoolean("battery_showStatus", true)
				val showTime = widgetData.getBoolean("battery_showTime", true)
				val cornerRadius = WidgetRenderer.readBatteryFloat(widgetData.all[("battery_cornerDp")], 20f)
				// The float read from the raw preference map is truncated toward zero, so a stored
				// 127.9 becomes an alpha of 127.
				val bgAlpha = WidgetRenderer.readBatteryFloat(widgetData.all[("battery_bgAlpha")], 0f).toInt()
				val lowThreshold = widgetData.getInt("battery_lowThreshold", 20)
				
				// Parse colors
				val bgColor = WidgetRenderer.parseHexIntOrDefaultD(-14930102, widgetData.getString("battery_bgColor", null))
				val textPrimary = WidgetRenderer.parseHexIntOrDefaultD(-1, widgetData.getString("battery_textPrimary", null))
				val textSecondary = WidgetRenderer.parseHexIntOrDefaultD(-855638017, widgetData.getString("battery_textSecondary", null))
				val batteryNormal = WidgetRenderer.parseHexIntOrDefaultD(-11549705, widgetData.getString("battery_batteryNormal", null))
				val batteryLow = WidgetRenderer.parseHexIntOrDefaultD(-44462, widgetData.getString("battery_batteryLow", null))
				val batteryCharging = WidgetRenderer.parseHexIntOrDefaultD(-10044566, widgetData.getString("battery_batteryCharging", null))
				
				// Get battery info
				val (batteryLevelFinal, isChargingFinal) = WidgetRenderer.readBatteryStatus(context)
				
				val now = Calendar.getInstance()
				// Hours and minutes are zero-padded to two digits, so 9:05 renders as "09:05".
				val currentTime = "${now.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')}:${now.get(Calendar.MINUTE).toString().padStart(2, '0')}"

				val typeface = FontRegistry.getTypeface(context, fontKey)
				
				// Get density for conversion
				val density = context.resources.displayMetrics.density
				
				
				// Get actual widget size from AppWidgetManager
				val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
				// Launchers report these sizes in dp, and a missing key yields 0.
				val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
				val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
				val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
				val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
				
				// Takes the larger of the min and max bounds, but anything of 50 dp or less counts
				// as unknown and falls back to 300 (height 160). For example, a width of 40 gives
				// 300 dp.
				val actualWidth = maxOf(minWidth, maxWidth).takeIf { it > 50 } ?: 300
				val actualHeight = maxOf(minHeight, maxHeight).takeIf { it > 50 } ?: 160
				
				// Converts dp to pixels and clamps the result to keep the bitmap within bounds.
				// For example, 180 dp at density 2.75 gives 495 px, while 60 dp at density 2 gives
				// 120 px, which is raised to 200.
				val widthPx = (actualWidth * density).toInt().coerceIn(200, 1200)
				val heightPx = (actualHeight * density).toInt().coerceIn(120, 1200)
				
				val bitmap = WidgetRenderer.drawBatteryBitmap(context, widthPx, heightPx,
					batteryStyle, typeface, batteryLevelFinal, isChargingFinal, lowThreshold,
					showPercentage, showStatus, showTime,
					bgColor, bgAlpha, textPrimary, textSecondary, batteryNormal, batteryLow, batteryCharging,
					cornerRadius, currentTime)
				
				val views = RemoteViews(context.packageName, R.layout.battery_widget_layout)
				views.setImageViewBitmap(R.id.battery_image, bitmap)
				// Styling is applied to the views before they are pushed, so it is included in the
				// update.
				WidgetStyler.styleWidget(context, views)
				
				appWidgetManager.updateAppWidget(appWidgetId, views)
			} catch (e: Exception) {
				WidgetHelpers.logError("Render error: ", e.message, "BatteryWidget")
			}
		}
	}

	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		// Store widget type for each widget
		for (appWidgetId in appWidgetIds) {
			// Records this provider's name under "type_<id>" in the widget_types preferences
			// before rendering, with one apply per id.
			context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
				.edit()
				.putString("type_$appWidgetId", "BatteryWidgetProvider")
				.apply()
		}
		
		for (appWidgetId in appWidgetIds) {
			renderWidget(appWidgetId, appWidgetManager, context)
		}
	}

	override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
		renderWidget(appWidgetId, appWidgetManager, context)
	}

	override fun onEnabled(context: Context) {
		super.onEnabled(context)
		
		// Schedule periodic updates
		if (WidgetUtils.isBackgroundServiceEnabled(context)) {
			WidgetHelper.scheduleAllUpdates(context)
		} else {
			WidgetHelper.scheduleAllUpdates(context)
		}
		
		// Caches the same status fields that the broadcast branch in onReceive writes, so the
		// widget has values from the moment it is first enabled.
		val (batteryLevel, isCharging) = WidgetRenderer.readBatteryStatus(context)
		val now = Calendar.getInstance()
		val currentTime = "${now.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')}:${now.get(Calendar.MINUTE).toString().padStart(2, '0')}"
		
		val widgetData = WidgetRenderer.getWidgetPreferences2(context)
		with(widgetData.edit()) {
			putInt("battery_level", batteryLevel)
			putBoolean("battery_charging", isCharging)
			putString("battery_updated", currentTime)
			apply()
		}
		
		WidgetRenderer.updateBatteryWidgets(context)
	}

	override fun onDisabled(context: Context) {
		super.onDisabled(context)
	}

	override fun onReceive(context: Context, intent: Intent) {
		// The base class dispatches the standard widget actions, such as update to onUpdate,
		// before the extra handling below.
		super.onReceive(context, intent)
		
		when (intent.action) {
			AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
				// In addition to the per-id rendering the base class triggers, every battery
				// widget is redrawn.
				WidgetRenderer.updateBatteryWidgets(context)
			}
			Intent.ACTION_BATTERY_CHANGED,
			Intent.ACTION_POWER_CONNECTED,
			Intent.ACTION_POWER_DISCONNECTED -> {
				// Battery and power events refresh the cached level, charging flag and time stamp,
				// then redraw all battery widgets with the new state.
				val (batteryLevel, isCharging) = WidgetRenderer.readBatteryStatus(context)
				val now = Calendar.getInstance()
				val currentTime = "${now.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')}:${now.get(Calendar.MINUTE).toString().padStart(2, '0')}"
				
				val widgetData = WidgetRenderer.getWidgetPreferences2(context)
				with(widgetData.edit()) {
					putInt("battery_level", batteryLevel)
					putBoolean("battery_charging", isCharging)
					putString("battery_updated", currentTime)
					apply()
				}
				
				WidgetRenderer.updateBatteryWidgets(context)
			}
		}
	}
}
