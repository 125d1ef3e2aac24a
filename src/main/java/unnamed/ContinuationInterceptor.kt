package unnamed

import kotlin.coroutines.Continuation

/**
 * Context element under the single Key; get and minusKey also accept a polymorphic ElementKey
 * whose base key covers this interceptor's key.
 */
public interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * The key that defines *the* context interceptor.
     */
    public companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    /**
     * Returns the context element for this interceptor instance.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        /**
         * A polymorphic key matches only if it is a super-key of this element's key and tryCast
         * accepts this instance.
         */
        if (key is ElementKey<*, *>) {
            return if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
        }

        return if (ContinuationInterceptor === key) this as E else null
    }

    /**
     * Returns context without the interceptor element for this interceptor instance.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key is ElementKey<*, *>) {
            // Removal under a polymorphic key needs the same two checks as get; otherwise this
            // element stays.
            if (key.isSubKey(this.key) && key.tryCast(this) != null) EmptyCoroutineContext else this
        } else {
            if (ContinuationInterceptor === key) EmptyCoroutineContext else this
        }

    /**
     * Returns a wrapper continuation that encloses the given [continuation],
     * intercepting the original continuation's resumption.
     */
    public fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    /**
     * Releases a continuation previously returned by [interceptContinuation].
     */
    public fun releaseInterceptedContinuation(continuation: Continuation<*>)
}
