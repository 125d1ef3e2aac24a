/*
 * Fills the native slots of AdCache and marks their shows. load builds a fresh ad carrying the
 * close and ad-button statuses, stores it and then starts its loader. onAdShow stamps the
 * position, counts the show in AdPolicy and reports SHOWED itself. A shown native ad stays in its
 * slot, flagged isShowed; the interstitial cache empties its slot instead.
 */
package unnamed

import com.pelronix.ravo.dao.MyNativeAd
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType

/** The native slots: each load puts a new MyNativeAd in the slot and starts its AdMob loader. */
class NativeAdCache private constructor() {

    fun load(
        adId: String,
        pos: AdCachePosition,
        type: AdType,
        source: AdSource,
        closeButtonStatus: Int,
        adButtonStatus: Int,
        isConnectedAd: Boolean = false
    ) {
        val ad = MyNativeAd()
        ad.adId = adId
        ad.adCachePosition = pos
        ad.adType = type
        ad.adSource = source
        ad.adPosition = AdPosition.NULL
        ad.closeButtonStatus = closeButtonStatus
        ad.adButtonStatus = adButtonStatus
        ad.isConnectedAd = isConnectedAd
        val loader = AdLoaders.AdmobAdloader(ad)
        ad.nativeAdLoader = loader
        // The one loader is kept under both fields, so code reading either field reaches the same
        // instance.
        ad.admobAdloader = loader
        AdCache.put(pos, AdCache.AdCacheEntry(nativeAd = ad))
        loader.load()
    }

    /** Marks the slot's ad shown at [position], counts the show for the daily limits, reports SHOWED. */
    fun onAdShow(position: AdPosition, cachePos: AdCachePosition) {
        val ad = AdCache.getCachedAd(cachePos)?.nativeAd ?: return
        ad.adPosition = position
        ad.isShowed = true
        AdPolicy.recordShow(position)
        AdStateObservers.dispatch(AdLoadState.SHOWED, cachePos, position, ad.adType, ad.adSource)
    }

    companion object {
        private val instance = NativeAdCache()

        fun getInstance() = instance
    }
}
