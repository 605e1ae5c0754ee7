/*
 * Resume frame for ProviderLoader.load: it stores the resumed value and re-enters load with
 * itself, so load continues from the point recorded in label.
 */
package app.glance;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProviderContinuation extends ContinuationImpl {
    public Object result;
    public final ProviderLoader loader;
    public int label;

    public ProviderContinuation(ProviderLoader providerLoader, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.loader = providerLoader;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit tells load it is being resumed rather than newly called.
        this.label |= Integer.MIN_VALUE;
        return ProviderLoader.load(this.loader, this);
    }
}
