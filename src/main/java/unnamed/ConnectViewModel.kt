/*
 * State flows out as LiveData set by postValue, so the setters may be called from any thread and
 * only the last value posted before the main thread runs is observed. Commands go out as
 * broadcasts whose actions BaseVPNService defines, and its counters in AdSwitch feed
 * refreshConnectTime and refreshConnectDuration. Ad calls read AdCache slots, pick the 4C or 4DC
 * variant from App.vpnState, and ask AdLoadManager to refill what is missing; loads, native
 * lookups and interstitials are all gated by adsAllowed.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.pelronix.ravo.service.BaseVPNService
import com.pelronix.ravo.ui.activity.AdmobAdActivity
import com.pelronix.ravo.ui.activity.ConnectReportsActivity
import com.tencent.mmkv.MMKV
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdType
import unnamed.AdSwitch.ConnectionState
import java.util.Locale

/**
 * The home screen's presenter: connection state and button flags as LiveData, the profile fetch,
 * the broadcasts that drive BaseVPNService's session clock, the notification, and the ad calls.
 */
class ConnectViewModel(
    val activity: FragmentActivity,
    private val connectRepository: ServerConfigLoader,
) : ViewModel() {
    val loadingViewShow = MutableLiveData(false)
    val enabledLive = MutableLiveData(true)
    /**
     * Unlike the other flags this one starts with no value, so observers get nothing until
     * setAdReadyAsync is first called.
     */
    val adReadyLive = MutableLiveData<Boolean>()
    val adStateLive = MutableLiveData(false)
    val connectTimeLive = MutableLiveData<String>()
    val durationLive = MutableLiveData<String>()
    private val connectState = MutableLiveData<ConnectionState>()
    private val appContext: Context = activity.applicationContext

    fun fetchConnectState(): LiveData<ConnectionState> {
        // postValue delivers later on the main thread, so right after this returns the LiveData
        // may still hold the previous state.
        connectState.postValue(App.vpnState)
        return connectState
    }

    fun setAppFlagAsync(loading: Boolean) = loadingViewShow.postValue(loading)

    fun setEnabledAsync(enabled: Boolean) = enabledLive.postValue(enabled)

    fun setAdStateAsync(state: Boolean) = adStateLive.postValue(state)

    fun setAdReadyAsync(ready: Boolean) = adReadyLive.postValue(ready)

    /** Fetches the node's profile; the protocol it names selects OpenVPN or IKEv2 before the callback. */
    fun handleFileStatus(protocol: Int, callback: ServerConfigLoader.FileStatusCallback) {
        connectRepository.fetchConfig(appContext, protocol, object : ServerConfigLoader.FileStatusCallback {
            override fun onResult(protocol: Int?, content: String?, status: ServerConfigLoader.FileStatusCallback.Status) {
                // Protocol numbers map to ServerType by ordinal; null or a number outside 0..3
                // leaves App.vpnMode as it was, and the caller's callback runs either way.
                protocol?.let { AdSwitch.ServerType.values().getOrNull(it) }?.let { App.vpnMode = it }
                callback.onResult(protocol, content, status)
            }
        })
    }

    fun sendStopBroadcast() {
        // setPackage limits delivery to receivers inside this app.
        appContext.sendBroadcast(Intent(BaseVPNService.CONNECT_STOP).setPackage(appContext.packageName))
    }

    fun sendUpdateBroadcast() {
        appContext.sendBroadcast(
            Intent(BaseVPNService.UPDATE_CONNECT_INFO_BROADCAST).putExtra(BaseVPNService.UPDATE_CONNECT_TYPE, 0)
                .setPackage(appContext.packageName)
        )
    }

    fun refreshConnectTime() = connectTimeLive.postValue(AdSwitch.timeText)

    fun refreshConnectDuration() = durationLive.postValue(AdSwitch.durationText)

    /** Pings the chosen node again on a worker; the new delay shows at the next refresh of the node row. */
    fun refreshPeers() {
        val connectionData = MMKV.mmkvWithID("connection_data")
        val ip = connectionData.decodeString("nodeIp", null) ?: return
        // With no saved nodeIp there is nothing to ping; the ping runs on TaskRunner so the
        // network wait stays off the caller's thread.
        TaskRunner.getInstance(appContext).execute { ServerListViewModel.pingNode(ip, connectionData) }
    }

    /** The persistent notification (id 10002) names the node and says whether it is connected. */
    fun showNotification(title: String, text: String, flag: Boolean) {
        val state = if (App.vpnState == ConnectionState.CONNECTED) R.string.string_main_connected else R.string.string_main_tap_connect
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An empty text is replaced by the connected or tap-to-connect string chosen from
        // App.vpnState.
        manager.notify(10002, AdPolicy.buildNotification(appContext, title, text.ifEmpty { appContext.getString(state) }))
    }

    /** The node's flag: a URL through Glide, otherwise the bundled flags/<code>@3x.png. */
    fun loadImage(imageView: ImageView, icon: String) {
        // The prefix check also admits https URLs.
        if (icon.startsWith("http")) {
            Glide.with(imageView).load(icon).placeholder(R.drawable.ic_flag_united_kingdom).into(imageView)
            return
        }
        try {
            appContext.assets.open("flags/${icon.lowercase(Locale.getDefault())}@3x.png").use {
                BitmapFactory.decodeStream(it)?.let { bitmap -> imageView.setImageBitmap(bitmap) }
            }
        } catch (e: Exception) {
            imageView.setImageResource(R.drawable.ic_flag_united_kingdom)
        }
    }

    fun showBlockDialog() {
        // Runs on the UI thread, so callers on any thread may ask for the dialog.
        activity.runOnUiThread {
            val layer = per.goweii.anylayer.a.dialog(activity).contentView(R.layout.layout_dialog_block)
            layer.N(true)
            layer.O(true)
            layer.M(R.color.dialog_background)
            layer.q({ _, _ -> layer.g() }, R.id.tv_ok)
            layer.B()
        }
    }

    /** A message layer shown for [durationMs], then dismissed. */
    fun showAnyLayerAsync(activity: FragmentActivity, durationMs: Long, @StringRes text: Int) {
        activity.runOnUiThread {
            val layer = per.goweii.anylayer.a.dialog(activity).contentView(R.layout.layout_dialog_toast)
            layer.N(true)
            layer.O(true)
            layer.B()
            activity.findViewById<TextView>(R.id.tv_toast)?.setText(text)
            // The dismissal is timed from when the layer is shown on the UI thread, not from the
            // call.
            Handler(Looper.getMainLooper()).postDelayed({ layer.g() }, durationMs)
        }
    }

    /** The loaded BANNER4NORMAL AdView (detached from any old parent), or null after asking for one. */
    fun createBannerAd(): AdView? {
        val banner = AdCache.getCachedAd(AdCachePosition.BANNER4NORMAL)?.bannerAd
        val adView = if (banner != null && banner.isFinish) banner.adMobBannerAd else null
        // With no loaded banner yet a load is requested, and the caller gets null for now.
        if (adView == null) {
            loadAdForPosition(AdCachePosition.BANNER4NORMAL)
            return null
        }
        (adView.parent as? ViewGroup)?.removeView(adView)
        return adView
    }

    /** The native entry for the home card: the slot of the current state, else the disconnected one. */
    fun getCachedAd(): AdCache.AdCacheEntry? {
        if (!adsAllowed()) return null
        val own = if (App.vpnState == ConnectionState.CONNECTED) AdCachePosition.NATIVE4C else AdCachePosition.NATIVE4DC
        // Example: connected with a NATIVE4C entry lacking a nativeAd, the NATIVE4DC entry is
        // returned instead; when disconnected both lookups hit NATIVE4DC. The result may still be
        // null or hold no native ad.
        return AdCache.getCachedAd(own)?.takeIf { it.nativeAd != null } ?: AdCache.getCachedAd(AdCachePosition.NATIVE4DC)
    }

    /** Loads the variant of the slot that matches the connection state (4C connected, 4DC not). */
    fun loadAdForPosition(pos: AdCachePosition) {
        if (!adsAllowed()) return
        val connected = App.vpnState == ConnectionState.CONNECTED
        // Either variant passed in is swapped for the one matching the state, so disconnected with
        // INTERSTITIAL4C loads INTERSTITIAL4DC. This when must cover every AdCachePosition, so a
        // new position has to be added here.
        val (slot, type) = when (pos) {
            AdCachePosition.INTERSTITIAL4C, AdCachePosition.INTERSTITIAL4DC ->
                (if (connected) AdCachePosition.INTERSTITIAL4C else AdCachePosition.INTERSTITIAL4DC) to AdType.INTERSTITIALAD
            AdCachePosition.NATIVE4C, AdCachePosition.NATIVE4DC ->
                (if (connected) AdCachePosition.NATIVE4C else AdCachePosition.NATIVE4DC) to AdType.NATIVEAD
            AdCachePosition.BANNER4NORMAL -> pos to AdType.BANNERAD
        }
        AdLoadManager.getInstance().loadAd(slot, type, appContext)
    }

    /**
     * Shows an interstitial for [position]: the 4C slot, then the 4DC slot unless [connectedOnly].
     * For the connect ad, [openReport] first opens the connection report, and [nativeFallback] shows
     * the cached native ad full screen when no interstitial is ready.
     */
    fun showAds(
        fragment: Fragment,
        position: AdPosition,
        connectedOnly: Boolean,
        openReport: Boolean = false,
        nativeFallback: Boolean = false
    ) {
        val act = fragment.activity ?: return
        // The report opens before the ads check, so it appears even when ads are off.
        if (openReport) act.startActivity(Intent(act, ConnectReportsActivity::class.java))
        if (!adsAllowed()) return
        if (showInterstitial(act, AdCachePosition.INTERSTITIAL4C, position)) return
        // A slot that could not show is asked to reload; because loadAdForPosition follows the
        // state, while connected both load calls here request INTERSTITIAL4C.
        loadAdForPosition(AdCachePosition.INTERSTITIAL4C)
        if (!connectedOnly && showInterstitial(act, AdCachePosition.INTERSTITIAL4DC, position)) return
        // This load is requested even when connectedOnly skips showing the 4DC slot.
        loadAdForPosition(AdCachePosition.INTERSTITIAL4DC)
        if (nativeFallback && AdPolicy.canShowAd(position)) {
            // The first native slot whose ad has loaded, has not yet been shown and holds an AdMob
            // object is shown full screen; if neither qualifies nothing more happens.
            val slot = listOf(AdCachePosition.NATIVE4C, AdCachePosition.NATIVE4DC).firstOrNull {
                val ad = AdCache.getCachedAd(it)?.nativeAd
                ad != null && ad.isFinish && !ad.isShowed && ad.adMobNativeAd != null
            } ?: return
            act.startActivity(
                Intent(act, AdmobAdActivity::class.java)
                    .putExtra("extra_ad_type", slot)
                    .putExtra("extra_ad_level", 0)
                    .putExtra("extra_ad_to_main", false)
                    .putExtra("extra_ad_position", position)
            )
        }
    }

    private fun showInterstitial(act: FragmentActivity, slot: AdCachePosition, position: AdPosition): Boolean {
        val ad = AdCache.getCachedAd(slot)?.interstitialAd ?: return false
        val adMob = ad.adMobInterstitialAd
        // An ad still loading, one without its AdMob object, or a position AdPolicy refuses all
        // count as not shown.
        if (!ad.isFinish || adMob == null || !AdPolicy.canShowAd(position)) return false
        InterstitialAdCache.getInstance().onAdShow(position, slot)
        adMob.show(act)
        // true tells showAds to stop; false sends it on to the next slot or the native fallback.
        return true
    }

    private fun adsAllowed() =
        !AdSwitch.adsDisabled && MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)
}
