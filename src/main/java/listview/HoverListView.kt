package listview

import android.content.Context
import android.widget.ListView

/** A list view that holds back drawable-state changes while a hover is pending in [pendingHover]. */
open class HoverListView(context: Context) : ListView(context) {
    var pendingHover: Runnable? = null

    public override fun drawableStateChanged() {
        if (pendingHover == null) super.drawableStateChanged()
    }
}
