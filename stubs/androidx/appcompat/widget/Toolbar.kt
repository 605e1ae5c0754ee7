// Stand-in for androidx.appcompat's Toolbar (no registry here serves androidx.appcompat), not its code: the code
// only calls its shrunk member u() from a posted task; what u() does is the real toolbar's, so it stays abstract.
package androidx.appcompat.widget

import android.content.Context
import android.view.ViewGroup

/** A toolbar view; [u] is the step that a posted task runs on it. */
abstract class Toolbar(context: Context) : ViewGroup(context) {
    abstract fun u()
}
