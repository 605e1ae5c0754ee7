package app.bitmap

/** Card, gradient and background bitmaps shared by the widget providers. */
object CommonUtils {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    // ---- clock widgets ----

    /** The glass card of [config], [width] x [height] pixels; dp values scale by [density]. */
    @JvmStatic
    fun createCardBitmap(width: Int, height: Int, density: Float, config: app.widget.render.GlassConfig): android.graphics.Bitmap =
        app.widget.render.ClockArt.glass(width, height, density, config)

    /**
     * A background of [params]' size: one colour (SOLID), a top-to-bottom blend into the end colour
     * (GRADIENT), both at the 0..1 alpha, or the glass card over that colour (GLASS).
     */
    @JvmStatic
    fun createGradientBitmap(context: android.content.Context, params: app.calendar.BackgroundParams): android.graphics.Bitmap {
        val art = app.widget.render.ClockArt
        val radius = params.cornerRadius * params.density
        val end = if (params.style == app.calendar.BackgroundStyle.GRADIENT) params.gradEndColor else params.bgColor
        val bmp = art.card(params.width, params.height, radius, params.bgColor, end, params.bgAlpha)
        if (params.style == app.calendar.BackgroundStyle.GLASS) {
            val glass = params.glassConfig ?: app.widget.render.GlassConfig(params.cornerRadius)
            art.drawGlass(android.graphics.Canvas(bmp), android.graphics.RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()), params.density, glass)
        }
        return bmp
    }

    /** "glass" and "gradient" (any case) name those styles; anything else is SOLID. */
    @JvmStatic
    fun parseStyle(name: String?): app.calendar.BackgroundStyle = when (name?.lowercase()) {
        "glass" -> app.calendar.BackgroundStyle.GLASS
        "gradient" -> app.calendar.BackgroundStyle.GRADIENT
        else -> app.calendar.BackgroundStyle.SOLID
    }

    // ---- calendar and date widgets ----

    // ---- prayer-time widgets ----

    // ---- weather, device and app widgets ----

    /** The same background picture as createGradientBitmap (solid, gradient or glass, from the params). */
    fun createBackgroundBitmap(context: android.content.Context, params: app.calendar.BackgroundParams): android.graphics.Bitmap =
        createGradientBitmap(context, params)

    // ---- football and text widgets ----

    // ---- parts no job reaches ----

    /**
     * Rethrows the exception that a resumed coroutine step carries in [result] (a failed kotlin.Result); any other
     * value returns. Wrapping the raw value with Result.success leaves a failure a failure, so getOrThrow tells.
     */
    @JvmStatic
    fun throwIfFailed(result: Any?) {
        Result.success(result).getOrThrow()
    }
}
