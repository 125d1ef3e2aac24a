/*
 * Decides whether a slot needs a new load by reading its cache entry, then calls the AdManager
 * method that matches the ad type. The call always runs on the main thread, directly or by
 * posting.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType

/**
 * The one entry point that starts a load for a slot, on the main thread. A slot that is still
 * loading, or holds a loaded ad not yet shown, is left as it is.
 */
class AdLoadManager private constructor() {

    fun loadAd(pos: AdCachePosition, type: AdType, context: Context) {
        val entry = AdCache.getCachedAd(pos)
        // The first non-null ad in the entry decides. It is busy while loading, or when finished
        // but not yet shown; a slot with no entry, or whose ad failed or was shown, gets reloaded.
        val busy = entry?.nativeAd?.let { it.isLoading || it.isFinish && !it.isShowed }
            ?: entry?.interstitialAd?.let { it.isLoading || it.isFinish && !it.isShowed }
            ?: entry?.bannerAd?.let { it.isLoading || it.isFinish && !it.isShowed }
            ?: false
        if (busy) return
        val manager = AdManager.getInstance(context)
        val load = Runnable {
            when (type) {
                AdType.INTERSTITIALAD -> manager.loadInterstitialAd(context, pos, AdSource.AdMob)
                AdType.NATIVEAD -> manager.loadNativeAd(pos)
                AdType.BANNERAD -> manager.loadBannerAd(context, pos, AdSource.AdMob)
            }
        }
        // Runs inline when already on the main thread and otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) load.run() else Handler(Looper.getMainLooper()).post(load)
    }

    companion object {
        private val instance = AdLoadManager()

        fun getInstance() = instance
    }
}
