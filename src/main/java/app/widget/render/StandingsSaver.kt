/*
 * Acts as a callback that receives group standings keyed by group number. It serializes them into
 * one JSON object stored under "all_groups", resets "current_group" to 1, and then asks the
 * provider to redraw the given widget.
 */
package app.widget.render

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import com.bravovel.widget.GroupStandingsWidgetProvider
import org.json.JSONArray
import org.json.JSONObject

class StandingsSaver(
        val preferences: SharedPreferences,
        val provider: GroupStandingsWidgetProvider,
        val context: Context,
        val appWidgetManager: AppWidgetManager,
        val widgetId: Int
) : (Map<Int, List<JSONObject>?>) -> Unit {

        override fun invoke(groups: Map<Int, List<JSONObject>?>) {
                val obj = JSONObject()
                for ((groupNum, entries) in groups) {
                        // Group numbers become string keys such as "3", because JSON object keys
                        // must be strings; each group's entries become one array.
                        obj.put(groupNum.toString(), JSONArray(entries))
                }
                preferences
                        .edit()
                        .putString("all_groups", obj.toString())
                        .putInt("current_group", 1)
                        .apply()
                provider.updateWidget(widgetId, appWidgetManager, context)
        }
}
