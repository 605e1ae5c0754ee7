/*
 * Groups helpers used by widget code. It maps encoded enum names to 1-based ordinals, writes
 * indexed strings to a SharedPreferences editor, builds bitmaps, canvases and paints, assembles
 * and pads strings, sizes text paints, logs errors and looks up widget ids. No state is shared
 * between the methods, so they can be called in any order. Several methods near the end only
 * forward their arguments to another method.
 */
package app.log

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import java.util.ArrayList

object WidgetHelpers {
    // Enum values are represented by their 1-based ordinals.
    fun parseBrightness(value: String?): Int {
        // Scans the ordinals in order and returns the first one whose encoded name equals value,
        // so "Brightness.dark" gives 2. The else branch is never reached because the range stops
        // at 2.
        for (ordinal in 1..2) {
            val encodedName = when (ordinal) {
                1 -> "Brightness.light"
                2 -> "Brightness.dark"
                else -> throw NullPointerException()
            }
            if (encodedName == value) return ordinal
        }
        throw NoSuchFieldException("No such Brightness: $value")
    }

    fun parseHapticFeedbackType(value: String?): Int {
        for (ordinal in 1..8) {
            val encodedName: String? = when (ordinal) {
                // Ordinal 1 has no name, so a null argument matches it and returns 1 instead of
                // throwing; "HapticFeedbackType.heavyImpact" gives 4.
                1 -> null
                2 -> "HapticFeedbackType.lightImpact"
                3 -> "HapticFeedbackType.mediumImpact"
                4 -> "HapticFeedbackType.heavyImpact"
                5 -> "HapticFeedbackType.selectionClick"
                6 -> "HapticFeedbackType.successNotification"
                7 -> "HapticFeedbackType.warningNotification"
                8 -> "HapticFeedbackType.errorNotification"
                else -> throw NullPointerException()
            }
            if (encodedName == value) return ordinal
        }
        throw NoSuchFieldException("No such HapticFeedbackType: $value")
    }

    fun parseSystemSoundType(value: String?): Int {
        for (ordinal in 1..3) {
            val encodedName = when (ordinal) {
                1 -> "SystemSoundType.click"
                2 -> "SystemSoundType.tick"
                3 -> "SystemSoundType.alert"
                else -> throw NullPointerException()
            }
            if (encodedName == value) return ordinal
        }
        throw NoSuchFieldException("No such SoundType: $value")
    }

    /**
     * Appends c to the caller's list in place and returns the next position, e.g. index 4 with
     * step 2 gives 6.
     */
    fun addCharAndAdvance(c: Char, list: ArrayList<Char>, index: Int, step: Int): Int {
        list.add(c)
        return index + step
    }

    /**
     * The key is prefix followed by index, so prefix "p" with index 3 writes "p3". apply() saves
     * asynchronously on each call, and the result is offset plus step, not index.
     */
    fun putIndexedStringAndAdvance(prefix: String, index: Int, editor: SharedPreferences.Editor, value: String, offset: Int, step: Int): Int {
        editor.putString("$prefix$index", value).apply()
        return offset + step
    }

    fun createFilledBitmap(width: Int, height: Int, config: Bitmap.Config, checkName: String, color: Int): Bitmap =
        Bitmap.createBitmap(width, height, config).apply { eraseColor(color) }

    fun createCanvas(bitmap: Bitmap, checkName: String, target: Bitmap): Canvas = Canvas(target)

    fun createTextPaint(textSize: Float, flags: Int, color: Int): Paint =
        Paint(flags).apply { this.color = color; this.textSize = textSize }

    fun createColorPaint(flags: Int, color: Int): Paint = Paint(flags).apply { this.color = color }

    fun createShaderPaint(flags: Int, gradient: LinearGradient): Paint = Paint(flags).apply { this.shader = gradient }

    /**
     * The builder is changed in place, so the returned string includes anything already in it:
     * builder "a", text "x=" and value 5 give "ax=5".
     */
    fun appendToBuilder(value: Int, text: String, builder: StringBuilder): String {
        builder.append(text)
        builder.append(value)
        return builder.toString()
    }

    /**
     * Every occurrence of placeholder is replaced. padStart only adds zeros, so value 7 at width 3
     * gives "007" while 1234 stays "1234".
     */
    fun formatPadded(text: String, value: Int, width: Int, placeholder: String): String =
        text.replace(placeholder, value.toString().padStart(width, '0'))

    fun concatThree(a: String, b: String, c: String): String = "$a$b$c"

    fun applyTextStyle(context: Context, unit: Int, size: Float, paint: Paint, typeface: Typeface?) {
        // applyDimension converts size from the given unit to pixels using the display metrics, so
        // the same size in sp grows with the user's font scale.
        paint.textSize = TypedValue.applyDimension(unit, size, context.resources.displayMetrics)
        paint.typeface = typeface
    }

    fun logError(prefix: String, message: String?, tag: String) {
        // The string template prints a null message as the text "null".
        Log.e(tag, "$prefix$message")
    }

    fun logErrorWithException(prefix: String, message: String?, tag: String, e: Exception) {
        Log.e(tag, "$prefix$message", e)
    }

    fun logErrorWithThrowable(prefix: String, message: String?, tag: String, e: Throwable) {
        Log.e(tag, "$prefix$message", e)
    }

    /** Same as [putIndexedStringAndAdvance]. */
    fun putIndexedString(prefix: String, index: Int, editor: SharedPreferences.Editor, value: String, offset: Int, step: Int): Int =
        putIndexedStringAndAdvance(prefix, index, editor, value, offset, step)

    /** Same as [logError]. */
    fun log(prefix: String, message: String?, tag: String) = logError(prefix, message, tag)

    /** Same as [logErrorWithThrowable]. */
    fun logFailure(prefix: String, message: String?, tag: String, e: Throwable) = logErrorWithThrowable(prefix, message, tag, e)

    /** Same as [getWidgetIds]. */
    fun getAppWidgetIds(context: Context, providerClass: Class<*>, manager: AppWidgetManager): IntArray =
        getWidgetIds(context, providerClass, manager)

    /**
     * The ComponentName pairs the context's package with providerClass, so the result holds the
     * ids of every placed widget of that provider.
     */
    fun getWidgetIds(context: Context, providerClass: Class<*>, manager: AppWidgetManager): IntArray =
        manager.getAppWidgetIds(ComponentName(context, providerClass))
}
