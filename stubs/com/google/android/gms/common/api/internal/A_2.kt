// Stand-in for a shrunk Google Play services class (no registry here serves Play services), not its code: it holds
// the listener (l) that a posted task tells a connection status.
package com.google.android.gms.common.api.internal

import status.ConnectionStatus

/** Holds [l], which takes connection statuses. */
class A_2(@JvmField val l: StatusListener) {
    /** Takes a connection status. */
    fun interface StatusListener {
        fun f(status: ConnectionStatus)
    }
}
