package B

/** String joining used for settings keys. */
object StringUtils {
    /** The [parts] joined with no separator, e.g. ("group_", "font", "_", "gw1") gives "group_font_gw1". */
    @JvmStatic
    fun concat(vararg parts: String): String = parts.joinToString("")
}
