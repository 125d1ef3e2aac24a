/*
 * Loads native, interstitial and banner ads through the AdMob SDK into the app's ad records. Each
 * loader marks its record as loading and reports the start. On success it stores the SDK object,
 * clears loading, sets finish and reports LOADED; on failure it only clears loading and reports
 * FAILED. Paid events go through submitPaidValue, which reports revenue and writes the reported
 * country and address back onto the record. Clicks are counted per show position through AdPolicy.
 */
package unnamed

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.pelronix.ravo.App
import com.pelronix.ravo.dao.MyBannerAd
import com.pelronix.ravo.dao.MyInterstitialAd
import com.pelronix.ravo.dao.MyNativeAd
import com.tencent.mmkv.MMKV
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType

/**
 * Reports one step of a load: to the server as an ad event and, once the load ends (LOADED or
 * FAILED), to the screens. [state] null is the start of the load.
 */
internal fun reportLoadStep(
    state: AdLoadState?,
    adId: String,
    pos: AdCachePosition,
    type: AdType,
    source: AdSource,
    isVpn: Boolean,
    reason: String = ""
) {
    val reporter = EventReporter.getInstance()
    when (state) {
        // A null state sends only the load event, and logLoad is skipped for it.
        null -> reporter.reportAdLoad(adId, pos.name, isVpn)
        AdLoadState.LOADED -> reporter.reportAdLoadSuccess(adId, pos.name, isVpn)
        else -> reporter.reportAdLoadFailed(adId, pos.name, reason, isVpn)
    }
    // Passes AdPosition.NULL because a load belongs to a cache slot, not yet to a place on screen.
    if (state != null) logLoad(state, pos, AdPosition.NULL, type, source)
}

/**
 * Sends one paid impression to the server's revenue report, with the device's country and the user's
 * address as the app knows it: the connected node's for an ad of the connected slot, else none.
 * [keep] stores the reported country and address on the ad's dao.
 */
internal fun submitPaidValue(adId: String, type: AdType, isVpn: Boolean, value: AdValue, keep: (String, String) -> Unit) {
    // Taken when the paid event fires, from the network, the SIM or the locale in that order.
    val country = AdPolicy.getCountry(App.appContext)
    // Only ads of connected slots carry an address: the serverIp saved in the connection_data
    // store, or empty if none is saved.
    val ip = if (isVpn) MMKV.mmkvWithID("connection_data").decodeString("serverIp", "") else ""
    // The record is updated before the report goes out, so it holds the same country and address
    // the server receives.
    keep(country, ip)
    // The value is sent in micros as text, so 1500 micros in USD goes out as "1500" with currency
    // "USD", not as 0.0015.
    EventReporter.getInstance().submitAdPrice(
        adId, ip, type.name, value.currencyCode, value.precisionType.toString(), value.valueMicros.toString(), country
    )
}

/** Loads the ad of one native slot. */
abstract class NativeAdLoader {
    abstract fun load()
}

object AdLoaders {
    class AdmobAdloader(private val ad: MyNativeAd) : NativeAdLoader() {
        override fun load() {
            // Set before the request, so AdLoadManager treats the slot as busy until a callback
            // clears the flag.
            ad.isLoading = true
            reportLoadStep(null, ad.adId, ad.adCachePosition, ad.adType, ad.adSource, ad.isConnectedAd)
            // Uses the application context; the paid listener is attached to the SDK ad itself, so
            // the revenue fields on the record stay unset until the first paid event.
            AdLoader.Builder(App.appContext, ad.adId)
                .forNativeAd { nativeAd ->
                    nativeAd.setOnPaidEventListener { value ->
                        submitPaidValue(ad.adId, ad.adType, ad.isConnectedAd, value) { country, ip ->
                            ad.currency = value.currencyCode
                            ad.precisionType = value.precisionType
                            ad.valueMicros = value.valueMicros
                            ad.country = country
                            ad.ip = ip
                        }
                    }
                    // Stored before isFinish turns true, so a record that reads as finished on
                    // this path already holds its ad.
                    ad.adMobNativeAd = AdMobNativeAd(nativeAd)
                    ad.isLoading = false
                    ad.isFinish = true
                    reportLoadStep(AdLoadState.LOADED, ad.adId, ad.adCachePosition, ad.adType, ad.adSource, ad.isConnectedAd)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        // Only the loading flag is cleared and no ad is stored, so a record that
                        // never loaded reads as neither loading nor finished, which AdLoadManager
                        // treats as free.
                        ad.isLoading = false
                        reportLoadStep(AdLoadState.FAILED, ad.adId, ad.adCachePosition, ad.adType, ad.adSource, ad.isConnectedAd, error.message)
                    }

                    override fun onAdClicked() {
                        // Clicks count against the record's show position and feed the daily click
                        // limit checked in AdPolicy.canShowAd.
                        AdPolicy.recordClick(ad.adPosition)
                    }
                })
                .build()
                .loadAd(AdRequest.Builder().build())
        }
    }
}

class InterstitialAdLoader(private val ad: MyInterstitialAd) {
    fun load() {
        ad.isLoading = true
        reportLoadStep(null, ad.adId, ad.adCachePosition, ad.adType, ad.adSource, ad.isConnectedAd)
        // Loads with the application context; an activity is needed only later, to show the ad.
        InterstitialAd.load(App.appContext, ad.adId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // Attached before the wrapper is made, so paid events from any later show update
                // this record.
                interstitialAd.setOnPaidEventListener { value ->
                    submitPaidValue(ad.adId, ad.adType, ad.isConnectedAd, value) { country, ip ->
                        ad.currency = value.currencyCode
                        ad.precisionType = value.precisionType
                        ad.valueMicros = value.valueMicros
                        ad.country = country
                        ad.ip = ip
                    }
                }
                // The wrapper also gets the record, so its show callbacks report under the
                // record's slot and position.
                ad.adMobInterstitialAd = AdMobInterstitialAd(interstitialAd, ad)
                ad.isLoading = false
                ad.isFinish = true
                reportLoadStep(AdLoadState.LOADED, ad.adId, ad.adCachePosition, ad.adType, ad.adSource, ad.isConnectedAd)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                ad.isLoading = false
                reportLoadStep(AdLoadState.FAILED, ad.adId, ad.adCachePosition, ad.adType, ad.adSource, ad.isConnectedAd, error.message)
            }
        })
    }

    /** Requests the same ad unit again after a failed load, while the ad is still its slot's; netErrorTimes counts these retries. */
    fun retry() {
        // An identity check: the retry goes ahead only while this exact record is still the one
        // cached for its slot, so a replaced or cleared slot stops it.
        if (AdCache.getCachedAd(ad.adCachePosition)?.interstitialAd !== ad) return
        // Counted before the new request, so after two retries netErrorTimes is 2 whatever the
        // outcome.
        ad.netErrorTimes = ad.netErrorTimes + 1
        load()
    }
}

class BannerAdLoader(private val ad: MyBannerAd) {
    fun load() {
        ad.isLoading = true
        // Every banner step reports isVpn false.
        reportLoadStep(null, ad.adId, ad.adCachePosition, ad.adType, ad.adSource, false)
        // A fresh AdView is built for each load and stored on the record only once it has loaded.
        val view = AdView(App.appContext)
        view.setAdSize(AdSize.BANNER)
        view.setAdUnitId(ad.adId)
        view.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                ad.adMobBannerAd = view
                ad.isLoading = false
                ad.isFinish = true
                reportLoadStep(AdLoadState.LOADED, ad.adId, ad.adCachePosition, ad.adType, ad.adSource, false)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                ad.isLoading = false
                reportLoadStep(AdLoadState.FAILED, ad.adId, ad.adCachePosition, ad.adType, ad.adSource, false, error.message)
            }

            override fun onAdClicked() {
                // Banner clicks are always counted under MAINBANNERAD, whatever the record's
                // position.
                AdPolicy.recordClick(AdPosition.MAINBANNERAD)
            }
        })
        // Started last, after the size, ad unit and listener are set.
        view.loadAd(AdRequest.Builder().build())
    }
}

/** No rewarded flow exists; MyRewardedAd only names this type. */
class RewardedAdLoader
