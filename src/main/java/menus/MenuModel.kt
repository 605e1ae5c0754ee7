package menus

import android.view.Menu

/** A menu whose change updates can be suspended while it is rebuilt. */
interface MenuModel : Menu {
    fun suspendUpdates()

    fun resumeUpdates()
}
