/*
 * Draws the analog clock home-screen widget and pushes it to each placed instance. onUpdate
 * records each widget ID's type, redraws every ID through updateAnalogClock and then schedules
 * further updates, while size changes redraw only the affected ID. Time and date change broadcasts
 * redraw all analog clocks at once through WidgetRenderer. updateAnalogClock reads style-scoped
 * settings from the shared "HomeWidgetPreferences" store, takes the current time and the widget's
 * pixel size, and builds one RemoteViews with background, decor, numbers and a rendered hands
 * bitmap before handing it to AppWidgetManager.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.update.UpdateScheduler
import app.calendar.WidgetUtils
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetRenderer
import java.util.Calendar

class AnalogClockWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Register widget type for each ID
        val typePrefs = context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
        // Each ID gets its own editor and an asynchronous apply, storing "type_<id>" = provider
        // name in the "widget_types" store.
        appWidgetIds.forEach { id -> typePrefs.edit().putString("type_$id", "AnalogClockWidgetProvider").apply() }

        // Drawing happens before scheduling, so every listed widget shows the current time even if
        // scheduling then throws.
        appWidgetIds.forEach { updateAnalogClock(it, appWidgetManager, context) }
        if (WidgetUtils.isBackgroundServiceEnabled(context)) UpdateScheduler.scheduleAllUpdates(context)
        else UpdateScheduler.scheduleAllUpdates(context)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // The host reports a new size here, so the widget is redrawn to rebuild its bitmaps at the
        // new pixel dimensions.
        updateAnalogClock(appWidgetId, appWidgetManager, context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Runs when the first instance of this widget is placed, so updates are scheduled before
        // any onUpdate arrives.
        if (WidgetUtils.isBackgroundServiceEnabled(context)) UpdateScheduler.scheduleAllUpdates(context)
        else UpdateScheduler.scheduleAllUpdates(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super.onReceive has already routed the standard widget broadcasts; only a time or date
        // change adds a redraw of every analog clock, because the hands bitmap is drawn from the
        // clock at render time.
        when (intent.action) {
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED -> {
                WidgetRenderer.updateAnalogClockWidgets(context)
            }
        }
    }

    companion object {

        /**
         * Builds a per-style settings key, e.g. style "ac1" and key "bgColor" give
         * "analogClock_bgColor_ac1", so each style keeps its own values in the shared store.
         */
        @JvmStatic
        fun analogClockKey(style: String, key: String) = "analogClock_${key}_${style}"

        const val DEFAULT_INDEX = 0

        /** Redraws every placed analog clock. */
        @JvmStatic
        fun updateAnalogClockWidgets(context: Context) = WidgetRenderer.updateAnalogClockWidgets(context)

        /**
         * Builds and pushes the complete view for one widget ID; any exception is caught and
         * logged, so a failed render leaves the host showing whatever it last received for that
         * ID.
         */
        @JvmStatic
        fun updateAnalogClock(widgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val sp = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // One global key selects the active style for all analog clocks; the elvis covers
                // a null stored value as well as a missing one.
                val style = sp.getString("analogClock_widgetStyle", "ac1") ?: "ac1"

                // Base layout
                val views = RemoteViews(context.packageName, R.layout.widget_analog_clock)

                // Universal click handling
                WidgetHelper.setUniversalClickAction(context, views)

                // === BASE BACKGROUND ===
                val cornerRadius = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "cornerRadius")], 30f)
                // Boolean flags are read with typed getters, while float settings below go through
                // sp.all so readAnalogFloat gets the raw stored object of whatever type, or null,
                // together with its fallback.
                val showGradient = sp.getBoolean(analogClockKey(style, "showGradient"), true)
                // Hex literals above 0x7FFFFFFF are Long in Kotlin, so toInt() is needed to get
                // the ARGB Int; parseHexColor receives null when the key is absent and the default
                // colour comes first.
                val bgColor = WidgetRenderer.parseHexColor(0xFF1A1A2E.toInt(), sp.getString(analogClockKey(style, "bgColor"), null))
                val bgAlpha = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "bgAlpha")], 1f)
                val gradEndColor = WidgetRenderer.parseHexColor(0xFF0D0D1A.toInt(), sp.getString(analogClockKey(style, "gradEndColor"), null))
                // Decor and numbers images are stored as drawable resource names, resolved later
                // with getIdentifier.
                val decorImage = sp.getString(analogClockKey(style, "decorImage"), "clock_decor_1") ?: "clock_decor_1"
                val decorAlpha = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "decorAlpha")], 0.5f)
                val decorColor = WidgetRenderer.parseHexColor(0xFFFFFFFF.toInt(), sp.getString(analogClockKey(style, "decorColor"), null))
                val showDecor = sp.getBoolean(analogClockKey(style, "showDecor"), true)
                val numbersImage = sp.getString(analogClockKey(style, "numbersImage"), "clock_numbers_1") ?: "clock_numbers_1"
                val numbersAlpha = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "numbersAlpha")], 1f)
                val numbersColor = WidgetRenderer.parseHexColor(0xFFFFFFFF.toInt(), sp.getString(analogClockKey(style, "numbersColor"), null))
                val showNumbers = sp.getBoolean(analogClockKey(style, "showNumbers"), true)

                // === HANDS & APPEARANCE ===
                val hourColor = WidgetRenderer.parseHexColor(0xFFFFFFFF.toInt(), sp.getString(analogClockKey(style, "hourColor"), null))
                // Stroke widths and length ratios go unchanged to createClockBitmap as
                // hourStrokeWidth and hourLengthRatio; the minute and second values below follow
                // the same pattern.
                val hourWidth = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "hourWidth")], 7f)
                val hourLength = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "hourLength")], 0.55f)
                val minuteColor = WidgetRenderer.parseHexColor(0xFFFFFFFF.toInt(), sp.getString(analogClockKey(style, "minuteColor"), null))
                val minuteWidth = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "minuteWidth")], 5f)
                val minuteLength = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "minuteLength")], 0.78f)
                val secondColor = WidgetRenderer.parseHexColor(0xFFFF4444.toInt(), sp.getString(analogClockKey(style, "secondColor"), null))
                val secondWidth = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "secondWidth")], 2f)
                val secondLength = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "secondLength")], 0.85f)
                // When false, createClockBitmap is told to omit the second hand.
                val showSecond = sp.getBoolean(analogClockKey(style, "showSecond"), true)

                // === CENTER CIRCLE & SHADOW ===
                val centerColor = WidgetRenderer.parseHexColor(0xFFFFFFFF.toInt(), sp.getString(analogClockKey(style, "centerColor"), null))
                val centerRadius = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "centerRadius")], 8f)
                val showCenter = sp.getBoolean(analogClockKey(style, "showCenter"), true)
                // Default shadow is black at alpha 0x33.
                val shadowColor = WidgetRenderer.parseHexColor(0x33000000.toInt(), sp.getString(analogClockKey(style, "shadowColor"), null))
                val shadowRadius = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "shadowRadius")], 2f)

                // === CURRENT TIME ===
                val cal = Calendar.getInstance()
                // HOUR_OF_DAY is 0–23 and is passed to the renderer unchanged, along with minute
                // and second as floats.
                val hour = cal.get(Calendar.HOUR_OF_DAY).toFloat()
                val minute = cal.get(Calendar.MINUTE).toFloat()
                val second = cal.get(Calendar.SECOND).toFloat()

                // === WIDGET SIZE ===
                val options = appWidgetManager.getAppWidgetOptions(widgetId)
                // Hosts may omit these options; min size falls back to 200 dp and each max falls
                // back to its min.
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200)
                val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200)
                val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeight)

                val density = context.resources.displayMetrics.density
                // The larger of min and max dp is scaled to pixels and clamped to 200–1200, e.g.
                // 180 dp at density 2.75 gives 495 px, and 500 dp at density 3 gives 1500, clamped
                // to 1200.
                val width = (maxOf(minWidth, maxWidth) * density).toInt().coerceIn(200, 1200)
                val height = (maxOf(minHeight, maxHeight) * density).toInt().coerceIn(200, 1200)

                // === GLASS BACKGROUND OR STANDARD DRAWABLE BACKGROUND ===
                val enableGlass = sp.getBoolean(analogClockKey(style, "enableGlass"), WidgetUtils.isGlassEnabled(context))
                if (enableGlass) {
                    val enableGlow = sp.getBoolean(analogClockKey(style, "glassEnableGlow"), true)
                    val enableReflection = sp.getBoolean(analogClockKey(style, "glassEnableReflection"), true)
                    val enableBlur = sp.getBoolean(analogClockKey(style, "glassEnableBlur"), true)
                    val glowIntensity = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "glassGlowIntensity")], 0.4f)
                    val reflectionIntensity = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "glassReflectionIntensity")], 0.4f)
                    val blurIntensity = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "glassBlurIntensity")], 0.4f)
                    // valueOf throws for a name that is not a GlassBorderType constant, so any
                    // unknown or corrupted value falls back to CENTER.
                    val borderType = try {
                        val borderTypeStr = sp.getString(analogClockKey(style, "glassBorderType"), "CENTER")
                        GlassBorderType.valueOf(borderTypeStr ?: "CENTER")
                    } catch (e: Exception) {
                        GlassBorderType.CENTER
                    }
                    val borderOffset = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "glassBorderOffset")], 0.5f)
                    val maxStrokeWidth = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "glassMaxStrokeWidth")], 1.2f)
                    val topRightThickness = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "glassTopRightThickness")], 0.8f)
                    val topLeftThickness = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "glassTopLeftThickness")], 0.0f)
                    val bottomRightThickness = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "glassBottomRightThickness")], 0.0f)
                    val bottomLeftThickness = WidgetRenderer.readAnalogFloat(sp.all[analogClockKey(style, "glassBottomLeftThickness")], 0.8f)
                    
                    // The corner alphas 110 and 5 are fixed here rather than read from settings.
                    val backgroundConfig = GlassConfig(
                        cornerRadiusDp = cornerRadius,
                        topRightAlpha = 110,
                        bottomLeftAlpha = 5,
                        enableGlow = enableGlow,
                        enableReflection = enableReflection,
                        enableBlur = enableBlur,
                        glowIntensity = glowIntensity,
                        reflectionIntensity = reflectionIntensity,
                        blurIntensity = blurIntensity,
                        borderType = borderType,
                        borderOffsetDp = borderOffset,
                        maxStrokeWidthDp = maxStrokeWidth,
                        topRightThickness = topRightThickness,
                        topLeftThickness = topLeftThickness,
                        bottomRightThickness = bottomRightThickness,
                        bottomLeftThickness = bottomLeftThickness
                    )
                    // The glass card is drawn at the widget's pixel size with the same density
                    // used for the dp-based config values.
                    val baseBmp = CommonUtils.createCardBitmap(width, height, density, backgroundConfig)
                    views.setImageViewBitmap(R.id.widget_bg, baseBmp)
                    // A transparent colour filter and full alpha leave the bitmap's own colours
                    // untouched, so bgColor and bgAlpha have no effect in glass mode.
                    views.setInt(R.id.widget_bg, "setColorFilter", Color.TRANSPARENT)
                    views.setInt(R.id.widget_bg, "setImageAlpha", 255)
                } else {
                    val drawableRes = when {
                        // The corner radius picks one of five prebuilt drawables by range: up to
                        // 10, 25, 45 and 75, and above 75; the default 30 falls in the "up to 45"
                        // bucket and gets shadow3.
                        cornerRadius <= 10f -> R.drawable.ac_widget_bg_gradient_blue_shadow1
                        cornerRadius <= 25f -> R.drawable.ac_widget_bg_gradient_blue_shadow2
                        cornerRadius <= 45f -> R.drawable.ac_widget_bg_gradient_blue_shadow3
                        cornerRadius <= 75f -> R.drawable.ac_widget_bg_gradient_blue_shadow4
                        else -> R.drawable.ac_widget_bg_gradient_blue_shadow
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // RemoteViews only applies this clipping call from Android 12 (API 31)
                        // onward, so older versions skip it.
                        views.setBoolean(R.id.widget_bg, "setClipToOutline", true)
                    }
                    views.setImageViewResource(R.id.widget_bg, drawableRes)
                    views.setInt(R.id.widget_bg, "setColorFilter", bgColor)
                    // bgAlpha is a 0–1 fraction scaled to 0–255 and truncated, e.g. 0.5 gives 127;
                    // values outside 0–1 are not clamped here.
                    views.setInt(R.id.widget_bg, "setImageAlpha", (bgAlpha * 255).toInt())
                }

                // === DECOR IMAGE ===
                if (showDecor) {
                    // getIdentifier returns 0 for an unknown name, in which case the decor view is
                    // hidden rather than showing a missing image.
                    val decorResId = context.resources.getIdentifier(decorImage, "drawable", context.packageName)
                    if (decorResId != 0) {
                        views.setViewVisibility(R.id.clock_decor, View.VISIBLE)
                        views.setImageViewResource(R.id.clock_decor, decorResId)
                        views.setInt(R.id.clock_decor, "setColorFilter", decorColor)
                        // Default decorAlpha 0.5 gives image alpha 127, tinted with decorColor
                        // through the colour filter.
                        views.setInt(R.id.clock_decor, "setImageAlpha", (decorAlpha * 255).toInt())
                    } else {
                        views.setViewVisibility(R.id.clock_decor, View.GONE)
                    }
                } else {
                    views.setViewVisibility(R.id.clock_decor, View.GONE)
                }

                // === NUMBERS IMAGE ===
                if (showNumbers) {
                    // Same lookup and hide-on-0 rule as the decor image, using the configured
                    // numbers drawable name.
                    val numbersResId = context.resources.getIdentifier(numbersImage, "drawable", context.packageName)
                    if (numbersResId != 0) {
                        views.setViewVisibility(R.id.clock_numbers, View.VISIBLE)
                        views.setImageViewResource(R.id.clock_numbers, numbersResId)
                        views.setInt(R.id.clock_numbers, "setColorFilter", numbersColor)
                        views.setInt(R.id.clock_numbers, "setImageAlpha", (numbersAlpha * 255).toInt())
                    } else {
                        views.setViewVisibility(R.id.clock_numbers, View.GONE)
                    }
                } else {
                    views.setViewVisibility(R.id.clock_numbers, View.GONE)
                }

                // === CLOCK HANDS ===
                val clockBitmap = WidgetRenderer.createClockBitmap(
                    width = width,
                    height = height,
                    hour = hour,
                    minute = minute,
                    second = second,
                    hourColor = hourColor,
                    minuteColor = minuteColor,
                    secondColor = secondColor,
                    hourStrokeWidth = hourWidth,
                    minStrokeWidth = minuteWidth,
                    secStrokeWidth = secondWidth,
                    hourLengthRatio = hourLength,
                    minLengthRatio = minuteLength,
                    secLengthRatio = secondLength,
                    centerColor = centerColor,
                    centerRadius = centerRadius,
                    showSecond = showSecond,
                    showCenter = showCenter,
                    shadowColor = shadowColor,
                    shadowRadius = shadowRadius
                )
                // The hands, centre dot and shadow arrive as one bitmap drawn for the current time
                // at the widget's full pixel size.
                views.setImageViewBitmap(R.id.clock_hands_container, clockBitmap)

                // === CLICK INTENT FOR WIDGET ===
                WidgetRenderer.setClickAction(context, views, android.R.id.background, style)

                // === UPDATE WIDGET ===
                appWidgetManager.updateAppWidget(widgetId, views)
            } catch (e: Exception) {
                // Only logged, not rethrown, so one widget failing does not stop the caller's loop
                // over the remaining IDs.
                WidgetHelpers.logErrorWithException("❌ Error: ", e.message, "AnalogClock", e)
            }
        }
    }

}
