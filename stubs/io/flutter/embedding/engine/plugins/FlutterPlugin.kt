// Stand-in for Flutter's FlutterPlugin (io.flutter.embedding.engine.plugins), not the Flutter engine's code.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/** A plug-in that an engine attaches and detaches. */
interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What an engine hands a plug-in: the application context and the engine's messenger. */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
