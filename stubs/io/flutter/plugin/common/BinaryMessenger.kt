// Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common), not the Flutter engine's code: no Dart VM
// runs here, so this messenger keeps, per channel name, the handler that the native side registered, and keeps in
// order what the native side sent towards Dart.
package io.flutter.plugin.common

/**
 * Carries method-channel traffic between the native side and a Dart side that the host plays: [sent] lists, in
 * order, each call made towards Dart; [handleFromDart] plays a call from Dart into the registered handler.
 */
class BinaryMessenger {
    /** One call sent towards Dart: its channel, method, arguments and the callback awaiting Dart's reply. */
    class Sent(val channel: String, val method: String, val arguments: Any?, val callback: MethodChannel.Result?) {
        override fun toString() = "Sent($channel, $method, $arguments)"
    }

    /** The answer a handler gave to a call from Dart; [kind] stays null until the handler answers. */
    class RecordedResult : MethodChannel.Result {
        @Volatile var kind: String? = null
            private set
        var value: Any? = null
            private set
        var errorCode: String? = null
            private set
        var errorMessage: String? = null
            private set
        var errorDetails: Any? = null
            private set

        val answered: Boolean get() = kind != null

        override fun success(result: Any?) {
            answer("success"); value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer("error")
            this.errorCode = errorCode; this.errorMessage = errorMessage; this.errorDetails = errorDetails
        }

        override fun notImplemented() = answer("notImplemented")

        private fun answer(kind: String) {
            check(this.kind == null) { "Reply already submitted" }
            this.kind = kind
        }

        override fun toString() = when (kind) {
            "success" -> "success($value)"
            "error" -> "error($errorCode, $errorMessage, $errorDetails)"
            else -> kind ?: "unanswered"
        }
    }

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val sentCalls = ArrayList<Sent>()

    /** The calls sent towards Dart, oldest first. */
    val sent: List<Sent> get() = synchronized(sentCalls) { sentCalls.toList() }

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) = synchronized(handlers) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun send(channel: String, method: String, arguments: Any?, callback: MethodChannel.Result?) {
        synchronized(sentCalls) { sentCalls.add(Sent(channel, method, arguments, callback)) }
    }

    /**
     * Plays [call] as if Dart had invoked it on [channel]: hands it to the handler registered under that name and
     * returns the result that keeps the handler's answer. A handler may answer later (from a posted runnable), so
     * check [RecordedResult.answered] after idling the looper. With no handler registered the answer is
     * notImplemented, as Dart would see it.
     */
    fun handleFromDart(channel: String, call: MethodCall): RecordedResult {
        val result = RecordedResult()
        val handler = synchronized(handlers) { handlers[channel] }
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
        return result
    }
}
