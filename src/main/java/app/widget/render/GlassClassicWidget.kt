/*
 * Draws a clock, date or custom-text widget on a generated glass card and pushes it to the home
 * screen as RemoteViews. Every redraw goes through updateWidget. It is reached from onUpdate and
 * onAppWidgetOptionsChanged, and through WidgetRenderer.updateKWidgets on update, time-change and
 * date-change broadcasts. updateWidget reads the chosen style id from HomeWidgetPreferences, then
 * reads every look-and-feel setting under keys that prefKey builds from that id, so changing the
 * style id swaps the whole set of settings at once. The card background, the big number and the
 * secondary label are each rendered to bitmaps and set on image views of the glass_classic_widget
 * layout.
 */
package app.widget.render

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.bravovel.widget.R
import app.bitmap.CommonUtils
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import java.util.Calendar

/**
 * Glass Classic Widget Provider
 * 
 * Widget كلاسيكي شفاف يعرض timestamp بخلفية زجاجية
 * 
 * Preference Keys Format:
 * - glassClassic_{feature}_{styleId}
 * 
 * Example:
 * - glassClassic_cornerRadius_gcc1
 * - glassClassic_glowIntensity_gcc3
 */
class GlassClassicWidget : AppWidgetProvider() {
    
    /**
     * Before drawing, each id is tagged in the widget_types preferences as type_<id> with the
     * simple class name, e.g. type_17 = GlassClassicWidget. The tag is written even if the later
     * redraw fails.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", GlassClassicWidget::class.java.simpleName).apply()
        }
        appWidgetIds.forEach { updateWidget(it, mgr, ctx) }
    }
    
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        // Resizing changes the max width and height in the options bundle, so the card bitmap is
        // regenerated at the new size.
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // super.onReceive already handles the standard dispatch to onUpdate. These three actions
        // also trigger WidgetRenderer.updateKWidgets, so a change of system time or date refreshes
        // the display too.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED) {
            WidgetRenderer.updateKWidgets(ctx)
        }
    }
    
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    companion object {
        const val DEFAULT_VALUE = 0

        /** Redraws every placed classic glass widget. */
        fun updateGlassClassicWidgets(ctx: Context) = WidgetRenderer.updateKWidgets(ctx)
        
        /**
         * Helper function to generate preference key
         */
        fun prefKey(styleId: String, feature: String): String {
            // The feature comes before the style id, e.g. prefKey("gcc3", "glowIntensity") gives
            // glassClassic_glowIntensity_gcc3.
            return "glassClassic_${feature}_$styleId"
        }
        
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            // Any exception during the build is caught and logged at the end, and updateAppWidget
            // is then skipped, so the widget keeps showing its previous views.
            try {
                val views = RemoteViews(context.packageName, R.layout.glass_classic_widget)
                
                // Get density and size
                val density = context.resources.displayMetrics.density
                val options = manager.getAppWidgetOptions(appWidgetId)
                // Max width and height arrive in dp. When the host has not set them, 250 by 120 dp
                // is assumed.
                val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
                val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120)
                
                // The dp size is converted to pixels with a floor, e.g. 250 dp at density 2.75
                // gives 687 px, while 60 dp at density 1 gives 60 and is raised to 200.
                val widthPx = (widthDp * density).toInt().coerceAtLeast(200)
                val heightPx = (heightDp * density).toInt().coerceAtLeast(100)
                
                // Apply common style
                WidgetStyler.applyStyle(context, views)
                
                // 🔥 نظام الـ Preference Keys مع styleId
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                
                // ✅ الحصول على styleId من الإعدادات
                val styleId = prefs.getString("glassClassic_widgetStyle", "gcc1") ?: "gcc1"
                
                // ✅ استخدام styleId في جميع المفاتيح
                val cornerRadius = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "cornerRadius")], 28f)
                // Numeric settings are read as raw values from prefs.all rather than with
                // getFloat. A key stored under any type is handed to parseFloatValue with its
                // default instead of raising a ClassCastException.
                val glassAlpha = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "glassAlpha")], 0.85f)
                val enableGlow = prefs.getBoolean(prefKey(styleId, "enableGlow"), true)
                val enableReflection = prefs.getBoolean(prefKey(styleId, "enableReflection"), true)
                val enableBlur = prefs.getBoolean(prefKey(styleId, "enableBlur"), true)
                val glowIntensity = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "glowIntensity")], 0.4f)
                val reflectionIntensity = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "reflectionIntensity")], 0.5f)
                val blurIntensity = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "blurIntensity")], 0.45f)
                
                // 🔥 الحصول على إعدادات البوردر مع styleId
                val borderTypeStr = prefs.getString(prefKey(styleId, "borderType"), "CENTER")
                // An unknown or misspelled name makes valueOf throw IllegalArgumentException,
                // which falls back to CENTER instead of aborting the redraw.
                val borderType = try {
                    GlassBorderType.valueOf(borderTypeStr ?: "CENTER")
                } catch (e: Exception) {
                    GlassBorderType.CENTER
                }
                
                val borderOffset = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "borderOffset")], 0.5f)
                val maxStrokeWidth = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "maxStrokeWidth")], 1.5f)
                // By default only the top-right and bottom-left corners get border thickness (0.9
                // each); the other two corners start at zero.
                val topRightThickness = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "topRightThickness")], 0.9f)
                val topLeftThickness = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "topLeftThickness")], 0.0f)
                val bottomRightThickness = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "bottomRightThickness")], 0.0f)
                val bottomLeftThickness = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "bottomLeftThickness")], 0.9f)
                
                // Text settings
                val numberColor = WidgetRenderer.parseHexIntOrDefault(Color.WHITE, prefs.getString(prefKey(styleId, "numberColor"), null))
                // The default label color is white at alpha 0xCC, about 80 percent opaque.
                val labelColor = WidgetRenderer.parseHexIntOrDefault(Color.parseColor("#CCFFFFFF"), prefs.getString(prefKey(styleId, "labelColor"), null))
                val numberSize = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "numberSize")], 56f)
                val labelSize = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "labelSize")], 14f)
                // The null checks after getString keep the names non-null. FontRegistry maps
                // ayman20 to an asset file and sends names it does not know to the ayman19 asset.
                val numberFontName = prefs.getString(prefKey(styleId, "numberFont"), "ayman20") ?: "ayman20"
                val labelFontName = prefs.getString(prefKey(styleId, "labelFont"), "ayman20") ?: "ayman20"
                val showShadow = prefs.getBoolean(prefKey(styleId, "shadowEnabled"), true)
                val shadowAlpha = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "shadowAlpha")], 0.15f)
                val shadowRadius = WidgetRenderer.parseFloatValue(prefs.all[prefKey(styleId, "shadowRadius")], 8f)
                
                // Display settings
                val displayType = prefs.getString(prefKey(styleId, "displayType"), "time") ?: "time"
                val timeFormat = prefs.getString(prefKey(styleId, "hourFormat"), "24") ?: "24"
                val showSeconds = prefs.getBoolean(prefKey(styleId, "showSeconds"), false)
                val showLabel = prefs.getBoolean(prefKey(styleId, "showLabel"), true)
                
                // Load custom fonts
                val numberFont = FontRegistry.getTypeface(context, numberFontName)
                val labelFont = FontRegistry.getTypeface(context, labelFontName)
                
                // Glass colors
                val tintColorStr = prefs.getString(prefKey(styleId, "tintColor"), null)
                // Without a stored tint, the glass gets a faint blue-white wash at alpha 15 out of
                // 255.
                val tintColor = WidgetRenderer.parseHexIntOrDefault(Color.argb(15, 180, 200, 255), tintColorStr)

                // topRightAlpha 120 and bottomLeftAlpha 8 are fixed here and cannot be changed
                // through preferences; every other field comes from the style's settings.
                val glassConfig = GlassConfig(
                    cornerRadiusDp = cornerRadius,
                    topRightAlpha = 120,
                    bottomLeftAlpha = 8,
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
                    bottomLeftThickness = bottomLeftThickness,
                    glassAlpha = glassAlpha,
                    tintColor = tintColor
                )
                
                // The card is generated at the widget's computed pixel size, and density is passed
                // along with the dp-valued config.
                val glassBitmap = CommonUtils.createCardBitmap(widthPx, heightPx, density, glassConfig)
                views.setImageViewBitmap(R.id.widget_bg, glassBitmap)
                
                // Time and label rendering
                val calendar = Calendar.getInstance()
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)
                val second = calendar.get(Calendar.SECOND)
                val day = calendar.get(Calendar.DATE)
                // Calendar.MONTH is zero-based (January is 0), which matches the index into the
                // twelve-entry month list below.
                val month = calendar.get(Calendar.MONTH)
                val year = calendar.get(Calendar.YEAR)
                
                val arabicMonths = listOf(
                    "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                    "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
                )
                
                // The display type picks the big text. Time shows as HH:mm or HH:mm:ss, and date
                // shows the two-digit day of month (5 gives 05). Any other value shows the style's
                // customText, which defaults to 00.
                val bigNumber = when (displayType) {
                    "time" -> {
                        // 12-hour mode folds the hour with modulo and maps 0 to 12, e.g. 0 gives
                        // 12, 13 gives 1 and 12 stays 12. Any hourFormat other than "12" keeps the
                        // 24-hour value.
                        val displayHour = if (timeFormat == "12") {
                            val h = hour % 12
                            if (h == 0) 12 else h
                        } else hour
                        
                        if (showSeconds) {
                            String.format("%02d:%02d:%02d", displayHour, minute, second)
                        } else {
                            String.format("%02d:%02d", displayHour, minute)
                        }
                    }
                    "date" -> String.format("%02d", day)
                    else -> prefs.getString(prefKey(styleId, "customText"), "00") ?: "00"
                }
                
                // Shadow alpha is a 0 to 1 fraction scaled to 0 to 255, e.g. the default 0.15
                // gives 38. The blur radius is scaled by density, so 8 becomes 22 px at density
                // 2.75. With shadows off, the color is transparent.
                val numberBitmap = WidgetRenderer.createShadowTextBitmap(
                    context, bigNumber, numberColor, numberSize, numberFont,
                    if (showShadow) Color.argb((255 * shadowAlpha).toInt(), 0, 0, 0) else Color.TRANSPARENT,
                    shadowRadius * density
                )
                views.setImageViewBitmap(R.id.time_main, numberBitmap)
                
                if (showLabel) {
                    // In 12-hour time the label is the AM or PM word, with hour 12 and later
                    // counted as PM. In 24-hour time and in date mode it is the month name and
                    // year; otherwise it is the stored customLabel.
                    val secondaryLabel = when (displayType) {
                        "time" -> {
                            if (timeFormat == "12") {
                                if (hour >= 12) "مساءً" else "صباحاً"
                            } else {
                                "${arabicMonths[month]} $year"
                            }
                        }
                        "date" -> "${arabicMonths[month]} $year"
                        else -> prefs.getString(prefKey(styleId, "customLabel"), "") ?: ""
                    }
                    
                    // An empty label, such as the default customLabel, hides the view instead of
                    // setting an empty bitmap.
                    if (secondaryLabel.isNotEmpty()) {
                        val labelBitmap = WidgetRenderer.createSpacedTextBitmap(labelSize, labelColor, context, labelFont, secondaryLabel)
                        views.setImageViewBitmap(R.id.label_secondary, labelBitmap)
                        views.setViewVisibility(R.id.label_secondary, View.VISIBLE)
                    } else {
                        views.setViewVisibility(R.id.label_secondary, View.GONE)
                    }
                } else {
                    views.setViewVisibility(R.id.label_secondary, View.GONE)
                }
                
                // The default dot color 0x80FFFFFF is white at half opacity. The color is applied
                // through setColorFilter on the image view, and showDot controls the dot's
                // visibility.
                val dotColor = WidgetRenderer.parseHexIntOrDefault(0x80FFFFFF.toInt(), prefs.getString(prefKey(styleId, "dotColor"), null))
                views.setInt(R.id.bottom_dot, "setColorFilter", dotColor)
                views.setViewVisibility(R.id.bottom_dot, if (prefs.getBoolean(prefKey(styleId, "showDot"), true)) View.VISIBLE else View.GONE)

                // Only a fully built view set reaches the host, and this call replaces the
                // widget's whole layout.
                manager.updateAppWidget(appWidgetId, views)
                
            } catch (e: Exception) {
                WidgetHelpers.logErrorWithException("❌ Error: ", e.message, "GlassClassicWidget", e)
            }
        }
    }
}
