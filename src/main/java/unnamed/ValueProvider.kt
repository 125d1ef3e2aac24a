/*
 * A ValueSource whose instances can also be used as () -> V functions.
 */
package unnamed

public interface ValueProvider<V> : ValueSource<V>, () -> V {
    override fun get(): V
}
