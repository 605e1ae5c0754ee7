/*
 * Draws a Hijri month grid for each placed widget, with every label, number and background set as
 * an image bitmap. The companion's updateWidget reads per-style settings through buildPrefKey and
 * shifts today's Hijri date by a stored day offset. It counts the leading cells owed to the
 * previous month under the chosen week start, then fills a six-by-seven grid of day cells along
 * with the month title, year, weekday labels and background. The background is either a generated
 * glass card or a tinted drawable. onUpdate and resizes redraw single ids directly, while update
 * and date-change broadcasts go through updateHijriCalendarWidgets.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Calendar
import app.bitmap.CommonUtils
import util.WidgetUtils
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import render.createTextBadgeBitmap
import render.createTextBitmap
import render.createHijriLabelBitmap
import render.createTwoColorBitmap
import render.getWeekdayNames
import render.parseHexIntFallback
import render.toFloat
import render.updateHijriCalendarWidgets
import format.NumberFormatter
import kotlin.math.max

class HijriCalendarWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Maps each id to this provider's name under type_<id> in the widget_types store, one
        // editor and asynchronous apply() per id.
        ids.forEachIndexed { i, id -> ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$id", "HijriCalendarWidgetProvider").apply() }

        ids.forEach { id ->
            updateWidget(id, mgr, ctx)
        }
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // Schedule all periodic updates when first widget is added
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx)
        else WidgetHelper.scheduleAllUpdates(ctx)
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        // A resize changes the size options, which drive the cell size, text scale and background
        // bitmap size below.
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        when (intent.action) {
            // These broadcasts redraw through the companion's updateHijriCalendarWidgets, which
            // hands off to the render package function of the same name; super.onReceive has
            // already run the standard callbacks.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE, Intent.ACTION_DATE_CHANGED -> {
                updateHijriCalendarWidgets(ctx)
            }
        }
    }

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateHijriCalendarWidgets(context: Context) = render.updateHijriCalendarWidgets(context)

        /**
         * The twelve entries are indexed by Hijri MONTH_OF_YEAR minus one, so month 1 reads index
         * 0 and month 12 reads index 11; their order must follow the calendar's months.
         */
        val monthNames = arrayOf(
            "\u0645\u062d\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631\u0645",
            "\u0635\u0641\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
            "\u0631\u0628\u064a\u0640\u0640\u0639 \u0627\u0644\u0623\u0648\u0644",
            "\u0631\u0628\u064a\u0640\u0639 \u0627\u0644\u0622\u062e\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
            "\u062c\u0645\u0627\u062f\u0649 \u0627\u0644\u0623\u0648\u0644\u0649",
            "\u062c\u0645\u0627\u062f\u0649 \u0627\u0644\u0622\u062e\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631\u0629",
            "\u0631\u062c\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0628",
            "\u0634\u0639\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0646",
            "\u0631\u0645\u0636\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0646",
            "\u0634\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648\u0627\u0644",
            "\u0630\u0648 \u0627\u0644\u0642\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062f\u0629",
            "\u0630\u0648 \u0627\u0644\u062d\u062c\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0629"
        )

        /**
         * Builds the whole calendar for one id inside a single try, so any exception, including a
         * date outside HijrahDate's supported range, is logged with its stack trace and the widget
         * keeps its previous view.
         */
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

                // The style, which defaults to hc1, is the suffix passed to buildPrefKey for every
                // per-style setting below.
                val widgetStyle = prefs.getString("hijriCal_widgetStyle", "hc1") ?: "hc1"

                val views = RemoteViews(context.packageName, R.layout.widget_calendar_hijri).apply {
                    WidgetStyler.applyStyle(context, this)
                }

                // hijriOffset is a whole number of days that is shared across styles rather than
                // keyed by style.
                val offset = prefs.getInt("hijriOffset", 0)

                // Pre-load settings
                val fontName = prefs.getString(buildPrefKey(widgetStyle, "font"), "ayman19") ?: "ayman19"
                val numberFormat = prefs.getString(buildPrefKey(widgetStyle, "numberFormat"), "arabic") ?: "arabic"
                val weekStartDay = prefs.getString(buildPrefKey(widgetStyle, "weekStartDay"), "sunday") ?: "sunday"
                // Numbers are read through prefs.all so a value stored as Int, Long or String
                // reaches toFloat instead of getFloat throwing ClassCastException; the argument is
                // the per-setting default.
                val cornerRadius = prefs.all[buildPrefKey(widgetStyle, "cornerRadius")].toFloat(20f)

                val showGradient = prefs.getBoolean(buildPrefKey(widgetStyle, "showGradient"), true)
                val bgColor = parseHexIntFallback(0xFF1A1A2E.toInt(), prefs.getString(buildPrefKey(widgetStyle, "bgColor"), null))
                // With the default of 0, the gradient branch below is skipped and the drawable
                // gets image alpha 0.
                val bgAlpha = prefs.all[buildPrefKey(widgetStyle, "bgAlpha")].toFloat(0.0f)

                val gradEndColor = parseHexIntFallback(0xFF0D0D1A.toInt(), prefs.getString(buildPrefKey(widgetStyle, "gradEndColor"), null))

                val titleColor = parseHexIntFallback(0xFFFFFFFF.toInt(), prefs.getString(buildPrefKey(widgetStyle, "titleColor"), null))
                val dayNameColor = parseHexIntFallback(0xFF4FC3F7.toInt(), prefs.getString(buildPrefKey(widgetStyle, "dayNameColor"), null))
                val dayColor = parseHexIntFallback(0xFFFFFFFF.toInt(), prefs.getString(buildPrefKey(widgetStyle, "dayColor"), null))

                val todayColor = parseHexIntFallback(0xFFFFFFFF.toInt(), prefs.getString(buildPrefKey(widgetStyle, "todayColor"), null))
                // 0x25FFFFFF and 0x40FFFFFF fit in a signed Int, so they need no toInt(), unlike
                // the 0xFF... literals, which Kotlin types as Long.
                val todayBgColor = parseHexIntFallback(0x25FFFFFF, prefs.getString(buildPrefKey(widgetStyle, "todayBgColor"), null))

                val dimmedColor = parseHexIntFallback(0x40FFFFFF, prefs.getString(buildPrefKey(widgetStyle, "dimmedColor"), null))

                val titleSizeAttr = prefs.all[buildPrefKey(widgetStyle, "titleSize")].toFloat(16f)
                val dayNameSizeAttr = prefs.all[buildPrefKey(widgetStyle, "dayNameSize")].toFloat(11f)
                val daySizeAttr = prefs.all[buildPrefKey(widgetStyle, "daySize")].toFloat(13f)

                // The formatter is invoked like a function on the year and each day string before
                // drawing.
                val numberFormatter = NumberFormatter(numberFormat)
                val typeface = FontRegistry.getTypeface(context, fontName)

                // Adding the offset with plus(DAYS) lets month and year roll over: offset +2 on
                // the last day of a 29-day month lands on day 2 of the next month, and that month
                // is what the grid shows.
                val hijriDate = HijrahDate.now().plus(offset.toLong(), ChronoUnit.DAYS)
                val todayDay = hijriDate.get(ChronoField.DAY_OF_MONTH)
                val currentMonth = hijriDate.get(ChronoField.MONTH_OF_YEAR)
                val currentYear = hijriDate.get(ChronoField.YEAR)
                val daysInMonth = hijriDate.lengthOfMonth()

                // حساب الأيام
                // The shown month's first day, counted back from today so the offset moves it too.
                val firstDayHijri = LocalDate.now().minusDays(todayDay - 1L)
                // Only the date fields are overwritten on a Calendar that starts at now, and its
                // month field is zero-based, hence monthValue - 1. DAY_OF_WEEK then runs from
                // Sunday = 1 to Saturday = 7.
                val cal = Calendar.getInstance()
                cal.set(firstDayHijri.year, firstDayHijri.monthValue - 1, firstDayHijri.dayOfMonth)
                val actualDayOfWeek = cal.get(Calendar.DAY_OF_WEEK)

                // This yields the number of blank leading cells, from 0 to 6. Sunday start: Sunday
                // 0, Saturday 6. Saturday start: 7 % 7 = 0 for Saturday, Sunday 1. Monday start:
                // (2 + 5) % 7 = 0, Sunday (1 + 5) = 6. Friday start: (6 + 1) % 7 = 0. Any other
                // string behaves like sunday.
                val offsetDays = when (weekStartDay) {
                    "saturday" -> actualDayOfWeek % 7
                    "monday" -> (actualDayOfWeek + 5) % 7
                    "friday" -> (actualDayOfWeek + 1) % 7
                    else -> actualDayOfWeek - 1
                }

                // حساب عدد أيام الشهر الماضي للديموية
                val prevMonthYear = if (currentMonth == 1) currentYear - 1 else currentYear
                // Month 1 wraps to month 12 of the previous Hijri year; that month's length
                // numbers the dimmed leading cells.
                val prevMonthNum = if (currentMonth == 1) 12 else currentMonth - 1
                val daysInPrevMonth = HijrahDate.of(prevMonthYear, prevMonthNum, 1).lengthOfMonth()

                val ops = manager.getAppWidgetOptions(appWidgetId)
                // Missing options fall back to a width of 300 and a height of 260 dp, and each max
                // falls back to its min, so a widget with no options draws at 300 by 260.
                val minW = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
                val maxW = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minW)
                val minH = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 260)
                val maxH = ops.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minH)

                val widthDp = max(minW, maxW).toFloat()
                val heightDp = max(minH, maxH).toFloat()

                // Example at 300 by 260 dp: (300 - 24) / 7 = 39.4 and (260 - 90) / 6 = 28.3, so
                // the cell is 28.3 dp, within 18..50; at density 3 that is 85 px.
                val cellWidthDp = (widthDp - 24f) / 7f
                val cellHeightDp = (heightDp - 90f) / 6f
                val cellSizeDp = minOf(cellWidthDp, cellHeightDp).coerceIn(18f, 50f)
                val cellSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellSizeDp, context.resources.displayMetrics).toInt()

                // Text scales against a 34 dp cell: 28.3 / 34 = 0.83, so day size 13 becomes 10.8
                // and label size 11 becomes 9.2.
                val textScale = cellSizeDp / 34f
                val finalDaySize = daySizeAttr * textScale
                val finalNameSize = dayNameSizeAttr * textScale

                val density = context.resources.displayMetrics.density
                val clampW = max(minW, maxW)
                val clampH = max(minH, maxH)
                // The background bitmap covers the full widget in pixels with no upper clamp, only
                // a floor of 150 px per side.
                val bgPxW = (clampW * density).toInt().coerceAtLeast(150)
                val bgPxH = (clampH * density).toInt().coerceAtLeast(150)

                // 0. رسم الخلفية (The Magic Part!)
                val isGlassEnabled = prefs.getBoolean(buildPrefKey(widgetStyle, "enableGlass"), WidgetUtils.isGlassEnabled(context))

                // In the glass branch every look setting comes from the style's own keys, and the
                // card bitmap replaces the drawable entirely.
                if (isGlassEnabled) {
                    val glowEnabled = prefs.getBoolean(buildPrefKey(widgetStyle, "glassEnableGlow"), true)
                    val reflEnabled = prefs.getBoolean(buildPrefKey(widgetStyle, "glassEnableReflection"), true)
                    val blurEnabled = prefs.getBoolean(buildPrefKey(widgetStyle, "glassEnableBlur"), true)

                    val glowInt = prefs.all[buildPrefKey(widgetStyle, "glassGlowIntensity")].toFloat(0.4f)
                    val reflInt = prefs.all[buildPrefKey(widgetStyle, "glassReflectionIntensity")].toFloat(0.4f)
                    val blurInt = prefs.all[buildPrefKey(widgetStyle, "glassBlurIntensity")].toFloat(0.4f)

                    // valueOf throws IllegalArgumentException for a name that is not a
                    // GlassBorderType constant, and the catch turns that into CENTER.
                    val borderType = try {
                        val borderTypeStr = prefs.getString(buildPrefKey(widgetStyle, "glassBorderType"), "CENTER")
                        GlassBorderType.valueOf(borderTypeStr ?: "CENTER")
                    } catch (e: Exception) {
                        GlassBorderType.CENTER
                    }
                    val borderOff = prefs.all[buildPrefKey(widgetStyle, "glassBorderOffset")].toFloat(0.5f)

                    val maxStroke = prefs.all[buildPrefKey(widgetStyle, "glassMaxStrokeWidth")].toFloat(1.2f)
                    val trRadius = prefs.all[buildPrefKey(widgetStyle, "glassTopRightThickness")].toFloat(0.8f)
                    val tlRadius = prefs.all[buildPrefKey(widgetStyle, "glassTopLeftThickness")].toFloat(0f)
                    val brRadius = prefs.all[buildPrefKey(widgetStyle, "glassBottomRightThickness")].toFloat(0f)
                    val blRadius = prefs.all[buildPrefKey(widgetStyle, "glassBottomLeftThickness")].toFloat(0.8f)

                    // The two alpha values are fixed rather than read from prefs. With the
                    // defaults, only the top-right and bottom-left corners get thickness 0.8, and
                    // the other two get 0.
                    val config = GlassConfig(
                        cornerRadiusDp = cornerRadius,
                        topRightAlpha = 110,
                        bottomLeftAlpha = 5,
                        enableGlow = glowEnabled,
                        enableReflection = reflEnabled,
                        enableBlur = blurEnabled,
                        glowIntensity = glowInt,
                        reflectionIntensity = reflInt,
                        blurIntensity = blurInt,
                        borderType = borderType,
                        borderOffsetDp = borderOff,
                        maxStrokeWidthDp = maxStroke,
                        topRightThickness = trRadius,
                        topLeftThickness = tlRadius,
                        bottomRightThickness = brRadius,
                        bottomLeftThickness = blRadius
                    )

                    val glassBmp = CommonUtils.createCardBitmap(bgPxW, bgPxH, density, config)
                    views.setImageViewBitmap(R.id.bg_resource, glassBmp)
                    // The colour filter is cleared and full alpha is set so no tint or
                    // transparency is applied on top of the glass bitmap.
                    views.setInt(R.id.bg_resource, "setColorFilter", android.graphics.Color.TRANSPARENT)
                    views.setInt(R.id.bg_resource, "setImageAlpha", 255)
                } else {
                    // The radius picks the nearest drawable bucket: the default 20 is above 10 and
                    // at most 25, so it gets hijri_bg_xsmall, and anything above 75 gets
                    // hijri_bg_container.
                    val radiusDrawableRes = when {
                        cornerRadius <= 10f -> R.drawable.hijri_bg_nano
                        cornerRadius <= 25f -> R.drawable.hijri_bg_xsmall
                        cornerRadius <= 45f -> R.drawable.hijri_bg_small
                        cornerRadius <= 75f -> R.drawable.hijri_bg_medium
                        else -> R.drawable.hijri_bg_container
                    }

                    // Outline clipping is switched on only on Android 12 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setBoolean(R.id.bg_resource, "setClipToOutline", true)

                    // The generated two-colour bitmap is used only when the gradient is on and
                    // alpha is above 0.01. Otherwise the drawable is tinted with bgColor and its
                    // alpha is scaled to 0..255, so 0.5 gives 127.
                    if (showGradient && bgAlpha > 0.01f) {
                        val dynamicBitmap = createTwoColorBitmap(bgAlpha, bgColor, gradEndColor)
                        views.setImageViewBitmap(R.id.bg_resource, dynamicBitmap)
                    } else {
                        views.setImageViewResource(R.id.bg_resource, radiusDrawableRes)
                        views.setInt(R.id.bg_resource, "setColorFilter", bgColor)
                        views.setInt(R.id.bg_resource, "setImageAlpha", (bgAlpha * 255).toInt())
                    }
                }

                // 1. اسم الشهر
                views.setImageViewBitmap(R.id.tvMonth, createTextBitmap(context, monthNames[currentMonth - 1], titleColor, titleSizeAttr, typeface, true))
                // The year is drawn at 0.85 of the title size, so the default 16 gives 13.6.
                views.setImageViewBitmap(R.id.tvYear, createTextBitmap(context, numberFormatter(currentYear.toString()), titleColor, titleSizeAttr * 0.85f, typeface, false))

                // 2. أسماء الأيام
                val dayNames = getWeekdayNames(weekStartDay)
                // dayNames is read at indexes 0..6, so it must hold at least seven names in the
                // same week order that offsetDays assumes.
                val headerIds = intArrayOf(R.id.lbl_1, R.id.lbl_2, R.id.lbl_3, R.id.lbl_4, R.id.lbl_5, R.id.lbl_6, R.id.lbl_7)
                for (i in 0..6) {
                    views.setImageViewBitmap(headerIds[i], createHijriLabelBitmap(finalNameSize, dayNameColor, context, typeface, dayNames[i]))
                }

                // 3. ملء الأرقام
                for (row in 1..6) {
                    for (col in 1..7) {
                        // cellIndex runs from 1 to 42 row by row; row 2, column 3 gives 7 + 2 + 1
                        // = 10.
                        val cellIndex = (row - 1) * 7 + (col - 1) + 1
                        // getIdentifier returns 0 when the layout has no view with that name, and
                        // that cell is then skipped.
                        val resId = context.resources.getIdentifier("day_${row}_${col}", "id", context.packageName)

                        if (resId != 0) {
                            var dayNumber = 0
                            var isCurrMonth = false
                            var isToday = false

                            // Example: with offsetDays 3 and a 30-day previous month, cells 1..3
                            // show 28, 29 and 30 dimmed. In a 29-day month, cell 33 gives 30,
                            // which wraps to day 1 of the next month, also dimmed.
                            if (cellIndex <= offsetDays) {
                                dayNumber = daysInPrevMonth - offsetDays + cellIndex
                                isCurrMonth = false
                            } else {
                                dayNumber = cellIndex - offsetDays
                                if (dayNumber <= daysInMonth) {
                                    isCurrMonth = true
                                    // Only a cell inside the shown month can match today, so
                                    // leading or trailing numbers equal to todayDay are never
                                    // highlighted.
                                    isToday = (dayNumber == todayDay)
                                } else {
                                    dayNumber -= daysInMonth
                                    isCurrMonth = false
                                }
                            }

                            if (dayNumber > 0) {
                                val rawNumStr = dayNumber.toString()
                                val finalNumStr = numberFormatter(rawNumStr)
                                val textColor = if (isCurrMonth) dayColor else dimmedColor

                                // Today's badge uses todayColor and todayBgColor with the flag set
                                // to true. Every other cell passes fixed white and 0x20FFFFFF with
                                // the flag set to false, and only its text colour differs.
                                val bitmap = if (isToday) {
                                    createTextBadgeBitmap(context, finalNumStr, todayColor, finalDaySize, typeface, cellSizePx, true, todayColor, todayBgColor)
                                } else {
                                    createTextBadgeBitmap(context, finalNumStr, textColor, finalDaySize, typeface, cellSizePx, false, Color.WHITE, 0x20FFFFFF)
                                }
                                views.setImageViewBitmap(resId, bitmap)
                            }
                        }
                    }
                }

                // The click action is attached to the background view for this style before the
                // finished views are pushed.
                WidgetRenderer.setClickAction(context, views, android.R.id.background, widgetStyle)
                manager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                Log.e("HijriCal", "\u274c Error: ${e.message}", e)
            }
        }

        /**
         * Example: style hc1 and key font give "hijriCal_font_hc1"; the key comes before the
         * style, while hijriCal_widgetStyle and hijriOffset are read without this helper.
         */
        fun buildPrefKey(style: String, key: String): String {
            return "hijriCal_${key}_${style}"
        }
    }
}
