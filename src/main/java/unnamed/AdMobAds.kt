/*
 * Wraps loaded AdMob ads for the rest of the app. The native wrapper forwards each asset and
 * action to the SDK ad it holds, so template code can bind it as a NativeAd. The interstitial
 * wrapper attaches full-screen callbacks at show time. These turn show, dismiss and failure into
 * AdStateObservers events for the owning record's slot, and count clicks per position.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.pelronix.ravo.dao.MyInterstitialAd

/** A loaded AdMob native ad of one slot: an SDK NativeAd itself, so views bind it directly. */
class AdMobNativeAd(private val ad: NativeAd) : NativeAd() {
    /**
     * Each member passes straight through to the wrapped ad, so the values, nulls included, are
     * whatever the SDK returned.
     */
    override fun getHeadline(): String? = ad.headline
    override fun getBody(): String? = ad.body
    override fun getCallToAction(): String? = ad.callToAction
    override fun getAdvertiser(): String? = ad.advertiser
    override fun getStore(): String? = ad.store
    override fun getStarRating(): Double? = ad.starRating
    override fun getIcon(): NativeAd.Image? = ad.icon
    override fun setOnPaidEventListener(listener: OnPaidEventListener?) = ad.setOnPaidEventListener(listener)
    override fun recordImpression(impressionData: Bundle?): Boolean = ad.recordImpression(impressionData)
    override fun performClick(clickData: Bundle?) = ad.performClick(clickData)
}

/** A loaded AdMob interstitial of one slot; its full-screen events go to the screens. */
class AdMobInterstitialAd(private val interstitialAd: InterstitialAd, private val owner: MyInterstitialAd) {

    fun show(activity: Activity) {
        // Set again on every show, replacing any earlier callback, so events always report under
        // the record given at construction.
        interstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = report(AdLoadState.SHOWED)

            override fun onAdDismissedFullScreenContent() = report(AdLoadState.CLOSE)

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                EventReporter.getInstance().reportAdShowFailed(
                    owner.adId, owner.adPosition.name, error.message, owner.isConnectedAd
                )
                // A show failure is reported twice: once to the server with the error text, then
                // to the screens as FAILED.
                report(AdLoadState.FAILED)
            }

            override fun onAdClicked() {
                AdPolicy.recordClick(owner.adPosition)
            }
        })
        // The callback is set before showing, so no early event is missed.
        interstitialAd.show(activity)
    }

    private fun report(state: AdLoadState) {
        AdStateObservers.dispatch(state, owner.adCachePosition, owner.adPosition, owner.adType, owner.adSource)
    }
}

/** No native banner is ever loaded; MyBannerAd only names this type. */
class AdMobNativeBannerAd

/** No rewarded flow exists; MyRewardedAd only names this type. */
class AdMobRewardedAd
