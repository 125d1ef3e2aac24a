/*
 * Wraps an iterator, or a seed and a step function, as a Sequence; the iterator-backed form allows
 * a single pass only.
 */
package unnamed

public fun <T> toSequence(iterator: Iterator<T>): Sequence<T> = object : Sequence<T> {
    override fun iterator(): Iterator<T> = iterator
}.constrainOnce()

/**
 * A null seed yields an empty sequence, and nextFunction is never called.
 */
public fun <T : Any> generateSequenceFrom(seed: T?, nextFunction: (T) -> T?): Sequence<T> =
    if (seed == null) EmptySequence else GeneratorSequence({ seed }, nextFunction)

public fun <T> Sequence<T>.constrainOnce(): Sequence<T> =
    if (this is ConstrainedSequence<T>) this else ConstrainedSequence(this)
