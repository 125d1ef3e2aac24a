/*
 * Minimal sequence type: anything that yields a fresh iterator, usable in for loops.
 */
package unnamed

interface ValueSequence<out T> {
    operator fun iterator(): Iterator<T>
}
