/*
 * load keeps only the entries with isShow 1, and each slot accessor filters that snapshot by
 * adsType and adsPosition, returning a new list on every call. Nothing is seen until load runs,
 * and clear empties the snapshot again.
 */
package unnamed

import com.pelronix.ravo.dao.AdsInfo

/**
 * Splits AdDefinitions.adsInfoList into the per-slot lists. Codes of the server's ad config:
 * genre 1 interstitial, 2 native, 3 banner; state 1 = enabled; interstitial arrange 1 = 4SB,
 * 2 = fallback, 3 = 4C, 4 = 4C fallback; native arrange 1 = 4C, 2/3/4 = 4DC1/4DC2/4DC3.
 */
class AdsInfoListManager private constructor() {

    /**
     * Replaced whole rather than changed in place, and volatile, so a reader on another thread
     * sees either the old list or the new one, never a mix.
     */
    @Volatile
    private var enabled: List<AdsInfo> = emptyList()

    fun clear() {
        enabled = emptyList()
    }

    fun load() {
        enabled = AdDefinitions.adsInfoList.filter { it.isShow == 1 }
    }

    /** The enabled entries of the loaded config; empty until AdManager.loadAds has run. */
    fun getAdsInfoList(): List<AdsInfo> = enabled

    private fun slot(genre: Int, arrange: Int) = enabled.filter { it.adsType == genre && it.adsPosition == arrange }

    fun interstitial4SB() = slot(1, 1)
    fun interstitialFallback() = slot(1, 2)
    fun interstitial4C() = slot(1, 3)
    fun interstitial4CFallback() = slot(1, 4)
    fun native4C() = slot(2, 1)
    fun native4DC1() = slot(2, 2)
    fun native4DC2() = slot(2, 3)
    fun native4DC3() = slot(2, 4)
    /**
     * Banners match on genre 3 alone; adsPosition is ignored for them.
     */
    fun adBannerAdsListAdMob() = enabled.filter { it.adsType == 3 }

    companion object {
        private val instance = AdsInfoListManager()

        fun getInstance() = instance
    }
}
