/*
 * Broadcasts the state of the ad config to registered listeners, always on the main thread. On
 * FINISH it also passes a FINISH task state on to AdTaskObservers.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

interface AdConfigListener {
    /** SUCCESS: AdDefinitions holds a new config; FINISH: the per-slot lists are built from it. */
    enum class ConfigState { SUCCESS, FAILED, FINISH }

    fun onStateChanged(state: ConfigState)
}

/** Tells the listeners, on the main thread, where the ad config stands. */
object AdConfigObservers {
    /**
     * Copy-on-write, so listeners may register or unregister from any thread, even inside a
     * callback, without breaking a running loop; addIfAbsent keeps duplicates out.
     */
    private val listeners = CopyOnWriteArrayList<AdConfigListener>()

    fun register(listener: AdConfigListener) {
        listeners.addIfAbsent(listener)
    }

    fun unregister(listener: AdConfigListener) {
        listeners.remove(listener)
    }

    fun update(state: AdConfigListener.ConfigState) {
        // The list is read when the post runs, not now, so a listener registered in between still
        // gets this state.
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onStateChanged(state) } }
        // Called at once on the calling thread, while the listener notifications are still queued
        // on the main thread.
        if (state == AdConfigListener.ConfigState.FINISH) AdTaskObservers.dispatch(AdTaskListener.TaskState.FINISH)
    }
}
