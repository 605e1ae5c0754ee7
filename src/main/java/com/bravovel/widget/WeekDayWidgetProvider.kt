/*
 * Draws a weekday widget from per-style settings stored in "HomeWidgetPreferences" and records
 * each placed id under "widget_types". onUpdate tags each id and then calls the companion's
 * updateWidget for it. Option changes redraw one id, and update or date-change broadcasts look up
 * every placed instance and run onUpdate again. updateWidget reads the active style, pulls
 * style-scoped keys through prefKey and formats a Hijri date. It then builds RemoteViews with
 * either a glass card bitmap or a gradient or rounded-rect background, plus the weekday icon, its
 * faded copy, a date label bitmap, the divider and a click action. If an exception occurs, it is
 * logged and the widget keeps its previous content.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.edit
import app.bitmap.CommonUtils
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WeatherWidgetRenderer
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styler.WidgetStyler

class WeekDayWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // تسجيل نوع كل ويدجت يتم وضعها على الشاشة
        ids.forEach { id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit { putString("type_$id", "WeekDayWidgetProvider") }
        }
        // Drawing lives in the companion, so it needs only an id, a manager and a context, and
        // onReceive can reach it through a throwaway instance.
        ids.forEach { updateWidget(it, mgr, ctx) }

    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager,
        appWidgetId: Int, opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(
            ctx, mgr, appWidgetId, opts
        )
        // The opts bundle is not read here, because updateWidget fetches the current options,
        // including the new maximum size, from the manager itself.
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        val useForegroundService = WidgetUtils.isBackgroundServiceEnabled(ctx)
        if (useForegroundService) {
            WidgetHelper. scheduleAllUpdates(ctx)
        }
        else
        {
            WidgetHelper. scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
        // يمكن إيقاف المهام المجدولة عند عدم الحاجة إليها
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE, Intent.ACTION_DATE_CHANGED -> {
                val manager = AppWidgetManager.getInstance(ctx)
                // All placed instances of this provider are queried, so one date change redraws
                // every one of them, not just the ids named in the intent.
                val ids = manager.getAppWidgetIds(
                    ComponentName(ctx, WeekDayWidgetProvider::class.java)
                )
                if (ids.isNotEmpty()) {
                    // A fresh provider object is made only to reuse onUpdate, which also rewrites
                    // the type tag for every id. With no placed widgets, nothing is tagged or
                    // drawn.
                    WeekDayWidgetProvider().onUpdate(ctx, manager, ids)
                }
            }
        }
    }

    companion object {
        /**
         * Builds the style-scoped key, so prefKey("wd1", "bgColor") gives "weekDay_bgColor_wd1".
         * Changing weekDay_widgetStyle therefore switches the whole set of settings read below.
         */
        fun prefKey(style: String, key: String) = "weekDay_${key}_$style"
        val defaultIndex = 0
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                // These are fallbacks for absent keys. The colors are ARGB Long literals, and
                // toInt() keeps their 32 bits, so 0xFF1C1C1E becomes a negative Int with alpha
                // 0xFF.
                val defaultWidgetStyle = "wd1"
                val defaultHijriOffset = 0
                val defaultBgColor = 0xFF1C1C1E.toInt()
                val defaultBgAlpha = 0.0f
                val defaultGradientEndColor = 0xFF0D0D0D.toInt()
                val defaultRadius = 20f
                val defaultShowGradient = true
                val defaultDayImageColor = 0xFFFFFFFF.toInt()
                val defaultDecorativeAlpha = 0.1f // Default to a semi-transparent value
                val defaultFont = "ayman19"
                val defaultShowDivider = true
                val defaultNumberFormat = "arabic"
                val defaultHijriColor = 0xFFFFFFFF.toInt()
                val defaultHijriSize = 14f
                val defaultDateFormatType = DateFormatType.D_MONTH_AR_Y.name
                // Only weekDay_widgetStyle and hijriOffset use fixed keys; every other setting is
                // scoped to the chosen style.
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // Retrieve widget-specific preferences
                val widgetStyle = prefs.getString("weekDay_widgetStyle", defaultWidgetStyle) ?: defaultWidgetStyle
                // The offset is read untyped from prefs.all because the stored type can vary.
                // Long, Int and Double values are narrowed with toInt, so 2.7 becomes 2. A String
                // such as "-1" is parsed. An unparsable string, any other type or a missing key
                // gives 0.
                val offsetRaw = prefs.all["hijriOffset"]
                val hijriOffset = when (offsetRaw) {
                    is Long -> offsetRaw.toInt()
                    is Int -> offsetRaw
                    is Double -> offsetRaw.toInt()
                    is String -> offsetRaw.toIntOrNull() ?: defaultHijriOffset
                    else -> defaultHijriOffset
                }
                val bgColor = WeatherWidgetRenderer.parseHexIntDay(
                    defaultBgColor,
                    prefs.getString(prefKey(widgetStyle, "bgColor"), null)
                )
                // Float settings go through prefs.all rather than getFloat, because getFloat
                // throws ClassCastException when the value was saved under another type. The raw
                // value goes to toFloatFromPrefAlt together with its default.
                val bgAlpha = WeatherWidgetRenderer.toFloatFromPrefAlt(prefs.all[prefKey(widgetStyle, "bgAlpha")], defaultBgAlpha)
                val gradientEndColor = WeatherWidgetRenderer.parseHexIntDay(
                    defaultGradientEndColor,
                    prefs.getString(prefKey(widgetStyle, "gradEndColor"), null)
                )
                val radius = WeatherWidgetRenderer.toFloatFromPrefAlt(prefs.all[prefKey(widgetStyle, "cornerRadius")], defaultRadius)
                val showGradient = prefs.getBoolean(prefKey(widgetStyle, "showGradient"), defaultShowGradient)
                val dayImageColor = WeatherWidgetRenderer.parseHexIntDay(
                    defaultDayImageColor,
                    prefs.getString(prefKey(widgetStyle, "dayImgColor"), null)
                )
                val selectedDecorativeAlpha = WeatherWidgetRenderer.toFloatFromPrefAlt(prefs.all[prefKey(widgetStyle, "decorAlpha")], defaultDecorativeAlpha)
                val selectedFont = prefs.getString(prefKey(widgetStyle, "font"), defaultFont) ?: defaultFont
                val showDivider = prefs.getBoolean(prefKey(widgetStyle, "showDivider"), defaultShowDivider)
                val selectedNumberFormat = prefs.getString(prefKey(widgetStyle, "numberFormat"), defaultNumberFormat) ?: defaultNumberFormat
                val hijriDateColor = WeatherWidgetRenderer.parseHexIntDay(defaultHijriColor, prefs.getString(prefKey(widgetStyle, "hijriColor"), null))
                val hijriDateSize = WeatherWidgetRenderer.toFloatFromPrefAlt(prefs.all[prefKey(widgetStyle, "hijriSize")], defaultHijriSize)
                val dateFormatType = prefs.getString(prefKey(widgetStyle, "dateFormatType"), defaultDateFormatType) ?: defaultDateFormatType
                val fontTypeface = FontRegistry.getTypeface(context, selectedFont)
                // Fetch Hijri date
                val hijriDate = DateFormatter.getDateData(hijriOffset)
                // A stored name that is not a DateFormatType constant makes valueOf throw
                // IllegalArgumentException, and the catch falls back to D_MONTH_AR_Y instead of
                // abandoning the whole draw.
                val formatEnum = try { DateFormatType.valueOf(dateFormatType) } catch (e: Exception) { DateFormatType.D_MONTH_AR_Y }
                val dateText = DateFormatter.formatDate(hijriDate, formatEnum, selectedNumberFormat)
                // Use the appropriate widget layout
                val views = RemoteViews(context.packageName, R.layout.weekday_widget_main)
                // RemoteViews actions apply in the order they were added. So if applyStyle sets a
                // method on a view, a later call here that sets the same method on the same view
                // takes effect.
                WidgetStyler.applyStyle(context, views)

                val density = context.resources.displayMetrics.density
                val options = manager.getAppWidgetOptions(appWidgetId)

                // تحديد الأبعاد الحقيقية مع ضمان بعد أدنى
                var widthPx = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300) * density).toInt()
                // The bundle sizes are in dp and are multiplied by density. A missing size
                // defaults to 300 dp, which is 825 px at density 2.75.
                var heightPx = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300) * density).toInt()
                // The floor is 150 pixels, not dp, and it is applied after conversion. A width of
                // 40 dp at density 2 gives 80 px, which is raised to 150.
                val minSizePx = 150 // الحد الأدنى

                widthPx = if (widthPx < minSizePx) minSizePx else widthPx
                heightPx = if (heightPx < minSizePx) minSizePx else heightPx

                // A style without its own enableGlass entry follows the app-wide
                // WidgetUtils.isGlassEnabled value.
                val enableGlass =
                    prefs.getBoolean(prefKey(widgetStyle, "enableGlass"), WidgetUtils.isGlassEnabled(context))

                if (enableGlass) {
                    val enableGlow =
                        prefs.getBoolean(prefKey(widgetStyle, "glassEnableGlow"), true)
                    val enableReflection =
                        prefs.getBoolean(prefKey(widgetStyle, "glassEnableReflection"), true)
                    val enableBlur =
                        prefs.getBoolean(prefKey(widgetStyle, "glassEnableBlur"), true)
                    val glowIntensity = WeatherWidgetRenderer.toFloatFromPrefAlt(
                        prefs.all[prefKey(
                            widgetStyle, "glassGlowIntensity"
                        )],
                        0.4f
                    )
                    val reflectionIntensity = WeatherWidgetRenderer.toFloatFromPrefAlt(
                        prefs.all[prefKey(
                            widgetStyle, "glassReflectionIntensity"
                        )],
                        0.4f
                    )
                    val blurIntensity = WeatherWidgetRenderer.toFloatFromPrefAlt(
                        prefs.all[prefKey(
                            widgetStyle, "glassBlurIntensity"
                        )],
                        0.4f
                    )
                    // A missing key resolves to CENTER through the elvis fallback. An unknown
                    // stored name makes valueOf throw, and the catch then resolves it to CENTER as
                    // well.
                    val borderType = try {
                        GlassBorderType.valueOf(
                            prefs.getString(
                                prefKey(
                                    widgetStyle, "glassBorderType"
                                ), GlassBorderType.CENTER.name
                            ) ?: GlassBorderType.CENTER.name
                        )
                    } catch (e: Exception) {
                        GlassBorderType.CENTER
                    }
                    val borderOffset = WeatherWidgetRenderer.toFloatFromPrefAlt(
                        prefs.all[prefKey(
                            widgetStyle, "glassBorderOffset"
                        )],
                        0.5f
                    )
                    val maxStrokeWidth = WeatherWidgetRenderer.toFloatFromPrefAlt(
                        prefs.all[prefKey(
                            widgetStyle, "glassMaxStrokeWidth"
                        )],
                        1.2f
                    )
                    val topRightThickness = WeatherWidgetRenderer.toFloatFromPrefAlt(
                        prefs.all[prefKey(
                            widgetStyle, "glassTopRightThickness"
                        )],
                        0.8f
                    )
                    val topLeftThickness = WeatherWidgetRenderer.toFloatFromPrefAlt(
                        prefs.all[prefKey(widgetStyle, "glassTopLeftThickness")],
                        0f
                    )
                    val bottomRightThickness = WeatherWidgetRenderer.toFloatFromPrefAlt(
                        prefs.all[prefKey(
                            widgetStyle, "glassBottomRightThickness"
                        )],
                        0f
                    )
                    val bottomLeftThickness = WeatherWidgetRenderer.toFloatFromPrefAlt(
                        prefs.all[prefKey(
                            widgetStyle, "glassBottomLeftThickness"
                        )],
                        0.8f
                    )

                    // The card is drawn at the widget's pixel size computed above. The corner
                    // radius and all glow, reflection, blur and border values come from this
                    // style's preferences. Only topRightAlpha and bottomLeftAlpha are fixed in
                    // code.
                    val glassBitmap = CommonUtils.createCardBitmap(
                        width = widthPx,
                        height = heightPx,
                        density = density,
                        config = GlassConfig(
                            cornerRadiusDp = radius, // Pass the SharedPreferences value
                            topRightAlpha = 0x6E,  // 43%
                            bottomLeftAlpha = 0x05,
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
                    )

                    views.setImageViewBitmap(R.id.base_background_id, glassBitmap)
                    views.setInt(
                        R.id.base_background_id, "setColorFilter", Color.TRANSPARENT
                    ) // Clear the color filter
                    views.setInt(
                        R.id.base_background_id, "setImageAlpha", 255
                    ) // Ensure bitmap is fully opaque
                } else {
                    // Normal background drawing
                    val backgroundResId = when {
                        // The dp radius picks a drawable bucket, with each bound inclusive. The
                        // default 20 falls in medium, 30 in large, 75 still in extra large, and
                        // anything above 75 uses the last drawable. This choice is used only when
                        // the gradient is off.
                        radius <= 10 -> R.drawable.round_rect_small
                        radius <= 25 -> R.drawable.round_rect_medium
                        radius <= 45 -> R.drawable.round_rect_large
                        radius <= 75 -> R.drawable.round_rect_extra_large
                        else -> R.drawable.round_rect_cl_base_background_ibg
                    }
                    // setClipToOutline is invoked through RemoteViews only on Android 12 (S) and
                    // later. On older versions the outline clip is not requested at all.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        views.setBoolean(R.id.base_background_id, "setClipToOutline", true)
                    }

                    // The gradient branch uses bgAlpha, bgColor and gradientEndColor but not the
                    // radius bucket above. The rounded drawable and its tint apply only in the
                    // else branch.
                    if (showGradient) {
                        val gradientBitmap =
                            WeatherWidgetRenderer.createGradientBitmap(
                                bgAlpha,
                                bgColor,
                                gradientEndColor
                            )
                        views.setImageViewBitmap(
                            R.id.base_background_id,
                            gradientBitmap
                        )
                    } else {
                        views.setImageViewResource(
                            R.id.base_background_id,
                            backgroundResId
                        )
                        views.setInt(
                            R.id.base_background_id,
                            "setColorFilter",
                            bgColor
                        )
                        // Alpha is scaled from 0–1 to 0–255 and truncated, so 0.5 gives 127. With
                        // the default of 0.0, the background image is drawn fully transparent.
                        views.setInt(
                            R.id.base_background_id,
                            "setImageAlpha",
                            (bgAlpha * 255).toInt()
                        )
                    }
                }

                // The main icon and the decorative copy below both use the same
                // getWeekdayIconResId() drawable. The main icon is tinted with dayImageColor at
                // full opacity.
                views.setViewVisibility(R.id.weekDay_widget_images, View.VISIBLE)
// رسم الأيقونة داخل الصندوق المحدد
                views.setImageViewResource(
                    R.id.weekDay_widget_images,WeatherWidgetRenderer.getWeekdayIconResId())

                views.setInt(R.id.weekDay_widget_images, "setColorFilter", dayImageColor)
                views.setInt(R.id.weekDay_widget_images, "setImageAlpha", 255)


                views.setViewVisibility(R.id.background_weekDay_widget_images, View.VISIBLE)

                views.setImageViewResource(
                    R.id.background_weekDay_widget_images,WeatherWidgetRenderer.getWeekdayIconResId())

                // Only the decorative copy is faded. The default 0.1 gives 25 of 255, and it keeps
                // whatever tint the layout or applyStyle gives it.
                views.setInt(R.id.background_weekDay_widget_images, "setImageAlpha", (255 * selectedDecorativeAlpha).toInt())
                // These two image views are hidden, so the weekDay_widget_images pair set above is
                // what shows.
                views.setViewVisibility(R.id.weekDay_images, View.GONE)
                views.setViewVisibility(R.id.background_weekDay_images, View.GONE)


                views.setViewVisibility(R.id.weekDay_widget_date_layout, View.VISIBLE)
                // The date is rendered into a bitmap because a RemoteViews TextView cannot take an
                // arbitrary Typeface. This is how the chosen font, size and color reach the home
                // screen.
                val hijriMonthBitmap = WeatherWidgetRenderer.createLabelBitmap(
                    hijriDateSize,
                    hijriDateColor,
                    context,
                    fontTypeface,
                    text = dateText

                )
                views.setImageViewBitmap(R.id.weekDay_widget_date, hijriMonthBitmap)
                // The divider is hidden with GONE rather than INVISIBLE, so it also gives up its
                // space in the layout.
                views.setViewVisibility(
                    R.id.weekDay_widget_divider,
                    if (showDivider) View.VISIBLE else View.GONE
                )


             WidgetRenderer.setClickAction( context,  views, android.R.id.background , widgetStyle )

                // Update the widget
                manager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // Any exception above, such as a ClassCastException from getBoolean on a value
                // stored as another type, is only logged. updateAppWidget is skipped, so this id
                // keeps the content it last showed.
                Log.e("WeekDay", "Error: ${e.message}")

            }
        }
    }
}
