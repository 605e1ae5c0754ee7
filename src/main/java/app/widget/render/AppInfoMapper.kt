package app.widget.render

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * Maps an installed application for the widgets.
 * Mode 0 tells whether the app has a launch intent; any other mode builds a map
 * with the app's name, package and Base64 icon.
 */
class AppInfoMapper(private val packageManager: PackageManager, private val mode: Int) :
    (ApplicationInfo) -> Any {
    /**
     * Returns a Boolean for mode 0 and a Map<String, String> for every other mode, so callers must
     * cast according to the mode they passed.
     */
    override fun invoke(info: ApplicationInfo): Any {
        return when (mode) {
            // returns whether the app can be launched
            0 -> { packageManager.getLaunchIntentForPackage(info.packageName) != null }
            // returns Map<String,String> (name, package, icon)
            else -> { val iconBase64 = try {
                // If loading or encoding the icon throws, the icon becomes an empty string and the
                // name and package are still returned.
                val icon = packageManager.getApplicationIcon(info)
                WidgetRenderer.drawableToBase64(icon)
            } catch (_: Exception) { "" }

                val label = packageManager.getApplicationLabel(info).toString()
                val pkg = info.packageName
                mapOf(
                    "name" to label,
                    "package" to pkg,
                    "icon" to iconBase64
                )}

        }
    }
}
