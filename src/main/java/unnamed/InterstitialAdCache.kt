/*
 * Fills and empties the interstitial slots of AdCache. load builds a fresh ad with its position
 * unset, stores it and only then starts its loader. onAdShow stamps the shown position, counts the
 * show in AdPolicy and empties the slot, so the next load starts from nothing. One shared instance
 * serves every caller.
 */
package unnamed

import com.pelronix.ravo.dao.MyInterstitialAd
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType

/** The interstitial slots: each load puts a new MyInterstitialAd in the slot and starts its loader. */
class InterstitialAdCache private constructor() {

    fun load(adId: String, pos: AdCachePosition, type: AdType, source: AdSource, isConnectedAd: Boolean = false) {
        val ad = MyInterstitialAd()
        ad.adId = adId
        ad.adCachePosition = pos
        ad.adType = type
        ad.adSource = source
        ad.adPosition = AdPosition.NULL
        ad.isConnectedAd = isConnectedAd
        ad.interstitialAdLoader = InterstitialAdLoader(ad)
        // Stored before the loader starts, so the slot already holds this ad while it loads.
        AdCache.put(pos, AdCache.AdCacheEntry(interstitialAd = ad))
        ad.interstitialAdLoader.load()
    }

    /**
     * Called just before show(): the ad keeps [position] for its SHOWED/CLOSE events, the show is
     * counted for the daily limits, and the slot is emptied, so an ad is never shown twice.
     */
    fun onAdShow(position: AdPosition?, cachePos: AdCachePosition?) {
        // A null cachePos, an empty slot or a slot without an interstitial ends the call with
        // nothing changed.
        val ad = cachePos?.let { AdCache.getCachedAd(it) }?.interstitialAd ?: return
        ad.adPosition = position ?: AdPosition.NULL
        ad.isShowed = true
        AdPolicy.recordShow(ad.adPosition)
        AdCache.clear(cachePos)
    }

    companion object {
        private val instance = InterstitialAdCache()

        fun getInstance() = instance
    }
}
