/*
 * Exposes the COROUTINE_SUSPENDED marker that UndispatchedStart compares block results against.
 */
package unnamed

open class SuspendIntrinsics : SuspendIntrinsicsBase() {
    companion object {
        @JvmStatic
        fun getCoroutineSuspended(): Any {
            return CoroutineSingletons.COROUTINE_SUSPENDED
        }
    }
}
