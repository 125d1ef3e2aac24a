/*
 * Both registrations use the fragment itself as the listener, so one instance receives events from
 * onCreate until onDestroy, including while its view is gone. onAdStateChanged maps LOADED,
 * SHOWED, FAILED and CLOSE to the four hooks and drops NONE; a config change reaches
 * onAdConfigLoaded only for FINISH. Subclasses override just the hooks they need, since the
 * defaults do nothing.
 */
package unnamed

import android.os.Bundle
import androidx.fragment.app.Fragment
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType

/**
 * Base for fragments that react to ad events: the fragment twin of BaseAdActivity. It registers
 * for ad states and the ad config in onCreate, drops them in onDestroy (safe to repeat), and routes
 * each event to an overridable hook.
 */
open class BaseAdFragment : Fragment(), AdStateListener, AdConfigListener {

    override fun onAdStateChanged(
        state: AdStateListener.AdState,
        adCachePosition: AdCachePosition,
        position: AdPosition,
        type: AdType,
        adSource: AdSource
    ) {
        when (state) {
            AdStateListener.AdState.LOADED -> onAdLoaded(adCachePosition, position, type, adSource)
            AdStateListener.AdState.SHOWED -> onAdShowed(adCachePosition, position, type, adSource)
            AdStateListener.AdState.FAILED -> onAdFailed(adCachePosition, position, type, adSource)
            AdStateListener.AdState.CLOSE -> onAdClosed(adCachePosition, position, type, adSource)
            else -> {}
        }
    }

    override fun onStateChanged(state: AdConfigListener.ConfigState) {
        if (state == AdConfigListener.ConfigState.FINISH) onAdConfigLoaded()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AdStateObservers refuses duplicates, so a repeated register leaves one entry, and its
        // events arrive posted to the main thread, where fragment UI work is allowed.
        AdStateObservers.register(this)
        AdConfigObservers.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // An ad event dispatched before this but not yet run will not reach the fragment, because
        // the listener list is read only when the post runs.
        AdStateObservers.unregister(this)
        AdConfigObservers.unregister(this)
    }

    open fun onAdConfigLoaded() {
    }

    open fun onAdLoaded(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
    }

    open fun onAdFailed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
    }

    open fun onAdShowed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
    }

    open fun onAdClosed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
    }
}
