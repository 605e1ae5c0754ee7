/*
 * Lazily yields every element of the source sequence after passing it through the source's
 * function. The function runs once per next() call.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class MappingIterator implements Iterator, KMappedMarker {
    public final TransformSequence source;
    public final Iterator iterator;

    public MappingIterator(TransformSequence source) {
        this.source = source;
        this.iterator = ((SequenceSource) source.sequence).iterator();
    }

    @Override
    public final boolean hasNext() {
        // Delegates directly, so this iterator yields exactly as many results as the underlying
        // sequence has elements.
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // The source's function must accept each element the underlying iterator produces, and
        // results are not cached.
        return ((Function1) this.source.function).invoke(this.iterator.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
