/*
 * Coroutine context element that serves as its own lookup key.
 */
package unnamed

object ContextMarker : CoroutineContext.Key<ContextMarker>, CoroutineContext.Element {
    override val key: CoroutineContext.Key<*>
        get() = this
}
