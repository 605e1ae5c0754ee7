/*
 * Value holder for a name, an index, an Int remMin and a raw string, whose equality and hash both
 * use all four fields.
 */
package app.widget.render

class NextInfo2(val name: String, val idx: Int, val remMin: Int, val raw: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NextInfo2) return false
        return idx == other.idx && name == other.name && raw == other.raw && remMin == other.remMin
    }

    override fun hashCode(): Int {
        // Fields are mixed in the order idx, name, raw, remMin with multiplier 31, over the same
        // fields equals compares, so equal instances hash equally.
        var result = idx.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + raw.hashCode()
        return 31 * result + remMin.hashCode()
    }

    override fun toString(): String = "NextInfo(idx=$idx, name=$name, raw=$raw, remMin=$remMin)"
}
