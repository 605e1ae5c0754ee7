package collections;

import java.util.List;

/**
 * Holds the list of items that a FilteredIterator walks.
 */
public final class ArrayIterable {
    public final List items;

    public ArrayIterable(List items) {
        this.items = items;
    }
}
