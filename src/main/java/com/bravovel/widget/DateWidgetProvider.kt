/*
 * Renders a home-screen date widget: on each update it reads style-scoped settings from shared
 * preferences, builds a RemoteViews tree for the universe layout and hands it to AppWidgetManager.
 * The lifecycle callbacks (onUpdate, a size change, an update broadcast) all lead into
 * updateWidgets in the companion. That method picks either a generated glass bitmap or a
 * radius-bucketed drawable for the background, formats today's date and splits it into a primary
 * and a secondary part. It draws each part as a bitmap in the chosen typeface. Apart from
 * hijriOffset, every setting key is built by prefKey from the active style name, and a failure for
 * one widget id is logged without stopping the others.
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
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import app.calendar.StyleResources
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import app.style.WidgetStyler
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetRenderer
import java.util.Calendar
import java.util.Locale

/**
 * Android calls these callbacks on the main thread, so each render below runs synchronously inside
 * its callback.
 */
class DateWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            // Tags each new id as belonging to this provider under "type_<id>" in the
            // "widget_types" store; apply() writes asynchronously, so the render below does not
            // wait for it.
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", "DateWidgetProvider").apply()
        }
        // Renders all new ids in one pass, after every id has been tagged.
        updateWidgets(ctx, ids)
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, id, opts)
        // A resize re-renders only this id, so the glass bitmap is regenerated from the widget's
        // new size options.
        updateWidgets(ctx, intArrayOf(id))
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // Schedules periodic updates through WidgetHelper when the first instance of this provider
        // is placed.
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx) else WidgetHelper.scheduleAllUpdates(ctx)
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // For an update broadcast, re-renders every instance of this provider, not just the ids
        // carried in the intent, so a broadcast without an id list still refreshes all widgets.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, DateWidgetProvider::class.java))
            updateWidgets(ctx, ids)
        }
    }

    companion object {
        /**
         * The setting name comes first and the style second, e.g. prefKey("Night", "bgStyle")
         * gives "bgStyle_Night".
         */
        fun prefKey(style: String, key: String) = "${key}_$style"

        fun updateWidgets(ctx: Context, widgetIds: IntArray) {
            // An empty id array returns before any preferences or manager are touched.
            if (widgetIds.isEmpty()) return
            val prefs = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val mgr = AppWidgetManager.getInstance(ctx)

            for (id in widgetIds) {
                // Each id has its own try, so an exception skips only that widget's update and the
                // loop continues.
                try {
                    val views = RemoteViews(ctx.packageName, R.layout.widget_style_universe)
                
                WidgetStyler.styleViews(ctx, views)
                
                // The selected style name scopes every prefKey lookup below; "WidgetSettingsPage"
                // is used when none is stored.
                val styleName = prefs.getString("date_widgetStyle", "WidgetSettingsPage") ?: "WidgetSettingsPage"

                val bgStyle = prefs.getString(prefKey(styleName, "bgStyle"), "none") ?: "none"
                // The raw stored object from prefs.all is passed, with 14 as the fallback, so the
                // value may be stored with any type that WidgetUtils.readFloat accepts.
                val selectedRadius = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "widgetRadius")], 14f)

                val minHeight = 5f
                val maxHeight = 105f
                // The radius is limited to 5..105 despite the height-like names; e.g. 3 becomes 5
                // and 200 becomes 105.
                val clampedRadius = selectedRadius.coerceIn(minHeight, maxHeight)

                val defBgColor = WidgetUtils.parseColor(0xFF4F3924.toInt(), prefs.getString(prefKey(styleName, "backgroundColor"), null))
                // Clamping to 0..1 keeps 255 * opacity within the alpha range used for the plain
                // tinted background.
                val defBgOpacity = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "backgroundOpacity")], 0.5f).coerceIn(0f, 1f)

                // Start Background Update Logic
                val bgRes = when {
                    // Picks the smallest pre-drawn panel whose radius is not below the clamped
                    // value; e.g. 14 gives r15, 33 gives r40 and anything above 95 gives r100.
                    clampedRadius <= 5 -> R.drawable.bg_universe_panel_r5
                    clampedRadius <= 10 -> R.drawable.bg_universe_panel_r10
                    clampedRadius <= 15 -> R.drawable.bg_universe_panel_r15
                    clampedRadius <= 20 -> R.drawable.bg_universe_panel_r20
                    clampedRadius <= 25 -> R.drawable.bg_universe_panel_r25
                    clampedRadius <= 30 -> R.drawable.bg_universe_panel_r30
                    clampedRadius <= 40 -> R.drawable.bg_universe_panel_r40
                    clampedRadius <= 55 -> R.drawable.bg_universe_panel_r55
                    clampedRadius <= 75 -> R.drawable.bg_universe_panel_r75
                    clampedRadius <= 95 -> R.drawable.bg_universe_panel_r95
                    else -> R.drawable.bg_universe_panel_r100
                }
                
                val defDecorBgRes = when {
                    // The decor background uses coarser buckets than the panel, e.g. 14 gives r15
                    // and 30 gives r45.
                    clampedRadius <= 5 -> R.drawable.bg_glow_decor_r5
                    clampedRadius <= 15 -> R.drawable.bg_glow_decor_r15
                    clampedRadius <= 25 -> R.drawable.bg_glow_decor_r25
                    clampedRadius <= 45 -> R.drawable.bg_glow_decor_r45
                    clampedRadius <= 75 -> R.drawable.bg_glow_decor_r75
                    else -> R.drawable.bg_glow_decor_r100
                }

                val defDateTextColor = WidgetUtils.parseColor(Color.WHITE, prefs.getString(prefKey(styleName, "dateTextColor"), null))
                val defDecorColor = WidgetUtils.parseColor(Color.WHITE, prefs.getString(prefKey(styleName, "decorColor"), null))
                // A default of 0 makes a configured decor image fully transparent until an opacity
                // is saved.
                val defDecorOpacity = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "decorOpacity")], 0f).coerceIn(0f, 1f)

                // Layout Controls
                val dayImageWidth = WidgetUtils.readInt(0, prefs.all[prefKey(styleName, "dayImgPadding")]).coerceIn(0, 60)
                // Both layout paddings are in dp and are clamped, to 0..60 for the day image and
                // 0..40 for the vertical padding.
                val verticalPadding = WidgetUtils.readInt(0, prefs.all[prefKey(styleName, "bgVerticalPadding")]).coerceIn(0, 40)

                val dayStyle = prefs.getString(prefKey(styleName, "dayStyle"), "style_a") ?: "style_a"
                // With the default "arabic", toLocalDigits converts the date's ASCII digits; any
                // other value leaves them unchanged.
                val localeFormat = prefs.getString(prefKey(styleName, "numberFormat"), "arabic") ?: "arabic"
                val isDateVisible = prefs.getBoolean(prefKey(styleName, "showDate"), true)
                val isHijriVisible = prefs.getBoolean(prefKey(styleName, "showHijri"), true)
                val fontFamily = prefs.getString(prefKey(styleName, "fontFamily"), "custom") ?: "custom"

                val decorImagePath = prefs.getString(prefKey(styleName, "decorImage"), null)

                // hijriOffset is read without prefKey, so it applies to every style.
                val hijriOffset = WidgetUtils.readInt(0, prefs.all["hijriOffset"])
                val tf = FontRegistry.getTypeface(ctx, fontFamily)
                
                // The flag may be stored as a boolean or as a "true"/"false" string
                val isGlassEnabled = when (val rawGlass = prefs.all[prefKey(styleName, "enableGlass")]) {
                    is Boolean -> rawGlass
                    is String -> rawGlass.lowercase(Locale.ROOT) == "true"
                    else -> false
                }

                // Converts dp to pixels, e.g. 10 dp at density 2.0 becomes 20 px.
                val dayPaddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dayImageWidth.toFloat(), ctx.resources.displayMetrics).toInt()
                val padPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalPadding.toFloat(), ctx.resources.displayMetrics).toInt()

                if (isGlassEnabled) {
                    val density = ctx.resources.displayMetrics.density
                    
                    val options = mgr.getAppWidgetOptions(id)
                    // The size options are in dp; 250 x 100 is used when the host has not reported
                    // a maximum size.
                    val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
                    val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100)
                    
            // Use Max available size or default min
            val w = (minWidth * density).toInt().coerceAtLeast(100)
            // Converts to pixels with a floor of 100 x 50; e.g. 250 dp at density 3.0 gives a 750
            // px wide bitmap.
            val h = (minHeight * density).toInt().coerceAtLeast(50)

                    // Core Toggles
                    val enableGlowCfg = prefs.getBoolean(prefKey(styleName, "glassEnableGlow"), true)
                    val enableReflectionCfg = prefs.getBoolean(prefKey(styleName, "glassEnableReflection"), true)
                    val enableBlurCfg = prefs.getBoolean(prefKey(styleName, "glassEnableBlur"), true)

                    // Effect intensities
                    val glowIntensity = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "glassGlowIntensity")], 0.4f)
                    val reflectionIntensity = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "glassReflectionIntensity")], 0.4f)
                    val blurIntensity = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "glassBlurIntensity")], 0.4f)

                    // An unknown stored name makes valueOf throw, and the widget falls back to
                    // CENTER.
                    val borderType = try { 
                        GlassBorderType.valueOf(prefs.getString(prefKey(styleName, "glassBorderType"), "CENTER") ?: "CENTER") 
                    } catch (e: Exception) { 
                        GlassBorderType.CENTER 
                    }

                    val borderOffset = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "glassBorderOffset")], 0.5f)
                    val maxStroke = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "glassMaxStrokeWidth")], 1.2f)
                
                    // Dynamic Scales from Config
                    val trScale = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "glassTopRightThickness")], 0.80f)
                    val tlScale = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "glassTopLeftThickness")], 0.0f)
                    val brScale = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "glassBottomRightThickness")], 0.0f)
                    val blScale = WidgetUtils.readFloat(prefs.all[prefKey(styleName, "glassBottomLeftThickness")], 0.80f)

            // The generated card bitmap fills glass_bg and uses the same clamped radius as the
            // plain panels.
            views.setImageViewBitmap(R.id.glass_bg, CommonUtils.createCardBitmap(w, h, density, GlassConfig(
                clampedRadius,
                110,
                5,
                enableGlowCfg,
                enableReflectionCfg,
                enableBlurCfg,
                glowIntensity,
                reflectionIntensity,
                blurIntensity,
                borderType,
                borderOffset,
                maxStroke,
                topRightThickness = trScale,
                topLeftThickness = tlScale,
                bottomRightThickness = brScale,
                bottomLeftThickness = blScale
            )))
            
            // Resets the tint and alpha explicitly, because a host may reapply these views onto an
            // existing view where an earlier plain render left a colour filter or a lower alpha.
            views.setInt(R.id.glass_bg, "setColorFilter", Color.TRANSPARENT) 
            views.setInt(R.id.glass_bg, "setImageAlpha", 255)
            } else {
                // Plain background
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // RemoteViews can call setClipToOutline only from Android 12 (API 31), so
                    // older versions keep the unclipped image.
                    views.setBoolean(R.id.glass_bg, "setClipToOutline", true)
                }
                if (bgStyle == "none") {
                    views.setImageViewResource(R.id.glass_bg, bgRes)
                    views.setInt(R.id.glass_bg, "setColorFilter", Color.TRANSPARENT)
                    // With "none" the drawable is still set but given alpha 0, so the panel is
                    // invisible while the view keeps its place in the layout.
                    views.setInt(R.id.glass_bg, "setImageAlpha", 0)
                } else {
                    views.setImageViewResource(R.id.glass_bg, bgRes)
                    views.setInt(R.id.glass_bg, "setColorFilter", defBgColor)
                    // The alpha comes from the opacity, e.g. 0.5 gives 127.
                    views.setInt(R.id.glass_bg, "setImageAlpha", (255 * defBgOpacity).toInt())
                }
            }

                // Apply Vertical Padding to Container
                views.setViewPadding(R.id.layout_universe_glass, 0, padPx, 0, padPx)

                // 2. Date Formatting
                // Use Hijri Offset
                val dateData = DateFormatter.currentDate(hijriOffset)
                // An unknown stored format name is caught in the next step and replaced by
                // D_MONTH_AR_Y.
                val formatTypeName = prefs.getString(prefKey(styleName, "dateFormatType"), DateFormatType.D_MONTH_AR_Y.name) ?: DateFormatType.D_MONTH_AR_Y.name

                val formatType = try { DateFormatType.valueOf(formatTypeName) } catch (e: Exception) { DateFormatType.D_MONTH_AR_Y }

                val rawText = DateFormatter.format(dateData, formatType, localeFormat)

                // Split Logic
                var primary = ""
                var secondary = ""
                
                // Text containing the Arabic connector literal is split around it: a trailing
                // one-letter suffix is removed from the first part and the Hijri suffix literal
                // from the second. Splitting on a delimiter the text contains always yields at
                // least two parts, so parts[1] exists here and in the " / " branch.
                if (rawText.contains("الموافق")) {
                    // Parts: [Greg, Hijri]
                    val parts = rawText.split("الموافق")
                    val g = parts[0].trim().removeSuffix("م").trim()
                    val h = parts[1].replace("هـ", "").trim()      
                    primary = g
                    secondary = h
                } else if (rawText.contains(" / ")) {// Greg / Hijri
                    val parts = rawText.split(" / ")
                    primary = parts[0].trim() 
                    secondary = parts[1].trim()
                } else if (rawText.contains(" - ")) { // Primary - Secondary
                    val parts = rawText.split(" - ")
                    if (parts.size >= 2) {
                        primary = parts[0].trim()
                        secondary = parts[1].trim()
                    } else {
                        primary = rawText
                    }
                } else {
                    // Single Part (Custom or Hijri or unexpected)
                    if (formatType.name.startsWith("HIJRI")) {
                        secondary = rawText
                    } else {
                        primary = rawText
                    }
                }

                // Apply Local Digits Helper
                val finalDateA = toLocalDigits(primary, localeFormat)
                // Digits are localized after the split, so the separator checks above run on the
                // formatter's own output.
                val finalDateB = toLocalDigits(secondary, localeFormat)

                // Styling
                views.setTextColor(R.id.txt_date_slot1, defDateTextColor)

                // A part is shown only if it has text and its own visibility setting is on.
                val showA = finalDateA.isNotEmpty() && isDateVisible
                val showB = finalDateB.isNotEmpty() && isHijriVisible

                // Set Visibility
                views.setViewVisibility(R.id.img_date_part1, if (showA) View.VISIBLE else View.GONE)
                views.setViewVisibility(R.id.img_date_part2, if (showB) View.VISIBLE else View.GONE)
                // txt_date_slot1 only receives a colour here and is shown only when both date
                // parts are.
                views.setViewVisibility(R.id.txt_date_slot1, if (showA && showB) View.VISIBLE else View.GONE)

                if (showA) views.setImageViewBitmap(R.id.img_date_part1, renderTextBitmap(ctx, finalDateA, defDateTextColor, tf))
                // Each part is drawn to a bitmap, because RemoteViews offers no way to give a
                // TextView a custom Typeface.
                if (showB) views.setImageViewBitmap(R.id.img_date_part2, renderTextBitmap(ctx, finalDateB, defDateTextColor, tf))

                // 3. Day Image
                val calDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)

                // An empty or "normal" day style falls back to the widget style (styleName)
                val effectiveStyle = if (dayStyle.isEmpty() || dayStyle == "normal") styleName else dayStyle

                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is passed together with the
                // effective style.
                val dayRes = StyleResources.getDayDrawable(calDayOfWeek, ctx, effectiveStyle)

                views.setImageViewResource(R.id.img_day_name, dayRes)
                views.setInt(R.id.img_day_name, "setColorFilter", defDateTextColor)
                // The same dp value pads the left and right, narrowing the day image as it grows.
                views.setViewPadding(R.id.img_day_name, dayPaddingPx, 0, dayPaddingPx, 0)

                // Decor Image Logic
                if (decorImagePath != null && decorImagePath.isNotEmpty()) {
                    // Only the file's base name is used as a drawable name, e.g. "x/y/leaf.png"
                    // looks up "leaf"; an id of 0 means no such drawable exists, and the decor is
                    // hidden.
                    val assetName = decorImagePath.substringAfterLast("/").substringBeforeLast(".")
                    val resId = ctx.resources.getIdentifier(assetName, "drawable", ctx.packageName)
                    if (resId != 0) {
                        views.setViewVisibility(R.id.img_decor, View.VISIBLE)
                        views.setImageViewResource(R.id.img_decor, resId)
                        views.setInt(R.id.img_decor, "setColorFilter", defDecorColor)
                        // The decor's background is the glow drawable chosen by the radius bucket,
                        // and its alpha comes from the decor opacity.
                        views.setInt(R.id.img_decor, "setBackgroundResource", defDecorBgRes)
                        views.setInt(R.id.img_decor, "setImageAlpha", (255 * defDecorOpacity).toInt())
                    } else {
                        views.setViewVisibility(R.id.img_decor, View.GONE)
                    }
                } else {
                    views.setViewVisibility(R.id.img_decor, View.GONE)
                }

                // Action Handling
                WidgetRenderer.setupRootView(ctx, views, R.id.universe_root, styleName)

                // This is reached only if every step above succeeded; otherwise the widget keeps
                // the content from its last successful update.
                mgr.updateAppWidget(id, views)
 
                } catch (e: Exception) {
                    // Only the exception message is logged, without the stack trace.
                    Log.e("DateWidget", "Error updating widget $id: ${e.message}")
                }
            }
        }

        /**
         * Only "arabic" converts; each ASCII digit is mapped to its Arabic-Indic form and every
         * other character is kept, e.g. "12 / 5" becomes "١٢ / ٥".
         */
        fun toLocalDigits(s: String, numberFormat: String): String {
            if (numberFormat != "arabic") return s
            val arabicDigits = mapOf(
                '0' to '٠', '1' to '١', '2' to '٢', '3' to '٣', '4' to '٤',
                '5' to '٥', '6' to '٦', '7' to '٧', '8' to '٨', '9' to '٩'
            )
            return s.map { arabicDigits[it] ?: it }.joinToString("")
        }

        /**
         * The text is drawn at 16sp, scaled by the display metrics, and centered horizontally.
         */
        fun renderTextBitmap(ctx: Context, text: String, color: Int, tf: Typeface?): Bitmap {
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.color = color
            p.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, ctx.resources.displayMetrics)
            p.typeface = tf
            p.textAlign = Paint.Align.CENTER
            val b = Rect()
            p.getTextBounds(text, 0, text.length, b)
            // Adds 40 px to the measured bounds, with a floor of 50; e.g. bounds of 120 x 30 give
            // a 160 x 70 bitmap.
            val w = (b.width() + 40).coerceAtLeast(50)
            val h = (b.height() + 40).coerceAtLeast(50)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // The baseline sits at h minus the bounds' bottom, so the lowest glyph pixel touches
            // the bitmap's lower edge and the spare height lies above the text.
            Canvas(bmp).drawText(text, w / 2f, h.toFloat() - b.bottom, p)
            return bmp
        }
    }
}
