/*
 * Draws the prayer-bar home-screen widget as one bitmap and places it in a RemoteViews layout.
 * updateBarWidget first reads the selected style id from HomeWidgetPreferences, then reads every
 * font, size, color and visibility setting from keys suffixed with that id. It also reads the five
 * prayer times, works out the next prayer, its countdown text and progress, sizes the bitmap from
 * the widget's reported options, and passes everything to renderPrayerBarBitmap. The provider
 * callbacks send update, resize and time or date broadcasts into that path. onUpdate also records
 * each widget id's type in the separate widget_types preferences file.
 */
package com.bravovel.widget

import styling.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.edit
import background.isBackgroundServiceEnabled
import scheduling.scheduleAllUpdates
import app.widget.render.FontRegistry
import widgets.WidgetRenderer
import widgets.formatGregorianDate
import widgets.formatHijriDate
import widgets.getPrayerProgressRange
import widgets.nextPrayerCountdown
import widgets.parseHexColorD
import widgets.renderPrayerBarBitmap
import widgets.toFloatOrDefault
import widgets.updateBarWidgets
import java.util.Calendar

class PrayerWidgetBarProvider : AppWidgetProvider() {

    companion object {
        /**
         * Layout whose bitmap_placeholder image view receives the rendered bitmap.
         */
        private const val PLACEHOLDER = R.layout.large_pilled_rounded

        @JvmStatic
        fun updateBarWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val styleId = prefs.getString("prayerBar_widgetStyle", "bar1") ?: "bar1"
                val days = arrayOf("الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت")
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes this
                // Sunday-first array; Tuesday gives 3, which is index 2.
                val weekDay = days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]
                // The offset is read through prefs.all because it may be stored as Long, Int,
                // Double or String; "2" becomes 2, 1.7 truncates to 1, and "abc" or a missing key
                // gives 0.
                val hOffset = when (val raw = prefs.all["hijriOffset"]) {
                    is Long -> raw.toInt(); is Int -> raw; is Double -> raw.toInt()
                    is String -> raw.toIntOrNull() ?: 0; else -> 0
                }
                // Settings are kept per style: with styleId "bar2" this reads prayerBar_font_bar2
                // and falls back to "ayman3" when it is unset.
                val fontName = prefs.getString("prayerBar_font_$styleId", "ayman3") ?: "ayman3"
                val numFormat = prefs.getString("prayerBar_numberFormat_$styleId", "arabic") ?: "arabic"
                val use12h = prefs.getBoolean("global_use12h", true)
                // Sizes are read from the raw map and not with getFloat, which throws
                // ClassCastException when a value was stored under another type.
                val cornerRadius = toFloatOrDefault(prefs.all["prayerBar_cornerRadius_$styleId"], 20f)
                val headerNameSize = toFloatOrDefault(prefs.all["prayerBar_headerNameSize_$styleId"], 20f)
                val remSize = toFloatOrDefault(prefs.all["prayerBar_remSize_$styleId"], 14f)
                val hijriSize = toFloatOrDefault(prefs.all["prayerBar_hijriSize_$styleId"], 15f)
                 toFloatOrDefault(prefs.all["prayerBar_dateSize_$styleId"], 14f)
                val prayerNameSize = toFloatOrDefault(prefs.all["prayerBar_prayerNameSize_$styleId"], 18f)
                val prayerTimeSize = toFloatOrDefault(prefs.all["prayerBar_prayerTimeSize_$styleId"], 18f)
                val progressHeight = toFloatOrDefault(prefs.all["prayerBar_progressHeight_$styleId"], 8f)
                val showHijri = prefs.getBoolean("prayerBar_showHijri_$styleId", true)
                val showGreg = prefs.getBoolean("prayerBar_showGregorian_$styleId", true)
                val showProg = prefs.getBoolean("prayerBar_showProgress_$styleId", true)
                 prefs.getBoolean("prayerBar_showIcons_$styleId", true)
                val hijriDate = formatHijriDate(hOffset, numFormat)
                // Each color reads an optional per-style hex string, and the first argument is the
                // built-in ARGB color passed along with it.
                val bgColor = parseHexColorD(0xFF1C1C1E.toInt(), prefs.getString("prayerBar_bgColor_$styleId", null))
                val ncameClr = parseHexColorD(0xFFFFFFFF.toInt(), prefs.getString("prayerBar_nextNameColor_$styleId", null))
                val ntimeClr = parseHexColorD(0xFFFFFFFF.toInt(), prefs.getString("prayerBar_nextTimeColor_$styleId", null))
                val remClr = parseHexColorD(0xAAFFFFFF.toInt(), prefs.getString("prayerBar_remColor_$styleId", null))
                val hijriClr = parseHexColorD(0xFFFFFFFF.toInt(), prefs.getString("prayerBar_hijriColor_$styleId", null))
                val gregClr = parseHexColorD(0xCCFFFFFF.toInt(), prefs.getString("prayerBar_gregColor_$styleId", null))
                val normNameClr = parseHexColorD(0x99FFFFFF.toInt(), prefs.getString("prayerBar_normalNameClr_$styleId", null))
                val normTimeClr = parseHexColorD(0xCCFFFFFF.toInt(), prefs.getString("prayerBar_normalTimeClr_$styleId", null))
                val actNameClr = parseHexColorD(0xFFFFFFFF.toInt(), prefs.getString("prayerBar_activeNameClr_$styleId", null))
                val actTimeClr = parseHexColorD(0xFFFFFFFF.toInt(), prefs.getString("prayerBar_activeTimeClr_$styleId", null))
                val actBgClr = parseHexColorD(0xFF3A3A3C.toInt(), prefs.getString("prayerBar_activeBgClr_$styleId", null))
                val dividerClr = parseHexColorD(0x28FFFFFF, prefs.getString("prayerBar_dividerClr_$styleId", null))
                val progressBgClr = parseHexColorD(0x443A3A3C, prefs.getString("prayerBar_progressBgClr_$styleId", null))
                val progressFillClr = parseHexColorD(0xFFFFFFFF.toInt(), prefs.getString("prayerBar_progressFillClr_$styleId", null))

                // A per-style prayerF_ key takes priority, then the shared time key, and finally
                // "--:--".
                val fName = prefs.getString("prayerF_fajr_raw_$styleId", null) ?: prefs.getString("fajr_raw", "--:--") ?: "--:--"
                val dName = prefs.getString("prayerF_dhuhr_raw_$styleId", null) ?: prefs.getString("dhuhr_raw", "--:--") ?: "--:--"
                val aName = prefs.getString("prayerF_asr_raw_$styleId", null) ?: prefs.getString("asr_raw", "--:--") ?: "--:--"
                val mName = prefs.getString("prayerF_maghrib_raw_$styleId", null) ?: prefs.getString("maghrib_raw", "--:--") ?: "--:--"
                val isName = prefs.getString("prayerF_isha_raw_$styleId", null) ?: prefs.getString("isha_raw", "--:--") ?: "--:--"

                val nextPrayer = nextPrayerCountdown(fName, dName, aName, mName, isName)
                val remMin = nextPrayer.remainingMinutes
                // A negative remaining count selects the tomorrow text; otherwise 135 minutes
                // gives h=2, m=15 and "بعد 2س 15د", while 40 gives "بعد 40د".
                val remText = if (remMin < 0) "غداً إن شاء الله"
                    else { val h=remMin/60; val m=remMin%60; if (h>0) "بعد ${h}س ${m}د" else "بعد ${m}د" }

                // Each triple holds the key matched against nextPrayer.key, the display label and
                // the raw time; the fajr-to-isha order matters because progress starts at the
                // preceding entry.
                val entries = listOf(
                    Triple("fajr",    "الفجر",   fName),
                    Triple("dhuhr",   "الظهر",   dName),
                    Triple("asr",     "العصر",   aName),
                    Triple("maghrib", "المغرب",  mName),
                    Triple("isha",    "العشاء",  isName)
                )

                val typeface = FontRegistry.getTypeface(context, fontName)
                val gregDate = formatGregorianDate(numFormat)
                val renderers = entries.toList()

                // Calculate progress from the prayer before the next one
                val activeIndex = entries.indexOfFirst { it.first == nextPrayer.key }
                // If the next prayer is the first entry, or its key is not in the list (index -1),
                // the start falls back to isha's time.
                val prevRaw = if (activeIndex > 0) entries[activeIndex - 1].third else isName
                // If the next prayer is asr (index 2), progress runs from dhuhr's raw time to
                // asr's time.
                val progress = getPrayerProgressRange(prevRaw, nextPrayer.time)

                val displayMetrics = context.resources.displayMetrics
                val density = displayMetrics.density
                
                // The launcher reports these sizes in dp; min and max usually differ by
                // orientation, so the larger value of each is used.
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
                
                // A reported size of 50 dp or less, including 0 when the host supplies nothing,
                // falls back to 320 by 100 dp.
                val rawWidth = maxOf(minW, maxW).let { if (it <= 50) 320 else it }
                val rawHeight = maxOf(minH, maxH).let { if (it <= 50) 100 else it }
                
                // Widget size in pixels, clamped to the bitmap limits
                val targetWidth = (rawWidth * density).toInt().coerceIn(200, 1200)
                // At density 2.75, 320 by 100 dp becomes 880 by 275 px; a 1000 dp width at density
                // 3 gives 3000 px, which is clamped to 1200.
                val targetHeight = (rawHeight * density).toInt().coerceIn(80, 1200)

                // The arguments are positional, so their order must match renderPrayerBarBitmap's
                // parameter list exactly.
                val img = renderPrayerBarBitmap(
                    context, targetWidth, targetHeight,
                    renderers, nextPrayer, remText, weekDay, hijriDate, gregDate, typeface, use12h, numFormat, headerNameSize, remSize, hijriSize, prayerNameSize, prayerTimeSize, cornerRadius, progressHeight, showHijri, showGreg, showProg, progress,
                    bgColor, ncameClr, ntimeClr, remClr, hijriClr, gregClr,
                    normNameClr, normTimeClr,
                    actNameClr, actTimeClr, actBgClr,
                    dividerClr, progressBgClr, progressFillClr
                )

                // A fresh RemoteViews replaces the widget's whole content, so the bitmap, the
                // style and the click action must all be set before updateAppWidget.
                val views = RemoteViews(context.packageName, PLACEHOLDER)
                views.setImageViewBitmap(R.id.bitmap_placeholder, img)
                WidgetStyler.applyStyle(context, views)
                // The click action is bound to the image view and keyed by the current style id.
                WidgetRenderer.setClickAction(context, views, R.id.bitmap_placeholder, styleId)
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                Log.e("PrayerWidgetBar", "Error: ${e.message}")
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each id's type is stored before any rendering happens, so it is recorded even if
        // rendering later fails.
        appWidgetIds.forEachIndexed { _, id ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit { putString("type_$id", "PrayerWidgetBarProvider") }
        }
        for (id in appWidgetIds) updateBarWidget(id, appWidgetManager, context)
    }

    /**
     * A resize changes the options read by updateBarWidget, so the widget is redrawn at the new
     * pixel size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateBarWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Time and date changes shift the countdown, the weekday and both dates, so every bar
        // widget is redrawn through updateBarWidgets.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED) {
            updateBarWidgets(context)
        }
    }

    /**
     * Runs when the first instance of this widget is placed and schedules the periodic updates.
     */
    override fun onEnabled(ctx: Context) { super.onEnabled(ctx)
        if (isBackgroundServiceEnabled(ctx)) scheduleAllUpdates(ctx)
        else scheduleAllUpdates(ctx) }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }
}
