package app.calendar

import app.widget.render.GlassConfig

/**
 * What CommonUtils.createGradientBitmap draws: the fill [style], the bitmap size in pixels, the
 * corner radius in dp, the screen density, the top colour with its 0..1 alpha, the gradient's end
 * colour, and the glass settings used when [style] is GLASS.
 */
data class BackgroundParams(
    val style: BackgroundStyle,
    val width: Int,
    val height: Int,
    val cornerRadius: Float,
    val density: Float,
    val bgColor: Int,
    val bgAlpha: Float,
    val gradEndColor: Int,
    val glassConfig: GlassConfig?
)
