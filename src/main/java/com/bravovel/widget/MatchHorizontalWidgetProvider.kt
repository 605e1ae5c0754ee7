/*
 * Shows one match at a time from a shared match list on a home-screen widget, with next and
 * previous buttons and a tap that asks for a refresh. The list lives in the companion's
 * process-wide `matches`. It is filled first from loadAllMatches, with each non-empty result
 * copied to the local cache through saveHorizontalMatchCache, and filled from
 * loadHorizontalMatches only when that is empty and nothing is held yet. Each widget instance
 * keeps its own preferences file with `current_index` and `manual_until`. While `manual_until`
 * lies in the future the stored index is shown; otherwise findClosestMatchIndex chooses the index
 * and it is saved. renderMatch reads per-style settings, draws the background, texts and flags as
 * bitmaps into one RemoteViews and pushes it, and showPlaceholder takes over when no match exists.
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
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.RemoteViews

import styling.WidgetStyler

import app.bitmap.CommonUtils
import calendar.WidgetUtils
import scheduler.WorkScheduler
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetImageLoader2
import render.getTypeface
import render.renderCenteredText
import render.toFloatConverted
import render.parseHexIntValue
import render.parseIsoDate
import render.formatHijriDate
import render.loadHorizontalMatches
import render.loadAllMatches
import render.saveHorizontalMatchCache
import render.findClosestMatchIndex
import render.updateMatchHorizontalWidgets
import render.createMatchHorizontalFadeBitmap
import render.createAlignedTextBitmap2

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class MatchHorizontalWidgetProvider : AppWidgetProvider() {

    // ══════════════════════════════════════════
    // ONUPDATE
    // ══════════════════════════════════════════
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Tags each id as belonging to this provider under "type_<id>" in the widget_types file,
        // with one apply() per id.
        for (i in ids) ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$i", "MatchHorizontalWidgetProvider").apply()

        // A non-empty fresh list replaces the in-memory one and is written to the cache. The cache
        // is read only when the fresh list is empty and nothing is held in memory, so a list
        // loaded earlier in this process survives an empty fresh load.
        val freshFromHW = loadAllMatches(ctx)
        if (freshFromHW.isNotEmpty()) {
            matches = freshFromHW
            saveHorizontalMatchCache(ctx, freshFromHW)
            Log.d("MatchHW", "✅ Loaded ${freshFromHW.size} matches from HomeWidget")
        } else if (matches.isEmpty()) {
            matches = loadHorizontalMatches(ctx)
            Log.d("MatchHW", "📦 Loaded ${matches.size} matches from local cache")
        }

        // Each id is rendered on its own, and refreshWidget calls loadAllMatches again for every
        // id.
        for (id in ids) {
            refreshWidget(id, mgr, ctx)
        }
    }

    /**
     * A resize re-renders because renderMatch picks the compact layout from the minimum width and
     * sizes the glass bitmap from the maximum width and height.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, widgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, widgetId, opts)
        refreshWidget(widgetId, mgr, ctx)
    }

    // ══════════════════════════════════════════
    // ONRECEIVE
    // ══════════════════════════════════════════
    override fun onReceive(ctx: Context, intent: Intent) {
        // The base class first dispatches the standard widget broadcasts, such as onUpdate. Those
        // broadcasts carry no "widgetId" extra, so they also reach updateMatchHorizontalWidgets
        // below.
        super.onReceive(ctx, intent)
        val widgetId = intent.getIntExtra("widgetId", -1)

        if (widgetId == -1) {
            updateMatchHorizontalWidgets(ctx)
            return
        }

        // Each widget has its own file; widget 7, for example, uses "match_h_data_7".
        val prefs   = ctx.getSharedPreferences("match_h_data_$widgetId", Context.MODE_PRIVATE)
        val manager = AppWidgetManager.getInstance(ctx)

        when (intent.action) {
            "MATCH_H_NEXT" -> {
                // The list is reloaded first so that a fresh process advances against the real size.
                if (matches.isEmpty()) matches = loadHorizontalMatches(ctx)
                if (matches.isEmpty()) matches = loadAllMatches(ctx)
                // The total is at least 1, so `total - 1` is never negative inside coerceIn. With
                // 5 matches and current 4 the index stays at 4; with an empty list it stays at 0.
                val total   = if (matches.size < 1) 1 else matches.size
                val current = prefs.getInt("current_index", 0)
                // Pins the choice for 5 * 60 * 1000 = 300000 ms; until then refreshWidget shows
                // the stored index instead of the closest match.
                prefs.edit()
                    .putInt("current_index", (current + 1).coerceIn(0, total - 1))
                    .putLong("manual_until", System.currentTimeMillis() + 5 * 60 * 1000)
                    .apply()
                showCurrentMatch(widgetId, manager, ctx)
            }
            "MATCH_H_PREV" -> {
                // Only the lower bound is enforced here; showCurrentMatch clamps the upper end
                // when it reads the index back.
                val current = prefs.getInt("current_index", 0)
                prefs.edit()
                    .putInt("current_index", maxOf(0, current - 1))
                    .putLong("manual_until", System.currentTimeMillis() + 5 * 60 * 1000)
                    .apply()
                showCurrentMatch(widgetId, manager, ctx)
            }
            "MATCH_H_REFRESH" -> {
                // An empty fresh load keeps the list already in memory. Removing manual_until
                // hands selection back to findClosestMatchIndex on later refreshes.
                val freshFromHW = loadAllMatches(ctx)
                if (freshFromHW.isNotEmpty()) {
                    matches = freshFromHW
                    saveHorizontalMatchCache(ctx, freshFromHW)
                }
                if (matches.isNotEmpty()) {
                    val closestIdx = findClosestMatchIndex(matches)
                    prefs.edit().putInt("current_index", closestIdx).remove("manual_until").apply()
                    renderMatch(ctx, manager, widgetId, matches[closestIdx])
                } else {
                    showPlaceholder(widgetId, manager, ctx)
                }
            }
            else -> refreshWidget(widgetId, manager, ctx)
        }
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // Runs when the first instance of this provider is placed, and scheduleAllUpdates is
        // called whatever isBackgroundServiceEnabled returns.
        if (WidgetUtils.isBackgroundServiceEnabled(ctx))
            WorkScheduler.scheduleAllUpdates(ctx)
        else
            WorkScheduler.scheduleAllUpdates(ctx)
    }

    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    // ══════════════════════════════════════════
    // CONTENT REFRESHER
    // ══════════════════════════════════════════
    fun refreshWidget(widgetId: Int, manager: AppWidgetManager, context: Context) {
        // Reloads the list the same way onUpdate does, then decides between the pinned index and
        // the automatically chosen one.
        val prefs = context.getSharedPreferences("match_h_data_$widgetId", Context.MODE_PRIVATE)

        // Prefer fresh data from HomeWidget and sync it to the local cache; fall back to the cache otherwise.
        val freshFromHW = loadAllMatches(context)
        if (freshFromHW.isNotEmpty()) {
            matches = freshFromHW
            saveHorizontalMatchCache(context, freshFromHW)
        } else if (matches.isEmpty()) {
            matches = loadHorizontalMatches(context)
        }

        if (matches.isNotEmpty()) {
            // A missing or past manual_until means the closest match is chosen. For example, a
            // NEXT tap made 6 minutes ago has expired, so the widget jumps back to the closest
            // match.
            val manualUntil = prefs.getLong("manual_until", 0L)
            val idx = if (manualUntil > System.currentTimeMillis()) {
                // The stored index is clamped because the list may have shrunk since it was saved;
                // index 9 with 6 matches shows index 5.
                prefs.getInt("current_index", 0).coerceIn(0, matches.size - 1)
            } else {
                // Persists the automatic choice so that NEXT and PREV start from what is currently
                // shown, and stores the list size alongside it.
                findClosestMatchIndex(matches).also { i ->
                    prefs.edit().putInt("current_index", i).putInt("total_matches", matches.size).apply()
                }
            }
            renderMatch(context, manager, widgetId, matches[idx])
        } else {
            showPlaceholder(widgetId, manager, context)
        }
    }

    /**
     * Shows the stored index without checking manual_until or closeness. It tries the cache before
     * loadAllMatches, the reverse of refreshWidget's order, and clamps the same way.
     */
    fun showCurrentMatch(widgetId: Int, manager: AppWidgetManager, context: Context) {
        if (matches.isEmpty()) {
            matches = loadHorizontalMatches(context)
        }
        if (matches.isEmpty()) {
            matches = loadAllMatches(context)
        }
        if (matches.isEmpty()) { showPlaceholder(widgetId, manager, context); return }

        val idx = context.getSharedPreferences("match_h_data_$widgetId", Context.MODE_PRIVATE)
            .getInt("current_index", 0).coerceIn(0, matches.size - 1)
        renderMatch(context, manager, widgetId, matches[idx])
    }

    // ── Render ────────────────────────────────────────────────────────────────
    fun renderMatch(context: Context, manager: AppWidgetManager, widgetId: Int, match: JSONObject) {
        // Any exception is logged and updateAppWidget is skipped, so the widget keeps its previous
        // content.
        try {
            val sp = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

            // The style id picks the set of per-style keys that key() builds through prefKey.
            val currentStyle = sp.getString("matchH_widgetStyle", "mh1") ?: "mh1"

            // دالة مختصرة لجلب الإعدادات التفصيلية الخاصة بكل ستايل
            fun key(k: String) = prefKey(currentStyle, k)

            val views = RemoteViews(context.packageName, R.layout.widget_match_horizontal)

            // 🎨 جلب الإعدادات التفصيلية بناءً على الاستايل الحالي
            val fontName      = sp.getString(key("font"), "ayman14") ?: "ayman14"
            // Numeric settings are taken from sp.all as raw stored values and passed to
            // toFloatConverted together with a default.
            val cardRadius    = toFloatConverted(sp.all[key("cornerRadius")], 20f)

            // إعدادات الألوان
            val showGradient  = sp.getBoolean(key("showGradient"), true)
            val bgColor       = parseHexIntValue(0xFF1E1E2E.toInt(), sp.getString(key("bgColor"), null))
            val bgAlpha       = toFloatConverted(sp.all[key("bgAlpha")], 0f)
            val accentColor   = parseHexIntValue(0xFF151525.toInt(), sp.getString(key("gradEndColor"), null))

            val textColor     = parseHexIntValue(0xFFF5F5F5.toInt(), sp.getString(key("textColor"), null))

            // الأحجام
            val teamNameSize  = toFloatConverted(sp.all[key("teamNameSize")], 14f)
            // The centre (time or score) text size is stored under "timeSize", and the sub-line
            // size under "dateSize".
            val scoreSize     = toFloatConverted(sp.all[key("timeSize")], 18f)
            val timeSize      = toFloatConverted(sp.all[key("dateSize")], 13f)
            val statusSize    = toFloatConverted(sp.all[key("statusSize")], 10f)

            val showHijri     = sp.getBoolean(key("showHijri"), false)

            val tf = getTypeface(context, fontName)

            // 🎨 إعدادات ألوان الفريقين والتدرج
            val useTeamGrad   = sp.getBoolean(key("useTeamColorsGradient"), false)
            val teamColorsAlpha = toFloatConverted(sp.all[key("teamColorsAlpha")], 0.55f)

            // With no stored centre colour, Int.MIN_VALUE is passed on unchanged to
            // createMatchHorizontalFadeBitmap.
            val teamColorsCenterColor = parseHexIntValue(Int.MIN_VALUE, sp.getString(key("teamColorsCenterColor"), null))
            val teamColorsCenterAlpha = toFloatConverted(sp.all[key("teamColorsCenterAlpha")], 0.55f)
            val teamColorsReversed = sp.getBoolean(key("teamColorsReversed"), false)

            val homeTeam  = match.optString("home_team", "—")
            val awayTeam  = match.optString("away_team", "—")
            val matchTime = match.optString("match_time", "")
            val homeFlag  = match.optString("home_flag", "")
            val awayFlag  = match.optString("away_flag", "")
            val status    = match.optString("status", "FIXTURE")
            // A missing or negative score becomes null, so a score is shown only when both sides
            // have one.
            val homeScore = match.optInt("home_score", -1).takeIf { it >= 0 }
            val awayScore = match.optInt("away_score", -1).takeIf { it >= 0 }
            val groupName = match.optString("group_name", "")
            val gameTime  = match.optString("game_time", "")
            // A blank or unparsable team colour falls back to 0xFF424242, and the same applies to
            // the away colour.
            val homeColor = match.optString("home_color", null).let { if (!it.isNullOrBlank()) try { Color.parseColor(it.trim()) } catch(_:Exception){ 0xFF424242.toInt() } else 0xFF424242.toInt() }
            val awayColor = match.optString("away_color", null).let { if (!it.isNullOrBlank()) try { Color.parseColor(it.trim()) } catch(_:Exception){ 0xFF424242.toInt() } else 0xFF424242.toInt() }

            // The per-style switch defaults to the global WidgetUtils.isGlassEnabled value.
            val useGlass      = sp.getBoolean(key("enableGlass"), WidgetUtils.isGlassEnabled(context))

            WidgetStyler.applyStyle(context, views)

            // The three background modes are checked in order: glass, then the team-colour fade,
            // then the plain gradient. Glass wins even when useTeamGrad is set.
            if (useGlass) {
                val density = context.resources.displayMetrics.density
                val testOptions = manager.getAppWidgetOptions(widgetId)
                val rawWidth = testOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 350)
                val rawHeight = testOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150)
                // Converts the dp options to pixels with floors of 150 and 80; for example, 350 dp
                // at density 2.75 gives 962 px. The values 350 and 150 are used when the options
                // lack these keys.
                val widthInPx = (rawWidth * density).toInt().coerceAtLeast(150)
                val heightInPx = (rawHeight * density).toInt().coerceAtLeast(80)

                // 🟢 استخراج إعدادات الجلاس من الـ Prefs
                val enableGlow = sp.getBoolean(key("glassEnableGlow"), true)
                val enableReflection = sp.getBoolean(key("glassEnableReflection"), true)
                val enableBlur = sp.getBoolean(key("glassEnableBlur"), true)
                val glowIntensity = toFloatConverted(sp.all[key("glassGlowIntensity")], 0.4f)
                val reflIntensity = toFloatConverted(sp.all[key("glassReflectionIntensity")], 0.4f)
                val blurIntensity = toFloatConverted(sp.all[key("glassBlurIntensity")], 0.4f)
                val borderType = try { GlassBorderType.valueOf(sp.getString(key("glassBorderType"), "CENTER") ?: "CENTER") } catch (e: Exception) { GlassBorderType.CENTER }
                val borderOffset = toFloatConverted(sp.all[key("glassBorderOffset")], 0.5f)
                val maxStroke = toFloatConverted(sp.all[key("glassMaxStrokeWidth")], 1.2f)
                val trTh = toFloatConverted(sp.all[key("glassTopRightThickness")], 0.8f)
                val tlTh = toFloatConverted(sp.all[key("glassTopLeftThickness")], 0.0f)
                val brTh = toFloatConverted(sp.all[key("glassBottomRightThickness")], 0.0f)
                val blTh = toFloatConverted(sp.all[key("glassBottomLeftThickness")], 0.8f)

                val glassBitmap = CommonUtils.createCardBitmap(widthInPx, heightInPx, density, GlassConfig(
                    cardRadius,
                    110,
                    5,
                    enableGlow,
                    enableReflection,
                    enableBlur,
                    glowIntensity,
                    reflIntensity,
                    blurIntensity,
                    borderType,
                    borderOffset,
                    maxStroke,
                    topRightThickness = trTh,
                    topLeftThickness = tlTh,
                    bottomRightThickness = brTh,
                    bottomLeftThickness = blTh
                ))
                views.setImageViewBitmap(R.id.card_background, glassBitmap)
            } else if (useTeamGrad) {
                // setClipToOutline is applied only on API 31 (S) and later, for both non-glass
                // backgrounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setBoolean(R.id.card_background, "setClipToOutline", true)
                views.setImageViewBitmap(R.id.card_background, createMatchHorizontalFadeBitmap(awayColor, homeColor, teamColorsCenterColor, teamColorsAlpha, teamColorsCenterAlpha, teamColorsReversed))
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setBoolean(R.id.card_background, "setClipToOutline", true)
                views.setImageViewBitmap(R.id.card_background, createGradientBitmap(bgColor, accentColor, bgAlpha, showGradient))
            }

            // If parsing fails, both the time and the date remain "—".
            val matchDate = parseIsoDate(matchTime)
            var timeStr = "—"
            var dateStr = "—"

            if (matchDate != null) {
                val sharedPref = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val use12Hour  = try { sharedPref.getBoolean("global_use12h", true) } catch (_: Exception) { true }
                // Time and date are always formatted in the Asia/Riyadh zone with an Arabic
                // locale, whatever the device settings. The 12-hour format is used unless
                // global_use12h is false.
                val timeFmt = SimpleDateFormat(if (use12Hour) "hh:mm a" else "HH:mm", Locale("ar")).apply { timeZone = TimeZone.getTimeZone("Asia/Riyadh") }
                timeStr = timeFmt.format(matchDate)

                if (showHijri) {
                    dateStr = formatHijriDate(context, matchDate)
                } else {
                    val dateFmt = SimpleDateFormat("dd MMMM", Locale("ar")).apply { timeZone = TimeZone.getTimeZone("Asia/Riyadh") }
                    dateStr = dateFmt.format(matchDate)
                }
            }

            // For live, half-time and finished matches the centre slot shows the score, for
            // example "2 - 1", instead of the kick-off time.
            if (status == "LIVE" || status == "HT" || status == "FINISHED") {
                timeStr = if (homeScore != null && awayScore != null) "$homeScore - $awayScore" else "—"
            }

            val scoreColor   = when (status) { "LIVE" -> 0xFFFF4444.toInt(); "HT" -> 0xFFFFAA00.toInt(); "FINISHED" -> 0xFFAAAAAA.toInt(); else -> 0xFFF5F5F5.toInt() }
            val statusLabel  = when (status) { "LIVE" -> "مباشر"; "HT" -> "استراحة"; "FINISHED" -> "انتهت"; else -> "" }

            // Empty parts are dropped: group "A" with a live status gives "A · " plus the live
            // label, and no group with a fixture gives "".
            val bottomLine = listOf(groupName, statusLabel).filter { it.isNotEmpty() }.joinToString(" · ")

            // FINISHED and any unknown status show the date.
            val subLineText = when (status) {
                "FIXTURE" -> dateStr
                "LIVE"    -> if (gameTime.isNotEmpty()) gameTime else "مباشر"
                "HT"      -> "استراحة"
                else      -> dateStr
            }
            val subLineColor = when (status) {
                "LIVE" -> 0xFFFF4444.toInt()
                "HT"   -> 0xFFFFAA00.toInt()
                else   -> 0xFFF5F5F5.toInt()
            }

            // Below 300 dp the team names are cleared and the centre and sub-line texts shrink by
            // 2; for example, a score size of 18 is drawn at 16.
            val minWidth = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId)
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 350)
            val isSmall  = minWidth < 300

            if (isSmall) {
                views.setImageViewBitmap(R.id.tv_home_team, null)
                views.setImageViewBitmap(R.id.tv_away_team, null)
                views.setImageViewBitmap(R.id.tv_time, renderCenteredText(context, timeStr, scoreColor, scoreSize - 2f, tf, true, 64))
                views.setImageViewBitmap(R.id.tv_date, renderCenteredText(context, subLineText, subLineColor, timeSize - 2f, tf, status == "LIVE" || status == "HT", 64))
            } else {
                views.setImageViewBitmap(R.id.tv_home_team, createAlignedTextBitmap2(context, homeTeam, textColor, teamNameSize, tf, true, Paint.Align.LEFT))
                views.setImageViewBitmap(R.id.tv_away_team, createAlignedTextBitmap2(context, awayTeam, textColor, teamNameSize, tf, true, Paint.Align.RIGHT))
                views.setImageViewBitmap(R.id.tv_time, renderCenteredText(context, timeStr, scoreColor, scoreSize, tf, true, 64))
                views.setImageViewBitmap(R.id.tv_date, renderCenteredText(context, subLineText, subLineColor, timeSize, tf, status == "LIVE" || status == "HT", 64))
            }

            views.setImageViewBitmap(R.id.tv_status, renderCenteredText(context, bottomLine, 0xFFF5F5F5.toInt(), statusSize, tf, status == "LIVE" || status == "HT", 64))

            // Flags are set on the same views before updateAppWidget, so a cached flag ships with
            // this update.
            loadFlagInto(context, manager, widgetId, views, R.id.iv_home_flag, homeFlag)
            loadFlagInto(context, manager, widgetId, views, R.id.iv_away_flag, awayFlag)

            // Request codes are unique per widget, 701 for next and 702 for prev on widget 7, so
            // FLAG_UPDATE_CURRENT does not overwrite another widget's extras.
            val requestCodeBase = (widgetId * 100)
            views.setOnClickPendingIntent(R.id.btn_next, android.app.PendingIntent.getBroadcast(context, requestCodeBase + 1, Intent(context, MatchHorizontalWidgetProvider::class.java).apply { action = "MATCH_H_NEXT"; putExtra("widgetId", widgetId) }, android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT))
            views.setOnClickPendingIntent(R.id.btn_prev, android.app.PendingIntent.getBroadcast(context, requestCodeBase + 2, Intent(context, MatchHorizontalWidgetProvider::class.java).apply { action = "MATCH_H_PREV"; putExtra("widgetId", widgetId) }, android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT))

            val uri = Uri.parse("matchwidget://refresh")
            val refreshIntent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply { data = uri; action = "es.antonborri.home_widget.action.BACKGROUND" }
            val refreshPI = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.widget_container, refreshPI)

            manager.updateAppWidget(widgetId, views)

        } catch (e: Exception) {
            Log.e("MatchHW", "❌ renderMatch: ${e.message}")
        }
    }

    /**
     * flagCache is built from the "flag_cache" JSON only while it is null and is never cleared
     * here, so entries added later are not seen until the process restarts.
     */
    fun loadFlagInto(context: Context, manager: AppWidgetManager, widgetId: Int, views: RemoteViews, imageViewId: Int, flagKey: String) {
        if (flagKey.isEmpty()) return
        var bitmap: Bitmap? = null
        if (flagKey.isNotEmpty()) {
            if (flagCache == null) {
                flagCache = try {
                    val cacheJson = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).getString("flag_cache", null)
                    // A missing key yields an empty map, which is non-null and therefore not read
                    // again.
                    if (cacheJson == null) emptyMap() else {
                        val json = JSONObject(cacheJson)
                        val map = HashMap<String, String>(json.length())
                        for (key in json.keys()) map[key] = json.getString(key)
                        map
                    }
                } catch (e: Exception) { Log.e("MatchHW", "❌ loadFlagBase64Cache: ${e.message}"); emptyMap() }
            }
            val base64 = flagCache?.get(flagKey)
            if (base64 != null) {
                try { val bytes = Base64.decode(base64, Base64.DEFAULT); bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } catch (e: Exception) { Log.e("MatchHW", "❌ decodeFlagFromCache: ${e.message}") }
            }
        }
        // A cached flag is scaled to 500x350 and then rounded, and each intermediate bitmap is
        // recycled once the next one exists.
        if (bitmap != null) {
            val scaled = Bitmap.createScaledBitmap(bitmap, 500, 350, true)
            // createScaledBitmap may hand back the source itself when it is already 500x350
            if (scaled !== bitmap) bitmap.recycle()
            val rounded = roundCornerBitmap(scaled)
            scaled.recycle()
            views.setImageViewBitmap(imageViewId, rounded)
        } else {
            // On a cache miss, the key, this RemoteViews and the widget id go to
            // WidgetImageLoader2 on a new thread, so the update pushed by renderMatch carries no
            // bitmap for this flag.
            Thread(WidgetImageLoader2(flagKey, this, views, imageViewId, manager, widgetId)).start()
        }
    }

    companion object {
        /**
         * These fields are shared by every instance in the process and are empty again after the
         * process dies, which is why each entry point reloads when the list is empty.
         */
        private var matches: List<JSONObject> = emptyList()
        private var flagCache: Map<String, String>? = null

        /**
         * Delegates to the render package function of the same name.
         */
        fun updateMatchHorizontalWidgets(context: Context) = render.updateMatchHorizontalWidgets(context)

        /**
         * Draws a fixed 300x200 bitmap for the ImageView to scale, fading from color1 at the right
         * edge to color2 at the left. An alphaFraction of 0.5 gives alpha 127, and 0 returns a
         * fully transparent bitmap without drawing.
         */
        fun createGradientBitmap(color1: Int, color2: Int, alphaFraction: Float, useGradient: Boolean): Bitmap {
            val width = 300; val height = 200
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val alpha = (255 * alphaFraction).toInt().coerceIn(0, 255)
            if (alpha == 0) { bitmap.eraseColor(Color.TRANSPARENT); return bitmap }
            val canvas = Canvas(bitmap); val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = if (useGradient) {
                LinearGradient(width.toFloat(), 0f, 0f, 0f, intArrayOf(Color.argb(alpha, Color.red(color1), Color.green(color1), Color.blue(color1)), Color.argb(alpha, Color.red(color2), Color.green(color2), Color.blue(color2))), null, Shader.TileMode.CLAMP)
            } else {
                // With the gradient off, both stops use color1, which gives a solid fill at the
                // same alpha.
                LinearGradient(width.toFloat(), 0f, 0f, 0f, intArrayOf(Color.argb(alpha, Color.red(color1), Color.green(color1), Color.blue(color1)), Color.argb(alpha, Color.red(color1), Color.green(color1), Color.blue(color1))), null, Shader.TileMode.CLAMP)
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            return bitmap
        }

        /**
         * Clips the source to a 46 px rounded rectangle, then strokes the same path 2 px wide in
         * white at alpha 40.
         */
        fun roundCornerBitmap(src: Bitmap): Bitmap {
            val output = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output); output.eraseColor(Color.TRANSPARENT)
            val path = android.graphics.Path(); path.addRoundRect(android.graphics.RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()), 46f, 46f, android.graphics.Path.Direction.CW)
            canvas.clipPath(path); canvas.drawBitmap(src, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG))
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f; color = 40.let { android.graphics.Color.argb(it, 255, 255, 255) } }
            canvas.drawPath(path, borderPaint)
            return output
        }

        /**
         * Builds per-style keys; for example, style "mh1" with key "font" gives "matchH_font_mh1".
         */
        fun prefKey(style: String, key: String) = "matchH_${key}_$style"

        /**
         * Clears the team, status and flag images and shows two fixed lines in the time and date
         * slots. All three tap targets send the same refresh broadcast, so next and prev also
         * request data.
         */
        fun showPlaceholder(widgetId: Int, manager: AppWidgetManager, context: Context) {
            val views = RemoteViews(context.packageName, R.layout.widget_match_horizontal)
            val tf = getTypeface(context, "ayman14")

            WidgetStyler.applyStyle(context, views)

            views.setImageViewBitmap(R.id.tv_time, renderCenteredText(context, "افتح التطبيق", 0xFFF5F5F5.toInt(), 14f, tf, false, 96))
            views.setImageViewBitmap(R.id.tv_date, renderCenteredText(context, "لم يتم تحميل المباريات", 0xFFAAAAAA.toInt(), 12f, tf, false, 96))
            views.setImageViewBitmap(R.id.tv_home_team, null); views.setImageViewBitmap(R.id.tv_away_team, null); views.setImageViewBitmap(R.id.tv_status, null); views.setImageViewBitmap(R.id.iv_home_flag, null); views.setImageViewBitmap(R.id.iv_away_flag, null)
            val refreshIntent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply { data = Uri.parse("matchwidget://refresh"); action = "es.antonborri.home_widget.action.BACKGROUND" }
            val refreshPI = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.btn_next, refreshPI)
            views.setOnClickPendingIntent(R.id.btn_prev, refreshPI)
            views.setOnClickPendingIntent(R.id.widget_container, refreshPI)
            manager.updateAppWidget(widgetId, views)
        }
    }
}
