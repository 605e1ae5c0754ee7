/*
 * Draws a photo-plus-clock bitmap sized to each widget's reported bounds and pushes it through
 * RemoteViews. onUpdate tags each id, draws it through updateWidget and then asks WidgetHelper for
 * minute updates. onReceive sends the custom "PHOTO_CLOCK_UPDATE" action and the time broadcasts
 * to the shared updatePhotoClockWidgets refresh, and resizing redraws the single widget involved.
 * updateWidget reads all styling from "HomeWidgetPreferences" under keys built by taskId for the
 * active style. onDisabled cancels the broadcast alarm that uses request code 8001.
 */
package com.bravovel.widget

import app.style.WidgetStyler
import app.scheduler.WidgetHelper
import app.calendar.WidgetUtils
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetRenderer
import app.widget.render.createPhotoClockBitmap
import app.widget.render.parseHexIntChecked
import app.widget.render.readFloatValue
import app.widget.render.updatePhotoClockWidgets
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import kotlin.math.max

class PhotoClockWidgetProvider : AppWidgetProvider() {
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        WidgetHelper.scheduleAllUpdates(ctx)
    }

    /**
     * The PendingIntent is rebuilt with the same target class, action and request code so
     * AlarmManager can match and cancel the alarm set for it.
     */
    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
        try {
            val intent = Intent(ctx, PhotoClockWidgetProvider::class.java).apply {
                action = "PHOTO_CLOCK_UPDATE"
            }
            // From API 31 a PendingIntent must declare its mutability.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            val pi = PendingIntent.getBroadcast(ctx, 8001, intent, flags)
            (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
        } catch (e: Exception) {
        }
    }

    /**
     * Each listed action redraws every photo clock, not just one id.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        when (intent.action) {
            "PHOTO_CLOCK_UPDATE",
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIME_TICK,
            Intent.ACTION_DATE_CHANGED -> updatePhotoClockWidgets(ctx)
        }
    }

    /**
     * All ids are redrawn before the minute update is scheduled, so the first image does not wait
     * for a tick.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (widgetId in ids) {
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$widgetId", "PhotoClockWidgetProvider").apply()
        }
        for (widgetId in ids) updateWidget(widgetId, mgr, ctx)
        WidgetHelper.scheduleMinuteUpdate(ctx)
    }

    /**
     * A resize changes the bounds read in updateWidget, so only the resized id is redrawn at its
     * new size.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, widgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, widgetId, newOptions)
        updateWidget(widgetId, mgr, ctx)
    }

    companion object {
        /** Redraws every placed photo clock. */
        @JvmStatic
        fun updatePhotoClockWidgets(context: Context) = app.widget.render.updatePhotoClockWidgets(context)

        @JvmStatic
        fun taskId(style: String, suffix: String): String = "photoClock_${suffix}_$style"

        @JvmStatic
        fun updateWidget(widgetId: Int, manager: AppWidgetManager, context: Context) {
            // Any failure while reading settings or rendering is logged, and this id gets no
            // update from this call.
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The single stored style decides which key set is read, so every photo clock
                // shows the same style.
                val widgetStyle = prefs.getString("photoClock_widgetStyle", "pc1") ?: "pc1"
                val photoPath = prefs.getString(taskId(widgetStyle, "photoPath"), "") ?: ""
                val fontKey = prefs.getString(taskId(widgetStyle, "font"), "ayman") ?: "ayman"
                val numberFormat =
                    prefs.getString(taskId(widgetStyle, "numberFormat"), "western")
                        ?: "western"
                val cropStyle = prefs.getInt(taskId(widgetStyle, "cropStyle"), 1)
                val use12h = prefs.getBoolean("global_use12h", true)
                val showSeconds = prefs.getBoolean(taskId(widgetStyle, "showSeconds"), false)
                val cornerRadius = readFloatValue(prefs.all[taskId(widgetStyle, "cornerRadius")], 20.0f)
                val imgCornerRadius = readFloatValue(prefs.all[taskId(widgetStyle, "imgCornerRadius")], 14.0f)
                val imgSizePct = readFloatValue(prefs.all[taskId(widgetStyle, "imgSizePct")], 0.65f)
                // clockSize is read but not used in the rendering.
                readFloatValue(prefs.all[taskId(widgetStyle, "clockSize")], 36.0f)
                // The stored value is truncated and clamped: 300.7 becomes 255 and -5 becomes 0.
                val bgAlpha = readFloatValue(prefs.all[taskId(widgetStyle, "bgAlpha")], 255.0f)
                    .toInt().coerceIn(0, 255)
                val imgBorderDp =
                    readFloatValue(prefs.all[taskId(widgetStyle, "imgBorderDp")], 0.0f).toFloat()
                // The default colour is passed first and the stored hex string second; a missing
                // key passes null.
                val bgColor = parseHexIntChecked(
                    0xFF3A3A3C.toInt(),
                    prefs.getString(taskId(widgetStyle, "bgColor"), null)
                )
                val clockColor = parseHexIntChecked(
                    -1, prefs.getString(taskId(widgetStyle, "clockColor"), null)
                )
                val imgBorderColor = parseHexIntChecked(
                    -1, prefs.getString(taskId(widgetStyle, "imgBorderColor"), null)
                )
                val enableGlass =
                    prefs.getBoolean("photoClock_enableGlass_$widgetStyle", WidgetUtils.isGlassEnabled(context))

                val fontName = fontKey
                val tf = FontRegistry.getTypeface(context, fontName)
                val resources = context.resources
                val densityVal = resources.displayMetrics.density

                // The launcher reports the widget's min and max size in dp; keys it has not set
                // read as 0.
                val currentOptions = manager.getAppWidgetOptions(widgetId)
                val minW = currentOptions.getInt("appWidgetMinWidth", 0)
                val maxW = currentOptions.getInt("appWidgetMaxWidth", 0)
                val minH = currentOptions.getInt("appWidgetMinHeight", 0)
                val maxH = currentOptions.getInt("appWidgetMaxHeight", 0)

                // The larger of min and max is used; a value of 50 dp or less, including a missing
                // one, falls back to 320 × 100 dp.
                val widthDp = max(minW, maxW).takeIf { it > 50 } ?: 320
                val heightDp = max(minH, maxH).takeIf { it > 50 } ?: 100

                // At density 2.75 the fallback 320 × 100 dp becomes 880 × 275 px; at density 4,
                // 320 dp gives 1280, which is clamped to 1200.
                val targetWidth = (widthDp * densityVal).toInt().coerceIn(200, 1200)
                val targetHeight = (heightDp * densityVal).toInt().coerceIn(80, 1200)

                // The glass settings are read only when glass is on; otherwise null is passed to
                // the renderer alongside isGlass = false.
                val glassConfig = if (enableGlass) {
                    val glowEnabled = prefs.getBoolean(taskId(widgetStyle, "glassEnableGlow"), true)
                    val reflectionEnabled = prefs.getBoolean(taskId(widgetStyle, "glassEnableReflection"), true)
                    val blurEnabled = prefs.getBoolean(taskId(widgetStyle, "glassEnableBlur"), true)
                    val glowIntensity = readFloatValue(prefs.all[taskId(widgetStyle, "glassGlowIntensity")], 0.4f)
                    val reflectionIntensity = readFloatValue(prefs.all[taskId(widgetStyle, "glassReflectionIntensity")], 0.4f)
                    val blurIntensity = readFloatValue(prefs.all[taskId(widgetStyle, "glassBlurIntensity")], 0.4f)
                    val borderType = try {
                        GlassBorderType.valueOf(
                            prefs.getString(taskId(widgetStyle, "glassBorderType"), "CENTER") ?: "CENTER"
                        )
                    } catch (e: Exception) { GlassBorderType.CENTER }
                    val borderOffset = readFloatValue(prefs.all[taskId(widgetStyle, "glassBorderOffset")], 0.5f)
                    val maxStrokeWidth = readFloatValue(prefs.all[taskId(widgetStyle, "glassMaxStrokeWidth")], 1.2f)
                    val topRightThickness = readFloatValue(prefs.all[taskId(widgetStyle, "glassTopRightThickness")], 0.8f)
                    val topLeftThickness = readFloatValue(prefs.all[taskId(widgetStyle, "glassTopLeftThickness")], 0.0f)
                    val bottomRightThickness = readFloatValue(prefs.all[taskId(widgetStyle, "glassBottomRightThickness")], 0.0f)
                    val bottomLeftThickness = readFloatValue(prefs.all[taskId(widgetStyle, "glassBottomLeftThickness")], 0.8f)
                    GlassConfig(
                        cornerRadius, 110, 5, glowEnabled, reflectionEnabled, blurEnabled,
                        glowIntensity, reflectionIntensity, blurIntensity, borderType, borderOffset, maxStrokeWidth,
                        topRightThickness = topRightThickness, topLeftThickness = topLeftThickness, bottomRightThickness = bottomRightThickness, bottomLeftThickness = bottomLeftThickness
                    )
                } else null

                // The bitmap's size in pixels follows the clamped widget bounds, unlike the fixed
                // square of the petal clock.
                val bitmap = createPhotoClockBitmap(
                    context = context,
                    width = targetWidth,
                    height = targetHeight,
                    photoPath = photoPath,
                    typeface = tf,
                    bgColor = bgColor,
                    clockColor = clockColor,
                    bgAlpha = bgAlpha,
                    cornerRadius = cornerRadius,
                    imgCornerRadius = imgCornerRadius,
                    cropStyle = cropStyle,
                    imgSizePercentage = imgSizePct,
                    use12h = use12h,
                    numberFormat = numberFormat,
                    showSeconds = showSeconds,
                    imgBorderColor = imgBorderColor,
                    imgBorderDp = imgBorderDp,
                    isGlass = enableGlass,
                    glassScaleFactor = glassConfig
                )

                val rv = RemoteViews(context.packageName, R.layout.home_widget_photo_clock)
                rv.setImageViewBitmap(R.id.photo_clock_image, bitmap)
                WidgetStyler.applyStyle(context, rv)
                // The widget style is passed as the click key, so the tap target follows whichever
                // style is active.
                WidgetRenderer.setClickAction(context, rv, R.id.photo_clock_image, widgetStyle)
                manager.updateAppWidget(widgetId, rv)
            } catch (e: Exception) {
                Log.e("PhotoClockWidget", "Error: " + e.message)
            }
        }
    }
}
