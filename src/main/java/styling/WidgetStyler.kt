package styling

import android.content.Context
import android.os.Build
import android.widget.RemoteViews

/**
 * The look every widget shares: on Android 12 and later the root view (android.R.id.background)
 * clips its content to its outline, so the launcher's rounded widget corners cut the bitmaps too.
 */
object WidgetStyler {
    @JvmStatic
    fun applyStyle(context: Context, views: RemoteViews) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setBoolean(android.R.id.background, "setClipToOutline", true)
        }
    }

    /** Same as [applyStyle]. */
    @JvmStatic
    fun applyBaseStyle(context: Context, views: RemoteViews) = applyStyle(context, views)

    /** Same as [applyStyle]. */
    @JvmStatic
    fun applyTo(context: Context, views: RemoteViews) = applyStyle(context, views)

    /** Same as [applyStyle]. */
    @JvmStatic
    fun styleViews(context: Context, views: RemoteViews) = applyStyle(context, views)

    /** The stored-preference key called [name]. */
    @JvmStatic
    fun setKey(name: String): h0.e_2 = h0.e_2(name)

    /** Same as [setKey]. */
    @JvmStatic
    fun preferenceKey(name: String): h0.e_2 = setKey(name)
}
