/*
 * Renders an analog clock face of twelve petals into a 400×400 bitmap and pushes it to every
 * widget id handed to onUpdate. Time, time-zone and date broadcasts go through onReceive to
 * refreshAll. onUpdate reads colours, shape, font, decor and glass settings from the
 * "HomeWidgetPreferences" store for each id. It then paints in a fixed order: background, optional
 * tinted decor, petals with labels, centre disc, both hands and the hub, so each layer covers the
 * one before. onEnabled asks WidgetHelper to schedule periodic updates.
 */
package com.bravovel.widget

import app.style.WidgetStyler
import app.scheduler.WidgetHelper
import app.bitmap.CommonUtils
import app.calendar.WidgetUtils
import app.widget.petal.drawHand
import app.widget.petal.getColorPref
import app.widget.petal.getStringPref
import app.widget.petal.readFloat
import app.widget.petal.refreshAll
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetRenderer
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.widget.RemoteViews
import java.util.Calendar
import kotlin.math.cos
import kotlin.math.sin

class PetalClockWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // The base receiver already routes ACTION_APPWIDGET_UPDATE to onUpdate, so that action
        // draws once through onUpdate and then again through refreshAll.
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> refreshAll(context)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each id is tagged with this provider's name under "type_<id>" in a separate
        // "widget_types" store; apply() writes asynchronously.
        for (widgetId in appWidgetIds) {
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$widgetId", "PetalClockWidgetProvider").apply()
        }
        for (widgetId in appWidgetIds) {
            // Every setting is global rather than per id, so all petal widgets placed at once get
            // the same bitmap apart from the instant it is drawn.
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val bgOuter = getColorPref(context, "petal_bg_outer", "#1A1A2E")
            val bgCenter = getColorPref(context, "petal_bg_center", "#16213E")
            val petalIdle = getColorPref(context, "petal_idle", "#2A2A4A")
            val petalHour = getColorPref(context, "petal_hour", "#E8C547")
            val petalMin = getColorPref(context, "petal_min", "#4FC3F7")
            val petalBoth = getColorPref(context, "petal_both", "#B39DDB")
            val textActive = getColorPref(context, "petal_text_active", "#FFFFFF")
            val textIdle = getColorPref(context, "petal_text_idle", "#7A7AAA")
            val handHour = getColorPref(context, "petal_hand_hour", "#E8C547")
            val handMin = getColorPref(context, "petal_hand_min", "#4FC3F7")
            val numberFormat = getStringPref(context, "petal_number_lang", "western")
            val useArabicDigits = numberFormat == "arabic"
            val fontHint = getStringPref(context, "petal_font", "default")
            val shape = getStringPref(context, "petal_shape", "circle")
            val decorType = getStringPref(context, "petal_decor", "none")
            // The opacity is read from the raw map because its stored type can vary; anything
            // unreadable falls back to 0.4.
            val opacityRaw = prefs.all["petal_decor_opacity"]
            // Long values hold the raw bits of a double
            val opacityValue = when (opacityRaw) {
                is Long -> Double.fromBits(opacityRaw).toFloat()
                is Double -> opacityRaw.toFloat()
                is Float -> opacityRaw
                is String -> opacityRaw.toFloatOrNull() ?: 0.4F
                else -> 0.4F
            }
            // A stored 1.5 becomes 1.0 and -0.2 becomes 0.0, which keeps the paint alpha below
            // within 0..255.
            val opacity = opacityValue.coerceIn(0.0F, 1.0F)
            val decorTintStr = "#FFFFFF"
            val decorColor = getColorPref(context, "petal_decor_color", decorTintStr)
            // The per-widget glass flag wins when present; otherwise the app-wide glass setting
            // decides.
            val enableGlass = prefs.getBoolean("petal_enableGlass_petal1", WidgetUtils.isGlassEnabled(context))
            val cornerRadiusRaw = prefs.all["petal_cornerRadius_petal1"]
            val cornerRadiusDp = readFloat(cornerRadiusRaw, 20.0F)
            val use12h = prefs.getBoolean("global_use12h", true)
            val width = 400
            val height = 400
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val cx = (width / 2).toFloat()
            val cy = (height / 2).toFloat()
            // With the fixed 400 px canvas, cx = cy = 200 and radius = 184, so petalRadius ≈ 29.4
            // and petalDist ≈ 125.1 below.
            val radius = 0.92f * cx
            val now = Calendar.getInstance()
            val hour24 = now.get(Calendar.HOUR_OF_DAY)
            val minute = now.get(Calendar.MINUTE)
            val second = now.get(Calendar.SECOND)
            // At 00:xx in 12-hour mode hour12 is 0 and displayHour becomes 12; at 15:xx it is 3,
            // or 15 in 24-hour mode, and both select petal 3 below.
            val hour12 = if (use12h) hour24 % 12 else hour24
            val displayHour = if (hour12 == 0) 12 else hour12
            val petalRadius = radius * 0.16f
            val petalDist = radius * 0.68f
            if (enableGlass) {
                val density = context.resources.displayMetrics.density
                val glowEnabled = prefs.getBoolean("petal_glassEnableGlow_petal1", true)
                val reflectionEnabled = prefs.getBoolean("petal_glassEnableReflection_petal1", true)
                val blurEnabled = prefs.getBoolean("petal_glassEnableBlur_petal1", true)
                val glowIntensity = readFloat(prefs.all["petal_glassGlowIntensity_petal1"], 0.4f)
                val reflectionIntensity = readFloat(prefs.all["petal_glassReflectionIntensity_petal1"], 0.4f)
                val blurIntensity = readFloat(prefs.all["petal_glassBlurIntensity_petal1"], 0.4f)
                val borderType = try {
                    GlassBorderType.valueOf(prefs.getString("petal_glassBorderType_petal1", "CENTER") ?: "CENTER")
                } catch (e: Exception) {
                    GlassBorderType.CENTER
                }
                val borderOffset = readFloat(prefs.all["petal_glassBorderOffset_petal1"], 0.5f)
                val maxStrokeWidth = readFloat(prefs.all["petal_glassMaxStrokeWidth_petal1"], 1.2f)
                val topRightThickness = readFloat(prefs.all["petal_glassTopRightThickness_petal1"], 0.8f)
                val topLeftThickness = readFloat(prefs.all["petal_glassTopLeftThickness_petal1"], 0.0f)
                val bottomRightThickness = readFloat(prefs.all["petal_glassBottomRightThickness_petal1"], 0.0f)
                val bottomLeftThickness = readFloat(prefs.all["petal_glassBottomLeftThickness_petal1"], 0.8f)
                // The first twelve arguments are positional, in GlassConfig's parameter order.
                val glassConfig = GlassConfig(
                    cornerRadiusDp, 110, 5, glowEnabled, reflectionEnabled, blurEnabled,
                    glowIntensity, reflectionIntensity, blurIntensity, borderType, borderOffset, maxStrokeWidth,
                    topRightThickness = topRightThickness, topLeftThickness = topLeftThickness, bottomRightThickness = bottomRightThickness, bottomLeftThickness = bottomLeftThickness
                )
                val glassBitmap = CommonUtils.createCardBitmap(width, height, density, glassConfig)
                val circlePath = Path().apply { addCircle(cx, cy, radius, Path.Direction.CW) }
                // The clip is set without save(), so it stays active for everything drawn after
                // this point and confines petals, text and hands to the circle.
                c.clipPath(circlePath)
                c.drawBitmap(glassBitmap, 0.0f, 0.0f, null)
            } else {
                // Without glass, the background is a flat disc in bgOuter and nothing is clipped.
                c.drawCircle(cx, cy, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgOuter })
            }
            // The decor name is used as a drawable resource name in this package; getIdentifier
            // returns 0 when no such drawable exists, and then the decor is skipped.
            if (decorType != "none" && decorType.isNotEmpty()) {
                val decorResId =
                    context.resources.getIdentifier(decorType, "drawable", context.packageName)
                if (decorResId != 0) {
                    val decorDrawable = context.getDrawable(decorResId)
                    if (decorDrawable != null) {
                        // save/restore limits this clip to the decor, which matters when glass is
                        // off and no clip is active yet.
                        c.save()
                        val decorClip = Path().apply { addCircle(cx, cy, radius, Path.Direction.CW) }
                        c.clipPath(decorClip)
                        // The drawable is tinted at full alpha on its own bitmap, so the opacity
                        // is applied once, to the whole image, when that bitmap is composited.
                        val decorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        val decorCanvas = Canvas(decorBitmap)
                        decorDrawable.setBounds(0, 0, width, height)
                        decorDrawable.setTint(decorColor)
                        decorDrawable.setAlpha(255)
                        decorDrawable.draw(decorCanvas)
                        val decorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            // For example, opacity 0.4 gives alpha (255 × 0.4).toInt() = 102.
                            alpha = (255 * opacity).toInt()
                        }
                        c.drawBitmap(decorBitmap, 0.0f, 0.0f, decorPaint)
                        decorBitmap.recycle()
                        c.restore()
                    }
                }
            }
            // displayHour 12 maps to index 0, the top petal labelled 12; 3 or 15 both map to index
            // 3.
            val hourIdx = displayHour % 12
            // Each petal covers a five-minute block: minute 37 gives 37 / 5 = 7, so petal 7 is
            // highlighted until minute 40.
            val minBlock = minute / 5 % 12
            for (i in 0 until 12) {
                // Index 0 lands at -90°, the top of the face, and indices advance clockwise
                // because canvas y grows downward.
                val angle = Math.toRadians(i * 30.0 + -90.0)
                val x = cx + petalDist * cos(angle).toFloat()
                val y = cy + petalDist * sin(angle).toFloat()
                val isHour = i == hourIdx
                val isMin = i == minBlock
                // When the hour and minute fall on the same petal, it takes the combined colour
                // instead of either single one.
                val petColor = when {
                    isHour && isMin -> petalBoth
                    isHour -> petalHour
                    isMin -> petalMin
                    else -> petalIdle
                }
                // Shape "none" skips only the petal fill and outline; the numeral for each
                // position is still drawn.
                if (shape != "none") {
                    val petPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = petColor
                        this@apply.style = Paint.Style.FILL
                        // Only highlighted petals get a glow, drawn in their own colour with a
                        // blur radius of 40 % of the petal radius.
                        if (isHour || isMin) setShadowLayer(petalRadius * 0.4f, 0.0f, 0.0f, petColor)
                    }
                    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.argb(if (!isHour && !isMin) 30 else 80, 255, 255, 255)
                        this.style = Paint.Style.STROKE
                        // 0.008 × 200 × 2 = 3.2 px; highlighted petals get a brighter outline
                        // (alpha 80 instead of 30).
                        strokeWidth = 0.008f * cx * 2.0f
                    }
                    if (shape == "hexagon") {
                        val hexPath = Path()
                        for (j in 0..5) {
                            // Starting at -90° puts one vertex straight up, giving a pointy-topped
                            // hexagon inscribed in the petal circle.
                            val a = Math.toRadians(j * 60.0 - 90.0)
                            val px = x + cos(a).toFloat() * petalRadius
                            val py = y + sin(a).toFloat() * petalRadius
                            if (j == 0) hexPath.moveTo(px, py) else hexPath.lineTo(px, py)
                        }
                        hexPath.close()
                        c.drawPath(hexPath, petPaint)
                        c.drawPath(hexPath, borderPaint)
                    } else {
                        c.drawCircle(x, y, petalRadius, petPaint)
                        c.drawCircle(x, y, petalRadius, borderPaint)
                    }
                }
                // Position 0 is the top of the face, so it is labelled 12 instead of 0.
                val num = if (i == 0) 12 else i
                val label = if (useArabicDigits) {
                    val arabicDigits = arrayOf(
                        "\u0660", "\u0661", "\u0662", "\u0663", "\u0664",
                        "\u0665", "\u0666", "\u0667", "\u0668", "\u0669"
                    )
                    // Each decimal digit is replaced by the string at that index in arabicDigits,
                    // and any other character is kept, so 12 becomes two mapped characters.
                    num.toString().map { ch ->
                        ch.digitToIntOrNull()?.let { arabicDigits[it] } ?: ch.toString()
                    }.joinToString("")
                } else {
                    num.toString()
                }
                val textSize = 0.65f * petalRadius
                val tf = FontRegistry.getTypeface(context, fontHint)
                val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = if (isHour || isMin) textActive else textIdle
                    textAlign = Paint.Align.CENTER
                    this.textSize = textSize
                    typeface = tf
                }
                // ascent is negative and descent positive, so subtracting their mean from y
                // centres the glyphs vertically on the petal centre.
                val baseline = y - (textPaint.descent() + textPaint.ascent()) / 2.0f
                c.drawText(label, x, baseline, textPaint)
            }
            // 0.28 × 184 ≈ 51.5 px, well inside the petals' inner edge at about 125 − 29 = 96 px.
            val coreRadius = 0.28f * radius
            c.drawCircle(cx, cy, coreRadius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgCenter })
            val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(40, 255, 255, 255)
                style = Paint.Style.STROKE
                strokeWidth = 0.006f * cx * 2.0f
            }
            c.drawCircle(cx, cy, coreRadius, ringPaint)
            // The hour hand moves continuously: at 15:30, (3 + 0.5) × 30 − 90 = 15°, just below
            // the 3 o'clock direction.
            val hourAngle = Math.toRadians((((hour24 % 12).toDouble() + minute.toDouble() / 60.0) * 30.0) + -90.0)
            drawHand(c, cx, cy, hourAngle, petalDist * 0.8f, width * 0.025f, handHour)
            // At minute 30, second 0 this gives 30 × 6 − 90 = 90°, pointing straight down.
            val minAngle =
                Math.toRadians((minute.toDouble() + second.toDouble() / 60.0) * 6.0 + -90.0)
            drawHand(c, cx, cy, minAngle, petalDist * 0.95f, width * 0.018f, handMin)
            // The white dot, followed by a smaller dot in the centre colour, covers where the two
            // hands join.
            c.drawCircle(cx, cy, width * 0.022f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            c.drawCircle(cx, cy, width * 0.012f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgCenter })
            val views = RemoteViews(context.packageName, R.layout.home_widget_petal)
            views.setImageViewBitmap(R.id.petal_clock_image, bmp)
            WidgetStyler.applyStyle(context, views)
            // The image's tap action is tied to the "petal1" key, which is the same suffix as the
            // glass and corner settings above.
            WidgetRenderer.setClickAction(context, views, R.id.petal_clock_image, "petal1")
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Both branches make the same scheduling call, so updates are scheduled whether or not the
     * background-service setting is on.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) = super.onDisabled(ctx)

    companion object {
        /** Redraws every placed petal clock. */
        @JvmStatic
        fun updatePetalClockWidgets(context: Context) = refreshAll(context)
    }

}
