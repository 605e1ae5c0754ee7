/*
 * Draws a Gregorian-calendar home-screen widget showing an image for the current month and the day
 * number. It reads all styling from the "HomeWidgetPreferences" store. updateWidgets builds one
 * RemoteViews per widget id in a fixed order: read the style keys, set the click action, apply the
 * shared styler, draw the background (either a glass card bitmap or a tinted rounded drawable),
 * then the month image, the day-number bitmap and an optional decor image, and finally push the
 * views. onUpdate and onReceive both funnel into updateWidgets, and onUpdate first records each
 * id's provider type in a separate "widget_types" store.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetRenderer
import app.widget.render.createBoundedTextBitmap
import app.widget.render.formatNumberLocalized
import app.widget.render.parseHexColor
import app.widget.render.toFloatOrDefault
import util.StringUtils
import java.time.LocalDate

class GregorianMonthWidgetProvider : AppWidgetProvider() {

    companion object {
        @JvmStatic
        fun updateWidgets(context: Context, appWidgetIds: IntArray) {
            // An empty id array skips opening the preferences and the widget manager.
            if (appWidgetIds.isEmpty()) return
            val subDataset = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val appWidgetManager = AppWidgetManager.getInstance(context)

            appWidgetIds.forEach { appWidgetId ->
                try {
                    val views = RemoteViews(context.packageName, R.layout.greg_innermonth_widget)

                    // --- قراءة الأنماط ---
                    val styleId = subDataset.getString("gregorian_widgetStyle", "fff") ?: "fff"
                    // Two levels of keys are used. styleId selects the card style, the month
                    // style, the number format and the glass settings, while cardStyle selects
                    // colours, opacities, radius, font and decor.
                    val cardStyle = subDataset.getString("gregorian_widgetStyle_$styleId", "fff") ?: "fff"
                    val monthStyle = subDataset.getString("gregorian_monthStyle_$styleId", "default") ?: "default"
                    val numberFormat = subDataset.getString("gregorian_numberFormat_$styleId", "western") ?: "western"

                    val dateTextColor = parseHexColor(Color.WHITE, subDataset.getString("gregorian_dateTextColor_$cardStyle", null))
                    val decorColor = parseHexColor(Color.WHITE, subDataset.getString("gregorian_decorColor_$cardStyle", null))
                    val backgroundColor = parseHexColor(0xFF4F3924.toInt(), subDataset.getString("gregorian_finalWidgetColor_$cardStyle", null))

                    // Opacities come from the raw map entry instead of a typed getter, so the
                    // stored value can be of any type and reach toFloatOrDefault. coerceIn keeps
                    // them in 0..1 so the later multiplications by 255 stay within 0..255.
                    val backgroundOpacity = subDataset.all["gregorian_backgroundOpacity_$cardStyle"].toFloatOrDefault(0f).coerceIn(0f, 1f)
                    val decorOpacity = subDataset.all["gregorian_decorOpacity_$cardStyle"].toFloatOrDefault(0f).coerceIn(0f, 1f)

                    // The radius is clamped to 5..105, which bounds both drawable lookups below.
                    // For example, 40 selects r_border_40 and bg_rounded_10.
                    val widgetRadius = subDataset.all["gregorian_widgetRadius_$cardStyle"].toFloatOrDefault(40f).coerceIn(5f, 105f)

                    // اختيار مخلفات الحواف (Border) بناءً على الراديوس
                    val rBgRes = when {
                        // Because of the clamp, this branch matches only a radius of exactly 5.
                        widgetRadius <= 5f -> R.drawable.r_border_05
                        widgetRadius <= 15f -> R.drawable.r_border_10
                        widgetRadius <= 25f -> R.drawable.r_border_20
                        widgetRadius <= 35f -> R.drawable.r_border_30
                        widgetRadius <= 45f -> R.drawable.r_border_40
                        widgetRadius <= 65f -> R.drawable.r_border_60
                        widgetRadius <= 85f -> R.drawable.r_border_80
                        else -> R.drawable.r_border_80_plus
                    }

                    // اختيار خلفية المخلفات/الديكور حسب الراديوس
                    val bgRes = when {
                        widgetRadius <= 10f -> R.drawable.bg_rounded_02
                        widgetRadius <= 25f -> R.drawable.bg_rounded_07
                        widgetRadius <= 45f -> R.drawable.bg_rounded_10
                        widgetRadius <= 75f -> R.drawable.bg_rounded_15
                        else -> R.drawable.bg_rounded_60_plus
                    }

                    // إعدادات حجم النص ونوع الخط
                    val dynamicMonthTextSize = subDataset.all["gregorian_monthFontSize_$cardStyle"].toFloatOrDefault(32f).coerceIn(16f, 100f)
                    val showMonthNumber = subDataset.getBoolean("gregorian_showMonthNumber_$cardStyle", true)

                    val monthFontFamily = subDataset.getString("gregorian_font_$cardStyle", "ayman") ?: "ayman"
                    val customTypeface = FontRegistry.getTypeface(context, monthFontFamily)

                    // ضبط الضغطة
                    WidgetRenderer.setClickAction(context, views, R.id.main_container, styleId)

                    WidgetStyler.applyStyle(context, views)

                    // --- معالجة الخلفية الزجاجية CardGlass أو الخلفية الاعتيادية ---
                    val metrics = context.resources.displayMetrics
                    val density = metrics.density
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    // OPTION_APPWIDGET_MAX_WIDTH/HEIGHT are in dp and are converted to pixels
                    // here. For example, 250 dp at density 2.75 gives 687 px, and the result never
                    // drops below 100 px. These sizes are used only by the glass bitmap.
                    var widgetW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250).let { (it * density).toInt() }.coerceAtLeast(100)
                    var widgetH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250).let { (it * density).toInt() }.coerceAtLeast(100)

                    val isBlurEnabled = subDataset.getBoolean("widget_blur_enabled", false)
                    // Glass needs both the per-style flag (whose default comes from
                    // WidgetUtils.isGlassEnabled) and the global "widget_blur_enabled" flag. If
                    // either is false, the plain tinted background is used.
                    val isGlassBackgroundActive = subDataset.getBoolean("gregorian_enableGlass_$styleId", WidgetUtils.isGlassEnabled(context)) &&
                            isBlurEnabled

                    if (isGlassBackgroundActive) {
                        // Every glass parameter is keyed by styleId and falls back to the literal
                        // defaults here. Its corner radius reuses the clamped widgetRadius so the
                        // glass matches the plain background's rounding. An unknown or misspelled
                        // border type name makes valueOf throw, and the catch maps that to CENTER.
                        val config = GlassConfig(
                            enableGlow = subDataset.getBoolean("gregorian_glassEnableGlow_$styleId", true),
                            enableReflection = subDataset.getBoolean("gregorian_glassEnableReflection_$styleId", true),
                            enableBlur = subDataset.getBoolean("gregorian_glassEnableBlur_$styleId", true),
                            glowIntensity = subDataset.all["gregorian_glassGlowIntensity_$styleId"].toFloatOrDefault(0.4f),
                            reflectionIntensity = subDataset.all["gregorian_glassReflectionIntensity_$styleId"].toFloatOrDefault(0.4f),
                            blurIntensity = subDataset.all["gregorian_glassBlurIntensity_$styleId"].toFloatOrDefault(0.4f),
                            borderType = try { GlassBorderType.valueOf(subDataset.getString("gregorian_glassBorderType_$styleId", "CENTER") ?: "CENTER") } catch (e: Exception) { GlassBorderType.CENTER },
                            borderOffsetDp = subDataset.all["gregorian_glassBorderOffset_$styleId"].toFloatOrDefault(0.5f),
                            maxStrokeWidthDp = subDataset.all["gregorian_glassMaxStrokeWidth_$styleId"].toFloatOrDefault(1.2f),
                            topRightThickness = subDataset.all["gregorian_glassTopRightThickness_$styleId"].toFloatOrDefault(0.8f),
                            topLeftThickness = subDataset.all["gregorian_glassTopLeftThickness_$styleId"].toFloatOrDefault(0.0f),
                            bottomRightThickness = subDataset.all["gregorian_glassBottomRightThickness_$styleId"].toFloatOrDefault(0.0f),
                            bottomLeftThickness = subDataset.all["gregorian_glassBottomLeftThickness_$styleId"].toFloatOrDefault(0.8f),
                            cornerRadiusDp = widgetRadius,
                            topRightAlpha = 110,
                            bottomLeftAlpha = 5
                        )
                        val glassBitmap = CommonUtils.createCardBitmap(widgetW, widgetH, density, config)
                        views.setImageViewBitmap(R.id.widgetCircleBackground, glassBitmap)
                        // The same ImageView is tinted and faded in the plain branch. Both values
                        // are reset here so a tint or alpha left from an earlier plain render does
                        // not colour the glass bitmap.
                        views.setInt(R.id.widgetCircleBackground, "setColorFilter", Color.TRANSPARENT)
                        views.setInt(R.id.widgetCircleBackground, "setImageAlpha", 255)
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // setClipToOutline through RemoteViews is only called on Android 12
                            // (S) and later.
                            views.setBoolean(R.id.widgetCircleBackground, "setClipToOutline", true)
                        }
                        views.setImageViewResource(R.id.widgetCircleBackground, rBgRes)
                        views.setInt(R.id.widgetCircleBackground, "setColorFilter", backgroundColor)
                        // The drawable is tinted with the stored colour, and opacity 0..1 is
                        // scaled to an alpha. For example, 0.5 gives 127, and the default 0 makes
                        // the background invisible.
                        views.setInt(R.id.widgetCircleBackground, "setImageAlpha", (backgroundOpacity * 255).toInt())
                    }
                    // --- التقويم والبيانات ---
                    val now = LocalDate.now()
                    // Both values come from the device's current date in its default zone, which
                    // is why date and time-zone broadcasts trigger a redraw.
                    val currentDay = now.dayOfMonth
                    val currentMonth = now.monthValue

                    // monthStyle picks one of three drawable families: "style_zayma" gives
                    // m1..m12, "style_zayman" gives zm1..zm12, and anything else gives xm1..xm12.
                    // monthValue is always 1..12, so the inner else arms only complete the when.
                    val monthRes = when (monthStyle) {
                        "style_zayma" -> when(currentMonth) {
                            1 -> R.drawable.m1; 2 -> R.drawable.m2; 3 -> R.drawable.m3; 4 -> R.drawable.m4; 5 -> R.drawable.m5; 6 -> R.drawable.m6
                            7 -> R.drawable.m7; 8 -> R.drawable.m8; 9 -> R.drawable.m9; 10 -> R.drawable.m10; 11 -> R.drawable.m11; 12 -> R.drawable.m12
                            else -> R.drawable.m1
                        }
                        "style_zayman" -> when(currentMonth) {
                            1 -> R.drawable.zm1; 2 -> R.drawable.zm2; 3 -> R.drawable.zm3; 4 -> R.drawable.zm4; 5 -> R.drawable.zm5; 6 -> R.drawable.zm6
                            7 -> R.drawable.zm7; 8 -> R.drawable.zm8; 9 -> R.drawable.zm9; 10 -> R.drawable.zm10; 11 -> R.drawable.zm11; 12 -> R.drawable.zm12
                            else -> R.drawable.zm1
                        }
                        else -> when(currentMonth) {
                            1 -> R.drawable.xm1; 2 -> R.drawable.xm2; 3 -> R.drawable.xm3; 4 -> R.drawable.xm4; 5 -> R.drawable.xm5; 6 -> R.drawable.xm6
                            7 -> R.drawable.xm7; 8 -> R.drawable.xm8; 9 -> R.drawable.xm9; 10 -> R.drawable.xm10; 11 -> R.drawable.xm11; 12 -> R.drawable.xm12
                            else -> R.drawable.xm1
                        }
                    }
                    views.setImageViewResource(R.id.imageViewMonth, monthRes)
                    // The month image is tinted with the same colour as the day number.
                    views.setInt(R.id.imageViewMonth, "setColorFilter", dateTextColor)

                    // --- نص رقم اليوم ---
                    val formattedDayNum = formatNumberLocalized(currentDay, numberFormat)
                    // The day number is drawn as a bitmap so the chosen typeface can be used. It
                    // is first rendered in the chosen digit style, for example "western".
                    val monthNumberBitmap = createBoundedTextBitmap(dynamicMonthTextSize, dateTextColor, context, customTypeface, formattedDayNum)

                    views.setImageViewBitmap(R.id.circleNum, monthNumberBitmap)
                    // The bitmap is still built and attached when hidden; showMonthNumber only
                    // toggles visibility.
                    views.setViewVisibility(R.id.circleNum, if (showMonthNumber) View.VISIBLE else View.GONE)

                    // --- الصورة المخلّفة (Decor Image) ---
                    val decorAsset = subDataset.getString("gregorian_decorImage_$cardStyle", null)
                    // A missing or empty decor key hides the decor view entirely.
                    if (decorAsset.isNullOrEmpty()) {
                        views.setViewVisibility(R.id.myocircle, View.GONE)
                    } else {
                        // استخراج اسم المورد من مسار الصورة
                        val assetPath = StringUtils.beforeLast(StringUtils.afterLast(decorAsset, "/"), ".")
                        // getIdentifier looks up by bare resource entry name, which is why the
                        // stored path is trimmed first. It returns 0 when no drawable of that name
                        // exists, and that case also hides the view.
                        val decorResId = context.resources.getIdentifier(assetPath, "drawable", context.packageName)

                        if (decorResId != 0) {
                            views.setViewVisibility(R.id.myocircle, View.VISIBLE)
                            views.setImageViewResource(R.id.myocircle, decorResId)
                            // bgRes, chosen from the radius above, is set as the view's
                            // background, and the decor image, alpha and tint are layered on it.
                            views.setInt(R.id.myocircle, "setBackgroundResource", bgRes)
                            views.setInt(R.id.myocircle, "setImageAlpha", (decorOpacity * 255).toInt())
                            views.setInt(R.id.myocircle, "setColorFilter", decorColor)
                        } else {
                            views.setViewVisibility(R.id.myocircle, View.GONE)
                        }
                    }

                    // Each widget is pushed separately. If any step above throws, the catch logs
                    // it and the loop moves on, so that widget keeps its previously shown views.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (e: Exception) {
                    WidgetHelpers.logError("❌ Error: ", e.message, "GregorianMonth")
                }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each id is tagged with this provider's name under "type_$id" before drawing. apply()
        // writes asynchronously.
        appWidgetIds.forEach { id ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", "GregorianMonthWidgetProvider").apply()
        }
        updateWidgets(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Date and time-zone broadcasts carry no widget ids, so all ids of this provider are
        // fetched from the manager and redrawn together.
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(ComponentName(context, GregorianMonthWidgetProvider::class.java))
                updateWidgets(context, ids)
            }
        }
    }

    /**
     * Runs when the first instance of this provider is placed, and calls
     * WidgetHelper.scheduleAllUpdates.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }
    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }
}
