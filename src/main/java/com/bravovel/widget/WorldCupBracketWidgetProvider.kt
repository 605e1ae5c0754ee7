/*
 * Draws a single-image home-screen widget: each render sizes a bitmap to the widget's current
 * dimensions, optionally lays a glass card bitmap over it, and pushes the result through
 * RemoteViews. All rendering lives in the companion's updateWidget, so system callbacks and the
 * broadcast path in onReceive can call it without any provider state. onUpdate first tags each id
 * under "type_<id>" in the "widget_types" preferences, then renders. Options changes re-render
 * because the bitmap size follows the widget size. Any exception while rendering is logged, and
 * the widget keeps its previous content.
 */
package com.bravovel.widget

import style.WidgetStyler
import render.WidgetClicks
import app.bitmap.CommonUtils
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import common.WidgetSizes
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.v4.media.session.b_2
import android.util.Log
import android.widget.RemoteViews

class WorldCupBracketWidgetProvider : AppWidgetProvider() {

    companion object {
        val blackColor   = Color.parseColor("#0D0D0D")
        val goldColor    = Color.parseColor("#C8A240")
        val charcoalColor= Color.parseColor("#2A2A2A")
        val brightGoldColor = Color.parseColor("#FFD700")
        val redColor     = Color.parseColor("#E53935")
        val greenColor   = Color.parseColor("#2ECC71")
        val darkGoldColor= Color.parseColor("#6B5520")
        val amberColor   = Color.parseColor("#CC8800")

        /**
         * 11.25 degrees is converted once to radians and stored as a Float, roughly 0.19635.
         */
        val angleStepRadians = Math.toRadians(11.25).toFloat()

        /**
         * Renders one instance from scratch; the whole body sits in one try, so a failure at any
         * step skips updateAppWidget and leaves the last pushed RemoteViews on screen.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                // Both defaults are 300 dp; the result is then floored at 200 px per side, so a
                // reported width of 150 px becomes 200 while 640 stays 640.
                val size = WidgetSizes.computeWidgetSize(context, appWidgetManager, appWidgetId,
                    defaultDp = 300, defaultDpMax = 300)
                val widthPx  = if (size.widthPx  < 200) 200 else size.widthPx
                val heightPx = if (size.heightPx < 200) 200 else size.heightPx

                val prefs = b_2.u(context)

                // Draw background bitmap (blur + glass)
                val useBlur     = prefs.getBoolean("widget_blur_enabled", false)
                // The glass layer needs both this widget-specific flag and the shared
                // widget_blur_enabled flag above; if either is false, the plain base bitmap is
                // used.
                val useGlass    = prefs.getBoolean("wcBracket_glassEnabled", false)
                // The radius is stored as a string; a non-numeric value such as "abc" gives null
                // from toFloatOrNull and falls back to 20, and any exception while reading also
                // yields 20.
                val cornerRadius = try {
                    prefs.getString("wcBracket_cornerRadius", "20")?.toFloatOrNull() ?: 20f
                } catch (_: Exception) { 20f }
                val density = context.resources.displayMetrics.density

                val views = RemoteViews(context.packageName, R.layout.widget_empty_layout).also {
                    WidgetStyler.applyStyle(context, it)
                }
                    .apply {
                    // Zero is a fully transparent color, so only the bitmap set below shows in the
                    // image view.
                    setInt(R.id.widgetImageView, "setBackgroundColor", 0)

                    // Base bitmap at the clamped pixel size; it is used alone whenever the glass
                    // path is off or throws.
                    val baseBitmap = b_2.m(context, widthPx, heightPx)

                    val finalBitmap = if (useBlur && useGlass) {
                        try {
                            val enableGlow             = prefs.getBoolean("wcBracket_glassEnableGlow", true)
                            val enableReflection       = prefs.getBoolean("wcBracket_glassEnableReflection", true)
                            val enableBlur             = prefs.getBoolean("wcBracket_glassEnableBlur", true)
                            val glowIntensity          = b_2.s(0.4f, context, "wcBracket_glassGlowIntensity")
                            val reflectionIntensity    = b_2.s(0.4f, context, "wcBracket_glassReflectionIntensity")
                            val blurIntensity          = b_2.s(0.4f, context, "wcBracket_glassBlurIntensity")
                            // The border type is fixed to OUTER and is not read from preferences,
                            // as are the two corner alphas passed below (110 and 5).
                            val glassBorderType        = GlassBorderType.OUTER
                            val glassBorderOffset      = b_2.s(0.5f, context, "wcBracket_glassBorderOffset")
                            val glassMaxStrokeWidth    = b_2.s(1.2f, context, "wcBracket_glassMaxStrokeWidth")
                            val glassTopRightThickness    = b_2.s(0.8f, context, "wcBracket_glassTopRightThickness")
                            val glassTopLeftThickness     = b_2.s(0.0f, context, "wcBracket_glassTopLeftThickness")
                            val glassBottomRightThickness = b_2.s(0.0f, context, "wcBracket_glassBottomRightThickness")
                            val glassBottomLeftThickness  = b_2.s(0.8f, context, "wcBracket_glassBottomLeftThickness")
                            val glassAlpha             = b_2.s(0.85f, context, "wcBracket_glassAlpha")
                            // The stored value is hex without a leading '#'; a malformed string
                            // makes Color.parseColor throw, and the fixed Color.argb fallback is
                            // used instead.
                            val glassTintColor         = try {
                                Color.parseColor("#" + (prefs.getString("wcBracket_glassTintColor", "0FB4C8FF") ?: "0FB4C8FF"))
                            } catch (_: Exception) { Color.argb(15, 180, 200, 255) }

                            val gc = GlassConfig(
                                cornerRadiusDp             = cornerRadius,
                                topRightAlpha              = 110,
                                bottomLeftAlpha            = 5,
                                enableGlow                 = enableGlow,
                                enableReflection           = enableReflection,
                                enableBlur                 = enableBlur,
                                glowIntensity              = glowIntensity,
                                reflectionIntensity        = reflectionIntensity,
                                blurIntensity              = blurIntensity,
                                borderType                 = glassBorderType,
                                borderOffsetDp             = glassBorderOffset,
                                maxStrokeWidthDp           = glassMaxStrokeWidth,
                                topRightThickness          = glassTopRightThickness,
                                topLeftThickness           = glassTopLeftThickness,
                                bottomRightThickness       = glassBottomRightThickness,
                                bottomLeftThickness        = glassBottomLeftThickness,
                                glassAlpha                 = glassAlpha,
                                tintColor                  = glassTintColor
                            )
                            // The card is drawn at the same pixel size and with the screen
                            // density, so the dp-based radius, border offset and stroke widths
                            // turn into pixels.
                            val glassBitmap = CommonUtils.createCardBitmap(widthPx, heightPx, density, gc)
                            // Layering order matters: the base goes down first and the glass card
                            // is drawn over it into a fresh ARGB_8888 bitmap of the same size.
                            val combined    = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                            android.graphics.Canvas(combined).apply {
                                drawBitmap(baseBitmap, 0f, 0f, null)
                                drawBitmap(glassBitmap, 0f, 0f, null)
                                // The glass bitmap is recycled once drawn because only the
                                // combined bitmap is kept; it must not be drawn again after this
                                // point.
                                glassBitmap.recycle()
                            }
                            combined
                        } catch (_: Exception) { baseBitmap }
                    } else baseBitmap

                setImageViewBitmap(R.id.widgetImageView, finalBitmap)
                    // The key is built per instance, e.g. id 42 gives "wcBracket_42", so each
                    // placed widget gets its own click action.
                    WidgetClicks.setClickAction(context, this,
                    R.id.widgetImageView, "wcBracket_$appWidgetId")// click anywhere on the widget
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
                Log.e("WCBracket", "❌ ${e.message}", e)
        }
    }

    }

    /**
     * Tags are written in one editor batch before any rendering starts, so every id is recorded as
     * this provider even if a later render throws.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val prefs = ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        ids.forEach { id ->
            editor.putString("type_$id", "WorldCupBracketWidgetProvider")
        }
        editor.apply()
        for (id in ids) updateWidget(id, mgr, ctx)
    }

    /**
     * super.onReceive already routes update broadcasts that carry ids to onUpdate. This block also
     * looks up every id registered to this provider and renders them, so a broadcast without ids
     * still refreshes all instances. An empty id array is skipped.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val instance = AppWidgetManager.getInstance(ctx)
            instance.getAppWidgetIds(ComponentName(ctx, WorldCupBracketWidgetProvider::class.java))
                .takeIf { it.isNotEmpty() }
                ?.let { WorldCupBracketWidgetProvider().onUpdate(ctx, instance, it) }
        }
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
        // Redraws on resize because widthPx and heightPx, and so the bitmap, come from the current
        // widget size.
        updateWidget(appWidgetId, mgr, ctx)
    }
}
