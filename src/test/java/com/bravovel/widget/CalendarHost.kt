package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import testing.WidgetHost
import kotlin.math.abs

/** What the calendar widget tests share: settings, what a view shows, resizing, and the usual placed/changed check. */
object CalendarHost {
    fun set(vararg kv: Pair<String, Any>) {
        val e = WidgetHost.prefs().edit()
        for ((k, v) in kv) when (v) {
            is String -> e.putString(k, v); is Boolean -> e.putBoolean(k, v); is Int -> e.putInt(k, v)
            is Float -> e.putFloat(k, v); is Long -> e.putLong(k, v)
        }
        e.commit()
    }

    fun img(id: Int, view: String): Bitmap = WidgetHost.images(WidgetHost.view(id)).getValue(view)

    /** The entry name of the drawable resource that [view] was given, or null. */
    fun res(id: Int, view: String): String? {
        val v = WidgetHost.views(WidgetHost.view(id)).filterIsInstance<ImageView>().first { WidgetHost.name(it) == view }
        val r = ImageView::class.java.getDeclaredField("mResource").apply { isAccessible = true }.getInt(v)
        return if (r == 0) null else WidgetHost.context.resources.getResourceEntryName(r)
    }

    fun shown(id: Int, view: String) = WidgetHost.views(WidgetHost.view(id)).any { v ->
        WidgetHost.name(v) == view && generateSequence(v) { it.parent as? android.view.View }.all { it.visibility == android.view.View.VISIBLE }
    }

    /** True when some opaque pixel of [b] has about the colour [c]. */
    fun has(b: Bitmap, c: Int): Boolean {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return px.any { Color.alpha(it) > 200 && abs(Color.red(it) - Color.red(c)) < 40 && abs(Color.green(it) - Color.green(c)) < 40 && abs(Color.blue(it) - Color.blue(c)) < 40 }
    }

    /** True when [b] shows the pixels of drawable [name] (decoded, sampled at the top middle, on the frame). */
    fun showsDrawable(b: Bitmap, name: String): Boolean {
        val ctx = WidgetHost.context
        val d = android.graphics.BitmapFactory.decodeResource(ctx.resources, ctx.resources.getIdentifier(name, "drawable", ctx.packageName))
        return b.getPixel(b.width / 2, b.height / 32) == d.getPixel(d.width / 2, d.height / 32)
    }

    /** The pixels of [b], a drawing of [root], in the middle square of view [view], a quarter as wide as the view is short. */
    fun middle(root: android.view.View, b: Bitmap, view: String): IntArray {
        val v = WidgetHost.views(root).first { WidgetHost.name(it) == view }
        var x = 0
        var y = 0
        generateSequence(v) { it.parent as? android.view.View }.forEach { x += it.left; y += it.top }
        val s = minOf(v.width, v.height) / 4
        return IntArray(s * s).also { b.getPixels(it, 0, s, x + (v.width - s) / 2, y + (v.height - s) / 2, s, s) }
    }

    /** Reports a new size to the widget as the launcher does. */
    fun resize(p: Class<out AppWidgetProvider>, id: Int, wDp: Int, hDp: Int) {
        val o = WidgetHost.size(wDp, hDp)
        AppWidgetManager.getInstance(WidgetHost.context).updateAppWidgetOptions(id, o)
        WidgetHost.deliver(p, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o))
    }

    /**
     * Places [p] and reads [view]; saves [b] and delivers [action] (one its onReceive handles), and checks that [view]
     * changed; then a resize must give [sized] a new size; then [bad] settings must show what the defaults showed.
     * [then] checks what [b] shows, given the id, [view] as placed and [view] after [b].
     */
    fun check(p: Class<out AppWidgetProvider>, view: String, b: Array<Pair<String, Any>>, action: String = Intent.ACTION_DATE_CHANGED,
              sized: String? = view, bad: Array<Pair<String, Any>> = emptyArray(), then: (Int, Bitmap, Bitmap) -> Unit = { _, _, _ -> }) {
        val id = WidgetHost.place(p)
        val a = img(id, view)
        assertTrue("$view drawn", WidgetHost.inked(a) > 0)
        set(*b)
        WidgetHost.deliver(p, Intent(action))
        val after = img(id, view)
        assertFalse("$view changed by the settings", a.sameAs(after))
        then(id, a, after)
        if (sized != null) {
            val before = img(id, sized).let { it.width to it.height }
            resize(p, id, 400, 300)
            assertNotEquals("$sized redrawn at the new size", before, img(id, sized).let { it.width to it.height })
        }
        if (bad.isNotEmpty()) {
            WidgetHost.prefs().edit().clear().commit()
            WidgetHost.update(p, id)
            val defaults = img(id, view)
            set(*bad)
            WidgetHost.update(p, id)
            assertTrue("bad settings fall back to the defaults", defaults.sameAs(img(id, view)))
        }
    }
}
