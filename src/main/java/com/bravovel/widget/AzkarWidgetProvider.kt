/*
 * Runs a home-screen widget that shows remembrance texts by mode (morning, evening, sleep) plus a
 * tasbih counter mode. Button taps come back as broadcasts to onReceive. onReceive changes the
 * per-widget preferences file "azkar_data_<id>", which holds the current mode, an index per mode
 * and the tasbih count, and then calls updateWidget to redraw. updateWidget reads style settings
 * from WidgetRenderer's preferences, using keys tied to the active style, and builds a fresh
 * RemoteViews with bitmaps for the text, icons and progress. It binds every click intent again on
 * each render.
 */
package com.bravovel.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import format.NumberFormatter
import app.widget.render.FontRegistry
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import app.calendar.WidgetUtils
import styling.WidgetStyler

/**
 * Widget provider whose rendering and click wiring live in the companion object, so broadcasts and
 * system callbacks share one updateWidget path.
 */
class AzkarWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle
    ) {
        // Called when the widget is resized; a redraw follows because updateWidget sizes its text
        // bitmap from the max width and height in these options.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The companion's azkarList is shared by the whole process, so loading from assets is
        // needed only while it is still empty.
        if (azkarList.isEmpty()) {
            WidgetRenderer.loadAzkarFromAssets(context)
        }
        // Records under "type_<id>" in the "widget_types" file that each id belongs to this
        // provider; apply() writes asynchronously and does not block the update.
        appWidgetIds.forEach { context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$it", "AzkarWidgetProvider").apply() }
        appWidgetIds.forEach { updateWidget(it, appWidgetManager, context) }
    }


    /**
     * Runs when the first instance of this widget is placed: it loads the text lists and schedules
     * periodic updates through WidgetHelper.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetRenderer.loadAzkarFromAssets(context)
        if (WidgetUtils.isBackgroundServiceEnabled(context)) WidgetHelper.scheduleAllUpdates(context)
        else WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class handles the standard widget broadcasts, such as update and options
        // changes, before the custom actions are handled below.
        super.onReceive(context, intent)
        // Only intents built by setClickAction carry "widgetId", so -1 means a broadcast that did
        // not come from a button.
        val widgetId = intent.getIntExtra("widgetId", -1)
        if (widgetId == -1) {
            // A system update with no widget id refreshes every instance through the renderer; any
            // other unknown broadcast is ignored.
            if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) WidgetRenderer.updateAzkarWidgets(context)
            return
        }

        val prefs = context.getSharedPreferences("azkar_data_$widgetId", Context.MODE_PRIVATE)
        val action = intent.action
        // A widget that has never chosen a mode behaves as "morning", the same default
        // updateWidget uses.
        val currentMode = prefs.getString("current_mode", "morning") ?: "morning"

        when (action) {
            "AZKAR_SELECT_MODE" -> {
                // Choosing a mode restarts that mode at index 0. For "tasbih" the key becomes
                // "tasbih_index", so the tasbih list also starts from its first item with a zero
                // count.
                val clickedMode = intent.getStringExtra("mode") ?: "morning"
                val editor = prefs.edit().apply {
                    putString("current_mode", clickedMode)
                    putInt("${clickedMode}_index", 0)
                    if (clickedMode == "tasbih") putInt("tasbih_count", 0)
                }
                // The editor here is the one returned by the apply block, so this single apply()
                // commits all the puts above together.
                editor.apply()
            }
            "AZKAR_PREV" -> {
                // In tasbih mode the left button acts as a reset, matching the swapped icon and
                // label that updateWidget shows for that slot.
                if (currentMode == "tasbih") {
                    prefs.edit().putInt("tasbih_count", 0).apply()
                } else {
                    val list = WidgetRenderer.getAzkarForPeriod(currentMode)
                    var index = prefs.getInt("${currentMode}_index", 0)
                    if (list.isNotEmpty()) {
                        // Steps back and wraps to the end: index 0 in a list of 10 gives (0 - 1 +
                        // 10) % 10 = 9.
                        prefs.edit().putInt("${currentMode}_index", (index - 1 + list.size) % list.size).apply()
                    }
                }
            }
            "AZKAR_NEXT" -> {
                if (currentMode == "tasbih") {
                    // The tasbih list depends on the active style, so it is loaded again here to
                    // know how many items to wrap over.
                    val currentStyle = WidgetRenderer.getWidgetPreferences(context).getString("azkar_widgetStyle", "az1") ?: "az1"
                    val tasbihList = WidgetRenderer.loadTasbihList(context, currentStyle)
                    var index = prefs.getInt("tasbih_index", 0)
                    prefs.edit().apply {
                        // Moves to the next tasbih item, wrapping at the end, and starts its count
                        // from zero: index 2 of 3 items gives 0.
                        putInt("tasbih_index", (index + 1) % tasbihList.size)
                        putInt("tasbih_count", 0)
                    }.apply()
                } else {
                    val list = WidgetRenderer.getAzkarForPeriod(currentMode)
                    var index = prefs.getInt("${currentMode}_index", 0)
                    // Steps forward and wraps: index 9 in a list of 10 gives 0. An empty list
                    // leaves the stored index unchanged.
                    if (list.isNotEmpty()) prefs.edit().putInt("${currentMode}_index", (index + 1) % list.size).apply()
                }
            }
            "AZKAR_COUNTER_CLICK" -> {
                // Counter taps change state only in tasbih mode; in other modes nothing is stored,
                // but the widget is still redrawn below.
                if (currentMode == "tasbih") {
                    val currentStyle = WidgetRenderer.getWidgetPreferences(context).getString("azkar_widgetStyle", "az1") ?: "az1"
                    val tasbihList = WidgetRenderer.loadTasbihList(context, currentStyle)
                    // Clamps the stored index into the current list, which can be shorter after a
                    // style change than when the index was saved.
                    val tasbihIndex = prefs.getInt("tasbih_index", 0).coerceIn(0, tasbihList.size - 1)
                    // The target is the pair's second value parsed as an integer; text that is not
                    // a number falls back to 33.
                    val target = tasbihList[tasbihIndex].second.toIntOrNull() ?: 33
                    var count = prefs.getInt("tasbih_count", 0)
                    // The count is incremented before the comparison, so with a target of 33 and
                    // 32 stored, this tap reaches the target.
                    count++
                    if (count >= target) {
                        // Vibrate once the target count is reached
                        try {
                            // API 31 and later get the vibrator through VibratorManager; older
                            // versions use the deprecated Vibrator service with a plain 200 ms
                            // duration.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                                vibratorManager.defaultVibrator.vibrate(VibrationEffect.createOneShot(200L, VibrationEffect.DEFAULT_AMPLITUDE))
                            } else {
                                @Suppress("DEPRECATION")
                                (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200L)
                            }
                        } catch (e: Exception) {
                        }
                        // Reaching the target moves on to the next item and sets the count back to
                        // zero, so the count is never stored at or above the target.
                        prefs.edit().apply {
                            putInt("tasbih_index", (tasbihIndex + 1) % tasbihList.size)
                            putInt("tasbih_count", 0)
                        }.apply()
                    } else {
                        // Below the target, only the new count is saved and the item stays the
                        // same.
                        prefs.edit().putInt("tasbih_count", count).apply()
                    }
                }
            }
            "AZKAR_RESET_COUNTER" -> prefs.edit().putInt("tasbih_count", 0).apply()
        }

        // Every path with a valid widget id ends here, including unknown actions, so the widget
        // always shows the state just written.
        updateWidget(widgetId, AppWidgetManager.getInstance(context), context)
    }

    companion object {
        /**
         * These lists live in the companion and are shared by all instances in the process;
         * azkarList being empty is the signal to load from assets.
         */
        var azkarList: List<Pair<String, String>> = emptyList()
        var tasbihList: List<Pair<String, String>> = emptyList()
        var modeList: List<Pair<String, String>> = emptyList()

        /**
         * Kept on the companion so other code can refresh every instance without holding a
         * provider instance.
         */
        fun updateAzkarWidgets(context: Context) = WidgetRenderer.updateAzkarWidgets(context)

        /**
         * Each entry pairs a text with its target repetition count, stored as a string and parsed
         * later with toIntOrNull.
         */
        val azkarItems: List<Pair<String, String>> = listOf(
            Pair("\u0633\u064f\u0640\u0628\u0652\u0640\u062d\u064e\u0640\u0627\u0646\u064e \u0627\u0644\u0640\u0644\u064e\u0651\u0640\u0647", "33"),
            Pair("\u0627\u0644\u0652\u0640\u062d\u064e\u0640\u0645\u0652\u0640\u062f\u064f \u0644\u0640\u0644\u064e\u0651\u0640\u0647", "33"),
            Pair("\u0627\u0644\u0640\u0644\u064e\u0651\u0640\u0647\u064f \u0623\u064e\u0643\u0652\u0640\u0628\u064e\u0640\u0631", "34"),
            Pair("\u0644\u064e\u0627 \u0625\u0644\u064e\u0640\u0647\u064e \u0625\u0644\u064e\u0651\u0627 \u0627\u0644\u0640\u0644\u064e\u0651\u0640\u0647", "100"),
            Pair("\u0623\u0633\u0652\u0640\u062a\u064e\u0640\u063a\u0652\u0640\u0641\u0650\u0640\u0631\u064f \u0627\u0644\u0640\u0644\u064e\u0651\u0640\u0647", "100"),
            Pair("\u0627\u0644\u0640\u0644\u064e\u0651\u0640\u0647\u064f\u0640\u0645\u064e\u0651 \u0635\u064e\u0640\u0644\u0650\u0651 \u0639\u064e\u0640\u0644\u064e\u0640\u0649 \u0645\u064f\u0640\u062d\u064e\u0640\u0645\u064e\u0651\u0640\u062f", "100")
        )

        /**
         * Default drawable names for each icon slot; a style can override any of them under the
         * key "azkar_icon_<slot>_<style>".
         */
        val iconMap = mapOf(
            "prev" to "prev", "next" to "next", "morning" to "morning",
            "evening" to "evening", "sleep" to "sleep", "tasbih" to "tasbih",
            "reset" to "reset"
        )

        /**
         * Builds the per-style preference key; for example, style "az1" and key "font" give
         * "azkar_font_az1".
         */
        fun buildPrefKey(style: String, key: String) = "azkar_${key}_$style"

        fun setButtonIcon(
            showIcons: Boolean, views: RemoteViews, currentMode: String, prefs: SharedPreferences,
            context: Context, iconColor: Int, style: String, viewId: Int, iconKey: String
        ) {
            // With icons turned off the view is collapsed and nothing is loaded.
            if (!showIcons) { views.setViewVisibility(viewId, View.GONE); return }
            views.setViewVisibility(viewId, View.VISIBLE)

            // In tasbih mode the "prev" slot shows the reset icon, because onReceive treats that
            // button as a reset there.
            val key = if (currentMode == "tasbih" && iconKey == "prev") "reset" else iconKey
            val prefKey = buildPrefKey(style, "icon_$key")
            // Uses the style's stored drawable name if there is one, otherwise the iconMap
            // default, otherwise an empty string.
            val currentIconName = prefs.getString(prefKey, iconMap[key] ?: "") ?: iconMap[key] ?: ""

            // With no name to look up, the view keeps whatever image it already has.
            if (currentIconName.isEmpty()) return
            // getIdentifier returns 0 when no drawable has that name, which skips decoding below.
            val resId = context.resources.getIdentifier(currentIconName, "drawable", context.packageName)

            val decoded = if (resId != 0) BitmapFactory.decodeResource(context.resources, resId) else null
            val bitmap = if (decoded != null) {
                // 20 dp converted to pixels for the screen; at density 2.75 this gives 55 px.
                val sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.resources.displayMetrics).toInt()
                val scaled = Bitmap.createScaledBitmap(decoded, sizePx, sizePx, true)
                // createScaledBitmap can return the same bitmap when the size already matches, so
                // the source is recycled only when a new bitmap was made.
                if (scaled != decoded) decoded.recycle()
                val result = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                // SRC_IN keeps the icon's alpha shape and paints its visible pixels in iconColor,
                // so any drawable is tinted to the style color.
                Canvas(result).drawBitmap(scaled, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN) })
                scaled.recycle()
                result
            } else null

            // If decoding gave no bitmap, the drawable is set by resource id instead, without the
            // tint; if no drawable exists, the view is left as it is.
            bitmap?.let { views.setImageViewBitmap(viewId, it) } ?: run { val fallbackId = context.resources.getIdentifier(currentIconName, "drawable", context.packageName); if (fallbackId != 0) views.setImageViewResource(viewId, fallbackId) }
        }

        /**
         * Binds a view to a broadcast back to this provider that carries the widget id and, for
         * mode buttons, the mode to select.
         */
        fun setClickAction(context: Context, views: RemoteViews, widgetId: Int, viewId: Int, action: String, mode: String? = null) {
            val intent = Intent(context, AzkarWidgetProvider::class.java).apply {
                this.action = action
                putExtra("widgetId", widgetId)
                if (mode != null) putExtra("mode", mode)
            }
            // The request code viewId * 100 + widgetId gives each button on each widget its own
            // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another button's extras.
            // FLAG_IMMUTABLE is required on recent Android versions.
            views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, viewId * 100 + widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }

        /**
         * Redraws one widget from the global style preferences and its own state file, then pushes
         * the whole RemoteViews to the manager.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            // The whole build is inside one try, so any failure is only logged and the widget
            // keeps its last layout.
            try {
                if (azkarList.isEmpty()) {
                    WidgetRenderer.loadAzkarFromAssets(context)
                }

                // Style settings come from WidgetRenderer's shared preferences; mode, index and
                // count come from this widget's own "azkar_data_<id>" file.
                val prefs = WidgetRenderer.getWidgetPreferences(context)
                val currentStyle = prefs.getString("azkar_widgetStyle", "az1") ?: "az1"
                val widgetPrefs = context.getSharedPreferences("azkar_data_$appWidgetId", Context.MODE_PRIVATE)
                val views = RemoteViews(context.packageName, R.layout.widget_azkar)
                // The shared styler runs first, and the calls below override the background, texts
                // and icons on top of it.
                WidgetStyler.applyStyle(context, views)

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val density = context.resources.displayMetrics.density
                val wDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250).takeIf { it > 0 } ?: 250
                // Text width is the max width minus 44 dp, with at least 150 px. With 250 dp at
                // density 2, this gives (250 - 44) * 2 = 412 px.
                val wPx = ((wDp - 44) * density).toInt().coerceAtLeast(150)
                val rawTargetH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150).takeIf { it > 0 } ?: 150
                val targetH = (rawTargetH * 0.75f) - 55f
                // Text height is three quarters of the max height minus 55 dp, with at least 60
                // px. With 150 dp at density 2: 150 * 0.75 - 55 = 57.5, times 2 gives 115 px.
                val hPx = (targetH * density).toInt().coerceAtLeast(60)

                val font = prefs.getString(buildPrefKey(currentStyle, "font"), "ayman3") ?: "ayman3"
                val numFmt = prefs.getString(buildPrefKey(currentStyle, "numberFormat"), "english") ?: "english"

                // The raw value is taken from prefs.all and given to readAzkarFloat with a
                // default, so no typed getter fixes how the value is stored.
                val rawGradStart = prefs.all[buildPrefKey(currentStyle, "bgAlpha")]
                val bgOpacity = WidgetRenderer.readAzkarFloat(rawGradStart, 0f)
                val rawCornerRadius = prefs.all[buildPrefKey(currentStyle, "cornerRadius")]
                val cornerRadius = WidgetRenderer.readAzkarFloat(rawCornerRadius, 22f)

                val showGradient = prefs.getBoolean(buildPrefKey(currentStyle, "showGradient"), true)

                // Solid base color
                val bgHex = prefs.getString(buildPrefKey(currentStyle, "bgColor"), null)
                // Each color is a hex string from the style, parsed with an ARGB int default when
                // it is missing or does not parse.
                val bgColor = WidgetRenderer.parseHexIntOrDefaultC(-15921894, bgHex)

                // gradEnd is used in createSquareGradientBitmap200 below
                val gradEnd = WidgetRenderer.parseHexIntOrDefaultC(-15066562, prefs.getString(buildPrefKey(currentStyle, "gradEndColor"), null))

                val textColor = WidgetRenderer.parseHexIntOrDefaultC(-1, prefs.getString(buildPrefKey(currentStyle, "textColor"), null))
                val counterColor = WidgetRenderer.parseHexIntOrDefaultC(-853508, prefs.getString(buildPrefKey(currentStyle, "accentColor"), null))
                val progressColor = WidgetRenderer.parseHexIntOrDefaultC(-11751600, prefs.getString(buildPrefKey(currentStyle, "progressColor"), null))

                val iconColorHex = prefs.getString(buildPrefKey(currentStyle, "iconColor"), null)
                val iconColor = WidgetRenderer.parseHexIntOrDefaultC(-1, iconColorHex)

                val categorySize = WidgetRenderer.readAzkarFloat(prefs.all[buildPrefKey(currentStyle, "categorySize")], 14f)
                val counterSize = WidgetRenderer.readAzkarFloat(prefs.all[buildPrefKey(currentStyle, "counterSize")], 24f)
                val btnLabelSize = WidgetRenderer.readAzkarFloat(prefs.all[buildPrefKey(currentStyle, "btnLabelSize")], 9f)
                val showIcons = prefs.getBoolean(buildPrefKey(currentStyle, "showBtnIcons"), true)

                val mode = widgetPrefs.getString("current_mode", "morning") ?: "morning"

                val formatter = NumberFormatter(numFmt)
                val typeface = FontRegistry.getTypeface(context, font)

                // Picks a background shape by corner radius; the default of 22 falls in the 10 to
                // 25 bucket and selects square_azkar2.
                val cornerRadiusIconRes = when {
                    cornerRadius <= 10f -> R.drawable.square_azkar1
                    cornerRadius <= 25f -> R.drawable.square_azkar2
                    cornerRadius <= 45f -> R.drawable.square_azkar3
                    cornerRadius <= 75f -> R.drawable.square_azkar4
                    else -> R.drawable.square_azkar5
                }
                // Apply corner radius using clipToOutline
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Clipping the background to its outline is supported from API 31 only; older
                    // versions rely on the rounded drawable alone.
                    views.setBoolean(R.id.azkar_background_view, "setClipToOutline", true)
                }
                views.setImageViewResource(R.id.azkar_background_view, cornerRadiusIconRes)
                // Solid base color
                views.setInt(R.id.azkar_background_view, "setColorFilter", bgColor)
                // Opacity is stored from 0 to 1 and scaled to an alpha from 0 to 255; 0.5 gives
                // 127.
                views.setInt(R.id.azkar_background_view, "setImageAlpha", (bgOpacity * 255).toInt())

                // Gradient overlay (only if showGradient is enabled)
                if (showGradient && bgOpacity > 0.01f) {
                    // The gradient bitmap is set on the same view, replacing the corner-shape
                    // drawable as its image. Near-zero opacity skips building it.
                    views.setImageViewBitmap(R.id.azkar_background_view, WidgetRenderer.createSquareGradientBitmap200(bgOpacity, bgColor, gradEnd))
                }
                if (mode == "tasbih") {
                    val tasbihList = WidgetRenderer.loadTasbihList(context, currentStyle)

                    // Clamps a stale index into the tasbih list, for example after a style switch
                    // loads a shorter list.
                    var index = widgetPrefs.getInt("tasbih_index", 0).coerceIn(0, tasbihList.size - 1)
                    val currentItem = tasbihList[index]
                    val target = currentItem.second.toIntOrNull() ?: 33
                    val count = widgetPrefs.getInt("tasbih_count", 0)

                    // The position is shown as 1-based text through the chosen number format, for
                    // example "2/6" for index 1 of 6.
                    val indexText = formatter((index + 1).toString())
                    val totalText = formatter(tasbihList.size.toString())
                    views.setTextViewText(R.id.category_text_view, "\u0627\u0644\u0645\u0640\u0633\u0640\u0640\u0640\u0628\u0640\u062d\u0640\u0640\u0640\u0629 ($indexText/$totalText)")
                    views.setTextColor(R.id.category_text_view, counterColor)
                    views.setFloat(R.id.category_text_view, "setTextSize", categorySize)

                    val itemText = (currentItem.first)
                    val itemBmp = WidgetRenderer.createWrappedTextBitmap(context, itemText, textColor, typeface, wPx, hPx)
                    views.setImageViewBitmap(R.id.azkar_content_image_view, itemBmp)

                    views.setViewVisibility(R.id.counter_touch_area, View.VISIBLE)
                    views.setViewVisibility(R.id.progress_bar_image, View.VISIBLE)

                    views.setTextViewText(R.id.counter_text_view, formatter(count.toString()))
                    views.setTextColor(R.id.counter_text_view, counterColor)
                    views.setFloat(R.id.counter_text_view, "setTextSize", counterSize)

                    views.setTextViewText(R.id.target_text_view, "/${formatter(target.toString())}")
                    views.setTextColor(R.id.target_text_view, textColor)
                    views.setFloat(R.id.target_text_view, "setTextSize", counterSize * 0.75f)

                    // The fill is count divided by target; 11 of 33 gives about 0.33, or about 133
                    // of the 400 px track.
                    val progressFraction = count.toFloat() / target.toFloat()
                    val w = 400
                    val h = 4
                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    val r = h / 2f

                    val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    trackPaint.color = Color.argb(40, 255, 255, 255)
                    canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), r, r, trackPaint)

                    if (progressFraction > 0f) {
                        val progWidth = w.toFloat() * progressFraction
                        // A nonzero fill is drawn at least 2r = 4 px wide, so its rounded ends
                        // still render as a dot.
                        val finalProgWidth = if (progWidth < r * 2) r * 2 else progWidth
                        val progPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        progPaint.color = progressColor
                        canvas.drawRoundRect(0f, 0f, finalProgWidth, h.toFloat(), r, r, progPaint)
                    }
                    views.setImageViewBitmap(R.id.progress_bar_image, bmp)
                } else {
                    val list = WidgetRenderer.getAzkarForPeriod(mode)
                    // coerceAtLeast(0) keeps the range valid for an empty list; 0..-1 would make
                    // coerceIn throw.
                    var index = widgetPrefs.getInt("${mode}_index", 0).coerceIn(0, (list.size - 1).coerceAtLeast(0))
                    // An empty list shows a placeholder item with target "1" instead of indexing
                    // into nothing.
                    val item = if (list.isNotEmpty()) list[index] else Pair("لا توجد أذكار", "1")
                    val target = item.second.toIntOrNull() ?: 1

                    // Each known mode gets its heading with a 1-based position; any other mode
                    // value gets a blank heading.
                    val categoryText = when (mode) {
                        "morning" -> "\u0623\u0630\u0643\u0640\u0640\u0640\u0627\u0631 \u0627\u0644\u0640\u0635\u0640\u0628\u0640\u0640\u0640\u0627\u062d (${formatter((index + 1).toString())}/${formatter(list.size.toString())})"
                        "evening" -> "\u0623\u0630\u0643\u0640\u0640\u0640\u0627\u0631 \u0627\u0644\u0640\u0645\u0640\u0633\u0640\u0640\u0640\u0627\u0621 (${formatter((index + 1).toString())}/${formatter(list.size.toString())})"
                        "sleep" -> "\u0623\u0630\u0643\u0640\u0640\u0640\u0627\u0631 \u0627\u0644\u0640\u0646\u0640\u0640\u0640\u0648\u0645 (${formatter((index + 1).toString())}/${formatter(list.size.toString())})"
                        else -> ""
                    }
                    views.setTextViewText(R.id.category_text_view, categoryText)
                    views.setTextColor(R.id.category_text_view, counterColor)
                    views.setFloat(R.id.category_text_view, "setTextSize", categorySize)

                    val itemText = (item.first)
                    val itemBmp = WidgetRenderer.createWrappedTextBitmap(context, itemText, textColor, typeface, wPx, hPx)
                    views.setImageViewBitmap(R.id.azkar_content_image_view, itemBmp)

                    views.setViewVisibility(R.id.counter_touch_area, View.VISIBLE)
                    views.setViewVisibility(R.id.progress_bar_image, View.GONE)

                    // Outside tasbih mode the counter shows how many repetitions the current text
                    // needs, at half the size, and the target text is cleared.
                    views.setTextViewText(R.id.counter_text_view, formatter(target.toString()))
                    views.setTextColor(R.id.counter_text_view, counterColor)
                    views.setFloat(R.id.counter_text_view, "setTextSize", counterSize * 0.5f)
                    views.setTextViewText(R.id.target_text_view, "")
                }

                // Only the button for the current mode gets the active background; the other three
                // get the default one.
                views.setInt(R.id.button_morning, "setBackgroundResource", if (mode == "morning") R.drawable.bg_button_active else R.drawable.bg_button_default)
                views.setInt(R.id.button_evening, "setBackgroundResource", if (mode == "evening") R.drawable.bg_button_active else R.drawable.bg_button_default)
                views.setInt(R.id.button_sleep, "setBackgroundResource", if (mode == "sleep") R.drawable.bg_button_active else R.drawable.bg_button_default)
                views.setInt(R.id.button_tasbih, "setBackgroundResource", if (mode == "tasbih") R.drawable.bg_button_active else R.drawable.bg_button_default)

                // The first slot shows "reset" in tasbih mode and "prev" otherwise, as decided
                // inside setButtonIcon.
                setButtonIcon(showIcons, views, mode, prefs, context, iconColor, currentStyle, R.id.icon_prev, "prev")
                setButtonIcon(showIcons, views, mode, prefs, context, iconColor, currentStyle, R.id.icon_morning, "morning")
                setButtonIcon(showIcons, views, mode, prefs, context, iconColor, currentStyle, R.id.icon_evening, "evening")
                setButtonIcon(showIcons, views, mode, prefs, context, iconColor, currentStyle, R.id.icon_sleep, "sleep")
                setButtonIcon(showIcons, views, mode, prefs, context, iconColor, currentStyle, R.id.icon_tasbih, "tasbih")
                setButtonIcon(showIcons, views, mode, prefs, context, iconColor, currentStyle, R.id.icon_next, "next")

                // Both labels depend on the mode, so the left button's label matches its reset
                // behaviour in tasbih mode.
                val prevLabel = if (mode == "tasbih") "تصفير" else "السابق"
                val nextLabel = if (mode == "tasbih") "التـالي" else "التالي"
                // A true flag renders the label as a bitmap at btnLabelSize with the style's font
                // and text color; a false flag hides that label view.
                mapOf(
                    R.id.btn_text_prev to Pair(prevLabel, false),
                    R.id.btn_text_morning to Pair("الصباح", false),
                    R.id.btn_text_evening to Pair("المساء", false),
                    R.id.btn_text_sleep to Pair("النوم", false),
                    R.id.btn_text_tasbih to Pair("مسبحة", false),
                    R.id.btn_text_next to Pair(nextLabel, false)
                ).forEach { (viewId, pair) ->
                    if (pair.second) {
                        views.setViewVisibility(viewId, View.VISIBLE)
                        val bmp = WidgetRenderer.createListBitmap(btnLabelSize, textColor, context, typeface, pair.first)
                        views.setImageViewBitmap(viewId, bmp)
                    } else {
                        views.setViewVisibility(viewId, View.GONE)
                    }
                }

                // The RemoteViews is rebuilt from scratch on each render, so every click binding
                // must be set again here or the buttons would stop working.
                setClickAction(context, views, appWidgetId, R.id.button_prev, "AZKAR_PREV")
                setClickAction(context, views, appWidgetId, R.id.button_next, "AZKAR_NEXT")

                setClickAction(context, views, appWidgetId, R.id.button_morning, "AZKAR_SELECT_MODE", "morning")
                setClickAction(context, views, appWidgetId, R.id.button_evening, "AZKAR_SELECT_MODE", "evening")
                setClickAction(context, views, appWidgetId, R.id.button_sleep, "AZKAR_SELECT_MODE", "sleep")
                setClickAction(context, views, appWidgetId, R.id.button_tasbih, "AZKAR_SELECT_MODE", "tasbih")

                // A tap on the counter container counts; a tap on the touch area sends a reset. In
                // non-tasbih modes, onReceive only redraws for a count tap.
                setClickAction(context, views, appWidgetId, R.id.counter_container, "AZKAR_COUNTER_CLICK")
                setClickAction(context, views, appWidgetId, R.id.counter_touch_area, "AZKAR_RESET_COUNTER")

                // Replaces the widget's whole remote layout with the views built above.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // Errors are logged under the "Azkar" tag with their stack trace, and no error
                // view is shown.
                Log.e("Azkar", "❌ Error: ${e.message}", e)
            }
        }
    }
}
