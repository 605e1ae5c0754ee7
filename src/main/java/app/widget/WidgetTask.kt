/*
 * Runs one of many main-thread jobs selected by the integer kind, casting the single target object
 * to whatever type that branch needs. Several branches post this same instance back to a Handler,
 * so the object itself is the repeating token, and keeping the reference lets the owner cancel it
 * with removeCallbacks. Kinds 12, 14 and 15 repost unconditionally, while kind 13 and the fallback
 * branch stop once the service's destroyed flag is set. The remaining kinds do one-shot work, such
 * as showing the keyboard, flushing a LiveData pending value or rebuilding a toolbar menu.
 */
package app.widget

import actionbar.ToolbarMenuHost
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Rect
import android.graphics.Shader
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import app.widget.render.ClockWallpaperEngine
import app.widget.render.FontRegistry
import app.widget.render.WidgetRenderer
import client.RemoteClient
import com.bravovel.widget.BatteryDualWidgetProvider
import com.bravovel.widget.ClockUpdateService
import com.bravovel.widget.MatchLiveNotificationService
import com.bravovel.widget.TestNowBarService
import com.google.android.gms.common.api.internal.A_2
import com.google.android.gms.common.api.internal.q_2
import com.google.android.gms.tasks.TaskCompletionSource
import common.Defaults
import connection.ConnectionCallbacks
import java.io.IOException
import keys.KeyStateSession
import keys.KeyStates
import listview.HoverListView
import menus.MenuModel
import state.StateController
import status.ConnectionStatus
import tracking.StateTracker
import tracking.TrackerState
import java.util.Locale

/**
 * The target must match the type cast in the branch for kind, or run throws ClassCastException;
 * any kind not listed, including negative values, falls into the else branch.
 */
class WidgetTask(val target: Any, val kind: Int) : Runnable {
    /**
     * Fixes kind at 5, the branch that casts target to A_2.
     */
    constructor(api: A_2) : this(api, 5)
    override fun run() {
        when (kind) {
            0 -> {
                val v = target as View
                val imm = v.context.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                // The flag value 1 is InputMethodManager.SHOW_IMPLICIT, so the keyboard is
                // requested, not forced.
                imm.showSoftInput(v, 1)
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val liveData =
                    target as LiveData<Any?>
                // The pending value is taken and reset to NOT_SET under the same lock postValue
                // uses, so a later postValue sees NOT_SET and schedules a fresh dispatch instead
                // of overwriting a value that is being delivered.
                var pendingData: Any?
                synchronized(liveData.mDataLock) {
                    pendingData = liveData.mPendingData
                    liveData.mPendingData = LiveData.NOT_SET
                }
                // setValue runs outside the lock so observers are not called while the lock is
                // held.
                liveData.setValue(pendingData)
            }
            2 -> (target as StateController).setState(0)
            3 -> (target as q_2).d()
            4 -> {
                // The disconnect message uses the runtime class name of the client object.
                val client = ((target as ConnectionCallbacks).owner as q_2).b

                (client as RemoteClient).disconnect(
                    client.javaClass.name + " disconnecting because it was signed out."
                )            }
            5 -> {
                val api = target as A_2
                api.l.f(ConnectionStatus(4, null, null))
            }
            6 -> {
                // trySetException returns false when the task already completed, so the warning is
                // logged only when the timeout actually wins over a reply.
                if ((target as TaskCompletionSource<*>).trySetException(
                        IOException("TIMEOUT")
                    )
                ) {
                    Log.w("Rpc", "No response")
                }
            }
            7 -> {
                val t = target as ToolbarMenuHost
                val window = t.windowCallback
                val menu = t.obtainMenu()

                // Only a MenuModel can defer change notifications; for other menus the wrapper is
                // null and the calls below are skipped.
                val wrapper = menu as? MenuModel

                wrapper?.suspendUpdates()

                try {
                    menu.clear()
                    // && short-circuits, so onPreparePanel is not called when onCreatePanelMenu
                    // declines the panel.
                    val shouldCreateDefault =
                        window.onCreatePanelMenu(0, menu) &&
                                window.onPreparePanel(0, null, menu)

                    // If either callback returns false, the menu is emptied again so no half-built
                    // menu is shown.
                    if (!shouldCreateDefault) {
                        menu.clear()
                    }
                } finally {
                    // Resuming in finally keeps updates from staying suspended when a window
                    // callback throws.
                    wrapper?.resumeUpdates()
                }
            }
            8 -> {
                (target as HoverListView).pendingHover = null
                // The pending hover is cleared first so the recomputed drawable state no longer
                // includes it.
                target.drawableStateChanged()
            }
            9 -> (target as Toolbar).u()
            10 -> {
                val tracker = target as StateTracker
                // The tracker goes back to Initial only when needsReset says so; otherwise this
                // run does nothing.
                if (tracker.needsReset()) {
                    tracker.setState(TrackerState.Initial, Defaults.NONE)
                }
            }
            11 -> {
                val store = (
                        target as KeyStateSession
                        ).store
                // The store is reset before DEFAULT is written under key 24, and the same state
                // object is then committed.
                store.reset(0)
                val keyState = KeyStates.DEFAULT

                store.put(24, keyState)
                target.commit(keyState)
            }
            12 -> {
                val ctx = target as Context
                // All three readings are compared with static fields on the provider, shared by
                // every run. For example, with phone 80, watch 60 and not charging unchanged, the
                // redraw is skipped; plugging in a charger flips isCharging and forces a redraw.
                val phoneLevel = WidgetRenderer.getBatteryLevel(ctx)
                val watchLevel = WidgetRenderer.getWatchBatterySetting(ctx)
                val isCharging = WidgetRenderer.isCharging(ctx)

                // تحديث فقط عند تغيير القيمة
                if (phoneLevel != BatteryDualWidgetProvider.lastPhoneLevel ||
                    watchLevel != BatteryDualWidgetProvider.lastWatchLevel ||
                    isCharging != BatteryDualWidgetProvider.lastCharging
                ) {

                    BatteryDualWidgetProvider.lastPhoneLevel = phoneLevel
                    BatteryDualWidgetProvider.lastWatchLevel = watchLevel
                    BatteryDualWidgetProvider.lastCharging = isCharging

                    WidgetRenderer.updateBatteryDualWidgets(ctx)
                }

                // كرر بعد 30 ثانية
                BatteryDualWidgetProvider.handler?.postDelayed(this, 30_000L)
            }
            13 -> {
                val service = target as ClockUpdateService

                // ✅ تحقق مزدوج قبل التنفيذ
                if (service.destroyed) return

                // Catching Throwable keeps one failed tick from ending the loop, which repeats
                // every 1000 ms while the service lives.
                try {
                    WidgetRenderer.updateAnalogClockWidgets(service)
                    service.updateNotification()
                } catch (e: Throwable) {
                    Log.e("ClockUpdateService", "فشل التحديث الدوري: ${e.message}", e)
                } finally {
                    // ✅ تحقق مزدوج بعد التنفيذ قبل إعادة الجدولة
                    if (!service.destroyed) service.handler.postDelayed(this, 1000L)
                }
            }
            14 -> {
                val engine = target as ClockWallpaperEngine
                val service = engine.clockService
                val clockPaint = engine.textPaint
                val holder = engine.surfaceHolder
                // When the surface is not ready, lockCanvas returns null and the frame is retried
                // a second later without drawing.
                val canvas = holder.lockCanvas() ?: run {
                    engine.handler.postDelayed(this, 1000L)
                    return
                }
                try {
                    val prefs = service.applicationContext.getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE
                    )

                    val activeBg      = prefs.getString("flutter.selected_bg", "default") ?: "default"
                    // Positions are stored as string fractions of the canvas; "0.25" on a
                    // 1080-pixel-wide canvas gives 270, and a missing or unparsable value centres
                    // the clock at 0.5.
                    val clockX        = (prefs.getString("flutter.${activeBg}_x", null)?.toFloatOrNull() ?: 0.5f) * canvas.width
                    val clockY        = (prefs.getString("flutter.${activeBg}_y", null)?.toFloatOrNull() ?: 0.5f) * canvas.height
                    val sizeValue     = prefs.getString("flutter.${activeBg}_fontSize", null)?.toFloatOrNull() ?: 200f
                    // An out-of-range size is clamped, so 800 becomes 600 and 20 becomes 50.
                    val fontSize      = sizeValue.coerceIn(50f, 600f)
                    val fontName      = prefs.getString("flutter.clock_font", "sample3") ?: "sample3"
                    // Colours are stored as Long and toInt keeps the low 32 bits as the ARGB int;
                    // the default 0xFFFFFFFF becomes -1, opaque white.
                    val clockColor    = prefs.getLong("flutter.clock_color", 0xFFFFFFFF).toInt()
                    val showArabic    = prefs.getBoolean("flutter.clock_arabic_nums", true)
                    val use12h        = prefs.getBoolean("global_use12h", true)
                    val clockOpacity  = ClockWallpaperEngine.getFloatPref(prefs, "flutter.clock_opacity", 1.0f)
                    val gradientEnabled = prefs.getBoolean("flutter.clock_gradient", false)
                    val gradientColor2  = prefs.getLong("flutter.clock_gradient_color2", 0xFFFFFF00).toInt()

                    val now     = java.util.Calendar.getInstance()
                    // Index 1 of the returned array feeds the month drawable name and index 0
                    // feeds the year text.
                    val hijri   = ClockWallpaperEngine.toHijriDate(now)
                    val hmelady  = hijri[1]
                    val assets = hijri[0]
                    // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 for the melade
                    // drawable names.
                    val melady  = now.get(java.util.Calendar.MONTH) + 1
                    val year    = if (showArabic) ClockWallpaperEngine.toArabicDigits(now.get(java.util.Calendar.YEAR).toString()) else now.get(java.util.Calendar.YEAR).toString()
                    val day     = now.get(java.util.Calendar.DAY_OF_WEEK)
                    val hyear   = if (showArabic) ClockWallpaperEngine.toArabicDigits(assets.toString()) else assets.toString()

                    val bgPath = prefs.getString("flutter.back_image", null)
                    val fgPath = prefs.getString("flutter.front_image", null)

                    // Decoding happens only when a path changes. decodeFile returns null for an
                    // unreadable file, and the last path is stored even then, so a failing path is
                    // not retried every second.
                    if (bgPath != engine.lastBgPath) {
                        engine.cachedBg = try {
                            if (bgPath != null)BitmapFactory.decodeFile(bgPath)
                            else null
                        } catch (e: Exception) {
                            null
                        }
                        engine.lastBgPath = bgPath
                    }
                    if (fgPath != engine.lastFgPath) {
                        engine.cachedFg = try {
                            if (fgPath != null)BitmapFactory.decodeFile(fgPath)
                            else null
                        } catch (e: Exception) {
                            null
                        }
                        engine.lastFgPath = fgPath                    }
                    val bg = engine.cachedBg
                    if (bg != null) {
                        // The cached bitmap keeps its original size and is scaled to the canvas on
                        // every frame.
                        val bgScaled = Bitmap.createScaledBitmap(bg, canvas.width, canvas.height, true)
                        canvas.drawBitmap(bgScaled, 0f, 0f, null)
                    } else {
                        // Without a background, the black fill wipes the previous frame.
                        canvas.drawColor(Color.BLACK)
                    }
                    // Layers are drawn back to front: background, month images, day, year texts,
                    // time, then foreground on top.
                    run {
                        val hijriDrawable = engine.loadDrawable("month$hmelady")
                        engine.drawImageLayer(canvas, prefs, "flutter.service_hijri", hijriDrawable)
                    }
                    run {
                        val milady = engine.loadDrawable("melade$melady")
                        engine.drawImageLayer(canvas, prefs, "flutter.service_miladi", milady)
                    }
                    engine.drawDayNumber(canvas, prefs, day)
                    engine.drawTextLayer(canvas, prefs, "flutter.service_hijriYear", hyear, fontName)
                    engine.drawTextLayer(canvas, prefs, "flutter.service_miladiYear", year, fontName)
                    val timePaint = clockPaint
                    val typeface = FontRegistry.getTypeface(service.applicationContext, fontName)
                    timePaint.setTypeface(typeface)
                    timePaint.setTextSize(fontSize)
                    // Black clock text gets a half-transparent white glow; any other colour gets a
                    // black shadow.
                    timePaint.setShadowLayer(12f, 0f, 0f,
                        if (clockColor == Color.BLACK) Color.argb(128, 255, 255, 255) else Color.BLACK
                    )
                    var hour    = now.get(java.util.Calendar.HOUR_OF_DAY)
                    val minute  = now.get(java.util.Calendar.MINUTE)
                    // In 12-hour mode 0 becomes 12, 13 becomes 1, and 12 stays 12.
                    if (use12h) { hour %= 12; if (hour == 0) hour = 12 }
                    // Locale.US yields ASCII digits before the optional conversion to Arabic
                    // digits.
                    var timeText = String.format(Locale.US, "%02d:%02d", hour, minute)
                    if (showArabic) timeText = ClockWallpaperEngine.toArabicDigits(timeText)
                    val bounds = Rect()
                    // The bounds height is used to put the baseline at clockY plus half the text
                    // height.
                    timePaint.getTextBounds(timeText, 0, timeText.length, bounds)
                    if (gradientEnabled) {
                        // The gradient runs across the measured text width, centred on clockX.
                        val textWidth = timePaint.measureText(timeText)
                        timePaint.setShader(
                            LinearGradient(
                                clockX - textWidth / 2f, clockY,
                                clockX + textWidth / 2f, clockY,
                                ClockWallpaperEngine.withAlpha(clockOpacity, clockColor),
                                ClockWallpaperEngine.withAlpha(clockOpacity, gradientColor2),
                                Shader.TileMode.CLAMP
                            )
                        )
                        // Paint alpha also scales a shader, so opaque white keeps an alpha left by
                        // an earlier plain-colour frame from dimming the gradient.
                        timePaint.setColor(Color.WHITE)
                    } else {
                        timePaint.setShader(null)
                        timePaint.setColor(ClockWallpaperEngine.withAlpha(clockOpacity, clockColor))
                    }
                    canvas.drawText(timeText, clockX, clockY + bounds.height() / 2f, timePaint)
                    // The shared paint is cleared so later uses do not inherit the gradient.
                    timePaint.setShader(null)

                    val fg = engine.cachedFg
                    if (fg != null) {
                        val fgScaled = Bitmap.createScaledBitmap(fg, canvas.width, canvas.height, true)
                        canvas.drawBitmap(fgScaled, 0f, 0f, null)
                    }
                } finally {
                    // The canvas is posted in finally so the surface is released even when drawing
                    // throws.
                    holder.unlockCanvasAndPost(canvas)
                }
                engine.handler.postDelayed(this, 1000L)
            }
            15 -> {
                val service = target as MatchLiveNotificationService
                val match = service.findCurrentMatch()
                val notification = service.buildNotification(match)
                val nm = service.getSystemService(NotificationManager::class.java)
                // The fixed id 997 replaces the same notification each minute instead of adding
                // new ones.
                nm.notify(997, notification)
                service.handler.postDelayed(this, 60_000L)
            }
            else -> {
                // Like kind 13, this checks destroyed before and after the refresh, so no tick is
                // posted after teardown.
                val service = target as TestNowBarService

                if (service.destroyed) return

                try {
                    service.refreshNotification()
                } catch (e: Throwable) {
                    Log.e("NowBar", "فشل التحديث: ${e.message}", e)
                } finally {
                    if (!service.destroyed) service.handler.postDelayed(this, 60_000L)
                }
            }
        }
    }
}
