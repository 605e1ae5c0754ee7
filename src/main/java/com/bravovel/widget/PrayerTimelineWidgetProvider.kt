/*
 * Renders the timeline prayer widget as one bitmap: updateWidget reads style-scoped colours,
 * sizes, opacities and dot and line options, plus the five prayer times, from
 * "HomeWidgetPreferences". It gets the active index and progress from WidgetBitmaps, sizes the
 * bitmap from the widget's reported options, and hands everything to
 * WidgetBitmaps.drawTimelineBitmap. The result is set on a single RemoteViews image and pushed.
 * onUpdate tags each id in "widget_types" and renders it, resizing re-renders through
 * onAppWidgetOptionsChanged, and update, time and date broadcasts also go to
 * WidgetBitmaps.updateTimelineWidgets.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.RemoteViews
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import app.calendar.WidgetUtils
import styling.WidgetStyler
import kotlin.math.max

class PrayerTimelineWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Uses the same pattern as the prefKey lambda, with the style first; for example ("tl1",
         * "font") gives "prayerTimeline_font_tl1".
         */
        fun buildPrefKey(currentStyle: String, baseKey: String): String {
            return "prayerTimeline_${baseKey}_$currentStyle"
        }

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                
                // ✅ 1. قراءة الـ Style الحالي للويدجت
                val currentStyle = prefs.getString("prayerTimeline_widgetStyle", "tl1") ?: "tl1"

                // Every appearance key is scoped to the current style, which defaults to "tl1".
                val prefKey: (String) -> String = { baseKey -> "prayerTimeline_${baseKey}_$currentStyle" }

                val fontName = prefs.getString(prefKey("font"), "brandfont3") ?: "brandfont3"
                val numFormat = prefs.getString(prefKey("numberFormat"), "arabic") ?: "arabic"
                val is12 = prefs.getBoolean("global_use12h", true)

                // Numeric settings are read as raw prefs.all values, each with its own default.
                val nSize = WidgetBitmaps.readFloatAny(prefs.all[prefKey("nameSize")], 15f)
                val tSize = WidgetBitmaps.readFloatAny(prefs.all[prefKey("timeSize")], 15f)
                val lT = WidgetBitmaps.readFloatAny(prefs.all[prefKey("lineThickness")], 3f)
                val dR = WidgetBitmaps.readFloatAny(prefs.all[prefKey("dotRadius")], 6f)
                val cR = WidgetBitmaps.readFloatAny(prefs.all[prefKey("cornerRadius")], 10f)
                val pad = WidgetBitmaps.readFloatAny(prefs.all[prefKey("padding")], 25f)
                val showLine = prefs.getBoolean(prefKey("showTimeLine"), true)
                val dotStyle = prefs.getString(prefKey("dotStyle"), "circle") ?: "circle"
                
                val bgOpacity = WidgetBitmaps.readFloatAny(prefs.all[prefKey("bgOpacity")], 0f)
                val bgHex = prefs.getString(prefKey("bgColor"), null)
                val bgColor = WidgetBitmaps.parseHexOrValue(0xFF1C1C1E.toInt(), bgHex)
                // The opacity fraction becomes an alpha byte, so 0.5 gives 127 and values outside
                // 0..255 are clamped; the default opacity of 0 makes the background fully
                // transparent.
                val baseAlpha = (bgOpacity * 255).toInt().coerceIn(0, 255)
                val finalBgMapColor = Color.argb(baseAlpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor))

                val activeBgOpacity = WidgetBitmaps.readFloatAny(prefs.all[prefKey("activeBgOpacity")], 1.0f)

                val lCHex = prefs.getString(prefKey("lineColor"), null)
                val lineColor = WidgetBitmaps.parseHexOrValue(0x33FFFFFF.toInt(), lCHex)

                val lFCHex = prefs.getString(prefKey("lineFillColor"), null)
                // As an ARGB Int, -1 is opaque white, and it is the default for several colours
                // below.
                val lineFillColor = WidgetBitmaps.parseHexOrValue(-1, lFCHex)
                
                val nDColHex = prefs.getString(prefKey("normalDotColor"), null)
                val normalDotColor = WidgetBitmaps.parseHexOrValue(0xFF3A3A3C.toInt(), nDColHex)

                val aDColHex = prefs.getString(prefKey("activeDotColor"), null)
                val activeDotColor = WidgetBitmaps.parseHexOrValue(-1, aDColHex)

                val dBdColHex = prefs.getString(prefKey("dotBorderColor"), null)
                val dotBorderColor = WidgetBitmaps.parseHexOrValue(-1, dBdColHex)

                val nNColHex = prefs.getString(prefKey("normalNameColor"), null)
                val normalNameColor = WidgetBitmaps.parseHexOrValue(0x99FFFFFF.toInt().toInt(), nNColHex)

                val nTColHex = prefs.getString(prefKey("normalTimeColor"), null)
                val normalTimeColor = WidgetBitmaps.parseHexOrValue(0xCCFFFFFF.toInt().toInt(), nTColHex)

                val aNColHex = prefs.getString(prefKey("activeNameColor"), null)
                val activeNameColor = WidgetBitmaps.parseHexOrValue(-1, aNColHex)

                val aTColHex = prefs.getString(prefKey("activeTimeColor"), null)
                val activeTimeColor = WidgetBitmaps.parseHexOrValue(-1, aTColHex)

                val aBgColHex = prefs.getString(prefKey("activeBgColor"), null)
                val activeBgColorBase = WidgetBitmaps.parseHexOrValue(0xFF3A3A3C.toInt(), aBgColHex)

                // Uses the same conversion for the active highlight, so the default of 1.0 gives
                // alpha 255.
                val abAlpha = (activeBgOpacity * 255).toInt().coerceIn(0, 255)
                val finalActiveBgMapColor = Color.argb(abAlpha, Color.red(activeBgColorBase), Color.green(activeBgColorBase), Color.blue(activeBgColorBase))

                // 2. قراءة الأوقات بمفاتيح مفصولة لكل نمط
                val fajr = prefs.getString("prayerF_fajr_raw_$currentStyle", null) ?: prefs.getString("fajr_raw", "--:--") ?: "--:--"
                // Each time first tries the per-style key "prayerF_<name>_raw_<style>", then the
                // shared "<name>_raw", and finally "--:--".
                val dhuhr = prefs.getString("prayerF_dhuhr_raw_$currentStyle", null) ?: prefs.getString("dhuhr_raw", "--:--") ?: "--:--"
                val asr = prefs.getString("prayerF_asr_raw_$currentStyle", null) ?: prefs.getString("asr_raw", "--:--") ?: "--:--"
                val maghrib = prefs.getString("prayerF_maghrib_raw_$currentStyle", null) ?: prefs.getString("maghrib_raw", "--:--") ?: "--:--"
                val isha = prefs.getString("prayerF_isha_raw_$currentStyle", null) ?: prefs.getString("isha_raw", "--:--") ?: "--:--"

                // The order matches labels index by index, and it is the order that activeIdx and
                // progress refer to.
                val times = listOf(
                    "fajr" to fajr, "dhuhr" to dhuhr,
                    "asr" to asr, "maghrib" to maghrib, "isha" to isha
                )

                val labels = listOf(
                    "الفجر", "الظهر",
                    "العصر", "المغرب", "العشاء"
                )

                // 3. تحديد الصلاة الحالية
                val (activeIdx, _) = WidgetBitmaps.findNextPrayerTime(times)

                // 4. حساب التقدم المؤقت بين الصلوات
                val progress = WidgetBitmaps.getPrayerProgress(activeIdx, times)

                // 5. بناء أبعاد الصورة
                val fontTypeface = FontRegistry.getTypeface(context, fontName)
                val dm = context.resources.displayMetrics

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // The larger of the reported minimum and maximum width in dp is taken, and the
                // same is done for height.
                val minWidth = max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0))
                val minHeight = max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0))

                // Values of 50 dp or less, including a missing 0, fall back to 320×100 dp before
                // the px conversion and clamping; for example, 250 dp at density 3 gives 750 px,
                // and 500 dp gives 1500, clamped to 1200.
                val wPx = ((if (minWidth > 50) minWidth else 320) * dm.density).toInt().coerceIn(200, 1200)
                val hPx = ((if (minHeight > 50) minHeight else 100) * dm.density).toInt().coerceIn(80, 1200)

                // 🔥 6. رسم الصورة الموحد
                val bitmap = WidgetBitmaps.drawTimelineBitmap(
                    context, wPx, hPx, times, labels, activeIdx, progress,
                    fontTypeface, is12, numFormat, nSize, tSize, lT, dR, cR, pad,
                    finalBgMapColor, lineColor, lineFillColor, normalDotColor, activeDotColor, dotBorderColor,
                    normalNameColor, normalTimeColor, activeNameColor, activeTimeColor, finalActiveBgMapColor,
                    showLine, dotStyle
                )

                // The whole widget is this one image view.
                val views = RemoteViews(context.packageName, R.layout.widget_prayer_timeline).apply {
                    setImageViewBitmap(R.id.img_timeline_widget, bitmap)
                }
                WidgetStyler.styleViews(context, views)
                // The style is applied to the image view itself, after the shared styling.
                WidgetRenderer.applyStyleToView(context, views, R.id.img_timeline_widget, currentStyle)
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // Any failure is logged here and updateAppWidget is never reached, so the widget
                // keeps its previous bitmap.
                WidgetHelpers.logError("Error: ", e.message, "PrayerTimeline")
            }
        }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // These three actions are handled explicitly in addition to the base class dispatch, so an
        // update broadcast also reaches onUpdate.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_TIME_CHANGED || intent.action == Intent.ACTION_DATE_CHANGED) {
            WidgetBitmaps.updateTimelineWidgets(ctx)
        }
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // Enabling the first instance asks WidgetHelper to schedule updates.
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx) else WidgetHelper.scheduleAllUpdates(ctx)
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onUpdate(ctx: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        // Each id is tagged with this provider's name before it is rendered.
        for (id in widgetIds) {
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", "PrayerTimelineWidgetProvider").apply()
        }
        widgetIds.forEach { updateWidget(it, manager, ctx) }
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions)
        // A size change re-renders at once so the bitmap is redrawn for the new bounds.
        updateWidget(appWidgetId, mgr, ctx)
    }
}
