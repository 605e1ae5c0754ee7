/*
 * Renders a dual prayer card as a single bitmap in one ImageView. The card has prev and next
 * name/time sections, a rem section, a divider and an optional Hijri date line. The companion's
 * updateWidget reads per-style settings from HomeWidgetPreferences and prefers style-specific
 * prayer times over the shared ones. It sizes the card from the widget options and hands
 * everything to createPrayerCard. Lifecycle callbacks and a set of broadcasts all lead to a
 * redraw, and onUpdate tags each id in widget_types first.
 */
package com.bravovel.widget

import styling.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.RemoteViews
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetRenderer
import app.widget.render.createPrayerCard
import app.widget.render.findCurrentPrayerWindow
import app.widget.render.floatFromAny
import app.widget.render.formatHijriDateParts
import app.widget.render.parseHexIntOrKeep
import app.widget.render.refreshPrayerDualWidgets
import app.calendar.WidgetUtils

class PrayerDualWidgetProvider : AppWidgetProvider() {

    /**
     * Tags every id with this provider's name in widget_types through one apply(), then renders
     * each id.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val prefs = ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
        val edit  = prefs.edit()
        for (id in ids) {
            edit.putString("type_$id", "PrayerDualWidgetProvider")
        }
        edit.apply()
        for (id in ids) updateWidget(id, mgr, ctx)
    }

    /**
     * The sizes are read from the widget options, so a resize triggers a redraw.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions); updateWidget(appWidgetId, mgr, ctx)
    }

    /**
     * Whichever value isBackgroundServiceEnabled returns, scheduleAllUpdates runs when the first
     * instance is placed.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) { WidgetHelper.scheduleAllUpdates(ctx) }
        else { WidgetHelper.scheduleAllUpdates(ctx) }
    }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    /**
     * Redraws through refreshPrayerDualWidgets for two custom actions and for system time and date
     * changes; every other action gets only the default handling of super.onReceive.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        when (intent.action) {
            "PRAYER_DUAL_UPDATE", "WIDGET_UPDATE_ALL", Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED -> refreshPrayerDualWidgets(ctx)
        }
    }

    companion object {
        @JvmField
        val prayerNamesArabic = listOf("\u0627\u0644\u0641\u062c\u0631",
            "\u0627\u0644\u0638\u0647\u0631", "\u0627\u0644\u0639\u0635\u0631", "\u0627\u0644\u0645\u063a\u0631\u0628",
            "\u0627\u0644\u0639\u0634\u0627\u0621")
        @JvmField
        val prayerKeys = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

        /**
         * For example, buildDualKey("dual1", "font") gives "prayerDual_font_dual1".
         */
        fun buildDualKey(style: String, key: String) = "prayerDual_${key}_$style"

        /**
         * Every exception is logged with the "PrayerDual" tag, including one from
         * FontRegistry.getTypeface, which has no local fallback here; in that case updateAppWidget
         * is never reached and the widget keeps its last views.
         */
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // 🔥 قراءة الستايل وباقي الإعدادات أولاً
                val style = prefs.getString("prayerDual_widgetStyle", "dual1") ?: "dual1"

                // hijriOffset is a global key that may hold a Long, Int, Double or String; a
                // Double is truncated (-1.7 gives -1), and an unparsable string, another type or
                // absence gives 0.
                val hijriOffsetRaw = prefs.all["hijriOffset"]
                val hijriOffset = when (hijriOffsetRaw) {
                    is Long   -> hijriOffsetRaw.toInt()
                    is Int    -> hijriOffsetRaw
                    is Double -> hijriOffsetRaw.toInt()
                    is String -> hijriOffsetRaw.toIntOrNull() ?: 0
                    else      -> 0
                }

                fun key(suffix: String) = buildDualKey(style , suffix)

                val fontName     = prefs.getString(key("font"),    "ayman3") ?: "ayman3"
                val numberFormat = prefs.getString(key("numberFormat"), "arabic") ?: "arabic"
                val use12h       = prefs.getBoolean("global_use12h", true)

                val cornerRadius  = prefs.all[key("cornerRadius")].floatFromAny(20f)
                val prevNameSize  = prefs.all[key("prevNameSize")].floatFromAny(16f)
                val prevTimeSize  = prefs.all[key("prevTimeSize")].floatFromAny(22f)
                val nextNameSize  = prefs.all[key("nextNameSize")].floatFromAny(16f)
                val nextTimeSize  = prefs.all[key("nextTimeSize")].floatFromAny(22f)
                val remSize       = prefs.all[key("remSize")].floatFromAny(20f)
                val hijriSize     = prefs.all[key("hijriSize")].floatFromAny(11f)

                val dividerStyle  = prefs.getString(key("dividerStyle"), "line") ?: "line"
                val showHijri     = prefs.getBoolean(key("showHijri"),  true)
                val showRemBg     = prefs.getBoolean(key("showRemBg"),  true)
                // With the default of 0, bgFinal is fully transparent unless an opacity is stored.
                val bgOpacity     = prefs.all[key("bgOpacity")].floatFromAny(0f)

                // --- الألوان ---
                fun pc(k: String, def: Int) = prefs.getString(key(k), null).parseHexIntOrKeep(def)

                val bgColor        = pc("bgColor",        0xFF1C1C1E.toInt())
                // The stored color's own alpha is discarded and replaced by the opacity: 0.4 gives
                // (255 * 0.4).toInt() = 102, and coerceIn keeps values above 1 at 255.
                val bgFinal        = Color.argb((255f * bgOpacity).toInt().coerceIn(0, 255), Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor))
                val prevNameColor  = pc("prevNameColor",  0x99FFFFFF.toInt())
                val prevTimeColor  = pc("prevTimeColor",  0xCCFFFFFF.toInt())
                val prevBgColor    = pc("prevBgColor",    0)
                val nextNameColor  = pc("nextNameColor",  0xFFFFFFFF.toInt())
                val nextTimeColor  = pc("nextTimeColor",  0xFFFFFFFF.toInt())
                val nextBgColor    = pc("nextBgColor",    0)
                val remColor       = pc("remColor",       0xFFFFFFFF.toInt())
                val remBgColor     = pc("remBgColor",     0xFF3A3A3C.toInt())
                val hijriColor     = pc("hijriColor",     0x99FFFFFF.toInt())
                val dividerColor   = pc("dividerColor",   0x28FFFFFF.toInt())

                // Each time tries the style-specific "prayerF_<name>_raw_<style>" key, then the
                // shared "<name>_raw" key, then "--:--".
                val fajr    = prefs.getString("prayerF_fajr_raw_$style",    null) ?: prefs.getString("fajr_raw",    "--:--") ?: "--:--"
                val dhuhr   = prefs.getString("prayerF_dhuhr_raw_$style",   null) ?: prefs.getString("dhuhr_raw",   "--:--") ?: "--:--"
                val asr     = prefs.getString("prayerF_asr_raw_$style",     null) ?: prefs.getString("asr_raw",     "--:--") ?: "--:--"
                val maghrib = prefs.getString("prayerF_maghrib_raw_$style", null) ?: prefs.getString("maghrib_raw", "--:--") ?: "--:--"
                val isha    = prefs.getString("prayerF_isha_raw_$style",    null) ?: prefs.getString("isha_raw",    "--:--") ?: "--:--"

                // The list follows the prayerKeys order and, unlike the compact widget, has no
                // sunrise entry.
                val prayerTimes      = listOf(fajr, dhuhr, asr, maghrib, isha)
                val currentWindow    = findCurrentPrayerWindow(prayerTimes)

                val hijriDateStr     = formatHijriDateParts(hijriOffset, numberFormat)

                val typeface = FontRegistry.getTypeface(context, fontName)

                val density         = context.resources.displayMetrics.density
                val options         = manager.getAppWidgetOptions(appWidgetId)
                // Takes the larger of the min and max options on each axis, and 50 dp or less
                // (including a missing 0) falls back to 320x100 dp; 320 dp at density 3 gives 960
                // px, clamped to 200–1200 px wide and 80–1200 px high.
                val minWidth        = maxOf(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0),  options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0))
                val cellWidthDp     = if (minWidth <= 50) 320 else minWidth
                val minHeight       = maxOf(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0))
                val cellHeightDp    = if (minHeight <= 50) 100 else minHeight

                val cardBitmap = createPrayerCard(
                    context    = context,
                    cardWidth  = (cellWidthDp  * density).toInt().coerceIn(200, 1200),
                    cardHeight = (cellHeightDp * density).toInt().coerceIn(80,  1200),
                    window     = currentWindow,
                    hijriDate  = hijriDateStr,
                    typeface   = typeface,
                    use12h     = use12h,
                    numberFormat = numberFormat,

                    cornerRadius   = cornerRadius,
                    prevNameSize   = prevNameSize,  prevTimeSize   = prevTimeSize,
                    nextNameSize   = nextNameSize,  nextTimeSize   = nextTimeSize,
                    remSize        = remSize,       hijriSize      = hijriSize,
                    dividerStyle   = dividerStyle,

                    bgColor        = bgFinal,
                    prevNameColor  = prevNameColor, prevTimeColor  = prevTimeColor, prevBgColor = prevBgColor,
                    nextNameColor  = nextNameColor, nextTimeColor  = nextTimeColor, nextBgColor = nextBgColor,
                    remColor       = remColor,      remBgColor     = remBgColor,
                    hijriColor     = hijriColor,    dividerColor   = dividerColor,

                    showHijri      = showHijri,
                    showRemBg      = showRemBg
                )
                // The views are built only after the bitmap is ready, and the click action goes on
                // mainBitmap with the style name as its tag.
                val views = RemoteViews(context.packageName, R.layout.layout_prayerdualwidget)
                views.setImageViewBitmap(R.id.mainBitmap, cardBitmap)
                WidgetStyler.applyStyle(context, views)
                WidgetRenderer.setClickAction(context, views, R.id.mainBitmap, style)
                manager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) { WidgetHelpers.logError("Error: ", e.message, "PrayerDual") }
        }

    }
}
