package app.sequence;

import collections.SequenceIterator;

import java.util.Iterator;

import markers.MappedMarker;

public final class Sequence implements Iterable, MappedMarker {
    public final TransformSequence source;

    public Sequence(TransformSequence source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        // Each call builds a fresh iterator over the same source instead of sharing one.
        return new SequenceIterator(this.source);
    }
}
