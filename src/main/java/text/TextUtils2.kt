package text

/** String and hash helpers that the Java value classes use for toString and hashCode. */
object TextUtils2 {
    /** [prefix] followed by [number], e.g. ("days", 3) gives "days3". */
    @JvmStatic
    fun concat(prefix: String, number: Int): String = prefix + number

    /** The five parts joined in order. */
    @JvmStatic
    fun concatFields(a: String, b: Int, c: String, d: Int, e: String): String = "$a$b$c$d$e"

    /** Folds [value] into the running hash [acc]: (acc + value) * [multiplier]. */
    @JvmStatic
    fun hashCombine(value: Int, acc: Int, multiplier: Int): Int = (acc + value) * multiplier

    /** Appends [value] and [suffix] to [sb] and returns the whole text. */
    @JvmStatic
    fun appendAndBuild(value: Int, suffix: String, sb: StringBuilder): String = sb.append(value).append(suffix).toString()
}
