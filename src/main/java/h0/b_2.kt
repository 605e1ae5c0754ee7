package h0

import java.util.Collections

/**
 * Preference values by [e_2] key, over [values]: [c] reads one, [e] sets one and [d] removes one, and [a] is the
 * read-only view of them all. A [frozen] table refuses changes.
 */
class b_2(private val values: MutableMap<e_2, Any?>, private val frozen: Boolean) {
    fun a(): Map<e_2, Any?> = Collections.unmodifiableMap(values)

    fun c(key: e_2): Any? = values[key]

    fun d(key: e_2) {
        check(!frozen) { "Preferences are read-only" }
        values.remove(key)
    }

    fun e(key: e_2, value: Any?) {
        check(!frozen) { "Preferences are read-only" }
        values[key] = value
    }
}
