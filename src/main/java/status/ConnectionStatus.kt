package status

import android.app.PendingIntent

/** A connection's status: its code, the intent that resolves it and a message, when there are. */
class ConnectionStatus(val statusCode: Int, val resolution: PendingIntent?, val message: String?)
