package log

import android.util.Log

/** Logs [prefix] followed by [message] as an error under [tag]; a null message logs as "null". */
fun logError(prefix: String, message: String?, tag: String) {
    Log.e(tag, prefix + message)
}
