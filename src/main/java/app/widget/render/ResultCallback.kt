package app.widget.render

import io.flutter.plugin.common.MethodChannel

/**
 * Answers NowBarPlugin's startService (kind 0) or stopService (kind 1) call once the service
 * state is known: true when the Now Bar ended up running after a start, or stopped after a stop.
 */
class ResultCallback(private val result: MethodChannel.Result, private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(running: Boolean) {
        result.success(if (kind == 0) running else !running)
    }
}
