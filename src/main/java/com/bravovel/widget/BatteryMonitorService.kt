package com.bravovel.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import app.widget.render.WidgetRenderer

/**
 * Keeps the system-info widgets' battery line current: while running it listens to the battery
 * and power broadcasts (which reach only receivers registered in code) and redraws the
 * SystemInfoWidgetProvider widgets when the level or charging state changes. From Android 8 on it
 * runs in the foreground with an ongoing notification, as the widget starts it from the background.
 */
class BatteryMonitorService : Service() {
    private var receiver: BroadcastReceiver? = null
    private var lastLevel = -2
    private var lastCharging: Boolean? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("battery_monitor_channel", "مراقبة البطارية", NotificationManager.IMPORTANCE_LOW))
            startForeground(1003, Notification.Builder(this, "battery_monitor_channel")
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("مراقبة البطارية").setOngoing(true).build())
        }
        if (receiver == null) {
            val r = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val level = WidgetRenderer.getBatteryLevel(context)
                    val charging = WidgetRenderer.isCharging(context)
                    if (level != lastLevel || charging != lastCharging) {
                        lastLevel = level; lastCharging = charging
                        WidgetRenderer.updateSystemInfoWidgets(context)
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_BATTERY_CHANGED)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(r, filter)
            receiver = r
        }
        return START_STICKY
    }

    override fun onDestroy() {
        receiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        receiver = null
        super.onDestroy()
    }
}
