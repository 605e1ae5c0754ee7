// Stand-in for a shrunk androidx.lifecycle class (no registry here serves it), not its code: GlanceAppWidgetManager
// only builds one from itself and a kind, and hands it to q0_2.K.
package androidx.lifecycle

/** A [target] and a [kind] that picks what is done with it. */
class S_2(@JvmField val target: Any?, @JvmField val kind: Int)
