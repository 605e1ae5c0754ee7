package app.glance;

import kotlin.coroutines.Continuation;

/**
 * Loads the providers in steps that may suspend; ProviderContinuation resumes {@link #load} from its saved label.
 */
public abstract class ProviderLoader {
    /** Runs (or resumes) the load of {@code loader}; returns its value or COROUTINE_SUSPENDED. */
    public static Object load(ProviderLoader loader, Continuation continuation) {
        return loader.load(continuation);
    }

    protected abstract Object load(Continuation continuation);
}
