package app.widget.render

/** Drawing and settings helpers shared by the widget providers. */
object WidgetRenderer {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    /** A tap on [viewId] opens the app on the settings of [clickAction] (as [setClickAction]). */
    @JvmStatic fun bindClickAction(context: android.content.Context, views: android.widget.RemoteViews, viewId: Int, clickAction: String) =
        setClickAction(context, views, viewId, clickAction)

    /** Redraws every placed phone battery widget. */
    @JvmStatic fun updateBatteryPhoneWidgets(context: android.content.Context) =
        WidgetUpdaters.refreshPlaced(context, com.bravovel.widget.BatteryPhoneWidgetProvider())

    /** Redraws every placed date line widget. */
    @JvmStatic fun updateDateLineWidgets(context: android.content.Context) =
        WidgetUpdaters.refreshPlaced(context, com.bravovel.widget.DateLineWidgetProvider())

    /** Redraws every placed dual battery widget (WidgetTask kind 12, when a level or charging changed). */
    @JvmStatic fun updateBatteryDualWidgets(context: android.content.Context) =
        WidgetUpdaters.refreshPlaced(context, com.bravovel.widget.BatteryDualWidgetProvider())


    // ---- clock widgets ----

    /** Float settings (Double, Long bits, Int or String), else [default]. */
    @JvmStatic fun readAnalogFloat(value: Any?, default: Float): Float = ClockArt.float(value, default)
    @JvmStatic fun parseFloatValue(value: Any?, default: Float): Float = ClockArt.float(value, default)

    /** Colour settings ("#AARRGGBB", "AARRGGBB", "0x…", "#RRGGBB"), else [default]. */
    @JvmStatic fun parseHexColor(default: Int, hex: String?): Int = ClockArt.color(default, hex)
    @JvmStatic fun parseHexIntOrDefault(default: Int, hex: String?): Int = ClockArt.color(default, hex)

    /** Makes a tap on [viewId] open the app's settings for [style]. */
    @JvmStatic fun setClickAction(context: android.content.Context, views: android.widget.RemoteViews, viewId: Int, style: String) =
        ClockArt.setClickAction(context, views, viewId, style)

    /**
     * The analog clock's hands for [hour]:[minute]:[second] on a transparent [width] x [height]
     * bitmap: stroke widths and the centre radius are pixels of a 200 px dial (they scale with the
     * dial), lengths are fractions of the dial radius, and each hand casts a [shadowColor] shadow.
     */
    @JvmStatic fun createClockBitmap(
        width: Int, height: Int, hour: Float, minute: Float, second: Float,
        hourColor: Int, minuteColor: Int, secondColor: Int,
        hourStrokeWidth: Float, minStrokeWidth: Float, secStrokeWidth: Float,
        hourLengthRatio: Float, minLengthRatio: Float, secLengthRatio: Float,
        centerColor: Int, centerRadius: Float, showSecond: Boolean, showCenter: Boolean,
        shadowColor: Int, shadowRadius: Float
    ): android.graphics.Bitmap {
        val bmp = ClockArt.bitmap(width, height)
        val c = android.graphics.Canvas(bmp)
        val cx = bmp.width / 2f
        val cy = bmp.height / 2f
        val r = minOf(cx, cy)
        val scale = minOf(bmp.width, bmp.height) / 200f
        fun hand(angleDeg: Float, lengthRatio: Float, strokeWidth: Float, color: Int) {
            val a = Math.toRadians(angleDeg - 90.0)
            val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                this.strokeWidth = strokeWidth * scale
                strokeCap = android.graphics.Paint.Cap.ROUND
                if (shadowRadius > 0f) setShadowLayer(shadowRadius * scale, scale, scale, shadowColor)
            }
            c.drawLine(cx, cy, cx + (r * lengthRatio * Math.cos(a)).toFloat(), cy + (r * lengthRatio * Math.sin(a)).toFloat(), p)
        }
        hand(((hour % 12f) + minute / 60f) * 30f, hourLengthRatio, hourStrokeWidth, hourColor)
        hand((minute + second / 60f) * 6f, minLengthRatio, minStrokeWidth, minuteColor)
        if (showSecond) hand(second * 6f, secLengthRatio, secStrokeWidth, secondColor)
        if (showCenter) c.drawCircle(cx, cy, centerRadius * scale, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = centerColor })
        return bmp
    }

    /** Redraws every placed analog clock. */
    @JvmStatic fun updateAnalogClockWidgets(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.AnalogClockWidgetProvider::class.java) { id, m ->
            com.bravovel.widget.AnalogClockWidgetProvider.updateAnalogClock(id, m, context)
        }

    /** Redraws every placed classic glass widget. */
    @JvmStatic fun updateKWidgets(context: android.content.Context) =
        eachWidget(context, GlassClassicWidget::class.java) { id, m -> GlassClassicWidget.updateWidget(id, m, context) }

    /** [text] at [size] sp with a soft [shadowColor] shadow of [shadowRadius] pixels. */
    @JvmStatic fun createShadowTextBitmap(
        context: android.content.Context, text: String, color: Int, size: Float, typeface: android.graphics.Typeface?,
        shadowColor: Int, shadowRadius: Float
    ): android.graphics.Bitmap = ClockArt.text(text, ClockArt.sp(context, size), color, typeface, shadowColor = shadowColor, shadowRadius = shadowRadius)

    /** [text] at [size] sp with letters spaced a little apart. */
    @JvmStatic fun createSpacedTextBitmap(size: Float, color: Int, context: android.content.Context, typeface: android.graphics.Typeface?, text: String): android.graphics.Bitmap =
        ClockArt.text(text, ClockArt.sp(context, size), color, typeface, letterSpacing = 0.1f)

    // ---- calendar and date widgets ----

    /** Makes a tap on the root view [viewId] the shared click action of [style] (same as [setClickAction]). */
    @JvmStatic
    fun setupRootView(context: android.content.Context, views: android.widget.RemoteViews, viewId: Int, style: String) =
        setClickAction(context, views, viewId, style)

    // ---- prayer-time widgets ----
    /** Links [viewId] to the settings of [style]: a tap on it is the shared click action for that style. */
    @JvmStatic
    fun applyBackground(context: android.content.Context, views: android.widget.RemoteViews, viewId: Int, style: String) =
        setClickAction(context, views, viewId, style)


    // ---- weather, device and app widgets ----

    /** Hex colour ("AARRGGBB") or [def] when missing or not hex. */
    fun parseHexValue(def: Int, hex: String?): Int = app.calendar.WidgetUtils.parseHexOrDefault(def, hex)

    /** A saved number of any stored type as Float, else [def]. */
    fun readFloat(value: Any?, def: Float): Float = app.calendar.WidgetUtils.toFloat(value, def)

    /** Redraws every placed WeatherWidget. */
    fun updateAppWidgets(context: android.content.Context) =
        WeatherWidgetRenderer.forEachWidget(context, WeatherWidget::class.java) { id, m -> WeatherWidget.renderWidget(id, m, context) }

    /**
     * The WeatherWidget picture: a rounded background, city, current temperature, icon and
     * description, then one column per forecast slot (code, temperature).
     */
    fun drawWeatherWidget(
        context: android.content.Context, width: Int, height: Int, typeface: android.graphics.Typeface?,
        city: String, temp: Float, code: Int, celsius: Boolean, forecast: List<Pair<Int, Float>>,
        bgColor: Int, bgAlpha: Float, textColor: Int, subTextColor: Int, accentColor: Int, cornerRadius: Float
    ): android.graphics.Bitmap {
        val w = maxOf(1, width); val h = maxOf(1, height)
        val bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val density = context.resources.displayMetrics.density
        // Alpha is saved either as a fraction (0..1) or on the 0..255 scale.
        val alpha = (if (bgAlpha <= 1f) bgAlpha * 255 else bgAlpha).toInt().coerceIn(0, 255)
        val bg = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.argb(alpha, android.graphics.Color.red(bgColor), android.graphics.Color.green(bgColor), android.graphics.Color.blue(bgColor))
        }
        val r = (cornerRadius * density).coerceIn(0f, minOf(w, h) / 2f)
        canvas.drawRoundRect(android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, bg)
        fun paint(size: Float, color: Int, align: android.graphics.Paint.Align, bold: Boolean = false) =
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size; this.color = color; textAlign = align; isFakeBoldText = bold
                this.typeface = typeface ?: android.graphics.Typeface.DEFAULT
            }
        val pad = h * 0.08f
        val topH = if (forecast.isEmpty()) h.toFloat() else h * 0.55f
        val unit = if (celsius) "°C" else "°F"
        canvas.drawText(city, w - pad, pad + topH * 0.2f, paint(topH * 0.2f, subTextColor, android.graphics.Paint.Align.RIGHT))
        canvas.drawText("${temp.toInt()}$unit", w - pad, topH - pad, paint(topH * 0.45f, textColor, android.graphics.Paint.Align.RIGHT, true))
        val iconSize = topH - 2 * pad
        WeatherWidgetRenderer.drawIcon(context, canvas, WeatherWidgetRenderer.weatherIconName(code), pad, pad, iconSize)
        canvas.drawText(WeatherWidgetRenderer.weatherDescriptionArabic(code), pad + iconSize + pad, topH / 2f + topH * 0.08f, paint(topH * 0.18f, accentColor, android.graphics.Paint.Align.LEFT))
        if (forecast.isNotEmpty()) {
            val colW = (w - 2 * pad) / forecast.size
            val rowTop = topH
            val rowH = h - rowTop - pad / 2
            forecast.forEachIndexed { i, (fCode, fTemp) ->
                val cx = w - pad - colW * i - colW / 2f
                val size = minOf(colW * 0.5f, rowH * 0.5f)
                WeatherWidgetRenderer.drawIcon(context, canvas, WeatherWidgetRenderer.weatherIconName(fCode), cx - size / 2, rowTop, size)
                canvas.drawText("${fTemp.toInt()}°", cx, rowTop + size + rowH * 0.35f, paint(rowH * 0.3f, if (i == 0) accentColor else subTextColor, android.graphics.Paint.Align.CENTER))
            }
        }
        return bitmap
    }

    /** The drawable as a PNG in Base64 (no line breaks), for the Flutter app list. */
    fun drawableToBase64(drawable: android.graphics.drawable.Drawable): String {
        val bitmap = drawableToBitmap(drawable, maxOf(1, minOf(192, drawable.intrinsicWidth.takeIf { it > 0 } ?: 96)))
        val out = java.io.ByteArrayOutputStream()
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }

    private fun drawableToBitmap(drawable: android.graphics.drawable.Drawable, size: Int): android.graphics.Bitmap {
        val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        drawable.setBounds(0, 0, size, size)
        drawable.draw(canvas)
        return bitmap
    }

    /** The launcher icon of [pkg] drawn at [sizePx], or null when the package is not installed. */
    fun getAppIconBitmap(sizePx: Int, context: android.content.Context, pkg: String): android.graphics.Bitmap? = try {
        drawableToBitmap(context.packageManager.getApplicationIcon(pkg), maxOf(1, sizePx))
    } catch (_: Exception) { null }

    fun loadAppIcon(sizePx: Int, context: android.content.Context, pkg: String): android.graphics.Bitmap? = getAppIconBitmap(sizePx, context, pkg)

    /** A new bitmap of [src] clipped to a rounded square; [cornerFraction] 1 gives a circle. */
    fun createClippedBitmap(src: android.graphics.Bitmap, cornerFraction: Float): android.graphics.Bitmap {
        val out = android.graphics.Bitmap.createBitmap(src.width, src.height, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        val radius = minOf(src.width, src.height) / 2f * cornerFraction.coerceIn(0f, 1f)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        val rect = android.graphics.RectF(0f, 0f, src.width.toFloat(), src.height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(src, 0f, 0f, paint)
        return out
    }

    fun roundCorners(src: android.graphics.Bitmap, cornerFraction: Float): android.graphics.Bitmap = createClippedBitmap(src, cornerFraction)

    /** A filled circle in [color], standing in for a missing app icon. */
    fun createCircleIconBitmap(sizePx: Int, color: Int): android.graphics.Bitmap {
        val s = maxOf(1, sizePx)
        val bitmap = android.graphics.Bitmap.createBitmap(s, s, android.graphics.Bitmap.Config.ARGB_8888)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        android.graphics.Canvas(bitmap).drawCircle(s / 2f, s / 2f, s / 2f, paint)
        return bitmap
    }

    /** An empty app cell: a faint rounded square in [color] with a "+" in it. */
    fun placeholderIcon(sizePx: Int, color: Int): android.graphics.Bitmap {
        val s = maxOf(1, sizePx)
        val bitmap = android.graphics.Bitmap.createBitmap(s, s, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val fill = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            this.color = android.graphics.Color.argb(60, android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color))
        }
        canvas.drawRoundRect(android.graphics.RectF(0f, 0f, s.toFloat(), s.toFloat()), s * 0.27f, s * 0.27f, fill)
        val plus = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { this.color = color; strokeWidth = s * 0.08f; strokeCap = android.graphics.Paint.Cap.ROUND }
        canvas.drawLine(s * 0.3f, s / 2f, s * 0.7f, s / 2f, plus)
        canvas.drawLine(s / 2f, s * 0.3f, s / 2f, s * 0.7f, plus)
        return bitmap
    }

    private fun batteryIntent(context: android.content.Context): android.content.Intent? = try {
        context.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
    } catch (_: Exception) { null }

    /** Phone battery percent from the sticky ACTION_BATTERY_CHANGED, else BatteryManager; -1 when unknown. */
    fun getBatteryLevel(context: android.content.Context): Int {
        val intent = batteryIntent(context)
        val level = intent?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100) ?: 100
        if (level >= 0 && scale > 0) return (level * 100f / scale).toInt().coerceIn(0, 100)
        val bm = context.getSystemService(android.content.Context.BATTERY_SERVICE) as? android.os.BatteryManager
        val capacity = bm?.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        return if (capacity in 0..100) capacity else -1
    }

    /** Charging or full (plugged in), from the sticky ACTION_BATTERY_CHANGED. */
    fun isCharging(context: android.content.Context): Boolean {
        val status = batteryIntent(context)?.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) ?: -1
        return status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL
    }

    /** The second (watch) battery percent the app saves as "watch_battery_level"; -1 when unset. */
    fun getWatchBatterySetting(context: android.content.Context): Int {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", android.content.Context.MODE_PRIVATE)
        val value = app.calendar.WidgetUtils.toInt(-1, prefs.all["watch_battery_level"])
        return if (value in 0..100) value else -1
    }

    /** One battery panel: the device image, a level bar under it and the percent ("--" when unknown). */
    fun drawBatteryPanel(context: android.content.Context, level: Int, iconRes: Int, charging: Boolean, typeface: android.graphics.Typeface?, width: Int, height: Int): android.graphics.Bitmap {
        val w = maxOf(1, width); val h = maxOf(1, height)
        val bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val iconSize = minOf(w * 0.5f, h * 0.55f)
        val icon = try { context.getDrawable(iconRes) } catch (_: Exception) { null }
        icon?.setBounds(((w - iconSize) / 2).toInt(), (h * 0.05f).toInt(), ((w + iconSize) / 2).toInt(), (h * 0.05f + iconSize).toInt())
        icon?.draw(canvas)
        val barColor = when {
            charging -> android.graphics.Color.rgb(0x4C, 0xAF, 0x50)
            level in 0..20 -> android.graphics.Color.rgb(0xFF, 0x52, 0x52)
            else -> android.graphics.Color.WHITE
        }
        val barTop = h * 0.66f; val barH = h * 0.07f
        val left = w * 0.15f; val right = w * 0.85f
        val track = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.argb(70, 255, 255, 255) }
        canvas.drawRoundRect(android.graphics.RectF(left, barTop, right, barTop + barH), barH / 2, barH / 2, track)
        if (level > 0) {
            val fill = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = barColor }
            canvas.drawRoundRect(android.graphics.RectF(left, barTop, left + (right - left) * level / 100f, barTop + barH), barH / 2, barH / 2, fill)
        }
        val text = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE; textSize = h * 0.16f; textAlign = android.graphics.Paint.Align.CENTER
            this.typeface = typeface ?: android.graphics.Typeface.DEFAULT_BOLD
        }
        val label = (if (level >= 0) "$level%" else "--") + if (charging) " ⚡" else ""
        canvas.drawText(label, w / 2f, h * 0.95f, text)
        return bitmap
    }

    fun drawBatteryIcon(context: android.content.Context, level: Int, iconRes: Int, charging: Boolean, typeface: android.graphics.Typeface?, width: Int, height: Int): android.graphics.Bitmap =
        drawBatteryPanel(context, level, iconRes, charging, typeface, width, height)

    /** Redraws every placed BatteryDualWidgetProvider. */
    fun refreshDualWidgets(context: android.content.Context) =
        WeatherWidgetRenderer.forEachWidget(context, com.bravovel.widget.BatteryDualWidgetProvider::class.java) { id, m -> com.bravovel.widget.BatteryDualWidgetProvider.updateWidget(id, m, context) }

    /** Redraws every placed BatteryPhoneWidgetProvider. */
    fun refreshPhoneWidgets(context: android.content.Context) =
        WeatherWidgetRenderer.forEachWidget(context, com.bravovel.widget.BatteryPhoneWidgetProvider::class.java) { id, m -> com.bravovel.widget.BatteryPhoneWidgetProvider.updateWidget(id, m, context) }

    /** Redraws every placed SystemInfoWidgetProvider (its drawing is private, so through onUpdate). */
    fun updateSystemInfoWidgets(context: android.content.Context) {
        val manager = android.appwidget.AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(android.content.ComponentName(context, com.bravovel.widget.SystemInfoWidgetProvider::class.java))
        if (ids.isNotEmpty()) com.bravovel.widget.SystemInfoWidgetProvider().onUpdate(context, manager, ids)
    }

    // ---- football and text widgets ----

    // ---- parts no job reaches ----
}
