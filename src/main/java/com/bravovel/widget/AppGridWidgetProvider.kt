/*
 * Renders a configurable app launcher grid widget: for each widget id it reads one style's
 * settings from SharedPreferences, draws a background bitmap, fills up to 16 fixed layout cells
 * with app icons and optional labels, and pushes the result as RemoteViews. onUpdate, option
 * changes and update broadcasts all lead into the companion's updateWidget, which keeps no state
 * between calls and rebuilds the whole view each time. Setting keys come from gridPrefKey, so
 * every value is scoped to the style chosen in appGrid_widgetStyle. The layout must hold the 16
 * cell, icon and label views listed in the three id arrays.
 */
package com.bravovel.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import app.background.BackgroundEffectFactory
import app.bitmap.CommonUtils
import app.calendar.BackgroundParams
import app.calendar.BackgroundStyle
import app.calendar.WidgetUpsellHelper
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.ProviderDispatch
import app.widget.render.WidgetRenderer

class AppGridWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context  : Context,
        manager  : AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Records which provider owns each id in the widget_types file before drawing; apply()
        // writes asynchronously, so the record may land after rendering has started.
        context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().apply {
            appWidgetIds.forEach { id ->
                putString("type_$id", AppGridWidgetProvider::class.java.simpleName)
            }
            apply()
        }
        appWidgetIds.forEach { updateWidget(it, manager, context) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A size change alters the cell and icon pixel sizes, so the whole widget is redrawn.
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super.onReceive already passes an update broadcast that carries widget ids to onUpdate.
        // This branch then redraws every id WidgetHelpers returns for this provider, so a
        // broadcast without ids still refreshes all placed grids, and some may be drawn twice.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = WidgetHelpers.getWidgetIds(
                context, AppGridWidgetProvider::class.java,
                manager
            )
            if (ids.isEmpty()) return
            onUpdate(context, manager, ids)
        }
    }

    companion object {

        /**
         * Maps a gridLayout setting to a pair of rows and columns. No entry exceeds 4 on either
         * side, which keeps every grid inside the 16 layout cells.
         */
        val gridSpecs = mapOf(
            "2x2" to (2 to 2), "2x3" to (2 to 3), "3x3" to (3 to 3),
            "3x4" to (3 to 4), "4x4" to (4 to 4)
        )

        /**
         * Builds the per-style key; for example, gridPrefKey("ag1", "app4") gives
         * "appGrid_app4_ag1".
         */
        fun gridPrefKey(style: String, key: String) = "appGrid_${key}_$style"

        /**
         * Cell container ids in layout order, indexed 0..15. cellIconIds and cellLabelIds must
         * follow the same order because one index picks all three views of a cell.
         */
        val cellIds = intArrayOf(
            R.id.appGridCell0,  R.id.appGridCell1,  R.id.appGridCell2,  R.id.appGridCell3,
            R.id.appGridCell4,  R.id.appGridCell5,  R.id.appGridCell6,  R.id.appGridCell7,
            R.id.appGridCell8,  R.id.appGridCell9,  R.id.appGridCell10, R.id.appGridCell11,
            R.id.appGridCell12, R.id.appGridCell13, R.id.appGridCell14, R.id.appGridCell15
        )

        val cellIconIds = intArrayOf(
            R.id.appGridIcon0,  R.id.appGridIcon1,  R.id.appGridIcon2,  R.id.appGridIcon3,
            R.id.appGridIcon4,  R.id.appGridIcon5,  R.id.appGridIcon6,  R.id.appGridIcon7,
            R.id.appGridIcon8,  R.id.appGridIcon9,  R.id.appGridIcon10, R.id.appGridIcon11,
            R.id.appGridIcon12, R.id.appGridIcon13, R.id.appGridIcon14, R.id.appGridIcon15
        )

        val cellLabelIds = intArrayOf(
            R.id.appGridLabel0,  R.id.appGridLabel1,  R.id.appGridLabel2,  R.id.appGridLabel3,
            R.id.appGridLabel4,  R.id.appGridLabel5,  R.id.appGridLabel6,  R.id.appGridLabel7,
            R.id.appGridLabel8,  R.id.appGridLabel9,  R.id.appGridLabel10, R.id.appGridLabel11,
            R.id.appGridLabel12, R.id.appGridLabel13, R.id.appGridLabel14, R.id.appGridLabel15
        )

        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val prefs  = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The chosen style, which defaults to ag1, decides which set of appGrid_* keys
                // every later read uses.
                val style  = prefs.getString("appGrid_widgetStyle", "ag1") ?: "ag1"

                val gridLayout  = prefs.getString(gridPrefKey(style, "gridLayout"), "3x3") ?: "3x3"
                // An unknown or missing layout string falls back to a 3x3 grid, giving a cellCount
                // of 9.
                val grid        = gridSpecs[gridLayout] ?: (3 to 3)
                val rows        = grid.first
                val cols        = grid.second
                val cellCount   = rows * cols
                // Numeric settings are read through the raw map rather than getFloat, which throws
                // ClassCastException when a value was stored under another type.
                val all         = prefs.all

                val iconShape        = WidgetUtils.toFloat(all[gridPrefKey(style, "iconCornerFraction")], 0.27f)
                val accentColor      = WidgetUtils.parseHexOrDefault(Color.WHITE, prefs.getString(gridPrefKey(style, "accentColor"), null))
                val showLabel        = prefs.getBoolean(gridPrefKey(style, "showLabel"), false)
                val labelColor       = WidgetUtils.parseHexOrDefault(Color.WHITE, prefs.getString(gridPrefKey(style, "labelColor"), null))

                val bgStyle          = prefs.getString(gridPrefKey(style, "bgStyle"), "none") ?: "none"
                val bgRadius         = WidgetUtils.toFloat(all[gridPrefKey(style, "cornerRadius")], 24f)
                val bgColor          = WidgetUtils.parseHexOrDefault(0x60000000.toInt(), prefs.getString(gridPrefKey(style, "bgColor"), null))
                val bgAlpha          = WidgetUtils.toFloat(all[gridPrefKey(style, "bgAlpha")], 0.85f)
                // This literal exceeds the Int range, so Kotlin types it as a Long and toInt() is
                // needed to pass it as an ARGB int.
                val bgGradEnd        = WidgetUtils.parseHexOrDefault(0xFF0D0D1A.toInt(), prefs.getString(gridPrefKey(style, "gradEndColor"), null))

                val size = WidgetUpsellHelper.computeWidgetSize(context, manager, appWidgetId, 160, 160)
                val wPx  = size.widthPx;  val hPx = size.heightPx
                val sw   = context.resources.displayMetrics.density

                val bgStyleEnum = CommonUtils.parseStyle(bgStyle)
                // Glass settings are loaded only for the GLASS style; every other style passes a
                // null glassConfig.
                val glass = if (bgStyleEnum == BackgroundStyle.GLASS)
                    BackgroundEffectFactory.loadGlassEffect(prefs, ProviderDispatch(style, 1), bgRadius) else null

                val bgBitmap = CommonUtils.createGradientBitmap(
                    context,
                    BackgroundParams(
                        style        = bgStyleEnum,
                        width        = wPx,
                        height       = hPx,
                        cornerRadius = bgRadius,
                        density      = sw,
                        bgColor      = bgColor,
                        bgAlpha      = bgAlpha,
                        gradEndColor = bgGradEnd,
                        glassConfig  = glass
                    )
                )

                // Holds one entry per used cell, in app index order. A missing or empty package
                // string becomes null, which later yields a placeholder icon and a click that
                // opens this app.
                val packages = (0 until cellCount).map { idx ->
                    prefs.getString(gridPrefKey(style, "app$idx"), null)?.ifEmpty { null }
                }
                val rawCellW = wPx / cols
                val rawCellH = hPx / rows
                // Icons take 62% of the smaller cell side, clamped to 48..256 px. For example, a
                // 480x360 px widget in 3x3 has 160x120 cells, and 120 * 0.62 = 74.4 gives 74.
                val iconSizePx = (minOf(rawCellW, rawCellH) * 0.62f).toInt().coerceIn(48, 256)

                val views = RemoteViews(context.packageName, R.layout.widget_app_grid)
                views.setImageViewBitmap(R.id.appGridBg, bgBitmap)

                // Loops over all 16 layout cells, not just cellCount, so cells outside the chosen
                // grid are explicitly hidden. The layout's 4 columns put cell n at row n / 4 and
                // column n % 4; rows and columns holding only hidden cells take no space, so the
                // shown cells make the rows x cols grid, filled row by row with apps 0, 1, 2...
                cellIds.forEachIndexed { cell, cellId ->
                    val iconId  = cellIconIds[cell]
                    val labelId = cellLabelIds[cell]
                    // Maps the layout cell to an app index. With cols 3, cell 5 (row 1, column 1)
                    // reads app 1 * 3 + 1 = 4, while cell 3 (column 3) is hidden by the check
                    // below.
                    val idx     = cell / 4 * cols + cell % 4

                    if (cell / 4 >= rows || cell % 4 >= cols) {
                        views.setViewVisibility(cellId, View.GONE)
                    } else {
                        views.setViewVisibility(cellId, View.VISIBLE)
                        val pkg = packages.getOrNull(idx)

                        val iconBmp: Bitmap = if (pkg != null) {
                            // When the icon loads, the rounded copy from roundCorners is kept and
                            // the loaded bitmap is recycled. A null load falls through to the same
                            // accent-colored placeholder used for empty cells.
                            WidgetRenderer.loadAppIcon(iconSizePx, context, pkg)
                                ?.let { WidgetRenderer.roundCorners(it, iconShape).also { c -> it.recycle() } }
                                ?: WidgetRenderer.placeholderIcon(iconSizePx, accentColor)
                        } else {
                            WidgetRenderer.placeholderIcon(iconSizePx, accentColor)
                        }
                        views.setImageViewBitmap(iconId, iconBmp)

                        if (pkg != null) {
                            // This returns null for packages with no launchable activity,
                            // including ones no longer installed; such a cell then gets no click
                            // action.
                            val launch = context.packageManager.getLaunchIntentForPackage(pkg)
                            if (launch != null) {
                                // The activity is started from the widget host rather than from an
                                // activity, so it needs NEW_TASK.
                                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // The request code appWidgetId * 100 + idx keeps each cell's
                                // PendingIntent separate; for example, widget 7 with app 4 gives
                                // 704. Because idx stays below 16, the codes of one widget never
                                // collide with each other.
                                views.setOnClickPendingIntent(cellId, PendingIntent.getActivity(
                                    context, appWidgetId * 100 + idx, launch,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                ))
                            }
                        } else {
                            // Empty cells open this app.
                            val configIntent = context.packageManager
                                .getLaunchIntentForPackage(context.packageName)
                            if (configIntent != null) {
                                views.setOnClickPendingIntent(
                                    cellId,
                                    PendingIntent.getActivity(
                                        context, appWidgetId * 100 + idx, configIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                                or PendingIntent.FLAG_IMMUTABLE
                                    )
                                )
                            }
                        }

                        // Label
                        if (showLabel && pkg != null) {
                            // getApplicationInfo throws for a package that is not installed; the
                            // catch shows an empty label instead of aborting the whole update.
                            val appName = try {
                                val pm = context.packageManager
                                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                            } catch (_: Exception) { "" }
                            views.setTextViewText(labelId, appName)
                            views.setTextColor(labelId, labelColor)
                            views.setViewVisibility(labelId, View.VISIBLE)
                        } else {
                            // Labels stay hidden when they are switched off and for empty cells.
                            views.setViewVisibility(labelId, View.GONE)
                        }
                    }
                }

                // Each call sends a full update that replaces all views of this widget, including
                // click handlers from earlier updates.
                manager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // If any step throws before the update is sent, the widget keeps whatever it last
                // showed and the error is only logged.
                WidgetHelpers.logErrorWithException("❌ Error: ", e.message, "AppGridWidget", e)
            }
        }
    }
}
