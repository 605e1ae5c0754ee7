/*
 * Shows one verse from a JSON list kept in the "HomeWidgetPreferences" SharedPreferences, drawing
 * the verse and its surah line into bitmaps with typefaces from FontRegistry. Every entry point
 * (options change, update broadcast, onUpdate and updateQuranWidgets) measures the instance with
 * computeWidgetSize and passes the result to updateWidget. updateWidget reads the active style
 * name, looks up every other setting under buildPrefKey for that style, advances the stored verse
 * index once the interval has passed, and sends one RemoteViews per widget ID. The index and last
 * rotation time are stored per style, not per widget ID, so all instances drawn with the same
 * style share one rotation state.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import app.widget.render.WidgetDimens
import render.WidgetRenderer
import app.widget.render.WidgetSize
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.util.Random
import kotlin.math.min
import org.json.JSONArray

class QuranVerseWidgetProvider : AppWidgetProvider() {
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isSupported(ctx)) {
            WidgetHelper.schedule(ctx)
        } else {
            WidgetHelper.schedule(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Resizing changes the reported min and max sizes, so the category and pixel size are
        // recomputed before redrawing. For example, a taller placement whose min height goes past
        // 80 dp moves from SMALL to MEDIUM.
        updateWidget(context, appWidgetManager, appWidgetId, computeWidgetSize(appWidgetId, appWidgetManager, context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // AppWidgetProvider.onReceive only forwards this action to onUpdate when the intent
        // carries EXTRA_APPWIDGET_IDS. This block runs after super whether or not the IDs were
        // present, and it looks up the instances itself.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val manager = AppWidgetManager.getInstance(context)
            // Ignores any IDs in the intent and redraws every instance of this provider class.
            val appWidgetIds = manager.getAppWidgetIds(ComponentName(context, QuranVerseWidgetProvider::class.java))
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, manager, appWidgetId, computeWidgetSize(appWidgetId, manager, context))
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Stores the provider name under "type_<id>" in "widget_types" on every update, not just
        // the first placement. For example, id 17 stores "type_17". apply() writes asynchronously.
        appWidgetIds.forEach { id ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", "QuranVerseWidgetProvider").apply()
        }
        for (appWidgetId in appWidgetIds) {
            val dimens = computeWidgetSize(appWidgetId, appWidgetManager, context)
            updateWidget(context, appWidgetManager, appWidgetId, dimens)
        }
    }
    companion object {
        /**
         * Compared against the verse list length to detect an empty selection.
         */
        const val ZERO = 0
        /**
         * The key comes before the style in the result, although the parameters are in the other
         * order. For example, ("default", "interval") gives "quranverse_interval_default".
         */
        fun buildPrefKey(style: String, key: String) = "quranverse_${key}_$style"

        /** Redraws every placed instance at its current size. */
        fun updateQuranWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            for (id in manager.getAppWidgetIds(ComponentName(context, QuranVerseWidgetProvider::class.java))) {
                updateWidget(context, manager, id, computeWidgetSize(id, manager, context))
            }
        }

        /**
         * Takes the larger of the reported min and max for each axis, converts dp to pixels with
         * the screen density and floors the result at 100 × 40 px. The category depends only on
         * the min height: 80 dp or less is SMALL, 160 dp or less is MEDIUM, and anything taller is
         * LARGE. With missing options the defaults are 320 × 240 dp and SMALL.
         */
        fun computeWidgetSize(
            appWidgetId: Int,
            appWidgetManager: AppWidgetManager,
            context: Context
        ): WidgetDimens {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val metrics = context.resources.displayMetrics

            val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 120).toFloat()
            val maxWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320).toFloat()
            val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 80).toFloat()
            val maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 240).toFloat()

            val widthDp = if (maxWidthDp < minWidthDp) minWidthDp else maxWidthDp
            val heightDp = if (maxHeightDp < minHeightDp) minHeightDp else maxHeightDp

            // toInt truncates. At density 3, 320 dp gives 960 px.
            val widthPx = (widthDp * metrics.density).toInt().coerceAtLeast(100)
            val heightPxSafe = (heightDp * metrics.density).toInt().coerceAtLeast(40)
            val sizeCategory = when {
                minHeightDp <= 80f -> WidgetSize.SMALL
                minHeightDp <= 160f -> WidgetSize.MEDIUM
                else -> WidgetSize.LARGE
            }

            return WidgetDimens(sizeCategory, widthPx, heightPxSafe)
        }

        /**
         * Builds the complete RemoteViews for one ID. Any exception, such as malformed JSON in the
         * selected-verses value, is only logged, and the widget keeps whatever it showed before.
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            dimens: WidgetDimens
        ) {
            try {
                // 1. تعريف القيم الافتراضية
                val defaultWidgetStyle = "default"
                val defaultEmpty = "[]"
                val defaultRandom = "random"
                val defaultFont = "quranfont21"
                
                val widgetSize = dimens.size
                val widthPx = dimens.width
                val heightPx = dimens.height

                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // This unsuffixed key chooses the style suffix for every other lookup below, so
                // switching style also switches to that style's verse list, index and lastUpdate.
                val widgetStyle = prefs.getString("quranverse_widgetStyle", defaultWidgetStyle) ?: defaultWidgetStyle

                val versesJsonString = prefs.getString(buildPrefKey(widgetStyle,"selectedVerses"), defaultEmpty) ?: defaultEmpty
                // JSONArray throws a JSONException on malformed text, and the catch at the end
                // handles it.
                val versesJson = JSONArray(versesJsonString)
                // With no verses selected, both image views are hidden and a text message is
                // shown. The method returns before any rotation state is read or written.
                if (versesJson.length() == ZERO) {
                    val emptyViews = RemoteViews(context.packageName,
                        R.layout.quranverse_widget)
                    emptyViews.setViewVisibility(R.id.verse_image, View.GONE)
                    emptyViews.setViewVisibility(R.id.surah_image, View.GONE)
                    emptyViews.setViewVisibility(R.id.empty_state_tv, View.VISIBLE)
                    emptyViews.setTextViewText(R.id.empty_state_tv, "اختر آيات من التطبيق")
                    appWidgetManager.updateAppWidget(appWidgetId, emptyViews)
                    return
                }

                val displayMode = prefs.getString(buildPrefKey(widgetStyle,"displayMode"), defaultRandom) ?: defaultRandom
                // Reads through prefs.all so the interval can be stored as any Number type. A
                // Double such as 6.7 truncates to 6 hours, and a missing or non-numeric value
                // gives 24.
                val intervalHours = prefs.all[buildPrefKey(widgetStyle, "interval")]
                    ?.let { (it as? Number)?.toInt() } ?: 24

                var currentIndex = prefs.getInt(buildPrefKey(widgetStyle, "currentIndex"), 0)
                // If the list shrank, for example from 5 to 3 entries with 4 stored, the index
                // becomes 0. That reset is saved only when a rotation below writes the index.
                if (currentIndex !in 0 until versesJson.length()) currentIndex = 0
                val lastUpdate = prefs.getLong(buildPrefKey(widgetStyle, "lastUpdate"), System.currentTimeMillis())
                if (!prefs.contains(buildPrefKey(widgetStyle, "lastUpdate"))) prefs.edit().putLong(buildPrefKey(widgetStyle, "lastUpdate"), lastUpdate).apply()
                val now = System.currentTimeMillis()

                // Integer division floors the elapsed time to whole hours, so 23.9 hours still
                // counts as 23 and does not reach a 24-hour interval. A missing lastUpdate
                // defaults to now and is saved, so the first draw never rotates. A single verse never rotates.
                if ((now - lastUpdate) / (1000 * 60 * 60) >= intervalHours && versesJson.length() > 1) {
                    // Sequential mode wraps around, so index 2 of 3 becomes 0. Any other mode
                    // value picks at random, which can land on the same verse again.
                    currentIndex = when (displayMode) {
                        "sequential" -> (currentIndex + 1) % versesJson.length()
                        else -> Random().nextInt(versesJson.length())
                    }
                    // lastUpdate moves only when a rotation happens, so the next interval is
                    // measured from this draw.
                    prefs.edit().putInt(buildPrefKey(widgetStyle, "currentIndex"), currentIndex)
                        .putLong(buildPrefKey(widgetStyle, "lastUpdate"), now).apply()
                }

                // currentIndex comes from prefs and was reset to 0 above when it fell outside the
                // current list.
                val verse = versesJson.getJSONObject(currentIndex)
                // Missing fields become empty strings. For example, surah "X" with ayahNumber "3"
                // gives "X (3)", and with both missing the result is " ()".
                val verseText = verse.optString("ayah", "")
                val surahInfo = "${verse.optString("surah", "")} (${verse.optString("ayahNumber", "")})"

                val textColor = WidgetBitmaps.parseHexLiteral(Color.WHITE, prefs.getString(buildPrefKey(widgetStyle,"textColor"), null))
                val surahTextColor = WidgetBitmaps.parseHexLiteral(0xFFCCBB99.toInt(), prefs.getString(buildPrefKey(widgetStyle,"surahColor"), null))
                val finalWidgetColor = WidgetBitmaps.parseHexLiteral(0xFF4F3924.toInt(), prefs.getString(buildPrefKey(widgetStyle,"finalWidgetColor"), null))

                val backgroundOpacity = WidgetBitmaps.toFloat2(prefs.all[buildPrefKey(widgetStyle,"backgroundOpacity")], 0f).coerceIn(0f, 1f)
                val opacity = WidgetBitmaps.toFloat2(prefs.all[buildPrefKey(widgetStyle,"decorOpacity")], 0f).coerceIn(0f, 1f)
                val borderColor = WidgetBitmaps.parseHexLiteral(Color.WHITE, prefs.getString(buildPrefKey(widgetStyle,"decorColor"), null))
                val radius = WidgetBitmaps.toFloat2(prefs.all[buildPrefKey(widgetStyle,"widgetRadius")], 40f).coerceIn(5f, 105f)

                // Clamped to 15–35 sp before it is converted to pixels in the render helpers.
                val verseFontSize = WidgetBitmaps.toFloat2(prefs.all[buildPrefKey(widgetStyle,"verseFontSize")], 18f).coerceIn(15f, 35f)
                val verseFontFamily = prefs.getString(buildPrefKey(widgetStyle,"verseFontFamily"), "quranfont21") ?: "quranfont21"
                val surahFontFamily = prefs.getString(buildPrefKey(widgetStyle,"surahFontFamily"), "quranfont21") ?: defaultFont

                val verseTypeface = FontRegistry.getTypeface(context, verseFontFamily)
                val surahTypeface = FontRegistry.getTypeface(context, surahFontFamily)
                val views = RemoteViews(context.packageName, R.layout.quranverse_widget)
                WidgetStyler.applyStyle(context, views)
                // RemoteViews calls setClipToOutline only from API 31 (Android 12) onward. On
                // older versions the call is skipped entirely.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    views.setBoolean(R.id.widget_bg, "setClipToOutline", true)
                }
                // Radius is already clamped to 5–105, so the first bucket matches only exactly 5.
                // A radius of 40 selects box_radius_large, and anything above 85 selects
                // box_circle.
                views.setImageViewResource(R.id.widget_bg, when {
                    radius <= 5f -> R.drawable.box_radius_0
                    radius <= 15f -> R.drawable.box_radius_small
                    radius <= 25f -> R.drawable.box_radius_medium
                    radius <= 35f -> R.drawable.box_radius_2
                    radius <= 45f -> R.drawable.box_radius_large
                    radius <= 65f -> R.drawable.box_radius_xl
                    radius <= 85f -> R.drawable.box_radius_xxl
                    else -> R.drawable.box_circle
                })
                views.setInt(R.id.widget_bg, "setColorFilter", finalWidgetColor)
                // Opacity 0–1 maps to alpha 0–255 with truncation, so 0.5 gives 127. The default
                // of 0 makes the background fully transparent.
                views.setInt(R.id.widget_bg, "setImageAlpha", (255 * backgroundOpacity).toInt())

                val metrics = context.resources.displayMetrics

                // Padding is per side and scales with density. At density 3, MEDIUM gives 36 px on
                // each side.
                val horizontalPaddingPx = when (widgetSize) {
                    WidgetSize.SMALL -> 6f * metrics.density
                    WidgetSize.MEDIUM -> 12f * metrics.density
                    WidgetSize.LARGE -> 14f * metrics.density
                }

                // With a 960 px MEDIUM widget at density 3, the usable width is 960 − 72 = 888 px.
                // The floor of 80 keeps bitmap widths positive.
                val usableWidth = (widthPx - (horizontalPaddingPx * 2).toInt()).coerceAtLeast(80)

                when (widgetSize) {
                    WidgetSize.SMALL -> {
                        // SMALL flattens line breaks to spaces, draws a single ellipsized line and
                        // hides the surah line.
                        views.setImageViewBitmap(R.id.verse_image, renderSingleLineText(context, verseText.replace("\n", " "), textColor, verseFontSize, verseTypeface, usableWidth))
                        views.setViewVisibility(R.id.verse_image, View.VISIBLE)
                        views.setViewVisibility(R.id.surah_image, View.GONE)
                        views.setViewVisibility(R.id.empty_state_tv, View.GONE)
                    }
                    WidgetSize.MEDIUM, WidgetSize.LARGE -> {
                        // LARGE allows up to 10 verse lines and MEDIUM up to 4. Text that does not
                        // fit ends in an ellipsis.
                        val maxLines = if (widgetSize == WidgetSize.LARGE) 10 else 4
                        val surahPaint = TextPaint().apply { textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, metrics) }
                        val surahFontMetrics = surahPaint.fontMetrics.descent - surahPaint.fontMetrics.ascent
                        // Reserves space for the 10 sp surah line: 1.4 line heights plus 12 px.
                        // This is measured with the default typeface, not surahTypeface.
                        val surahImageHeight = (surahFontMetrics * 1.4f + 12).toInt()
                        // The verse gets the remaining height after the surah line and two 6 dp
                        // margins. For example, at density 3 with a 600 px height and a 70 px
                        // surah line, 600 − 70 − 36 = 494 px.
                        val verseMaxHeight = (heightPx - surahImageHeight - (6 * metrics.density).toInt() * 2).coerceAtLeast(40)

                        views.setImageViewBitmap(R.id.verse_image, renderMultiLineVerse(context, verseText, textColor, verseFontSize, verseTypeface, usableWidth, verseMaxHeight, maxLines))
                        // The surah bitmap allows two lines and at most twice the reserved height.
                        views.setImageViewBitmap(R.id.surah_image, renderMultiLineVerse(context, surahInfo, surahTextColor, 10f, surahTypeface, usableWidth, surahImageHeight * 2, 2))

                        views.setViewVisibility(R.id.verse_image, View.VISIBLE)
                        views.setViewVisibility(R.id.surah_image, View.VISIBLE)
                        views.setViewVisibility(R.id.empty_state_tv, View.GONE)
                    }
                }

                // The click action is attached to the background view and is passed the active
                // style name.
                WidgetRenderer.setClickAction(context, views, R.id.widget_bg, widgetStyle)

                val imageName = prefs.getString(buildPrefKey(widgetStyle,"decorImage"), null)
                if (!imageName.isNullOrEmpty()) {
                    // Strip the folder path and file extension to get the drawable name
                    val cleanName = imageName.substringAfterLast("/").substringBeforeLast(".")
                    // getIdentifier returns 0 when no drawable has that name. For example,
                    // "frames/gold.png" looks up "gold".
                    val resId = context.resources.getIdentifier(cleanName, "drawable", context.packageName)
                    if (resId != 0) {
                        views.setViewVisibility(R.id.border_image, View.VISIBLE)
                        views.setImageViewResource(R.id.border_image, resId)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            views.setBoolean(R.id.border_container, "setClipToOutline", true)
                        }
                        // These buckets differ from the background buckets above. For example, a
                        // radius of 40 selects box_radius_mediumX here but box_radius_large for
                        // the background.
                        val containerBg = when {
                            radius <= 10f -> R.drawable.box_radius_1
                            radius <= 25f -> R.drawable.box_radius_smallX
                            radius <= 35f -> R.drawable.box_radius_small2
                            radius <= 45f -> R.drawable.box_radius_mediumX
                            radius <= 65f -> R.drawable.box_radius_largeX
                            radius <= 85f -> R.drawable.box_radius_xlX
                            else -> R.drawable.box_radius_0X
                        }
                        views.setInt(R.id.border_container, "setBackgroundResource", containerBg)
                        // A decor opacity of 0, which is the default, leaves the border image
                        // fully transparent even when it is visible.
                        views.setInt(R.id.border_image, "setImageAlpha", (255 * opacity).toInt())
                        views.setInt(R.id.border_image, "setColorFilter", borderColor)
                    } else views.setViewVisibility(R.id.border_image, View.GONE)
                } else views.setViewVisibility(R.id.border_image, View.GONE)

                // Replaces the whole RemoteViews for this ID, so every view state set above must
                // be complete.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e("QuranVerse", "❌ ${e.message}", e)
            }
        }


        // Multi-line render
        fun renderMultiLineVerse(context: Context, text: String, textColor: Int, textSizeSp: Float, typeface: Typeface, widthPx: Int, heightPx: Int, maxLines: Int): Bitmap {
            // Converts sp to pixels with the display metrics, then lays out centered text wrapped
            // to widthPx with StaticLayout, cut to maxLines with an end ellipsis. Line spacing
            // adds 2 px and multiplies by 1.2. The bitmap is the layout height plus 16 px, capped
            // at heightPx, so with a 300 px layout and a 250 px cap the bottom of the text is cut
            // off. createBitmap needs both sizes positive, and the callers floor them.
            val textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics)
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = textSizePx; this.typeface = typeface; color = textColor }
            val staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, widthPx)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(2f, 1.2f).build()
            val bitmap = Bitmap.createBitmap(widthPx, min(staticLayout.height + 16, heightPx), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Shifts drawing down 8 px to form the top margin. save and restore undo the shift.
            canvas.save(); canvas.translate(0f, 8f); staticLayout.draw(canvas); canvas.restore()
            return bitmap
        }

        // Single line render
        fun renderSingleLineText(context: Context, text: String, textColor: Int, textSizeSp: Float, typeface: Typeface, widthPx: Int): Bitmap {
            // The bitmap height is the font's ascent-to-descent height plus 12% padding above and
            // below. A 50 px font height gives 6 px of padding and a 62 px bitmap. Text longer
            // than widthPx is shortened with an end ellipsis.
            val textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics)
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = textSizePx; this.typeface = typeface; textAlign = Paint.Align.CENTER; color = textColor }
            val fontMetrics = textPaint.fontMetrics
            val fontHeight = fontMetrics.descent - fontMetrics.ascent
            val padding = (fontHeight * 0.12f).toInt()
            val heightPx = (fontHeight + padding * 2).toInt().coerceAtLeast(1)
            val ellipsizedText = TextUtils.ellipsize(text, textPaint, widthPx.toFloat(), TextUtils.TruncateAt.END).toString()
            val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Center alignment anchors x at the middle of the bitmap. Since ascent is negative, a
            // baseline of padding − ascent puts the top of the font box at the top padding.
            canvas.drawText(ellipsizedText, widthPx / 2f, padding - fontMetrics.ascent, textPaint)
            return bitmap
        }
    }
}
