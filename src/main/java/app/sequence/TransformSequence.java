package app.sequence;

/**
 * Pairs a sequence with the function that its iterators apply to each element: MappingIterator maps the elements
 * of a SequenceSource, FilteredIterator keeps those of an ArrayIterable that the function accepts.
 */
public final class TransformSequence {
    public final Object sequence;
    public final Object function;

    public TransformSequence(Object sequence, Object function) {
        this.sequence = sequence;
        this.function = function;
    }
}
