// Stand-in for a shrunk Google Play services class (no registry here serves Play services), not its code: a
// connection's manager, holding its client in b; what d() does is the real library's, so it stays abstract.
package com.google.android.gms.common.api.internal

/** A connection's manager: [b] is the client it serves; [d] is its step that a posted task runs. */
abstract class q_2(@JvmField val b: Any?) {
    abstract fun d()
}
