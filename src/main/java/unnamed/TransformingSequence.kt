/*
 * Lazy mapping sequence: each next() pulls one element from the source iterator and applies the
 * transformer, so nothing runs before iteration and each iterator() starts afresh.
 */
package unnamed

class TransformingSequence<T, R> constructor(
    private val sequence: ValueSequence<T>,
    private val transformer: (T) -> R
) : ValueSequence<R> {
    override fun iterator(): Iterator<R> {
        return object : Iterator<R> {
            val sourceIterator: Iterator<T> = sequence.iterator()
            override fun hasNext(): Boolean {
                return sourceIterator.hasNext()
            }

            override fun next(): R {
                return transformer.invoke(sourceIterator.next())
            }
        }
    }
}
