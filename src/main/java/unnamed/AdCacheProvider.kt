/*
 * Gives one access point for the banner, interstitial and native ad caches; each getter returns
 * that cache class's getInstance result, so no state is kept here.
 */
package unnamed

/**
 * 广告缓存提供者单例
 */
object AdCacheProvider {
    
    /**
     * 获取 Banner 广告缓存
     */
    fun getBannerAdCache(): BannerAdCache {
        return BannerAdCache.getInstance()
    }
    
    /**
     * 获取插屏广告缓存
     */
    fun getInterstitialAdCache(): InterstitialAdCache {
        return InterstitialAdCache.getInstance()
    }
    
    /**
     * 获取 Native 广告缓存
     */
    fun getNativeAdCache(): NativeAdCache {
        return NativeAdCache.getInstance()
    }
}
