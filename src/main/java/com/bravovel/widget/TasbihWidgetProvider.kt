/*
 * Renders a tasbih counter widget that shows one phrase with its current and target count, and
 * handles taps to increment, reset, step back or step forward. The phrase list with its counts is
 * stored as JSON in the widget preferences under one key per active style, so every widget on that
 * style shares the counts. The position in the list is kept per widget id in the tasbih_state
 * file. onReceive reads both, changes them, saves them and redraws through updateWidget.
 * updateWidget builds the background, texts, button tints and four broadcast PendingIntents that
 * send taps back to onReceive. A missing, empty or unreadable stored list falls back to three
 * built-in phrases.
 */
package com.bravovel.widget

import styling.WidgetStyler
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import effects.BackgroundEffectFactory
import org.json.JSONArray
import org.json.JSONObject
import app.widget.render.PhraseCounter
import app.widget.render.FontRegistry
import app.widget.render.ProviderDispatch
import app.widget.render.WidgetBitmaps
import app.calendar.BackgroundParams
import app.calendar.BackgroundStyle
import app.calendar.WidgetUpsellHelper
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import app.bitmap.CommonUtils
import app.log.WidgetHelpers

class TasbihWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Key for one style setting, e.g. "textSize" with style "tsb1" gives
         * "tasbih_textSize_tsb1".
         */
        fun buildPrefKey(style: String, key: String) = "tasbih_${key}_$style"

        /**
         * Returns 0 when nothing is stored. The index and the phrase list are saved separately and
         * can disagree, so callers compare it with the list size.
         */
        private fun getTasbihIndex(context: Context, widgetId: Int): Int {
            return context.getSharedPreferences("tasbih_state", Context.MODE_PRIVATE)
                .getInt("current_index_$widgetId", 0)
        }
    }

    /**
     * Schedules the periodic updates when the first widget is placed, whatever
     * isBackgroundServiceEnabled returns.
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
     * All "type_<id>" entries go through one editor applied once, then each widget is drawn.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val prefs = ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
        val edit  = prefs.edit()
        ids.forEach { id -> edit.putString("type_$id", "TasbihWidgetProvider") }
        edit.apply()
        ids.forEach { id -> updateWidget(id, mgr, ctx) }
    }

    /**
     * updateWidget recomputes the size for this id, so the background bitmap is redrawn at the new
     * dimensions.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, i: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, i, opts)
        updateWidget(i, mgr, ctx)
    }



    /**
     * super.onReceive runs first, so standard widget broadcasts still reach onUpdate and the other
     * callbacks. Only the tap intents built in updateWidget carry widget_id. Without it, an update
     * broadcast redraws all tasbih widgets and anything else is ignored.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        val widgetId = intent.getIntExtra("widget_id", -1)

        if (widgetId == -1) {
            if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
                WidgetBitmaps.updateTasbihWidgets(ctx)
            }
            return
        }

        val mgr = AppWidgetManager.getInstance(ctx)

        when (intent.action) {
            "com.example.widget.INCREMENT" -> {
                // Adds one to the shown phrase. One tap past the target keeps the target and moves
                // to the next phrase. Example with targets 33, 33, 34: a tap at 33/33 on phrase 0
                // stores 33 again and moves to index 1 without counting.
                val phrases = loadPhrases(ctx).toMutableList()
                if (phrases.isEmpty()) return

                val tasbihIndex = getTasbihIndex(ctx, widgetId)
                // A stale index is set back to 0, and the tap is not counted.
                if (tasbihIndex >= phrases.size) {
                    saveTasbihIndex(ctx, widgetId, 0)
                    updateWidget(widgetId, mgr, ctx)
                    return
                }

                val phrase = phrases[tasbihIndex]
                val newCurrent  = phrase.current + 1

                if (newCurrent > phrase.count) {
                    if (tasbihIndex < phrases.size - 1) {
                        phrases[tasbihIndex] = phrase.withCurrent(phrase.count)
                        saveTasbihIndex(ctx, widgetId, tasbihIndex + 1)
                    } else {
                        // Last phrase done → reset all to 0 and restart
                        val resetPhrases = phrases.map { it.withCurrent(0) }
                        // Saves and returns at once; falling through to the save below would write
                        // the un-reset list back.
                        savePhrases(ctx, resetPhrases)
                        saveTasbihIndex(ctx, widgetId, 0)
                        updateWidget(widgetId, mgr, ctx)
                        return
                    }
                } else {
                    phrases[tasbihIndex] = phrase.withCurrent(newCurrent)
                }

                // Saved under the current style's key, so the new count shows on every widget
                // using that style.
                savePhrases(ctx, phrases)
                updateWidget(widgetId, mgr, ctx)
            }

            "com.example.widget.RESET" -> {
                // Reset current tasbih counter to 0, keeping all tasbihs
                val mutableList = loadPhrases(ctx).toMutableList()
                val tasbihIdx = getTasbihIndex(ctx, widgetId)
                // With a stale index nothing is saved and no redraw happens.
                if (tasbihIdx < mutableList.size) {
                    mutableList[tasbihIdx] = mutableList[tasbihIdx].withCurrent(0)
                    savePhrases(ctx, mutableList)
                    updateWidget(widgetId, mgr, ctx)
                }
            }

            "com.example.widget.PREVIOUS" -> {
                val tasbihIdx = getTasbihIndex(ctx, widgetId)
                // Stops at the first phrase.
                if (tasbihIdx > 0) {
                    saveTasbihIndex(ctx, widgetId, tasbihIdx - 1)
                    updateWidget(widgetId, mgr, ctx)
                }
            }

            "com.example.widget.NEXT" -> {
                val phrases = loadPhrases(ctx)
                val tasbihIdx = getTasbihIndex(ctx, widgetId)
                // Stops at the last phrase; with three phrases, index 2 does not advance.
                if (tasbihIdx < phrases.size - 1) {
                    saveTasbihIndex(ctx, widgetId, tasbihIdx + 1)
                    updateWidget(widgetId, mgr, ctx)
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                WidgetBitmaps.updateTasbihWidgets(ctx)
            }
        }
    }

    /**
     * Serialises text, count and current of each phrase into a JSON array under
     * "tasbih_phrases_<style>". The style is read at save time, and loadPhrases resolves the key
     * the same way.
     */
    private fun savePhrases(context: Context, phrases: List<PhraseCounter>) {
        val prefs = WidgetBitmaps.getWidgetPreferences(context)
        val style = prefs.getString("tasbih_widgetStyle", "tsb1") ?: "tsb1"
        val arr   = JSONArray()
        phrases.forEach {
            arr.put(JSONObject().apply {
                put("text",    it.text)
                put("count",   it.count)
                put("current", it.current)
            })
        }
        prefs.edit().putString("tasbih_phrases_$style", arr.toString()).apply()
    }

    /**
     * Kept per widget id, so widgets on one style share counts but may show different phrases.
     */
    private fun saveTasbihIndex(context: Context, widgetId: Int, index: Int) {
        context.getSharedPreferences("tasbih_state", Context.MODE_PRIVATE)
            .edit().putInt("current_index_$widgetId", index).apply()
    }

    /**
     * Draws one widget and wires its taps. Exceptions are logged, and the widget keeps its
     * previous content.
     */
    private fun updateWidget(i: Int, manager: AppWidgetManager, context: Context) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_tasbih)
            WidgetStyler.applyStyle(context, views)

            // ── 1. الأبعاد الديناميكية ──
            val defaultHeightPx = 250; val defaultWidthPx = 250
            val minWidthPx = 200; val minHeightPx = 200
            val maxWidthPx = Int.MAX_VALUE; val maxHeightPx = Int.MAX_VALUE
            // Pixel size for this id, with 250 as the default and ranges starting at 200 per side.
            // The result sizes the background bitmap and bounds the phrase width.
            val (currentWPx, currentHPx) = WidgetUpsellHelper.computeWidgetSize(
                context, manager, i,
                defaultHeightPx, defaultWidthPx,
                IntRange(minWidthPx, maxWidthPx), IntRange(minHeightPx, maxHeightPx),
                72
            )

            // حساب الكثافة
            val density   = context.resources.displayMetrics.density
            val widthPx   = currentWPx
            val heightPx  = currentHPx

            // ── 2. قراءة التفضيلات ──
            val prefs = WidgetBitmaps.getWidgetPreferences(context)
            val style = prefs.getString("tasbih_widgetStyle", "tsb1") ?: "tsb1"

            // Numbers are read untyped from prefs.all and converted by WidgetUtils.toFloat;
            // colours are strings parsed against a built-in default.
            val radius      = WidgetUtils.toFloat(prefs.all[buildPrefKey(style, "cornerRadius")], 30f)
            val showGrad    = prefs.getBoolean(buildPrefKey(style, "showGradient"), true)
            val bgStart     = WidgetUtils.parseHexOrDefault(0xFF1E88E5.toInt(), prefs.getString(buildPrefKey(style, "bgColor"), null))
            val alpha       = WidgetUtils.toFloat(prefs.all[buildPrefKey(style, "bgAlpha")], 0.95f)
            val bgEnd       = WidgetUtils.parseHexOrDefault(0xFF0D47A1.toInt(), prefs.getString(buildPrefKey(style, "gradEndColor"), null))
            val textColor   = WidgetUtils.parseHexOrDefault(0xFFFFFFFF.toInt(), prefs.getString(buildPrefKey(style, "textColor"), null))
            val countColor  = WidgetUtils.parseHexOrDefault(0xFFFFD700.toInt(), prefs.getString(buildPrefKey(style, "counterColor"), null))
            val textSize    = WidgetUtils.toFloat(prefs.all[buildPrefKey(style, "textSize")], 22f)
            val countSize   = WidgetUtils.toFloat(prefs.all[buildPrefKey(style, "counterSize")], 18f)
            val btnColor    = WidgetUtils.parseHexOrDefault(0xFFFFFFFF.toInt(), prefs.getString(buildPrefKey(style, "buttonsColor"), null))
            val textFontKey = prefs.getString(buildPrefKey(style, "textFontFamily"),    "example3") ?: "example3"
            val mathFontKey = prefs.getString(buildPrefKey(style, "counterFontFamily"), "example3") ?: "example3"
            val textTF      = FontRegistry.getTypeface(context, textFontKey)
            val mathTF      = FontRegistry.getTypeface(context, mathFontKey)

            // ── 3. الخلفية ──
            val globalGlass    = WidgetUtils.isGlassEnabled(context)
            // The per-style glass flag overrides the global setting, which serves only as its
            // default. Glass wins over gradient, and solid is used when both are off.
            val styleGlassPref = prefs.getBoolean(buildPrefKey(style, "enableGlass"), globalGlass)
            val backgroundStyle = when {
                styleGlassPref -> BackgroundStyle.GLASS
                showGrad       -> BackgroundStyle.GRADIENT
                else           -> BackgroundStyle.SOLID
            }
             // Built only for the glass style; null otherwise.
             val glassConfig = if (styleGlassPref) BackgroundEffectFactory.createGlassConfig(
                prefs, ProviderDispatch(style, 9), radius
            ) else null

            // ── 4. تمرير الكثافة إلى هنا ──
            views.setImageViewBitmap(R.id.bg_widget,
                CommonUtils.createGradientBitmap(context, BackgroundParams(backgroundStyle, widthPx, heightPx, radius, density, bgStart, alpha, bgEnd, glassConfig)))

            // ── 5. النصوص ──
            val phrases       = loadPhrases(context)
            val currentTasbihIdx = getTasbihIndex(context, i)

            // With an empty list or a stale index, the phrase and counter views are not set in
            // this draw.
            if (phrases.isNotEmpty() && currentTasbihIdx < phrases.size) {
                val p = phrases[currentTasbihIdx]
                // The phrase wraps within 85% of the widget width, e.g. 300 px gives 255 px.
                views.setImageViewBitmap(R.id.tasbih_text,
                    WidgetBitmaps.createWrappedTextBitmap(context, p.text, textColor, textSize, textTF, widthPx * 0.85f))
                views.setImageViewBitmap(R.id.tasbih_counter,
                    WidgetBitmaps.createWrappedTextBitmap(context, "${p.current}/${p.count}", countColor, countSize, mathTF, 0f))
            }

            // ── 6. الأزرار ──
            views.setInt(R.id.prev_icon,  "setColorFilter", btnColor)
            views.setInt(R.id.reset_icon, "setColorFilter", btnColor)
            views.setInt(R.id.next_icon,  "setColorFilter", btnColor)

            // ── 7. PendingIntents ──
            val baseId = i * 10

            // FLAG_IMMUTABLE is set because Android 12 and later require each PendingIntent to
            // declare its mutability.
            fun buildAction(action: String, reqCode: Int) = PendingIntent.getBroadcast(
                context, reqCode,
                Intent(context, TasbihWidgetProvider::class.java).apply {
                    this.action = action
                    putExtra("widget_id", i)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Tapping the phrase area counts; the three buttons step back, reset and step forward.
            views.setOnClickPendingIntent(R.id.tasbih_container,  buildAction("com.example.widget.INCREMENT", baseId + 1))
            views.setOnClickPendingIntent(R.id.btn_prev_widget,   buildAction("com.example.widget.PREVIOUS",  baseId + 2))
            views.setOnClickPendingIntent(R.id.btn_reset,         buildAction("com.example.widget.RESET",     baseId + 3))
            views.setOnClickPendingIntent(R.id.btn_next_widget,   buildAction("com.example.widget.NEXT",      baseId + 4))

            manager.updateAppWidget(i, views)
        } catch (e: Exception) {
            WidgetHelpers.logErrorWithException( "❌ Error: ", e.message, "TasbihWidget", e)
        }
    }

    /**
     * Used when nothing valid is stored. It is written to preferences only once an increment or
     * reset saves it.
     */
    private fun defaultPhrases() = listOf(
        PhraseCounter("سبحان الله",   33, 0),
        PhraseCounter("الحمد لله",    33, 0),
        PhraseCounter("الله أكبر",    34, 0)
    )

    /**
     * Returns the defaults when the key is missing, the array is empty, or an entry lacks text,
     * count or current, because JSONObject getters throw into the catch.
     */
    private fun loadPhrases(context: Context): List<PhraseCounter> {
        val prefs = WidgetBitmaps.getWidgetPreferences(context)
        val style = prefs.getString("tasbih_widgetStyle", "tsb1") ?: "tsb1"
        val json  = prefs.getString("tasbih_phrases_$style", null) ?: return defaultPhrases()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                PhraseCounter(obj.getString("text"), obj.getInt("count"), obj.getInt("current"))
            }.ifEmpty { defaultPhrases() }
        } catch (e: Exception) { defaultPhrases() }
    }
}
