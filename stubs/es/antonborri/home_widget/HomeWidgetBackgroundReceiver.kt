// Stand-in for the home_widget plug-in's HomeWidgetBackgroundReceiver (a Flutter plug-in no registry here serves),
// not its code: the plug-in hands a widget's background request to a Dart callback; no Dart runs here, so this
// receiver keeps each request's URI, in order, for the host to read.
package es.antonborri.home_widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Takes a widget's background request (action [ACTION_BACKGROUND], data = the request URI) meant for Dart. */
class HomeWidgetBackgroundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_BACKGROUND) synchronized(requests) { requests.add(intent.data) }
    }

    companion object {
        const val ACTION_BACKGROUND = "es.antonborri.home_widget.action.BACKGROUND"

        private val requests = ArrayList<Uri?>()

        /** The URIs of the background requests received so far, oldest first. */
        @JvmStatic
        val received: List<Uri?> get() = synchronized(requests) { requests.toList() }
    }
}
