/*
 * Downloads an image on the thread that runs it, then scales it, rounds its corners, caches it by
 * URL and places it in a widget's RemoteViews. The public constructor chosen fixes the mode. Mode
 * 0, for standings logos, needs a Context to size the image in dp and updates the widget directly
 * from run(). Mode 1, for match-list flags, needs a Handler and posts the view update to it
 * through WidgetImageLoader2. Errors are logged in mode 1 and silently dropped in mode 0.
 */
package app.widget.render

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.util.TypedValue
import android.widget.RemoteViews
import app.log.WidgetHelpers
import com.bravovel.widget.GroupStandingsWidgetProvider
import com.bravovel.widget.MatchListWidgetProvider
import java.net.URL
import java.net.HttpURLConnection

class WidgetImageLoader : Runnable {
        val mode: Int
        val url: String
        /**
         * Holds a Context in mode 0 or a Handler in mode 1; run() casts it according to mode.
         */
        val target: Any
        val remoteViews: RemoteViews
        val viewId: Int
        val appWidgetManager: AppWidgetManager
        val appWidgetId: Int

        private constructor(mode: Int, url: String, target: Any, remoteViews: RemoteViews, viewId: Int, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
                this.mode = mode
                this.url = url
                this.target = target
                this.remoteViews = remoteViews
                this.viewId = viewId
                this.appWidgetManager = appWidgetManager
                this.appWidgetId = appWidgetId
        }

        constructor(url: String, context: Context, provider: GroupStandingsWidgetProvider, remoteViews: RemoteViews, viewId: Int, appWidgetManager: AppWidgetManager, appWidgetId: Int) : this(0, url, context, remoteViews, viewId, appWidgetManager, appWidgetId) {
        }

        constructor(url: String, provider: MatchListWidgetProvider, handler: Handler, remoteViews: RemoteViews, viewId: Int, appWidgetManager: AppWidgetManager, appWidgetId: Int) : this(1, url, handler, remoteViews, viewId, appWidgetManager, appWidgetId) {
        }

        override fun run() {
                var url = mode
                // A mode other than 0 or 1 does nothing.
                if (url != 0) {
                        if (url == 1) {
                                val uiHandler = target as Handler
                                try {
                                        val connection = URL(this.url).openConnection() as HttpURLConnection
                                        try {
                                        // Flags get 8-second connect and read timeouts; logos
                                        // below get 5 seconds each.
                                        connection.connectTimeout = 8000
                                        connection.readTimeout = 8000
                                        connection.connect()
                                        // A response other than 200, or a body that does not
                                        // decode, leaves the view unchanged and logs nothing.
                                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                                                val bitmap = BitmapFactory.decodeStream(connection.inputStream)
                                                if (bitmap != null) {
                                                        // Flags are scaled to a fixed 300×210 pixels,
                                                        // whatever the screen density.
                                                        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 300, 210, true)
                                                        // createScaledBitmap can return the same instance
                                                        // when the size already matches, so the source is
                                                        // recycled only when a separate bitmap was made.
                                                        if (scaledBitmap !== bitmap) bitmap.recycle()
                                                        val roundedBitmap = MatchListWidgetProvider.roundCorners(scaledBitmap, 18.0f)
                                                        scaledBitmap.recycle()
                                                        // The cache is keyed by the full URL string, so the
                                                        // same image fetched through a different URL is
                                                        // stored again.
                                                        MatchListWidgetProvider.bitmapCache.put(this.url, roundedBitmap)
                                                        // The RemoteViews change and widget update are
                                                        // posted to the handler's thread rather than run on
                                                        // this one.
                                                        uiHandler.post(WidgetImageLoader2(remoteViews, viewId, roundedBitmap, appWidgetManager, appWidgetId))
                                                }
                                        }
                                        } finally {
                                                // Disconnecting in finally frees the connection on
                                                // success, on a bad status and on an exception.
                                                connection.disconnect()
                                        }
                                } catch (e: Exception) {
                                        WidgetHelpers.logError("❌ loadFlag: ", e.message, "MatchListWidget")
                                }
                        }
                } else {
                        val context = target as Context
                        try {
                                val connection = URL(this.url).openConnection() as HttpURLConnection
                                try {
                                connection.connectTimeout = 5000
                                connection.readTimeout = 5000
                                connection.connect()
                                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                                        val bitmap = BitmapFactory.decodeStream(connection.inputStream)
                                        if (bitmap != null) {
                                                // Converts 32 dp to pixels using the display
                                                // density, so at density 2.0 the logo becomes a
                                                // 64×64 square.
                                                val logoSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0f, context.getResources().getDisplayMetrics()).toInt()
                                                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, logoSize, logoSize, true)
                                                if (scaledBitmap !== bitmap) bitmap.recycle()
                                                val roundedBitmap = GroupStandingsWidgetProvider.roundCorners(scaledBitmap)
                                                scaledBitmap.recycle()
                                                GroupStandingsWidgetProvider.logoCache.put(this.url, roundedBitmap)
                                                remoteViews.setImageViewBitmap(viewId, roundedBitmap)
                                                // Unlike mode 1, this updates the widget directly
                                                // from the thread running this loader.
                                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                                        }
                                }
                                } finally {
                                        connection.disconnect()
                                }
                        } catch (e: Exception) {
                        }
                }
        }
}
