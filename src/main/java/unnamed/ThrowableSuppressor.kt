/*
 * Records a secondary exception by adding it to the cause's suppressed list.
 */
package unnamed

internal open class ThrowableSuppressor : ExceptionHelper() {
    override fun recordException(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
