// Stand-in for Flutter's MethodCall (io.flutter.plugin.common), not the Flutter engine's code.
package io.flutter.plugin.common

/** A call's method name and its arguments, as Dart sent them. */
class MethodCall(val method: String, val arguments: Any?) {
    override fun toString() = "MethodCall($method, $arguments)"
}
