/*
 * Renders a home-screen widget that shows the device model, battery level, used and total storage
 * of the data partition, and used and total memory. Each item has a label, a value and a progress
 * bar. Every lifecycle callback ends in drawWidget. It reads style-scoped settings from
 * HomeWidgetPreferences, gathers live figures, draws texts and bars as bitmaps through
 * WidgetBitmaps, and pushes one RemoteViews to AppWidgetManager. The style name stored under
 * sysInfo_widgetStyle decides which key set buildPrefKey forms, so changing it swaps every colour,
 * size, font and icon at once. BatteryMonitorService is started on enable and on each update, and
 * stopped on disable.
 */
package com.bravovel.widget

import styling.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.widget.RemoteViews
import format.NumberFormatter
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import app.widget.render.WidgetRenderer
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper

class SystemInfoWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Redraws every placed system-info widget. */
        fun updateSystemInfoWidgets(context: Context) = WidgetRenderer.updateSystemInfoWidgets(context)

        /**
         * Forms the key for one style setting; for example key "font" with style "si1" gives
         * "sysInfo_font_si1". drawWidget finds a value only if it is stored under exactly this
         * pattern.
         */
        fun buildPrefKey(style: String, key: String) = "sysInfo_${key}_$style"
    }

    /**
     * The system calls this when the first widget of this provider is placed. It schedules the
     * periodic updates and starts the battery monitor whatever isBackgroundServiceEnabled returns.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
            startBatteryService(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
            startBatteryService(ctx)
        }
    }

    /**
     * The system calls this when the last widget of this provider is removed, so the battery
     * monitor started in onEnabled and onUpdate is stopped here.
     */
    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
        ctx.stopService(Intent(ctx, BatteryMonitorService::class.java))
    }


    /**
     * Each id is recorded as "type_<id>" with this provider's class name before drawing, with one
     * editor created and applied per id. The battery service start is repeated on every update,
     * not only on enable.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val prefs = ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
        ids.forEach { id ->
            prefs.edit().putString("type_$id", "SystemInfoWidgetProvider").apply()
        }
        ids.forEach { id -> drawWidget(id, mgr, ctx) }
        startBatteryService(ctx)
    }

    /**
     * The new options bundle is not read; the widget is simply redrawn with the same layout.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, i: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, i, opts)
        drawWidget(i, mgr, ctx)
    }


    private fun startBatteryService(ctx: Context) {
        try {
            // From Android 8 on, a background app may start only a foreground service. A start the
            // system still refuses is caught, so that drawing completes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(Intent(ctx, BatteryMonitorService::class.java))
            else ctx.startService(Intent(ctx, BatteryMonitorService::class.java))
        } catch (e: Exception) {
            // Only the message is logged and the caller carries on drawing.
            WidgetHelpers.logError( "Service error: ", e.message, "SysInfo")
        }
    }



    /**
     * Builds the whole widget in one pass: settings, live data, derived ratios and texts, then
     * views. An exception at any step skips updateAppWidget, so the widget keeps its previous
     * content.
     */
    private fun drawWidget(i: Int, manager: AppWidgetManager, context: Context) {
        try {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // Defaults to si1; this name picks the key set that every read below uses.
            val style = prefs.getString("sysInfo_widgetStyle", "si1") ?: "si1"

            val views = RemoteViews(context.packageName, R.layout.widget_system_info)
            WidgetStyler.applyStyle(context, views)

            // إعدادات محفوظة
            val fontFamily    = prefs.getString(buildPrefKey(style, "font"), "example19") ?: "example19"
            val formatType    = prefs.getString(buildPrefKey(style, "numberFormat"), "arabic") ?: "arabic"
            // Numeric settings come from prefs.all rather than a typed getter, so the stored value
            // arrives untyped and asFloatFallback turns it into a Float, with 22f passed
            // alongside.
            val imageCorner = WidgetBitmaps.asFloatFallback(prefs.all[buildPrefKey(style, "cornerRadius")], 22f)
            val showGradient  = prefs.getBoolean(buildPrefKey(style, "showGradient"), true)
            // Each colour setting is a string read with a null default and handed to
            // parseHexOrKeep2 together with a built-in colour.
            val bgColor       = WidgetBitmaps.parseHexOrKeep2(0xFF0D0D1A.toInt(), prefs.getString(buildPrefKey(style, "bgColor"), null))
            val bgAlpha       = WidgetBitmaps.asFloatFallback(prefs.all[buildPrefKey(style, "bgAlpha")], 0f)
            val gradEndColor  = WidgetBitmaps.parseHexOrKeep2(0xFF1A1A3E.toInt(), prefs.getString(buildPrefKey(style, "gradEndColor"), null))
            val textColor     = WidgetBitmaps.parseHexOrKeep2(0xFFFFFFFF.toInt(), prefs.getString(buildPrefKey(style, "textColor"), null))
            val accentColor   = WidgetBitmaps.parseHexOrKeep2(0xFF4FC3F7.toInt(), prefs.getString(buildPrefKey(style, "accentColor"), null))
            val deviceColor   = WidgetBitmaps.parseHexOrKeep2(0xFFFFFFFF.toInt(), prefs.getString(buildPrefKey(style, "deviceColor"), null))
            val iconColor     = WidgetBitmaps.parseHexOrKeep2(0xFFFFFFFF.toInt(), prefs.getString(buildPrefKey(style, "iconColor"), null))
            val batteryColor  = WidgetBitmaps.parseHexOrKeep2(0xFF4CAF50.toInt(), prefs.getString(buildPrefKey(style, "batteryBarColor"), null))
            val storageColor  = WidgetBitmaps.parseHexOrKeep2(0xFFFFB300.toInt(), prefs.getString(buildPrefKey(style, "storageBarColor"), null))
            val memoryColor   = WidgetBitmaps.parseHexOrKeep2(0xFF4FC3F7.toInt(), prefs.getString(buildPrefKey(style, "memoryBarColor"), null))
            val deviceSize    = WidgetBitmaps.asFloatFallback(prefs.all[buildPrefKey(style, "deviceSize")], 12f)
            val labelSize     = WidgetBitmaps.asFloatFallback(prefs.all[buildPrefKey(style, "labelSize")], 13f)
            val valueSize     = WidgetBitmaps.asFloatFallback(prefs.all[buildPrefKey(style, "percentSize")], 13f)
            val barRadius     = WidgetBitmaps.asFloatFallback(prefs.all[buildPrefKey(style, "progressCorner")], 16f)

            // Icons are stored as drawable resource names; applyIconTint resolves them further
            // down.
            val deviceIcon    = prefs.getString(buildPrefKey(style, "deviceIcon"),  "ic_device")  ?: "ic_device"
            val batteryIcon   = prefs.getString(buildPrefKey(style, "batteryIcon"), "ic_battery") ?: "ic_battery"
            val storageIcon   = prefs.getString(buildPrefKey(style, "storageIcon"), "ic_storage") ?: "ic_storage"
            val memoryIcon    = prefs.getString(buildPrefKey(style, "memoryIcon"),  "ic_memory")  ?: "ic_memory"

            // The number format is applied only to the battery percentage; storage and memory
            // sizes go through formatGigabytes instead.
            val format   = NumberFormatter(formatType)
            val typeface = FontRegistry.getTypeface(context, fontFamily)

            // جمع البيانات
            val deviceName                        = WidgetBitmaps.getDeviceModelName()
            val (batteryPct, isCharging)          = WidgetBitmaps.getBatteryStatus(context)
            // Storage covers the partition holding the data directory. Used is total minus
            // available, e.g. 128 GB total with 40 GB available gives 88 GB used.
            val dataPath                          = Environment.getDataDirectory().path
            val stat                              = StatFs(dataPath)
            val storageUsed                       = stat.totalBytes - stat.availableBytes
            val storageTotal                      = stat.totalBytes
            val (memUsed, memTotal)               = WidgetBitmaps.getMemoryUsage(context)

            // Progress values are fractions. A battery level of 45 gives 0.45. Storage and memory
            // divide used by total and give 0 when the total is 0, so the bar is empty rather than
            // a non-finite value.
            val batteryProgress  = batteryPct.toFloat() / 100f
            val storageProgress  = if (storageTotal  > 0) storageUsed.toFloat()  / storageTotal  else 0f
            val memoryProgress   = if (memTotal      > 0) memUsed.toFloat()      / memTotal      else 0f

            // While charging, a suffix is appended after the percent sign.
            val batteryText  = if (isCharging) "${format("$batteryPct")}% جاري الشحن" else "${format("$batteryPct")}%"
            val storageText  = "${WidgetBitmaps.formatGigabytes(storageUsed)} / ${WidgetBitmaps.formatGigabytes(storageTotal)}"
            val memoryText   = "${WidgetBitmaps.formatGigabytes(memUsed)} / ${WidgetBitmaps.formatGigabytes(memTotal)}"

            // بناء الشاشة
            // Helper: imageCorner → nearest bg_rounded_N drawable
            val bgRes = when {
                // The corner radius is mapped to fixed drawables: up to 10 gives 4, up to 25 gives
                // 16, up to 45 gives 32, up to 75 gives 64, and anything larger also gives
                // bg_rounded_64. The default 22f picks bg_rounded_16.
                imageCorner <= 10f -> R.drawable.bg_rounded_4
                imageCorner <= 25f -> R.drawable.bg_rounded_16
                imageCorner <= 45f -> R.drawable.bg_rounded_32
                imageCorner <= 75f -> R.drawable.bg_rounded_64
                else               -> R.drawable.bg_rounded_64
            }

            // Round widget background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later the background view is clipped to its outline.
                views.setBoolean(R.id.bg_widget, "setClipToOutline", true)
            }

            // bgAlpha == 0 → fully transparent
            if (showGradient && bgAlpha > 0.01f) {
                views.setImageViewBitmap(R.id.bg_widget,
                    WidgetBitmaps.createGradientBitmap(bgAlpha, bgColor, gradEndColor))
            } else {
                // The drawable chosen above supplies the corner shape and the colour filter
                // supplies the colour. setImageAlpha expects 0–255, so bgAlpha 0.5 becomes 127
                // after truncation.
                views.setImageViewResource(R.id.bg_widget, bgRes)
                views.setInt(R.id.bg_widget, "setColorFilter", bgColor)
                views.setInt(R.id.bg_widget, "setImageAlpha", (bgAlpha * 255).toInt())
            }


            // Resolves an icon name to a drawable id at run time. getIdentifier returns 0 for an
            // unknown name; the view then keeps the layout's own image and gets no tint.
            fun applyIconTint(viewId: Int, iconName: String) {
                val resId = context.resources.getIdentifier(iconName, "drawable", context.packageName)
                if (resId != 0) {
                    views.setImageViewResource(viewId, resId)
                    views.setInt(viewId, "setColorFilter", iconColor)
                }
            }

            applyIconTint(R.id.iv_device, deviceIcon)
            applyIconTint(R.id.iv_battery, batteryIcon)
            applyIconTint(R.id.iv_storage, storageIcon)
            applyIconTint(R.id.iv_memory, memoryIcon)

            // Each text is rendered to a bitmap with the chosen typeface, since RemoteViews has no
            // call to set a custom Typeface on a TextView.
            views.setImageViewBitmap(R.id.tv_device,
                WidgetBitmaps.createAlignedTextBitmap(context, deviceName,   deviceColor, deviceSize, typeface, isCenter = true, Paint.Align.CENTER))

            views.setImageViewBitmap(R.id.tv_battery_label,
                WidgetBitmaps.createAlignedTextBitmap(context, "البطارية", textColor, labelSize, typeface, isCenter = false, Paint.Align.LEFT))
            // The value turns red at 20 percent or below; 20 is red and 21 uses accentColor.
            views.setImageViewBitmap(R.id.tv_battery_value,
                WidgetBitmaps.createAlignedTextBitmap(context, batteryText, if (batteryPct <= 20) 0xFFFF0000.toInt() else accentColor, valueSize, typeface, isCenter = true, Paint.Align.RIGHT))

            views.setImageViewBitmap(R.id.tv_storage_label,
                WidgetBitmaps.createAlignedTextBitmap(context, "التخزين", textColor, labelSize, typeface, isCenter = false, Paint.Align.LEFT))
            views.setImageViewBitmap(R.id.tv_storage_value,
                WidgetBitmaps.createAlignedTextBitmap(context, storageText, accentColor, valueSize, typeface, isCenter = true, Paint.Align.RIGHT))

            views.setImageViewBitmap(R.id.tv_memory_label,
                WidgetBitmaps.createAlignedTextBitmap(context, "الذاكرة", textColor, labelSize, typeface, isCenter = false, Paint.Align.LEFT))
            views.setImageViewBitmap(R.id.tv_memory_value,
                WidgetBitmaps.createAlignedTextBitmap(context, memoryText, accentColor, valueSize, typeface, isCenter = true, Paint.Align.RIGHT))

            // Each bar takes the fraction computed above, the shared barRadius and its own colour.
            views.setImageViewBitmap(R.id.bar_battery,
                WidgetBitmaps.createProgressBarBitmap(batteryProgress, barRadius, batteryColor))
            views.setImageViewBitmap(R.id.bar_storage,
                WidgetBitmaps.createProgressBarBitmap(storageProgress, barRadius, storageColor))
            views.setImageViewBitmap(R.id.bar_memory,
                WidgetBitmaps.createProgressBarBitmap(memoryProgress, barRadius, memoryColor))

            // updateAppWidget replaces the widget's views with this RemoteViews, so every part
            // must be set again on each draw.
            WidgetRenderer.setClickAction(context, views, android.R.id.background, style)
            manager.updateAppWidget(i, views)

        } catch (e: Exception) {
            // The error is logged under the SysInfo tag and swallowed, so in onUpdate the
            // remaining ids are still drawn.
            WidgetHelpers.logErrorWithException(  "❌ Error: ", e.message, "SysInfo", e)

        }
    }

}
