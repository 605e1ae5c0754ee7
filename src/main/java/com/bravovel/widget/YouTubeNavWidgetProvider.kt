/*
 * Builds a search-and-navigation widget from a layout with a logo, mic, search icon, search bar,
 * four nav buttons and a full-size background image. updateWidget reads every setting from
 * "HomeWidgetPreferences" under keys scoped to the selected style. It then paints a background
 * bitmap sized to the widget, toggles element visibility, renders the search hint as a bitmap and
 * wires each clickable view to its own PendingIntent. The provider callbacks only route ids into
 * updateWidget; onReceive also re-renders all registered ids on update broadcasts. Options changes
 * re-render because size drives both the bitmap and search-bar visibility. Errors are logged and
 * leave the previous view in place.
 */
package com.bravovel.widget

import style.WidgetStyler
import effect.BackgroundEffectFactory
import app.widget.render.FontRegistry
import render.WidgetActions
import app.bitmap.CommonUtils
import app.calendar.BackgroundParams
import app.calendar.BackgroundStyle
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

class YouTubeNavWidgetProvider : AppWidgetProvider() {

    companion object {
        val defaultValue = 0

        /**
         * Scopes a setting to a style, e.g. style "yn1" and key "cornerRadius" give
         * "youtubeNav_cornerRadius_yn1", so each style keeps a separate set of saved values.
         */
        fun buildPrefKey(style: String, key: String): String =
            "youtubeNav_${key}_$style"

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs         = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The style id picks which key set every read below uses; with nothing stored, or
                // a null value, it is "yn1".
                val widgetStyleId = prefs.getString("youtubeNav_widgetStyle", "yn1") ?: "yn1"
                val yntubeView    = RemoteViews(context.packageName, R.layout.widget_youtube_nav)
                WidgetStyler.applyStyle(context, yntubeView)
                val options  = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val density = context.resources.displayMetrics.density

                // These hold the OPTION_APPWIDGET_MAX_WIDTH and MAX_HEIGHT values, defaulting to
                // 300 and 120 dp when the options bundle lacks them.
                val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300)
                val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120)

                // Conversion to pixels with floors of 200 and 80 px: at density 2.75, 300 dp gives
                // 825 px, and 25 dp tall gives 68 px, which is raised to 80.
                val widthPx = (minWidthDp * density).toInt().coerceAtLeast(200)
                val heightPx = (minHeightDp * density).toInt().coerceAtLeast(80)

                // ── Colors & prefs  ─────────────────────────────────
                val cornerRadius = WidgetUtils.parseFloat(prefs.all[buildPrefKey(widgetStyleId, "cornerRadius")], 16f)
                val showGradient = prefs.getBoolean(buildPrefKey(widgetStyleId,"showGradient"), true)
                // Each color arrives as the stored string, or null when the key is absent, and is
                // handed to WidgetUtils.parseColor together with a fixed integer default.
                val bgColor      = WidgetUtils.parseColor(-13618892, prefs.getString(buildPrefKey(widgetStyleId,"bgColor"), null))
                val gradAlpha    = WidgetUtils.parseFloat(prefs.all[buildPrefKey(widgetStyleId,"bgAlpha")], 0f)
                val gradEnd      = WidgetUtils.parseColor(-14671580, prefs.getString(buildPrefKey(widgetStyleId,"gradEndColor"), null))
                val logoColor    = WidgetUtils.parseColor(Color.RED, prefs.getString(buildPrefKey(widgetStyleId,"logoColor"), null))
                val textColor    = WidgetUtils.parseColor(-6643546, prefs.getString(buildPrefKey(widgetStyleId,"textColor"), null))
                val micColor     = WidgetUtils.parseColor(-6643546, prefs.getString(buildPrefKey(widgetStyleId,"micColor"), null))
                val searchColor  = WidgetUtils.parseColor(-6643546, prefs.getString(buildPrefKey(widgetStyleId,"searchIconColor"), null))
                val navYtColor   = WidgetUtils.parseColor(Color.RED, prefs.getString(buildPrefKey(widgetStyleId,"navYouTubeColor"), null))
                val navShColor   = WidgetUtils.parseColor(Color.WHITE, prefs.getString(buildPrefKey(widgetStyleId,"navShortsColor"), null))
                val navSubColor  = WidgetUtils.parseColor(Color.WHITE, prefs.getString(buildPrefKey(widgetStyleId,"navSubscriptionsColor"), null))
                val navHisColor  = WidgetUtils.parseColor(Color.WHITE, prefs.getString(buildPrefKey(widgetStyleId,"navHistoryColor"), null))
                val showLogo         = prefs.getBoolean(buildPrefKey(widgetStyleId,"showLogo"), true)
                val showMic          = prefs.getBoolean(buildPrefKey(widgetStyleId,"showMic"), true)
                val showSearch       = prefs.getBoolean(buildPrefKey(widgetStyleId,"showSearchIcon"), true)
                val searchHint   = prefs.getString(buildPrefKey(widgetStyleId,"searchHint"), "ابحث في YouTube") ?: "ابحث في YouTube"
                val showNavYT        = prefs.getBoolean(buildPrefKey(widgetStyleId,"showNavYouTube"), true)
                val showNavShorts    = prefs.getBoolean(buildPrefKey(widgetStyleId,"showNavShorts"), true)
                val showNavSubs      = prefs.getBoolean(buildPrefKey(widgetStyleId,"showNavSubscriptions"), true)
                val showNavHistory   = prefs.getBoolean(buildPrefKey(widgetStyleId,"showNavHistory"), true)
                // The font name defaults to "custom3" and is resolved to a Typeface through
                // FontRegistry; here it is used only for the search-hint bitmap.
                val customFont  = prefs.getString(buildPrefKey(widgetStyleId,"fontFamily"), "custom3") ?: "custom3"
                val typeface    = FontRegistry.getTypeface(context, customFont)

                // The per-style enableGlass key wins when it is set; otherwise the app-wide
                // WidgetUtils.isGlassEnabled answer is the default.
                val isWidgetBlurEnabled = prefs.getBoolean(buildPrefKey(widgetStyleId,"enableGlass"),
                    WidgetUtils.isGlassEnabled(context))
                // Precedence is glass, then gradient, then solid: glass on gives GLASS whatever
                // showGradient says, and glass off with showGradient true gives GRADIENT.
                val backgroundType  = when {
                    isWidgetBlurEnabled -> BackgroundStyle.GLASS
                    showGradient -> BackgroundStyle.GRADIENT
                    else         -> BackgroundStyle.SOLID
                }

                // Glass settings are built only for the GLASS style. The lambda lets the factory
                // ask for short key names and receive style-scoped ones, e.g. "x" becomes
                // "youtubeNav_x_yn1".
                val glassConfig  = if (isWidgetBlurEnabled) BackgroundEffectFactory.createBackgroundEffect(
                    prefs,
                    { key: String -> buildPrefKey(widgetStyleId, key) },
                    cornerRadius
                ) else null

                // ── Background bitmap → full-size ImageView ───────────────
                val bg = CommonUtils.createGradientBitmap(
                    context, BackgroundParams(
                        style         = backgroundType,
                        width         = widthPx,
                        height        = heightPx,
                        cornerRadius  = cornerRadius,
                        density       = density,
                        bgColor       = bgColor,
                        bgAlpha       = gradAlpha,
                        gradEndColor  = gradEnd,
                        glassConfig   = glassConfig
                    )
                )
                yntubeView.setImageViewBitmap(R.id.ivYtWidgetBackground, bg)
                // The zero color filter and the 255 image alpha are set on every render, so the
                // background bitmap is drawn fully opaque whatever the view held before.
                yntubeView.setInt(R.id.ivYtWidgetBackground, "setColorFilter", 0)
                yntubeView.setInt(R.id.ivYtWidgetBackground, "setImageAlpha", 255)

                // The search bar is only shown when the widget is wider than 160dp
                val isVerySmallWidth = minWidthDp <= 160

                yntubeView.apply {
                    // ── Show / hide elements ─────────────────────────────────
                    setViewVisibility(R.id.ivYtLogo, if (showLogo) View.VISIBLE else View.GONE)
                    setViewVisibility(R.id.btnYtMic, if (showMic) View.VISIBLE else View.GONE)
                    setViewVisibility(R.id.btnYtSearchIcon, if (showSearch) View.VISIBLE else View.GONE)
                    // At exactly 160 dp the bar is hidden, while 161 dp shows it. A resize reaches
                    // onAppWidgetOptionsChanged and re-evaluates this.
                    setViewVisibility(R.id.btnYtSearchBar, if (isVerySmallWidth) View.GONE else View.VISIBLE)

                    // Each nav button's visibility follows its own per-style flag, which defaults
                    // to visible.
                    setViewVisibility(R.id.btnNavYouTube, if (showNavYT) View.VISIBLE else View.GONE)
                    setViewVisibility(R.id.btnNavShorts, if (showNavShorts) View.VISIBLE else View.GONE)
                    setViewVisibility(R.id.btnNavSubscriptions, if (showNavSubs) View.VISIBLE else View.GONE)
                    setViewVisibility(R.id.btnNavHistory, if (showNavHistory) View.VISIBLE else View.GONE)

                    // ── Search hint bitmap → btnYtSearchBar ─────────────────────────────────
                    if (!isVerySmallWidth)
                    // The hint is drawn into a bitmap with the chosen text color and FontRegistry
                    // typeface; this is skipped when the bar is hidden.
                    setImageViewBitmap(R.id.btnYtSearchBar, WidgetActions.createNavLabelBitmap(context, searchHint, textColor, typeface))
                }

                // ── Clicks ────────────────────────────
                val basePi = appWidgetId * 10
                // Request codes are appWidgetId * 10 plus 1 to 9, so id 7 uses 71 to 79. Distinct
                // codes keep each button's PendingIntent separate, since Android treats
                // PendingIntents with equal intents and the same request code as one, and
                // FLAG_UPDATE_CURRENT then refreshes the existing one's extras.
                yntubeView.setOnClickPendingIntent(R.id.ivYtLogo,
                    PendingIntent.getActivity(context, basePi + 1,
                        WidgetActions.buildYoutubeNavIntent(context, ""), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                yntubeView.setOnClickPendingIntent(R.id.btnYtMic,
                    PendingIntent.getActivity(context, basePi + 2,
                        WidgetActions.buildYoutubeVoiceSearchIntent(context), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                // One search intent backs three PendingIntents (codes +3, +4 and +5), so the
                // search icon, background and search bar all open the same search, each under its
                // own request code.
                val searchIntent = WidgetActions.buildSearchIntent(context)
                val searchPi = PendingIntent.getActivity(context, basePi + 3,
                    searchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                yntubeView.setOnClickPendingIntent(R.id.btnYtSearchIcon, searchPi)

                // A tap on the background that no child view takes also opens search.
                yntubeView.setOnClickPendingIntent(R.id.ivYtWidgetBackground,
                    PendingIntent.getActivity(context, basePi + 4,
                        searchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                val searchBarPi = PendingIntent.getActivity(context, basePi + 5,
                    searchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                yntubeView.setOnClickPendingIntent(R.id.btnYtSearchBar, searchBarPi)

                // The logo and the YouTube nav button both pass an empty destination string, under
                // different request codes (+1 and +6).
                yntubeView.setOnClickPendingIntent(R.id.btnNavYouTube,
                    PendingIntent.getActivity(context, basePi + 6,
                        WidgetActions.buildYoutubeNavIntent(context, ""), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                // Shorts, subscriptions and history pass their destination names to
                // buildYoutubeNavIntent.
                yntubeView.setOnClickPendingIntent(R.id.btnNavShorts,
                    PendingIntent.getActivity(context, basePi + 7,
                        WidgetActions.buildYoutubeNavIntent(context, "shorts"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                yntubeView.setOnClickPendingIntent(R.id.btnNavSubscriptions,
                    PendingIntent.getActivity(context, basePi + 8,
                        WidgetActions.buildYoutubeNavIntent(context, "subscriptions"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                yntubeView.setOnClickPendingIntent(R.id.btnNavHistory,
                    PendingIntent.getActivity(context, basePi + 9,
                        WidgetActions.buildYoutubeNavIntent(context, "history"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

                // Nothing is shown until this single push; an exception anywhere above skips it
                // and leaves the widget unchanged.
                appWidgetManager.updateAppWidget(appWidgetId, yntubeView)

            } catch (e: Exception) {
                Log.e("YouTubeNav", "❌ Error: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each id is rendered independently; unlike the bracket provider, no type tag is written
        // to preferences here.
        ids.forEach { updateWidget(it, mgr, ctx) }
    }

    /**
     * Runs when the first instance is added; both branches call WidgetHelper.scheduleAllUpdates,
     * so scheduling happens whatever isBackgroundServiceEnabled returns.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx)
        else WidgetHelper.scheduleAllUpdates(ctx)
    }

    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager,
        appWidgetId: Int, opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        // Redraws on resize because the pixel size, the bitmap and the 160 dp search-bar check all
        // come from the current options.
        updateWidget(appWidgetId, mgr, ctx)
    }

    /**
     * Besides the update routing in super.onReceive, this looks up every id registered to this
     * provider and renders them through a fresh provider object, so broadcasts without ids still
     * refresh all instances; an empty id array is skipped.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val instance = AppWidgetManager.getInstance(ctx)
            instance.getAppWidgetIds(ComponentName(ctx, YouTubeNavWidgetProvider::class.java))
                .takeIf { it.isNotEmpty() }
                ?.let { YouTubeNavWidgetProvider().onUpdate(ctx, instance, it) }
        }
    }
}
