package com.google.android.gms.internal.measurement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bravovel.widget.BatteryDualWidgetProvider

/**
 * Battery broadcast receiver that BatteryDualWidgetProvider registers at run time (the battery
 * broadcast reaches only receivers registered in code). Kind 1 hands each battery or power
 * broadcast to the dual battery widget, which redraws when a reading changed.
 */
class v6_2(private val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (kind == 1) BatteryDualWidgetProvider().onReceive(context, intent)
    }
}
