/*
 * Fans ad state changes out to registered listeners: logLoad writes one log line under the
 * ADS_STATE tag and hands the event to AdStateObservers.dispatch, which posts it to the main
 * thread. Listeners sit in a copy-on-write list, so registering or unregistering from any thread,
 * even inside a callback, does not disturb a delivery in progress.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.LogUtils
import java.util.concurrent.CopyOnWriteArrayList
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType

interface AdStateListener {
    enum class AdState { LOADED, SHOWED, FAILED, CLOSE, NONE }

    fun onAdStateChanged(
        state: AdState,
        adCachePosition: AdCachePosition,
        position: AdPosition,
        type: AdType,
        adSource: AdSource
    )
}

typealias AdLoadState = AdStateListener.AdState

/** Tells the registered screens what happened to an ad, always on the main thread. */
object AdStateObservers {
    private val listeners = CopyOnWriteArrayList<AdStateListener>()

    fun register(listener: AdStateListener) {
        // addIfAbsent keeps a listener that registers twice from getting each event twice.
        listeners.addIfAbsent(listener)
    }

    fun unregister(listener: AdStateListener) {
        listeners.remove(listener)
    }

    fun dispatch(state: AdLoadState, pos: AdCachePosition, position: AdPosition, type: AdType, source: AdSource) {
        // The list is read when the posted block runs, not when dispatch is called, so a listener
        // that unregisters before then misses the event.
        Handler(Looper.getMainLooper()).post {
            listeners.forEach { it.onAdStateChanged(state, pos, position, type, source) }
        }
    }
}

fun logLoad(state: AdLoadState, pos: AdCachePosition, position: AdPosition, type: AdType, source: AdSource) {
    LogUtils.i("ADS_STATE", "$state $pos $position $type $source")
    AdStateObservers.dispatch(state, pos, position, type, source)
}
