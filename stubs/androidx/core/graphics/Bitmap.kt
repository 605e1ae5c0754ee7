// Stand-in for androidx.core's Bitmap and colour extensions (no registry here serves androidx.core), not its code.
package androidx.core.graphics

import android.graphics.Bitmap
import android.graphics.Color

/** A new mutable bitmap of [width] x [height] in [config]. */
fun createBitmap(width: Int, height: Int, config: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap =
    Bitmap.createBitmap(width, height, config)

/** This bitmap scaled to [width] x [height], [filter]ed when true. */
fun Bitmap.scale(width: Int, height: Int, filter: Boolean = true): Bitmap =
    Bitmap.createScaledBitmap(this, width, height, filter)

/** The colour that this "#RRGGBB", "#AARRGGBB" or colour name stands for; throws on anything else. */
fun String.toColorInt(): Int = Color.parseColor(this)
