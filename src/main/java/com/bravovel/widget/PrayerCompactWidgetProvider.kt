/*
 * Draws a compact home-screen prayer widget as bitmaps inside RemoteViews: the current clock time,
 * the next prayer's time and icon, and an optional countdown to it. Every lifecycle entry point
 * leads to the companion's updateWidget. It reads all settings from the HomeWidgetPreferences file
 * under style-scoped keys and picks one of three background modes: a glass card, a gradient bitmap
 * or a tinted drawable. It then pushes the finished views to AppWidgetManager. Users not flagged
 * premium get only a trial-notice image and a locked click action. Any exception during a render
 * is logged, and that widget keeps its previous content.
 */
package com.bravovel.widget

import styling.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetRenderer
import app.widget.render.asFloatOrDefault
import app.widget.render.createPrayerCompactBitmap
import app.widget.render.createRoundedGradientBitmap
import app.widget.render.createTrialNoticeBitmap
import app.widget.render.findNextPrayerTime
import app.widget.render.formatArabicIndicDigits
import app.widget.render.formatTimeUntil
import app.widget.render.parseHexIntOrZero
import app.widget.render.to12HourTime
import app.widget.render.updatePrayerCompactWidgets
import java.util.Calendar
import java.util.Locale

/**
 * The lifecycle callbacks only route work to the companion's updateWidget, and the provider holds
 * no instance state of its own.
 */
class PrayerCompactWidgetProvider : AppWidgetProvider() {

    /**
     * Writes the provider name under "type_<id>" in the widget_types file for every id in one
     * batched edit, then renders each id; apply() updates the in-memory preferences at once and
     * writes to disk later.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val prefs = ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        for (id in ids) {
            edit.putString("type_$id", "PrayerCompactWidgetProvider")
        }
        edit.apply()
        for (id in ids) {
            updateWidget(id, mgr, ctx)
        }
    }

    /**
     * The width and height options read by updateWidget change on resize, so the widget is redrawn
     * at its new size.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
    }

    /**
     * Whichever value isBackgroundServiceEnabled returns, scheduleAllUpdates runs when the first
     * instance of this widget is placed.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    /**
     * super.onReceive already dispatches ACTION_APPWIDGET_UPDATE to onUpdate for the ids in the
     * intent, and updatePrayerCompactWidgets is then called as well, so both paths run for that
     * action.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            app.widget.render.updatePrayerCompactWidgets(ctx)
        }
    }

    companion object {
        const val zeroValue = 0

        /**
         * Scopes a setting to one style, so each style keeps its own colors and sizes; for
         * example, buildCompactKey("pc1", "bgColor") gives "prayerCompact_bgColor_pc1".
         */
        fun buildCompactKey(style: String, key: String) = "prayerCompact_${key}_$style"

        /**
         * Reads every setting fresh on each call, so any callback or refresh path can invoke it;
         * the whole body sits in one try, so a failure is logged under the "PrayerCompact" tag and
         * updateAppWidget is skipped.
         */
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val views = RemoteViews(context.packageName, R.layout.layout_prayercompactwidget)
                WidgetStyler.applyStyle(context, views)
                val HOME_WIDGET_PREFS = "HomeWidgetPreferences"
                
                // Check premium status dynamically
                var isPremiumUser = false
                // A failure while reading the flag leaves isPremiumUser false, so errors lead to
                // the trial notice rather than the full widget.
                try { 
                    val prefs = context.getSharedPreferences(HOME_WIDGET_PREFS, Context.MODE_PRIVATE)
                    isPremiumUser = prefs.getBoolean("isPremiumUser", false)
                } catch (_: Exception) {}
                
                // The locked path sizes the notice from the MIN width and height options (defaults
                // 250x100 dp), so 250 dp at density 3 gives a 750 px wide bitmap; it returns
                // early, so no style setting is read.
                if (!isPremiumUser) {
                    val options = manager.getAppWidgetOptions(appWidgetId)
                    val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
                    val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
                    val density = context.resources.displayMetrics.density
                    views.setViewVisibility(R.id.mainLayout, View.GONE)
                    views.setViewVisibility(R.id.trialNoticeLayout, View.VISIBLE)
                    views.setImageViewBitmap(R.id.trialNoticeLayout,
                        createTrialNoticeBitmap(context, (minWidth * density).toInt(), (minHeight * density).toInt()))
                    // The locked widget passes the fixed tag "prayer_compact_locked" to
                    // setClickAction, where the unlocked one passes writeStyle.
                    WidgetRenderer.setClickAction(context, views, android.R.id.background, "prayer_compact_locked")
                    manager.updateAppWidget(appWidgetId, views)
                    return
                }
                // This mirrors the locked path: the main content is shown and the notice is
                // hidden.
                views.setViewVisibility(R.id.mainLayout, View.VISIBLE)
                views.setViewVisibility(R.id.trialNoticeLayout, View.GONE)
                
                val density = context.resources.displayMetrics.density
                val options = manager.getAppWidgetOptions(appWidgetId)
                // These values come from the MAX width and height options (defaults 250x130 dp):
                // 300 dp at density 2.75 gives 825 px, and the floors of 100 and 50 px keep the
                // bitmaps from being zero-sized.
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130)
                val cardWidth  = (minWidth * density).toInt().coerceAtLeast(100)
                val cardHeight = (minHeight * density).toInt().coerceAtLeast(50)
                val prefs = context.getSharedPreferences(HOME_WIDGET_PREFS, Context.MODE_PRIVATE)
                // The chosen style (default "pc1") scopes every bk() key below, while
                // "global_use12h" and the "*_raw" prayer times are shared by all styles.
                val writeStyle = prefs.getString("prayerCompact_widgetStyle", "pc1") ?: "pc1"
                fun bk(key: String) = buildCompactKey(writeStyle, key)
                // Colors are stored as strings and converted by parseHexIntOrZero with an ARGB
                // fallback; numbers come from prefs.all through asFloatOrDefault rather than
                // getFloat, which throws ClassCastException when the stored value is not a Float.
                val bgIntColor = prefs.getString(bk("bgColor"), null).parseHexIntOrZero(0xFF0D0D1A.toInt())
                // bgOpacity defaults to 0.0, so when nothing is stored the non-glass path shows
                // the tinted drawable at image alpha 0, which is invisible.
                val bgOpacity = prefs.all[bk("bgAlpha")].asFloatOrDefault(0.0f)
                val gradEndColor = prefs.getString(bk("gradEndColor"), null).parseHexIntOrZero(0xFF1A1A2E.toInt())
                val showGradient = prefs.getBoolean(bk("showGradient"), true)
                val cornerRadius = prefs.all[bk("cornerRadius")].asFloatOrDefault(24f)
                
                val imageColor = prefs.getString(bk("imageColor"), null).parseHexIntOrZero(0xFFFFFFFF.toInt())
                val textColor = prefs.getString(bk("textColor"), null).parseHexIntOrZero(0xFFFFFFFF.toInt())
                val remainingColor = prefs.getString(bk("remainingColor"), null).parseHexIntOrZero(0xFF4FC3F7.toInt())
                // 🔥 قراءة الأحجام بشكل آمن
                val textSize = prefs.all[bk("textSize")].asFloatOrDefault(26f)
                val remainingSize = prefs.all[bk("remainingSize")].asFloatOrDefault(22f)
                val fontFamilyName = prefs.getString(bk("fontFamily"), "ayman19")

                val showRemaining = prefs.getBoolean(bk("showRemaining"), true)
                val use12h = prefs.getBoolean("global_use12h", true)
                val numberFormat = prefs.getString(bk("numberFormat"), "western") ?: "western"

                // If FontRegistry throws, the catch sets the bold system default again, so
                // typeface always ends up with a value.
                var typeface = Typeface.DEFAULT_BOLD
                try {
                    typeface = FontRegistry.getTypeface(context, fontFamilyName)
                } catch (e: Exception) {
                    typeface = Typeface.DEFAULT_BOLD
                }


                // Each missing prayer time becomes "--:--" and is passed unchanged to
                // findNextPrayerTime.
                val fajr = prefs.getString("fajr_raw", "--:--") ?: "--:--"
                val shurouq = prefs.getString("sunrise_raw", "--:--") ?: "--:--"
                val dhuhr = prefs.getString("dhuhr_raw", "--:--") ?: "--:--"
                val asr = prefs.getString("asr_raw", "--:--") ?: "--:--"
                val maghrib = prefs.getString("maghrib_raw", "--:--") ?: "--:--"
                val isha = prefs.getString("isha_raw", "--:--") ?: "--:--"

                // The returned index picks the "salah<index>" icon below, and prayerRaw feeds both
                // the shown next time and the countdown.
                val (prayerIndex, prayerName, prayerRaw) = findNextPrayerTime(fajr, shurouq, dhuhr, asr, maghrib, isha)

                val calendar = Calendar.getInstance()
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 and selects the "days<n>" icon.
                val dayIndex = calendar.get(Calendar.DAY_OF_WEEK)
                val hours = calendar.get(Calendar.HOUR_OF_DAY); val minutes = calendar.get(Calendar.MINUTE)
                val currentTimeStr = if (use12h) {
                    var h = hours
                    // The 12-hour form has no AM/PM: 0 becomes 12, 13 becomes 1 and 12 stays 12,
                    // so 21:05 shows "09:05"; Locale.US keeps the digits Western before any arabic
                    // conversion.
                    if (h == 0) h = 12 else if (h > 12) h -= 12
                    String.format(Locale.US, "%02d:%02d", h, minutes)
                } else String.format(Locale.US, "%02d:%02d", hours, minutes)
                val displayTime = if (numberFormat == "arabic") currentTimeStr.formatArabicIndicDigits() else currentTimeStr
                // The next time goes through the same 12-hour step and digit step as the clock,
                // and the countdown gets numberFormat directly.
                val nextTime = if (use12h) prayerRaw.to12HourTime() else prayerRaw
                val displayNext = if (numberFormat == "arabic") nextTime.formatArabicIndicDigits() else nextTime
                val remainingTime = prayerRaw.formatTimeUntil(numberFormat)

                // A per-style enableGlass value overrides the app-wide default from
                // WidgetUtils.isGlassEnabled.
                val isGlassEnabled = prefs.getBoolean(bk("enableGlass"), WidgetUtils.isGlassEnabled(context))
                if (isGlassEnabled) {
                    val enableGlow     = prefs.getBoolean(bk("glassEnableGlow"),    true)
                    val enableReflect  = prefs.getBoolean(bk("glassEnableReflection"), true)
                    val enableBlur     = prefs.getBoolean(bk("glassEnableBlur"),    true)
                    val glowInt        = prefs.all[bk("glassGlowIntensity")].asFloatOrDefault(0.4f)
                    val reflectInt     = prefs.all[bk("glassReflectionIntensity")].asFloatOrDefault(0.4f)
                    val blurLevel      = prefs.all[bk("glassBlurIntensity")].asFloatOrDefault(0.4f)
                    val borderTypeRaw  = prefs.getString(bk("glassBorderType"), GlassBorderType.CENTER.name) ?: GlassBorderType.CENTER.name
                    // valueOf throws on an unknown name, and the catch turns a bad stored value
                    // into CENTER.
                    val borderType     = try { GlassBorderType.valueOf(borderTypeRaw) } catch (_: Exception) { GlassBorderType.CENTER }
                    val borderOffset   = prefs.all[bk("glassBorderOffset")].asFloatOrDefault(0.5f)
                    val borderWidth    = prefs.all[bk("glassMaxStrokeWidth")].asFloatOrDefault(1.2f)
                    val topRThick      = prefs.all[bk("glassTopRightThickness")].asFloatOrDefault(0.8f)
                    val topLThick      = prefs.all[bk("glassTopLeftThickness")].asFloatOrDefault(0.0f)
                    val botRThick      = prefs.all[bk("glassBottomRightThickness")].asFloatOrDefault(0.0f)
                    val botLThick      = prefs.all[bk("glassBottomLeftThickness")].asFloatOrDefault(0.8f)
                    // topRightAlpha 110 and bottomLeftAlpha 5 are fixed here and are not read from
                    // preferences.
                    val glassBitmap = CommonUtils.createCardBitmap(
                        width           = cardWidth,
                        height          = cardHeight,
                        density         = density,
                        config          = GlassConfig(
                            cornerRadiusDp         = cornerRadius,
                            topRightAlpha          = 110,
                            bottomLeftAlpha        = 5,
                            enableGlow             = enableGlow,
                            enableReflection       = enableReflect,
                            enableBlur             = enableBlur,
                            glowIntensity          = glowInt,
                            reflectionIntensity    = reflectInt,
                            blurIntensity          = blurLevel,
                            borderType             = borderType,
                            borderOffsetDp         = borderOffset,
                            maxStrokeWidthDp       = borderWidth,
                            topRightThickness      = topRThick,
                            topLeftThickness       = topLThick,
                            bottomRightThickness   = botRThick,
                            bottomLeftThickness    = botLThick,
                        )
                    )
                    // The glass bitmap carries its own colors, so any tint left on bgImage is
                    // cleared and full alpha is set.
                    views.setImageViewBitmap(R.id.bgImage, glassBitmap)
                    views.setInt(R.id.bgImage, "setColorFilter", android.graphics.Color.TRANSPARENT)
                    views.setInt(R.id.bgImage, "setImageAlpha", 255)
                } else {
                    // Radius picks the nearest prebuilt drawable: 24 gives widget_background_20,
                    // 60 gives widget_background_50, and anything above 75 gives
                    // widget_background.
                    val bgRes = when { cornerRadius <= 10f -> R.drawable.widget_background_10; cornerRadius <= 25f -> R.drawable.widget_background_20; cornerRadius <= 45f -> R.drawable.widget_background_30; cornerRadius <= 75f -> R.drawable.widget_background_50; else -> R.drawable.widget_background }
                    // setClipToOutline is only called through RemoteViews on API 31 (S) and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setBoolean(R.id.bgImage, "setClipToOutline", true)
                    // Opacity is baked into the gradient bitmap, so the image itself stays at
                    // alpha 255 and no tint is applied.
                    if (showGradient && bgOpacity > 0.01f) {
                        views.setInt(R.id.bgImage, "setColorFilter", android.graphics.Color.TRANSPARENT)
                        views.setInt(R.id.bgImage, "setImageAlpha", 255)
                        val gradBitmap = createRoundedGradientBitmap(bgIntColor, gradEndColor, bgOpacity, cornerRadius, cardWidth, cardHeight, density)
                        views.setImageViewBitmap(R.id.bgImage, gradBitmap)
                    } else {
                        // Otherwise the drawable is tinted with bgIntColor and faded by image
                        // alpha: an opacity of 0.5 gives (0.5 * 255).toInt() = 127.
                        views.setImageViewResource(R.id.bgImage, bgRes)
                        views.setInt(R.id.bgImage, "setColorFilter", bgIntColor)
                        views.setInt(R.id.bgImage, "setImageAlpha", (bgOpacity * 255).toInt())
                    }
                }
                // getIdentifier returns 0 when no drawable has that name, and in that case days2
                // is used.
                val dayName = "days$dayIndex"; var dayResId = context.resources.getIdentifier(dayName, "drawable", context.packageName); if (dayResId == 0) dayResId = R.drawable.days2
                views.setImageViewResource(R.id.dayIcon, dayResId)
                views.setInt(R.id.dayIcon, "setColorFilter", imageColor)
                views.setImageViewBitmap(R.id.timeBitmap, createPrayerCompactBitmap(textSize, textColor, context, typeface, displayTime))
                // A missing "salah<index>" drawable falls back to salah3.
                val prayerImageName = "salah$prayerIndex"; var prayerResId = context.resources.getIdentifier(prayerImageName, "drawable", context.packageName); if (prayerResId == 0) prayerResId = R.drawable.salah3
                views.setImageViewResource(R.id.nextPrayerIcon, prayerResId)
                views.setInt(R.id.nextPrayerIcon, "setColorFilter", imageColor)
                views.setImageViewBitmap(R.id.nextPrayerBitmap, createPrayerCompactBitmap(textSize, textColor, context, typeface, displayNext))
                // GONE removes the countdown from layout, so it takes no space when hidden.
                if (showRemaining) {
                    views.setViewVisibility(R.id.remainingBitmap, View.VISIBLE)
                    views.setImageViewBitmap(R.id.remainingBitmap, createPrayerCompactBitmap(remainingSize, remainingColor, context, typeface, remainingTime))
                } else {
                    views.setViewVisibility(R.id.remainingBitmap, View.GONE)
                }
                WidgetRenderer.setClickAction(context, views, android.R.id.background, writeStyle)
                manager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) { WidgetHelpers.logError("❌ Error: ", e.message, "PrayerCompact") }
        }
    }
}
