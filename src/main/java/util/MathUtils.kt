package util

/** List helper of the Java files. */
object MathUtils {
    /** A read-only list of [items], in order. */
    @JvmStatic
    fun <T> listOf(items: Array<T>): List<T> = items.toList()
}
