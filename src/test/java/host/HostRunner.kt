/*
 * Runs the app headless under Robolectric as a single test, with every input taken from system
 * properties. Local forecast and prayer-timing servers are started only when no base URL is given,
 * and only those are closed at the end. Launch comes first, then each scripted channel call.
 * Whatever the app sent to Dart and the services it started or stopped are printed after each
 * step. The widget loop then places each named provider at one size, draws it and saves a PNG.
 */
package host

import android.app.Application
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.bravovel.widget.MainActivity
import forecast.ForecastServer
import timings.TimingsServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.WidgetHost

/**
 * The start command (see README, "Start"): loads what the Flutter side saved (-Dhost.prefs), launches MainActivity,
 * plays the channel calls Dart would make (-Dhost.calls) and places widgets (-Dhost.widgets), printing what it sees
 * and writing each widget to <build dir>/host/<provider>.png. Purchase and trial keys are never written.
 */
@RunWith(RobolectricTestRunner::class)
class HostRunner {
    /**
     * Matches anywhere in a key, ignoring case, so a key such as "isPremiumUser" is skipped.
     */
    private val paidKey = Regex("(?i)premium|purchase|trial|paid")

    @Test
    fun start() {
        val forecast = if (System.getProperty("weather.forecast.base") == null) ForecastServer() else null
        forecast?.let { System.setProperty("weather.forecast.base", it.baseUrl) }
        val timings = if (System.getProperty("prayer.timings.base") == null) TimingsServer() else null
        timings?.let { System.setProperty("prayer.timings.base", it.baseUrl) }
        try {
            System.getProperty("host.prefs")?.takeIf { it.isNotBlank() }?.let { loadPrefs(File(it)) }
            val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
            val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
            // With its own forecast server, waits up to 100 × 50 ms, or five seconds, for the
            // first forecast request.
            for (i in 0 until 100) if (forecast?.answers?.isEmpty() == true) Thread.sleep(50)
            settle()
            // seen counts the Dart messages already printed, so each report prints only the new
            // ones.
            var seen = report(messenger, 0, "launch")
            for (call in split(System.getProperty("host.calls") ?: "")) {
                // Splits a call into channel, method and JSON at the first two whitespace runs.
                // Padding with two empty strings lets a call with no arguments still destructure,
                // and its blank JSON gives null args.
                val (channel, method, json) = (call.trim().split(Regex("\\s+"), 3) + listOf("", "")).take(3)
                val args = json.takeIf { it.isNotBlank() }?.let { plain(JSONTokener(it).nextValue()) }
                val result = messenger.handleFromDart(channel, MethodCall(method, args))
                // Settles up to 60 times while the call is unanswered. Each settle idles the
                // looper 100 ms and sleeps 20 ms.
                for (i in 0 until 60) if (!result.answered) settle() else break
                println("call $channel $method ${args ?: ""} -> $result")
                seen = report(messenger, seen, "  ")
            }
            // host.size is in pixels, defaulting to 800x400, and is turned into whole dp. For
            // example, 800 px at density 2 gives 400 dp.
            val (w, h) = (System.getProperty("host.size") ?: "800x400").split('x').map { it.trim().toInt() }
            val out = File(System.getProperty("build.dir") ?: "target", "host").apply { mkdirs() }
            val dp = WidgetHost.context.resources.displayMetrics.density
            val size = WidgetHost.size((w / dp).toInt(), (h / dp).toInt())
            for (name in (System.getProperty("host.widgets") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                // The widget is laid out at the dp size but drawn at the pixel size given.
                val view = WidgetHost.view(WidgetHost.place(provider(name), size))
                val bitmap = WidgetHost.draw(view, w, h)
                val png = File(out, "$name.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("widget $name -> $png texts=${WidgetHost.texts(view)} images=${WidgetHost.images(view).keys}")
                services("  ")
            }
        } finally {
            forecast?.close()
            timings?.close()
        }
    }

    /** Writes each {file, key, value} (a list, or an object keyed by file) with the type its JSON value has. */
    private fun loadPrefs(file: File) {
        // Takes either [{file, key, value}, ...], where file defaults to HomeWidgetPreferences, or
        // {file: {key: value}}.
        val root = JSONTokener(file.readText()).nextValue()
        val entries = if (root is JSONArray) {
            (0 until root.length()).map { root.getJSONObject(it) }
                .map { Triple(it.optString("file", "HomeWidgetPreferences"), it.getString("key"), it.get("value")) }
        } else {
            val byFile = root as JSONObject
            byFile.keys().asSequence().flatMap { f -> byFile.getJSONObject(f).let { o -> o.keys().asSequence().map { Triple(f, it, o.get(it)) } } }.toList()
        }
        for ((name, key, value) in entries) {
            if (paidKey.containsMatchIn(key)) {
                println("prefs: $key not written (purchase and trial keys are the Flutter side's after a purchase)")
                continue
            }
            val edit = WidgetHost.prefs(name).edit()
            // Whole numbers that fit an Int are stored as Int and larger ones as Long. Other
            // numbers are narrowed to Float. Strings, nested JSON and JSON null are stored as
            // their text.
            when (value) {
                is Boolean -> edit.putBoolean(key, value)
                is Int -> edit.putInt(key, value)
                is Long -> edit.putLong(key, value)
                is Number -> edit.putFloat(key, value.toFloat())
                else -> edit.putString(key, value.toString())
            }
            // Each entry is committed on its own, so entries written before a failing one stay.
            edit.commit()
            println("prefs: $name $key = $value")
        }
    }

    private fun report(messenger: BinaryMessenger, from: Int, label: String): Int {
        val sent = messenger.sent
        sent.drop(from).forEach { println("$label sent to Dart: ${it.channel} ${it.method} ${it.arguments ?: ""}") }
        services(label)
        return sent.size
    }

    /** The services started and stopped since the last report, as Android would start and stop them. */
    private fun services(label: String) {
        val app = shadowOf(WidgetHost.context as Application)
        generateSequence { app.nextStartedService }.forEach { println("$label started service: ${it.component?.shortClassName}") }
        // Each generateSequence drains its queue until it returns null, so a later call prints
        // only newer services.
        generateSequence { app.nextStoppedService }.forEach { println("$label stopped service: ${it.component?.shortClassName}") }
    }

    private fun settle() {
        // The looper is idled for 100 ms of virtual time. The real sleep gives background threads
        // time to post further work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    /** Splits the calls at each ';' outside JSON strings. */
    private fun split(calls: String): List<String> {
        val parts = mutableListOf(StringBuilder())
        var quoted = false
        var escaped = false
        for (c in calls) {
            if (c == ';' && !quoted) parts.add(StringBuilder()) else parts.last().append(c)
            if (escaped) escaped = false else if (c == '\\') escaped = true else if (c == '"') quoted = !quoted
        }
        return parts.map { it.toString() }.filter { it.isNotBlank() }
    }

    /**
     * Turns parsed JSON into plain Maps, Lists and nulls, recursively, for the MethodCall
     * arguments.
     */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    /**
     * A dotted name is used as given. A bare name is tried in the app package first, then in the
     * render package.
     */
    @Suppress("UNCHECKED_CAST")
    private fun provider(name: String): Class<out AppWidgetProvider> =
        (if ('.' in name) listOf(name) else listOf("com.bravovel.widget.$name", "app.widget.render.$name"))
            .firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() } as? Class<out AppWidgetProvider>
            ?: error("no widget provider $name")
}
