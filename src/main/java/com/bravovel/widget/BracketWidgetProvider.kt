/*
 * Builds the home-screen widget for a 32-team bracket as a single bitmap and pushes it through
 * RemoteViews. The team list lives in a companion field shared by every provider instance.
 * onUpdate and the "BRACKET_REFRESH" broadcast fill it from WidgetRenderer.loadBracketTeams, and
 * onUpdate falls back to a JSON copy in SharedPreferences. updateWidget only draws when exactly 32
 * teams are in memory: the teams go to q0_2.w, an optional glass card is laid over the result, and
 * a tap-to-refresh broadcast is attached. onAppWidgetOptionsChanged renders straight from memory,
 * so after a process restart it can show the empty placeholder until onUpdate runs.
 */
package com.bravovel.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.graphics.createBitmap
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import app.bitmap.CommonUtils
import app.log.WidgetHelpers
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import com.google.android.gms.internal.play_billing.q0_2
import styling.WidgetStyler
import receiver.BackgroundRefreshReceiver
import org.json.JSONArray
import org.json.JSONObject

class BracketWidgetProvider : AppWidgetProvider() {

    companion object {
        private val cache = mutableMapOf<Int, Triple<Bitmap?, List<Int>, List<Int>>>()
        /**
         * Held in the companion, so it outlives a single broadcast while the process lives. It
         * only ever holds a list that updateWidget treats as ready when its size is exactly 32.
         */
        private var teams: List<JSONObject> = emptyList()

        /**
         * Reads the style and blur or glass flags from "HomeWidgetPreferences" and renders from
         * the shared teams list. Every path ends in updateAppWidget with a refresh click on the
         * background, including the placeholder path and a failed render.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            val views = RemoteViews(context.packageName, R.layout.widget_bracket_layout)
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val isBlurEnabled = prefs.getBoolean("widget_blur_enabled", false)
            val isGlassEnabled = prefs.getBoolean("bracket_glassEnabled", false)

            WidgetStyler.applyStyle(context, views)

            // Any count other than 32 clears the image and shows only the tappable background, so
            // an empty or partial list never reaches the drawing code.
            if (teams.size != 32) {
                views.setImageViewBitmap(R.id.widget_32_img, null)
                val refreshUri = "bracketwidget://refresh".toUri()
                val intent = Intent(context, BackgroundRefreshReceiver::class.java).apply {
                    data = refreshUri
                    action = "es.antonborri.home_widget.action.BACKGROUND"
                }
                // Request code 0 and an identical intent for every widget id mean all instances
                // share one PendingIntent, and FLAG_UPDATE_CURRENT just refreshes it.
                val refreshPI = PendingIntent.getBroadcast(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(android.R.id.background, refreshPI)
                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }

            try {
                val density = context.resources.displayMetrics.density
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)

                val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320)
                val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 320)
                // The smaller of max width and max height gives a square side in pixels. For
                // example, 180 x 200 dp at density 2.75 gives 495 px, while 180 dp at density 1
                // gives 180 px, which the next line raises to the 300 px floor.
                val sizePx = (minOf(maxWidth, maxHeight) * density).toInt()
                val widgetPx = if (sizePx > 300) sizePx else 300

                // A missing key falls back to the default string, and a malformed stored string
                // makes parseColor throw, which lands on the same default.
                val bgColor = try { Color.parseColor(prefs.getString("bracket_bgColor", null) ?: "#0E7C3A") } catch (_: Exception) { "#0E7C3A".toColorInt() }
                val lineColor = try { Color.parseColor(prefs.getString("bracket_lineColor", null) ?: "#3FDB6D") } catch (_: Exception) { "#3FDB6D".toColorInt() }
                val title = prefs.getString("bracket_title", null) ?: "دور الـ 32"
                // Used only by the glass overlay below, not by the base bracket drawing.
                val cornerRadius = prefs.getFloat("bracket_cornerRadius", 20f) // radius

                val bgBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.bracket32_bg)

                // تحميل أسماء الأعلام والشعارات
                val teamNames = teams.map { it.optString("name", "") }
                // Keyed by team name, so teams with the same name keep the last flag loaded. A
                // team whose flag fails to load is simply absent from the map.
                val flags = HashMap<String, Bitmap>()
                teams.forEach { team ->
                    val name = team.optString("name", "")
                    val flagName = team.optString("flag", "")
                    val bitmap = WidgetRenderer.loadBitmap(context, flagName)
                    if (bitmap != null) flags[name] = bitmap
                }

                // إرسال البيانات المحمّلة إلى دالة الرسم
                var finalBmp = q0_2.w(
                    widgetPx, teamNames, flags, bgBitmap, title,
                    lineColor, bgColor, isBlurEnabled
                )
                // The glass card is drawn over the finished bracket at the same widgetPx square
                // size. If building it throws, the error is logged and the plain bracket is still
                // shown.
                if (isGlassEnabled) {
                    try {
                        val glassConfig = GlassConfig(
                            cornerRadiusDp = cornerRadius,
                            topRightAlpha = 110,
                            bottomLeftAlpha = 5,
                            enableGlow = prefs.getBoolean("bracket_glassEnableGlow", true),
                            enableReflection = prefs.getBoolean("bracket_glassEnableReflection", true),
                            enableBlur = prefs.getBoolean("bracket_glassEnableBlur", true),
                            glowIntensity = prefs.getFloat("bracket_glassGlowIntensity", 0.4f),
                            reflectionIntensity = prefs.getFloat("bracket_glassReflectionIntensity", 0.4f),
                            blurIntensity = prefs.getFloat("bracket_glassBlurIntensity", 0.4f),
                            borderType = GlassBorderType.OUTER,
                            borderOffsetDp = prefs.getFloat("bracket_glassBorderOffset", 0.5f),
                            maxStrokeWidthDp = prefs.getFloat("bracket_glassMaxStrokeWidth", 1.2f),
                            glassAlpha = prefs.getFloat("bracket_glassAlpha", 0.85f),
                            tintColor = try { Color.parseColor(prefs.getString("bracket_glassTintColor", null) ?: "#0FB4C8FF") } catch (_: Exception) { Color.argb(15, 180, 200, 255) },

                            // قراءة الـ 4 سماكات من الـ SharedPreferences
                            topRightThickness = prefs.getFloat("bracket_glassTopRightThickness", 0.8f),
                            topLeftThickness = prefs.getFloat("bracket_glassTopLeftThickness", 0.0f),
                            bottomRightThickness = prefs.getFloat("bracket_glassBottomRightThickness", 0.0f),
                            bottomLeftThickness = prefs.getFloat("bracket_glassBottomLeftThickness", 0.8f)
                        )

                        // The bracket goes down first and the glass card on top, both at the
                        // origin, so the card's translucent edges sit over the bracket.
                        val glassBmp = CommonUtils.createCardBitmap(widgetPx, widgetPx, density, glassConfig)
                        val combinedBmp = createBitmap(widgetPx, widgetPx)
                        val canvas = Canvas(combinedBmp)
                        canvas.drawBitmap(finalBmp, 0f, 0f, null)
                        canvas.drawBitmap(glassBmp, 0f, 0f, null)
                        // Once drawn into combinedBmp the card's pixels are no longer needed, so
                        // its memory is released right away.
                        glassBmp.recycle()
                        finalBmp = combinedBmp
                    } catch (e: Exception) {
                        Log.e("BracketWidget", "Glass error: ${e.message}")
                    }
                }
                views.setImageViewBitmap(R.id.widget_32_img, finalBmp)

            } catch (e: Exception) {
                // A failure here leaves the image unset on this RemoteViews, but the code below
                // still attaches the refresh click and pushes the update.
                WidgetHelpers.logError("❌ render: ", e.message, "BracketWidget")
            }

            // Set after rendering so the background stays tappable whether drawing succeeded or
            // failed.
            val refreshUri = "bracketwidget://refresh".toUri()
            val intent = Intent(context, BackgroundRefreshReceiver::class.java).apply {
                data = refreshUri
                action = "es.antonborri.home_widget.action.BACKGROUND"
            }
            val refreshPI = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(android.R.id.background, refreshPI)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * A resize changes the max width and height options, so the square size is recomputed from the
     * teams already in memory.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // Any other action is left to the default AppWidgetProvider dispatch above.
        if (intent.action == "BRACKET_REFRESH") {
            val loadedTeams = WidgetRenderer.loadBracketTeams(ctx)
            // A load that doesn't return exactly 32 teams leaves the previous list and its cached
            // copy untouched.
            if (loadedTeams.size == 32) {
                teams = loadedTeams
                WidgetRenderer.cacheBracketTeams(ctx, loadedTeams)
            }
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = WidgetHelpers.getWidgetIds(ctx, BracketWidgetProvider::class.java, mgr)
            // onUpdate calls loadBracketTeams again, so one refresh broadcast loads the teams
            // twice before each widget id is redrawn.
            if (ids.isNotEmpty()) BracketWidgetProvider().onUpdate(ctx, mgr, ids)
        }
    }

    /**
     * Prefers a fresh load of 32 teams. Otherwise it keeps any list already in memory, and only
     * when memory is empty reads the JSON array under "bracket_teams".
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val loaded = WidgetRenderer.loadBracketTeams(ctx)
        if (loaded.size == 32) {
            teams = loaded
            WidgetRenderer.cacheBracketTeams(ctx, loaded)
        } else if (teams.isEmpty()) {
            teams = try {
                val cache = ctx.getSharedPreferences("widget_bracket_cache", Context.MODE_PRIVATE)
                val json = cache.getString("bracket_teams", null)
                if (json != null) {
                    val arr = JSONArray(json)
                    (0 until arr.length()).map { arr.getJSONObject(it) }
                } else emptyList()
            } catch (_: Exception) { emptyList() }
        }

        // Every id gets its own render, because each instance can report a different size.
        for (appWidgetId in ids) {
            updateWidget(appWidgetId, mgr, ctx)
        }
    }
}
