/*
 * Converts a float to pixels using these display metrics, treating kinds 1, 3 and 5 as dp and all
 * others as sp.
 */
package app.widget.render

import android.util.DisplayMetrics
import android.util.TypedValue

class DimensionConverter(val metrics: DisplayMetrics, val kind: Int) : (Float) -> Float {
    override fun invoke(o: Float): Float = TypedValue.applyDimension(if(kind == 1 || kind == 3 || kind == 5) TypedValue.COMPLEX_UNIT_DIP else TypedValue.COMPLEX_UNIT_SP , o, metrics)
}
