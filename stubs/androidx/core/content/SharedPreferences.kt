// Stand-in for androidx.core's SharedPreferences.edit extension (no registry here serves androidx.core), not its code.
package androidx.core.content

import android.content.SharedPreferences

/** Runs [action] on an editor, then saves: commit() when [commit], else apply(). */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
