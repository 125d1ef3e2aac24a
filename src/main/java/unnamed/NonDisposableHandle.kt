/*
 * A do-nothing handle for when nothing needs to be released: it has no parent and refuses every
 * child cancellation by returning false.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

internal object NonDisposableHandle : DisposableHandle, ChildHandle {
    override fun dispose() {}
    override val parent: Job? get() = null
    override fun childCancelled(cause: Throwable): Boolean = false
    override fun toString(): String = "NonDisposableHandle"
}
