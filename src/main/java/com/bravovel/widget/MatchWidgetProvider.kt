/*
 * Drives a home-screen match widget: it loads a list of match JSON objects, picks one match per
 * widget instance, draws every text and background as bitmaps into RemoteViews, and wires buttons
 * that step through the list or force a reload. The match list is held in companion state shared
 * by all instances. It is refreshed from loadMatches, and when that returns nothing it falls back
 * to the saved local cache. Each widget keeps its own SharedPreferences file, keyed by its id,
 * holding current_index and a manual_until deadline; while that deadline lies in the future the
 * user's choice is kept, otherwise findCurrentMatchIndex picks the match and overwrites the stored
 * index. onUpdate, refresh, renderCurrent and onReceive all end in renderMatch or showFallback,
 * and renderMatch reads the stored index again to fill the row for the following match.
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
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.RemoteViews
import background.BackgroundRefreshReceiver
import app.bitmap.CommonUtils
import calendar.WidgetUtils
import log.logError
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetImageLoader2
import render.createAlignedTextBitmapAlt2
import render.createGradientBackground
import render.createMatchFadeBitmap
import render.findCurrentMatchIndex
import render.formatHijriDateShort
import render.getWidgetPreferences
import render.is12HourFormat
import render.loadMatches
import render.loadCachedMatches
import render.loadTypeface
import render.parseHexOrDefaultAlt
import render.parseIsoDateAlt
import render.renderCenteredTextX
import render.saveMatchCache
import render.toFloatOrDefaultAlt
import render.updateMatchWidgets
import app.scheduler.WidgetHelper
import style.WidgetStyler
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Anything that must outlive a single callback sits in the companion or in SharedPreferences
 * rather than in instance fields, since the provider itself holds no state.
 */
class MatchWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Companion state lives only as long as the process. After a restart it is empty, which is
         * why every path falls back to loadCachedMatches.
         */
        private var matches: List<JSONObject> = emptyList()
        // أعلام بصيغة Base64 محمّلة من HomeWidgetPreferences
        private var flagBase64Cache: Map<String, String>? = null
        /**
         * Decoded, scaled and rounded flags keyed by flag path, shared by every widget instance;
         * an entry is reused unless its bitmap has been recycled.
         */
        val flagBitmapCache = mutableMapOf<String, Bitmap?>()

        /**
         * Delegates to the top-level render.updateMatchWidgets; the qualified name is needed
         * because an unqualified call here would resolve to this companion function itself and
         * recurse.
         */
        fun updateMatchWidgets(context: Context) = render.updateMatchWidgets(context)

        // ✂️ قص الزوايا
        fun roundCorners(bitmap: Bitmap, radius: Float = 46f): Bitmap {
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            // Starts fully transparent so the corners cut away by the clip stay see-through.
            output.eraseColor(Color.TRANSPARENT)
            val path = Path().apply {
                addRoundRect(
                    RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
                    radius, radius, Path.Direction.CW
                )
            }
            // The clip stays active for the border drawn below as well, so only the inner half of
            // its 2px stroke shows; on a 500 by 350 flag with the default radius 46, each corner
            // is cut along a 46px arc.
            canvas.clipPath(path)
            canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG))
            val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 2f
                // Alpha 40 out of 255 gives roughly 16 percent white.
                color = Color.argb(40, 255, 255, 255)
            }
            canvas.drawPath(path, border)
            return output
        }
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // ✅ حفظ نوع كل ودجت
        ids.forEach { id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", "MatchWidgetProvider").apply()
        }

        // 🟢 جلب كل المباريات دفعة واحدة
        val fetchedMatches = loadMatches(ctx)
        if (fetchedMatches.isNotEmpty()) {
            matches = fetchedMatches
            saveMatchCache(ctx, fetchedMatches) // تحديث الكاش المحلي
            Log.d("MatchWidget", "✅ Loaded ${matches.size} matches from HomeWidget")
        } else {
            if (matches.isEmpty()) {
                matches = loadCachedMatches(ctx)
                Log.d("MatchWidget", "📦 Loaded ${matches.size} matches from local cache")
            }
        }

        // 🟢 تحديث كل الودجتات
        ids.forEach { id ->
            if (matches.isNotEmpty()) {
                // Per-widget prefs file, e.g. match_data_42 for widget 42.
                val prefs = ctx.getSharedPreferences("match_data_$id", Context.MODE_PRIVATE)
                val manualUntil = prefs.getLong("manual_until", 0L)
                // While the manual window opened by a next or previous tap is still running, the
                // stored index is kept but clamped: a saved 7 with 5 matches becomes 4.
                val idx = if (manualUntil > System.currentTimeMillis()) {
                    val saved = prefs.getInt("current_index", 0)
                    saved.coerceIn(0, matches.size - 1)
                } else {
                    // Outside that window the automatically chosen index replaces the stored one,
                    // so later taps step from it; it is used as is, without clamping.
                    val bestIdx = findCurrentMatchIndex(matches)
                    prefs.edit().putInt("current_index", bestIdx).apply()
                    bestIdx
                }
                renderMatch(ctx, mgr, id, matches[idx])
            } else {
                // No match data anywhere, so the widget gets only the reload message and button.
                showFallback(id, mgr, ctx)
            }
        }
    }

    /**
     * Runs when the first instance of this provider is placed.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)

        // يرسل Broadcast بأن ودجت تم إضافتها
        val intent = Intent("com.custom.widget.WIDGET_ADDED")
        intent.setPackage(ctx.packageName) // لضمان أن الاستقبال سيتم داخل التطبيق
        ctx.sendBroadcast(intent)

        android.util.Log.d("MatchWidget", "📲 Widget added — broadcast sent")

        val isServiceEnabled = WidgetUtils.isBackgroundServiceEnabled(ctx)
        if (isServiceEnabled) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    /**
     * Resizing changes the max width and height that renderMatch reads, so the widget is redrawn
     * at the new size.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, id, opts)
        refresh(id, mgr, ctx)
    }

    /**
     * Same load-and-pick sequence as onUpdate for a single widget; used after resizes and for any
     * action that onReceive does not name.
     */
    private fun refresh(id: Int, mgr: AppWidgetManager, ctx: Context) {
        val prefs = ctx.getSharedPreferences("match_data_$id", Context.MODE_PRIVATE)

        // 🟢 دائماً تحقق من الكاش المشترك
        val fetchedMatches = loadMatches(ctx)
        if (fetchedMatches.isNotEmpty()) {
            matches = fetchedMatches
            saveMatchCache(ctx, fetchedMatches)
        } else {
            if (matches.isEmpty()) {
                matches = loadCachedMatches(ctx)
            }
        }

        if (matches.isEmpty()) {
            showFallback(id, mgr, ctx)
            return
        }

        val manualUntil = prefs.getLong("manual_until", 0L)
        val idx = if (manualUntil > System.currentTimeMillis()) {
            val saved = prefs.getInt("current_index", 0)
            saved.coerceIn(0, matches.size - 1)
        } else {
            val bestIdx = findCurrentMatchIndex(matches)
            prefs.edit().putInt("current_index", bestIdx).apply()
            bestIdx
        }

        renderMatch(ctx, mgr, id, matches[idx])
    }

    /**
     * Shown when no match data is in memory, from loadMatches or in the cache: a red message in
     * the center time slot and a working reload button, nothing else.
     */
    private fun showFallback(id: Int, mgr: AppWidgetManager, ctx: Context) {
        val rv = RemoteViews(ctx.packageName, R.layout.widget_match)
        WidgetStyler.applyBaseStyle(ctx, rv)
        val refreshMsg = "افتح التطبيق للتحديث"
        // Rendered as a bitmap like every text on this widget, using the custom14 font key.
        val refreshBmp = renderCenteredTextX(
            ctx,
            refreshMsg,
            Color.rgb(0xFF, 0x44, 0x44), // أحمر
            14f,
            FontRegistry.getTypeface(ctx, "custom14")
        )
        rv.setImageViewBitmap(R.id.txt_time, refreshBmp)
        // زر الريلود
        val refreshIntent = Intent(ctx, BackgroundRefreshReceiver::class.java).apply {
            data = Uri.parse("matchwidget://refresh")
            action = "es.antonborri.home_widget.action.BACKGROUND"
        }
        // FLAG_IMMUTABLE is required on Android 12 and later, where every PendingIntent must
        // declare its mutability.
        val refreshPending = PendingIntent.getBroadcast(
            ctx,
            0,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        rv.setOnClickPendingIntent(R.id.refresh, refreshPending)
        mgr.updateAppWidget(id, rv)
    }

    /**
     * Builds the full widget for one match from scratch and pushes it with a single
     * updateAppWidget at the end; any exception is logged and nothing is pushed, so the widget
     * keeps its previous look.
     */
    private fun renderMatch(ctx: Context, mgr: AppWidgetManager, id: Int, match: JSONObject) {
        try {
            val p = getWidgetPreferences(ctx)

            // The selected style name picks the preference set: with style mw1, the key font
            // resolves through preferenceKey to match_mw1_font.
            val currentStyle = p.getString("match_widgetStyle", "mw1") ?: "mw1"
            val rv = RemoteViews(ctx.packageName, R.layout.widget_match)

            // قراءة إعدادات مخصصة لهذا الودجت
            val fontKey = p.getString(preferenceKey(currentStyle, "font"), "custom14") ?: "custom14"
            // Numeric settings are read as raw values from p.all, whatever type they were stored
            // as, and passed to toFloatOrDefaultAlt with the default given here.
            val cornerRadius = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "cornerRadius")], 20f)
            val showGradient = p.getBoolean(preferenceKey(currentStyle, "showGradient"), true)
            val customBgColor = parseHexOrDefaultAlt(
                Color.rgb(0x1E, 0x1E, 0x2E),
                p.getString(preferenceKey(currentStyle, "bgColor"), null)
            )
            val gradAlpha = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "bgAlpha")], 0f)
            val gradEndColor = parseHexOrDefaultAlt(
                Color.rgb(0x15, 0x15, 0x25),
                p.getString(preferenceKey(currentStyle, "gradEndColor"), null)
            )
            // ✅ custom colors
            val textColor = parseHexOrDefaultAlt(
                Color.rgb(0xF5, 0xF5, 0xF5),
                p.getString(preferenceKey(currentStyle, "textColor"), null)
            )
            val teamNameSize = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "teamNameSize")], 20f)
            val timeSize = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "timeSize")], 26f)
            val dateSize = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "dateSize")], 21f)
            val statusSize = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "statusSize")], 14f)
            val nextInfoSize = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "nextInfoSize")], 12f)
            val showHijri = p.getBoolean(preferenceKey(currentStyle, "showHijri"), false)

            // 🔤 تحميل التايبفيس حسب الفونت المحدد
            val tf = loadTypeface(ctx, fontKey)

            val useTeamGradient = p.getBoolean(preferenceKey(currentStyle, "useTeamColorsGradient"), false)
            val teamColorsAlpha = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "teamColorsAlpha")], 0.55f)
            val teamCenterColor = parseHexOrDefaultAlt(
                0x80000000.toInt(),
                p.getString(preferenceKey(currentStyle, "teamColorsCenterColor"), null)
            )
            val teamCenterAlpha = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "teamColorsCenterAlpha")], 0.55f)
            val teamColorsReversed = p.getBoolean(preferenceKey(currentStyle, "teamColorsReversed"), false)

            val dm = ctx.resources.displayMetrics
            val density = dm.density
            val options = mgr.getAppWidgetOptions(id)
            // Max width and height are in dp; the defaults of 300 by 200 apply when no size has
            // been reported in the widget options.
            val wDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300)
            val hDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200)
            // Converted to pixels with floors of 150 by 100: 300dp at density 2.75 gives 825px,
            // while 40dp at density 2 gives 80px and is raised to 150.
            val wPx = (wDp * density).toInt().coerceAtLeast(150)
            val hPx = (hDp * density).toInt().coerceAtLeast(100)
            // ✅ glass effect from per-widget settings (fallback to global if not set)
            val isGlass = p.getBoolean(preferenceKey(currentStyle, "enableGlass"), WidgetUtils.isGlassEnabled(ctx))
            val home = match.optString("home_team", "—")
            val away = match.optString("away_team", "—")
            val matchTimeRaw = match.optString("match_time", "")
            val homeFlag = match.optString("home_flag", "")
            val awayFlag = match.optString("away_flag", "")
            val status = match.optString("status", "FIXTURE")
            // A missing or negative score becomes null, which the status logic below shows as a
            // dash instead of a number.
            val homeScore = match.optInt("home_score", -1).takeIf { it >= 0 }
            val awayScore = match.optInt("away_score", -1).takeIf { it >= 0 }
            val gameTime = match.optString("game_time", "")
            val groupName = match.optString("group_name", "")
            // Team colours fall back to dark gray 0x424242 when absent, blank or rejected by
            // Color.parseColor; for example "#12" throws and is caught.
            val homeColor = match.optString("home_color", null)?.takeIf { it.isNotBlank() }
                ?.let { try { Color.parseColor(it.trim()) } catch (_: Exception) { Color.rgb(0x42, 0x42, 0x42) } }
                ?: Color.rgb(0x42, 0x42, 0x42)
            val awayColor = match.optString("away_color", null)?.takeIf { it.isNotBlank() }
                ?.let { try { Color.parseColor(it.trim()) } catch (_: Exception) { Color.rgb(0x42, 0x42, 0x42) } }
                ?: Color.rgb(0x42, 0x42, 0x42)

            WidgetStyler.applyBaseStyle(ctx, rv)
            // 🎨 رسم الخلفية
            if (isGlass) {
                val enableGlow = p.getBoolean(preferenceKey(currentStyle, "glassEnableGlow"), true)
                val enableReflection = p.getBoolean(preferenceKey(currentStyle, "glassEnableReflection"), true)
                val enableBlur = p.getBoolean(preferenceKey(currentStyle, "glassEnableBlur"), true)
                val glassGlowIntensity = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "glassGlowIntensity")], 0.4f)
                val glassReflectionIntensity = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "glassReflectionIntensity")], 0.4f)
                val glassBlurIntensity = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "glassBlurIntensity")], 0.4f)
                val borderTypeStr = p.getString(preferenceKey(currentStyle, "glassBorderType"), "CENTER")
                // An unknown or mistyped border name falls back to CENTER instead of aborting the
                // whole render.
                val borderType = try {
                    GlassBorderType.valueOf(borderTypeStr ?: "CENTER")
                } catch (_: Exception) {
                    GlassBorderType.CENTER
                }
                val borderOffset = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "glassBorderOffset")], 0.5f)
                val maxStrokeWidth = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "glassMaxStrokeWidth")], 1.2f)

                val topRight = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "glassTopRightThickness")], 0.8f)
                val topLeft = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "glassTopLeftThickness")], 0.0f)
                val bottomRight = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "glassBottomRightThickness")], 0.0f)
                val bottomLeft = toFloatOrDefaultAlt(p.all[preferenceKey(currentStyle, "glassBottomLeftThickness")], 0.8f)

                val glassConfig = GlassConfig(
                    cornerRadius,
                    110,
                    5,
                    glowIntensity = glassGlowIntensity,
                    enableGlow = enableGlow,
                    enableReflection = enableReflection,
                    enableBlur = enableBlur,
                    reflectionIntensity = glassReflectionIntensity,
                    blurIntensity = glassBlurIntensity,

                    borderType = borderType,
                    borderOffsetDp = borderOffset,
                    maxStrokeWidthDp = maxStrokeWidth,
                    topRightThickness = topRight,
                    topLeftThickness = topLeft,
                    bottomRightThickness = bottomRight,
                    bottomLeftThickness = bottomLeft
                )
                // The glass card is drawn at the widget's pixel size so its borders and corners
                // line up with the real bounds.
                val bmp = CommonUtils.createCardBitmap(wPx, hPx, density, glassConfig)
                rv.setImageViewBitmap(R.id.widget_bg, bmp)
            } else if (useTeamGradient) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later the background view is clipped to its outline, so
                    // the bitmap is cut to that shape.
                    rv.setBoolean(R.id.widget_bg, "setClipToOutline", true)
                }
                // The away colour is passed before the home colour, and teamColorsReversed is
                // handed on to the drawing function.
                val bmp = createMatchFadeBitmap(awayColor, homeColor, teamCenterColor, teamColorsAlpha, teamCenterAlpha, teamColorsReversed)
                rv.setImageViewBitmap(R.id.widget_bg, bmp)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    rv.setBoolean(R.id.widget_bg, "setClipToOutline", true)
                }
                val bmp = createGradientBackground(customBgColor, gradEndColor, gradAlpha, showGradient)
                rv.setImageViewBitmap(R.id.widget_bg, bmp)
            }
            // Alpha 0 hides the overlay image on every render.
            rv.setInt(R.id.widget_bg_overlay, "setImageAlpha", 0)

            // وقت المباراة وتاريخها
            val dateObj = parseIsoDateAlt(matchTimeRaw)
            val spot = "Asia/Riyadh"
            val fmtTime = if (dateObj != null) {
                val tfmt = if (is12HourFormat(ctx)) "hh:mm a" else "HH:mm"
                SimpleDateFormat(tfmt, Locale("ar")).apply { timeZone = TimeZone.getTimeZone(spot) }.format(dateObj)
            } else "—"
            val fmtDate = if (dateObj != null) {
                if (showHijri) {
                    formatHijriDateShort(ctx, dateObj)
                } else {
                    SimpleDateFormat("dd MMMM", Locale("ar")).apply {
                        timeZone = TimeZone.getTimeZone(spot)
                    }.format(dateObj)
                }
            } else "—"

            // Live, half-time and finished matches show the score in the center, e.g. home 2 and
            // away 1 gives "2 - 1"; any other status, unknown ones included, shows the kickoff
            // time.
            val centerTime = when (status) {
                "LIVE", "HT", "FINISHED" -> if (homeScore != null && awayScore != null) "$homeScore - $awayScore" else "—"
                else -> fmtTime
            }

            val timeColor = when(status) {
                "LIVE" -> Color.rgb(0xFF,0x44,0x44)
                "HT" -> Color.rgb(0xFF,0xAA,0x00)
                "FINISHED" -> Color.rgb(0xAA,0xAA,0xAA)
                else -> Color.rgb(0xF5,0xF5,0xF5)
            }
            val realStatus = when(status) {
                "FINISHED" -> "انتهت"
                "LIVE" -> "مباشر"
                "HT" -> "استراحة"
                else -> ""
            }
            // Empty parts are dropped before joining, so a group name with a live match gives
            // "group · label", and a fixture with no group gives an empty string.
            val statusText = listOf(groupName, realStatus)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")

            // The line under the score shows the running game_time for a live match when it is
            // present, a status label for live or half-time, and otherwise the formatted date.
            val finalStatusText = when {
                status == "LIVE" && gameTime.isNotEmpty() -> gameTime
                status == "LIVE" -> "مباشر"
                status == "HT" -> "استراحة"
                else -> fmtDate
            }

            val statusColor = when(status) {
                "LIVE" -> Color.rgb(0xFF,0x44,0x44)
                "HT" -> Color.rgb(0xFF,0xAA,0x00)
                else -> Color.rgb(0xF5,0xF5,0xF5)
            }

            // رسم النصوص
            rv.setImageViewBitmap(R.id.txt_status, renderCenteredTextX(ctx, statusText, Color.rgb(0xF5,0xF5,0xF5), statusSize, tf, status == "LIVE" || status == "HT"))
            rv.setImageViewBitmap(R.id.txt_home, renderCenteredTextX(ctx, home, textColor, teamNameSize, tf, true))
            rv.setImageViewBitmap(R.id.txt_away, renderCenteredTextX(ctx, away, textColor, teamNameSize, tf, true))
            rv.setImageViewBitmap(
                R.id.text_live_time,
                renderCenteredTextX(ctx, finalStatusText, statusColor, dateSize, tf, status == "LIVE" || status=="HT")
            )
            rv.setImageViewBitmap(R.id.txt_time, renderCenteredTextX(ctx, centerTime, timeColor, timeSize, tf, true))

            // الأعلام
            loadFlag(ctx, mgr, id, rv, R.id.home_flag, homeFlag)
            loadFlag(ctx, mgr, id, rv, R.id.away_flag, awayFlag)

            // ⏭️ معلومات المباراة التالية (الصف الصغير)
            val currentIdx = ctx.getSharedPreferences("match_data_$id", Context.MODE_PRIVATE)
                .getInt("current_index", 0)
            val nextIdx = currentIdx + 1
            // When the current match is the last one, the else branch blanks the row and shows an
            // end label.
            if (nextIdx < matches.size) {
                val next = matches[nextIdx]
                val nextStatus = next.optString("status", "FIXTURE")
                val nextHomeScore = next.optInt("home_score", -1).takeIf { it >= 0 }
                val nextAwayScore = next.optInt("away_score", -1).takeIf { it >= 0 }
                val nextMatchTimeRaw = next.optString("match_time", "")

                val nextDateObj = parseIsoDateAlt(nextMatchTimeRaw)
                val nextSpot = "Asia/Riyadh"

                val nextFmtTime = if (nextDateObj != null) {
                    val tfmt = if (is12HourFormat(ctx)) "hh:mm a" else "HH:mm"
                    SimpleDateFormat(tfmt, Locale("ar")).apply { timeZone = TimeZone.getTimeZone(nextSpot) }.format(nextDateObj)
                } else "—"

                val nextFmtDate = if (nextDateObj != null) {
                    if (showHijri) {
                        formatHijriDateShort(ctx, nextDateObj)
                    } else {
                        // The next row uses the short dd/MM pattern, unlike the day-and-month-name
                        // pattern above.
                        SimpleDateFormat("dd/MM", Locale("ar")).apply {
                            timeZone = TimeZone.getTimeZone(nextSpot)
                        }.format(nextDateObj)
                    }
                } else "—"

                // Unlike the main slot, a live or half-time next match without scores shows a live
                // label, and a fixture shows VS.
                val nextCenter = when (nextStatus) {
                    "LIVE", "HT" -> if (nextHomeScore != null && nextAwayScore != null) "$nextHomeScore - $nextAwayScore" else "مباشر"
                    "FINISHED" -> if (nextHomeScore != null && nextAwayScore != null) "$nextHomeScore - $nextAwayScore" else "—"
                    else -> "VS"
                }

                val nextCenterColor = when (nextStatus) {
                    "LIVE" -> Color.rgb(0xFF, 0x44, 0x44)
                    "HT" -> Color.rgb(0xFF, 0x44, 0x44)
                    "FINISHED" -> Color.rgb(0xAA, 0xAA, 0xAA)
                    else -> Color.rgb(0xF5, 0xF5, 0xF5)
                }

                // تحديث الخانات صغار: يسار التاريخ، وسط النتيجة/VS، يمين الوقت
                rv.setImageViewBitmap(R.id.next_date, createAlignedTextBitmapAlt2(ctx, nextFmtDate, Color.LTGRAY, nextInfoSize, tf, false, Paint.Align.LEFT))
                rv.setImageViewBitmap(R.id.next_time, createAlignedTextBitmapAlt2(ctx, nextFmtTime, Color.LTGRAY, nextInfoSize, tf, false, Paint.Align.RIGHT))
                rv.setImageViewBitmap(R.id.next_score, renderCenteredTextX(ctx, nextCenter, nextCenterColor, nextInfoSize, tf, true))

                // تحميل أعلام المباراة التالية
                val nextHomeFlag = next.optString("home_flag", "")
                loadFlag(ctx, mgr, id, rv, R.id.next_flag_home, nextHomeFlag)
                val nextAwayFlag = next.optString("away_flag", "")
                loadFlag(ctx, mgr, id, rv, R.id.next_flag_away, nextAwayFlag)
            } else {
                // Empty transparent bitmaps fill the date and time slots, and null clears both
                // small flags, because each render starts from a fresh RemoteViews carrying only
                // layout defaults.
                rv.setImageViewBitmap(R.id.next_date, renderCenteredTextX(ctx, "", Color.TRANSPARENT, 1f, tf))
                rv.setImageViewBitmap(R.id.next_time, renderCenteredTextX(ctx, "", Color.TRANSPARENT, 1f, tf))
                rv.setImageViewBitmap(R.id.next_score, renderCenteredTextX(ctx, "النهاية", Color.GRAY, nextInfoSize, tf))
                rv.setImageViewBitmap(R.id.next_flag_home, null)
                rv.setImageViewBitmap(R.id.next_flag_away, null)
            }
            // Request codes are spaced per widget, e.g. widget 7 uses 701 and 702, because
            // PendingIntents that differ only in extras count as the same; with a shared code,
            // FLAG_UPDATE_CURRENT would overwrite another widget's widgetId.
            val base = id * 100

            // These broadcasts come back to this provider's onReceive, which reads the widgetId
            // extra to know which widget was tapped.
            val nextIntent = Intent(ctx, MatchWidgetProvider::class.java).apply {
                action = "MATCH_NEXT"
                putExtra("widgetId", id)
            }

            rv.setOnClickPendingIntent(
                R.id.next_match,
                PendingIntent.getBroadcast(
                    ctx,
                    base + 1,
                    nextIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            val prevIntent = Intent(ctx, MatchWidgetProvider::class.java).apply {
                action = "MATCH_PREV"
                putExtra("widgetId", id)
            }

            rv.setOnClickPendingIntent(
                R.id.prev_match,
                PendingIntent.getBroadcast(
                    ctx,
                    base + 2,
                    prevIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            // ✅ زر الريلود /تحديث إجباري
            val refreshIntent = Intent(ctx, BackgroundRefreshReceiver::class.java).apply {
                data = Uri.parse("matchwidget://refresh")
                action = "es.antonborri.home_widget.action.BACKGROUND"
            }
            val refreshPending = PendingIntent.getBroadcast(
                ctx,
                0,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            rv.setOnClickPendingIntent(R.id.refresh, refreshPending)
            mgr.updateAppWidget(id, rv)
        } catch (e: Exception) {
            logError("❌ renderMatch: ", e.message, "MatchWidget")
        }
    }

    /**
     * Builds per-style keys, e.g. style mw2 with key timeSize gives match_mw2_timeSize.
     */
    private fun preferenceKey(style: String, key: String): String {
        return "match_${style}_$key"
    }

    /**
     * Reads the flag_cache JSON from HomeWidgetPreferences once and memoizes it in the companion;
     * a missing key and a parse error both leave an empty map, which is memoized too.
     */
    private fun loadFlagBase64Cache(ctx: Context): Map<String, String> {
        flagBase64Cache?.let { return it }
        var result: Map<String, String> = emptyMap()
        try {
            val prefs = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val json = prefs.getString("flag_cache", null)
            if (json == null) {
                flagBase64Cache = result
                return result
            }
            val obj = JSONObject(json)
            val map = HashMap<String, String>(obj.length())
            for (key in obj.keys()) {
                // Each entry maps a flag path to its Base64 image data.
                map[key] = obj.getString(key)
            }
            result = map
        } catch (e: Exception) {
            logError("❌ loadFlagBase64Cache: ", e.message, "MatchWidget")
        }
        flagBase64Cache = result
        return result
    }

    /**
     * Returns null for an empty path, for a path absent from the cache, for bad Base64 (caught)
     * and for bytes that BitmapFactory cannot decode.
     */
    private fun String.decodeFlagFromCache(ctx: Context): Bitmap? {
        if (isEmpty()) return null
        val base64 = loadFlagBase64Cache(ctx)[this] ?: return null
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            logError("❌ decodeFlagFromCache: ", e.message, "MatchWidget")
            null
        }
    }

    /**
     * Tries the bitmap cache first, then the Base64 cache, and only then starts a background
     * loader; an empty path leaves the slot at its layout default.
     */
    private fun loadFlag(ctx: Context, mgr: AppWidgetManager, id: Int, rv: RemoteViews, resId: Int, path: String) {
        if (path.isEmpty()) return

        // A recycled bitmap cannot be drawn, so such an entry is skipped and rebuilt below.
        flagBitmapCache[path]?.let { cached ->
            if (!cached.isRecycled) {
                rv.setImageViewBitmap(resId, cached)
                return
            }
        }

        val bmp = path.decodeFlagFromCache(ctx)
        if (bmp != null) {
            // Every flag is scaled to 500 by 350 px, whatever the aspect ratio of the source.
            val scaled = Bitmap.createScaledBitmap(bmp, 500, 350, true)
            // createScaledBitmap can return the same object when the size already matches, so the
            // source is recycled only when a new bitmap was made.
            if (scaled !== bmp) bmp.recycle()

            val rounded = roundCorners(scaled)
            // roundCorners draws into a new bitmap, so the scaled copy is no longer needed.
            scaled.recycle()

            flagBitmapCache[path] = rounded
            rv.setImageViewBitmap(resId, rounded)
            return
        }

        // When the flag is found in neither cache, WidgetImageLoader2 receives the path, this
        // provider, the views, the target view id, the manager and the widget id, and runs on a
        // new thread so this call returns at once.
        Thread(WidgetImageLoader2(path,this, rv, resId, mgr, id)).start()
    }

    /**
     * Draws the stored index for one widget without the automatic pick, and is used after taps. It
     * tries the local cache before loadMatches, the reverse of onUpdate, and clamps the stored
     * index into range.
     */
    private fun renderCurrent(widgetId: Int, mgr: AppWidgetManager, ctx: Context) {
        if (matches.isEmpty()) matches = loadCachedMatches(ctx)
        if (matches.isEmpty()) {
            matches = loadMatches(ctx)
        }
        if (matches.isEmpty()) {
            showFallback(widgetId, mgr, ctx)
            return
        }
        val prefs = ctx.getSharedPreferences("match_data_$widgetId", Context.MODE_PRIVATE)
        val raw = prefs.getInt("current_index", 0)
        val idx = raw.coerceIn(0, matches.size - 1)
        renderMatch(ctx, mgr, widgetId, matches[idx])
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // super.onReceive runs first so the framework's widget broadcasts still reach onUpdate,
        // onEnabled and the other callbacks.
        super.onReceive(ctx, intent)
        val wid = intent.getIntExtra("widgetId", -1)
        // Intents without a widgetId extra, which include those framework broadcasts, also trigger
        // updateMatchWidgets for all widgets.
        if (wid == -1) {
            updateMatchWidgets(ctx)
            return
        }

        val prefs = ctx.getSharedPreferences("match_data_$wid", Context.MODE_PRIVATE)
        val mgr = AppWidgetManager.getInstance(ctx)

        when (intent.action) {
            "MATCH_NEXT" -> {
                // After a restart the list is reloaded first. With no matches at all, total becomes 1
                // so the range is 0..0; coerceIn throws when the maximum is below the minimum.
                if (matches.isEmpty()) matches = loadCachedMatches(ctx)
                if (matches.isEmpty()) matches = loadMatches(ctx)
                val total = if (matches.isEmpty()) 1 else matches.size
                val cur = prefs.getInt("current_index", 0)
                // Stepping stops at the last match, so index 4 of 5 stays 4, and the manual window
                // is set to five minutes (5 * 60_000 ms) from now.
                prefs.edit().putInt("current_index", (cur + 1).coerceIn(0, total - 1)).putLong("manual_until", (System.currentTimeMillis() + 5 * 60_000L)).apply()
                renderCurrent(wid, mgr, ctx)
            }
            "MATCH_PREV" -> {
                val cur = prefs.getInt("current_index", 0)
                // Steps back with a floor of 0 and opens the same five-minute window; the list is
                // not reloaded here, and renderCurrent loads it if it is empty.
                prefs.edit().putInt("current_index", maxOf(0, cur - 1)).putLong("manual_until", (System.currentTimeMillis() + 5 * 60_000L)).apply()
                renderCurrent(wid, mgr, ctx)
            }
            "MATCH_REFRESH" -> {
                // Only a non-empty fresh load replaces the list; otherwise the list already in
                // memory, possibly empty, is used.
                val fetchedMatches = loadMatches(ctx)
                if (fetchedMatches.isNotEmpty()) {
                    matches = fetchedMatches
                    saveMatchCache(ctx, fetchedMatches)
                }
                if (matches.isEmpty()) {
                    showFallback(wid, mgr, ctx)
                } else {
                    val newIdx = findCurrentMatchIndex(matches)
                    // Removing manual_until ends any manual window, so the next onUpdate or
                    // refresh also picks the match automatically.
                    prefs.edit().putInt("current_index", newIdx).remove("manual_until").apply()
                    renderMatch(ctx, mgr, wid, matches[newIdx])
                }
            }
            else -> refresh(wid, mgr, ctx)
        }
    }
}
