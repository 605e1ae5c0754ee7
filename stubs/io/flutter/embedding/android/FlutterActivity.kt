// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android), not the Flutter engine's code: it shows
// no Flutter UI; it creates an engine stand-in in onCreate and lets the subclass configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** An activity that hosts a [FlutterEngine]: made in onCreate, configured by [configureFlutterEngine]. */
open class FlutterActivity : Activity() {
    /** The engine, from onCreate until onDestroy. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /** Called once the engine exists, to register channels and plug-ins on it. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
