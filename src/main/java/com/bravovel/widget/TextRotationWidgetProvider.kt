/*
 * Shows one text item at a time from a JSON list kept in shared preferences, and moves to the next
 * item once a set number of hours has passed. onUpdate and update broadcasts both lead to the
 * companion's updateWidget. It reads every setting under keys made from the "textrotation_" prefix
 * and the chosen style name. It then sets the background shape, tint and alpha, an optional
 * decorative overlay, and a bitmap of the current text drawn by createTextBitmap. The rotation
 * state (current index and last change time) lives in the same preferences and is read, and
 * sometimes rewritten, on every update.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import android.widget.RemoteViews
import android.util.TypedValue
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import org.json.JSONArray

class TextRotationWidgetProvider : AppWidgetProvider() {

    /**
     * Before drawing, each id is tagged in the separate "widget_types" preferences with this
     * provider's name, so that file records which provider draws that id.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEachIndexed { _, id ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$id", "TextRotationWidgetProvider").apply()
        }
        for (id in appWidgetIds) updateWidget(id, appWidgetManager, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super.onReceive already passes this broadcast to onUpdate for the ids it carries. This
        // branch also redraws every id that WidgetHelpers.getWidgetIds returns for this provider.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = WidgetHelpers.getWidgetIds(context, TextRotationWidgetProvider::class.java, manager)
            for (id in ids) updateWidget(id, manager, context)
        }
    }

    /**
     * Runs when the first widget of this provider is placed, and schedules updates through
     * WidgetHelper.scheduleAllUpdates.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx) else WidgetHelper.scheduleAllUpdates(ctx)
    }

    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    /** Same as the companion's updateWidget, for callers holding a provider instance. */
    @JvmName("updateWidgetOfInstance")
    fun updateWidget(widgetId: Int, manager: AppWidgetManager, context: Context) = Companion.updateWidget(widgetId, manager, context)

    companion object {
        @JvmStatic
        fun updateWidget(widgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                // Every key below ends in the style name, so each style keeps its own items,
                // colours, shape and rotation state.
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val style = prefs.getString("textrotation_widgetStyle", "default") ?: "default"

                val templatePrefix = "textrotation_"

                // If the stored JSON is malformed, JSONArray throws. The outer catch then only
                // prints the trace, and updateAppWidget is never called for this widget.
                val jsonStr = prefs.getString("${templatePrefix}items_$style", "[]") ?: "[]"
                val itemsArray = JSONArray(jsonStr)

                val views = RemoteViews(context.packageName, R.layout.widget_text_rotation)
                WidgetStyler.applyStyle(context, views)
                // ── Shape/Radius ──
                val radius = WidgetBitmaps.readFloat(prefs.all["${templatePrefix}widgetRadius_$style"], 40f)
                // Clamping keeps the alpha computed later within 0..255. For example, a stored 1.4
                // becomes 1 and gives alpha 255.
                val opacity = (WidgetBitmaps.readFloat(prefs.all["${templatePrefix}backgroundOpacity_$style"], 1f)).coerceIn(0f, 1f)

                // Buckets the radius to the nearest prepared drawable. For example, 12 gives
                // rounded_square_10, 40 gives rounded_square_40, and anything above 85 falls back
                // to bg_selector.
                val shapeRes = when {
                    radius <= 5f  -> R.drawable.rounded_square_5
                    radius <= 15f -> R.drawable.rounded_square_10
                    radius <= 25f -> R.drawable.rounded_square_20
                    radius <= 35f -> R.drawable.rounded_square_30
                    radius <= 45f -> R.drawable.rounded_square_40
                    radius <= 65f -> R.drawable.rounded_square_60
                    radius <= 85f -> R.drawable.rounded_square_80
                    else          -> R.drawable.bg_selector
                }
                views.setImageViewResource(R.id.widget_background, shapeRes)

                val colorStr = prefs.getString("${templatePrefix}finalWidgetColor_$style", null)
                if (colorStr != null) {
                    try {
                        // The hex string is parsed as a Long so that 8-digit ARGB values above
                        // 0x7FFFFFFF fit before being cut to an Int. For example, "FF112233"
                        // becomes 0xFF112233 with full alpha. If parsing fails, neither tint nor
                        // opacity is applied. Opacity is only set when a colour string exists.
                        val color = colorStr.toLong(16).toInt()
                        views.setInt(R.id.widget_background, "setColorFilter", color)
                        views.setInt(R.id.widget_background, "setImageAlpha", (opacity * 255).toInt())
                    } catch (e: Exception) { e.printStackTrace() }
                }

                // ── Decorative Image ──
                val decorImage = prefs.getString("${templatePrefix}decorImage_$style", null)
                val decorColor = prefs.getString("${templatePrefix}decorColor_$style", null)
                val decorOpacity = WidgetBitmaps.readFloat(prefs.all["${templatePrefix}decorOpacity_$style"], 0.4f)

                // The decor view is hidden both when no image name is stored and when
                // loadDecorBitmap returns null.
                if (!decorImage.isNullOrEmpty()) {
                    val bitmap = loadDecorBitmap(context, decorImage, decorColor, decorOpacity)
                    if (bitmap != null) {
                        // These buckets differ from the shape buckets above. A radius of 40 picks
                        // liquid_45 here but rounded_square_40 for the background.
                        val liquidRes = when {
                            radius <= 10f  -> R.drawable.liquid_10
                            radius <= 25f  -> R.drawable.liquid_25
                            radius <= 35f  -> R.drawable.liquid_35
                            radius <= 45f  -> R.drawable.liquid_45
                            radius <= 65f  -> R.drawable.liquid_65
                            radius <= 85f  -> R.drawable.liquid_85
                            else           -> R.drawable.liquid_100
                        }
                        views.setInt(R.id.widget_decor_image, "setBackgroundResource", liquidRes)
                        views.setImageViewBitmap(R.id.widget_decor_image, bitmap)
                        views.setViewVisibility(R.id.widget_decor_image, View.VISIBLE)
                    } else {
                        views.setViewVisibility(R.id.widget_decor_image, View.GONE)
                    }
                } else {
                    views.setViewVisibility(R.id.widget_decor_image, View.GONE)
                }

                // ── Content ──
                if (itemsArray.length() == 0) {
                    views.setViewVisibility(R.id.widget_main_image, View.GONE)
                    views.setTextViewText(R.id.widget_empty_text, "أضف نصوصاً من التطبيق")
                    views.setViewVisibility(R.id.widget_empty_text, View.VISIBLE)
                    WidgetRenderer.setClickAction(context, views, R.id.widget_background, style)
                    manager.updateAppWidget(widgetId, views)
                    return
                }

                // On the first update for a style, lastUpdate is seeded with the current time and
                // stored. The first rotation therefore comes only after a full interval.
                var lastUpdate = prefs.getLong("${templatePrefix}lastUpdate_$style", System.currentTimeMillis())
                if (!prefs.contains("${templatePrefix}lastUpdate_$style")) prefs.edit().putLong("${templatePrefix}lastUpdate_$style", lastUpdate).apply()
                // Clamping guards against a list that shrank after the index was saved. For
                // example, a stored 7 with 3 items becomes 2.
                var currentIndex = prefs.getInt("${templatePrefix}currentIndex_$style", 0).coerceIn(0, itemsArray.length() - 1)
                // Any stored Number is accepted and truncated to hours; the default is 3.
                val interval = (prefs.all["${templatePrefix}interval_$style"] as? Number)?.toInt() ?: 3

                val now = System.currentTimeMillis()
                val elapsedMs = now - lastUpdate

                // Interval is counted in hours
                if (elapsedMs / 3600000 >= interval && itemsArray.length() > 1) {
                    currentIndex = (currentIndex + 1) % itemsArray.length()
                    prefs.edit()
                        .putInt("${templatePrefix}currentIndex_$style", currentIndex)
                        .putLong("${templatePrefix}lastUpdate_$style", now)
                        .apply()
                }

                // A missing "text" field yields an empty string. An entry that is not a JSON
                // object makes getJSONObject throw into the outer catch.
                val currentText = itemsArray.getJSONObject(currentIndex).optString("text", "")

                val textColorStr = prefs.getString("${templatePrefix}textColor_$style", null)
                // An unparsable colour string falls back to black, the same as when none is
                // stored.
                val textColor = if (textColorStr != null) {
                    try {
                        textColorStr.toLong(16).toInt()
                    } catch (e: Exception) { Color.BLACK }
                } else { Color.BLACK }

                val fontSize = WidgetBitmaps.readFloat(prefs.all["${templatePrefix}textFontSize_$style"], 24f)
                val fontName = prefs.getString("${templatePrefix}fontName_$style", null)
                val typeface = FontRegistry.getTypeface(context, fontName)

                val textBitmap = createTextBitmap(fontSize, textColor, context, typeface, currentText)
                views.setImageViewBitmap(R.id.widget_main_image, textBitmap)

                views.setViewVisibility(R.id.widget_main_image, View.VISIBLE)
                views.setViewVisibility(R.id.widget_empty_text, View.GONE)
                WidgetRenderer.setClickAction(context, views, R.id.widget_background, style)
                manager.updateAppWidget(widgetId, views)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Opens the PNG from the Flutter asset folder and draws it into a new ARGB_8888 bitmap of
        // the same size, using the given opacity and an optional tint. Any failure returns null,
        // which updateWidget treats as hiding the decor view.
        @JvmStatic
        fun loadDecorBitmap(context: Context, name: String, colorHex: String?, opacity: Float): Bitmap? {
            return try {
                val inputStream = context.assets.open("flutter_assets/assets/images/decor/$name.png")
                // decodeStream returns null for data it cannot decode. Reading original.width then
                // throws, and the catch returns null.
                val original = BitmapFactory.decodeStream(inputStream)
                inputStream.close()

                // إنشاء نسخة جديدة بنفس الأبعاد لتطبيق الشفافية الأصيلة (Opacity)
                val result = Bitmap.createBitmap(original.width, original.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(result)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)

                // 1. تطبيق الشفافية الأصيلة (Opacity)
                paint.alpha = (opacity.coerceIn(0f, 1f) * 255).toInt()

                // 2. لوّن الصورة لو جالك لون معين (Tinting)
                if (colorHex != null) {
                    val colorInt = try {
                        colorHex.toLong(16).toInt()
                    } catch (e: Exception) { Color.WHITE }

                    // SRC_ATOP keeps the image's own alpha mask and replaces its colour, so only
                    // visible pixels take the tint. A bad hex string gives white.
                    paint.colorFilter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP)
                }

                canvas.drawBitmap(original, 0f, 0f, paint)
                // Only the copy is returned, so the decoded original can be recycled once it has
                // been drawn.
                original.recycle()
                result
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        // Measures the text and sizes the bitmap to its bounds plus 80 px width and 40 px height,
        // with a minimum of 100×60. Bounds of 150×30 give 230×70, and empty text gives 100×60.
        @JvmStatic
        fun createTextBitmap(fontSize: Float, textColor: Int, context: Context, typeface: Typeface?, text: String): Bitmap {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                WidgetHelpers.applyTextStyle(context, TypedValue.COMPLEX_UNIT_SP, fontSize, this, typeface)
                textAlign = Paint.Align.CENTER
                color = textColor
                // Clearing the shader after applyTextStyle makes the text draw in the solid
                // textColor set just above.
                shader = null
            }

            val textBounds = Rect()
            paint.getTextBounds(text, 0, text.length, textBounds)

            // إضافة بعض الـ Padding للنص عشان ما يقصش
            val bitmapWidth = (textBounds.width() + 80).coerceAtLeast(100)
            val bitmapHeight = (textBounds.height() + 40).coerceAtLeast(60)

            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = WidgetHelpers.createCanvas(bitmap, "createBitmap(...)", bitmap)

            // رسم النص في النص بالظبط (centerX، centerY)
            canvas.drawText(text, bitmapWidth / 2f, (bitmapHeight / 2f) - ((paint.descent() + paint.ascent()) / 2f), paint)

            return bitmap
        }
    }
}
