/*
 * Iterates lazily over the source's backing list and yields only the ApplicationInfo entries for
 * which the source's function returns true. A lookahead of one element lives in nextItem. The
 * state field records whether that lookahead is still to be computed, is ready, or has found
 * nothing left, and both hasNext and next compute it on demand.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import collections.ArrayIterable;
import kotlin.jvm.internal.markers.KMappedMarker;
import android.content.pm.ApplicationInfo;
import app.widget.render.AppInfoMapper;

public final class FilteredIterator implements Iterator, KMappedMarker {
    public Object nextItem;
    public final TransformSequence source;
    // -1: not yet computed, 0: exhausted, 1: nextItem holds a matching element
    public int state;
    public final Iterator iterator;

    public FilteredIterator(TransformSequence source) {
        this.source = source;
        // The source's sequence must be an ArrayIterable whose items field is a List. Otherwise
        // the constructor fails with a ClassCastException.
        this.iterator = ((List) ((ArrayIterable) source.sequence).items).iterator();
        this.state = -1;
    }

    public final void computeNext() {
        while (this.iterator.hasNext()) {
            Object item = this.iterator.next();
            // Each element is cast to ApplicationInfo before the predicate runs, and the
            // predicate's result must be a Boolean.
            if (((Boolean) ((AppInfoMapper) this.source.function).invoke((ApplicationInfo) item)).booleanValue()) {
                this.nextItem = item;
                this.state = 1;
                return;
            }
        }
        // Once the state is 0 it stays 0, so later hasNext or next calls do not scan the list
        // again. next then throws NoSuchElementException.
        this.state = 0;
    }

    @Override
    public final boolean hasNext() {
        if (this.state == -1) {
            computeNext();
        }
        return this.state == 1;
    }

    @Override
    public final Object next() {
        if (this.state == -1) {
            computeNext();
        }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }
        Object item = this.nextItem;
        // The state is reset to -1 so that the next call searches for a fresh match instead of
        // returning the same item again. Clearing nextItem drops the iterator's reference to the
        // item it has just returned.
        this.nextItem = null;
        this.state = -1;
        return item;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
