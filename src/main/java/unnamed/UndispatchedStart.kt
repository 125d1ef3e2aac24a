/*
 * Runs a suspendable block at once on the calling thread instead of dispatching it.
 * startUndispatched passes the block's outcome to the completion continuation, while
 * startUndispatchedOrReturn hands it back to its caller, returning the suspended marker while a
 * scoped coroutine still waits.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

object UndispatchedStart {
    @Suppress("UNCHECKED_CAST")
    fun <R, T> startUndispatched(block: (R, Continuation<T>) -> Any?, receiver: R, completion: Continuation<T>) {
        val probeCompletion = DebugProbes.probeCoroutineCreated(completion)
        var result: Any?
        try {
            val context: CoroutineContext = completion.context
            // The coroutine's thread context is installed for the block and restored in the
            // finally, even when the block throws.
            val oldValue: Any? = ThreadContexts.updateThreadContext(context, null)
            try {
                result = block.invoke(receiver, probeCompletion)
            } finally {
                ThreadContexts.restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            probeCompletion.resumeWith(Result.failure(e))
            return
        }
        // A suspended block resumes completion itself later, so nothing is resumed here.
        if (result !== SuspendIntrinsics.getCoroutineSuspended()) {
            probeCompletion.resumeWith(Result.success(result as T))
        }
    }

    fun <T, R> startUndispatchedOrReturn(coroutine: ScopedCoroutine<T>, receiver: R, block: (R, Continuation<T>) -> Any?): Any? {
        var result: Any?
        try {
            result = block.invoke(receiver, coroutine)
        } catch (e: Throwable) {
            result = CompletedExceptionally(e)
        }
        if (result === SuspendIntrinsics.getCoroutineSuspended()) return SuspendIntrinsics.getCoroutineSuspended()
        // Waiting children mean the caller must suspend, an exceptional state is rethrown, and any
        // other state is unboxed and returned as the value.
        val state = coroutine.makeCompletingOnce(result)
        return if (state === JobStates.COMPLETING_WAITING_CHILDREN) {
            SuspendIntrinsics.getCoroutineSuspended()
        } else if (state is CompletedExceptionally) {
            val cause = state.cause
            val continuation = coroutine.continuation
            throw if (DebugFlags.recoverStackTraces() && continuation is CoroutineStackFrame) {
                StackTraceRecovery.recoverStackTrace(cause, continuation)
            } else {
                cause
            }
        } else {
            JobStates.unboxState(state)
        }
    }
}
