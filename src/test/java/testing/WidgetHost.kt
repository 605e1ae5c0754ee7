package testing

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/** Plays the launcher's part for tests and the host runner: places widgets, updates them and reads what they show. */
object WidgetHost {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun prefs(name: String = "HomeWidgetPreferences") = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The provider's appwidget-provider info that the manifest names, at its start tag. */
    private fun providerInfo(provider: Class<*>): XmlResourceParser {
        val info = context.packageManager.getReceiverInfo(ComponentName(context, provider), PackageManager.GET_META_DATA)
        val parser = context.resources.getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "appwidget-provider") return parser
        }
        error("no appwidget-provider info for ${provider.name}")
    }

    /** The initial layout that the provider's appwidget-provider info names. */
    fun initialLayout(provider: Class<*>): Int =
        providerInfo(provider).getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)

    /** The size in dp that a launcher reports for a newly placed [provider]: its info's minWidth x minHeight. */
    fun newSize(provider: Class<*>): Bundle {
        val a = context.obtainStyledAttributes(providerInfo(provider), intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
        val d = context.resources.displayMetrics.density
        return size((a.getDimension(0, 0f) / d).toInt(), (a.getDimension(1, 0f) / d).toInt()).also { a.recycle() }
    }

    /** Widget options reporting a size of [wDp] x [hDp] dp, as a launcher sends them. */
    fun size(wDp: Int, hDp: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, wDp); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, wDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, hDp); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, hDp)
    }

    /** Binds a new widget id to [provider], reports its placed size [options] as a launcher does, then sends it ACTION_APPWIDGET_UPDATE as Android does. */
    fun place(provider: Class<out AppWidgetProvider>, options: Bundle? = null): Int {
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, initialLayout(provider))
        options?.let { AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, it) }
        update(provider, id)
        return id
    }

    fun update(provider: Class<out BroadcastReceiver>, vararg ids: Int) =
        deliver(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))

    /**
     * Hands [intent] to a new instance of [receiver] as Android does for an explicit broadcast (Robolectric's
     * sendBroadcast would also hand it to every other receiver whose filter matches), then lets the main looper
     * and the receiver's background work run.
     */
    fun deliver(receiver: Class<out BroadcastReceiver>, intent: Intent) {
        val r = receiver.getDeclaredConstructor().newInstance()
        r.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0))
        r.onReceive(context, intent.setComponent(ComponentName(context, receiver)))
        settle()
    }

    fun settle(rounds: Int = 5) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(40)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun view(id: Int): View = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    /** Lays [v] out at [w] x [h] px and draws it, as the launcher shows it. */
    fun draw(v: View, w: Int = 360, h: Int = 180): Bitmap {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { v.draw(android.graphics.Canvas(it)) }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(root: View): List<String> =
        views(root).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /** The bitmaps shown in the visible image views, keyed by view id name. */
    fun images(root: View): Map<String, Bitmap> =
        views(root).filterIsInstance<ImageView>().filter { it.visibility == View.VISIBLE }
            .mapNotNull { v -> (v.drawable as? BitmapDrawable)?.bitmap?.let { name(v) to it } }.toMap()

    fun name(v: View): String = if (v.id == View.NO_ID) "?" else context.resources.getResourceEntryName(v.id)

    /** The share of pixels that are not fully transparent: a bitmap that was drawn on has some. */
    fun inked(b: Bitmap): Double {
        if (b.isRecycled) return 0.0
        var n = 0
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        for (p in px) if (p ushr 24 != 0) n++
        return n.toDouble() / px.size
    }
}
