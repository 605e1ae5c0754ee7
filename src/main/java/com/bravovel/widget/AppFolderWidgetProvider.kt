/*
 * Renders the app folder widget: a row of up to eight app icons over a styled background, each
 * icon launching its app. A forced update broadcast makes onReceive collect every placed folder ID
 * and rerun onUpdate on them, which records each ID's type and calls updateAppFolder per ID.
 * updateAppFolder reads style-scoped settings from the shared preferences, sizes the icons and
 * padding from the widget height, draws the background bitmap, and fills or hides each icon slot
 * before pushing the views.
 */
package com.bravovel.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.log.WidgetHelpers
import app.calendar.BackgroundParams
import app.calendar.BackgroundStyle
import app.widget.background.WidgetSizing
import app.calendar.WidgetUtils
import app.widget.glass.GlassSettings
import app.widget.render.WidgetRenderer

// =============================================================================
// APP FOLDER WIDGET PROVIDER
// =============================================================================
class AppFolderWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super.onReceive has already dispatched this update to onUpdate for the IDs in the
        // intent; this branch also redraws every placed instance found by
        // WidgetHelpers.getWidgetIds.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = WidgetHelpers.getWidgetIds(context, AppFolderWidgetProvider::class.java, appWidgetManager)
            // No placed folder widgets means nothing to redraw.
            if (ids.isEmpty()) return
            AppFolderWidgetProvider().onUpdate(
                context,
                appWidgetManager,
                ids
            )
        }
    }

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        // Register widget type for each ID
        context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().apply {
            appWidgetIds.forEach { id -> putString("type_$id", "AppFolderWidgetProvider") }
            apply()
        }
        appWidgetIds.forEach { widgetId ->
            updateAppFolder(widgetId, appWidgetManager, context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateAppFolder(appWidgetId, appWidgetManager, context)
    }

    companion object {

        /**
         * Eight fixed slots in the layout, matching the 1–8 clamp on the app count.
         */
        @JvmField
        val iconIds = intArrayOf(
            R.id.icon_1,
            R.id.icon_2,
            R.id.icon_3,
            R.id.icon_4,
            R.id.icon_5,
            R.id.icon_6,
            R.id.icon_7,
            R.id.icon_8
        )

        /**
         * e.g. styleId "af1" and suffix "iconSize" give "appFolder_iconSize_af1".
         */
        @JvmStatic
        fun key(styleId: String, suffix: String) = "appFolder_${suffix}_$styleId"

        @JvmStatic
        fun updateAppFolder(widgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val sp = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val styleId = sp.getString("appFolder_widgetStyle", "af1") ?: "af1"
                // Stored count falls back to 4 and is clamped to the slot range, e.g. 12 becomes 8
                // and 0 becomes 1.
                val count = WidgetUtils.readInt(4, sp.all[key(styleId, "appCount")]).coerceIn(1, 8)
                val iconSize = WidgetUtils.readFloat(sp.all[key(styleId, "iconSize")], 56f)
                val iconCornerFraction = WidgetUtils.readFloat(sp.all[key(styleId, "iconCornerFraction")], 0.8f)
                val accentColor = WidgetUtils.parseHexOrDefault(Color.WHITE, sp.getString(key(styleId, "accentColor"), null))
                val bgStyle = sp.getString(key(styleId, "bgStyle"), "none") ?: "none"
                val cornerRadius = WidgetUtils.readFloat(sp.all[key(styleId, "cornerRadius")], 24f)
                val bgColor = WidgetUtils.parseHexOrDefault(0x60000000.toInt(), sp.getString(key(styleId, "bgColor"), null))
                val bgAlpha = WidgetUtils.readFloat(sp.all[key(styleId, "bgAlpha")], 0.85f)
                val gradEndColor = WidgetUtils.parseHexOrDefault(0xFF0D0D1A.toInt(), sp.getString(key(styleId, "gradEndColor"), null))

                val density = context.resources.displayMetrics.density
                // dp to px, then clamped to 40–200, e.g. the default 56 dp at density 2.75 gives
                // 154 px.
                val iconSizePx = (iconSize * density).toInt()
                    .coerceIn(40, 200)

                val size = WidgetSizing.computeWidgetSize(context, appWidgetManager, widgetId, 300, 100, null, null)

                // Centres the icon vertically by splitting the leftover height, e.g. height 275 px
                // and icon 154 px give 60.5, truncated to 60; an icon taller than the widget would
                // go negative, so the result is floored at 4.
                val innerPadding = ((size.heightPx - iconSizePx) / 2f)
                    .toInt()
                    .let { if (it < 4) 4 else it }

                val layoutId = R.layout.widget_app_folder
                val views = RemoteViews(context.packageName, layoutId)

                val style = CommonUtils.parseStyle(bgStyle)
                // Glass settings are read only for the GLASS style, using this style's key builder
                // so they come from the same per-style keys.
                val glass = if (style == BackgroundStyle.GLASS) {
                    GlassSettings.buildGlassConfig(sp, { suffix: String -> key(styleId, suffix) }, cornerRadius)
                } else null
                val bg = CommonUtils.createBackgroundBitmap(
                    context,
                    BackgroundParams(
                        style = style,
                        width = size.widthPx,
                        height = size.heightPx,
                        cornerRadius = cornerRadius,
                        density = density,
                        bgColor = bgColor,
                        bgAlpha = bgAlpha,
                        gradEndColor = gradEndColor,
                        glassConfig = glass
                    )
                )
                views.setImageViewBitmap(R.id.folder_bg, bg)
                // Resets tint and alpha so the background bitmap shows with its own colours at
                // full opacity.
                views.setInt(R.id.folder_bg, "setColorFilter", Color.TRANSPARENT)
                views.setInt(R.id.folder_bg, "setImageAlpha", 255)

                for (i in iconIds.indices) {
                    val iconId = iconIds[i]
                    // Slots at or beyond count are hidden, e.g. count 3 shows slots 0–2 and hides
                    // 3–7.
                    if (i >= count) {
                        views.setViewVisibility(iconId, View.GONE)
                        continue
                    }
                    views.setViewVisibility(iconId, View.VISIBLE)
                    views.setViewPadding(iconId, innerPadding, innerPadding, innerPadding, innerPadding)

                    // Each slot's package name is stored under "app<i>"; null or empty means the
                    // slot has no app chosen.
                    val pkg = sp.getString(key(styleId, "app$i"), null)
                    if (!pkg.isNullOrEmpty()) {
                        val rawIcon = WidgetRenderer.getAppIconBitmap(iconSizePx, context, pkg)
                        if (rawIcon != null) {
                            val clipped = WidgetRenderer.createClippedBitmap(rawIcon, iconCornerFraction)
                            views.setImageViewBitmap(iconId, clipped)
                            // The raw icon is recycled only after the clipped result has been set
                            // on the views.
                            rawIcon.recycle()
                        } else {
                            // An icon that cannot be loaded is replaced by a plain circle in the
                            // accent colour.
                            views.setImageViewBitmap(
                                iconId, WidgetRenderer.createCircleIconBitmap(iconSizePx, accentColor)
                            )
                        }

                        // A package with no launch intent keeps its icon but gets no click action.
                        val launchIntent = context.packageManager.getLaunchIntentForPackage(pkg)
                        if (launchIntent != null) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Request code 2000 + i keeps each slot's PendingIntent distinct;
                            // FLAG_UPDATE_CURRENT swaps in the new launch intent when the slot's
                            // app changes.
                            val pi = PendingIntent.getActivity(
                                context,
                                2000 + i,
                                launchIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            views.setOnClickPendingIntent(iconId, pi)
                        }
                    } else {
                        views.setImageViewBitmap(
                            iconId,
                            WidgetRenderer.createCircleIconBitmap(iconSizePx, accentColor)
                        )
                        // An empty slot opens this app instead, using request codes 1000 + i so
                        // they never collide with the 2000 + i app-launch codes.
                        val defaultIntent =
                            context.packageManager.getLaunchIntentForPackage(context.packageName)
                        if (defaultIntent != null) {
                            val pi = PendingIntent.getActivity(
                                context,
                                1000 + i,
                                defaultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            views.setOnClickPendingIntent(iconId, pi)
                        }
                    }
                }

                // Pushes the views only after all slots are set, so the host never receives a
                // half-built folder.
                appWidgetManager.updateAppWidget(widgetId, views)
            } catch (e: Exception) {
                WidgetHelpers.logErrorWithException("❌ Error: ", e.message, "AppFolderWidget", e)
            }
        }
    }
}
