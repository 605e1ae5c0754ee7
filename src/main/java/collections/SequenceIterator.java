package collections;

import app.sequence.MappingIterator;
import app.sequence.TransformSequence;

import java.util.Iterator;

/**
 * Iterates a TransformSequence: each element of its source with the function applied, as MappingIterator does.
 */
public final class SequenceIterator implements Iterator {
    private final Iterator mapped;

    public SequenceIterator(TransformSequence source) {
        this.mapped = new MappingIterator(source);
    }

    @Override
    public boolean hasNext() {
        return mapped.hasNext();
    }

    @Override
    public Object next() {
        return mapped.next();
    }
}
