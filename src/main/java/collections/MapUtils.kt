package collections

import core.CharPair

/** Builds the lookup maps of the Java files. */
object MapUtils {
    /** Maps each pair's number to its text, in the order given. */
    @JvmStatic
    fun mapOf(pairs: Array<CharPair>): Map<Int, String> = pairs.associate { it.first to it.second }
}
