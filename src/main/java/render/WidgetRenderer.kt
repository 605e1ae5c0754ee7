package render

/** Drawing and settings helpers shared by the widget providers. */
object WidgetRenderer {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    // ---- clock widgets ----

    /** Float settings of the clock providers: Double, Long bits, Int or String, else [default]. */
    @JvmStatic fun readClockShadowFloat(value: Any?, default: Float): Float = app.widget.render.ClockArt.float(value, default)
    @JvmStatic fun parseDayClockFloat(value: Any?, default: Float): Float = app.widget.render.ClockArt.float(value, default)
    @JvmStatic fun parseDayTimeFloat(value: Any?, default: Float): Float = app.widget.render.ClockArt.float(value, default)

    /** Colour settings ("#AARRGGBB", "AARRGGBB", "0x…", "#RRGGBB"); else [default]. */
    @JvmStatic fun parseHexIntOrDefaultE(default: Int, hex: String?): Int = app.widget.render.ClockArt.color(default, hex)
    @JvmStatic fun parseColor(default: Int, hex: String?): Int = app.widget.render.ClockArt.color(default, hex)
    @JvmStatic fun parseHexColor2(default: Int, hex: String?): Int = app.widget.render.ClockArt.color(default, hex)
    @JvmStatic fun parseHexFallback(default: Int, hex: String?): Int = app.widget.render.ClockArt.color(default, hex)

    /** Western digits to Arabic-Indic digits. */
    @JvmStatic fun toArabicDigits(s: String): String = app.widget.render.ClockArt.arabicDigits(s)

    /** Makes a tap on [viewId] open the app's settings for [style]. */
    @JvmStatic fun setClickAction(context: android.content.Context, views: android.widget.RemoteViews, viewId: Int, style: String) =
        app.widget.render.ClockArt.setClickAction(context, views, viewId, style)

    /** [text] at [size] sp in [color] and [typeface] (digital clocks). */
    @JvmStatic fun createDigitalTextBitmap(size: Float, color: Int, context: android.content.Context, typeface: android.graphics.Typeface?, text: String): android.graphics.Bitmap =
        app.widget.render.ClockArt.text(text, app.widget.render.ClockArt.sp(context, size), color, typeface)

    @JvmStatic fun createClockTextBitmap(size: Float, color: Int, context: android.content.Context, typeface: android.graphics.Typeface?, text: String): android.graphics.Bitmap =
        createDigitalTextBitmap(size, color, context, typeface, text)

    /** [text] at [sizeSp] sp, bold when [bold], narrowed to [maxWidth] pixels when that is above 0. */
    @JvmStatic fun createTextBitmap(context: android.content.Context, text: String, color: Int, sizeSp: Float, typeface: android.graphics.Typeface?, bold: Boolean, maxWidth: Int): android.graphics.Bitmap =
        app.widget.render.ClockArt.text(text, app.widget.render.ClockArt.sp(context, sizeSp), color, typeface, bold, maxWidthPx = maxWidth)

    @JvmStatic fun createScaledTextBitmap(context: android.content.Context, text: String, color: Int, sizeSp: Float, typeface: android.graphics.Typeface?, bold: Boolean): android.graphics.Bitmap =
        createTextBitmap(context, text, color, sizeSp, typeface, bold, 0)

    /** A 100 x 100 diagonal blend from [start] to [end] at [alpha] 0..1 (the ImageView stretches it). */
    @JvmStatic fun createSquareGradientBitmap100(alpha: Float, start: Int, end: Int): android.graphics.Bitmap =
        app.widget.render.ClockArt.card(100, 100, 0f, start, end, alpha)

    /** The drawable [resId] decoded near [reqWidth] x [reqHeight] pixels; null when it cannot be read. */
    @JvmStatic fun decodeSampledBitmap(context: android.content.Context, resId: Int, reqWidth: Int, reqHeight: Int): android.graphics.Bitmap? = try {
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeResource(context.resources, resId, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight) sample *= 2
        android.graphics.BitmapFactory.decodeResource(context.resources, resId, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample })
            ?: context.getDrawable(resId)?.let { d ->
                val w = if (d.intrinsicWidth > 0) d.intrinsicWidth else reqWidth
                val h = if (d.intrinsicHeight > 0) d.intrinsicHeight else reqHeight
                app.widget.render.ClockArt.bitmap(w, h).also { b -> d.setBounds(0, 0, b.width, b.height); d.draw(android.graphics.Canvas(b)) }
            }
    } catch (e: Exception) { null }

    /** A copy of [bitmap] with every visible pixel in [color], keeping the pixel alpha. */
    @JvmStatic fun tintBitmap(bitmap: android.graphics.Bitmap, color: Int): android.graphics.Bitmap {
        val out = app.widget.render.ClockArt.bitmap(bitmap.width, bitmap.height)
        val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            colorFilter = android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
        }
        android.graphics.Canvas(out).drawBitmap(bitmap, 0f, 0f, p)
        return out
    }

    /** "HH:mm" (12h: 1..12, no AM/PM) in Arabic-Indic digits when [numberFormat] is "arabic". */
    @JvmStatic fun formatTime(timeFormat: String, hour: Int, minute: Int, numberFormat: String): String {
        val h = if (timeFormat == "12h") (if (hour % 12 == 0) 12 else hour % 12) else hour
        return app.widget.render.ClockArt.digits(String.format(java.util.Locale.US, "%02d:%02d", h, minute), numberFormat)
    }

    /** [pattern] with yyyy, MMMM (Arabic month name), MM and dd filled from the Gregorian date. */
    @JvmStatic fun formatDate(year: Int, month: Int, day: Int, pattern: String, numberFormat: String): String =
        fillDate(pattern, year, month, day, app.calendar.DateFormatter.gregMonthNames, numberFormat)

    /** [pattern] with yyyy, MMMM (Arabic Hijri month name), MM and dd filled from the Hijri date. */
    @JvmStatic fun formatDateAlt(year: Int, month: Int, day: Int, pattern: String, numberFormat: String): String =
        fillDate(pattern, year, month, day, app.calendar.DateFormatter.hijriMonthNames, numberFormat)

    private fun fillDate(pattern: String, year: Int, month: Int, day: Int, names: List<String>, numberFormat: String): String {
        val text = pattern.replace("yyyy", year.toString()).replace("MMMM", names[(month - 1).coerceIn(0, 11)])
            .replace("MM", "%02d".format(java.util.Locale.US, month)).replace("dd", "%02d".format(java.util.Locale.US, day))
        return app.widget.render.ClockArt.digits(text, numberFormat)
    }

    /**
     * The shadow clock: a rounded card ([bgColor] darkening downwards by [gradientStrength] 0..1, or
     * the glass card), the [time] digits large across it and, when [showDate], [date] below
     * (its size moved by [dateSizeOffset]).
     */
    @JvmStatic fun renderLetterBanner(
        context: android.content.Context, width: Int, height: Int, time: String, date: String, showDate: Boolean,
        typeface: android.graphics.Typeface?, cornerRadius: Float, bgColor: Int, textColor: Int, dateColor: Int,
        dateSizeOffset: Float, gradientStrength: Float, isGlassBoxChecked: Boolean, glassConfig: app.widget.render.GlassConfig?
    ): android.graphics.Bitmap {
        val art = app.widget.render.ClockArt
        val density = context.resources.displayMetrics.density
        val bmp = if (isGlassBoxChecked && glassConfig != null) art.glass(width, height, density, glassConfig) else {
            val s = gradientStrength.coerceIn(0f, 1f)
            val end = android.graphics.Color.rgb(
                (android.graphics.Color.red(bgColor) * (1 - s)).toInt(), (android.graphics.Color.green(bgColor) * (1 - s)).toInt(),
                (android.graphics.Color.blue(bgColor) * (1 - s)).toInt())
            art.card(width, height, cornerRadius * density, bgColor, end, 1f)
        }
        val c = android.graphics.Canvas(bmp)
        val timeArea = if (showDate && date.isNotEmpty()) bmp.height * 0.68f else bmp.height.toFloat()
        val tp = art.paint(timeArea * 0.7f, textColor, typeface, true)
        art.fit(tp, time, bmp.width * 0.86f)
        with(art) { c.centered(time, bmp.width / 2f, timeArea * 0.55f, tp) }
        if (showDate && date.isNotEmpty()) {
            val dp = art.paint((bmp.height * 0.13f + dateSizeOffset * density).coerceAtLeast(6f), dateColor, typeface)
            art.fit(dp, date, bmp.width * 0.9f)
            with(art) { c.centered(date, bmp.width / 2f, timeArea + (bmp.height - timeArea) / 2f, dp) }
        }
        return bmp
    }

    /**
     * The vertical clock: hours above minutes (overlapping by [overlapFactor] of a line), each with
     * a [shadowColor] copy offset behind it, the seconds small on the right, and [dateText] at the
     * bottom, on a rounded [bgColor] card at [bgOpacity] or on the glass card.
     */
    @JvmStatic fun drawTextBitmap(
        context: android.content.Context, width: Int, height: Int, hour: String, minute: String, showSeconds: Boolean,
        second: String?, dateText: String, showDate: Boolean, typeface: android.graphics.Typeface?, cornerRadius: Float,
        bgColor: Int, textColor: Int, shadowColor: Int, overlapFactor: Float, dateColor: Int, dateSize: Float,
        bgOpacity: Float, enableGlass: Boolean, glassConfig: app.widget.render.GlassConfig?
    ): android.graphics.Bitmap {
        val art = app.widget.render.ClockArt
        val density = context.resources.displayMetrics.density
        val bmp = if (enableGlass && glassConfig != null) art.glass(width, height, density, glassConfig)
            else art.card(width, height, cornerRadius * density, bgColor, bgColor, bgOpacity)
        val c = android.graphics.Canvas(bmp)
        val dateH = if (showDate && dateText.isNotEmpty()) art.sp(context, dateSize) * 2f else 0f
        val area = bmp.height - dateH
        val line = area / (2f - overlapFactor.coerceIn(0f, 0.9f))
        val tp = art.paint(line * 0.95f, textColor, typeface, true)
        art.fit(tp, "00", bmp.width * 0.8f)
        val sp = art.paint(tp.textSize, shadowColor, typeface, true)
        val off = tp.textSize * 0.04f
        val y1 = line / 2f
        val y2 = area - line / 2f
        with(art) {
            c.centered(hour, bmp.width / 2f + off, y1 + off, sp); c.centered(hour, bmp.width / 2f, y1, tp)
            c.centered(minute, bmp.width / 2f + off, y2 + off, sp); c.centered(minute, bmp.width / 2f, y2, tp)
            if (showSeconds && second != null) {
                c.centered(second, bmp.width * 0.9f, y2 + tp.textSize * 0.3f, art.paint(tp.textSize * 0.22f, textColor, typeface))
            }
            if (dateH > 0f) {
                val dp = art.paint(art.sp(context, dateSize), dateColor, typeface)
                art.fit(dp, dateText, bmp.width * 0.9f)
                c.centered(dateText, bmp.width / 2f, area + dateH / 2f, dp)
            }
        }
        return bmp
    }

    /**
     * The time of the Arabic glass clock as a strip of glass tiles, one per digit, with the colons
     * between them in [separatorColor]. Each tile is a translucent card ([glassAlpha] 0..1) with a
     * top glow, a bottom shade and a border whose corner strengths are the four thicknesses.
     */
    @JvmStatic fun createColonGlyphStripBitmap(
        context: android.content.Context, text: String, color: Int, size: Float, typeface: android.graphics.Typeface?,
        density: Float, glassAlpha: Float, glowIntensity: Float, shadowIntensity: Float, borderThick: Float,
        topRight: Float, topLeft: Float, bottomRight: Float, bottomLeft: Float, separatorColor: Int
    ): android.graphics.Bitmap {
        val art = app.widget.render.ClockArt
        val tp = art.paint(size, color, typeface, true)
        val tileW = maxOf(tp.measureText("٠٠"), tp.measureText("00")) * 0.75f
        val tileH = size * 1.25f
        val gap = size * 0.08f
        val colonW = tp.measureText(":") + gap * 2
        val total = text.sumOf { (if (it == ':') colonW else tileW + gap).toDouble() }.toFloat()
        val bmp = art.bitmap(total.toInt() + 2, tileH.toInt() + 2)
        val c = android.graphics.Canvas(bmp)
        val cfg = app.widget.render.GlassConfig(
            tileH * 0.18f / density, (255 * glassAlpha).toInt().coerceIn(0, 255), (120 * glassAlpha).toInt().coerceIn(0, 255),
            glowIntensity > 0f, true, shadowIntensity > 0f, glowIntensity, glowIntensity, shadowIntensity,
            app.widget.render.GlassBorderType.CENTER, 0f, borderThick,
            topRightThickness = topRight, topLeftThickness = topLeft, bottomRightThickness = bottomRight, bottomLeftThickness = bottomLeft,
            glassAlpha = 1f
        )
        var x = 0f
        for (ch in text) {
            if (ch == ':') {
                with(art) { c.centered(":", x + colonW / 2f, tileH / 2f, art.paint(size, separatorColor, typeface, true)) }
                x += colonW
            } else {
                art.drawGlass(c, android.graphics.RectF(x, 1f, x + tileW, tileH), density, cfg)
                with(art) { c.centered(ch.toString(), x + tileW / 2f, tileH / 2f, tp) }
                x += tileW + gap
            }
        }
        return bmp
    }

    /** Redraws every placed day clock. */
    @JvmStatic fun updateDayClockWidgets(context: android.content.Context) =
        app.widget.render.eachWidget(context, com.bravovel.widget.DayClockWidgetProvider::class.java, { id, m -> com.bravovel.widget.DayClockWidgetProvider.updateWidget(id, m, context) })

    /** Redraws every placed digital clock. */
    @JvmStatic fun updateDigitalClockWidgets(context: android.content.Context) =
        app.widget.render.eachWidget(context, com.bravovel.widget.DigitalClockWidgetProvider::class.java, { id, m -> com.bravovel.widget.DigitalClockWidgetProvider.updateWidget(id, m, context) })

    /** Redraws every placed styled digital clock. */
    @JvmStatic fun updateDigitalClockStyleWidgets(context: android.content.Context) =
        app.widget.render.eachWidget(context, com.bravovel.widget.DigitalClockStyleWidgetProvider::class.java, { id, m -> com.bravovel.widget.DigitalClockStyleWidgetProvider.updateWidget(id, m, context) })

    /** Redraws every placed Arabic glass time widget. */
    @JvmStatic fun updateGlassTimeArabicWidgets(context: android.content.Context) =
        app.widget.render.eachWidget(context, com.bravovel.widget.GlassTimeArabicWidgetProvider::class.java, { id, m -> com.bravovel.widget.GlassTimeArabicWidgetProvider.updateWidget(id, m, context) })

    // ---- calendar and date widgets ----

    /** Binds [viewId] to the shared click action of [style] (same as [setClickAction]). */
    @JvmStatic
    fun applyWidgetStyle(context: android.content.Context, views: android.widget.RemoteViews, viewId: Int, style: String) =
        setClickAction(context, views, viewId, style)

    /** A [width] x [height] card with [radiusDp] rounded corners, filled top to bottom from [startColor] to [endColor]. */
    @JvmStatic
    fun createGradientBitmap(startColor: Int, endColor: Int, radiusDp: Float, width: Int, height: Int): android.graphics.Bitmap =
        app.widget.render.CalendarPaint.roundedGradient(width, height, radiusDp * android.content.res.Resources.getSystem().displayMetrics.density, startColor, endColor)

    /**
     * Fills [rect] with a grid of dots of [dotPx] spaced [spacingPx] apart, centred; the first
     * [progress] (0..1) of them, row by row, are drawn in [dotColor] at [alphaFilled] and the rest
     * at [alphaEmpty] (alphas 0..255).
     */
    @JvmStatic
    fun drawDotProgress(canvas: android.graphics.Canvas, rect: android.graphics.RectF, progress: Float, dotColor: Int, dotPx: Float,
                        spacingPx: Float, alphaFilled: Int, alphaEmpty: Int) {
        val dot = dotPx.coerceAtLeast(1f)
        val step = dot + spacingPx.coerceAtLeast(0f)
        val cols = ((rect.width() + spacingPx) / step).toInt()
        val rows = ((rect.height() + spacingPx) / step).toInt()
        if (cols <= 0 || rows <= 0) return
        val total = cols * rows
        val filled = Math.round(progress.coerceIn(0f, 1f) * total)
        val left = rect.left + (rect.width() - (cols * step - spacingPx)) / 2f + dot / 2f
        val top = rect.top + (rect.height() - (rows * step - spacingPx)) / 2f + dot / 2f
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until total) {
            val a = if (i < filled) alphaFilled else alphaEmpty
            paint.color = android.graphics.Color.argb(a.coerceIn(0, 255), android.graphics.Color.red(dotColor), android.graphics.Color.green(dotColor), android.graphics.Color.blue(dotColor))
            canvas.drawCircle(left + (i % cols) * step, top + (i / cols) * step, dot / 2f, paint)
        }
    }

    /** Redraws every placed DotProgressWidgetProvider. */
    @JvmStatic
    fun updateDotProgressWidgets(context: android.content.Context) {
        val mgr = android.appwidget.AppWidgetManager.getInstance(context)
        val ids = mgr.getAppWidgetIds(android.content.ComponentName(context, com.bravovel.widget.DotProgressWidgetProvider::class.java))
        for (id in ids) com.bravovel.widget.DotProgressWidgetProvider.updateWidget(id, mgr, context)
    }

    // ---- prayer-time widgets ----
    /** A stored number (Float, Double, Int, Long or numeric String) as Float, else [default]. */
    @JvmStatic
    fun safeFloat(value: Any?, default: Float): Float = app.widget.render.floatSetting(value, default)

    /** The five saved times fajr..isha as entries with hour and minute (-1 when unreadable). */
    @JvmStatic
    fun parsePrayerTimes(rawTimes: List<String>): List<app.widget.render.PrayerEntry> =
        render.parseDayPrayerTimes(rawTimes)

    /** Makes a tap on [viewId] act as the widgets' shared click action for [style]. */
    @JvmStatic
    fun setClickIntent(context: android.content.Context, views: android.widget.RemoteViews, viewId: Int, style: String) =
        setClickAction(context, views, viewId, style)

    /** Links [viewId] to the settings of [style]: a tap on it is the shared click action for that style. */
    @JvmStatic
    fun applyStyleToView(context: android.content.Context, views: android.widget.RemoteViews, viewId: Int, style: String) =
        setClickAction(context, views, viewId, style)

    /** The day-and-prayer card; see [render.drawDayPrayerCard]. */
    @JvmStatic
    fun drawDayPrayer(
        context: android.content.Context, w: Int, h: Int, prayers: List<app.widget.render.PrayerEntry>,
        typeface: android.graphics.Typeface?, use12h: Boolean, numberFormat: String, radius: Float, padding: Float,
        dayImgColor: Int, dayImgAlpha: Float, showHijri: Boolean, hijriSize: Float, hijriColor: Int,
        showGreg: Boolean, gregSize: Float, gregColor: Int, rightBgColor: Int,
        prayerNameSize: Float, prayerTimeSize: Float, remSize: Float,
        prayerNameColor: Int, prayerTimeColor: Int, remColor: Int, leftBgColor: Int, showRemLabel: Boolean,
        bgColor: Int, bgOpacity: Float, dateData: app.calendar.DateData
    ): android.graphics.Bitmap = render.drawDayPrayerCard(
        context, w, h, prayers, typeface, use12h, numberFormat, radius, padding, dayImgColor, dayImgAlpha,
        showHijri, hijriSize, hijriColor, showGreg, gregSize, gregColor, rightBgColor,
        prayerNameSize, prayerTimeSize, remSize, prayerNameColor, prayerTimeColor, remColor, leftBgColor, showRemLabel,
        bgColor, bgOpacity, dateData
    )


    // ---- weather, device and app widgets ----

    /** The settings file the battery widget reads ("battery_*" keys). */
    fun getWidgetPreferences2(context: android.content.Context): android.content.SharedPreferences =
        context.getSharedPreferences("HomeWidgetPreferences", android.content.Context.MODE_PRIVATE)

    fun readBatteryFloat(value: Any?, def: Float): Float = app.calendar.WidgetUtils.toFloat(value, def)

    fun parseHexIntOrDefaultD(def: Int, hex: String?): Int = app.calendar.WidgetUtils.parseHexOrDefault(def, hex)

    /** (percent, charging) of the phone battery; an unknown level reads as 0. */
    fun readBatteryStatus(context: android.content.Context): Pair<Int, Boolean> =
        app.widget.render.WidgetRenderer.getBatteryLevel(context).coerceAtLeast(0) to app.widget.render.WidgetRenderer.isCharging(context)

    /**
     * The battery widget picture: "circular" draws a ring, any other style a battery body with
     * its fill; level colour is the charging colour, the low colour at or under [lowThreshold],
     * else the normal one. Percent, status and time lines follow the show flags.
     */
    fun drawBatteryBitmap(
        context: android.content.Context, width: Int, height: Int, style: String, typeface: android.graphics.Typeface?,
        level: Int, charging: Boolean, lowThreshold: Int, showPercentage: Boolean, showStatus: Boolean, showTime: Boolean,
        bgColor: Int, bgAlpha: Int, textPrimary: Int, textSecondary: Int, normalColor: Int, lowColor: Int, chargingColor: Int,
        cornerRadius: Float, time: String
    ): android.graphics.Bitmap {
        val w = maxOf(1, width); val h = maxOf(1, height)
        val bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val density = context.resources.displayMetrics.density
        val bg = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.argb(bgAlpha.coerceIn(0, 255), android.graphics.Color.red(bgColor), android.graphics.Color.green(bgColor), android.graphics.Color.blue(bgColor))
        }
        val r = (cornerRadius * density).coerceIn(0f, minOf(w, h) / 2f)
        canvas.drawRoundRect(android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, bg)
        val pct = level.coerceIn(0, 100)
        val levelColor = when { charging -> chargingColor; pct <= lowThreshold -> lowColor; else -> normalColor }
        val track = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.argb(60, android.graphics.Color.red(textSecondary), android.graphics.Color.green(textSecondary), android.graphics.Color.blue(textSecondary))
        }
        val fill = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = levelColor }
        fun text(size: Float, color: Int) = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; this.color = color; textAlign = android.graphics.Paint.Align.CENTER
            this.typeface = typeface ?: android.graphics.Typeface.DEFAULT_BOLD
        }
        val lines = buildList {
            if (showStatus) add(if (charging) "جاري الشحن" else if (pct <= lowThreshold) "البطارية منخفضة" else "البطارية")
            if (showTime) add(time)
        }
        val gaugeH = h * (if (lines.isEmpty()) 0.9f else 0.65f)
        val cx = w / 2f
        if (style == "circular") {
            val stroke = gaugeH * 0.1f
            val radius = gaugeH / 2f - stroke
            val cy = h * 0.05f + gaugeH / 2f
            val oval = android.graphics.RectF(cx - radius, cy - radius, cx + radius, cy + radius)
            track.style = android.graphics.Paint.Style.STROKE; track.strokeWidth = stroke
            fill.style = android.graphics.Paint.Style.STROKE; fill.strokeWidth = stroke; fill.strokeCap = android.graphics.Paint.Cap.ROUND
            canvas.drawArc(oval, 0f, 360f, false, track)
            canvas.drawArc(oval, -90f, 360f * pct / 100f, false, fill)
            if (showPercentage) canvas.drawText("$pct%", cx, cy + radius * 0.2f, text(radius * 0.55f, textPrimary))
        } else {
            val bodyW = minOf(w * 0.6f, gaugeH * 1.8f); val bodyH = bodyW / 2f
            val left = cx - bodyW / 2; val top = h * 0.05f + (gaugeH - bodyH) / 2
            val body = android.graphics.RectF(left, top, left + bodyW, top + bodyH)
            track.style = android.graphics.Paint.Style.STROKE; track.strokeWidth = bodyH * 0.06f
            canvas.drawRoundRect(body, bodyH * 0.15f, bodyH * 0.15f, track)
            canvas.drawRect(body.right, body.centerY() - bodyH * 0.18f, body.right + bodyH * 0.1f, body.centerY() + bodyH * 0.18f, fill)
            val inset = bodyH * 0.1f
            canvas.drawRoundRect(android.graphics.RectF(left + inset, top + inset, left + inset + (bodyW - 2 * inset) * pct / 100f, top + bodyH - inset), bodyH * 0.08f, bodyH * 0.08f, fill)
            if (showPercentage) canvas.drawText("$pct%", cx, body.centerY() + bodyH * 0.15f, text(bodyH * 0.4f, textPrimary))
        }
        val lineH = (h - gaugeH - h * 0.05f) / maxOf(1, lines.size)
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, cx, h * 0.05f + gaugeH + lineH * (i + 0.75f), text(lineH * 0.6f, if (i == 0) textPrimary else textSecondary))
        }
        return bitmap
    }

    /** Redraws every placed BatteryWidgetProvider. */
    fun updateBatteryWidgets(context: android.content.Context) =
        app.widget.render.WeatherWidgetRenderer.forEachWidget(context, com.bravovel.widget.BatteryWidgetProvider::class.java) { id, m ->
            com.bravovel.widget.BatteryWidgetProvider.renderWidget(id, m, context)
        }

    // ---- football and text widgets ----
    /** Settings file the Flutter home_widget plugin writes. */
    @JvmStatic
    fun getWidgetPreferences(context: android.content.Context): android.content.SharedPreferences =
        context.getSharedPreferences("HomeWidgetPreferences", android.content.Context.MODE_PRIVATE)

    /** A stored number of any type as Float (see WidgetUtils.toFloat), else [default]. */
    @JvmStatic
    fun readAzkarFloat(value: Any?, default: Float): Float = app.calendar.WidgetUtils.toFloat(value, default)

    /** A stored "AARRGGBB" hex colour, else [default]. */
    @JvmStatic
    fun parseHexIntOrDefaultC(default: Int, hex: String?): Int = app.calendar.WidgetUtils.parseHexOrDefault(default, hex)

    /** Azkar of each period ("morning", "evening", "sleep") as (text, repetitions), filled by [loadAzkarFromAssets]. */
    private var azkarByPeriod: Map<String, List<Pair<String, String>>> = emptyMap()

    /**
     * Reads the bundled asset "azkar.json", an object with one array per period
     * ({"morning": [{"text": ..., "count": 3}, ...], "evening": [...], "sleep": [...]}), into
     * [getAzkarForPeriod]; AzkarWidgetProvider.azkarList gets every item. A missing or malformed
     * asset leaves the lists empty.
     */
    @JvmStatic
    fun loadAzkarFromAssets(context: android.content.Context) {
        azkarByPeriod = try {
            val obj = org.json.JSONObject(context.assets.open("azkar.json").bufferedReader().use { it.readText() })
            obj.keys().asSequence().associateWith { period -> azkarPairs(obj.optJSONArray(period)) }
        } catch (e: Exception) {
            android.util.Log.e("Azkar", "❌ loadAzkarFromAssets: ${e.message}")
            emptyMap()
        }
        com.bravovel.widget.AzkarWidgetProvider.azkarList = azkarByPeriod.values.flatten()
    }

    private fun azkarPairs(arr: org.json.JSONArray?): List<Pair<String, String>> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { it.optString("text", "") to it.optString("count", "1") }
            .filter { it.first.isNotEmpty() }

    /** The loaded azkar of [period]; empty for an unknown period or before [loadAzkarFromAssets]. */
    @JvmStatic
    fun getAzkarForPeriod(period: String): List<Pair<String, String>> = azkarByPeriod[period].orEmpty()

    /**
     * The tasbih phrases of [style]: the JSON array [{"text": ..., "count": 33}, ...] saved under
     * "azkar_tasbihList_<style>", else AzkarWidgetProvider.azkarItems. Never empty.
     */
    @JvmStatic
    fun loadTasbihList(context: android.content.Context, style: String): List<Pair<String, String>> {
        val saved = try {
            getWidgetPreferences(context).getString(com.bravovel.widget.AzkarWidgetProvider.buildPrefKey(style, "tasbihList"), null)
                ?.let { azkarPairs(org.json.JSONArray(it)) }.orEmpty()
        } catch (_: Exception) { emptyList() }
        return saved.ifEmpty { com.bravovel.widget.AzkarWidgetProvider.azkarItems }
            .also { com.bravovel.widget.AzkarWidgetProvider.tasbihList = it }
    }

    /** A 200x200 diagonal gradient from [startColor] to [endColor] at [opacity] (0..1). */
    @JvmStatic
    fun createSquareGradientBitmap200(opacity: Float, startColor: Int, endColor: Int): android.graphics.Bitmap {
        val size = 200
        val a = (opacity * 255).toInt().coerceIn(0, 255)
        fun withAlpha(c: Int) = android.graphics.Color.argb(a, android.graphics.Color.red(c), android.graphics.Color.green(c), android.graphics.Color.blue(c))
        val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            shader = android.graphics.LinearGradient(0f, 0f, size.toFloat(), size.toFloat(),
                withAlpha(startColor), withAlpha(endColor), android.graphics.Shader.TileMode.CLAMP)
        }
        android.graphics.Canvas(bmp).drawRect(0f, 0f, size.toFloat(), size.toFloat(), paint)
        return bmp
    }

    /**
     * [text] wrapped and centred in a [widthPx] x [heightPx] bitmap, starting at 22sp and shrinking
     * (down to 8sp) until every line fits.
     */
    @JvmStatic
    fun createWrappedTextBitmap(
        context: android.content.Context, text: String, color: Int,
        typeface: android.graphics.Typeface?, widthPx: Int, heightPx: Int
    ): android.graphics.Bitmap {
        val dm = context.resources.displayMetrics
        val w = widthPx.coerceAtLeast(1)
        val h = heightPx.coerceAtLeast(1)
        val paint = android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { this.color = color; this.typeface = typeface }
        var sizeSp = 22f
        var layout: android.text.StaticLayout
        do {
            paint.textSize = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp, dm)
            layout = android.text.StaticLayout.Builder.obtain(text, 0, text.length, paint, w)
                .setAlignment(android.text.Layout.Alignment.ALIGN_CENTER).build()
            sizeSp -= 1f
        } while (layout.height > h && sizeSp >= 8f)
        val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        canvas.translate(0f, ((h - layout.height) / 2f).coerceAtLeast(0f))
        layout.draw(canvas)
        return bmp
    }

    /** A one-line button label: [text] at [sizeSp] in [color], centred in a bitmap sized to it. */
    @JvmStatic
    fun createListBitmap(sizeSp: Float, color: Int, context: android.content.Context, typeface: android.graphics.Typeface?, text: String): android.graphics.Bitmap =
        renderCenteredTextX(context, text, color, sizeSp, typeface)

    /** Redraws every placed azkar widget. */
    @JvmStatic
    fun updateAzkarWidgets(context: android.content.Context) {
        val mgr = android.appwidget.AppWidgetManager.getInstance(context)
        app.log.WidgetHelpers.getWidgetIds(context, com.bravovel.widget.AzkarWidgetProvider::class.java, mgr)
            .forEach { com.bravovel.widget.AzkarWidgetProvider.updateWidget(it, mgr, context) }
    }

    /**
     * The bracket's 32 teams as the Flutter side saved them: the JSON array
     * [{"name": ..., "flag": ...}, ...] under "bracket_teams" in HomeWidgetPreferences; empty when
     * missing or malformed.
     */
    @JvmStatic
    fun loadBracketTeams(context: android.content.Context): List<org.json.JSONObject> =
        parseMatchArray(getWidgetPreferences(context).getString("bracket_teams", null))

    /** Keeps [teams] in "widget_bracket_cache", where BracketWidgetProvider reads them after a restart. */
    @JvmStatic
    fun cacheBracketTeams(context: android.content.Context, teams: List<org.json.JSONObject>) {
        context.getSharedPreferences("widget_bracket_cache", android.content.Context.MODE_PRIVATE).edit()
            .putString("bracket_teams", org.json.JSONArray(teams).toString()).apply()
    }

    /**
     * A team flag without network access: the Base64 image saved for [name] in the "flag_cache"
     * JSON of HomeWidgetPreferences, else a file path or file: URL, else (for a plain name, not an
     * http(s) URL) a drawable of that name; null when none exists.
     */
    @JvmStatic
    fun loadBitmap(context: android.content.Context, name: String): android.graphics.Bitmap? {
        if (name.isEmpty()) return null
        app.widget.render.loadFlagBitmap(context, name)?.let { return it }
        return try {
            if (name.startsWith("/") && java.io.File(name).exists()) return android.graphics.BitmapFactory.decodeFile(name)
            if (name.startsWith("http://") || name.startsWith("https://")) return null
            val resId = context.resources.getIdentifier(name.substringAfterLast('/').substringBeforeLast('.'), "drawable", context.packageName)
            if (resId != 0) android.graphics.BitmapFactory.decodeResource(context.resources, resId) else null
        } catch (_: Exception) {
            null
        }
    }

    // ---- parts no job reaches ----
}
