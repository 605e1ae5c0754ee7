/*
 * Draws a Hijri day/month calendar widget as one bitmap and pushes it to each placed instance.
 * updateWidget reads every setting from the "HomeWidgetPreferences" store under keys built by
 * prefKey for the active style. It then takes today's Hijri date shifted by a stored day offset,
 * sizes the bitmap from the dimensions the host reports, and passes everything to
 * drawCalendarWidget before putting the image into RemoteViews. onUpdate, onReceive (update, time
 * and date broadcasts), onAppWidgetOptionsChanged and refreshHijriDayMonthWidgets all funnel into
 * updateWidget, one widget id at a time. An exception during a redraw is only logged, so
 * updateAppWidget is skipped and the host keeps showing what it had before.
 */
package com.bravovel.widget

import styling.WidgetStyler

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import render.drawCalendarWidget
import render.parseHexLongOrDefault
import render.toArabicDigitsAlt
import render.toFloatValue

import support.WidgetUtils

import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit

/**
 * The redraw logic lives in the companion object, so it can be called with just a Context and
 * AppWidgetManager and needs no provider instance.
 */
class HijriDayMonthWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun refreshHijriDayMonthWidgets(context: Context) {
            // Redraws synchronously on the calling thread; if no instance is placed,
            // getAppWidgetIds returns an empty array and the loop does nothing.
            val mgr = AppWidgetManager.getInstance(context)
            for (id in mgr.getAppWidgetIds(ComponentName(context, HijriDayMonthWidgetProvider::class.java))) updateWidget(id, mgr, context)
        }


        // ========================================
        // Preference key helper
        // ========================================
        fun prefKey(styleId: String, key: String) =
            "hijriDM_${key}_$styleId"

        // ========================================
        // تحديث الـ Widget
        // ========================================
        fun updateWidget(

            widgetId: Int,
            appWidgetManager: AppWidgetManager,
            context: Context

        ) {

            // One try covers the whole redraw, so a bad preference value, a font lookup failure or
            // a drawing error aborts only this widget id.
            try {

                // One shared store holds the settings for every style; they are told apart only by
                // the style id built into each key.
                val prefs =
                    context.getSharedPreferences(
                        "HomeWidgetPreferences",
                        Context.MODE_PRIVATE
                    )

                // Picks which per-style key set is read below, for example prefKey("hd1", "font")
                // gives "hijriDM_font_hd1"; the elvis fallback covers a key stored with a null
                // value.
                val styleId =
                    prefs.getString(
                        "hijriDM_widgetStyle",
                        "hd1"
                    ) ?: "hd1"

                // القيمة المحفوظة قد تكون Long أو Int أو Double أو String
                val hijriOffset = when (val raw = prefs.all["hijriOffset"]) {
                    is Long   -> raw.toInt()
                    is Int    -> raw
                    is Double -> raw.toInt()
                    is String -> raw.toIntOrNull() ?: 0
                    else      -> 0
                }

                // =============================
                // قراءة الإعدادات
                // =============================

                val fontFamily = prefs.getString(
                    prefKey(styleId, "font"),
                    "ayman3"
                ) ?: "ayman3"

                // Only the exact value "arabic" is tested later; any other stored value leaves the
                // day and year in Western digits.
                val numberFormat =
                    prefs.getString(
                        prefKey(styleId, "numberFormat"),
                        "arabic"
                    ) ?: "arabic"

                // Numeric settings are read as raw objects from prefs.all instead of getFloat, so
                // the stored type need not be Float; 20f is the fallback handed to toFloatValue.
                val cornerRadius =
                    toFloatValue(
                        prefs.all[prefKey(styleId, "cornerRadius")], 20f)

                // Same raw-object read as cornerRadius, with 10f as the fallback.
                val padding =
                    toFloatValue(
                        prefs.all[prefKey(styleId, "padding")], 10f)

                // Passed through unchanged as dividerStyle; no other value is checked here.
                val divStyle =
                    prefs.getString(
                        prefKey(styleId, "dividerStyle"),
                        "line"
                    ) ?: "line"

                // Passed straight to drawCalendarWidget as splitRatio, defaulting to 0.35f.
                val splitRatio =
                    toFloatValue(
                        prefs.all[prefKey(styleId, "splitRatio")], 0.35f)

                // Colors are read with a null default, so an unset key reaches
                // parseHexLongOrDefault as null together with the fallback, here opaque
                // 0xFF1C3A5E.
                val bgColor =
                    parseHexLongOrDefault(
                        0xFF1C3A5E.toInt(),
                        prefs.getString(prefKey(styleId, "bgColor"), null)
                    )

                // Defaults to 0f when the key is missing and is passed through unchanged as
                // bgAlpha.
                val bgAlpha =
                    toFloatValue(
                        prefs.all[prefKey(styleId, "bgAlpha")], 0f)

                // Passed through as gradDark, with 0.4f as the fallback.
                val gradDark =
                    toFloatValue(
                        prefs.all[prefKey(styleId, "gradDarkFactor")], 0.4f)

                // Passed through as gradAngle, with "vertical" as the default string.
                val gradAngle =
                    prefs.getString(
                        prefKey(styleId, "gradAngle"),
                        "vertical"
                    ) ?: "vertical"

                // =============================
                // إعدادات اليسار
                // =============================

                val leftImgSize =
                    toFloatValue(

                        prefs.all[
                                prefKey(styleId, "dayImgSize")
                        ],

                        0.72f
                    )

                // Left-section settings are stored under "day…" keys, such as dayImgColor, and
                // reach drawCalendarWidget as left… parameters.
                val leftImgColor =
                    parseHexLongOrDefault(
                        Color.WHITE,
                        prefs.getString(
                            prefKey(styleId, "dayImgColor"),
                            null
                        )
                    )

                // Passed through as leftImgAlpha, with 1f as the fallback.
                val leftImgAlpha =
                    toFloatValue(

                        prefs.all[
                                prefKey(styleId, "dayImgAlpha")
                        ],

                        1f
                    )

                // getBoolean default true: the day number is drawn unless the key is explicitly
                // false.
                val showLeftNum =
                    prefs.getBoolean(
                        prefKey(styleId, "showDayNum"),
                        true
                    )

                // Passed through as leftNumSize, defaulting to 14f.
                val leftNumSize =
                    toFloatValue(

                        prefs.all[
                                prefKey(styleId, "dayNumSize")
                        ],

                        14f
                    )

                // White unless a hex string is stored under dayNumColor.
                val leftNumColor =
                    parseHexLongOrDefault(
                        Color.WHITE,
                        prefs.getString(
                            prefKey(styleId, "dayNumColor"),
                            null
                        )
                    )

                val leftBgColor =
                    parseHexLongOrDefault(

                        Color.TRANSPARENT,

                        prefs.getString(
                            prefKey(styleId, "rightBgColor"),
                            null
                        )
                    )

                // =============================
                // تاريخ الحاضر
                // =============================

                val todayHijri =
                    HijrahDate.now()
                        .plus(
                            hijriOffset.toLong(),
                            ChronoUnit.DAYS
                        )

                // Read from the date after the offset is added, so it can cross a month edge: an
                // offset of -1 on the 1st gives the last day of the previous Hijri month.
                val day =
                    todayHijri.get(
                        ChronoField.DAY_OF_MONTH
                    )

                // ChronoField.YEAR is the proleptic Hijri year of the shifted date, so an offset
                // can also move it across a year boundary.
                val year =
                    todayHijri.get(
                        ChronoField.YEAR
                    )

                // Digit localisation happens here, before the stored overrides below are read, so
                // a stored override is shown exactly as saved.
                val dayStr = if (numberFormat == "arabic") day.toString().toArabicDigitsAlt() else day.toString()

                // Same digit choice as dayStr, applied to the year.
                val yearStr = if (numberFormat == "arabic") year.toString().toArabicDigitsAlt() else year.toString()

                // getString returns the computed default only when the key is absent; if
                // "hijriDM_centerText1_hd1" holds "5", the widget shows 5 whatever today's date
                // is.
                val hijriDay = prefs.getString(prefKey(styleId, "centerText1"), dayStr) ?: dayStr

                // Same override rule as hijriDay: a stored centerText2 replaces the computed year.
                val hijriYear = prefs.getString(prefKey(styleId, "centerText2"), yearStr) ?: yearStr

                // No computed value backs this text; it is empty unless centerText3 is stored.
                val remainingText = prefs.getString(prefKey(styleId, "centerText3"), "") ?: ""

                // =============================
                // الوسط
                // =============================

                val showRem =
                    prefs.getBoolean(
                        prefKey(styleId, "showRemaining"),
                        true
                    )

                // The prefix and suffix default to Arabic words and reach drawCalendarWidget
                // together with remainingText and showRem.
                val remPrefix =
                    prefs.getString(

                        prefKey(styleId, "remPrefix"),

                        "باقي"

                    ) ?: "باقي"

                // Default used only when remSuffix is absent or stored as null.
                val remSuffix =
                    prefs.getString(

                        prefKey(styleId, "remSuffix"),

                        "يوم"

                    ) ?: "يوم"

                // The three center sizes default to 26f, 11f and 13f and are passed through
                // unchanged.
                val centerHijriSizeRatio =
                    toFloatValue(

                        prefs.all[
                                prefKey(styleId, "center1Size")
                        ],

                        26f
                    )

                // Fallback 11f, passed as centerRemSizeRatio.
                val centerRemSizeRatio =
                    toFloatValue(

                        prefs.all[
                                prefKey(styleId, "center2Size")
                        ],

                        11f
                    )

                // Fallback 13f, passed as centerDaysSizeRatio.
                val centerDaysSizeRatio =
                    toFloatValue(

                        prefs.all[
                                prefKey(styleId, "center3Size")
                        ],

                        13f
                    )

                // White unless a hex string is stored under center1Color.
                val centerHijriColor =
                    parseHexLongOrDefault(

                        Color.WHITE,

                        prefs.getString(
                            prefKey(styleId, "center1Color"),
                            null
                        )
                    )

                // The default 0xCCFFFFFF is white with alpha 0xCC, about 80 percent opacity.
                val centerLabelColor =
                    parseHexLongOrDefault(

                        0xCCFFFFFF.toInt(),

                        prefs.getString(
                            prefKey(styleId, "center2Color"),
                            null
                        )
                    )

                // White unless a hex string is stored under center3Color.
                val centerRemColor =
                    parseHexLongOrDefault(

                        Color.WHITE,

                        prefs.getString(
                            prefKey(styleId, "center3Color"),
                            null
                        )
                    )

                // Enabled unless the key is explicitly false.
                val centerCircle =
                    prefs.getBoolean(
                        prefKey(styleId, "showCenterBg"),
                        true
                    )

                // The default 0x44FFFFFF is white with alpha 0x44, about 27 percent opacity; the
                // literal already fits in Int, so it needs no toInt().
                val centerCircleColor =
                    parseHexLongOrDefault(

                        0x44FFFFFF,

                        prefs.getString(
                            prefKey(styleId, "centerBgColor"),
                            null
                        )
                    )

                // =============================
                // يمين
                // =============================

                val rightImgSize =
                    toFloatValue(

                        prefs.all[
                                prefKey(styleId, "monthImgSize")
                        ],

                        0.72f
                    )

                // Right-section settings are stored under "month…" and "year…" keys and reach
                // drawCalendarWidget as right… parameters.
                val rightImgColor =
                    parseHexLongOrDefault(

                        Color.WHITE,

                        prefs.getString(
                            prefKey(styleId, "monthImgColor"),
                            null
                        )
                    )

                // Passed through as rightImgAlpha, with 1f as the fallback.
                val rightImgAlpha =
                    toFloatValue(

                        prefs.all[
                                prefKey(styleId, "monthImgAlpha")
                        ],

                        1f
                    )

                // Drawn unless the key is explicitly false.
                val showYear =
                    prefs.getBoolean(
                        prefKey(styleId, "showYear"),
                        true
                    )

                // Passed through as rightYearSize, defaulting to 14f.
                val rightYearSize =
                    toFloatValue(

                        prefs.all[
                                prefKey(styleId, "yearSize")
                        ],

                        14f
                    )

                // White unless a hex string is stored under yearColor.
                val rightYearColor =
                    parseHexLongOrDefault(

                        Color.WHITE,

                        prefs.getString(
                            prefKey(styleId, "yearColor"),
                            null
                        )
                    )

                val rightBgColor =
                    parseHexLongOrDefault(

                        Color.TRANSPARENT,

                        prefs.getString(
                            prefKey(styleId, "leftBgColor"),
                            null
                        )
                    )

                // =============================
                // عام
                // =============================

                val enableGlass = prefs.getBoolean(

                    prefKey(styleId, "enableGlass"),

                    WidgetUtils.isGlassEnabled(context)

                )

                // The family name is resolved once per redraw and handed to drawCalendarWidget as
                // fontPreference.
                val font =

                    FontRegistry.getTypeface(
                        context,
                        fontFamily
                    )

                // Used only for the dp-to-pixel conversion of the widget size below.
                val density =
                    context.resources.displayMetrics.density

                // The bundle holds the host-reported size bounds in dp; the keys read below yield
                // 0 when they are absent.
                val options =
                    appWidgetManager.getAppWidgetOptions(
                        widgetId
                    )

                // تحديد widthDp و heightDp
                var widthDp =
                    maxOf(

                        options.getInt(
                            AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
                            0
                        ),

                        options.getInt(
                            AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                            0
                        )

                    ).let { if (it > 50) it else null } ?:
                    320

                // The larger of min and max is used, and anything at or below 50 dp, including the
                // 0 of an unreported size, falls back to 320 wide or 100 high; for example min 250
                // and max 0 gives 250.
                var heightDp =
                    maxOf(

                        options.getInt(
                            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                            0
                        ),

                        options.getInt(
                            AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                            0
                        )

                    ).let { if (it > 50) it else null } ?:
                    100

                // ✅ clamp للأبعاد
                val widthPx =
                    (widthDp * density)
                        .toInt()
                        .coerceIn(200, 1200)

                // Pixel sizes are clamped after conversion: 100 dp at density 2.75 gives 275 px,
                // and 320 dp at density 4 gives 1280, which is cut to 1200; this caps the bitmap
                // at 1200x1200.
                val heightPx =
                    (heightDp * density)
                        .toInt()
                        .coerceIn(80, 1200)

                //glass
                val glassConfig = if (enableGlass) {
                    // Built only when glass is enabled; every glass setting uses the same
                    // style-specific key scheme with a float or boolean default, and cornerRadius
                    // is shared with the main background.
                    GlassConfig(
                        cornerRadiusDp = cornerRadius,
                        110,
                        5,
                        enableGlow = prefs.getBoolean(prefKey(styleId, "glassEnableGlow"), true),
                        enableReflection = prefs.getBoolean(prefKey(styleId, "glassEnableReflection"), true),
                        enableBlur = prefs.getBoolean(prefKey(styleId, "glassEnableBlur"), true),
                        glowIntensity = toFloatValue(prefs.all[prefKey(styleId, "glassGlowIntensity")], 0.4f),
                        reflectionIntensity = toFloatValue(prefs.all[prefKey(styleId, "glassReflectionIntensity")], 0.4f),
                        blurIntensity = toFloatValue(prefs.all[prefKey(styleId, "glassBlurIntensity")], 0.4f),
                        borderType = try {
                            // valueOf needs an exact, case-sensitive enum constant name; an
                            // unknown string throws IllegalArgumentException and falls back to
                            // CENTER.
                            GlassBorderType.valueOf(
                                prefs.getString(prefKey(styleId, "glassBorderType"), "CENTER") ?: "CENTER"
                            )
                        } catch (e: Exception) {
                            GlassBorderType.CENTER
                        },
                        borderOffsetDp = toFloatValue(prefs.all[prefKey(styleId, "glassBorderOffset")], 0.5f),
                        maxStrokeWidthDp = toFloatValue(prefs.all[prefKey(styleId, "glassMaxStrokeWidth")], 1.2f),
                        topRightThickness    = toFloatValue(prefs.all[prefKey(styleId, "glassTopRightThickness")],    0.8f),
                        topLeftThickness     = toFloatValue(prefs.all[prefKey(styleId, "glassTopLeftThickness")],     0.0f),
                        bottomRightThickness = toFloatValue(prefs.all[prefKey(styleId, "glassBottomRightThickness")], 0.0f),
                        bottomLeftThickness  = toFloatValue(prefs.all[prefKey(styleId, "glassBottomLeftThickness")],  0.8f)
                    )
                } else null

                // ✅ رسم الـ bitmap كاملاً في الكود
                val bitmap =
                    drawCalendarWidget(

                        context =
                            context,

                        width =
                            widthPx,

                        height =
                            heightPx,

                        fontPreference =
                            font,

                        numberFormat =
                            numberFormat,

                        cornerRadius =
                            cornerRadius,

                        padding =
                            padding,

                        dividerStyle =
                            divStyle,

                        splitRatio =
                            splitRatio,

                        bgColor =
                            bgColor,

                        bgAlpha =
                            bgAlpha,

                        gradDark =
                            gradDark,

                        gradAngle =
                            gradAngle,

                        // يسار
                        leftImgSize =
                            leftImgSize,

                        leftImgColor =
                            leftImgColor,

                        leftImgAlpha =
                            leftImgAlpha,

                        showLeftNum =
                            showLeftNum,

                        leftNumSize =
                            leftNumSize,

                        leftNumColor =
                            leftNumColor,

                        leftBgColor =
                            leftBgColor,

                        // وسط
                        hijriDay =

                            hijriDay,

                        hijriYear =

                            hijriYear,

                        remainingText =
                            remainingText,

                        showRem =
                            showRem,

                        remPrefix =
                            remPrefix,

                        remSuffix =
                            remSuffix,

                        centerHijriSizeRatio =
                            centerHijriSizeRatio,

                        centerRemSizeRatio =
                            centerRemSizeRatio,

                        centerDaysSizeRatio =
                            centerDaysSizeRatio,

                        centerHijriColor =
                            centerHijriColor,

                        centerLabelColor =
                            centerLabelColor,

                        centerRemColor =
                            centerRemColor,

                        centerCircle =
                            centerCircle,

                        centerCircleColor =
                            centerCircleColor,

                        // يمين
                        rightImgSize =
                            rightImgSize,

                        rightImgColor =
                            rightImgColor,

                        rightImgAlpha =
                            rightImgAlpha,

                        showYear =
                            showYear,

                        rightYearSize =
                            rightYearSize,

                        rightYearColor =
                            rightYearColor,

                        rightBgColor =
                            rightBgColor,
                        hijriOffset = hijriOffset,
                        enableGlass = enableGlass,
                        glassConfig = glassConfig
                    )

                // ✅ عرض الـ bitmap في الـ Widget
                val views = RemoteViews(context.packageName, R.layout.widget_hd1_layout).apply {
                    // The base style is applied before the bitmap and click action are set on the
                    // same RemoteViews.
                    WidgetStyler.applyBaseStyle(context, this)
                }

                // The whole widget face is this single bitmap, so every setting above only affects
                // what drawCalendarWidget paints.
                views.setImageViewBitmap(R.id.widget_image, bitmap)
                // The click target is the image view, and the active style id is passed along with
                // it.
                WidgetRenderer.setClickAction(context, views, R.id.widget_image, styleId)

                // Replaces the full view tree of this one widget id, so the RemoteViews must
                // already carry both the bitmap and the click action.
                appWidgetManager.updateAppWidget(
                    widgetId,
                    views
                )

            } catch (e: Exception) {

                // Only the exception message is logged, with no stack trace.
                Log.e(
                    "HijriDayMonth",
                    "Error: ${e.message}"
                )
            }
        }
    }

    // ========================================
    override fun onUpdate(

        ctx: Context,

        mgr: AppWidgetManager,

        ids: IntArray

    ) {

        // Records the provider class name per id in the "widget_types" store under keys like
        // "type_42"; apply writes asynchronously, and each id gets its own edit.
        for (i in ids.indices) {
            ctx.getSharedPreferences(
                "widget_types",
                Context.MODE_PRIVATE
            ).edit().putString("type_${ids[i]}", "HijriDayMonthWidgetProvider").apply()
        }

        // Each id is redrawn synchronously on the thread that delivered onUpdate.
        for (id in ids) {

            updateWidget(

                id,

                mgr,

                ctx
            )
        }
    }

    // ========================================
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // Runs when the first instance of this provider is placed, and starts update scheduling
        // through WidgetHelper.scheduleAllUpdates.
        when {
            WidgetUtils.isBackgroundServiceEnabled(ctx) -> WidgetHelper.scheduleAllUpdates(ctx)
            else                                        -> WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        // Only the default handling runs when the last instance is removed.
        super.onDisabled(ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {

        // The base class runs first; for ACTION_APPWIDGET_UPDATE it already calls onUpdate for the
        // ids in the intent, before the background pass below redraws every placed id.
        super.onReceive(ctx, intent)

        // A broadcast without an action is ignored after the base handling.
        val action = intent.action ?: return

        // Only the update broadcast and the time and date change broadcasts trigger the full
        // redraw, so the shown date follows clock and date changes.
        if (

            action != AppWidgetManager.ACTION_APPWIDGET_UPDATE &&
            action != Intent.ACTION_TIME_CHANGED &&
            action != Intent.ACTION_DATE_CHANGED

        ) return

        // goAsync keeps the broadcast open after onReceive returns, so the worker thread can
        // finish; it must be closed with finish.
        val pending =
            goAsync()

        // The bitmap drawing runs on a new thread, off the thread that delivered the broadcast.
        Thread(

            Runnable {

                // The finally block calls finish even if looking up the manager or the ids throws;
                // updateWidget catches its own errors.
                try {

                    val appWidgetManager =
                        AppWidgetManager.getInstance(
                            ctx
                        )

                    val componentName =
                        ComponentName(

                            ctx,

                            HijriDayMonthWidgetProvider::class.java
                        )

                    // All placed ids of this provider are fetched, not just those named in the
                    // intent.
                    val ids =
                        appWidgetManager.getAppWidgetIds(
                            componentName
                        )

                    for (id in ids) {

                        updateWidget(

                            id,

                            appWidgetManager,

                            ctx
                        )
                    }

                } finally {

                    pending.finish()
                }

            }

        ).start()
    }

    // يكشف تغيير حجم الـ Widget فوراً
    override fun onAppWidgetOptionsChanged(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Resizing triggers an immediate redraw so the bitmap is rebuilt from the new min/max size
        // in the options.
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions)
        updateWidget(appWidgetId, mgr, ctx)
    }
}
