package J0

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callback that stores fresh group standings in a group widget's preferences ("all_groups", keyed
 * by group number) without changing the shown group or redrawing; the next update shows them.
 * [kind] is 7, the standings save, for its one caller.
 */
class PostTask(val preferences: SharedPreferences, val kind: Int) : (Map<Int, List<JSONObject>?>) -> Unit {
    override fun invoke(groups: Map<Int, List<JSONObject>?>) {
        val obj = JSONObject()
        for ((group, rows) in groups) obj.put(group.toString(), JSONArray(rows ?: emptyList<JSONObject>()))
        preferences.edit().putString("all_groups", obj.toString()).apply()
    }
}
