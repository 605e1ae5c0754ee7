/*
 * Draws a month-grid calendar widget: a title from the arabicMonths table, the year, seven weekday
 * labels and a 6×7 grid of day badges. Leading and trailing cells show days from the neighbouring
 * months in a dimmed colour. updateWidget reads the chosen style from "HomeWidgetPreferences" and
 * resolves every colour, size and glass setting through styleKey. It sizes text and badges from
 * the widget's reported dp bounds and pushes the finished RemoteViews for one id. onUpdate first
 * records each id's provider type in the "widget_types" store and then draws each id. Size changes
 * redraw one id, and update or date-change broadcasts go to the render package's redraw-all
 * function.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.glass.testcreateCardBitmap
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.style.WidgetStyler
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.widget.render.WidgetRenderer
import app.widget.render.createBadgeBitmap
import app.widget.render.createCenteredTextBitmap
import app.widget.render.createInlineGradientBitmap
import app.widget.render.createMonthLabelBitmap
import app.widget.render.getArabicWeekdayNames
import app.widget.render.parseHexValue
import app.widget.render.toFloatOrDefaultMonth
import app.widget.render.updateMonthCalendarWidgets
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

class MonthCalendarWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateMonthCalendarWidgets(context: Context) = app.widget.render.updateMonthCalendarWidgets(context)


        /**
         * Per-style preference key; style "mc1" with key "font" gives "monthCal_font_mc1".
         */
        fun styleKey(style: String, key: String) = "monthCal_${key}_$style"

        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // A missing or null style falls back to "mc1", which then selects every styleKey
                // lookup below.
                val style = prefs.getString("monthCal_widgetStyle", "mc1") ?: "mc1"

                val views = RemoteViews(context.packageName, R.layout.month_calendar_widget)
                WidgetStyler.applyStyle(context, views)


                val fontKey          = prefs.getString(styleKey(style, "font"),           "font19")             ?: "font19"
                val dayNumberFormat  = prefs.getString(styleKey(style, "numberFormat"),   "arabic")             ?: "arabic"
                val weekStart        = prefs.getString(styleKey(style, "weekStartDay"),   "sunday")             ?: "sunday"
                // The corner radius is used twice: as the glass card's radius in dp, and to pick
                // one of the rounded background drawables in the non-glass branch.
                val cornerRadius     = toFloatOrDefaultMonth(prefs.all[styleKey(style, "cornerRadius")], 20f)
                val showGradient     = prefs.getBoolean(styleKey(style, "showGradient"),   true)
                val bgColor          = parseHexValue(0xFF1A1A2E.toInt(),   prefs.getString(styleKey(style, "bgColor"),      null))
                // With the default of 0, the non-glass branch never draws the gradient, which
                // needs more than 0.01. It uses the tinted drawable at image alpha 0 instead.
                val bgAlpha          = toFloatOrDefaultMonth(prefs.all[styleKey(style, "bgAlpha")], 0f)
                val bgGradEnd        = parseHexValue(0xFF0D0D1A.toInt(),   prefs.getString(styleKey(style, "gradEndColor"), null))
                val titleColor       = parseHexValue(0xFFFFFFFF.toInt(),   prefs.getString(styleKey(style, "titleColor"),   null))
                val dayNameColor     = parseHexValue(0xFF4FC3F7.toInt(),   prefs.getString(styleKey(style, "dayNameColor"), null))
                val dayColor         = parseHexValue(0xFFFFFFFF.toInt(),   prefs.getString(styleKey(style, "dayColor"),     null))
                val todayColor       = parseHexValue(0xFFFFFFFF.toInt(),   prefs.getString(styleKey(style, "todayColor"),   null))
                // White with alpha 0x25; it is passed as the stroke colour of today's badge, not
                // as its fill.
                val todayBgColor     = parseHexValue(0x25FFFFFF,           prefs.getString(styleKey(style, "todayBgColor"), null))
                // White with alpha 0x40; it becomes the badge fill for cells outside the current
                // month.
                val dimmedColor      = parseHexValue(0x40FFFFFF,           prefs.getString(styleKey(style, "dimmedColor"),  null))
                val titleSize        = toFloatOrDefaultMonth(prefs.all[styleKey(style, "titleSize")],   16f)
                val dayNameSize      = toFloatOrDefaultMonth(prefs.all[styleKey(style, "dayNameSize")], 11f)
                val daySize          = toFloatOrDefaultMonth(prefs.all[styleKey(style, "daySize")],     13f)
                // Renders digits in the configured number format
                val formatNumber: (String) -> String = { text ->
                    if (dayNumberFormat == "arabic") {
                        text.map { if (it in '0'..'9') '\u0660' + (it - '0') else it }.joinToString("")
                    } else {
                        text
                    }
                }

                val typeface = FontRegistry.getTypeface(context, fontKey)

                val calendar     = Calendar.getInstance()
                val todayDate    = calendar.get(Calendar.DAY_OF_MONTH)
                // Zero-based month, 0..11, used directly as the index into the twelve-entry
                // arabicMonths array and in Calendar.set below.
                val currentMonth = calendar.get(Calendar.MONTH)
                val currentYear  = calendar.get(Calendar.YEAR)

                val arabicMonths = arrayOf(
                    "\u064a\u0646\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                    "\u0641\u0628\u0631\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                    "\u0645\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0631\u0633",
                    "\u0623\u0628\u0631\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0644",
                    "\u0645\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648",
                    "\u064a\u0648\u0646\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648",
                    "\u064a\u0648\u0644\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648",
                    "\u0623\u063a\u0633\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0637\u0633",
                    "\u0633\u0628\u062a\u0645\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                    "\u0623\u0643\u062a\u0648\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                    "\u0646\u0648\u0641\u0645\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                    "\u062f\u064a\u0633\u0645\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631"
                )

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val minWidth    = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
                // Each maximum falls back to its minimum, and the larger of the two is used. With
                // no options at all, the defaults give a 300 × 260 dp widget.
                val maxWidth    = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth)
                val minHeight   = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 260)
                val maxHeight   = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeight)

                val widthDp     = max(minWidth, maxWidth)
                val heightDp    = max(minHeight, maxHeight)

                // 24 dp is taken from the width and 90 dp from the height before splitting into 7
                // columns and 6 rows. At 300 × 260 dp that gives 39.4 and 28.3, so targetSize is
                // 28.3.
                val columnWidth = (widthDp - 24f) / 7f
                val rowHeight   = (heightDp - 90f) / 6f
                val targetSize  = min(columnWidth, rowHeight)
                // The value is clamped to 18..50. It is still in dp at this point and only becomes
                // pixels in badgeSizePx.
                val desiredPx   = targetSize.coerceIn(18f, 50f)

                val badgeSizePx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    desiredPx,
                    context.resources.displayMetrics
                ).toInt()

                // The badge size is scaled against 34 as the reference. At 28.3 that gives about
                // 0.83, so a day size of 13 becomes about 10.8 and a day-name size of 11 about
                // 9.2.
                val baseScale       = desiredPx / 34f
                val scaledDaySize   = baseScale * daySize
                val scaledDayName   = baseScale * dayNameSize

                val density  = context.resources.displayMetrics.density
                // The background bitmap matches the widget's pixel size but is never smaller than
                // 150 px per side.
                val bitmapW  = (widthDp * density).toInt().coerceAtLeast(150)
                val bitmapH  = (heightDp * density).toInt().coerceAtLeast(150)

                // Glass card when enabled, otherwise a tinted rounded drawable or gradient.
                val useGlass = prefs.getBoolean(styleKey(style, "enableGlass"), WidgetUtils.isGlassEnabled(context))
                // The glass card replaces every other background choice. Its corner alphas are
                // fixed, while glow, reflection, blur and border thickness come from per-style
                // settings.
                if (useGlass) {
                    val config = GlassConfig(
                        cornerRadiusDp = cornerRadius,
                        topRightAlpha   = 110,
                        bottomLeftAlpha = 5,
                        enableGlow       = prefs.getBoolean(styleKey(style, "glassEnableGlow"), true),
                        enableReflection = prefs.getBoolean(styleKey(style, "glassEnableReflection"), true),
                        enableBlur       = prefs.getBoolean(styleKey(style, "glassEnableBlur"), true),
                        glowIntensity       = toFloatOrDefaultMonth(prefs.all[styleKey(style, "glassGlowIntensity")], 0.4f),
                        reflectionIntensity = toFloatOrDefaultMonth(prefs.all[styleKey(style, "glassReflectionIntensity")], 0.4f),
                        blurIntensity       = toFloatOrDefaultMonth(prefs.all[styleKey(style, "glassBlurIntensity")], 0.4f),
                        borderType     = try { GlassBorderType.valueOf(prefs.getString(styleKey(style, "glassBorderType"), "CENTER") ?: "CENTER") } catch (e: Exception) { GlassBorderType.CENTER },
                        borderOffsetDp = toFloatOrDefaultMonth(prefs.all[styleKey(style, "glassBorderOffset")], 0.5f),
                        maxStrokeWidthDp    = toFloatOrDefaultMonth(prefs.all[styleKey(style, "glassMaxStrokeWidth")], 1.2f),
                        topRightThickness    = toFloatOrDefaultMonth(prefs.all[styleKey(style, "glassTopRightThickness")], 0.8f),
                        topLeftThickness     = toFloatOrDefaultMonth(prefs.all[styleKey(style, "glassTopLeftThickness")], 0.0f),
                        bottomRightThickness = toFloatOrDefaultMonth(prefs.all[styleKey(style, "glassBottomRightThickness")], 0.0f),
                        bottomLeftThickness  = toFloatOrDefaultMonth(prefs.all[styleKey(style, "glassBottomLeftThickness")], 0.8f)
                    )
                    // Rendered at the full widget pixel size so the card's border and corners line
                    // up with the widget edges.
                    val glassBitmap = testcreateCardBitmap(bitmapW, bitmapH, density, config)
                    views.setImageViewBitmap(R.id.widget_background, glassBitmap)
                } else {
                    // Picks a drawable by radius bucket: 20 gives bcorner_linearm, 40 gives
                    // bcorner_linearl, and anything above 75 gives bcorner_linear.
                    val bgDrawableRes = when {
                        cornerRadius <= 10f -> R.drawable.bcorner_linears
                        cornerRadius <= 25f -> R.drawable.bcorner_linearm
                        cornerRadius <= 45f -> R.drawable.bcorner_linearl
                        cornerRadius <= 75f -> R.drawable.bcorner_linearxl
                        else                -> R.drawable.bcorner_linear
                    }

                    // Outline clipping through RemoteViews is requested only on Android 12 (API
                    // level S) and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        views.setBoolean(R.id.widget_background, "setClipToOutline", true)
                    }

                    // A gradient bitmap from bgColor to bgGradEnd is used only when enabled and
                    // visibly opaque. Otherwise the rounded drawable is tinted with bgColor.
                    if (showGradient && bgAlpha > 0.01f) {
                        val generated = createInlineGradientBitmap(alphaValue = bgAlpha, colorHex = bgColor, colorHex2 = bgGradEnd)
                        views.setImageViewBitmap(R.id.widget_background, generated)
                    } else {
                        views.setImageViewResource(R.id.widget_background, bgDrawableRes)
                        views.setInt(R.id.widget_background, "setColorFilter", bgColor)
                        // Converts the 0..1 alpha to the 0..255 image alpha; 0.5 gives 127.
                        views.setInt(R.id.widget_background, "setImageAlpha", (bgAlpha * 255).toInt())
                    }
                }
                // The title and the year share titleColor and typeface; the year is drawn at 85%
                // of the title size and without a shadow.
                views.setImageViewBitmap(R.id.widget_title, createCenteredTextBitmap(
                    context, arabicMonths[currentMonth], titleColor, titleSize, typeface, showShadow = true
                ))

                views.setImageViewBitmap(R.id.widget_subtitle, createCenteredTextBitmap(
                    context, formatNumber(currentYear.toString()), titleColor, titleSize * 0.85f, typeface, showShadow = false
                ))

                // The seven label views are filled in index order from dayNames, so the helper's
                // list must have at least seven entries.
                val dayNames = getArabicWeekdayNames(weekStart)
                val dayNameViewIds = intArrayOf(
                    R.id.day_name_1, R.id.day_name_2, R.id.day_name_3, R.id.day_name_4,
                    R.id.day_name_5, R.id.day_name_6, R.id.day_name_7
                )
                for (i in 0 until 7) {
                    views.setImageViewBitmap(dayNameViewIds[i], createMonthLabelBitmap(
                        scaledDayName, dayNameColor, context, typeface, dayNames[i]
                    ))
                }

                // Calendar set to the first day of the current month, used only to read which
                // weekday the month starts on.
                val firstDayCal = Calendar.getInstance().apply {
                    set(Calendar.DAY_OF_MONTH, 1)
                    set(Calendar.MONTH, currentMonth)
                    set(Calendar.YEAR, currentYear)
                }
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the default offset is
                // the number of leading cells in a Sunday-first week.
                var firstDayOfWeek = firstDayCal.get(Calendar.DAY_OF_WEEK)
                var startOffset    = firstDayOfWeek - 1

                // Remaps the leading-cell count for other week starts. For a month that begins on
                // Sunday (1), a Saturday start gives 1, a Friday start 2 and a Monday start 6. Any
                // unrecognised value keeps the Sunday count.
                when (weekStart) {
                    "saturday" -> { startOffset = firstDayOfWeek % 7 }
                    "friday"   -> { startOffset = (firstDayOfWeek + 1) % 7 }
                    "monday"   -> { startOffset = (firstDayOfWeek + 5) % 7 }
                    else       -> { }
                }

                // calendar still holds today, so this is the length of the current month.
                val daysInMonth      = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                val prevMonthCal     = Calendar.getInstance().apply {
                    set(Calendar.DAY_OF_MONTH, 1)
                    set(Calendar.MONTH, currentMonth)
                    set(Calendar.YEAR, currentYear)
                    // Stepping back one day from the first of the month lands on the last day of
                    // the previous month, rolling the year back in January, so its DAY_OF_MONTH is
                    // that month's length.
                    add(Calendar.DAY_OF_MONTH, -1)
                }
                val daysInPrevMonth = prevMonthCal.get(Calendar.DAY_OF_MONTH)

                for (row in 1..6) {
                    for (col in 1..7) {
                        // Numbers the 42 cells row by row from 1: row 1 col 1 is 1 and row 6 col 7
                        // is 42.
                        val cellIndex  = row * 7 + col - 7
                        val viewId     = context.resources.getIdentifier("day_${row}_${col}", "id", context.packageName)
                        // Cells whose id is missing from the layout are skipped and stay as the
                        // layout defines them.
                        if (viewId == 0) continue

                        val dateToDisplay: Int; val isCurrentMonth: Boolean; val isToday: Boolean

                        when {
                            // Leading cells count backwards from the previous month's end. With
                            // startOffset 3 and a 30-day previous month, cells 1..3 show 28, 29
                            // and 30. With an offset of 0 there are no leading cells.
                            cellIndex <= startOffset -> {
                                dateToDisplay  = daysInPrevMonth - startOffset + cellIndex
                                isCurrentMonth = false; isToday = false
                            }
                            // Continuing that example, cell 4 shows day 1; only cells in this
                            // range can match todayDate.
                            cellIndex - startOffset <= daysInMonth -> {
                                dateToDisplay  = cellIndex - startOffset
                                isCurrentMonth = true; isToday = (dateToDisplay == todayDate)
                            }
                            else -> {
                                // Trailing cells restart at 1. With offset 3 and a 31-day month,
                                // cell 35 shows 1 of the next month.
                                dateToDisplay  = cellIndex - startOffset - daysInMonth
                                isCurrentMonth = false; isToday = false
                            }
                        }

                        // Only positive dates are drawn; any other cell keeps its previous image.
                        if (dateToDisplay > 0) {
                            val textColor = if (isCurrentMonth) dayColor else dimmedColor
                            // Today's badge uses todayColor for both fill and text, with a visible
                            // stroke in todayBgColor.
                            val dayBitmap = if (isToday) {
                                createBadgeBitmap(
                                    context = context, text = formatNumber(dateToDisplay.toString()),
                                    bgColor = todayColor, textSizePx = scaledDaySize,
                                    typeface = typeface, sizeInPx = badgeSizePx,
                                    showStroke = true, textColor = todayColor, strokeColor = todayBgColor
                                )
                            } else {
                                // All other days get white text on a fill of dayColor or
                                // dimmedColor, with the stroke turned off.
                                createBadgeBitmap(
                                    context = context, text = formatNumber(dateToDisplay.toString()),
                                    bgColor = textColor, textSizePx = scaledDaySize,
                                    typeface = typeface, sizeInPx = badgeSizePx,
                                    showStroke = false, textColor = Color.WHITE, strokeColor = 0x20FFFFFF
                                )
                            }
                            views.setImageViewBitmap(viewId, dayBitmap)
                        }
                    }
                }

                // The click action is bound to android.R.id.background rather than a
                // widget-specific id.
                WidgetRenderer.setClickAction(context, views, android.R.id.background, style)
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // Any failure is logged with its exception and skips updateAppWidget, so that
                // widget keeps its previous contents.
                WidgetHelpers.logErrorWithException("❌ Error: ", e.message, "MonthCal", e)
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redraws after a resize so the column, row and badge sizes are recomputed from the new
        // bounds.
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        if (WidgetUtils.isBackgroundServiceEnabled(context)) WidgetHelper.scheduleAllUpdates(context) else WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class hands ACTION_APPWIDGET_UPDATE to onUpdate, so that action is drawn both
        // there and via the redraw-all call below. ACTION_DATE_CHANGED is handled only here.
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_DATE_CHANGED -> updateMonthCalendarWidgets(context)
        }
    }

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        // Records this provider as the type of every updated widget id
        var index = 0
        // The loop advances only through the index returned by the helper, so it ends once that
        // value reaches the array size. A new editor is fetched on each pass.
        while (index < appWidgetIds.size) {
            index = WidgetHelpers.putIndexedStringAndAdvance(
                "type_", appWidgetIds[index],
                context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit(),
                "MonthCalendarWidgetProvider", index, 1
            )
        }
        // Drawing happens only after every id's type has been recorded.
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }
}
