/*
 * Loads the server list, from a cached JSON string or through a network fetch run on TaskRunner,
 * then picks a server and writes its id, name, icon and IP to the "connection_data" MMKV store
 * before pinging it. Both load paths share the same selection, persistence and ping steps, and
 * both report to a ConnectListener. The same view model preloads interstitial and native ads,
 * choosing the connected or disconnected cache slot from the VPN state, and shows a cached
 * interstitial on the splash screen. A network-error dialog routes its callbacks back to
 * MainActivity.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.pelronix.ravo.dao.MessageEvent
import com.pelronix.ravo.dao.ServerInfo
import com.pelronix.ravo.ui.activity.MainActivity
import com.pelronix.ravo.ui.fragment.SplashFragment
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Keeps the activity, which is used for the error dialog and ad preloads, and the config
 * repository behind refreshConfig and reloadConfig.
 */
class ServerListViewModel(
    val activity: Activity,
    connectRepository: ServerConfigLoader,
    adsRepository: AdManager,
    val configRepository: AppDataManager,
) : ViewModel() {
    /**
     * Last parsed server list; null until a load gets past parsing, and written by both the cache
     * path and the network response handler.
     */
    var serverList: List<ServerInfo>? = null
    /**
     * Index into serverList of the chosen server; it stays 0 when no entry matches the stored id.
     */
    var selectedIndex = 0
    /**
     * Shared ad loader that preloadAd calls for every slot it loads.
     */
    val adManager: AdLoadManager

    init {
        // The returned instance is not kept; only the call happens here.
        AdsInfoListManager.getInstance()
        adManager = AdLoadManager.getInstance()
    }

    /**
     * With a cache entry, the list is parsed on this thread and the listener hears SUCCESS, or
     * ERROR when parsing throws. Without one, the fetch runs on TaskRunner and this returns at
     * once.
     */
    fun loadServers(listener: ConnectListener) {
        // Runs before the cache check, so the config refresh happens on both the cached and the
        // fetch path.
        refreshConfig()

        // 优先读取缓存的服务器列表，没有缓存时从服务器获取
        val context = App.appContext
        // A null result sends the work to fetchServerList on TaskRunner and returns at once; the
        // listener then hears from the network callbacks instead.
        val cachedJson = CacheStore.get(context).getString("save_last_time_peers_info_json")
            ?: run {
                TaskRunner.getInstance(App.appContext)
                    .execute(Runnable { fetchServerList(context, this, listener) })
                return
            }

        try {
            LogUtils.i("PEERSINFO_JSON", cachedJson)
            // When "state" is not 200, this path returns without calling the listener at all,
            // while the network path reports ERROR in that case.
            val json = JSON.parseObject(cachedJson)
            if (json.getIntValue("state") == 200) {

                PeersInfoStore.saveServerJson(App.appContext, cachedJson)


                // The server array sits under the "intel" key; AdSwitch.allServers gets its own
                // copy, and the id written below is read from that copy at the same index.
                serverList = JSON.parseArray(json.getString("intel"), ServerInfo::class.java)
                AdSwitch.allServers = ArrayList(serverList!!)

                // Id of the server chosen last time; with no saved id the default "" matches no
                // entry, so the index stays 0.
                val id = MMKV.mmkvWithID("connection_data").getString("id", "")
                selectedIndex = 0
                if (serverList!!.size > 0) {
                    // The loop never breaks, so with duplicate ids the last match wins; for
                    // example ids [a, b, a] with stored id a give selectedIndex 2.
                    for (i in 0..serverList!!.size - 1) {
                        if (serverList!![i].id == id) {
                            selectedIndex = i
                        }
                    }
                }
                // Writes the chosen server back so the next load can match it by id; nodeName
                // takes the English name and nodeIcon the short name.
                if (serverList?.isNotEmpty() == true) {
                    val connectionData = MMKV.mmkvWithID("connection_data")
                    connectionData.encode("id", AdSwitch.allServers[selectedIndex].id)
                    connectionData.encode("nodeName", serverList!![selectedIndex].nodeNames.en)
                    connectionData.encode("nodeIcon", serverList!![selectedIndex].enSimpleName)
                    connectionData.encode("nodeIp", serverList!![selectedIndex].nodeIp)
                    // The ping runs in the background, so SUCCESS below can reach the listener
                    // before "nodeDelay" has been written.
                    pingServer(connectionData, serverList!![selectedIndex].nodeIp)
                }
                listener.onStatus(ConnectListener.Status.SUCCESS)
            }
        } catch (e: java.lang.Exception) {
            // Any exception thrown while parsing, selecting or persisting reports ERROR.
            listener.onStatus(ConnectListener.Status.ERROR)
        }

    }

    /**
     * The ping runs on TaskRunner, so the calling thread does not wait for the ping process. Once
     * the delay is stored, the splash's refresh event updates the home screen's node row.
     */
    fun pingServer(connectionData: MMKV, ip: String) {
        TaskRunner.getInstance(App.appContext).execute(Runnable {
            pingNode(ip, connectionData)
            // Posted after pingNode returns, whether it stored a number or "NULL".
            EventBus.getDefault().post(MessageEvent(true, SplashFragment::class.java))
        })
    }

    fun refreshConfig() {
        configRepository.refreshConfig() // 使用注入的仓库方法
    }

    /**
     * A disconnected (4DC) slot loads only while the VPN is not connected and a connected (4C)
     * slot only while it is; otherwise the counterpart slot is loaded instead. For example, asking
     * for NATIVE4DC while CONNECTED loads NATIVE4C. Positions outside these four load nothing.
     */
    fun preloadAd(context: Context, position: AdDefinitions.AdCachePosition) {
        // Nothing is loaded while ads are switched off, whatever the position.
        if (AdSwitch.adsDisabled) return

        when (position) {
            AdDefinitions.AdCachePosition.INTERSTITIAL4DC -> {
                if (App.vpnState != AdSwitch.ConnectionState.CONNECTED) {
                    adManager.loadAd(position, AdDefinitions.AdType.INTERSTITIALAD, context)
                } else {
                    adManager.loadAd(
                        AdDefinitions.AdCachePosition.INTERSTITIAL4C,
                        AdDefinitions.AdType.INTERSTITIALAD,
                        context
                    )
                }
            }

            AdDefinitions.AdCachePosition.INTERSTITIAL4C -> {
                if (App.vpnState == AdSwitch.ConnectionState.CONNECTED) {
                    adManager.loadAd(position, AdDefinitions.AdType.INTERSTITIALAD, context)
                } else {
                    adManager.loadAd(
                        AdDefinitions.AdCachePosition.INTERSTITIAL4DC,
                        AdDefinitions.AdType.INTERSTITIALAD,
                        context
                    )
                }
            }

            AdDefinitions.AdCachePosition.NATIVE4DC -> {
                if (App.vpnState != AdSwitch.ConnectionState.CONNECTED) {
                    adManager.loadAd(position, AdDefinitions.AdType.NATIVEAD, context)
                } else {
                    adManager.loadAd(
                        AdDefinitions.AdCachePosition.NATIVE4C,
                        AdDefinitions.AdType.NATIVEAD,
                        context
                    )
                }
            }

            AdDefinitions.AdCachePosition.NATIVE4C -> {
                if (App.vpnState == AdSwitch.ConnectionState.CONNECTED) {
                    adManager.loadAd(position, AdDefinitions.AdType.NATIVEAD, context)
                } else {
                    adManager.loadAd(
                        AdDefinitions.AdCachePosition.NATIVE4DC,
                        AdDefinitions.AdType.NATIVEAD,
                        context
                    )
                }
            }

            else -> {}
        }
    }

    /**
     * Synchronized on this view model, so it never runs at the same time as showInterstitial or
     * another showAds call on the same instance.
     */
    @Synchronized
    fun showAds(fragment: SplashFragment, position: AdDefinitions.AdPosition) {
        // A false "ad_can_show" flag in "vpn_settings" stops the method before any check or
        // preload; the default is true.
        val adCanShow = MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)
        if (!adCanShow) return
        val hasDisconnectedAd =
            AdCache.hasCachedAd(AdDefinitions.AdCachePosition.INTERSTITIAL4DC)
        // An ad counts as ready only when a cache entry exists and its interstitial's isFinish
        // flag is true; a missing entry or interstitial counts as not ready.
        val disconnectedAdReady = if (hasDisconnectedAd) {
            AdCache.getCachedAd(AdDefinitions.AdCachePosition.INTERSTITIAL4DC)?.interstitialAd?.isFinish == true
        } else {
            false
        }
        val hasConnectedAd =
            AdCache.hasCachedAd(AdDefinitions.AdCachePosition.INTERSTITIAL4C)
        val connectedAdReady = if (hasConnectedAd) {
            AdCache.getCachedAd(AdDefinitions.AdCachePosition.INTERSTITIAL4C)?.interstitialAd?.isFinish == true
        } else {
            false
        }
        // The disconnected slot is tried first; when its ad is not ready or AdPolicy refuses, that
        // slot is preloaded instead. A show that returns false falls through to the connected slot
        // without preloading.
        if (disconnectedAdReady && AdPolicy.canShowAd(position)) {
            val adCacheEntry =
                AdCache.getCachedAd(AdDefinitions.AdCachePosition.INTERSTITIAL4DC)
            if (showInterstitial(
                    fragment,
                    AdDefinitions.AdCachePosition.INTERSTITIAL4DC,
                    position,
                    adCacheEntry
                )
            ) {
                // Returning here skips the connected slot, so at most one ad is shown per call.
                fragment.onAdShown()
                return
            }
        } else {
            // preloadAd may load INTERSTITIAL4C instead when the VPN is connected.
            preloadAd(activity, AdDefinitions.AdCachePosition.INTERSTITIAL4DC)
        }
        // Same steps for the connected slot; if this fails too, the method ends with nothing
        // shown.
        if (connectedAdReady && AdPolicy.canShowAd(position)) {
            val adCacheEntry =
                AdCache.getCachedAd(AdDefinitions.AdCachePosition.INTERSTITIAL4C)
            if (showInterstitial(
                    fragment,
                    AdDefinitions.AdCachePosition.INTERSTITIAL4C,
                    position,
                    adCacheEntry
                )
            ) {
                fragment.onAdShown()
                return
            }
        } else {
            preloadAd(activity, AdDefinitions.AdCachePosition.INTERSTITIAL4C)
        }
    }

    /**
     * Returns true once the show has been recorded, even when the fragment or its activity is null
     * and nothing is displayed. Returns false when ads are off, the entry has no interstitial, or
     * that interstitial has no AdMob object.
     */
    @Synchronized
    fun showInterstitial(
        splashFragment: SplashFragment?,
        adCachePosition: AdDefinitions.AdCachePosition?,
        adPosition: AdDefinitions.AdPosition?,
        adCacheEntry: AdCache.AdCacheEntry?
    ): Boolean {
        if (AdSwitch.adsDisabled) return false
        LogUtils.i("ADS_S_", "准备展示")
        if (adCacheEntry?.interstitialAd != null) {
            LogUtils.i("ADS_S_", "进入插页流程")
            val adObject = adCacheEntry.interstitialAd?.adMobInterstitialAd
            if (adObject != null) {
                // The show is recorded with InterstitialAdCache for this position pair before the
                // ad is displayed.
                InterstitialAdCache.getInstance()
                    .onAdShow(adPosition, adCachePosition)
                if (splashFragment != null) {
                    val fragmentActivity: FragmentActivity? = splashFragment.getActivity()
                    if (fragmentActivity != null) {
                        adObject.show(fragmentActivity)
                    }
                }
                return true
            }
            return false
        } else {
            LogUtils.i("ADS_S_", "没有广告")
        }
        return false
    }

    fun reloadConfig() {
        configRepository.reloadConfig()
    }

    fun showNetworkErrorDialog(activity: MainActivity) {
        // The dialog is built on this view model's activity, while both callbacks act on the
        // MainActivity passed in.
        val dialog = per.goweii.anylayer.a.dialog(this.activity)
            .contentView(R.layout.layout_dialog_network_error)
        dialog.N(true)
        dialog.O(false)
        dialog.M(R.color.dialog_background)
        // The two callbacks registered here route to onNetworkErrorDismiss and
        // onNetworkErrorRetry; the second is bound to the R.id.tv_ok view.
        dialog.p { layer ->
            onNetworkErrorDismiss(
                activity,
                dialog,
                layer
            )
        }
        dialog.q({ layer, view ->
            onNetworkErrorRetry(
                dialog,
                activity,
                layer,
                view
            )
        }, R.id.tv_ok)
        dialog.B()
    }

    companion object {
        /**
         * Calls g() on the dialog and then notifies the activity; onNetworkErrorDismiss does the
         * same two steps in the reverse order.
         */
        private fun onNetworkErrorRetry(
            anyLayer: per.goweii.anylayer.b,
            activity: MainActivity,
            layer: per.goweii.anylayer.c,
            view: View
        ) {
            anyLayer.g()
            activity.onNetworkErrorHandled()
        }

        private fun onNetworkErrorDismiss(
            activity: MainActivity,
            anyLayer: per.goweii.anylayer.b,
            layer: per.goweii.anylayer.c
        ) {
            activity.onNetworkErrorHandled()
            anyLayer.g()
        }

        /**
         * Fetches on the calling thread's queue with DeviceInfo.getHeaders() headers.
         */
        private fun fetchServerList(
            context: Context,
            viewModel: ServerListViewModel,
            listener: ConnectListener
        ) {
            // 网络请求获取服务器列表
            val url =
                ApiConfig.BASE_URL + "/central/dotcloud/application/edition1.0/points/getListing?" +
                        "mobilephoneNum=" + ApiConfig.APP_ID +
                        "&facilityNo=" + DeviceInfo.getDeviceId(context) +
                        "&lang=en"
            // The ApiRequest subclass only overrides the headers; the success handler receives the
            // body as a String.
            val getRequest = object : ApiRequest(
                Request.Method.GET, url,
                Response.Listener<String> { response ->
                    onServerListResponse(context, viewModel, listener, response)
                },
                Response.ErrorListener { error ->
                    ignoreError(error)
                    // After the error hook, every failed request reports ERROR to the listener.
                    listener.onStatus(ConnectListener.Status.ERROR)
                }
            ) {
                override fun getHeaders(): MutableMap<String, String> = DeviceInfo.getHeaders()
            }
            // 30000 ms initial timeout with up to 3 retries; with Volley's backoff a multiplier of
            // 1.0 doubles the timeout on each retry, giving 30 s, 60 s, 120 s and 240 s.
            getRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    30000,
                    3,
                    1.0f
                )
            )
            // Adds the request to the shared queue; its result arrives only through the listeners
            // above.
            RequestManager.getInstance(context).add(getRequest)
        }

        private fun onServerListResponse(
            context: Context,
            viewModel: ServerListViewModel,
            listener: ConnectListener,
            response: String
        ) {
            LogUtils.i("PEERSINFO_JSON", response)
            // Re-decodes the response from its UTF-8 bytes; on UnsupportedEncodingException the
            // raw response is used instead.
            val nativeUnicodeStr = try {
                String(response.toByteArray(Charsets.UTF_8), Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                response
            }
            // 处理服务器列表响应
            try {
                LogUtils.i("PEERSINFO_JSON", nativeUnicodeStr)
                val json = JSON.parseObject(nativeUnicodeStr)
                // Unlike the cache path, a non-200 state reports ERROR here.
                if (json.getIntValue("state") == 200) {
                    val list = JSON.parseArray(json.getString("intel"), ServerInfo::class.java)
                    // A null or empty list skips caching, selection and ping, yet SUCCESS is still
                    // reported below.
                    if (!list.isNullOrEmpty()) {

                        EventReporter.getInstance().markNodeConfigSaved(context)

                        // The raw response, not the re-decoded text, goes to the cache with a
                        // lifetime argument of 60 * 30 = 1800; loadServers reads this key on its
                        // next call.
                        CacheStore.get(App.appContext)
                            .put("save_last_time_peers_info_json", response, 60 * 30)

                        PeersInfoStore.saveServerJson(App.appContext, nativeUnicodeStr)

                        // The steps from here repeat the cache path in loadServers (copy to
                        // AdSwitch, last-match selection, persistence, ping); a change to one
                        // needs the same change in the other.
                        viewModel.serverList = list
                        AdSwitch.allServers = ArrayList(list)

                        val id = MMKV.mmkvWithID("connection_data").getString("id", "")
                        viewModel.selectedIndex = 0
                        if (viewModel.serverList!!.size > 0) {
                            for (i in 0..viewModel.serverList!!.size - 1) {
                                if (viewModel.serverList!![i].id == id) {
                                    viewModel.selectedIndex = i
                                }
                            }
                        }
                        if (viewModel.serverList?.isNotEmpty() == true) {
                            val connectionData = MMKV.mmkvWithID("connection_data")
                            // The id is read from AdSwitch.allServers, the copy made just above,
                            // so it holds the same entry as serverList at this index.
                            connectionData.encode("id", AdSwitch.allServers[viewModel.selectedIndex].id)
                            connectionData.encode(
                                "nodeName",
                                viewModel.serverList!![viewModel.selectedIndex].nodeNames.en
                            )
                            connectionData.encode(
                                "nodeIcon",
                                viewModel.serverList!![viewModel.selectedIndex].enSimpleName
                            )
                            connectionData.encode(
                                "nodeIp",
                                viewModel.serverList!![viewModel.selectedIndex].nodeIp
                            )
                            viewModel.pingServer(
                                connectionData,
                                viewModel.serverList!![viewModel.selectedIndex].nodeIp
                            )
                        }
                    }
                    // Reached on state 200 whether or not the list had entries.
                    listener.onStatus(ConnectListener.Status.SUCCESS)
                } else {
                    listener.onStatus(ConnectListener.Status.ERROR)
                }
            } catch (e: java.lang.Exception) {
                // Any exception in parsing or persistence reports ERROR instead of reaching
                // Volley.
                listener.onStatus(ConnectListener.Status.ERROR)
            }
        }

        /**
         * Network errors come here once the retries fail; the caller then tells the listener ERROR.
         */
        private fun ignoreError(error: VolleyError?) {

        }

        /**
         * -c 4 sends four probes 0.2 s apart, each waiting up to 1 s. The result goes to
         * "nodeDelay" as a number string or "NULL" (shown as N/A).
         */
        fun pingNode(ip: String, connectionData: MMKV) {
            var process: Process? = null
            try {
                // 以参数数组启动 ping，节点地址只作为单个参数传入
                process = Runtime.getRuntime().exec(arrayOf("ping", "-c", "4", "-i", "0.2", "-W", "1", ip))
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var line = ""
                // 10000 marks that no line containing "avg" was seen; it becomes "NULL" below.
                var avgDelay = 10000
                while (true) {
                    val value = reader.readLine() ?: break
                    line = value
                    // For a summary line such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms",
                    // the search for "/" from index 20 skips the labels and finds index 27, after
                    // the min value; the text up to the next "." (index 30) is "12", the integer
                    // part of avg.
                    if (line.contains("avg")) {
                        val avgIndex = line.indexOf("/", 20)
                        val endIndex = line.indexOf(".", avgIndex)
                        avgDelay = line.substring(avgIndex + 1, endIndex).toInt()
                    }
                }
                if (avgDelay == 10000) {
                    connectionData.encode("nodeDelay", "NULL")
                } else {
                    // Stores avg divided by 3 with integer division, so an avg of 12 is stored as
                    // "4".
                    connectionData.encode("nodeDelay", (avgDelay / 3).toString())
                }
                println("延迟:$ip------$avgDelay")
            } catch (e: Exception) {
                e.printStackTrace()
                println("延迟:$ip------超时$e")
                connectionData.encode("nodeDelay", "NULL")
            } finally {
                // Also closes the process's streams.
                process?.destroy()
            }
        }


    }
}
