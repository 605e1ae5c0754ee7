/*
 * Keeps the platform AppWidgetManager and Context for widget work, plus shared statics: a logger,
 * a lock object and the preference key for the stored set of provider names that ProviderFilter
 * prunes. The state field is built from an S_2 wrapping this instance.
 */
package app.glance;

import styling.WidgetStyler;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import androidx.lifecycle.S_2;

import com.google.android.gms.internal.play_billing.q0_2;

import d6.j;

import effects.BackgroundEffectFactory;

public final class GlanceAppWidgetManager {
    public final AppWidgetManager appWidgetManager;
    public final Context context;
    public final j state;
    public static final g0.b_2 logger = BackgroundEffectFactory.create("GlanceAppWidgetManager", null, null, 14);
    public static final Monitor lock = new Monitor();
    /**
     * Key under which a Set of provider name strings is stored.
     */
    public static final h0.e_2 providersKey = WidgetStyler.setKey("list::Providers");
    public static d0.i_2 cachedManager;

    public GlanceAppWidgetManager(Context context) {
        this.context = context;
        this.appWidgetManager = AppWidgetManager.getInstance(context);
        // Assigned last, so context and appWidgetManager are already set when this instance is
        // passed to S_2.
        this.state = q0_2.K(new S_2(this, 4));
    }
}
