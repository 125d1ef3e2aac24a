/*
 * Wraps the shared map App.adCache with get, put, a presence check and removal, keyed by cache
 * slot. Each entry bundles the native, interstitial or banner ad record for its slot.
 * AdLoadManager reads the entry to decide whether the slot is busy.
 */
package unnamed

import com.pelronix.ravo.App
import com.pelronix.ravo.dao.MyBannerAd
import com.pelronix.ravo.dao.MyInterstitialAd
import com.pelronix.ravo.dao.MyNativeAd
import java.util.concurrent.ConcurrentHashMap
import unnamed.AdDefinitions.AdCachePosition

/**
 * The per-slot ad store behind App.adCache. A slot holds an entry from the start of its load, so
 * callers check the ad inside (finished, not yet shown) before they use it.
 */
object AdCache {

    class AdCacheEntry(
        val nativeAd: MyNativeAd? = null,
        val interstitialAd: MyInterstitialAd? = null,
        val bannerAd: MyBannerAd? = null,
    )

    /**
     * True whenever any entry exists, even one whose ad failed or was already shown, so it says
     * nothing about readiness.
     */
    fun hasCachedAd(pos: AdCachePosition): Boolean = App.adCache.containsKey(pos)

    fun getCachedAd(pos: AdCachePosition): AdCacheEntry? = App.adCache[pos]

    fun put(pos: AdCachePosition, entry: AdCacheEntry) {
        App.adCache[pos] = entry
    }

    fun clear(pos: AdCachePosition) {
        App.adCache.remove(pos)
    }
}

/**
 * Being a ConcurrentHashMap, it rejects null keys and values.
 */
class AdCacheMap<K : Any, V : Any> : ConcurrentHashMap<K, V>()
