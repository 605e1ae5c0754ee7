/*
 * Draws a calendar widget with the Gregorian date, weekday, time and Hijri date, or an upgrade
 * banner when the "isPremiumUser" flag is not set. Placement, resizing and update broadcasts all
 * lead to a redraw. Resizing matters because the background and banner bitmaps are sized from the
 * widget's current options. updateWidget reads per-style settings through buildPrefKey. It paints
 * the background either as a glass card bitmap or as a radius-bucketed drawable, then shows or
 * hides each date part by its own flag. Numbers are rendered as text bitmaps in a chosen font,
 * while month and weekday names come from drawables looked up by name.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import java.util.Calendar

class TripleCalendarWidgetProvider : AppWidgetProvider() {

    /**
     * Each id is recorded in "widget_types" as belonging to this provider before it is drawn.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEachIndexed { _, id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$id", "TripleCalendarWidgetProvider").apply()
        }
        for (id in ids) updateWidget(id, mgr, ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // super.onReceive has already passed this broadcast to onUpdate for the ids it carries.
        // This extra call hands redrawing to WidgetBitmaps.updateTripleCalendarWidgets.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            WidgetBitmaps.updateTripleCalendarWidgets(ctx)
        }
    }

    /**
     * updateWidget reads the new size again through getAppWidgetOptions, so the opts bundle passed
     * in here is not used directly.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        // 🚀 عند تغيير الحجم، أعد الرسم على الفور
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx) else WidgetHelper.scheduleAllUpdates(ctx)
    }

    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    companion object {
        @JvmStatic
        fun buildPrefKey(style: String, key: String): String = "tripleCalendar_${key}_${style}"

        @JvmStatic
        fun updateWidget(widgetId: Int, manager: AppWidgetManager, context: Context) {
            // Any exception is logged under "TripleCalendar" and the widget is left without this
            // update.
            try {
                val views = RemoteViews(context.packageName, R.layout.widget_triple_calendar)
                WidgetStyler.applyStyle(context, views)
                // If the preferences cannot be read, the flag stays false and the locked banner is
                // shown.
                var isPremium = false
                try {
                    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    isPremium = prefs.getBoolean("isPremiumUser", false)
                } catch (e: Exception) {}

                if (!isPremium) {
                    // The banner is sized from the minimum width and height (defaults 250×100 dp)
                    // converted to pixels. For example, 250 dp at density 2.75 gives 687 px.
                    val options = manager.getAppWidgetOptions(widgetId)
                    val density = context.resources.displayMetrics.density
                    val wDp = options.getInt("appWidgetMinWidth", 250)
                    val hDp = options.getInt("appWidgetMinHeight", 100)

                    // 🚀 إظهار اللوحة الاحترافية وإخفاء المحتوى
                    views.setViewVisibility(R.id.widget_content, View.GONE)
                    views.setViewVisibility(R.id.widget_locked_banner, View.VISIBLE)

                    val bitmap = WidgetBitmaps.createUpgradeBannerTypeface(
                        context,
                        (wDp * density).toInt(),
                        (hDp * density).toInt()
                    )
                    views.setImageViewBitmap(R.id.widget_locked_banner, bitmap)

                    // The click action uses the fixed style name "triple_calendar_locked" in place
                    // of the selected style.
                    WidgetRenderer.setClickAction(context, views, android.R.id.background, "triple_calendar_locked")
                    manager.updateAppWidget(widgetId, views)
                    return
                }

                views.setViewVisibility(R.id.widget_content, View.VISIBLE)
                views.setViewVisibility(R.id.widget_locked_banner, View.GONE)

                val density = context.resources.displayMetrics.density
                val options = manager.getAppWidgetOptions(widgetId)

                // 🚀 الحصول على الأبعاد من الـ Framework
                val wDp = options.getInt("appWidgetMaxWidth", 250)
                val hDp = options.getInt("appWidgetMaxHeight", 130)

                // The content path uses the maximum size instead (defaults 250×130 dp). The result
                // is then raised to at least 100×50 px, so a reported size of 0 still produces a
                // usable bitmap.
                var w = (wDp * density).toInt()
                var h = (hDp * density).toInt()

                if (w < 100) w = 100
                if (h < 50) h = 50

                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // When no style has been chosen, "tc1" is used, and every key below is read for
                // that style.
                val selectedStyle = prefs.getString("tripleCalendar_widgetStyle", "tc1") ?: "tc1"

                // The radius is taken from the raw map entry through readFloatValue, with a
                // default of 24.
                val r = WidgetBitmaps.readFloatValue(prefs.all["tripleCalendar_cornerRadius_${selectedStyle}"], 24f)
                val showGradient = prefs.getBoolean(buildPrefKey(selectedStyle, "showGradient"), true)
                val bgColor = WidgetBitmaps.parseHexOrFallback(0xFF0D0D1A.toInt(), prefs.getString(buildPrefKey(selectedStyle, "bgColor"), null))
                // bgAlpha defaults to 0. Without a stored value, the plain-drawable path below
                // therefore sets image alpha 0 and the background is invisible.
                val bgAlpha = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "bgAlpha")], 0.0f)
                val gradEndColor = WidgetBitmaps.parseHexOrFallback(0xFF1A1A2E.toInt(), prefs.getString(buildPrefKey(selectedStyle, "gradEndColor"), null))
                val imageColor = WidgetBitmaps.parseHexOrFallback(Color.WHITE, prefs.getString(buildPrefKey(selectedStyle, "imageColor"), null))
                val numColor = WidgetBitmaps.parseHexOrFallback(Color.WHITE, prefs.getString(buildPrefKey(selectedStyle, "numberColor"), null))
                val numSize = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "numberSize")], 26f)
                val yearColor = WidgetBitmaps.parseHexOrFallback(0xCCFFFFFF.toInt(), prefs.getString(buildPrefKey(selectedStyle, "yearColor"), null))
                val yearSize = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "yearSize")], 11f)
                val numFontName = prefs.getString(buildPrefKey(selectedStyle, "numberFont"), "ayman19")

                val showGregMonth = prefs.getBoolean(buildPrefKey(selectedStyle, "showGregMonthImg"), true)
                val showGregDay = prefs.getBoolean(buildPrefKey(selectedStyle, "showGregDay"), true)
                val showGregYear = prefs.getBoolean(buildPrefKey(selectedStyle, "showGregYear"), false)
                val showDayName = prefs.getBoolean(buildPrefKey(selectedStyle, "showDayNameImg"), true)
                val showTime = prefs.getBoolean(buildPrefKey(selectedStyle, "showTime"), true)
                val showHijriMonth = prefs.getBoolean(buildPrefKey(selectedStyle, "showHijriMonthImg"), true)
                val showHijriDay = prefs.getBoolean(buildPrefKey(selectedStyle, "showHijriDay"), true)
                val showHijriYear = prefs.getBoolean(buildPrefKey(selectedStyle, "showHijriYear"), false)
                // The 12-hour setting is a global key shared with other widgets, not a per-style
                // one.
                val is12h = prefs.getBoolean("global_use12h", true)

                val cal = Calendar.getInstance()
                val day = cal.get(Calendar.DAY_OF_MONTH)
                val month = cal.get(Calendar.MONTH) + 1
                val year = cal.get(Calendar.YEAR)
                val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                // Each part of the triple from hijriDate is converted with toInt, in the order
                // day, month, year.
                val hijri = WidgetBitmaps.hijriDate(context)
                val hDay = hijri.first.toInt()
                val hMonth = hijri.second.toInt()
                val hYear = hijri.third.toInt()
                var hour = cal.get(Calendar.HOUR_OF_DAY)
                val min = cal.get(Calendar.MINUTE)
                // In 12-hour mode, 0 becomes 12, 13–23 drop by 12, and 12 stays as it is. No AM/PM
                // marker is added. For example, 18:05 becomes "06:05" and 00:30 becomes "12:30".
                val timeStr = if (is12h) { if (hour == 0) hour = 12 else if (hour > 12) hour -= 12; String.format("%02d:%02d", hour, min) } else String.format("%02d:%02d", hour, min)

                // If the font lookup throws, bold default is used for the day numbers and the
                // time.
                val customFontTypeface = try { FontRegistry.getTypeface(context, numFontName) } catch (e: Exception) { Typeface.DEFAULT_BOLD }

                // When the style has no stored glass flag, the global WidgetUtils.isGlassEnabled
                // value decides.
                val isGlassActive = prefs.getBoolean(buildPrefKey(selectedStyle, "enableGlass"), WidgetUtils.isGlassEnabled(context))
                if (isGlassActive) {
                    val eGlow = prefs.getBoolean(buildPrefKey(selectedStyle, "glassEnableGlow"), true)
                    val eRefl = prefs.getBoolean(buildPrefKey(selectedStyle, "glassEnableReflection"), true)
                    val eBlur = prefs.getBoolean(buildPrefKey(selectedStyle, "glassEnableBlur"), true)
                    val gIntensity = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "glassGlowIntensity")], 0.4f)
                    val rIntensity = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "glassReflectionIntensity")], 0.4f)
                    val bIntensity = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "glassBlurIntensity")], 0.4f)
                    // An unknown or misspelled name makes valueOf throw, which falls back to
                    // CENTER.
                    val glassBorderType = try { GlassBorderType.valueOf(prefs.getString(buildPrefKey(selectedStyle, "glassBorderType"), "CENTER") ?: "CENTER") } catch (e: Exception) { GlassBorderType.CENTER }
                    val resolvedBorderOffset = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "glassBorderOffset")], 0.5f)
                    val gMaxWidth = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "glassMaxStrokeWidth")], 1.2f)
                    val gTopRightW = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "glassTopRightThickness")], 0.8f)
                    val gTopLeftW = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "glassTopLeftThickness")], 0.0f)
                    val gBottomRightW = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "glassBottomRightThickness")], 0.0f)
                    val gBottomLeftW = WidgetBitmaps.readFloatValue(prefs.all[buildPrefKey(selectedStyle, "glassBottomLeftThickness")], 0.8f)

                    // The corner radius is passed in dp. The top-right and bottom-left alphas are
                    // fixed at 110 and 5, and the other values come from the per-style settings
                    // read above.
                    val glassCfg = GlassConfig(
                        cornerRadiusDp = r, topRightAlpha = 110, bottomLeftAlpha = 5, enableGlow = eGlow, enableReflection = eRefl, enableBlur = eBlur,
                        glowIntensity = gIntensity, reflectionIntensity = rIntensity, blurIntensity = bIntensity,
                        borderType = glassBorderType, borderOffsetDp = resolvedBorderOffset,
                        maxStrokeWidthDp = gMaxWidth, topRightThickness = gTopRightW, topLeftThickness = gTopLeftW,
                        bottomRightThickness = gBottomRightW, bottomLeftThickness = gBottomLeftW
                    )

                    views.setImageViewBitmap(R.id.widget_layer_1, CommonUtils.createCardBitmap(w, h, density, glassCfg))
                    // The card bitmap carries its own colours. A transparent tint and full alpha
                    // keep it from being recoloured or faded.
                    views.setInt(R.id.widget_layer_1, "setColorFilter", Color.TRANSPARENT)
                    views.setInt(R.id.widget_layer_1, "setImageAlpha", 255)
                } else {
                    // Buckets the radius to a drawable. For example, 24 picks rounded_square_20,
                    // 50 picks rounded_square_70, and anything above 75 uses bg_selector.
                    val bgRes = when {
                        r <= 10 -> R.drawable.rounded_square_0
                        r <= 25 -> R.drawable.rounded_square_20
                        r <= 45 -> R.drawable.rounded_square_40
                        r <= 75 -> R.drawable.rounded_square_70
                        else -> R.drawable.bg_selector
                    }

                    // 🚀 تفعيل القص الذكي للواجهات المنحنية
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Outline clipping is requested only on API 31 and later.
                        views.setBoolean(R.id.widget_layer_1, "setClipToOutline", true)
                    }

                    // A gradient bitmap is drawn only when gradients are enabled and bgAlpha
                    // exceeds 0.01. Otherwise the drawable is tinted with bgColor and faded. For
                    // example, a bgAlpha of 0.6 gives an image alpha of 153.
                    if (showGradient && bgAlpha > 0.01f) {
                        views.setInt(R.id.widget_layer_1, "setColorFilter", Color.TRANSPARENT)
                        views.setInt(R.id.widget_layer_1, "setImageAlpha", 255)
                        views.setImageViewBitmap(R.id.widget_layer_1, WidgetBitmaps.createRoundedCardBitmap(bgColor, gradEndColor, bgAlpha, r, w, h, density))
                    } else {
                        views.setImageViewResource(R.id.widget_layer_1, bgRes)
                        views.setInt(R.id.widget_layer_1, "setColorFilter", bgColor)
                        views.setInt(R.id.widget_layer_1, "setImageAlpha", (bgAlpha * 255).toInt())
                    }
                }

                if (showGregMonth) {
                    views.setViewVisibility(R.id.widget_month_greg, View.VISIBLE)
                    // Month is 1..12, giving names such as "styleproa3". getIdentifier returns 0
                    // when no drawable has that name, which selects emptybg.
                    val resId = context.resources.getIdentifier("styleproa$month", "drawable", context.packageName)
                    views.setImageViewResource(R.id.widget_month_greg, if (resId != 0) resId else R.drawable.emptybg)
                    views.setInt(R.id.widget_month_greg, "setColorFilter", imageColor)
                } else views.setViewVisibility(R.id.widget_month_greg, View.GONE)

                if (showGregDay) {
                    views.setViewVisibility(R.id.widget_day_greg, View.VISIBLE)
                    // The day number uses numSize, numColor and the chosen font, the same as the
                    // time and the Hijri day.
                    views.setImageViewBitmap(R.id.widget_day_greg, WidgetBitmaps.createTextBitmap2(numSize, numColor, context, customFontTypeface, day.toString()))
                } else views.setViewVisibility(R.id.widget_day_greg, View.GONE)

                if (showGregYear) {
                    views.setViewVisibility(R.id.widget_year_greg, View.VISIBLE)
                    // The year is drawn with loadAymanFont and yearSize rather than the chosen
                    // number font.
                    views.setImageViewBitmap(R.id.widget_year_greg, WidgetBitmaps.createTextBitmap2(yearSize, yearColor, context, WidgetBitmaps.loadAymanFont(context), year.toString()))
                } else views.setViewVisibility(R.id.widget_year_greg, View.GONE)

                if (showDayName) {
                    views.setViewVisibility(R.id.widget_day_name, View.VISIBLE)
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), giving "days1" to "days7".
                    // A missing drawable falls back to emptyday.
                    val resId = context.resources.getIdentifier("days$dayOfWeek", "drawable", context.packageName)
                    views.setImageViewResource(R.id.widget_day_name, if (resId != 0) resId else R.drawable.emptyday)
                    views.setInt(R.id.widget_day_name, "setColorFilter", imageColor)
                } else views.setViewVisibility(R.id.widget_day_name, View.GONE)

                if (showTime) {
                    views.setViewVisibility(R.id.widget_time_display, View.VISIBLE)
                    views.setImageViewBitmap(R.id.widget_time_display, WidgetBitmaps.createTextBitmap2(numSize, numColor, context, customFontTypeface, timeStr))
                } else views.setViewVisibility(R.id.widget_time_display, View.GONE)

                if (showHijriMonth) {
                    views.setViewVisibility(R.id.widget_month_hijri, View.VISIBLE)
                    // Looks up the Hijri month drawable by name, "month" plus 1..12. If it is
                    // missing, emptyhijri is used.
                    val resId = context.resources.getIdentifier("month$hMonth", "drawable", context.packageName)
                    views.setImageViewResource(R.id.widget_month_hijri, if (resId != 0) resId else R.drawable.emptyhijri)
                    views.setInt(R.id.widget_month_hijri, "setColorFilter", imageColor)
                } else views.setViewVisibility(R.id.widget_month_hijri, View.GONE)

                if (showHijriDay) {
                    views.setViewVisibility(R.id.widget_day_hijri, View.VISIBLE)
                    views.setImageViewBitmap(R.id.widget_day_hijri, WidgetBitmaps.createTextBitmap2(numSize, numColor, context, customFontTypeface, hDay.toString()))
                } else views.setViewVisibility(R.id.widget_day_hijri, View.GONE)

                if (showHijriYear) {
                    views.setViewVisibility(R.id.widget_year_hijri, View.VISIBLE)
                    // The Hijri year is followed by a fixed suffix and, like the Gregorian year,
                    // uses loadAymanFont.
                    views.setImageViewBitmap(R.id.widget_year_hijri, WidgetBitmaps.createTextBitmap2(yearSize, yearColor, context, WidgetBitmaps.loadAymanFont(context), "$hYear هـ"))
                } else views.setViewVisibility(R.id.widget_year_hijri, View.GONE)

                // Unlike the locked banner, the click action here carries the selected style name.
                WidgetRenderer.setClickAction(context, views, android.R.id.background, selectedStyle)
                manager.updateAppWidget(widgetId, views)
            } catch (e: Exception) { WidgetHelpers.logError("❌ Error: ", e.message, "TripleCalendar") }
        }
    }
}
