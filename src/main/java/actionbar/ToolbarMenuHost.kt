package actionbar

import android.view.Menu
import android.view.Window

/** A toolbar's menu host: the window callback that fills the panel menu, and the menu itself. */
interface ToolbarMenuHost {
    val windowCallback: Window.Callback

    fun obtainMenu(): Menu
}
