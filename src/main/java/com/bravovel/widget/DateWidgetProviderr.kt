/*
 * Draws a date home-screen widget. updateWidget reads settings from the HomeWidgetPreferences
 * store, takes today's Hijri and Gregorian date parts from DateFormatter, and turns each text
 * piece into a bitmap with renderText. It then pushes one assembled RemoteViews to the
 * AppWidgetManager. Apart from hijriOffset, every key is prefixed with "date_", and most also end
 * in the current style name, so each style keeps its own colors, sizes, fonts and glass options.
 * The broadcast, resize and update callbacks all lead into updateWidget, and onUpdate also records
 * each widget id's provider type before redrawing.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styles.WidgetStyler

/**
 * The provider instance holds no fields; all drawing logic lives in the companion, so a widget can
 * be redrawn by id without a provider instance.
 */
class DateWidgetProviderr : AppWidgetProvider() {
    companion object {

        /**
         * Turns one string into a bitmap sized to the text, because the labels are shown as images
         * rather than as text views. size is in sp and is converted with the display metrics, so
         * 20 sp with a scaledDensity of 2.0 gives a 40 px text size. Any align value other than
         * "right" or "left" centers the text.
         */
        fun renderText(context: Context, text: String, color: Int, size: Float, typeface: Typeface?, align: String): Bitmap {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.resources.displayMetrics)
                this.typeface = typeface; this.color = color
                // Turns on OpenType standard ligatures and contextual alternates for fonts that
                // provide them.
                fontFeatureSettings = "\"liga\" 1, \"calt\" 1"
            }
            val alignment = when(align) { "right" -> Layout.Alignment.ALIGN_OPPOSITE; "left" -> Layout.Alignment.ALIGN_NORMAL; else -> Layout.Alignment.ALIGN_CENTER }
            // The layout width is the measured one-line width plus 20 px of slack, so a single
            // label normally fits on one line. The floor of 1 keeps an empty string from asking
            // for a zero width.
            val requestWidth = (paint.measureText(text) + 20).toInt().coerceAtLeast(1)
            // The negative extra spacing and the 0.9 multiplier tighten the lines. Turning off
            // include-pad drops the font's extra top and bottom padding, so the bitmap hugs the
            // glyphs.
            val sl = StaticLayout.Builder.obtain(text, 0, text.length, paint, requestWidth).setAlignment(alignment).setLineSpacing(-8f, 0.9f).setIncludePad(false).build()
            // Both sizes are floored at 1 because Bitmap.createBitmap throws on a zero width or
            // height.
            val bitmap = Bitmap.createBitmap(sl.width.coerceAtLeast(1), sl.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            sl.draw(Canvas(bitmap))
            return bitmap
        }

        /**
         * Converts a preference value of any stored type. The String "12.5" gives 12.5f, while
         * "abc", null or an unknown type gives default. A Long inside Int range, such as 18, gives
         * 18f.
         */
        fun toFloat(value: Any?, default: Float): Float {
            // Longs outside Int range hold the raw bits of a stored double
            return when (value) {
                is Double -> value.toFloat(); is Float -> value; is Int -> value.toFloat(); is Long -> if (value > Int.MAX_VALUE || value < Int.MIN_VALUE) java.lang.Double.longBitsToDouble(value).toFloat() else value.toFloat(); is String -> value.toFloatOrNull() ?: default; else -> default
            }
        }

        /**
         * Parses the string as hexadecimal ARGB and keeps the low 32 bits. "FFFFFFFF" parses to
         * 4294967295 and becomes -1, which is opaque white. A leading '#' or any invalid digit
         * makes parsing throw, so defaultColor is returned.
         */
        fun parseColor(defaultColor: Int, colorStr: String?): Int {
            if (colorStr == null) return defaultColor; return try { colorStr.toLong(16).toInt() } catch (e: Exception) { defaultColor }
        }

        /**
         * Rebuilds the whole widget on each call instead of patching it, so every view's image and
         * visibility is set again. If any step throws, the error is logged, updateAppWidget is
         * never reached, and the widget keeps its previous look.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val views = RemoteViews(context.packageName, R.layout.widget_layout)

                // This style name becomes the suffix of most keys below, so switching style
                // switches to a separate set of stored values.
                val style = prefs.getString("date_widgetStyle", "default") ?: "default"
                WidgetStyler.prepare(context, views)

                // Numbers are read through prefs.all and toFloat rather than getFloat, because
                // getFloat throws when the stored value is a Double, Long or String. Sizes are
                // clamped to 10..50 and opacities to 0..1, so a stored size of 4 becomes 10 and an
                // opacity of 1.5 becomes 1.
                fun getCol(k: String, default: Int) = parseColor(default, prefs.getString("date_$k", null))
                fun getSize(k: String, default: Float) = toFloat(prefs.all["date_$k"], default).coerceIn(10f, 50f)
                fun getOp(k: String, default: Float) = toFloat(prefs.all["date_$k"], default).coerceIn(0f, 1f)
                fun getFont(k: String) = prefs.getString("date_$k", "font19") ?: "font19"

                val themeName = prefs.getString("date_displayMode_$style", "hijri") ?: "hijri"
                val bgColor = getCol("backgroundColor_$style", -15066578); val bgOpacity = getOp("backgroundOpacity_$style", 0.0f)
                val useGradient = prefs.getBoolean("date_useGradient_$style", false); val bgColor2 = getCol("gradientEndColor_$style", -15326914)
                // Radius is clamped to 5..105 and drives both the glass corner radius and the
                // choice of drawables further down.
                val radius = toFloat(prefs.all["date_widgetRadius_$style"], 30f).coerceIn(5f, 105f)
                val decorImageName = prefs.getString("date_decorImage_$style", null)
                val decorColor = getCol("decorColor_$style", Color.WHITE); val decorOpacity = getOp("decorOpacity_$style", 0.0f)

                val hijriMonthColor = getCol("hijriMonthColor_$style", -1489568); val hijriMonthSize = getSize("hijriMonthSize_$style", 22f)
                val dayNameColor = getCol("dayNameColor_$style", Color.WHITE); val dayNameSize = getSize("dayNameSize_$style", 20f)
                val gregorianMonthColor = getCol("gregorianMonthColor_$style", -15780768); val gregorianMonthSize = getSize("gregorianMonthSize_$style", 20f)
                val numberColor = getCol("numberColor_$style", -1489568); val numberSize = toFloat(prefs.all["date_numberSize_$style"], 80f).coerceIn(20f, 150f)

                val hijriMonthFontName = getFont("hijriMonthFont_$style"); val dayNameFontName = getFont("dayNameFont_$style")
                val gregorianMonthFontName = getFont("gregorianMonthFont_$style"); val numberFontName = getFont("numberFont_$style")
                val textAlign = prefs.getString("date_textAlignment_$style", "center") ?: "center"
                getCol("separatorColor_$style", 1090519039); prefs.getBoolean("date_showSeparator_$style", true)

                // A stored per-style flag takes precedence; without one, the global setting from
                // WidgetUtils decides.
                val isGlassEnabled = prefs.getBoolean("date_enableGlass_$style", WidgetUtils.isGlassEnabled(context))

                fun getFontResId(fontName: String) = FontRegistry.getTypeface(context, fontName)

                // Any Number type is truncated to Int, so 1.7 becomes 1. A missing or non-numeric
                // entry gives an offset of 0.
                val offset = (prefs.all["hijriOffset"] as? Number)?.toInt() ?: 0
                val dateData = DateFormatter.getDateData(offset)

                val hMonths = DateFormatter.hijriMonths
                val dayNames = DateFormatter.dayNames
                val gMonths = DateFormatter.gregorianMonths

                // An out-of-range index yields an empty label instead of throwing
                // IndexOutOfBoundsException.
                val hijriMonthText = if (dateData.hijriMonthIndex in hMonths.indices) hMonths[dateData.hijriMonthIndex] else ""
                val dayNameText = if (dateData.gregDayOfWeek in dayNames.indices) dayNames[dateData.gregDayOfWeek] else ""
                val gregorianMonthText = if (dateData.gregMonthIndex in gMonths.indices) gMonths[dateData.gregMonthIndex] else ""
                val hijriDayText = dateData.hijriDay.toString(); val gregorianDayText = dateData.gregDay.toString()

                val hijriMonthTypeface = getFontResId(hijriMonthFontName); val dayNameTypeface = getFontResId(dayNameFontName)
                val gregorianMonthTypeface = getFontResId(gregorianMonthFontName); val numberTypeface = getFontResId(numberFontName)

                // Buckets: up to 10, up to 25, up to 45, up to 75, and above that. For example,
                // the default 30 picks the third drawable. This drawable is only used when neither
                // glass nor the gradient is on.
                val fallbackIconRes = when { radius <= 10f -> R.drawable.calendar_crop_rect; radius <= 25f -> R.drawable.new_arched_widget_5; radius <= 45f -> R.drawable.new_arched_widget_15; radius <= 75f -> R.drawable.new_arched_widget_30; else -> R.drawable.shape_arrow_next }
                // Uses the same radius buckets and is set as the background behind the decor
                // image.
                val decorBgRes = when { radius <= 10f -> R.drawable.date_widget_crop_circle; radius <= 25f -> R.drawable.date_widget_arrow_left; radius <= 45f -> R.drawable.date_widget_arches_thick; radius <= 75f -> R.drawable.date_widget_arches; else -> R.drawable.date_widget_arrow_right }

                val density = context.resources.displayMetrics.density
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // Uses the launcher's reported maximum size in dp, or 150 when it is absent,
                // converts it to pixels and floors the result at 100. For example, 180 dp at
                // density 2.75 gives 495 px.
                val widthPx = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 150) * density).toInt().coerceAtLeast(100)
                val heightPx = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150) * density).toInt().coerceAtLeast(100)

                if (isGlassEnabled) {
                    // Every glass option is read per style. An unknown border type name falls back
                    // to CENTER instead of aborting the update.
                    val glassConfig = GlassConfig(cornerRadiusDp = radius, 110, 5, enableGlow = prefs.getBoolean("date_glassEnableGlow_$style", true), enableReflection = prefs.getBoolean("date_glassEnableReflection_$style", true), enableBlur = prefs.getBoolean("date_glassEnableBlur_$style", true), glowIntensity = toFloat(prefs.all["date_glassGlowIntensity_$style"], 0.4f), reflectionIntensity = toFloat(prefs.all["date_glassReflectionIntensity_$style"], 0.4f), blurIntensity = toFloat(prefs.all["date_glassBlurIntensity_$style"], 0.4f), borderType = try { GlassBorderType.valueOf(prefs.getString("date_glassBorderType_$style", "CENTER") ?: "CENTER") } catch (e: Exception) { GlassBorderType.CENTER }, borderOffsetDp = toFloat(prefs.all["date_glassBorderOffset_$style"], 0.5f), maxStrokeWidthDp = toFloat(prefs.all["date_glassMaxStrokeWidth_$style"], 1.2f), topRightThickness = toFloat(prefs.all["date_glassTopRightThickness_$style"], 0.8f), topLeftThickness = toFloat(prefs.all["date_glassTopLeftThickness_$style"], 0.0f), bottomRightThickness = toFloat(prefs.all["date_glassBottomRightThickness_$style"], 0.0f), bottomLeftThickness = toFloat(prefs.all["date_glassBottomLeftThickness_$style"], 0.8f))
                    views.setImageViewBitmap(R.id.ivDateBackground, CommonUtils.createCardBitmap(widthPx, heightPx, density, glassConfig))
                    // Clears the tint and forces full alpha so the glass bitmap appears exactly as
                    // drawn.
                    views.setInt(R.id.ivDateBackground, "setColorFilter", 0); views.setInt(R.id.ivDateBackground, "setImageAlpha", 255)
                } else {
                    // Without glass, a gradient bitmap is drawn at the widget's pixel size;
                    // otherwise the radius-matched drawable is tinted with bgColor.
                    if (useGradient) { views.setImageViewBitmap(R.id.ivDateBackground, WidgetRenderer.createGradientBitmap(bgColor, bgColor2, radius, widthPx, heightPx)) } else { views.setImageViewResource(R.id.ivDateBackground, fallbackIconRes); views.setInt(R.id.ivDateBackground, "setColorFilter", bgColor) }
                    // Opacity 0..1 maps to alpha 0..255 with truncation, so 0.5 gives 127. The
                    // default of 0.0 leaves the background fully transparent.
                    views.setInt(R.id.ivDateBackground, "setImageAlpha", (bgOpacity * 255).toInt())
                }

                if (decorImageName != null && decorImageName.isNotEmpty()) {
                    // getIdentifier resolves the stored name at run time and returns 0 when no
                    // such drawable exists. In that case the decor view is hidden, just as when no
                    // name is stored.
                    val decorResId = context.resources.getIdentifier(decorImageName, "drawable", context.packageName)
                    // With the default decorOpacity of 0, a found decor image stays invisible
                    // until an opacity is saved.
                    if (decorResId != 0) { views.setViewVisibility(R.id.ivDateDecorBackground, View.VISIBLE); views.setImageViewResource(R.id.ivDateDecorBackground, decorResId); views.setInt(R.id.ivDateDecorBackground, "setBackgroundResource", decorBgRes); views.setInt(R.id.ivDateDecorBackground, "setColorFilter", decorColor); views.setInt(R.id.ivDateDecorBackground, "setImageAlpha", (decorOpacity * 255).toInt()) } else views.setViewVisibility(R.id.ivDateDecorBackground, View.GONE)
                } else views.setViewVisibility(R.id.ivDateDecorBackground, View.GONE)

                // The three labels share the chosen alignment, while the day numbers below are
                // always centered.
                views.setImageViewBitmap(R.id.ivHijriMonth, renderText(context, hijriMonthText, hijriMonthColor, hijriMonthSize, hijriMonthTypeface, textAlign))
                views.setImageViewBitmap(R.id.ivDayName, renderText(context, dayNameText, dayNameColor, dayNameSize, dayNameTypeface, textAlign))
                views.setImageViewBitmap(R.id.ivGregorianMonth, renderText(context, gregorianMonthText, gregorianMonthColor, gregorianMonthSize, gregorianMonthTypeface, textAlign))

                // themeName decides which day numbers appear. "both" draws each at 70% of
                // numberSize, so 80 becomes 56. Any other value leaves both number views as the
                // layout defines them.
                when (themeName) {
                    "both" -> { views.setViewVisibility(R.id.ivHijriNumberLayout, View.VISIBLE); views.setViewVisibility(R.id.ivGregorianNumberLayout, View.VISIBLE); views.setImageViewBitmap(R.id.ivHijriNumber, renderText(context, hijriDayText, numberColor, numberSize * 0.7f, numberTypeface, "center")); views.setImageViewBitmap(R.id.ivGregorianNumber, renderText(context, gregorianDayText, numberColor, numberSize * 0.7f, numberTypeface, "center")) }
                    "hijri" -> { views.setViewVisibility(R.id.ivHijriNumberLayout, View.VISIBLE); views.setViewVisibility(R.id.ivGregorianNumberLayout, View.GONE); views.setImageViewBitmap(R.id.ivHijriNumber, renderText(context, hijriDayText, numberColor, numberSize, numberTypeface, "center")) }
                    "gregorian" -> { views.setViewVisibility(R.id.ivHijriNumberLayout, View.GONE); views.setViewVisibility(R.id.ivGregorianNumberLayout, View.VISIBLE); views.setImageViewBitmap(R.id.ivGregorianNumber, renderText(context, gregorianDayText, numberColor, numberSize, numberTypeface, "center")) }
                }

                // Runs after all images are set, so the style's changes go into the same
                // RemoteViews that is pushed next.
                WidgetRenderer.applyWidgetStyle(context, views, android.R.id.background, style)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) { WidgetHelpers.logError("Error: ", e.message, "DateWidgetProviderr") }
        }
    }

    /**
     * After the standard dispatch done by super, an update or date-change broadcast redraws every
     * id that WidgetHelpers finds for this provider class.
     */
    override fun onReceive(ctx: Context, intent: Intent) { super.onReceive(ctx, intent); if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_DATE_CHANGED) { val widgetType = DateWidgetProviderr::class.java; val manager = AppWidgetManager.getInstance(ctx); val widgetIds = WidgetHelpers.getWidgetIds(ctx, widgetType, manager); for (id in widgetIds) { updateWidget(id, manager, ctx) } } }

    /**
     * A resize changes the maximum width and height read in updateWidget, so the backgrounds are
     * redrawn at the new size.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) { super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts); updateWidget(appWidgetId, mgr, ctx) }

    // Records the provider type of each widget id, then redraws every widget
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) { var i = 0; while (i < ids.size) { i = WidgetHelpers.putIndexedStringAndAdvance("type_", ids[i], ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit(), "DateWidgetProviderr", i, 1) }; ids.forEach { updateWidget(it, mgr, ctx) } }

    /**
     * Called when the first instance of this widget is placed; it schedules updates through
     * WidgetHelper.
     */
    override fun onEnabled(ctx: Context) { super.onEnabled(ctx); if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleUpdates(ctx) else WidgetHelper.scheduleUpdates(ctx) }

    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }
}
