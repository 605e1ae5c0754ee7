package com.google.android.gms.internal.play_billing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * The project's bracket drawing, under the name a shrinker gave it (nothing here is billing):
 * [w] draws the 32-team bracket of BracketWidgetProvider, [K] makes GlanceAppWidgetManager's
 * state. Base of app.sequence.Provider.
 */
abstract class q0_2 {
    companion object {
        /** The state held for [spec]'s target. */
        @JvmStatic
        fun K(spec: androidx.lifecycle.S_2): d6.j = d6.j(spec)

        /**
         * A [sizePx] square: [bgColor] under [background] (softened when [blur]), [title] on top,
         * the first 16 of [teams] down the left and the others down the right, each with its flag
         * from [flags] when there is one, joined round by round towards the final in the middle
         * by lines of [lineColor].
         */
        @JvmStatic
        fun w(
            sizePx: Int, teams: List<String>, flags: Map<String, Bitmap>, background: Bitmap?,
            title: String, lineColor: Int, bgColor: Int, blur: Boolean
        ): Bitmap {
            val s = sizePx.coerceAtLeast(1).toFloat()
            val bmp = Bitmap.createBitmap(sizePx.coerceAtLeast(1), sizePx.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(bgColor)
            if (background != null) {
                val src = if (blur) Bitmap.createScaledBitmap(background, (background.width / 16).coerceAtLeast(1), (background.height / 16).coerceAtLeast(1), true) else background
                canvas.drawBitmap(src, null, RectF(0f, 0f, s, s), Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 90 })
            }
            val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = s * 0.05f; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
            }
            val top = s * 0.1f
            canvas.drawText(title, s / 2, top * 0.7f, titlePaint)

            val margin = s * 0.02f
            val slotH = (s - top - margin) / 16
            val nameW = s * 0.17f
            val roundW = (s / 2 - margin - nameW) / 4.5f
            val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = lineColor; strokeWidth = (s / 300f).coerceAtLeast(1f); style = Paint.Style.STROKE }
            val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = slotH * 0.42f }
            for (side in 0..1) {
                // x grows towards the centre on the left side and shrinks on the right one.
                fun x(d: Float) = if (side == 0) d else s - d
                for (i in 0 until 16) {
                    val name = teams.getOrNull(side * 16 + i) ?: ""
                    val cy = top + slotH * (i + 0.5f)
                    val flag = flags[name]
                    val f = slotH * 0.7f
                    if (flag != null) {
                        val l = if (side == 0) margin else s - margin - f
                        canvas.drawBitmap(flag, null, RectF(l, cy - f / 2, l + f, cy + f / 2), null)
                    }
                    namePaint.textAlign = if (side == 0) Paint.Align.LEFT else Paint.Align.RIGHT
                    canvas.drawText(name, x(margin + f * 1.2f), cy + namePaint.textSize / 3, namePaint)
                }
                // Each round joins pairs of the previous round's slots into one slot further in.
                var count = 16
                var start = margin + nameW
                var step = slotH
                while (count > 1) {
                    for (p in 0 until count / 2) {
                        val y1 = top + step * (2 * p + 0.5f)
                        val y2 = y1 + step
                        canvas.drawLine(x(start), y1, x(start + roundW / 2), y1, line)
                        canvas.drawLine(x(start), y2, x(start + roundW / 2), y2, line)
                        canvas.drawLine(x(start + roundW / 2), y1, x(start + roundW / 2), y2, line)
                        canvas.drawLine(x(start + roundW / 2), (y1 + y2) / 2, x(start + roundW), (y1 + y2) / 2, line)
                    }
                    count /= 2
                    step *= 2
                    start += roundW
                }
                canvas.drawLine(x(start), top + step / 2, x(s / 2 - roundW / 2), top + step / 2, line)
            }
            val cy = top + slotH * 8
            canvas.drawRoundRect(RectF(s / 2 - roundW / 2, cy - slotH, s / 2 + roundW / 2, cy + slotH), slotH / 3, slotH / 3, line)
            return bmp
        }
    }
}
