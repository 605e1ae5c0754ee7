/*
 * Renders a football group standings home-screen widget from JSON cached in per-widget
 * SharedPreferences, styled by settings read from the shared "HomeWidgetPreferences" file under
 * keys built with prefKey. Android broadcasts and button taps arrive at onReceive, which changes
 * the stored group number or clears the cached data and then calls updateWidget. updateWidget
 * draws the background, title, headers and up to four team rows as bitmaps into a RemoteViews and
 * pushes it. If no data is cached, it instead hands a StandingsSaver to the shared executor and
 * shows a loading title. Team logos come from a process-wide cache, and any that are missing start
 * a WidgetImageLoader thread after the push.
 */
package com.bravovel.widget

import B.StringUtils
import I4.WidgetStyler
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import J0.PostTask
import org.json.JSONObject
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.StandingsSaver
import app.widget.render.WidgetImageLoader
import app.widget.render.WidgetScope
import app.calendar.WidgetUtils
import java.util.LinkedHashMap

/**
 * AppWidgetProvider instances are created per broadcast, so anything that must outlive one call
 * lives in the companion object.
 */
class GroupStandingsWidgetProvider : AppWidgetProvider() {

    /**
     * Companion state is process-wide: every widget instance shares it, and it is lost when the
     * process is killed.
     */
    companion object {
        val executor = WidgetScope()
        var lastUpdateTime = 0L
        var loading = false
        /**
         * Keyed by team logo URL and read by updateWidget before it starts any loader threads.
         */
        val logoCache = LinkedHashMap<String, android.graphics.Bitmap>()

        fun updateGroupStandingsWidgets(context: Context) = WidgetScope.updateGroupStandingsWidgets(context)

        /**
         * Copies the bitmap into a same-sized ARGB_8888 bitmap clipped to a rounded rectangle,
         * then strokes a faint 1px border along that outline.
         */
        fun roundCorners(bitmap: android.graphics.Bitmap): android.graphics.Bitmap {
            val output = android.graphics.Bitmap.createBitmap(bitmap.width, bitmap.height, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(output)
            output.eraseColor(android.graphics.Color.TRANSPARENT)
            
            val path = android.graphics.Path()
            // The radius is 8 canvas units, meaning pixels of the bitmap rather than dp.
            path.addRoundRect(android.graphics.RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), 8f, 8f, android.graphics.Path.Direction.CW)
            canvas.clipPath(path)
            
            canvas.drawBitmap(bitmap, 0f, 0f, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG))
            
            val borderPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = 1f
                color = android.graphics.Color.argb(30, 255, 255, 255) // Subtle white highlight
            }
            // The clip is still active, so only the inner half of the 1px stroke, which is centred
            // on the path, is drawn.
            canvas.drawPath(path, borderPaint)
            
            return output
        }

        // Builds the style-specific preference key for the group widget
        fun prefKey(style: String, key: String) = StringUtils.concat("group_", key, "_", style)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // The base class routes the standard widget broadcasts, including the repeating alarm's
        // update intent that carries EXTRA_APPWIDGET_IDS, to onUpdate and the other callbacks.
        super.onReceive(ctx, intent)
        val widgetId = intent.getIntExtra("widgetId", -1)
        // Only the intents built for the widget buttons carry "widgetId"; anything without it
        // falls back to -1 and ends here.
        if (widgetId == -1) {
            if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) WidgetScope.updateGroupStandingsWidgets(ctx)
            return
        }

        // Each widget has its own preferences file, e.g. widget 7 uses "group_data_7", holding
        // "all_groups" and "current_group".
        val prefs = ctx.getSharedPreferences("group_data_$widgetId", Context.MODE_PRIVATE)

        when (intent.action) {
            "GROUP_REFRESH" -> {
                // Putting null removes the key, so updateWidget sees no data and takes its loading
                // path.
                prefs.edit().putString("all_groups", null).apply()
            }
            "GROUP_NEXT" -> {
                val cur = prefs.getInt("current_group", 1)
                prefs.edit().putInt("current_group", if (cur < 12) cur + 1 else 1).apply()
            }
            "GROUP_PREV" -> {
                val cur = prefs.getInt("current_group", 1)
                prefs.edit().putInt("current_group", if (cur > 1) cur - 1 else 12).apply()
            }
        }

        val mgr = AppWidgetManager.getInstance(ctx)
        // apply() updates the in-memory preferences at once, so this redraw already reads the new
        // group or the cleared data.
        updateWidget(widgetId, mgr, ctx)
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, widgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, widgetId, opts)
        updateWidget(widgetId, mgr, ctx)
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Records each id as a group-standings widget in "widget_types" under "type_<id>".
        ids.forEachIndexed { index, id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$id", "GroupStandingsWidgetProvider").apply()
        }

        for (id in ids) updateWidget(id, mgr, ctx)

        val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(ctx, GroupStandingsWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per app, so each
        // onUpdate replaces its ids extra with the latest array.
        val pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Repeats every 300000 ms (5 minutes), first firing 5 minutes from now; setting an alarm
        // with a matching PendingIntent replaces the earlier one, and RTC does not wake the
        // device.
        alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 300000, 300000, pi)
    }

    fun updateWidget(widgetId: Int, mgr: AppWidgetManager, ctx: Context) {
        try {
            val homePrefs = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // The ?: also covers a null stored under the key, so style is never null.
            val style = homePrefs.getString("group_widgetStyle", "gw1") ?: "gw1"

            val views = RemoteViews(ctx.packageName, R.layout.group_standings_widget)
            val prefs = ctx.getSharedPreferences("group_data_$widgetId", Context.MODE_PRIVATE)
            WidgetStyler.applyStyle(ctx, views)

            val fontName = homePrefs.getString(prefKey(style, "font"), "appfont14") ?: "appfont14"
            // Numeric settings are read through homePrefs.all, so the raw stored value, or null
            // when absent, is passed whatever type it was saved as.
            val cornerRadius = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "cornerRadius")], 20f)
            val showGradient = homePrefs.getBoolean(prefKey(style, "showGradient"), true)
            // Each color passes a fixed ARGB value together with the stored string, which is null
            // when the setting is unset.
            val bgColor = WidgetScope.parseHexColor2(0xFF1E1E2E.toInt(), homePrefs.getString(prefKey(style, "bgColor"), null))
            val bgAlpha = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "bgAlpha")], 0.95f)
            val gradEndColor = WidgetScope.parseHexColor2(0xFF151525.toInt(), homePrefs.getString(prefKey(style, "gradEndColor"), null))
            
            val textColor = WidgetScope.parseHexColor2(0xFFF5F5F5.toInt(), homePrefs.getString(prefKey(style, "textColor"), null))
            val accentColor = WidgetScope.parseHexColor2(0xFFF5F5F5.toInt(), homePrefs.getString(prefKey(style, "accentColor"), null))
            
            val titleSize = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "titleSize")], 16f)
            val headerSize = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "headerSize")], 11f)
            val teamNameSize = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "teamNameSize")], 14f)
            val statSize = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "statSize")], 14f)

            val typeface = FontRegistry.getTypeface(ctx, fontName)

            // Without a per-style "enableGlass" flag, the choice falls back to
            // WidgetUtils.isGlassEnabled.
            val useGlass = homePrefs.getBoolean(prefKey(style, "enableGlass"), WidgetUtils.isGlassEnabled(ctx))
            if (useGlass) {
                val density = ctx.resources.displayMetrics.density
                val opts = mgr.getAppWidgetOptions(widgetId)
                val wDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300)
                val hDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300)
                val width = (wDp * density).toInt().coerceAtLeast(150)
                val height = (hDp * density).toInt().coerceAtLeast(150)
                
                val enableGlow = homePrefs.getBoolean(prefKey(style, "glassEnableGlow"), true)
                val enableReflection = homePrefs.getBoolean(prefKey(style, "glassEnableReflection"), true)
                val enableBlur = homePrefs.getBoolean(prefKey(style, "glassEnableBlur"), true)
                val glowIntensity = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "glassGlowIntensity")], 0.4f)
                val reflectionIntensity = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "glassReflectionIntensity")], 0.4f)
                val blurIntensity = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "glassBlurIntensity")], 0.4f)
                val borderTypeStr = homePrefs.getString(prefKey(style, "glassBorderType"), "CENTER")
                // valueOf throws on an unknown or misspelled name, which is caught so the border
                // falls back to CENTER.
                val borderType = try { GlassBorderType.valueOf(borderTypeStr ?: "CENTER") } catch (e: Exception) { GlassBorderType.CENTER }
                val borderOffset = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "glassBorderOffset")], 0.5f)
                val maxStrokeWidth = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "glassMaxStrokeWidth")], 1.2f)
                val tr = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "glassTopRightThickness")], 0.8f)
                val tl = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "glassTopLeftThickness")], 0.0f)
                val br = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "glassBottomRightThickness")], 0.0f)
                val bl = WidgetScope.toFloatOrTwenty(homePrefs.all[prefKey(style, "glassBottomLeftThickness")], 0.8f)

                // topRightAlpha 110 and bottomLeftAlpha 5 are fixed here and cannot be changed
                // from preferences.
                val config = GlassConfig(cornerRadiusDp = cornerRadius, topRightAlpha = 110, bottomLeftAlpha = 5, enableGlow = enableGlow, enableReflection = enableReflection, enableBlur = enableBlur, glowIntensity = glowIntensity, reflectionIntensity = reflectionIntensity, blurIntensity = blurIntensity, borderType = borderType, borderOffsetDp = borderOffset, maxStrokeWidthDp = maxStrokeWidth, topRightThickness = tr, topLeftThickness = tl, bottomRightThickness = br, bottomLeftThickness = bl)
                val glassBitmap = CommonUtils.createCardBitmap(width, height, density, config)
                views.setImageViewBitmap(R.id.widget_bg, glassBitmap)
            } else {
                // Picks a prebuilt background by radius bucket; e.g. the default 20 is above 10
                // and at most 25, giving bg_r1.
                val bgRes = when { 
                    cornerRadius <= 10f -> R.drawable.bg_r0
                    cornerRadius <= 25f -> R.drawable.bg_r1
                    cornerRadius <= 45f -> R.drawable.bg_r2
                    cornerRadius <= 75f -> R.drawable.bg_r3
                    else -> R.drawable.bg_r4 
                }

                // The clip-to-outline call is only issued on Android 12 (S) and later.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    views.setBoolean(R.id.widget_bg, "setClipToOutline", true)
                }

                // A generated gradient bitmap is used only when gradients are on and alpha is
                // above 0.01; otherwise the drawable is tinted with bgColor.
                if (showGradient && bgAlpha > 0.01f) {
                    views.setImageViewBitmap(R.id.widget_bg, WidgetScope.createAlphaGradientBitmap(bgAlpha, bgColor, gradEndColor))
                } else {
                    views.setImageViewResource(R.id.widget_bg, bgRes)
                    views.setInt(R.id.widget_bg, "setColorFilter", bgColor)
                    // Alpha maps from 0–1 to 0–255 and truncates, e.g. 0.95 × 255 = 242.25 becomes
                    // 242.
                    views.setInt(R.id.widget_bg, "setImageAlpha", (bgAlpha * 255).toInt())
                }
            }

            val gj = prefs.getString("all_groups", null)

            // No cached standings: a StandingsSaver for this widget goes to the shared executor,
            // only the loading title is drawn, and the method returns before any rows or buttons
            // are set.
            if (gj == null) {
                executor.refreshThrottled(StandingsSaver(prefs, this, ctx, mgr, widgetId))
                views.setImageViewBitmap(R.id.tvTitle, WidgetScope.createCenteredTextBitmap(ctx, "جاري التحميل...", textColor, titleSize, typeface, 64))
                mgr.updateAppWidget(widgetId, views)
                return
            }

            // Cached data is rendered right away, and a PostTask for the same preferences is still
            // handed to the executor.
            executor.refreshThrottled(PostTask(prefs, 7))

            // The JSON object is keyed by group number as a string, "1" to "12", each holding an
            // array of team objects.
            val allData = JSONObject(gj)
            val groupNum = prefs.getInt("current_group", 1)
            
            // Teams are sorted by "position", and a team without one counts as 999 and goes last;
            // a missing group key throws and yields an empty list.
            val rows = try {
                val arr = allData.getJSONArray(groupNum.toString())
                (0 until arr.length()).map { arr.getJSONObject(it) }.sortedBy { it.optInt("position", 999) }
            } catch (e: Exception) { emptyList() }

            // The title comes from the first team's "group_name", or "المجموعة" plus the group
            // number when the list is empty or the field is missing.
            val title = rows.firstOrNull()?.optString("group_name", "المجموعة $groupNum") ?: "المجموعة $groupNum"

            views.setImageViewBitmap(R.id.tvTitle, WidgetScope.createCenteredTextBitmap(ctx, title, textColor, titleSize, typeface, 64))

            // The six id arrays are parallel: index i in each names the same table row, and each
            // holds exactly four entries, so only four rows fit.
            val tm = arrayOf(R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4)
            views.setImageViewBitmap(R.id.headerTeamName, WidgetScope.createAlignedTextBitmap(ctx, "الـفـــريـــق", textColor, headerSize, typeface, true, Paint.Align.CENTER))
            views.setImageViewBitmap(R.id.headerPlayed, WidgetScope.createCenteredTextBitmap(ctx, "لعب", textColor, headerSize, typeface, 64))
            views.setImageViewBitmap(R.id.headerWin, WidgetScope.createCenteredTextBitmap(ctx, "فوز", textColor, headerSize, typeface, 64))
            views.setImageViewBitmap(R.id.headerDraw, WidgetScope.createCenteredTextBitmap(ctx, "تعادل", textColor, headerSize, typeface, 64))
            views.setImageViewBitmap(R.id.headerLoss, WidgetScope.createCenteredTextBitmap(ctx, "خسر", textColor, headerSize, typeface, 64))
            views.setImageViewBitmap(R.id.headerPoints, WidgetScope.createCenteredTextBitmap(ctx, "نقاط", textColor, headerSize, typeface, 64))

            val ivIds = arrayOf(R.id.tv1Icon, R.id.tv2Icon, R.id.tv3Icon, R.id.tv4Icon)
            val pl = arrayOf(R.id.tv1col2, R.id.tv2col2, R.id.tv3col2, R.id.tv4col2)
            val wn = arrayOf(R.id.tv1col3, R.id.tv2col3, R.id.tv3col3, R.id.tv4col3)
            val dw = arrayOf(R.id.tv1col4, R.id.tv2col4, R.id.tv3col4, R.id.tv4col4)
            val ls = arrayOf(R.id.tv1col5, R.id.tv2col5, R.id.tv3col5, R.id.tv4col5)
            val pt = arrayOf(R.id.tv1col6, R.id.tv2col6, R.id.tv3col6, R.id.tv4col6)

            for (i in rows.indices) {
                if (i >= 4) break
                val t = rows[i]
                // The host reapplies each update to the views it shows, so a slot hidden for a
                // shorter group is shown again.
                listOf(tm[i], pl[i], wn[i], dw[i], ls[i], pt[i]).forEach { views.setViewVisibility(it, android.view.View.VISIBLE) }
                // A missing team name is drawn as "—" and missing stats as 0.
                views.setImageViewBitmap(tm[i], WidgetScope.createAlignedTextBitmap(ctx, t.optString("team_name", "—"), textColor, teamNameSize, typeface, false, Paint.Align.LEFT))
                views.setImageViewBitmap(pl[i], WidgetScope.createCenteredTextBitmap(ctx, t.optInt("played", 0).toString(), textColor, statSize, typeface, 96))
                views.setImageViewBitmap(wn[i], WidgetScope.createCenteredTextBitmap(ctx, t.optInt("won", 0).toString(), textColor, statSize, typeface, 96))
                views.setImageViewBitmap(dw[i], WidgetScope.createCenteredTextBitmap(ctx, t.optInt("drawn", 0).toString(), textColor, statSize, typeface, 96))
                views.setImageViewBitmap(ls[i], WidgetScope.createCenteredTextBitmap(ctx, t.optInt("lost", 0).toString(), textColor, statSize, typeface, 96))
                views.setImageViewBitmap(pt[i], WidgetScope.createCenteredTextBitmap(ctx, t.optInt("points", 0).toString(), textColor, statSize, typeface, 64))
            }

            // Slots past the last team are made INVISIBLE rather than GONE, so the table keeps its
            // layout; with six teams this range is empty.
            for (i in rows.size until 4) {
                listOf(tm[i], pl[i], wn[i], dw[i], ls[i], pt[i]).forEach { views.setViewVisibility(it, android.view.View.INVISIBLE) }
            }

            // Request codes are spaced per widget, e.g. widget 7 uses 701, 702 and 703, so the
            // buttons of different widgets do not share one PendingIntent.
            val base = widgetId * 100
            views.setOnClickPendingIntent(R.id.btnPrev, PendingIntent.getBroadcast(ctx, base + 1, Intent(ctx, GroupStandingsWidgetProvider::class.java).apply { action = "GROUP_PREV"; putExtra("widgetId", widgetId) }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            views.setOnClickPendingIntent(R.id.btnNext, PendingIntent.getBroadcast(ctx, base + 2, Intent(ctx, GroupStandingsWidgetProvider::class.java).apply { action = "GROUP_NEXT"; putExtra("widgetId", widgetId) }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            views.setOnClickPendingIntent(R.id.btnRefresh, PendingIntent.getBroadcast(ctx, base + 3, Intent(ctx, GroupStandingsWidgetProvider::class.java).apply { action = "GROUP_REFRESH"; putExtra("widgetId", widgetId) }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            for (i in rows.indices) {
                if (i >= 4) break
                val url = rows[i].optString("team_logo", "")
                val cached = logoCache[url]
                // Only usable cached logos go into this update; a recycled bitmap cannot be drawn,
                // so it is skipped here and reloaded below.
                if (cached != null && !cached.isRecycled) views.setImageViewBitmap(ivIds[i], cached)
            }
            // The update is pushed before any logo threads start, so the table appears without
            // waiting for the network.
            mgr.updateAppWidget(widgetId, views)

            // Load logos that are not cached yet on background threads
            for (i in rows.indices) {
                if (i >= 4) break
                val url = rows[i].optString("team_logo", "")
                // If nothing is cached, logoCache[url]?.isRecycled is null, and null != false is
                // true, so missing and recycled logos both pass.
                if (url.isNotEmpty() && logoCache[url]?.isRecycled != false) {
                    val id = ivIds[i]
                    if (url.isNotEmpty()) {
                        val cached = logoCache[url]
                        if (cached == null || cached.isRecycled) {
                            // One new thread starts for each logo to load, up to four per update,
                            // each given this RemoteViews, the row's image id and the widget id.
                            Thread(WidgetImageLoader(url, ctx, this, views, id, mgr, widgetId)).start()
                        } else {
                            views.setImageViewBitmap(id, cached)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace.
            WidgetHelpers.logError("❌ Error: ", e.message, "GroupWidget")
        }
    }

}
