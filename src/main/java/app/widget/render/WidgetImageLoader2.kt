/*
 * Updates one image view in a home-screen widget and pushes the change through
 * AppWidgetManager.updateAppWidget. It is built either with a ready bitmap or with an image URL,
 * and the constructor picks a kind that run() branches on. For URL kinds, run() downloads the
 * image on the calling thread, scales it to 500x350 and rounds its corners before showing it. Kind
 * 1 also stores the rounded bitmap in a cache.
 */
package app.widget.render

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import com.bravovel.widget.MatchHorizontalWidgetProvider
import com.bravovel.widget.MatchWidgetProvider
import java.net.URL
import java.net.HttpURLConnection

class WidgetImageLoader2 : Runnable {
    val views: RemoteViews
    val viewId: Int
    /**
     * Holds a String for kinds 0 and 1 and a Bitmap for kind 2, and run() casts it by kind, so
     * each constructor's kind and data must stay paired.
     */
    val data: Any?
    val manager: AppWidgetManager
    val widgetId: Int
    val kind: Int

    /**
     * Fixes kind at 2, so run() takes the else branch and shows the bitmap without any network
     * access.
     */
    constructor(views: RemoteViews, viewId: Int, data: Bitmap, manager: AppWidgetManager, widgetId: Int) {
        this.kind = 2
        this.views = views
        this.viewId = viewId
        this.data = data
        this.manager = manager
        this.widgetId = widgetId
    }

    /**
     * kind 1 rounds with MatchWidgetProvider and caches the image. kind 0 rounds with
     * MatchHorizontalWidgetProvider and does not cache. Without a kind, a MatchWidgetProvider
     * gets 1 and any other provider 0.
     */
    constructor(url: String, provider: AppWidgetProvider, views: RemoteViews, viewId: Int, manager: AppWidgetManager, widgetId: Int, kind: Int = if (provider is MatchWidgetProvider) 1 else 0) {
        this.kind = kind
        this.data = url
        this.views = views
        this.viewId = viewId
        this.manager = manager
        this.widgetId = widgetId
    }

    override fun run() {
        when(this.kind) {
            1 -> {
                val url = data as String
                try {
                    // Any failure here or below is swallowed and leaves the widget unchanged.
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                    // The 5000 ms connect and read timeouts limit how long run() can block on a
                    // slow or silent server.
                    conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.connect()
                    // Only a 200 response is used; any other status, including a redirect, leaves
                    // the widget unchanged.
                    if (conn.responseCode == 200) {
                        // decodeStream returns null when the bytes are not a decodable image,
                        // which the next check turns into a silent no-op.
                        val d = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                        if (d != null) {
                            // The size is fixed at 500x350 whatever the source aspect ratio.
                            // createScaledBitmap can return the source itself when it is already
                            // that size, so the source is recycled only when a new bitmap was
                            // made.
                            val full = Bitmap.createScaledBitmap(d, 500, 350, true); if (full !== d) d.recycle()
                            val rd = MatchWidgetProvider.roundCorners(full); full.recycle()
                            // The cache key is the full URL string.
                            MatchWidgetProvider.flagBitmapCache.put(url, rd); views.setImageViewBitmap(viewId, rd)
                            manager.updateAppWidget(widgetId, views)
                        }
                    }
                    } finally { conn.disconnect() }
                } catch (_: Exception) {}
            }
            0 -> {
                val url = data as String
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                    conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.connect()
                    if (conn.responseCode == 200) {
                        val d = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                        if (d != null) {
                            val full = Bitmap.createScaledBitmap(d, 500, 350, true); if (full !== d) d.recycle()
                            // Same pipeline as kind 1 but with the horizontal provider's rounding
                            // and no cache write.
                            val rd = MatchHorizontalWidgetProvider.roundCornerBitmap(full); full.recycle()
                            views.setImageViewBitmap(viewId, rd)
                            manager.updateAppWidget(widgetId, views)
                        }
                    }
                    } finally { conn.disconnect() }
                } catch (_: Exception) {}
            }
            else -> {
                // Only data from the bitmap constructor fits this cast.
                val update = data as Bitmap
                views.setImageViewBitmap(viewId, update)
                manager.updateAppWidget(widgetId, views)
            }
        }
    }
}
