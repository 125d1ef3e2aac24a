/*
 * Abstract base for read-only collections; it adds no members to Kotlin's Collection.
 */
package unnamed

abstract class BaseCollection<E> : Collection<E> {
}
