/*
 * Renders a home-screen widget that lists matches four to a page, styled from per-style keys in
 * HomeWidgetPreferences. System callbacks and the widget's own button broadcasts load match JSON
 * into the shared companion matchList, trying the HomeWidget data first and the local cache
 * second. renderMatchList then builds one RemoteViews, fills each row through fillMatchRow or
 * fillCompactMatchRow, wires the paging buttons back to this provider and pushes the result. The
 * page index is stored per widget in "match_list_data_<id>", while matchList and bitmapCache are
 * shared by every instance in the process. When no matches can be found anywhere,
 * renderPlaceholder shows a prompt instead.
 */
package com.bravovel.widget

import app.style.WidgetStyler
import app.scheduler.WidgetHelper
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.edit
import androidx.core.graphics.createBitmap
import app.bitmap.CommonUtils
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.MatchRowViews
import app.widget.render.WidgetImageLoader
import app.widget.render.createAlignedTextBitmapAlt
import app.widget.render.formatHijriDateAlt
import app.widget.render.isUse12HourClock
import app.widget.render.loadAllMatchesList
import app.widget.render.loadFlagBitmap
import app.widget.render.loadListMatches
import app.widget.render.parseHexOrDefault
import app.widget.render.parseIsoDate2
import app.widget.render.renderCenteredTextW
import app.widget.render.saveListMatchCache
import app.widget.render.toFloatOrDefault2
import app.widget.render.updateMatchListWidgets
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Each entry point logs and swallows its exceptions, so a bad match record or preference leaves
 * the widget's previous content on screen.
 */
class MatchListWidgetProvider : AppWidgetProvider() {

    /**
     * State here lives as long as the process and is shared by every widget id, so one widget's
     * load changes what all the others page through.
     */
    companion object {
        /**
         * Holds rounded flag bitmaps keyed by flag URL. An entry can be recycled, so every reader
         * checks isRecycled before using it.
         */
        val bitmapCache = mutableMapOf<String, Bitmap>()
        var pendingData: String? = null
        /**
         * The last non-empty load replaces this list. Page counts in onReceive and renderMatchList
         * are computed from its current size.
         */
        var matchList: List<JSONObject> = emptyList()

        /**
         * The call is fully qualified so that it reaches the top-level function; an unqualified
         * call would resolve to this member and recurse.
         */
        fun updateMatchListWidgets(context: Context) = app.widget.render.updateMatchListWidgets(context)


        /**
         * Produces a fixed 300x200 background that the container ImageView displays. opacity is a
         * 0..1 fraction applied to both colours, and their own alpha channels are discarded.
         */
        fun createGradientBitmap(
            startColor: Int,
            midColor: Int,
            opacity: Float,
            showGrad: Boolean
        ): Bitmap {
            val w = 300
            val h = 200
            val bmp = createBitmap(w, h)
            // Worked examples: 0.5 gives 127, 1.2 gives 306 and is clamped to 255, and a negative
            // value clamps to 0.
            val alpha = (opacity * 255).toInt().coerceIn(0, 255)

            // The default bgAlpha is 0f, so an unconfigured style takes this path and gets a fully
            // transparent background.
            if (alpha == 0) {
                bmp.eraseColor(Color.TRANSPARENT)
                return bmp
            }

            val canvas = Canvas(bmp)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            val shader = if (showGrad) {
                val col1 = Color.argb(alpha, Color.red(startColor), Color.green(startColor), Color.blue(startColor))
                val col2 = Color.argb(alpha, Color.red(midColor), Color.green(midColor), Color.blue(midColor))
                // The gradient runs from x=300 to x=0, so startColor sits at the right edge and
                // midColor at the left. Colour is constant down the height.
                LinearGradient(w.toFloat(), 0f, 0f, 0f, intArrayOf(col1, col2), null, Shader.TileMode.CLAMP)
            } else {
                val col = Color.argb(alpha, Color.red(startColor), Color.green(startColor), Color.blue(startColor))
                // A gradient with two equal stops is a solid fill, which lets both branches share
                // the drawing code below.
                LinearGradient(w.toFloat(), 0f, 0f, 0f, intArrayOf(col, col), null, Shader.TileMode.CLAMP)
            }

            paint.shader = shader
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)

            return bmp
        }

        /**
         * Copies source into a new bitmap of the same size, clipped to a rounded rectangle. The
         * source is left untouched, so the caller must recycle it if needed.
         */
        fun roundCorners(source: Bitmap, radius: Float): Bitmap {
            val w = source.width
            val h = source.height
            val output = createBitmap(w, h)

            val canvas = Canvas(output)
            output.eraseColor(Color.TRANSPARENT)

            val path = Path().apply {
                addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius, Path.Direction.CW)
            }

            canvas.clipPath(path)
            canvas.drawBitmap(source, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG))

            return output
        }

        /**
         * Converts one match JSON object into four text bitmaps for a full-width row.
         * fillCompactMatchRow repeats the same derivation, so a change to the parsing or status
         * rules here must be made there too.
         */
        fun fillMatchRow(
            context: Context, views: RemoteViews, match: JSONObject,
            row: MatchRowViews, font: Typeface, textColor: Int,
            teamSize: Float, timeSize: Float, dateSize: Float, showHijri: Boolean
        ) {
            val homeName = match.optString("home_team", "—")
            val awayName = match.optString("away_team", "—")
            val matchTime = match.optString("match_time", "")
            val status = match.optString("status", "FIXTURE")
            // optInt returns -1 when the key is missing or not numeric, and takeIf maps that case,
            // or any negative score, to null. For example, "home_score": 2 stays 2, while an
            // absent key becomes null.
            val homeScore = match.optInt("home_score", -1).takeIf { it >= 0 }
            val awayScore = match.optInt("away_score", -1).takeIf { it >= 0 }
            // An unparseable or empty match_time yields null, and both time and date then fall
            // back to "—".
            val date = parseIsoDate2(matchTime)
            val (timeFormatted, dateFormatted) = date?.let {
                val use12 = isUse12HourClock(context)
                // Times are always formatted in the Asia/Riyadh zone with an Arabic locale,
                // whatever the device's time zone. Only the choice of 12-hour or 24-hour clock
                // follows the device setting.
                val timeFormat = SimpleDateFormat(if (use12) "hh:mm a" else "HH:mm", Locale("ar")).apply { timeZone = TimeZone.getTimeZone("Asia/Riyadh") }
                val time = timeFormat.format(it)
                val dateStr = if (showHijri) {
                    formatHijriDateAlt(context, it)
                } else {
                    SimpleDateFormat("dd/MM", Locale("ar")).apply { timeZone = TimeZone.getTimeZone("Asia/Riyadh") }.format(it)
                }
                time to dateStr
            } ?: ("—" to "—")

            // Example: LIVE with scores 2 and 1 gives "2 - 1". LIVE with a missing away score
            // gives "—". FIXTURE, or any unrecognised status, shows the formatted kick-off time
            // instead.
            val scoreText = when (status) {
                "LIVE", "HT", "FINISHED" -> if (homeScore != null && awayScore != null) "$homeScore - $awayScore" else "—"
                else -> timeFormatted
            }

            // Score and date share the same colour for the three in-play or finished statuses.
            // Only their default colours differ, so upcoming matches show the date slightly dimmer
            // than the time.
            val scoreColor = when (status) {
                "LIVE" -> 0xFFFF4444.toInt()
                "HT"   -> 0xFFFFAA00.toInt()
                "FINISHED" -> 0xFFAAAAAA.toInt()
                else   -> 0xFFF5F5F5.toInt()
            }
            val dateColor = when (status) {
                "LIVE" -> 0xFFFF4444.toInt()
                "HT"   -> 0xFFFFAA00.toInt()
                "FINISHED" -> 0xFFAAAAAA.toInt()
                else   -> 0xFFCCCCCC.toInt()
            }
            // For LIVE, HT and FINISHED, a fixed Arabic status label replaces the date. Every
            // other status keeps the formatted date.
            val finalDateText = when (status) {
                "LIVE" -> "مباشر"; "HT" -> "استراحة"; "FINISHED" -> "انتهت"; else -> dateFormatted
            }

            // Team names are drawn as bitmaps rather than text, which lets a custom Typeface be
            // used inside RemoteViews. The home name is right-aligned and the away name
            // left-aligned.
            views.setImageViewBitmap(row.homeTeamId, createAlignedTextBitmapAlt(context, homeName, textColor, teamSize, font, true, Paint.Align.RIGHT))
            views.setImageViewBitmap(row.awayTeamId, createAlignedTextBitmapAlt(context, awayName, textColor, teamSize, font, true, Paint.Align.LEFT))
            views.setImageViewBitmap(row.scoreId,    renderCenteredTextW(context, scoreText, scoreColor, timeSize, font, true))
            views.setImageViewBitmap(row.dateId,     renderCenteredTextW(context, finalDateText, dateColor, dateSize, font, false))
        }

        /**
         * Used when the widget is narrower than 250dp. It keeps only the score/time and date, each
         * 2 units smaller: the default 16 and 11 become 14 and 9.
         */
        fun fillCompactMatchRow(
            context: Context, views: RemoteViews, match: JSONObject,
            row: MatchRowViews, font: Typeface,
            timeSize: Float, dateSize: Float, showHijri: Boolean
        ) {
            val matchTime = match.optString("match_time", "")
            val status = match.optString("status", "FIXTURE")
            val homeScore = match.optInt("home_score", -1).takeIf { it >= 0 }
            val awayScore = match.optInt("away_score", -1).takeIf { it >= 0 }
            val date = parseIsoDate2(matchTime)
            val (timeFormatted, dateFormatted) = date?.let {
                val use12 = isUse12HourClock(context)
                val timeFormat = SimpleDateFormat(if (use12) "hh:mm a" else "HH:mm", Locale("ar")).apply { timeZone = TimeZone.getTimeZone("Asia/Riyadh") }
                val time = timeFormat.format(it)
                val dateStr = if (showHijri) {
                    formatHijriDateAlt(context, it)
                } else {
                    SimpleDateFormat("dd/MM", Locale("ar")).apply { timeZone = TimeZone.getTimeZone("Asia/Riyadh") }.format(it)
                }
                time to dateStr
            } ?: ("—" to "—")

            val scoreText = when (status) {
                "LIVE", "HT", "FINISHED" -> if (homeScore != null && awayScore != null) "$homeScore - $awayScore" else "—"
                else -> timeFormatted
            }
            val scoreColor = when (status) {
                "LIVE" -> 0xFFFF4444.toInt()
                "HT"   -> 0xFFFFAA00.toInt()
                "FINISHED" -> 0xFFAAAAAA.toInt()
                else   -> 0xFFF5F5F5.toInt()
            }
            val dateColor = when (status) {
                "LIVE" -> 0xFFFF4444.toInt()
                "HT"   -> 0xFFFFAA00.toInt()
                "FINISHED" -> 0xFFAAAAAA.toInt()
                else   -> 0xFFCCCCCC.toInt()
            }
            val finalDateText = when (status) {
                "LIVE" -> "مباشر"; "HT" -> "استراحة"; "FINISHED" -> "انتهت"; else -> dateFormatted
            }

            // Team name images are cleared explicitly so a narrow row shows nothing but the centre
            // column.
            views.setImageViewBitmap(row.homeTeamId, null)
            views.setImageViewBitmap(row.awayTeamId, null)
            views.setImageViewBitmap(row.scoreId, renderCenteredTextW(context, scoreText, scoreColor, timeSize - 2f, font, true))
            views.setImageViewBitmap(row.dateId,  renderCenteredTextW(context, finalDateText, dateColor, dateSize - 2f, font, false))
        }

        /**
         * Replaces the widget with a fresh layout whose only content is a prompt in row 1's score
         * slot. Every other row image is left unset.
         */
        fun renderPlaceholder(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            val views = RemoteViews(context.packageName, R.layout.widget_rss_match_list)
            val font = FontRegistry.getTypeface(context, "ayman14")
            WidgetStyler.applyStyle(context, views)
            views.setImageViewBitmap(R.id.row1_score_time,
                renderCenteredTextW(context, "افتح التطبيق للتحديث", 0xFFF5F5F5.toInt(), 14f, font))
            // Request codes are derived from the widget id so that each widget's next and prev
            // PendingIntents stay distinct and carry the right widgetId. For example, widget 7
            // uses 701 for next and 702 for prev.
            views.setOnClickPendingIntent(R.id.btn_next_page, PendingIntent.getBroadcast(context, appWidgetId*100+1, Intent(context, MatchListWidgetProvider::class.java).apply { action="MATCH_LIST_NEXT_PAGE"; putExtra("widgetId", appWidgetId) }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            views.setOnClickPendingIntent(R.id.btn_prev_page, PendingIntent.getBroadcast(context, appWidgetId*100+2, Intent(context, MatchListWidgetProvider::class.java).apply { action="MATCH_LIST_PREV_PAGE"; putExtra("widgetId", appWidgetId) }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            val refreshUri = Uri.parse("matchwidget://refresh")
            val refreshIntent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply { data = refreshUri; action = "es.antonborri.home_widget.action.BACKGROUND" }
            views.setOnClickPendingIntent(R.id.btn_refresh, PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // Per-style preference key, e.g. "match_list_font_ml1"
        fun prefKey(style: String, key: String) = "match_list_${key}_$style"
    }

    // ==================== onAppWidgetOptionsChanged ====================
    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager,
        appWidgetId: Int, opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        // A resize re-runs the full update, so the 250dp compact threshold is re-evaluated against
        // the new minimum width.
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onUpdate(
        ctx: Context,
        mgr: AppWidgetManager,
        ids: IntArray
    ) {
        // Records under "type_<id>" that each id belongs to this provider, as its simple class
        // name.
        val editor = ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)

        for (id in ids) {
            editor.edit {
                putString("type_$id", MatchListWidgetProvider::class.java.simpleName)
            }
        }
        // ✅ تحميل كل بيانات المباريات
        var allMatches = loadAllMatchesList(ctx)
        // Fresh HomeWidget data always wins and is persisted through saveListMatchCache, so later
        // renders can fall back to it from the local cache.
        if (allMatches.isNotEmpty()) {
            matchList = allMatches
            saveListMatchCache(ctx, allMatches)
            Log.d("MatchListWidget", "✅ Loaded ${allMatches.size} matches from HomeWidget")
        } else if (matchList.isEmpty()) {
            // The on-disk cache is read only when memory is empty, so a non-empty in-memory list
            // is kept in preference to it.
            val localList = loadListMatches(ctx)
            matchList = localList
            Log.d("MatchListWidget", "📦 Loaded ${localList.size} matches from local cache")
        }

        // Each id then goes through updateWidget, which performs its own load before rendering.
        for (appWidgetId in ids) {
            updateWidget(appWidgetId, mgr, ctx)
        }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts, such as onUpdate and onEnabled. The
        // code below still runs afterwards for every intent.
        super.onReceive(ctx, intent)
        try {
            val widgetId  = intent.getIntExtra("widgetId", -1)
            // Any broadcast without a "widgetId" extra, including the system's own widget
            // broadcasts, triggers a refresh of all match-list widgets.
            if (widgetId == -1) { updateMatchListWidgets(ctx); return }
            // Paging state is kept per widget, so two instances can show different pages of the
            // same shared list.
            val prefs     = ctx.getSharedPreferences("match_list_data_$widgetId", Context.MODE_PRIVATE)
            val appWidgetManager = AppWidgetManager.getInstance(ctx)
            when (intent.action) {
                "MATCH_LIST_NEXT_PAGE" -> {
                    if (matchList.isEmpty()) matchList = loadListMatches(ctx).ifEmpty { loadAllMatchesList(ctx) }
                    // The page count is ceil(size / 4) with a floor of 1. Ten matches give 13 / 4
                    // = 3 pages, indexed 0 to 2, so pressing next on page 2 stays on 2; an empty
                    // list still allows page 0.
                    val total = ((matchList.size + 3) / 4).coerceAtLeast(1)
                    val cur   = prefs.getInt("current_page", 0)
                    prefs.edit { putInt("current_page", (cur + 1).coerceIn(0, total - 1)) }
                    renderFromCache(widgetId, appWidgetManager, ctx)
                }
                "MATCH_LIST_PREV_PAGE" -> {
                    val cur = prefs.getInt("current_page", 0)
                    // Previous clamps at 0. Unlike next, it does not reload the list here, because
                    // renderFromCache fills an empty list itself.
                    prefs.edit { putInt("current_page", if (cur - 1 >= 0) cur - 1 else 0) }
                    renderFromCache(widgetId, appWidgetManager, ctx)
                }
                "MATCH_LIST_REFRESH" -> {
                    // Fresh data replaces the list only when it is non-empty. Otherwise the
                    // existing list, if any, is re-rendered.
                    val fresh = loadAllMatchesList(ctx)
                    if (fresh.isNotEmpty()) { matchList = fresh; saveListMatchCache(ctx, fresh) }
                    if (matchList.isNotEmpty()) renderMatchList(widgetId, appWidgetManager, ctx)
                    else renderPlaceholder(widgetId, appWidgetManager, ctx)
                }
                else -> updateWidget(widgetId, appWidgetManager, ctx)
            }
        } catch (e: Exception) {
            WidgetHelpers.logErrorWithException("❌ onReceive: ", e.message, "MatchListWidget",e)
        }
    }

    /**
     * Fast path for paging: when matchList is already filled it renders without touching storage.
     * Otherwise it tries the local cache, then HomeWidget data, and finally falls back to the
     * placeholder; it never writes a cache.
     */
    fun renderFromCache(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
        try {
            if (matchList.isEmpty()) matchList = loadListMatches(context)
            if (matchList.isEmpty()) matchList = loadAllMatchesList(context)
            if (matchList.isEmpty()) { renderPlaceholder(appWidgetId, appWidgetManager, context); return }
            renderMatchList(appWidgetId, appWidgetManager, context)
        } catch (e: Exception) {
            WidgetHelpers.logErrorWithException("❌ renderFromCache: ", e.message, "MatchListWidget",e)
        }
    }

    /**
     * Called when the first instance of this provider is placed; it starts the scheduled widget
     * updates through WidgetHelper.
     */
    override fun onEnabled(ctx: Context) { super.onEnabled(ctx) ; if (WidgetUtils.shouldScheduleUpdates(ctx)) {
        WidgetHelper.scheduleAllUpdates(ctx)
    } else {
        WidgetHelper.scheduleAllUpdates(ctx)
    }}
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }
    /**
     * Loads the newest data, initialises this widget's paging state on its first render, then
     * draws it. The stored page is not reset on later calls.
     */
    fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
        try {
            val prefs = context.getSharedPreferences("match_list_data_$appWidgetId", Context.MODE_PRIVATE)
            val fresh = loadAllMatchesList(context)
            when {
                fresh.isNotEmpty() -> { matchList = fresh; saveListMatchCache(context, fresh) }
                matchList.isEmpty() -> matchList = loadListMatches(context)
            }
            if (matchList.isEmpty()) { renderPlaceholder(appWidgetId, appWidgetManager, context); return }
            // Only the first successful render sets page 0. If the list later shrinks below the
            // stored page, all four rows render empty, with only the prev button active.
            if (!prefs.getBoolean("initialized", false)) {
                prefs.edit { putBoolean("initialized", true); putInt("current_page", 0); putInt("total_matches", matchList.size) }
            }
            renderMatchList(appWidgetId, appWidgetManager, context)
        } catch (e: Exception) {
            WidgetHelpers.logErrorWithException("❌ updateWidget: ", e.message, "MatchListWidget",e)
        }
    }

    // ==================== renderMatchList الرئيسية ====================
    fun renderMatchList(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
        // Builds the complete widget from scratch on every call: background, four rows, buttons,
        // then flags. Its caller must already have filled matchList.
        try {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // The active style name selects which set of per-style keys prefKey reads below.
            val effectiveStyle = prefs.getString("match_list_widgetStyle", "ml1") ?: "ml1"

            val views = RemoteViews(context.packageName, R.layout.widget_rss_match_list)
            val fontName    = prefs.getString(prefKey(effectiveStyle, "font"), "ayman14") ?: "ayman14"
            // Numeric settings are read through prefs.all so a value stored as Int, Long, Double
            // or String still reaches toFloatOrDefault2. getFloat would throw ClassCastException
            // on any non-Float type.
            val cornerRadius = prefs.all[prefKey(effectiveStyle, "cornerRadius")].toFloatOrDefault2(20f)
            val showGrad    = prefs.getBoolean(prefKey(effectiveStyle, "showGradient"), true)
            val bgStart     = parseHexOrDefault(0xFF1E1E2E.toInt(), prefs.getString(prefKey(effectiveStyle, "bgColor"), null))
            val bgOpac      = prefs.all[prefKey(effectiveStyle, "bgAlpha")].toFloatOrDefault2(0f)
            val bgEnd       = parseHexOrDefault(0xFF151525.toInt(), prefs.getString(prefKey(effectiveStyle, "gradEndColor"), null))
            val textColor   = parseHexOrDefault(0xFFF5F5F5.toInt(), prefs.getString(prefKey(effectiveStyle, "textColor"), null))
            val teamSize    = prefs.all[prefKey(effectiveStyle, "teamNameSize")].toFloatOrDefault2(14f)
            val scoreSize   = prefs.all[prefKey(effectiveStyle, "timeSize")].toFloatOrDefault2(16f)
            val dateSize    = prefs.all[prefKey(effectiveStyle, "dateSize")].toFloatOrDefault2(11f)
            val showHijri   = prefs.getBoolean(prefKey(effectiveStyle, "showHijri"), false)
            val font        = FontRegistry.getTypeface(context, fontName)

            // ✅ Widget size awareness
            val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
            // OPTION_APPWIDGET_MIN_WIDTH is in dp and defaults to 300 when missing. A 200dp-wide
            // widget therefore takes the compact row path.
            val widgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            val isVerySmall = widgetWidth < 250

            // ✅ جلب إعدادات الزجاج
            val glassEnabled = prefs.getBoolean(prefKey(effectiveStyle, "enableGlass"), WidgetUtils.isGlassDefault(context))

            WidgetStyler.applyStyle(context, views)

            // ===================== الخلفية =====================
            if (glassEnabled) {
                // The glass card is drawn at the widget's maximum size in pixels, so it is not
                // upscaled on the larger orientation.
                val density = context.resources.displayMetrics.density
                val widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val maxW = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300)
                val maxH = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)

                // Example: a max width of 320dp at density 2.75 gives 880px, while a max height of
                // 30dp gives 82px, which is raised to the 100px floor.
                val targetW = max((maxW * density).toInt(), 150)
                val targetH = max((maxH * density).toInt(), 100)

                val enableGlow = prefs.getBoolean(prefKey(effectiveStyle, "glassEnableGlow"), true)
                val enableReflection = prefs.getBoolean(prefKey(effectiveStyle, "glassEnableReflection"), true)
                val enableBlur = prefs.getBoolean(prefKey(effectiveStyle, "glassEnableBlur"), true)

                val glowIntensity = prefs.all[prefKey(effectiveStyle, "glassGlowIntensity")].toFloatOrDefault2(0.4f)
                val reflectionIntensity = prefs.all[prefKey(effectiveStyle, "glassReflectionIntensity")].toFloatOrDefault2(0.4f)
                val blurIntensity = prefs.all[prefKey(effectiveStyle, "glassBlurIntensity")].toFloatOrDefault2(0.4f)

                // An unknown stored name makes valueOf throw IllegalArgumentException, which falls
                // back to CENTER just like a missing value.
                val borderType: GlassBorderType = try {
                    val borderTypeStr = prefs.getString(prefKey(effectiveStyle, "glassBorderType"), "CENTER")
                    GlassBorderType.valueOf(borderTypeStr ?: "CENTER")
                } catch (e: Exception) {
                    GlassBorderType.CENTER
                }

                val borderOffset = prefs.all[prefKey(effectiveStyle, "glassBorderOffset")].toFloatOrDefault2(0.5f)
                val maxStrokeWidth = prefs.all[prefKey(effectiveStyle, "glassMaxStrokeWidth")].toFloatOrDefault2(1.2f)
                val topRightThickness = prefs.all[prefKey(effectiveStyle, "glassTopRightThickness")].toFloatOrDefault2(0.8f)
                val topLeftThickness = prefs.all[prefKey(effectiveStyle, "glassTopLeftThickness")].toFloatOrDefault2(0.0f)
                val bottomRightThickness = prefs.all[prefKey(effectiveStyle, "glassBottomRightThickness")].toFloatOrDefault2(0.0f)
                val bottomLeftThickness = prefs.all[prefKey(effectiveStyle, "glassBottomLeftThickness")].toFloatOrDefault2(0.8f)

                val glassConfig = GlassConfig(
                    cornerRadiusDp = cornerRadius,
                    topRightAlpha = 110,
                    bottomLeftAlpha = 5,
                    enableGlow = enableGlow,
                    enableReflection = enableReflection,
                    enableBlur = enableBlur,
                    glowIntensity = glowIntensity,
                    reflectionIntensity = reflectionIntensity,
                    blurIntensity = blurIntensity,
                    borderType = borderType,
                    borderOffsetDp = borderOffset,
                    maxStrokeWidthDp = maxStrokeWidth,
                    topRightThickness = topRightThickness,
                    topLeftThickness = topLeftThickness,
                    bottomRightThickness = bottomRightThickness,
                    bottomLeftThickness = bottomLeftThickness
                )

                // The card bitmap takes the place of the gradient background in the same
                // ImageView.
                val glassBitmap = CommonUtils.createCardBitmap(targetW, targetH, density, glassConfig)
                views.setImageViewBitmap(R.id.match_list_container, glassBitmap)
            } else {
                // On Android 12 and later the container clips to its outline, so its background
                // follows the layout's rounded shape; older versions skip the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setBoolean(R.id.match_list_container, "setClipToOutline", true)
                val bgBitmap = createGradientBitmap(bgStart, bgEnd, bgOpac, showGrad)
                views.setImageViewBitmap(R.id.match_list_container, bgBitmap)
            }

            // ===================== صفوف المباريات =====================
            val pagePrefs = context.getSharedPreferences("match_list_data_$appWidgetId", Context.MODE_PRIVATE)
            // Example: page 2 with 10 matches gives start 8 and end 10, so rows 1 and 2 are filled
            // and rows 3 and 4 are cleared.
            val currentPage = pagePrefs.getInt("current_page", 0)
            val start = currentPage * 4
            val end = minOf(start + 4, matchList.size)

            val rows = listOf(
                MatchRowViews(R.id.row1_home_team, R.id.row1_home_flag, R.id.row1_score_time, R.id.row1_date, R.id.row1_away_flag, R.id.row1_away_team, R.id.row1_alpha),
                MatchRowViews(R.id.row2_home_team, R.id.row2_home_flag, R.id.row2_score_time, R.id.row2_date, R.id.row2_away_flag, R.id.row2_away_team, R.id.row2_alpha),
                MatchRowViews(R.id.row3_home_team, R.id.row3_home_flag, R.id.row3_score_time, R.id.row3_date, R.id.row3_away_flag, R.id.row3_away_team, R.id.row3_alpha),
                MatchRowViews(R.id.row4_home_team, R.id.row4_home_flag, R.id.row4_score_time, R.id.row4_date, R.id.row4_away_flag, R.id.row4_away_team, 0)
            )

            // Each row is either fully filled or fully cleared, so no text or flag from a previous
            // page can remain.
            for (i in 0 until 4) {
                val row = rows[i]
                val index = start + i
                if (index < end) {
                    val match = matchList[index]
                    if (isVerySmall) fillCompactMatchRow(context, views, match, row, font, scoreSize, dateSize, showHijri)
                    else fillMatchRow(context, views, match, row, font, textColor, teamSize, scoreSize, dateSize, showHijri)
                    // Row 4 is built with rowAlphaId 0, so it has no alpha view to show or hide.
                    row.rowAlphaId.takeIf { it != 0 }?.let { views.setInt(it, "setImageAlpha", 255) }
                } else {
                    views.setImageViewBitmap(row.homeTeamId, null); views.setImageViewBitmap(row.awayTeamId, null)
                    views.setImageViewBitmap(row.scoreId, null);    views.setImageViewBitmap(row.dateId, null)
                    views.setImageViewBitmap(row.homeFlagId, null); views.setImageViewBitmap(row.awayFlagId, null)
                    // Empty rows clear all six images, including both flags, and hide the row's
                    // alpha view.
                    row.rowAlphaId.takeIf { it != 0 }?.let { views.setInt(it, "setImageAlpha", 0) }
                }
            }

            // A null PendingIntent removes the click action, so next is inert on the last page and
            // prev is inert on page 0.
            val totalPages = (matchList.size + 3) / 4
            views.setOnClickPendingIntent(R.id.btn_next_page,
                if (currentPage < totalPages - 1) PendingIntent.getBroadcast(context, appWidgetId*100+1, Intent(context, MatchListWidgetProvider::class.java).apply { action="MATCH_LIST_NEXT_PAGE"; putExtra("widgetId", appWidgetId) }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else null)
            views.setOnClickPendingIntent(R.id.btn_prev_page,
                if (currentPage > 0) PendingIntent.getBroadcast(context, appWidgetId*100+2, Intent(context, MatchListWidgetProvider::class.java).apply { action="MATCH_LIST_PREV_PAGE"; putExtra("widgetId", appWidgetId) }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else null)

            val refreshUri = Uri.parse("matchwidget://refresh")
            val refreshIntent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply { data = refreshUri; action = "es.antonborri.home_widget.action.BACKGROUND" }
            views.setOnClickPendingIntent(R.id.btn_refresh, PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

            // The main-looper Handler is passed to each WidgetImageLoader started below.
            val mainHandler = Handler(Looper.getMainLooper())
            for (i in 0 until 4) {
                val row = rows[i]
                val index = start + i
                if (index < end) {
                    val match = matchList[index]
                    val homeUrl = match.optString("home_flag", "")
                    val awayUrl = match.optString("away_flag", "")

                    // Recycled cached bitmaps are never handed to RemoteViews; a flag not cached is
                    // cleared, so the row never keeps another page's flag while its own loads.
                    val homeCached = bitmapCache[homeUrl]?.takeIf { !it.isRecycled }
                    val awayCached = bitmapCache[awayUrl]?.takeIf { !it.isRecycled }
                    views.setImageViewBitmap(row.homeFlagId, homeCached)
                    views.setImageViewBitmap(row.awayFlagId, awayCached)

                    // The condition is true when the URL has no cache entry (null != false) or
                    // when its cached bitmap has been recycled; only a live cached bitmap skips
                    // the load. This load runs on the calling thread.
                    if (homeUrl.isNotEmpty() && bitmapCache[homeUrl]?.isRecycled != false) {
                        val bmp = loadFlagBitmap(context, homeUrl)
                        if (bmp != null) {
                            // createScaledBitmap can return the same instance when the size
                            // already matches, so the original is recycled only if a new bitmap
                            // was made. The scaled copy is recycled after roundCorners has drawn
                            // it into its own output.
                            val scaled = Bitmap.createScaledBitmap(bmp, 300, 210, true)
                            if (scaled !== bmp) bmp.recycle(); val rounded = roundCorners(scaled, 38f); scaled.recycle()
                            bitmapCache[homeUrl] = rounded; views.setImageViewBitmap(row.homeFlagId, rounded)
                        }
                    }
                    if (awayUrl.isNotEmpty() && bitmapCache[awayUrl]?.isRecycled != false) {
                        val bmp = loadFlagBitmap(context, awayUrl)
                        if (bmp != null) {
                            val scaled = Bitmap.createScaledBitmap(bmp, 300, 210, true)
                            if (scaled !== bmp) bmp.recycle(); val rounded = roundCorners(scaled, 18f); scaled.recycle()
                            bitmapCache[awayUrl] = rounded; views.setImageViewBitmap(row.awayFlagId, rounded)
                        }
                    }
                }
            }

            // The first push happens before any background loading starts, so the rows appear
            // immediately, even where their flags are still missing.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // Flags that could not be loaded above are fetched on background threads
            for (i in 0 until 4) {
                val row = rows[i]
                val index = start + i
                if (index < end) {
                    val match = matchList[index]
                    val homeUrl = match.optString("home_flag", "")
                    val awayUrl = match.optString("away_flag", "")
                    // Successful synchronous loads above are now in the cache, so only flags that
                    // failed there start a thread here. Each loader receives the same views object
                    // that was just pushed.
                    if (homeUrl.isNotEmpty() && bitmapCache[homeUrl]?.isRecycled != false)
                        Thread(WidgetImageLoader(homeUrl, this, mainHandler, views, row.homeFlagId, appWidgetManager, appWidgetId)).start()
                    if (awayUrl.isNotEmpty() && bitmapCache[awayUrl]?.isRecycled != false)
                        Thread(WidgetImageLoader(awayUrl, this, mainHandler, views, row.awayFlagId, appWidgetManager, appWidgetId)).start()
                }
            }
        } catch (e: Exception) {
            // The error is logged without its stack trace, and the widget keeps whatever was last
            // pushed to it.
            WidgetHelpers.logError("❌ renderMatchList: ", e.message, "MatchListWidget")
        }
    }
}
