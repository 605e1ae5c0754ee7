/*
 * Picks one of three orderings from kind: 0 compares JSONObjects by "position", with a missing
 * field counted as 99; 1 compares maps by lowercased "name", with null names first; any other
 * value compares Match objects by bracketPosition.
 */
package app.widget.render

import org.json.JSONObject

class SortComparator(val kind: Int) : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
                when (kind) {
                        0 -> return compareValues((a as JSONObject).optInt("position", 99), (b as JSONObject).optInt("position", 99))
                }
                return when (kind) {
                        1 -> return compareValues(((a as Map<*, *>)["name"] as String?)?.lowercase(), ((b as Map<*, *>)["name"] as String?)?.lowercase())
                        else -> return compareValues((a as Match).bracketPosition, (b as Match).bracketPosition)
                }
        }
}
