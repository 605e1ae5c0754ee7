/*
 * An Iterable view of a TransformSequence. Each call to iterator() creates a new SequenceIterator
 * over the same source, so the view can be looped over more than once.
 */
package app.sequence;

import collections.SequenceIterator;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class Sequence implements Iterable, KMappedMarker {
    public final TransformSequence source;

    public Sequence(TransformSequence source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return new SequenceIterator(this.source);
    }
}
