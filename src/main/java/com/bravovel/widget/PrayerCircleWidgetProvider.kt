/*
 * Renders a prayer circle widget from several layered RemoteViews images: a background, a progress
 * ring, a time image, a tinted prayer icon and a remaining-time image. Lifecycle callbacks lead to
 * the companion's updateWidget for one id, or to the render package's updatePrayerCircleWidgets
 * for all ids. updateWidget reads per-style settings through styleKey from HomeWidgetPreferences
 * and gets time, progress, icon name and remaining text from buildPrayerDisplay. It sizes
 * everything from the widget's minimum dimensions. The background comes from one of two paths: a
 * generated glass bitmap, or a tinted drawable whose corner radius is picked from a bucket.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import app.style.WidgetStyler
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.PrayerSlot
import app.widget.render.buildPrayerDisplay
import app.widget.render.coerceFloat
import app.widget.render.createPrayerCircleBitmap
import app.widget.render.drawProgressRing
import app.widget.render.loadTintedIcon
import app.widget.render.parseHexIntLenient
import app.widget.render.setClickAction
import app.widget.render.updatePrayerCircleWidgets

class PrayerCircleWidgetProvider : AppWidgetProvider() {

    /**
     * Ring and text bitmaps are sized from the widget options, so a resize has to redraw.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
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

    override fun onReceive(ctx: Context, intent: Intent) {
        // As with any AppWidgetProvider, super routes ACTION_APPWIDGET_UPDATE to onUpdate, so that
        // action also reaches the full redraw below.
        super.onReceive(ctx, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> {
                // This unqualified call resolves to the companion member, whose members take
                // priority over imports; that member forwards to the render package function of
                // the same name.
                updatePrayerCircleWidgets(ctx)
            }
        }
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Records "type_<id>" with this provider's class name in widget_types before any drawing,
        // overwriting earlier entries.
        ids.forEach { id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", "PrayerCircleWidgetProvider").apply()
        }
        ids.forEach { updateWidget(it, mgr, ctx) }
    }

    /**
     * prayers holds six PrayerSlot entries in fixed order from fajr to isha. Each one's second
     * value is the shared "_raw" time key.
     */
    companion object {

        // Shared prayer slots
        val prayers: List<PrayerSlot> = listOf(
            PrayerSlot("fajr", "fajr_raw", "salah1"),
            PrayerSlot("sunrise", "sunrise_raw", "salah2"),
            PrayerSlot("dhuhr", "dhuhr_raw", "salah3"),
            PrayerSlot("asr", "asr_raw", "salah4"),
            PrayerSlot("maghrib", "maghrib_raw", "salah5"),
            PrayerSlot("isha", "isha_raw", "salah6")
        )

        // Update Single Widget
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val prefs =
                    context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // Every later setting is looked up through styleKey with this style, which
                // defaults to "pc1".
                val currentStyle = prefs.getString("prayerCircle_widgetStyle", "pc1") ?: "pc1"

                val views = RemoteViews(context.packageName, R.layout.prayer_circle_widget)

                // Apply shared style
                WidgetStyler.applyStyle(context, views)

                // Colour settings fall back to their built-in defaults when absent. For example,
                // styleKey("pc1", "ringColor") reads "prayerCircle_ringColor_pc1".
                val ringColor = parseHexIntLenient(
                    0xFFFFFFFF.toInt(),
                    prefs.getString(styleKey(currentStyle, "ringColor"), null)
                )
                val ringBgColor = parseHexIntLenient(
                    0x4DFFFFFF.toInt(),
                    prefs.getString(styleKey(currentStyle, "ringBgColor"), null)
                )
                val bgColor = parseHexIntLenient(
                    0xFF1A1A2E.toInt(),
                    prefs.getString(styleKey(currentStyle, "bgColor"), null)
                )
                // bgAlpha is read raw through coerceFloat because the stored number type can vary;
                // its default of 0 makes the plain background invisible.
                val bgAlpha = coerceFloat(prefs.all[styleKey(currentStyle, "bgAlpha")], 0f)
                val prayerTextColor = parseHexIntLenient(
                    0xFFFFFFFF.toInt(),
                    prefs.getString(styleKey(currentStyle, "timeColor"), null)
                )
                val remainingTextColor = parseHexIntLenient(
                    0xCCFFFFFF.toInt(),
                    prefs.getString(styleKey(currentStyle, "remainingColor"), null)
                )
                val prayerNameColor = parseHexIntLenient(
                    0xFFFFFFFF.toInt(),
                    prefs.getString(styleKey(currentStyle, "prayerNameColor"), null)
                )
                // Text sizes, ring stroke and corner radius are all stored in dp-like units and
                // converted or bucketed further down.
                val timeTextSize = coerceFloat(prefs.all[styleKey(currentStyle, "timeSize")], 16f)
                val remainingTextSize =
                    coerceFloat(prefs.all[styleKey(currentStyle, "remainingSize")], 12f)
                val ringStrokeDp =
                    coerceFloat(prefs.all[styleKey(currentStyle, "ringStroke")], 15f)
                val cornerRadiusDp =
                    coerceFloat(prefs.all[styleKey(currentStyle, "cornerRadius")], 30f)

                val timeFontFamily =
                    prefs.getString(styleKey(currentStyle, "timeFontFamily"), "custom14")
                val remainingFontFamily =
                    prefs.getString(styleKey(currentStyle, "remainingFontFamily"), "custom14")
                // A font key stored as an empty or blank string falls back to the platform bold or
                // regular typeface. A missing key instead uses "custom14" through FontRegistry.
                val timeTypeface =
                    if (timeFontFamily.isNullOrBlank()) Typeface.DEFAULT_BOLD else FontRegistry.getTypeface(
                        context,
                        timeFontFamily
                    )
                val remainingTypeface =
                    if (remainingFontFamily.isNullOrBlank()) Typeface.DEFAULT else FontRegistry.getTypeface(
                        context,
                        remainingFontFamily
                    )

                val use12h = prefs.getBoolean("global_use12h", true)
                // The per-style glass flag overrides the global WidgetUtils setting, which only
                // supplies the default.
                val glassEnabled = prefs.getBoolean(
                    styleKey(currentStyle, "enableGlass"),
                    WidgetUtils.isGlassEnabled(context)
                )

                // Determine Next Prayer
                val info = buildPrayerDisplay(context, use12h)

                // Draw Logic
                val options = manager.getAppWidgetOptions(appWidgetId)
                // Only the minimum dimensions are read, defaulting to 110 dp each when the option
                // is missing.
                val minWDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
                val minHDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
                val density = context.resources.displayMetrics.density
                var widthPx = (minWDp * density).toInt()
                // The padding is 8 dp on each side. At density 3 this is 48 px, so a 110 dp widget
                // gives 330 px, clamped to 330, minus 48 = 282 px for the ring, icon and text.
                val totalPadding = (2 * (8 * density)).toInt()
                // The clamp happens before padding is subtracted. At density 3, a 20 dp widget
                // gives 60 px, clamped to 80, so innerWidth is 32 px; a 300 dp widget gives 900
                // px, clamped to 800, so innerWidth is 752 px.
                val innerWidth = widthPx.coerceIn(80, 800) - totalPadding
                var heightPx = (minHDp * density).toInt()
                val innerHeight = heightPx.coerceIn(80, 800) - totalPadding
                // At the default 15 dp and density 3, the ring stroke is 45 px.
                val strokePx = ringStrokeDp * density

                // The background bitmap uses the unclamped size, but never below 100px
                if (widthPx < 100) widthPx = 100
                // The inner sizes were taken before this floor, so raising the size to 100 px
                // changes only the background bitmap.
                if (heightPx < 100) heightPx = 100

                // The glass path draws a full background bitmap. The other path tints a stock
                // drawable and sets its alpha.
                if (glassEnabled) {
                    val enableGlow =
                        prefs.getBoolean(styleKey(currentStyle, "glassEnableGlow"), true)
                    val enableReflection =
                        prefs.getBoolean(styleKey(currentStyle, "glassEnableReflection"), true)
                    val enableBlur =
                        prefs.getBoolean(styleKey(currentStyle, "glassEnableBlur"), true)
                    val glowIntensity =
                        coerceFloat(prefs.all[styleKey(currentStyle, "glassGlowIntensity")], 0.4f)
                    val reflectionIntensity = coerceFloat(
                        prefs.all[styleKey(currentStyle, "glassReflectionIntensity")],
                        0.4f
                    )
                    val blurIntensity =
                        coerceFloat(prefs.all[styleKey(currentStyle, "glassBlurIntensity")], 0.4f)
                    // The stored name must match a GlassBorderType constant exactly. An unknown or
                    // differently cased name makes valueOf throw, and CENTER is used instead.
                    val borderTypeName = try {
                        val nameStr = prefs.getString(
                            styleKey(currentStyle, "glassBorderType"),
                            "CENTER"
                        ) ?: "CENTER"
                        GlassBorderType.valueOf(nameStr)
                    } catch (e: Exception) {
                        GlassBorderType.CENTER
                    }

                    val borderOffset = coerceFloat(
                        prefs.all[styleKey(currentStyle, "glassBorderOffset")],
                        0.5f
                    )
                    val maxStrokeWidth =
                        coerceFloat(prefs.all[styleKey(currentStyle, "glassMaxStrokeWidth")], 1.2f)

                    // The corner thickness defaults are diagonal: top-right and bottom-left get
                    // 0.8, and the other two get 0.
                    val topRight = coerceFloat(
                        prefs.all[styleKey(currentStyle, "glassTopRightThickness")],
                        0.8f
                    )
                    val topLeft =
                        coerceFloat(prefs.all[styleKey(currentStyle, "glassTopLeftThickness")], 0f)
                    val bottomRight =
                        coerceFloat(
                            prefs.all[styleKey(
                                currentStyle,
                                "glassBottomRightThickness"
                            )],
                            0f
                        )
                    val bottomLeft =
                        coerceFloat(
                            prefs.all[styleKey(
                                currentStyle,
                                "glassBottomLeftThickness"
                            )],
                            0.8f
                        )

                    // The corner alphas 110 and 5 are fixed here and do not come from preferences.
                    val bg = CommonUtils.createCardBitmap(
                        widthPx, heightPx, density, GlassConfig(
                            cornerRadiusDp = cornerRadiusDp,
                            topRightAlpha = 110,
                            bottomLeftAlpha = 5,
                            enableGlow = enableGlow,
                            enableReflection = enableReflection,
                            enableBlur = enableBlur,
                            glowIntensity = glowIntensity,
                            reflectionIntensity = reflectionIntensity,
                            blurIntensity = blurIntensity,
                            borderType = borderTypeName,
                            borderOffsetDp = borderOffset,
                            maxStrokeWidthDp = maxStrokeWidth,
                            topRightThickness = topRight,
                            topLeftThickness = topLeft,
                            bottomRightThickness = bottomRight,
                            bottomLeftThickness = bottomLeft
                        )
                    )
                    views.setImageViewBitmap(R.id.widget_background, bg)
                } else {
                    // The bucket bounds are inclusive. For example, 10 gives none, 30 gives
                    // default, 75 gives large and 80 gives full.
                    val radiusRes = when {
                        cornerRadiusDp <= 10f -> R.drawable.bg_widget_radius_none
                        cornerRadiusDp <= 25f -> R.drawable.bg_widget_radius_small
                        cornerRadiusDp <= 45f -> R.drawable.bg_widget_radius_default
                        cornerRadiusDp <= 75f -> R.drawable.bg_widget_radius_large
                        else -> R.drawable.bg_widget_radius_full
                    }
                    // Clipping to the outline is only requested on Android 12 (API 31) and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        views.setBoolean(R.id.widget_background, "setClipToOutline", true)
                    }
                    views.setImageViewResource(R.id.widget_background, radiusRes)
                    // The stock drawable is recoloured with bgColor through a colour filter.
                    views.setInt(R.id.widget_background, "setColorFilter", bgColor)
                    // With bgAlpha 0.6 the image alpha is 153; with the default 0 the background
                    // disappears.
                    views.setInt(
                        R.id.widget_background,
                        "setImageAlpha",
                        (255 * bgAlpha).toInt()
                    )
                }

                // The ring is drawn at the padded inner size, with info.progress as its fill
                // fraction.
                val ringBitmap = drawProgressRing(
                    innerWidth,
                    innerHeight,
                    info.progress,
                    ringColor,
                    ringBgColor,
                    strokePx
                )
                views.setImageViewBitmap(R.id.prayer_ring, ringBitmap)

                val prayerTimeBitmap = createPrayerCircleBitmap(
                    timeTextSize,
                    prayerTextColor,
                    context,
                    timeTypeface,
                    info.time
                )
                views.setImageViewBitmap(R.id.widget_prayer_time, prayerTimeBitmap)

                // The icon is loaded by the drawable name from buildPrayerDisplay, scaled to the
                // inner area and tinted with the prayer name colour.
                val iconDraw =
                    loadTintedIcon(
                        context,
                        info.drawableName,
                        innerWidth,
                        innerHeight,
                        prayerNameColor
                    )
                // When no icon is produced, the ImageView keeps whatever the layout itself
                // defines, because this RemoteViews is new.
                if (iconDraw != null) views.setImageViewBitmap(R.id.widget_prayer_icon, iconDraw)

                val remainingTextBitmap = createPrayerCircleBitmap(
                    remainingTextSize,
                    remainingTextColor,
                    context,
                    remainingTypeface,
                    info.remainingText
                )
                views.setImageViewBitmap(R.id.widget_remaining, remainingTextBitmap)

                // The click handler is bound to the view with id android.R.id.background and
                // receives the style name.
                setClickAction(context, views, android.R.id.background, currentStyle)
                // This is skipped if anything above throws, so a failed render leaves the widget's
                // previous content in place.
                manager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // Unlike the message-only log, passing e here also records the stack trace.
                Log.e("PrayerCircle", "❌ Error: ${e.message}", e)
            }
        }

        /**
         * Builds keys as "prayerCircle_<key>_<style>", for example "prayerCircle_timeSize_pc1".
         */
        fun styleKey(style: String, key: String): String = "prayerCircle_${key}_$style"

        /** Redraws every placed circle widget. */
        @JvmStatic
        fun updatePrayerCircleWidgets(context: Context) = app.widget.render.updatePrayerCircleWidgets(context)
    }
}
