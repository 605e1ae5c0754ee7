package background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.widget.render.updateMatchListWidgets
import com.bravovel.widget.BracketWidgetProvider
import render.updateMatchHorizontalWidgets
import render.updateMatchWidgets

/**
 * Receives the widgets' refresh taps (action "es.antonborri.home_widget.action.BACKGROUND") and
 * redraws from the data the Flutter side saved: "matchwidget://refresh" redraws every match
 * widget, "bracketwidget://refresh" asks BracketWidgetProvider to reload its teams.
 */
open class BackgroundRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.data?.scheme) {
            "matchwidget" -> {
                updateMatchWidgets(context)
                updateMatchListWidgets(context)
                updateMatchHorizontalWidgets(context)
            }
            "bracketwidget" -> BracketWidgetProvider().onReceive(context, Intent("BRACKET_REFRESH"))
        }
    }
}
