/*
 * Draws a home-screen widget that shows the day's six prayer times, the next prayer's time, a
 * day-progress bar and the remaining-time text, or a locked upgrade banner when the user is not
 * premium. Every lifecycle callback funnels into the static updateWidget, which reads settings and
 * the raw times from the "HomeWidgetPreferences" store, renders nearly all text as bitmaps through
 * WidgetBitmaps, and pushes one RemoteViews per widget id. Most visual settings are scoped by the
 * selected style name, so each style keeps its own colours, sizes and glass options.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import styling.WidgetStyler
import java.util.Calendar
import java.util.Locale

class PrayerFullWidgetProvider : AppWidgetProvider() {

    /**
     * Records each id's provider type in the "widget_types" store before rendering, so the tag is
     * in place even if rendering later fails.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // سجل نوع الودجت
        for (appWidgetId in ids) {
            // Keys have the form "type_<id>", for example "type_42"; apply() writes asynchronously
            // and does not block the update.
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$appWidgetId", "PrayerFullWidgetProvider").apply()
        }
        
        ids.forEach { appWidgetId ->
            updateWidget(appWidgetId, mgr, ctx)
        }
    }

    /**
     * super.onReceive already routes an update broadcast carrying widget ids to onUpdate; the
     * extra WidgetBitmaps.updateFullWidget call then runs on top of that for the same action.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            WidgetBitmaps.updateFullWidget(ctx)
        }
    }

    /**
     * Re-renders on resize so the background, banner and progress bitmaps are rebuilt from the
     * widget's new size options.
     */
    override fun onAppWidgetOptionsChanged(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetId: Int,
        opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
    }

    /**
     * Runs when the first instance of this provider is added, and schedules the periodic updates
     * through WidgetHelper.
     */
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
        /**
         * Builds a fresh RemoteViews for one widget and pushes it with updateAppWidget. All of the
         * work sits inside one try, so any exception is only logged and the widget keeps whatever
         * it showed before.
         */
        @JvmStatic
        fun updateWidget(
            appWidgetId: Int,
            appWidgetManager: AppWidgetManager,
            context: Context
        ) {
            try {
                // تحميل التخطيط
                val views = RemoteViews(context.packageName, R.layout.widget_prayer_full)
                WidgetStyler.applyStyle(context, views)
                // Any failure reading the flag counts as not premium, which leads to the locked
                // banner.
                val isPaid = try { context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).getBoolean("isPremiumUser", false) } catch (e: Exception) { false }

                if (!isPaid) {
                    // Locked path: sizes the banner from the minimum width and height options,
                    // falling back to 250x100 dp; at density 2.75 that gives 687x275 px.
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    val minWidthDp = options.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
                    val minHeightDp = options.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
                    val density = context.resources.displayMetrics.density

                    val wPx = (minWidthDp * density).toInt()
                    val hPx = (minHeightDp * density).toInt()

                    // استخدام IDs من الأعلى (Top-level views)
                    views.setViewVisibility(R.id.layoutPrayerFullWidget, android.view.View.GONE)
                    views.setViewVisibility(R.id.ivProLock, android.view.View.VISIBLE)
                    views.setImageViewBitmap(R.id.ivProLock, WidgetBitmaps.createUpgradeBannerAsset(context, wPx, hPx))

                    // The locked banner gets the fixed action tag "prayer_full_locked"; the
                    // unlocked path passes the style name instead.
                    WidgetRenderer.setClickAction(context, views, android.R.id.background, "prayer_full_locked")

                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    // Returns before any prayer data is read, so a locked widget never touches the
                    // times or style settings.
                    return
                }
                views.setViewVisibility(R.id.layoutPrayerFullWidget, android.view.View.VISIBLE)
                views.setViewVisibility(R.id.ivProLock, android.view.View.GONE)

                // --- حساب الأبعاد الحقيقية للخلفية والألواح البصرية ---
                val density = context.resources.displayMetrics.density
                // Unlocked path: the card is sized from the maximum width and height options, with
                // defaults of 280x160 dp.
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                
                val minWidthDp = options.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 280)
                val minHeightDp = options.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160)
                
                val rawPrayerFullWidth = (minWidthDp * density).toInt()
                // Pixel sizes are clamped to at least 150x80; for example, 90 dp at density 1.5 is
                // 135 px, which becomes 150.
                val prayerFullWidth = if (rawPrayerFullWidth < 150) 150 else rawPrayerFullWidth
                
                val rawPrayerFullHeight = (minHeightDp * density).toInt()
                val prayerFullHeight = if (rawPrayerFullHeight < 80) 80 else rawPrayerFullHeight
                // -----------------------------------------------------

                // الحصول على إعدادات العرض
                val widgetPrefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val style = widgetPrefs.getString("prayerFull_widgetStyle", "pf1") ?: "pf1"
                // Builds a style-scoped key, e.g. "cornerRadius" with style "pf1" becomes
                // "prayerFull_cornerRadius_pf1".
                fun pk(key: String) = "prayerFull_${key}_$style"

                // Numeric settings are read through the raw all map, so the stored value goes to
                // coerceToFloat whatever its stored type, with the given default as fallback.
                val cornerRadius = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("cornerRadius")], 24f)
                val enableGradient = widgetPrefs.getBoolean(pk("showGradient"), true)
                // parseHexOrDefault takes the default colour first and the stored string, which
                // may be null, second.
                val bgColor = WidgetBitmaps.parseHexOrDefault(0xFF0D0D1A.toInt(), widgetPrefs.getString(pk("bgColor"), null))
                val bgOpacity = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("bgAlpha")], 0f)
                val progressEndColor = WidgetBitmaps.parseHexOrDefault(0xFF1A1A2E.toInt(), widgetPrefs.getString(pk("gradEndColor"), null))

                val prayerFont = widgetPrefs.getString(pk("prayerFontFamily"), "ayman19")
                val prayerTypeface = try { FontRegistry.getTypeface(context, prayerFont) } catch (e: Exception) { Typeface.DEFAULT_BOLD }
                val prayerIconColor = WidgetBitmaps.parseHexOrDefault(0xFFFFFFFF.toInt(), widgetPrefs.getString(pk("imageColor"), null))
                val currentPrayerColor = WidgetBitmaps.parseHexOrDefault(0xFFFFFFFF.toInt(), widgetPrefs.getString(pk("textColor"), null))

                val nextPrayerColor = WidgetBitmaps.parseHexOrDefault(0xFFFFFFFF.toInt(), widgetPrefs.getString(pk("nextPrayerColor"), null))
                val textColor = WidgetBitmaps.parseHexOrDefault(0xFFFFFFFF.toInt(), widgetPrefs.getString(pk("remainingColor"), null))
                val progressTrackColor = WidgetBitmaps.parseHexOrDefault(0x33FFFFFF, widgetPrefs.getString(pk("progressBgColor"), null))
                val currentTimePrayerSize = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("headerTextSize")], 25f)
                val nextPrayerSize = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("prayerNameSize")], 13f)
                val currentPrayerSize = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("prayerTimeSize")], 13f)
                val remainingTimeSize = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("remainingSize")], 12f)
                val progressBarHeight = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("progressHeight")], 6f)

                val timeFont = widgetPrefs.getString(pk("fontFamily"), "ayman19")
                // The 12-hour switch is a global key shared across styles, not a style-scoped one.
                val prayerTime12Hour = widgetPrefs.getBoolean("global_use12h", true)

                val storedNumberStyle = widgetPrefs.getString(pk("numberFormat"), "western")
                val numberFormat = storedNumberStyle ?: "western"

                val typeface = try { FontRegistry.getTypeface(context, timeFont) } catch (e: Exception) { Typeface.DEFAULT_BOLD }

                // Each raw time falls back to "--:--" when the key is missing or holds null.
                val fajr = widgetPrefs.getString("fajr_raw", "--:--") ?: "--:--"
                val sunrise = widgetPrefs.getString("sunrise_raw", "--:--") ?: "--:--"
                val dhuhr = widgetPrefs.getString("dhuhr_raw", "--:--") ?: "--:--"
                val asr = widgetPrefs.getString("asr_raw", "--:--") ?: "--:--"
                val maghrib = widgetPrefs.getString("maghrib_raw", "--:--") ?: "--:--"
                val isha = widgetPrefs.getString("isha_raw", "--:--") ?: "--:--"

                // Only the index and time from this triple are used below; the index picks both
                // the prayer icon and the highlighted row.
                val (nextPrayerIndex, nextPrayerName, nextPrayerTime) = WidgetBitmaps.findNextPrayerTime(fajr, sunrise, dhuhr, asr, maghrib, isha)

                val calendar = Calendar.getInstance()
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, giving icon names "days1" through
                // "days7".
                val todayDayIndex = calendar.get(Calendar.DAY_OF_WEEK) // 1=Sunday, 5=Thursday
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

                var currentTimeText = if (prayerTime12Hour) {
                    // Maps 0 to 12 and 13–23 down by 12, so 15:07 becomes "03:07" and 00:30
                    // becomes "12:30", with no AM/PM marker added.
                    val h12 = if (currentHour == 0) 12 else if (currentHour > 12) currentHour - 12 else currentHour
                    // Locale.US keeps the digits ASCII, so toArabicDigits below always starts from
                    // Western digits.
                    String.format(Locale.US, "%02d:%02d", h12, currentMinute)
                } else {
                    String.format(Locale.US, "%02d:%02d", currentHour, currentMinute)
                }
                if (numberFormat == "arabic") currentTimeText = WidgetBitmaps.toArabicDigits(currentTimeText)

                var nextPrayerTimeText = if (prayerTime12Hour) WidgetBitmaps.toAmPmTime(nextPrayerTime) else nextPrayerTime
                if (numberFormat == "arabic") nextPrayerTimeText = WidgetBitmaps.toArabicDigits(nextPrayerTimeText)

                val remainingTimeText = WidgetBitmaps.getRemainingTimeText(nextPrayerTime, numberFormat)
                val dayProgress = WidgetBitmaps.computePrayerDayProgress(fajr, sunrise, dhuhr, asr, maghrib, isha)

                // The style-scoped glass setting wins; WidgetUtils.isGlassEnabled is consulted
                // only as the default when that key is absent.
                val isGlassEnabled = widgetPrefs.getBoolean(pk("enableGlass"), WidgetUtils.isGlassEnabled(context))

                if (isGlassEnabled) {
                    // Builds glass card options from style settings; an unknown or null border
                    // type name makes valueOf throw, which falls back to CENTER.
                    val config = GlassConfig(
                        cornerRadiusDp = cornerRadius,
                        topRightAlpha = 110,
                        bottomLeftAlpha = 5,
                        enableGlow = widgetPrefs.getBoolean(pk("glassEnableGlow"), true),
                        enableReflection = widgetPrefs.getBoolean(pk("glassEnableReflection"), true),
                        enableBlur = widgetPrefs.getBoolean(pk("glassEnableBlur"), true),
                        glowIntensity = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("glassGlowIntensity")], 0.4f),
                        reflectionIntensity = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("glassReflectionIntensity")], 0.4f),
                        blurIntensity = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("glassBlurIntensity")], 0.4f),
                        borderType = try { GlassBorderType.valueOf(widgetPrefs.getString(pk("glassBorderType"), "CENTER") ?: "CENTER") } catch (e: Exception) { GlassBorderType.CENTER },
                        borderOffsetDp = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("glassBorderOffset")], 0.5f),
                        maxStrokeWidthDp = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("glassMaxStrokeWidth")], 1.2f),
                        topRightThickness = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("glassTopRightThickness")], 0.8f),
                        topLeftThickness = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("glassTopLeftThickness")], 0f),
                        bottomRightThickness = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("glassBottomRightThickness")], 0f),
                        bottomLeftThickness = WidgetBitmaps.coerceToFloat(widgetPrefs.all[pk("glassBottomLeftThickness")], 0.8f)
                    )
                    // استخدام prayerFullWidth و prayerFullHeight هنا
                    views.setImageViewBitmap(R.id.ivPrayerFullBackground, CommonUtils.createCardBitmap(prayerFullWidth, prayerFullHeight, density, config))
                    // Resets the colour filter and alpha that the plain branch sets, so values
                    // left from an earlier update neither tint nor fade the glass bitmap.
                    views.setInt(R.id.ivPrayerFullBackground, "setColorFilter", 0)
                    views.setInt(R.id.ivPrayerFullBackground, "setImageAlpha", 255)
                } else {
                    // Picks a background drawable by radius bucket: 24 maps to
                    // widget_bg_rounded_16, 30 to widget_bg_rounded_24, and anything above 75 to
                    // widget_bg_rounded.
                    val bgRes = when {
                        cornerRadius <= 10f -> R.drawable.widget_bg_rounded_8
                        cornerRadius <= 25f -> R.drawable.widget_bg_rounded_16
                        cornerRadius <= 45f -> R.drawable.widget_bg_rounded_24
                        cornerRadius <= 75f -> R.drawable.widget_bg_rounded_32
                        else -> R.drawable.widget_bg_rounded
                    }
                    // setClipToOutline is invoked only on API 31 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        views.setBoolean(R.id.ivPrayerFullBackground, "setClipToOutline", true)
                    }
                    // The gradient bitmap is used only when gradients are on and the opacity is
                    // above 0.01; with the default bgAlpha of 0 the plain drawable path is taken
                    // instead.
                    if (enableGradient && bgOpacity > 0.01f) {
                        views.setInt(R.id.ivPrayerFullBackground, "setColorFilter", 0)
                        views.setInt(R.id.ivPrayerFullBackground, "setImageAlpha", 255)
                        views.setImageViewBitmap(R.id.ivPrayerFullBackground, WidgetBitmaps.createGradientBitmap(bgColor, progressEndColor, bgOpacity, cornerRadius, prayerFullWidth, prayerFullHeight, density))
                    } else {
                        views.setImageViewResource(R.id.ivPrayerFullBackground, bgRes)
                        views.setInt(R.id.ivPrayerFullBackground, "setColorFilter", bgColor)
                        // Opacity is scaled to 0–255, so 0.5 becomes an alpha of 127, and the
                        // default of 0 makes the drawable fully transparent.
                        views.setInt(R.id.ivPrayerFullBackground, "setImageAlpha", (bgOpacity * 255).toInt())
                    }
                }

                // تحديث أيقونة اليوم الحالي
                val todayIconName = "days$todayDayIndex"
                // getIdentifier returns 0 when no drawable has that name, so a missing day icon
                // falls back to the generic days drawable.
                var todayIconRes = context.resources.getIdentifier(todayIconName, "drawable", context.packageName)
                if (todayIconRes == 0) todayIconRes = R.drawable.days
                views.setImageViewResource(R.id.ivCurrentDay, todayIconRes)
                views.setInt(R.id.ivCurrentDay, "setColorFilter", prayerIconColor)

                // تحديث وقت الصلاة القادمة
                views.setImageViewBitmap(R.id.ivCurrentPrayerName, WidgetBitmaps.createTextBitmap(currentTimePrayerSize, nextPrayerColor, context, typeface, nextPrayerTimeText))

                // تحديث أيقونة الصلاة الحالية
                val currentPrayerIconName = "salah$nextPrayerIndex"
                // Same lookup for "salah<index>", with the plain salah drawable as the fallback.
                var currentPrayerIconRes = context.resources.getIdentifier(currentPrayerIconName, "drawable", context.packageName)
                if (currentPrayerIconRes == 0) currentPrayerIconRes = R.drawable.salah
                views.setImageViewResource(R.id.salah, currentPrayerIconRes)
                views.setInt(R.id.salah, "setColorFilter", prayerIconColor)

                // قائمة أوقات الصلاة
                val allPrayers = listOf(
                    Triple("fajr", "الفجر", fajr),
                    Triple("sunrise", "الشروق", sunrise),
                    Triple("dhuhr", "الظهر", dhuhr),
                    Triple("asr", "العصر", asr),
                    Triple("maghrib", "المغرب", maghrib),
                    Triple("isha", "العشاء", isha)
                )

                val prayerNameAssets = mapOf("fajr" to R.id.ivPrayerFullFajrName, "sunrise" to R.id.ivPrayerFullSunriseName, "dhuhr" to R.id.ivPrayerFullDhuhrName, "asr" to R.id.ivPrayerFullAsrName, "maghrib" to R.id.ivPrayerFullMaghribName, "isha" to R.id.ivPrayerFullIshaName)
                val prayerTimeAssets = mapOf("fajr" to R.id.ivPrayerFullFajrTime, "sunrise" to R.id.ivPrayerFullSunriseTime, "dhuhr" to R.id.ivPrayerFullDhuhrTime, "asr" to R.id.ivPrayerFullAsrTime, "maghrib" to R.id.ivPrayerFullMaghribTime, "isha" to R.id.ivPrayerFullIshaTime)

                // Indices 1–5 map to fajr through maghrib; any other value, 6 included, highlights
                // isha.
                val nextPrayerKey = when (nextPrayerIndex) { 1 -> "fajr"; 2 -> "sunrise"; 3 -> "dhuhr"; 4 -> "asr"; 5 -> "maghrib"; else -> "isha" }

                // Each of the six rows gets a name bitmap and a time bitmap; the next prayer's row
                // uses nextPrayerColor and the others use currentPrayerColor.
                for ((key, name, time) in allPrayers) {
                    val isNext = key == nextPrayerKey
                    val currentColor = if (isNext) nextPrayerColor else currentPrayerColor

                    val displayTime = if (prayerTime12Hour) WidgetBitmaps.toAmPmTime(time) else time
                    val finalTime = if (numberFormat == "arabic") WidgetBitmaps.toArabicDigits(displayTime) else displayTime

                    // The !! cannot fail, because both maps hold exactly the six keys listed in
                    // allPrayers.
                    val nameId = prayerNameAssets[key]!!
                    views.setImageViewBitmap(nameId, WidgetBitmaps.createTextBitmap(nextPrayerSize, currentColor, context, prayerTypeface, name))

                    val timeId = prayerTimeAssets[key]!!
                    views.setImageViewBitmap(timeId, WidgetBitmaps.createTextBitmap(currentPrayerSize, currentColor, context, prayerTypeface, finalTime))
                }

                // Bar height is floored at 4 px; 6 dp at density 2 gives 12 px.
                val barHeightPx = (progressBarHeight * density).toInt().let { if (it < 4) 4 else it }

                val widthRatio = 0.7f
                // The bar spans 70% of the card width; a width of 420 px gives 294.
                val roundedWidth = (prayerFullWidth * widthRatio).toInt()
                val finalWidth = if (roundedWidth < 50) 50 else roundedWidth

                val progressBitmap = Bitmap.createBitmap(finalWidth, barHeightPx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(progressBitmap)
                // A radius of half the height gives the track and the fill fully rounded ends.
                val radius = barHeightPx / 2f

                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = progressTrackColor }
                canvas.drawRoundRect(0f, 0f, roundedWidth.toFloat(), barHeightPx.toFloat(), radius, radius, bgPaint)

                // Fill length scales with dayProgress, e.g. 294 × 0.25 = 73.5 px; it is never
                // shorter than the bar height, so even at zero progress a round dot shows at the
                // start.
                val progressWidth = roundedWidth * dayProgress
                val rawFillWidth = progressWidth
                val fillWidth = if (rawFillWidth < barHeightPx) barHeightPx.toFloat() else rawFillWidth

                val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = nextPrayerColor }
                canvas.drawRoundRect(0f, 0f, fillWidth, barHeightPx.toFloat(), radius, radius, fillPaint)

                views.setImageViewBitmap(R.id.ivProgressBar, progressBitmap)

                // تحديث الوقت المتبقي
                views.setImageViewBitmap(R.id.ivRemainingTime, WidgetBitmaps.createTextBitmap(remainingTimeSize, textColor, context, typeface, remainingTimeText))

                // On the unlocked path the style name serves as the click action tag.
                WidgetRenderer.setClickAction(context, views, android.R.id.background, style)

                // إعادة رسم و تحديث رؤية العنصر
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // Only the exception message is logged, and no updateAppWidget call happens on
                // this path.
                Log.e("PrayerFull", "❌ Error: ${e.message}")
            }
        }

    }
}
