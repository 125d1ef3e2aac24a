/*
 * AdManager is a process-wide singleton that picks ad unit ids from AdsInfoListManager and hands
 * them to the interstitial, native and banner caches. init registers a config listener at most
 * once per instance. It then either asks AppDataManager to fetch ad config asynchronously or calls
 * loadAds directly, and a later SUCCESS config state runs loadAds again. loadAds clears and
 * reloads the ad-info lists, then publishes FINISH to config observers. Each per-format load
 * method takes the first entry of the first non-empty list in a fixed priority, normalizes its id
 * and passes it to the matching cache; when nothing is available it logs a NONE load state or
 * simply returns.
 */
package unnamed

import android.content.Context
import com.pelronix.ravo.App
import com.pelronix.ravo.dao.AdsInfo
import com.blankj.utilcode.util.LogUtils
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class AdManager private constructor(context: Context) {

    val interstitialCache: InterstitialAdCache
    val nativeCache: NativeAdCache
    val bannerCache: BannerAdCache
    val adsInfoListManager: AdsInfoListManager

    /**
     * The three caches and the list manager are fixed for the lifetime of the instance, since all
     * four are vals assigned here.
     */
    init {
        interstitialCache = AdModuleFactory.createInterstitialCache()
        nativeCache = AdModuleFactory.createNativeCache()
        bannerCache = AdModuleFactory.createBannerCache()
        AdModuleFactory.createBannerCache()

        adsInfoListManager = AdsInfoListManager.getInstance()
    }

    /**
     * Keeps init from registering a second observer on repeated calls; it becomes true after the
     * registration line and nothing shown resets it.
     */
    private var configListenerRegistered = false

    /**
     * Only the ad-info lists held by adsInfoListManager are cleared here; the interstitial, native
     * and banner caches are left untouched.
     */
    fun clearCaches() {
        adsInfoListManager.clear()
    }

    fun loadAds() {
        // With an empty global ad info list nothing is cleared or loaded, and no FINISH state is
        // published.
        if (AdDefinitions.adsInfoList.isEmpty()) {
            LogUtils.i("ADS__", "AdsInfoList为空")
            return
        }
        // The lists are cleared before load, and FINISH goes out only after load returns.
        clearCaches()
        adsInfoListManager.load()
        // The listener registered in init reacts only to FAILED and SUCCESS, so publishing FINISH
        // here does not trigger another loadAds.
        AdConfigObservers.update(AdConfigListener.ConfigState.FINISH)
    }

    fun loadBannerAd(
        context: Context,
        adCachePosition: AdCachePosition,
        adSource: AdSource
    ) {
        // Only the AdMob banner list is consulted, whatever adSource is given; its first entry's
        // id goes to the banner cache and adSource is passed through unchanged.
        if (adsInfoListManager.adBannerAdsListAdMob().isNotEmpty()) {
            val adId = adsInfoListManager.adBannerAdsListAdMob().get(0).adsId
            bannerCache.load(adId, adCachePosition, AdDefinitions.AdType.BANNERAD, adSource, 0, 0)
        } else {
            logLoad(
                AdLoadState.NONE,
                adCachePosition,
                AdPosition.NULL,
                AdDefinitions.AdType.BANNERAD,
                adSource
            )
        }
    }

    /**
     * Synchronized on the AdManager instance; loadBannerAd itself carries no lock, so direct
     * callers of it are not serialized with this method.
     */
    @Synchronized
    fun loadNormalBannerAd(context: Context, adSource: AdSource) {
        loadBannerAd(context, AdCachePosition.BANNER4NORMAL, adSource)
    }

    @Synchronized
    fun loadInterstitialAd(
        context: Context,
        adCachePosition: AdCachePosition,
        adSource: AdSource
    ) {
        // Exceptions thrown while selecting an id or starting a load are caught and dropped here
        // without logging, so callers never see them.
        try {
            when (adCachePosition) {
                // For AdMob the order is interstitial4SB, then interstitialFallback. For example,
                // with interstitial4SB empty and interstitialFallback holding [A, B], A's id is
                // loaded. Other sources look only at interstitial4SB.
                AdCachePosition.INTERSTITIAL4DC -> {
                    val adsInfoList: List<AdsInfo>
                    if (adSource === AdSource.AdMob) {
                        if (adsInfoListManager.interstitial4SB()
                                .isEmpty() && adsInfoListManager.interstitialFallback().isEmpty()
                        ) {
                            logLoad(
                                AdLoadState.NONE,
                                adCachePosition,
                                AdPosition.NULL,
                                AdDefinitions.AdType.INTERSTITIALAD,
                                adSource
                            )
                            return
                        }
                        adsInfoList = if (adsInfoListManager.interstitial4SB().isNotEmpty()) {
                            adsInfoListManager.interstitial4SB()
                        } else if (adsInfoListManager.interstitialFallback().isNotEmpty()) {
                            adsInfoListManager.interstitialFallback()
                        } else {
                            adsInfoListManager.interstitial4SB()
                        }
                    } else {
                        adsInfoList = adsInfoListManager.interstitial4SB()
                    }
                    // This check matters for non-AdMob sources, whose list was not checked above;
                    // an empty list returns without logging a NONE state.
                    if (adsInfoList.isEmpty()) {
                        return
                    }
                    val adId = adsInfoList[0].adsId
                    // The cache receives the normalized form of the id, not the raw adsId.
                    val normalizedAdId = StringUtils.normalize(adId).toString()
                    interstitialCache.load(normalizedAdId, adCachePosition, AdDefinitions.AdType.INTERSTITIALAD, adSource)
                }
                // For AdMob the order is interstitial4C, then interstitial4CFallback. Other
                // sources use interstitialFallback instead of interstitial4C.
                AdCachePosition.INTERSTITIAL4C -> {
                    val adsInfoList: List<AdsInfo>
                    if (adSource === AdSource.AdMob) {
                        if (adsInfoListManager.interstitial4C()
                                .isEmpty() && adsInfoListManager.interstitial4CFallback().isEmpty()
                        ) {
                            logLoad(
                                AdLoadState.NONE,
                                adCachePosition,
                                AdPosition.NULL,
                                AdDefinitions.AdType.INTERSTITIALAD,
                                adSource
                            )
                            return
                        }
                        adsInfoList = if (adsInfoListManager.interstitial4C().isNotEmpty()) {
                            adsInfoListManager.interstitial4C()
                        } else if (adsInfoListManager.interstitial4CFallback().isNotEmpty()) {
                            adsInfoListManager.interstitial4CFallback()
                        } else {
                            adsInfoListManager.interstitialFallback()
                        }
                    } else {
                        adsInfoList = adsInfoListManager.interstitialFallback()
                    }
                    if (adsInfoList.isEmpty()) {
                        return
                    }
                    val adId = adsInfoList[0].adsId
                    // Unlike the INTERSTITIAL4DC branch, this call passes a trailing true to the
                    // cache.
                    interstitialCache.load(
                        StringUtils.normalize(adId).toString(),
                        AdCachePosition.INTERSTITIAL4C,
                        AdDefinitions.AdType.INTERSTITIALAD,
                        adSource,
                        true
                    )
                }
                else -> {}
            }
        } catch (e: Exception) {
        }
    }


    /**
     * Both handled positions are loaded with the AdMob source; other positions do nothing.
     */
    fun loadNativeAd(adCachePosition: AdCachePosition) {
        when (adCachePosition) {
            AdCachePosition.NATIVE4C -> {
                loadNativeAdWithSource(adCachePosition, AdSource.AdMob)
            }
            AdCachePosition.NATIVE4DC -> {
                loadNativeAdWithSource(AdCachePosition.NATIVE4DC, AdSource.AdMob)
            }
            else -> {}
        }
    }
    /**
     * 加载原生广告
     */
    @Synchronized
    fun loadNativeAdWithSource(adCachePosition: AdCachePosition, adSource: AdSource) {
        // For NATIVE4C every source reads native4C, but only AdMob logs a NONE state when it is
        // empty; other sources return silently at the check below.
        when (adCachePosition) {
            AdCachePosition.NATIVE4C -> {
                val nativeAdsList: List<AdsInfo>
                if (adSource === AdSource.AdMob) {
                    if (adsInfoListManager.native4C().isEmpty()) {
                        logLoad(
                            AdLoadState.NONE,
                            adCachePosition,
                            AdPosition.NULL,
                            AdDefinitions.AdType.NATIVEAD,
                            adSource
                        )
                        return
                    }
                    nativeAdsList = adsInfoListManager.native4C()
                } else {
                    nativeAdsList = adsInfoListManager.native4C()
                }

                if (nativeAdsList.isEmpty()) return

                val nativeAdId = nativeAdsList[0].adsId
                val normalizedAdId = StringUtils.normalize(nativeAdId).toString()

                // The button status comes from the same first entry as the id, so the two always
                // describe one AdsInfo record.
                val adButtonStatus = nativeAdsList[0].adButtonStatus
                // NATIVE4C passes a trailing true to the native cache, while the NATIVE4DC call
                // below omits it.
                nativeCache.load(
                    normalizedAdId,
                    adCachePosition,
                    AdDefinitions.AdType.NATIVEAD,
                    adSource,
                    0,
                    adButtonStatus,
                    true
                )
            }
            AdCachePosition.NATIVE4DC -> {
                val nativeAdsList: List<AdsInfo>
                if (adSource === AdSource.AdMob) {
                    // NONE is logged only when all four candidate lists are empty. For example,
                    // with native4DC3 and native4DC2 empty, native4C holding [X] and native4DC1
                    // non-empty, X is chosen because native4C ranks above native4DC1.
                    if (adsInfoListManager.native4DC2().isEmpty()
                        && adsInfoListManager.native4DC3().isEmpty()
                        && adsInfoListManager.native4C().isEmpty() && adsInfoListManager.native4DC1().isEmpty()
                    ) {
                        logLoad(
                            AdLoadState.NONE,
                            adCachePosition,
                            AdPosition.NULL,
                            AdDefinitions.AdType.NATIVEAD,
                            adSource
                        )
                        return
                    }
                    // Priority order is native4DC3, native4DC2, native4C, then native4DC1.
                    nativeAdsList = if (adsInfoListManager.native4DC3().isNotEmpty()) {
                        adsInfoListManager.native4DC3()
                    } else if (adsInfoListManager.native4DC2().isNotEmpty()) {
                        adsInfoListManager.native4DC2()
                    } else if (adsInfoListManager.native4C().isNotEmpty()) {
                        adsInfoListManager.native4C()
                    } else if (adsInfoListManager.native4DC1().isNotEmpty()) {
                        adsInfoListManager.native4DC1()
                    } else {
                        adsInfoListManager.native4DC1()
                    }
                } else {
                    // Non-AdMob sources skip the priority chain and use native4C alone.
                    nativeAdsList = adsInfoListManager.native4C()
                }
                if (nativeAdsList.isEmpty()) return
                val nativeAdId = nativeAdsList[0].adsId
                val normalizedAdId = StringUtils.normalize(nativeAdId).toString()

                val adButtonStatus = nativeAdsList[0].adButtonStatus
                nativeCache.load(
                    normalizedAdId,
                    adCachePosition,
                    AdDefinitions.AdType.NATIVEAD,
                    adSource,
                    0,
                    adButtonStatus
                )
            }
            else -> {}
        }
    }

    fun init() {
        // When ads are disabled, no listener is registered and nothing is loaded or fetched.
        if (AdSwitch.adsDisabled) {
            return
        }
        if (!configListenerRegistered) AdConfigObservers.register(object : AdConfigListener {
            override fun onStateChanged(state: AdConfigListener.ConfigState) {
                when (state) {
                    AdConfigListener.ConfigState.FAILED -> {
                        LogUtils.i("ADS_CONFIG", "从服务器获取广告配置失败")
                    }
                    AdConfigListener.ConfigState.SUCCESS -> {
                        LogUtils.i("ADS_CONFIG", "从服务器获取广告配置成功")
                        // A successful config fetch reruns loadAds, which clears and rebuilds the
                        // ad-info lists.
                        reloadAds()
                    }
                    else -> {}
                }
            }
        })
        configListenerRegistered = true
        // With no ad info yet, loading is deferred to the asynchronous config fetch, and the
        // listener above reloads once SUCCESS arrives. App.appContext must be non-null here or the
        // !! throws.
        if (AdDefinitions.adsInfoList.isEmpty()) {
            AppDataManager.getInstance(App.appContext!!).loadAdsConfigAsync()
        } else {
            loadAds()
        }
    }

    private fun reloadAds() {
        this.loadAds()
    }

    companion object {
        /**
         * Volatile lets the unlocked read in getInstance see an instance published by another
         * thread.
         */
        @Volatile
        private var instance: AdManager? = null

        /**
         * Double-checked locking: the first read avoids the lock once an instance exists, and the
         * second read inside the lock stops two threads from both constructing one. The context is
         * used only on the first call.
         */
        fun getInstance(context: Context): AdManager {
            var result = instance

            if (result == null) {
                synchronized(this) {
                    result = instance

                    if (result == null) {
                        result = AdManager(context)
                        instance = result
                    }
                }
            }
            // result is non-null here because it was either read as non-null or just assigned a
            // new instance.
            return result!!
        }
    }
}
