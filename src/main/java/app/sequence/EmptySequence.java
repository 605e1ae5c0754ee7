/*
 * A single shared sequence source whose iterator is the shared empty iterator, so iterating it
 * yields nothing.
 */
package app.sequence;

import collections.EmptyIterator;

import java.util.Iterator;

public final class EmptySequence implements SequenceSource {
    public static final EmptySequence INSTANCE = new EmptySequence();

    @Override
    public final Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}
