package testing

import android.appwidget.AppWidgetManager
import android.os.Parcel
import android.widget.RemoteViews
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * Hands each update on as a copy, as Android does when it sends the RemoteViews to the launcher, so a
 * provider that recycles its bitmaps after updateAppWidget still shows them.
 */
@Implements(AppWidgetManager::class)
class ParcelingAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) = super.updateAppWidget(appWidgetId, copy(views))

    @Implementation
    override fun updateAppWidget(appWidgetIds: IntArray, views: RemoteViews) = super.updateAppWidget(appWidgetIds, copy(views))

    private fun copy(views: RemoteViews): RemoteViews {
        val parcel = Parcel.obtain()
        try {
            views.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return RemoteViews(parcel)
        } finally {
            parcel.recycle()
        }
    }
}
