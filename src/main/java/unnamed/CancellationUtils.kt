/*
 * Builds a CancellationException from a message and attaches the given, possibly null, cause.
 */
package unnamed

import java.util.concurrent.CancellationException

public fun cancellationException(message: String?, cause: Throwable?): CancellationException {
    val exception = CancellationException(message)
    exception.initCause(cause)
    return exception
}
