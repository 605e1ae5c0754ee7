package app.glass

import android.graphics.Bitmap
import app.bitmap.CommonUtils
import app.widget.render.GlassConfig

/** The glass card of [config] at [width] x [height] px (same as CommonUtils.createCardBitmap). */
fun testcreateCardBitmap(width: Int, height: Int, density: Float, config: GlassConfig): Bitmap =
    CommonUtils.createCardBitmap(width, height, density, config)
