package com.bravovel.widget

import android.app.NotificationManager
import app.widget.render.WidgetBitmaps

/**
 * NotificationManager.canPostPromotedNotifications (Android 16, API 36), reached by reflection
 * because the SDK compiled against (35) lacks it; false where the platform has none.
 */
internal fun NotificationManager.canPostPromotedNotifications(): Boolean =
    WidgetBitmaps.findMethod(javaClass, "canPostPromotedNotifications")?.invoke(this) as? Boolean ?: false
