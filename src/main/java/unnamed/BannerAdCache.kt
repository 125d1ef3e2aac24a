/*
 * A single shared instance builds the ad record, stores it under the given cache position and only
 * then starts its loader. Because the entry is stored before loading begins,
 * ConnectViewModel.createBannerAd can find the ad at once and uses isFinish to tell whether it is
 * ready.
 */
package unnamed

import com.pelronix.ravo.dao.MyBannerAd
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType

/** The banner slot: each load puts a new MyBannerAd in the slot and starts its AdView loading. */
class BannerAdCache private constructor() {

    fun load(
        adId: String?,
        pos: AdCachePosition,
        type: AdType,
        source: AdSource,
        closeButtonStatus: Int,
        adButtonStatus: Int
    ) {
        val ad = MyBannerAd()
        // A null id is stored as an empty string.
        ad.adId = adId ?: ""
        ad.adCachePosition = pos
        ad.adType = type
        ad.adSource = source
        ad.adPosition = AdPosition.NULL
        ad.closeButtonStatus = closeButtonStatus
        ad.adButtonStatus = adButtonStatus
        ad.bannerAdLoader = BannerAdLoader(ad)
        AdCache.put(pos, AdCache.AdCacheEntry(bannerAd = ad))
        ad.bannerAdLoader.load()
    }

    companion object {
        private val instance = BannerAdCache()

        fun getInstance() = instance
    }
}
