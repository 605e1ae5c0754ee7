package math

/** Small numeric helpers for the widget settings. */
object MathUtils {
    /** [value] held within [min]..[max]. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}
