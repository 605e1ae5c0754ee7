// Stand-in for androidx.core's String.toUri extension (no registry here serves androidx.core), not its code.
package androidx.core.net

import android.net.Uri

/** This string parsed as a Uri. */
fun String.toUri(): Uri = Uri.parse(this)
