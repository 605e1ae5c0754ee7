/*
 * Renders a hadith into a single bitmap for each placed home-screen widget and routes a tap on it
 * back into the app. The companion's updateWidget does all the drawing: it reads per-style
 * settings from the HomeWidgetPreferences store, calls nextHadith once per redraw, caches the
 * result, sizes the bitmap from the widget's options and pushes RemoteViews through the
 * AppWidgetManager. Update, resize, time-change and date-change callbacks all funnel into
 * updateWidget. A tap returns as a HADITH_CLICK broadcast to this same receiver, which forwards
 * the drawn text and source to MainActivity.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import render.createHadithBitmap
import render.nextHadith
import render.parseHexIntOrDefault
import render.toFloatOrTwenty
import util.WidgetUtils
import kotlin.math.max

/**
 * Home Screen widget provider for displaying Ahadith (prophetic Hadiths).
 *
 * This widget shows:
 * - Hadith quote text
 * - Source/reference (رواه البخاري، etc.)
 *
 * Supports click to open MainActivity with Hadith modal.
 *
 * Also redraws all instances on TIME_SET and DATE_CHANGED broadcasts.
 */
class HadithWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each id is mapped to this provider's name under type_<id> in the widget_types store,
        // with one editor and an asynchronous apply() per id.
        ids.forEachIndexed { i, id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", "HadithWidgetProvider").apply()
        }
        // Each id is drawn separately, and a failure inside updateWidget is caught there, so it
        // does not stop the remaining ids.
        ids.forEach { id -> updateWidget(id, mgr, ctx) }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // super.onReceive runs first so the platform's standard dispatch to onUpdate, onEnabled
        // and onAppWidgetOptionsChanged still happens.
        super.onReceive(ctx, intent)

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> {
                val mgr = AppWidgetManager.getInstance(ctx)
                // Time and date broadcasts carry no widget ids, so the ids of every instance of
                // this provider are fetched from the manager.
                val ids = mgr.getAppWidgetIds(ComponentName(ctx, HadithWidgetProvider::class.java))
                ids.forEach { updateWidget(it, mgr, ctx) }
            }

            "HADITH_CLICK" -> {
                // The extras come from the click intent built in updateWidget; a missing extra
                // becomes an empty string, so MainActivity always receives both keys.
                val hadithText = intent.getStringExtra("hadith_text") ?: ""
                val hadithSource = intent.getStringExtra("hadith_source") ?: ""

                val i = Intent(ctx, MainActivity::class.java).apply {
                    // A broadcast receiver has no activity task of its own, so NEW_TASK is needed
                    // to start an activity from it; CLEAR_TOP removes any activities above an
                    // existing MainActivity in that task.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("show_hadith", true)
                    putExtra("hadith_text", hadithText)
                    putExtra("hadith_source", hadithSource)
                }
                ctx.startActivity(i)
            }
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // Schedule all periodic updates when first widget is added
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx)
        else WidgetHelper.scheduleAllUpdates(ctx)
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions)
        // A resize changes the min and max size options, so the bitmap is redrawn at the new
        // dimensions.
        updateWidget(appWidgetId, mgr, ctx)
    }

    companion object {
        /**
         * Every step runs inside one try, so any exception is only logged and this id keeps
         * whatever it last displayed.
         */
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

                // The chosen style, which defaults to hadith1, is appended to every other key, so
                // each style keeps its own font, radius and colours.
                val style       = prefs.getString("hadith_widgetStyle", "hadith1") ?: "hadith1"
                val fontKey     = prefs.getString("hadith_font_$style", "ayman3") ?: "ayman3"
                // The value is read through prefs.all instead of getFloat, so an Int, Long or
                // String stored under this key reaches the converter rather than making getFloat
                // throw ClassCastException.
                val radius      = prefs.all["hadith_cornerRadius_$style"].toFloatOrTwenty()
                val bgColor     = parseHexIntOrDefault(0xFF1C1C1E.toInt(), prefs.getString("hadith_bgColor_$style",     null))
                val textColor   = parseHexIntOrDefault(0xFFFFFFFF.toInt(), prefs.getString("hadith_textColor_$style",   null))
                val quoteColor  = parseHexIntOrDefault(0xFFFFFFFF.toInt(), prefs.getString("hadith_quoteColor_$style",  null))
                val sourceColor = parseHexIntOrDefault(0xFFAEAEB2.toInt(), prefs.getString("hadith_sourceColor_$style", null))

                // Pick the Hadith to show
                val (hadithText, sourceText) = nextHadith(context)

                // Cache current Hadith
                prefs.edit().apply {
                    // These keys are fixed and shared by all instances, so they hold whichever
                    // widget's hadith was drawn last.
                    putString("hadith_current_text",   hadithText)
                    putString("hadith_current_source", sourceText)
                    apply()
                }

                val typeface = FontRegistry.getTypeface(context, fontKey)

                // Get widget size from appWidgetOptions with fallback defaults
                val density = context.resources.displayMetrics.density
                val ops = manager.getAppWidgetOptions(appWidgetId)
                val minW = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                val maxW = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                val minH = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                val maxH = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)

                // The larger of min and max is used, in dp; 50 or less, including the 0 from a
                // missing option, falls back to 320 by 100 dp.
                val rawW = max(minW, maxW).takeIf { it > 50 } ?: 320
                val rawH = max(minH, maxH).takeIf { it > 50 } ?: 100

                // Example: 320 dp at density 2.75 gives 880 px, inside 200..1200; 500 dp at
                // density 3 gives 1500 and is cut to 1200; 100 dp height gives 275 px.
                val bmpW = (rawW * density).toInt().coerceIn(200, 1200)
                val bmpH = (rawH * density).toInt().coerceIn(80, 1200)

                val bitmap = createHadithBitmap(
                    context = context,
                    widthPx = bmpW,
                    heightPx = bmpH,
                    hadithText = hadithText,
                    sourceText = sourceText,
                    typeface = typeface,
                    radiusDp = radius,
                    bgColor = bgColor,
                    textColor = textColor,
                    quoteColor = quoteColor,
                    sourceColor = sourceColor
                )

                val views = RemoteViews(context.packageName, R.layout.widget_hadith).apply {
                    setImageViewBitmap(R.id.hadith_image, bitmap)
                    WidgetStyler.applyStyle(context, this)
                }

                // Click to open MainActivity with Hadith modal
                val clickIntent = Intent(context, HadithWidgetProvider::class.java).apply {
                    // The extras carry the exact text and source drawn here, so a tap forwards the
                    // hadith shown rather than picking a new one.
                    action = "HADITH_CLICK"
                    putExtra("hadith_text", hadithText)
                    putExtra("hadith_source", sourceText)
                }

                // PendingIntents are matched on intent fields, not extras, so the request code
                // appWidgetId + 7000 keeps each widget's intent distinct (widget 12 uses 7012),
                // and FLAG_UPDATE_CURRENT swaps in the newest extras.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId + 7000,
                    clickIntent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Android 12 and later require an explicit mutability flag, so
                        // FLAG_IMMUTABLE is added only there.
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    },
                )

                views.setOnClickPendingIntent(R.id.hadith_image, pendingIntent)

                manager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e("HadithWidget", "Error: ${e.message}")
            }
        }

        const val ZERO_INDEX = 0
    }
}
