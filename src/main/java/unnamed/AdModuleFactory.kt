/*
 * Lets AdManager get its interstitial, native and banner caches through one object instead of
 * calling each cache class directly.
 */
package unnamed

/** Hands AdManager the process-wide caches: the same instances their getInstance returns. */
object AdModuleFactory {
    fun createInterstitialCache() = InterstitialAdCache.getInstance()

    fun createNativeCache() = NativeAdCache.getInstance()

    fun createBannerCache() = BannerAdCache.getInstance()
}
