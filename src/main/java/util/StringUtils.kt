package util

/** String cutting used to turn a stored asset path into a drawable name. */
object StringUtils {
    /** The part of [text] after the last [delimiter], or all of it when there is none. */
    @JvmStatic
    fun afterLast(text: String, delimiter: String): String = text.substringAfterLast(delimiter)

    /** The part of [text] before the last [delimiter], or all of it when there is none. */
    @JvmStatic
    fun beforeLast(text: String, delimiter: String): String = text.substringBeforeLast(delimiter)
}
