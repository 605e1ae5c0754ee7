/*
 * Renders the next-prayer card widget as one bitmap. Options changes, updates and the time and
 * date broadcasts each lead to drawNextPrayerCardWidget. It reads the active card style and that
 * style's settings from HomeWidgetPreferences, gathers the five stored prayer times and lets
 * findNextPrayer work on them. It then sizes the bitmap from the widget's options, has
 * drawNextPrayerCard paint it, and publishes it through a RemoteViews. onReceive looks up the
 * placed ids itself, while onUpdate also tags each id in widget_types.
 */
package com.bravovel.widget

import app.style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetRenderer
import app.widget.render.drawNextPrayerCard
import app.widget.render.findNextPrayer
import app.widget.render.parseHexIntSafe
import app.widget.render.toFloatOrParam

class NextPrayerCardWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        drawNextPrayerCardWidget(appWidgetId, mgr, ctx)
    }

    /**
     * Tags each id with this provider's name in widget_types before drawing it; apply() writes the
     * tag asynchronously.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach {
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$it", "NextPrayerCardWidgetProvider").apply()
        
        }
        ids.forEach { appWidgetId -> drawNextPrayerCardWidget(appWidgetId, mgr, ctx) }
    }
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        } }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }
    /**
     * super.onReceive first dispatches standard broadcasts to onUpdate. For update, time-change
     * and date-change actions, every placed id is then redrawn so the card reflects the current
     * clock.
     */
    override fun onReceive(ctx: Context, intent: Intent) { super.onReceive(ctx, intent)
        
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED) {
            
            val cls = NextPrayerCardWidgetProvider::class.java
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = WidgetHelpers.getWidgetIds(ctx, cls, mgr)
            // With no placed widgets there is nothing to draw, so it returns early.
            if (ids.isEmpty()) return
            ids.forEach { drawNextPrayerCardWidget(it, mgr, ctx) }
        }
    }

    companion object {
        /**
         * Prayer keys in fixed order: fajr, dhuhr, asr, maghrib, isha. prayerNamesAr holds the
         * Arabic names at the same indexes, so both lists must stay aligned with the rawTimes
         * order built in drawNextPrayerCardWidget.
         */
        @JvmField
        val prayerKeys = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

        @JvmField
        val prayerNamesAr = listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء")

        /**
         * Scopes a setting to a card style, e.g. style npc1 and key font give
         * nextPrayerCard_font_npc1.
         */
        @JvmStatic
        fun nextPrayerCardPrefKey(style: String, key: String) = "nextPrayerCard_${key}_$style"
        
        /**
         * Everything is inside one try: any exception is logged with the NextPrayerCard tag and
         * updateAppWidget is skipped, leaving the previous image in place.
         */
        @JvmStatic
        fun drawNextPrayerCardWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val sp = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

                val style = sp.getString("nextPrayerCard_widgetStyle", "npc1") ?: "npc1"
                val fontName = sp.getString(nextPrayerCardPrefKey(style, "font"), "sample3") ?: "sample3"
                val tabLang = sp.getString(nextPrayerCardPrefKey(style, "numberFormat"), "arabic") ?: "arabic"
                // The 12-hour flag is global rather than style-scoped, so every style shares it.
                val use12h = sp.getBoolean("global_use12h", true)

                // Numbers are read as the raw stored object through sp.all and converted by
                // toFloatOrParam with the given fallback, so a value saved under another type does
                // not make a typed getter throw.
                val bgCorner = toFloatOrParam(sp.all[nextPrayerCardPrefKey(style, "cornerRadius")], 20f)
                val bgColor = parseHexIntSafe(0xFF1C1C1E.toInt(), sp.getString(nextPrayerCardPrefKey(style, "bgColor"), null))
                val bgAlpha = toFloatOrParam(sp.all[nextPrayerCardPrefKey(style, "bgAlpha")], 0f)
                val gradFactor = toFloatOrParam(sp.all[nextPrayerCardPrefKey(style, "gradFactor")], 0.45f)
                val gradAngle = sp.getString(nextPrayerCardPrefKey(style, "gradAngle"), "vertical") ?: "vertical"

                val imgColor = parseHexIntSafe(0xFFFFFFFF.toInt(), sp.getString(nextPrayerCardPrefKey(style, "imgColor"), null))
                val imgAlpha = toFloatOrParam(sp.all[nextPrayerCardPrefKey(style, "imgAlpha")], 1f)
                val imgSizePct = toFloatOrParam(sp.all[nextPrayerCardPrefKey(style, "imgSizePct")], 0.8f)

                val glowEnabled = sp.getBoolean(nextPrayerCardPrefKey(style, "showGlow"), true)
                val glowColor = parseHexIntSafe(0xFFFFFFFF.toInt(), sp.getString(nextPrayerCardPrefKey(style, "glowColor"), null))

                val timeSize = toFloatOrParam(sp.all[nextPrayerCardPrefKey(style, "timeSize")], 30f)
                val timeColor = parseHexIntSafe(0xFFFFFFFF.toInt(), sp.getString(nextPrayerCardPrefKey(style, "timeColor"), null))

                val remSize = toFloatOrParam(sp.all[nextPrayerCardPrefKey(style, "remSize")], 16f)
                val remColor = parseHexIntSafe(0xFFFFFFFF.toInt(), sp.getString(nextPrayerCardPrefKey(style, "remColor"), null))
                val remStyle = sp.getString(nextPrayerCardPrefKey(style, "remStyle"), "hm") ?: "hm"
                val remPrefix = sp.getString(nextPrayerCardPrefKey(style, "remPrefix"), "بعد") ?: "بعد"
                val remBgEnabled = sp.getBoolean(nextPrayerCardPrefKey(style, "showRemBg"), true)
                val remBgColor = parseHexIntSafe(0xFF3A3A3C.toInt(), sp.getString(nextPrayerCardPrefKey(style, "remBgColor"), null))
                val progressEnabled = sp.getBoolean(nextPrayerCardPrefKey(style, "showProgress"), true)
                // 0x33FFFFFF fits in an Int, so it needs no toInt(). The 0xFF... and 0x99...
                // colours are Long literals, narrowed to their low 32 bits.
                val progBg = parseHexIntSafe(0x33FFFFFF, sp.getString(nextPrayerCardPrefKey(style, "progressBg"), null))
                val progFill = parseHexIntSafe(0xFFFFFFFF.toInt(), sp.getString(nextPrayerCardPrefKey(style, "progressFill"), null))
                val progressH = toFloatOrParam(sp.all[nextPrayerCardPrefKey(style, "progressHeight")], 4f)

                val labelEnabled = sp.getBoolean(nextPrayerCardPrefKey(style, "showLabel"), true)
                val labelColor = parseHexIntSafe(0x99FFFFFF.toInt(), sp.getString(nextPrayerCardPrefKey(style, "labelColor"), null))

                // Prayer times are read under the style id stored in prayerC_widgetStyle, falling
                // back to this card's own style id when that key is missing.
                val timeStyleId = sp.getString("prayerC_widgetStyle", style) ?: style
                // Each time tries the style-scoped key first (e.g. prayerF_fajr_raw_npc1), then
                // the unscoped fajr_raw, and finally the placeholder --:--.
                val fajrRaw = sp.getString("prayerF_fajr_raw_$timeStyleId", null) ?: sp.getString("fajr_raw", "--:--") ?: "--:--"
                val dhuhrRaw = sp.getString("prayerF_dhuhr_raw_$timeStyleId", null) ?: sp.getString("dhuhr_raw", "--:--") ?: "--:--"
                val asrRaw = sp.getString("prayerF_asr_raw_$timeStyleId", null) ?: sp.getString("asr_raw", "--:--") ?: "--:--"
                val maghribRaw = sp.getString("prayerF_maghrib_raw_$timeStyleId", null) ?: sp.getString("maghrib_raw", "--:--") ?: "--:--"
                val ishaRaw = sp.getString("prayerF_isha_raw_$timeStyleId", null) ?: sp.getString("isha_raw", "--:--") ?: "--:--"
                // Order must match prayerKeys: fajr, dhuhr, asr, maghrib, isha.
                val rawTimes = listOf(fajrRaw, dhuhrRaw, asrRaw, maghribRaw, ishaRaw)

                val nextInfo = findNextPrayer(rawTimes)
                val fontTypeface = FontRegistry.getTypeface(context, fontName)

                val density = context.resources.displayMetrics.density
                val opts = manager.getAppWidgetOptions(appWidgetId)
                // The larger of min and max is used, and 50 dp or less counts as unset, so a
                // reported 40 dp becomes the 320 × 100 dp default. The result is then scaled by
                // density and clamped; 250 dp at density 2 gives 500 px.
                val minWidthDp = maxOf(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0), 
                                      opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0))
                    .let { if (it <= 50) null else it } ?: 320
                val minHeightDp = maxOf(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), 
                                       opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0))
                    .let { if (it <= 50) null else it } ?: 100

                val targetW = (minWidthDp * density).toInt().coerceIn(200, 1200)
                val targetH = (minHeightDp * density).toInt().coerceIn(80, 1200)

                // Positional arguments: several adjacent ones share a type, so reordering them
                // would still compile but draw wrongly.
                val bmp = drawNextPrayerCard(
                    context, targetW, targetH, nextInfo, fontTypeface, tabLang, use12h,
                    bgColor, bgAlpha, bgCorner, imgColor, imgAlpha, imgSizePct,
                    glowEnabled, glowColor, timeSize, timeColor, remSize, remColor, remStyle,
                    remBgEnabled, remBgColor, progressEnabled, progBg, progFill, progressH,
                    gradFactor, gradAngle, remPrefix, labelEnabled, labelColor
                )

                // The bitmap, styling and click action are set on one RemoteViews before the
                // single updateAppWidget call.
                val rv = RemoteViews(context.packageName, R.layout.widget_nextprayer)
                rv.setImageViewBitmap(R.id.next_prayer_image, bmp)
                WidgetStyler.applyStyle(context, rv)
                
                WidgetRenderer.setClickAction(context, rv, R.id.next_prayer_image, style)
                
                manager.updateAppWidget(appWidgetId, rv)
            } catch (e: Exception) {
                WidgetHelpers.logError("Error: ", e.message, "NextPrayerCard")
            }
        }
    }
}
