// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine), not the Flutter engine's code: it runs no
// Dart; it holds the messenger that method channels use and the plug-ins attached to it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

/** Holds the Dart executor's messenger and the plug-ins attached to this engine. */
class FlutterEngine(context: Context) {
    private val applicationContext: Context = context.applicationContext ?: context

    val dartExecutor = DartExecutor()

    val plugins = PluginRegistry()

    /** Detaches every plug-in, as a destroyed engine does. */
    fun destroy() = plugins.removeAll()

    /** The plug-ins attached to the engine. */
    inner class PluginRegistry {
        private val attached = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

        /** Attaches [plugin], handing it the application context and the messenger; a second one of a class is ignored. */
        fun add(plugin: FlutterPlugin) {
            if (attached.containsKey(plugin.javaClass)) return
            attached[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding())
        }

        fun removeAll() {
            val all = attached.values.toList()
            attached.clear()
            all.forEach { it.onDetachedFromEngine(binding()) }
        }

        private fun binding() = FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor.binaryMessenger)
    }
}
