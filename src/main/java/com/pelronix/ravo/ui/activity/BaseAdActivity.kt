/*
 * A base activity that forwards ad lifecycle notifications to overridable hooks and loads or shows
 * interstitial and native ads through shared caches. Each instance registers with AdStateObservers
 * and AdTaskObservers in onCreate and unregisters in onDestroy, so notifications reach only
 * activities between those calls. onAdStateChanged sends each AdState to one of the empty open
 * hooks and also records in App.connectAdShown whether the latest shown ad was for CONNECTAD.
 * preloadAd picks the 4C or 4DC slot from App.vpnState. showInterstitialAd tries the 4C slot, then
 * the 4DC slot, and requests a preload for each slot it does not show.
 */
package com.pelronix.ravo.ui.activity

import android.os.Bundle
import com.pelronix.ravo.App
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV
import unnamed.AdCache
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType
import unnamed.AdLoadManager
import unnamed.AdPolicy
import unnamed.AdStateListener
import unnamed.AdStateObservers
import unnamed.AdTaskListener
import unnamed.AdTaskObservers
import unnamed.InterstitialAdCache
import unnamed.AdSwitch

open class BaseAdActivity : BaseActivity(), AdStateListener, AdTaskListener {

    /**
     * Each notification goes to exactly one hook, and states not listed are ignored.
     */
    override fun onAdStateChanged(
        state: AdStateListener.AdState,
        adCachePosition: AdCachePosition,
        position: AdPosition,
        type: AdType,
        adSource: AdSource
    ) {
        when (state) {
            AdStateListener.AdState.LOADED -> onAdLoaded(adCachePosition, position, type, adSource)
            AdStateListener.AdState.SHOWED -> {
                onAdShowed(adCachePosition, position, type, adSource)
                // Written on every SHOWED: true for CONNECTAD and false for any other position, so
                // it reflects only the most recent shown ad.
                App.connectAdShown = position == AdPosition.CONNECTAD
            }
            AdStateListener.AdState.FAILED -> onAdFailed(adCachePosition, position, type, adSource)
            AdStateListener.AdState.CLOSE -> onAdClosed(adCachePosition, position, type, adSource)
            AdStateListener.AdState.NONE -> onNoAd(adCachePosition, position, type, adSource)
            else -> {
            }
        }
    }

    /**
     * Only FINISH reaches a hook. Other task states are dropped.
     */
    override fun onTaskStateChanged(state: AdTaskListener.TaskState) {
        when (state) {
            AdTaskListener.TaskState.FINISH -> onAdTaskFinished()
            else -> {
            }
        }
    }

    // Loads the variant of the requested ad that matches the current connection state.
    @Synchronized
    fun preloadAd(adCachePosition: AdCachePosition) {
        // Does nothing while AdSwitch.adsDisabled is set.
        if (!AdSwitch.adsDisabled) {
            // Example: a NATIVE4C request while App.vpnState is not CONNECTED loads NATIVE4DC
            // instead. The 4DC branches use != CONNECTED, so any state other than CONNECTED counts
            // as the 4DC case. Positions not listed load nothing.
            when (adCachePosition) {
                AdCachePosition.INTERSTITIAL4DC -> {
                    if (App.vpnState != AdSwitch.ConnectionState.CONNECTED) {
                        AdLoadManager.getInstance().loadAd(adCachePosition, AdType.INTERSTITIALAD, this)
                    } else {
                        AdLoadManager.getInstance().loadAd(AdCachePosition.INTERSTITIAL4C, AdType.INTERSTITIALAD, this)
                    }
                }
                AdCachePosition.INTERSTITIAL4C -> {
                    if (App.vpnState == AdSwitch.ConnectionState.CONNECTED) {
                        AdLoadManager.getInstance().loadAd(adCachePosition, AdType.INTERSTITIALAD, this)
                    } else {
                        AdLoadManager.getInstance().loadAd(AdCachePosition.INTERSTITIAL4DC, AdType.INTERSTITIALAD, this)
                    }
                }
                AdCachePosition.NATIVE4DC -> {
                    if (App.vpnState != AdSwitch.ConnectionState.CONNECTED) {
                        AdLoadManager.getInstance().loadAd(adCachePosition, AdType.NATIVEAD, this)
                    } else {
                        AdLoadManager.getInstance().loadAd(AdCachePosition.NATIVE4C, AdType.NATIVEAD, this)
                    }
                }
                AdCachePosition.NATIVE4C -> {
                    if (App.vpnState == AdSwitch.ConnectionState.CONNECTED) {
                        AdLoadManager.getInstance().loadAd(adCachePosition, AdType.NATIVEAD, this)
                    } else {
                        AdLoadManager.getInstance().loadAd(AdCachePosition.NATIVE4DC, AdType.NATIVEAD, this)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Does nothing when the "ad_can_show" flag in the "vpn_settings" MMKV store is false; a
     * missing flag counts as true. Example: 4C is ready but AdPolicy refuses the position, so 4C
     * is preloaded. The 4DC check then fails on the same policy, so 4DC is preloaded too.
     */
    fun showInterstitialAd(position: AdPosition, connectedOnly: Boolean) {
        if (MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)) {
            val dcPosition = AdCachePosition.INTERSTITIAL4DC
            // Ready means the slot is cached and its interstitial reports isFinish. An entry with
            // a null interstitial counts as not ready.
            val dcReady = AdCache.hasCachedAd(dcPosition) &&
                (AdCache.getCachedAd(dcPosition)?.interstitialAd?.isFinish() ?: false)
            val connectedPosition = AdCachePosition.INTERSTITIAL4C
            val connectedReady = AdCache.hasCachedAd(connectedPosition) &&
                (AdCache.getCachedAd(connectedPosition)?.interstitialAd?.isFinish() ?: false)
            if (connectedReady && AdPolicy.canShowAd(position)) {
                // Returns only when the show actually started. A false result preloads the slot
                // and falls through to the 4DC slot.
                if (showInterstitial(connectedPosition, position, AdCache.getCachedAd(connectedPosition))) {
                    return
                }
                preloadAd(connectedPosition)
            } else {
                preloadAd(connectedPosition)
            }
            // When connectedOnly is true, the 4DC slot is never shown but is still preloaded
            // below.
            if (dcReady && AdPolicy.canShowAd(position) && !connectedOnly) {
                // A false result falls through, so the 4DC slot gets preloaded.
                if (showInterstitial(dcPosition, position, AdCache.getCachedAd(dcPosition))) {
                    return
                }
            }
            preloadAd(dcPosition)
        }
    }

    /**
     * Returns true only when an AdMob interstitial was obtained and show was called. The show is
     * reported to InterstitialAdCache first. It synchronizes on the activity, the same lock that
     * preloadAd uses.
     */
    @Synchronized
    fun showInterstitial(
        adCachePosition: AdCachePosition,
        position: AdPosition,
        entry: AdCache.AdCacheEntry?
    ): Boolean {
        if (!AdSwitch.adsDisabled) {
            LogUtils.i("ADS_S_", "准备展示")
            if (entry?.interstitialAd != null) {
                LogUtils.i("ADS_S_", "进入插页流程")
                val interstitialAd = entry.interstitialAd?.getAdMobInterstitialAd()
                if (interstitialAd != null) {
                    InterstitialAdCache.getInstance().onAdShow(position, adCachePosition)
                    interstitialAd.show(this)
                    return true
                }
                return false
            }
            LogUtils.i("ADS_S_", "没有广告")
            return false
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration matches the unregistration in onDestroy, so callbacks stop once the
        // activity is destroyed.
        AdStateObservers.register(this)
        AdTaskObservers.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        AdStateObservers.unregister(this)
        AdTaskObservers.unregister(this)
    }

    /**
     * These hooks do nothing by default. Subclasses override only the ones they need.
     */
    open fun onAdClosed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
    }

    open fun onAdTaskFinished() {
    }

    open fun onAdFailed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
    }

    open fun onAdLoaded(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
    }

    open fun onNoAd(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
    }

    open fun onAdShowed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
    }
}
