/*
 * Receives the Now Bar alarm broadcasts and, for each of its three action strings, adjusts the Now
 * Bar through WidgetBitmaps where needed and asks BackgroundEffectFactory to reschedule.
 */
package com.bravovel.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.widget.render.WidgetBitmaps
import app.effects.BackgroundEffectFactory

/**
 * 🔔 NowBarAlarmReceiver — معالج المنبهات التلقائية لإشعار "Now Bar"
 */
class NowBarAlarmReceiver : BroadcastReceiver() {
    
    /**
     * Actions are compared as exact strings, and an unmatched action does nothing. The show and
     * hide branches change the Now Bar state before rescheduling, while the reschedule action only
     * reschedules.
     */
    override fun onReceive(context: Context, intent: Intent) {
        
        when (intent.action) {
            "com.sample.widget.NOWBAR_AUTO_SHOW" -> {
                val wasActive = TestNowBarService.isActive
                
                WidgetBitmaps.setNowBarEnabled(context, false)
                
                // إعادة جدولة للمرة القادمة
                BackgroundEffectFactory.rescheduleNowBar(context)
            }
            
            "com.sample.widget.NOWBAR_AUTO_HIDE" -> {
                val wasActive = TestNowBarService.isActive
                
                // إيقاف الخدمة
                WidgetBitmaps.stopNowBarService(context)
                
                // إعادة جدولة للمرة القادمة
                BackgroundEffectFactory.rescheduleNowBar(context)
            }
            
            "com.sample.widget.NOWBAR_RESCHEDULE" -> {
                // إعادة جدولة كاملة
                BackgroundEffectFactory.rescheduleNowBar(context)
            }
        }
    }
}
