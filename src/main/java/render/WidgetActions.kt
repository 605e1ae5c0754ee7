package render

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.speech.RecognizerIntent
import android.widget.RemoteViews
import app.widget.render.WeatherWidgetRenderer

/** Tap targets of the weather clock and YouTube navigation widgets, and the search-bar hint picture. */
object WidgetActions {
    private const val YOUTUBE = "com.google.android.youtube"

    /** A tap on [viewId] opens the app on the settings of [style] (as WidgetClicks.setClickAction). */
    @JvmStatic
    fun bindClickAction(context: Context, views: RemoteViews, viewId: Int, style: String) =
        WidgetClicks.setClickAction(context, views, viewId, style)

    private fun youtubeInstalled(context: Context): Boolean =
        try { context.packageManager.getPackageInfo(YOUTUBE, 0); true } catch (_: Exception) { false }

    /**
     * Opens a YouTube page: "" the home page, "shorts", "subscriptions" or "history" their feeds;
     * in the YouTube app when it is installed, else in the browser.
     */
    @JvmStatic
    fun buildYoutubeNavIntent(context: Context, page: String): Intent {
        val path = when (page) {
            "subscriptions" -> "feed/subscriptions"
            "history" -> "feed/history"
            else -> page
        }
        return Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/$path")).apply {
            if (youtubeInstalled(context)) setPackage(YOUTUBE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /** Opens YouTube's search (the app's search when installed, else the results page). */
    @JvmStatic
    fun buildSearchIntent(context: Context): Intent =
        (if (youtubeInstalled(context)) Intent(Intent.ACTION_SEARCH).setPackage(YOUTUBE).putExtra(SearchManager.QUERY, "")
         else Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=")))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Starts a spoken search. */
    @JvmStatic
    fun buildYoutubeVoiceSearchIntent(context: Context): Intent =
        Intent(RecognizerIntent.ACTION_WEB_SEARCH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The search bar's hint text, drawn in the widget's font. */
    @JvmStatic
    fun createNavLabelBitmap(context: Context, text: String, color: Int, typeface: Typeface?): Bitmap =
        WeatherWidgetRenderer.createTextBitmap(context, text, color, 14f, typeface, false)
}
