// Stand-in for Flutter's MethodChannel (io.flutter.plugin.common), not the Flutter engine's code: a named channel
// on a BinaryMessenger stand-in, which keeps the registered handler and records the calls sent towards Dart.
package io.flutter.plugin.common

/** A named channel for method calls between the native side and Dart, carried by [messenger]. */
class MethodChannel(private val messenger: BinaryMessenger, val name: String) {

    /** Handles the calls that Dart makes on a channel. */
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** Takes the single answer to a method call. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** Registers [handler] for calls from Dart on this channel's name; null removes it. */
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    /** Sends a call towards Dart; [callback], if any, awaits Dart's answer. */
    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.send(name, method, arguments, callback)
}
