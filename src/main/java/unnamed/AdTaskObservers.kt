/*
 * Same pattern as AdStateObservers with a single FINISH state: listeners sit in a copy-on-write
 * list with duplicates refused, and each dispatch posts one main-thread pass over the list as it
 * stands when the post runs.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

interface AdTaskListener {
    enum class TaskState { FINISH }

    fun onTaskStateChanged(state: TaskState)
}

/** Tells the registered screens, on the main thread, that the ad slots are set up (FINISH). */
object AdTaskObservers {
    private val listeners = CopyOnWriteArrayList<AdTaskListener>()

    fun register(listener: AdTaskListener) {
        listeners.addIfAbsent(listener)
    }

    fun unregister(listener: AdTaskListener) {
        listeners.remove(listener)
    }

    fun dispatch(state: AdTaskListener.TaskState) {
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onTaskStateChanged(state) } }
    }
}
