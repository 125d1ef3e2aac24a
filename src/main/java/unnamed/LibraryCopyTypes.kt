/*
 * Supplies the small types that the coroutine and flow code in this package links against. Most
 * are thin: wrappers that delegate to the standard library, hooks for debugging, thread context
 * and stack-trace recovery that hand back their input or null, and bare interfaces. The one piece
 * with logic is a context chain. EmptyCoroutineContext ends it, each CombinedContext adds one
 * element on top of a left part, and ElementKey matches keys across a key hierarchy.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlin.sequences.constrainOnce as stdlibConstrainOnce

// The types the library copies in this package (AbstractFlow, ChannelSymbols, CoroutineContext, UndispatchedStart, …)
// use where Kotlin or kotlinx has no public type of the same shape, each as the plainest local type.
// `CoroutineContext` here is this package's copy; kotlin's is written out in full.

/** Hands each value to the wrapped collector; it keeps no intercepted continuation, so there is nothing to release. */
class SafeCollector<T>(collector: FlowCollector<T>, context: kotlin.coroutines.CoroutineContext) :
    FlowCollector<T> by collector {
    fun releaseIntercepted() {}
}

class Symbol(@JvmField val symbol: String) {
    /**
     * Prints the name in angle brackets, e.g. Symbol("X") prints <X>.
     */
    override fun toString(): String = "<$symbol>"
}

interface TypeContainer
interface Annotated

interface ChildHandle : DisposableHandle {
    val parent: Job?
    fun childCancelled(cause: Throwable): Boolean
}

/** A key for a group of elements: matches its own key and the topmost base key, and casts with [safeCast]. */
abstract class ElementKey<B : CoroutineContext.Element, E : B>(
    baseKey: CoroutineContext.Key<B>,
    private val safeCast: (element: CoroutineContext.Element) -> E?
) : CoroutineContext.Key<E> {
    /**
     * Collapses chains of keys: when baseKey is itself an ElementKey its topmost key is taken, so
     * a key built on a key built on K still reports K.
     */
    private val topmostKey: CoroutineContext.Key<*> = if (baseKey is ElementKey<*, *>) baseKey.topmostKey else baseKey

    fun tryCast(element: CoroutineContext.Element): E? = safeCast(element)

    /**
     * Matches by identity only, against this key or the topmost base key; an intermediate key in
     * the chain does not match.
     */
    fun isSubKey(key: CoroutineContext.Key<*>): Boolean = key === this || topmostKey === key
}

object EmptyCoroutineContext : CoroutineContext {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial
    /**
     * Adding to the empty context yields the other context unchanged.
     */
    override fun plus(context: CoroutineContext): CoroutineContext = context
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this
    override fun toString(): String = "EmptyCoroutineContext"
}

/** A context of [left] plus one [element]. */
class CombinedContext(private val left: CoroutineContext, private val element: CoroutineContext.Element) :
    CoroutineContext {
    /**
     * The newest element is checked first, so it shadows an element with the same key further
     * left.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = element[key] ?: left[key]

    /**
     * Folds the left part first, so operation sees elements in the order they were added.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // If the outer element matches, the left part is returned as it is; the left part is not
        // searched for a second match.
        if (element[key] != null) return left
        val newLeft = left.minusKey(key)
        return when {
            // Nothing was removed further left, so the same instance is kept instead of rebuilding
            // the chain.
            newLeft === left -> this
            // The left part emptied, so the single element stands as the whole context; e.g.
            // removing A from (A, B) gives B.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }
}

class PlatformDefaults {
    /** A scheduler as wide as the machine's processors. */
    fun createDefault(): SchedulerBase = object : SchedulerBase() {
        // availableProcessors is at least one, e.g. 8 on an eight-core device; each call builds a
        // new scheduler.
        override fun getParallelism(): Int = Runtime.getRuntime().availableProcessors()
    }

    companion object {
        @JvmField
        val instance = PlatformDefaults()
    }
}

/**
 * Iterates once: a second iteration throws IllegalStateException.
 */
internal class ConstrainedSequence<T>(sequence: Sequence<T>) : Sequence<T> by sequence.stdlibConstrainOnce()

internal object EmptySequence : Sequence<Nothing> by emptySequence()

/**
 * Starts from getInitialValue and ends at the first null, so a null initial value gives an empty
 * sequence.
 */
internal class GeneratorSequence<T : Any>(getInitialValue: () -> T?, getNextValue: (T) -> T?) :
    Sequence<T> by generateSequence(getInitialValue, getNextValue)

open class SuspendIntrinsicsBase

object CoroutineSingletons {
    /**
     * Forwards to the standard marker, so identity checks against it match what the standard
     * library's suspending functions return.
     */
    val COROUTINE_SUSPENDED: Any get() = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

abstract class EventLoopBase {
    abstract fun loopThread(): Thread
}

internal abstract class ExceptionHelper {
    abstract fun recordException(cause: Throwable, exception: Throwable)
}

interface ValueSource<V> {
    fun get(): V
}

object DebugProbes {
    /** No debug agent is installed here, so the completion is returned as it is. */
    fun <T> probeCoroutineCreated(completion: kotlin.coroutines.Continuation<T>): kotlin.coroutines.Continuation<T> =
        completion
}

object ThreadContexts {
    /** These copies install no thread-context elements: there is no state to save or restore. */
    fun updateThreadContext(context: kotlin.coroutines.CoroutineContext, countOrElement: Any?): Any? = null

    fun restoreThreadContext(context: kotlin.coroutines.CoroutineContext, oldState: Any?) {}
}

/** A coroutine scoped to [continuation], which it resumes when done. */
abstract class ScopedCoroutine<T>(val continuation: kotlin.coroutines.Continuation<T>) :
    kotlin.coroutines.Continuation<T> {
    abstract fun makeCompletingOnce(proposedUpdate: Any?): Any?
}

open class CompletedExceptionally(@JvmField val cause: Throwable)

object JobStates {
    @JvmField
    val COMPLETING_WAITING_CHILDREN = Symbol("COMPLETING_WAITING_CHILDREN")

    /** States are stored unboxed here, so a state is its own value. */
    fun unboxState(state: Any?): Any? = state
}

object DebugFlags {
    fun recoverStackTraces(): Boolean = false
}

object StackTraceRecovery {
    fun recoverStackTrace(exception: Throwable, continuation: kotlin.coroutines.Continuation<*>): Throwable = exception
}
