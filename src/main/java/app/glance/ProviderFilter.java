/*
 * A suspend step over mutable preferences that prunes the provider-name set. It keeps only names
 * contained in excluded and deletes the "provider:" entry of each removed name. It returns either
 * the untouched input or a rebuilt preferences object.
 */
package app.glance;

import styling.WidgetStyler;

import app.bitmap.CommonUtils;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import e6.k_2;
import e6.v_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Drops every stored provider that is missing from the given set, together with its per-provider entry.
 */
public final class ProviderFilter extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object input;
    public final Set excluded;

    public ProviderFilter(Set excluded, Continuation continuation) {
        super(2, continuation);
        this.excluded = excluded;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each run gets a new instance that carries the same set and takes the incoming
        // preferences as its input.
        ProviderFilter providerFilter = new ProviderFilter(excluded, continuation);
        providerFilter.input = obj;
        return providerFilter;
    }

    @Override
    public final Object invoke(Object mutablePreferences, Object continuation) {
        // The first argument must be an h0.b_2; the body runs once with Unit as the resumed value.
        ProviderFilter providerFilter = (ProviderFilter) create((h0.b_2) mutablePreferences, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        return providerFilter.invokeSuspend(unit);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        CommonUtils.throwIfFailed(obj);
        h0.b_2 mutablePreferences = (h0.b_2) this.input;
        h0.e_2 preferencesKey = GlanceAppWidgetManager.providersKey;
        // If nothing is stored under the key, the input is returned unchanged.
        Set set = (Set) mutablePreferences.c(preferencesKey);
        if (set != null) {
            Iterable iterable = (Iterable) set;
            ArrayList arrayList = new ArrayList();
            for (Object obj2 : iterable) {
                // Collects the names to drop, in stored order.
                if (!this.excluded.contains((String) obj2)) {
                    arrayList.add(obj2);
                }
            }
            // If no name is dropped, the input object is returned as is and no new object is
            // built.
            if (!arrayList.isEmpty()) {
                // Edits go to a new h0.b_2 built from the input's contents rather than to the
                // input itself.
                h0.b_2 mutablePreferences2 = new h0.b_2(v_2.w0(mutablePreferences.a()), false);
                Collection remaining;
                if (arrayList.isEmpty()) {
                    remaining = k_2.h1(iterable);
                } else if (arrayList instanceof Set) {
                    remaining = new LinkedHashSet<>();
                    for (Object obj2 : iterable) {
                        if (!((Set) arrayList).contains(obj2)) {
                            remaining.add(obj2);
                        }
                    }
                } else {
                    // Keeps the stored order: stored {a, b, c} with excluded {b} gives dropped [a,
                    // c] and remaining {b}.
                    LinkedHashSet copy = new LinkedHashSet<>(set);
                    copy.removeAll(arrayList);
                    remaining = copy;
                }
                mutablePreferences2.e(preferencesKey, remaining);
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    Monitor monitor = GlanceAppWidgetManager.lock;
                    // The entry of each dropped name goes too: for name a, the key "provider:a" is
                    // removed.
                    h0.e_2 preferencesKey2 = WidgetStyler.preferenceKey("provider:" + str);
                    monitor.getClass();
                    mutablePreferences2.d(preferencesKey2);
                }
                // The result wraps the edited contents with true where the working copy used
                // false.
                return new h0.b_2(v_2.w0(mutablePreferences2.a()), true);
            }
        }
        return mutablePreferences;
    }
}
