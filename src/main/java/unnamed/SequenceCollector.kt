/*
 * Abstract suspending sink in which subclasses decide how iterators and single values are
 * consumed; each collectSequence call asks the sequence for a fresh iterator.
 */
package unnamed

public abstract class SequenceCollector<T> {
    public abstract suspend fun collectIterator(iterator: Iterator<T>)
    
    public abstract suspend fun emitValue(value: T)

    /** Passes the sequence's iterator to [collectIterator]. */
    public suspend fun collectSequence(sequence: Sequence<T>) {
        collectIterator(sequence.iterator())
    }
}
