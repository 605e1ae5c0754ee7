/*
 * Renders a year-progress widget as one bitmap drawn in code. updateWidget reads its settings from
 * shared preferences under keys that prefKey builds from the selected style. It then works out the
 * fraction of the current year that has passed and draws, in order, an optional rounded
 * background, an optional glass layer, a dot grid, a header row and an optional weekday row. The
 * finished bitmap goes into a RemoteViews image. The system callbacks for update and resize call
 * updateWidget once per widget id, while update and date-change broadcasts go to
 * WidgetRenderer.updateDotProgressWidgets. Rows are laid out upward from the padded bottom edge,
 * so the space left for the dots depends on the measured text height.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.WidgetUpsellHelper
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.util.Calendar

class DotProgressWidgetProvider: AppWidgetProvider() {

    /**
     * Draws each id in turn; updateWidget catches its own exceptions, so one failing widget does
     * not stop the loop.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (appWidgetId in ids) updateWidget(appWidgetId, mgr, ctx)
    }

    /**
     * super.onReceive runs first and dispatches to the callbacks such as onUpdate. For update and
     * date-change actions every placed widget is then redrawn through WidgetRenderer, so one
     * update broadcast can lead to two draws.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_DATE_CHANGED) WidgetRenderer.updateDotProgressWidgets(ctx)
    }

    /**
     * Runs when the first instance of this provider is placed, and schedules the periodic updates
     * through WidgetHelper.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {super.onDisabled(ctx)}

    /**
     * A resize changes the size that computeWidgetSize reports, so the bitmap is redrawn to match.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
    }

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateDotProgressWidgets(context: Context) = WidgetRenderer.updateDotProgressWidgets(context)

        /**
         * For example, prefKey("pw1", "dotColor") gives "dotProgress_dotColor_pw1", so each style
         * keeps its own set of settings.
         */
        fun prefKey(style: String, key: String): String {
            return "dotProgress_${key}_$style"
        }

        /**
         * Builds the whole widget image and pushes it for one widget id. Any exception is logged
         * and no update is sent, so the widget keeps showing whatever it showed before.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The style read here picks which key set every prefKey lookup below uses.
                val style = prefs.getString("dotProgress_widgetStyle", "pw1") ?: "pw1"
                val dotColor = WidgetUtils.parseHexOrDefault(0xFFFFFFFF.toInt(), prefs.getString(prefKey(style, "dotColor"), null))
                val textColor = WidgetUtils.parseHexOrDefault(0xFFFFFFFF.toInt(), prefs.getString(prefKey(style, "textColor"), null))
                // Passes the raw stored value from prefs.all, whatever its type, to
                // WidgetUtils.toFloat with 6f as the fallback.
                val dotSize = WidgetUtils.toFloat(prefs.all[prefKey(style, "dotSize")], 6f)
                val dotSpacing = WidgetUtils.toFloat(prefs.all[prefKey(style, "dotSpacing")], 7f)
                // WidgetUtils.toInt takes the default first and the value second, which is the
                // reverse of the argument order of toFloat.
                val alphaFilled = WidgetUtils.toInt(210, prefs.all[prefKey(style, "dotAlphaFilled")])
                val alphaEmpty = WidgetUtils.toInt(55, prefs.all[prefKey(style, "dotAlphaEmpty")])
                val fontFamily = prefs.getString(prefKey(style, "fontFamily"), "ayman3") ?: "ayman3"
                val textSizeSp = WidgetUtils.toFloat(prefs.all[prefKey(style, "textSize")], 15f)
                val showWeekday = prefs.getBoolean(prefKey(style, "showWeekday"), true)
                val blurEnabled = prefs.getBoolean("widget_blur_enabled", false)
                // The per-style flag falls back to the app-wide WidgetUtils.isGlassEnabled
                // setting.
                val glassEnabled = prefs.getBoolean(prefKey(style, "glassEnabled"), WidgetUtils.isGlassEnabled(context))

                val typeface = FontRegistry.getTypeface(context, fontFamily)
                val bgStyle = prefs.getString(prefKey(style, "bgStyle"), "none") ?: "none"
                val cornerRadius = WidgetUtils.toFloat(prefs.all[prefKey(style, "cornerRadius")], 24f)
                val bgColor = WidgetUtils.parseHexOrDefault(0x40FFFFFF, prefs.getString(prefKey(style, "bgColor"), null))
                // bgAlpha is a fraction that is multiplied by 255 when drawing, so 0.5 becomes
                // alpha 127. With the default of 0 the fill is fully transparent even when bgStyle
                // is not "none".
                val bgAlpha = WidgetUtils.toFloat(prefs.all[prefKey(style, "bgAlpha")], 0f)
                val gradEndColor = WidgetUtils.parseHexOrDefault(0xFF0D0D1A.toInt(), prefs.getString(prefKey(style, "gradEndColor"), null))

                // Gives the widget size in pixels, using a 160×160 default and a minimum of 80 on
                // each axis; the bitmap is created at exactly this size.
                val size = WidgetUpsellHelper.computeWidgetSize(context, appWidgetManager, appWidgetId, 160, 160, 80..Int.MAX_VALUE, 80..Int.MAX_VALUE, 72)
                val width = size.widthPx
                val height = size.heightPx
                val density = context.resources.displayMetrics.density
                // Converts dp to px: 7 dp at density 2.75 gives 19.25 px.
                val spacingPx = dotSpacing * density
                val paddingPx = 16f * density
                val cornerPx = cornerRadius * density

                val cal = Calendar.getInstance()
                val year = cal.get(Calendar.YEAR)
                val monthNames = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
                val shortMonth = monthNames[cal.get(Calendar.MONTH)]
                val dayNames = arrayOf("Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday")
                // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes dayNames from 0.
                val dayName = dayNames[cal.get(Calendar.DAY_OF_WEEK) - 1]

                val now = Calendar.getInstance()

                val dotPx = dotSize * density
                // Fraction of the current year that has passed
                val progress = run {
                    val dayOfYear = now.get(Calendar.DAY_OF_YEAR)
                    val nowYear = now.get(Calendar.YEAR)
                    // Gregorian leap rule: 2024 and 2000 give 366, while 1900 gives 365. Day 73 of
                    // a 365-day year gives progress 0.2, and the result is clamped to the range 0
                    // to 1.
                    val daysInYear = if (nowYear % 4 == 0 && nowYear % 100 != 0 || nowYear % 400 == 0) 366f else 365f
                    (dayOfYear / daysInYear).coerceIn(0f, 1f)
                }

                val widgetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(widgetBitmap)

                // background
                val noBackground = bgStyle == "none"
                // toInt truncates, so progress 0.998 shows as 99%.
                val percent = (progress * 100).toInt()
                if (!noBackground) {
                    if (bgStyle == "gradient") {
                        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        // The gradient runs vertically from bgColor at the top to gradEndColor at
                        // the bottom. Both stops keep only their RGB, and their alpha is replaced
                        // by bgAlpha.
                        bgPaint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), intArrayOf(
                            android.graphics.Color.argb((bgAlpha * 255).toInt(), android.graphics.Color.red(bgColor), android.graphics.Color.green(bgColor), android.graphics.Color.blue(bgColor)),
                            android.graphics.Color.argb((bgAlpha * 255).toInt(), android.graphics.Color.red(gradEndColor), android.graphics.Color.green(gradEndColor), android.graphics.Color.blue(gradEndColor))
                        ), null, Shader.TileMode.CLAMP)
                        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerPx, cornerPx, bgPaint)
                    } else {
                        // Any bgStyle other than "none" or "gradient" draws this solid fill.
                        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        bgPaint.color = android.graphics.Color.argb((bgAlpha * 255).toInt(), android.graphics.Color.red(bgColor), android.graphics.Color.green(bgColor), android.graphics.Color.blue(bgColor))
                        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerPx, cornerPx, bgPaint)
                    }
                }

                // Glass effect
                if (glassEnabled && blurEnabled) {
                    // Reached only when both the per-style glassEnabled flag and the global
                    // widget_blur_enabled flag are on. A failure here is logged and drawing
                    // continues without the glass layer.
                    try {
                        val enableGlow = prefs.getBoolean(prefKey(style, "glassEnableGlow"), true)
                        val enableReflection = prefs.getBoolean(prefKey(style, "glassEnableReflection"), true)
                        val enableBlur = prefs.getBoolean(prefKey(style, "glassEnableBlur"), true)
                        val glowIntensity = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassGlowIntensity")], 0.4f)
                        val reflectionIntensity = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassReflectionIntensity")], 0.4f)
                        val blurIntensity = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassBlurIntensity")], 0.4f)

                        val borderOffset = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassBorderOffset")], 0.5f)
                        val maxStrokeWidth = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassMaxStrokeWidth")], 1.2f)
                        val topRightThickness = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassTopRightThickness")], 0.8f)
                        val topLeftThickness = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassTopLeftThickness")], 0f)

                        val bottomRightThickness = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassBottomRightThickness")], 0f)

                        val bottomLeftThickness = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassBottomLeftThickness")], 0.8f)
                        val glassAlpha = WidgetUtils.toFloat(prefs.all[prefKey(style, "glassAlpha")], 0.85f)
                        val tintString = prefs.getString(prefKey(style, "glassTintColor"), null)
                        val tintColor = WidgetUtils.parseHexOrDefault(android.graphics.Color.argb(15, 180, 200, 255), tintString)

                        // The corner radius is passed in dp together with density, not as
                        // cornerPx, and the glass bitmap matches the widget size so it can be
                        // drawn at the origin.
                        val glassBitmap = CommonUtils.createCardBitmap(width, height, density, GlassConfig(cornerRadius, 110, 5, enableGlow, enableReflection, enableBlur, glowIntensity, reflectionIntensity, blurIntensity, GlassBorderType.OUTER, borderOffset, maxStrokeWidth, topRightThickness = topRightThickness, topLeftThickness = topLeftThickness, bottomRightThickness = bottomRightThickness, bottomLeftThickness = bottomLeftThickness, glassAlpha = glassAlpha, tintColor = tintColor))
                        canvas.drawBitmap(glassBitmap, 0f, 0f, null)
                        // The glass pixels are already copied onto the canvas, so the temporary
                        // bitmap can be freed.
                        glassBitmap.recycle()
                    } catch (e: Exception) {
                        Log.e("DotProgress", "Glass error: ${e.message}")
                    }
                }

                // Measure the text rows to size the dot area
                val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                // Converting sp through the display metrics applies the user's font scale.
                measurePaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics)
                measurePaint.setTypeface(typeface)

                val fm = measurePaint.fontMetrics
                // Uses the full line height from top to bottom, which is used both as the header
                // row's height and as the weekday row's height.
                val textH = fm.bottom - fm.top
                val gap = 4f * density
                val contentBottom = height - paddingPx
                val dayLabelH = if (showWeekday) textH + gap else 0f
                // Reserves the header row, the weekday row when it is shown, and one more gap. For
                // example, with height 440, density 2.75 and textH 55: contentBottom is 396, gap
                // is 11 and dayLabelH is 66, so dotsBottom = 396 − 66 − 66 − 11 = 253.
                val dotsBottom = contentBottom - (textH + gap) - dayLabelH - gap
                val rightEdge = width - paddingPx

                // Dots progress
                val dotRect = RectF(paddingPx, paddingPx, rightEdge, dotsBottom)
                // The dot grid fills the padded area above the text rows, with filled and empty
                // dots told apart by alphaFilled and alphaEmpty.
                WidgetRenderer.drawDotProgress(canvas, dotRect, progress, dotColor, dotPx, spacingPx, alphaFilled, alphaEmpty)

                // Month + percent header
                val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                headerPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics)
                // The header uses a bold version of the chosen font at the same sp size that was
                // used to measure textH.
                headerPaint.typeface = Typeface.create(typeface, Typeface.BOLD)
                val fm2 = headerPaint.fontMetrics
                val headerBottom = height - paddingPx
                // The baseline is placed so that the text's descent ends at the bottom padding.
                val baseline = headerBottom - fm2.descent
                headerPaint.color = textColor
                headerPaint.textAlign = Paint.Align.LEFT
                // The year and month are aligned left at the padding, and the percent is aligned
                // right at rightEdge, so the header lines up with the dot area's edges.
                canvas.drawText("$year $shortMonth", paddingPx, baseline, headerPaint)
                headerPaint.textAlign = Paint.Align.RIGHT
                canvas.drawText("$percent%", rightEdge, baseline, headerPaint)

                // Weekday — CENTER, below dots
                if (showWeekday) {
                    val weekdayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    weekdayPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp * 0.85f, context.resources.displayMetrics)
                    weekdayPaint.setTypeface(typeface)
                    // Uses the text colour's RGB at alpha 160, so the weekday looks dimmer than
                    // the header.
                    weekdayPaint.color = android.graphics.Color.argb(160, android.graphics.Color.red(textColor), android.graphics.Color.green(textColor), android.graphics.Color.blue(textColor))
                    weekdayPaint.textAlign = Paint.Align.CENTER
                    // The weekday sits centred in its own row, one gap above the header row. Its
                    // own smaller descent sets the baseline.
                    val dayBaseline = headerBottom - textH - gap - weekdayPaint.fontMetrics.descent
                    // With Align.CENTER, the x value of width/2 centres the weekday across the
                    // whole bitmap.
                    canvas.drawText(dayName, width.toFloat() / 2f, dayBaseline, weekdayPaint)
                }

                // update views
                val pkg = context.packageName
                val views = RemoteViews(pkg, R.layout.dot_progress_widget)
                // The whole widget is this single bitmap, shown in one image view.
                views.setImageViewBitmap(R.id.dpMainContainer, widgetBitmap)
                WidgetStyler.applyStyle(context, views)
                // The click action is chosen using the current style id.
                WidgetRenderer.setClickAction(context, views, R.id.dpMainContainer, style)
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                WidgetHelpers.logErrorWithException("❌ Error: ", e.message, "ProgressWidget", e)
            }
        }
    }
}
