/*
 * Keeps the app's remote state in step with the server: an access token, an install record, an
 * apps config and an ad list, each fetched by a Volley request added to RequestManager's queue,
 * mostly from TaskRunner tasks. The token and the ad list are looked up first in CacheStore under
 * "token_saved" and "speed_ads_config". A fresh body is written back there with a lifetime
 * argument of 3600, but only once its status field is 200. The apps config has no cache check and
 * falls back to PeersInfoStore's saved copy only when its request errors. Results land in shared
 * statics (AdSwitch.tokenInfo, AdDefinitions.adsInfoList) and MMKV stores, and ad list success is
 * broadcast through AdConfigObservers.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.pelronix.ravo.dao.AdsInfo
import com.pelronix.ravo.dao.LocalInfo
import com.pelronix.ravo.dao.TokenInfo
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV
import org.json.JSONObject

/**
 * Whatever context reaches getInstance first is kept for the life of the instance, since later
 * calls return the cached object and ignore their argument.
 */
class AppDataManager private constructor(private val appContext: Context) {
    companion object {
        /**
         * Volatile so that a thread reading instance outside the lock sees a fully built object.
         */
        @Volatile
        private var instance: AppDataManager? = null

        /**
         * Double-checked locking: the unlocked read covers the common case, and the second check
         * inside synchronized stops two threads that both saw null from building two instances.
         */
        fun getInstance(context: Context): AppDataManager = instance ?: synchronized(this) {
            instance ?: AppDataManager(context).also { instance = it }
        }
    }

    /** Loads the token and starts the install upload, the apps config and the ad config. */
    fun reloadConfig() {
        // With no listener, the token's only effect is AdSwitch.tokenInfo being set, either from
        // the cache here or later when the request returns.
        loadToken(null)
        // This call and the two below only queue work and return, so their requests can finish in
        // any order relative to each other and to the token request.
        saveUniqueIdsAsync()
        fetchAppsConfigAsync()
        loadAdsConfigAsync()
    }

    /**
     * Refreshes only the apps config; the token, the install upload and the ad list keep their
     * current state.
     */
    fun refreshConfig() {
        fetchAppsConfigAsync()
    }

    /**
     * A cached body whose condition is not 200 produces neither a callback nor a network request,
     * so a listener hears nothing in that case; a parse exception goes to onError.
     */
    fun loadToken(listener: TokenCallback?) {
        val cache = CacheStore.get(appContext)
        // "token_saved" holds the whole raw response body, so the same condition/record parsing as
        // the network path is applied to it here.
        val saved = cache.getString("token_saved")
        if (saved != null) {
            try {
                val root = JSON.parseObject(saved)
                if (root.getIntValue("condition") == 200) {
                    val record =
                        JSON.parseObject(root.getString("record"), TokenInfo::class.java)
                    AdSwitch.tokenInfo = record
                    LogUtils.i("TOKEN_GET_EXT", record.expireTime.toString())
                    listener?.onSuccess()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                listener?.onError()
            }
        } else {
            // Only a cache miss reaches the network, and the request is built on a TaskRunner
            // thread rather than the caller's.
            TaskRunner.getInstance(appContext).execute {
                requestToken(listener)
            }
        }
    }

    /**
     * On condition 200 the record goes to AdSwitch.tokenInfo and the raw body is cached for later
     * loadToken calls; exceptions and Volley errors call onError, and any other condition calls
     * neither listener method.
     */
    private fun requestToken(listener: TokenCallback?) {
        val endpoint =
            ApiConfig.BASE_URL + "/internet/openapi/appliance/release1.0/accesstoken"
        val tokenRequest: StringRequest =
            object : ApiRequest(Method.POST, endpoint, Response.Listener { response ->
                LogUtils.i("TOKEN_GET_SUCCESS")
                try {
                    val json = JSON.parseObject(response)
                    val condition = json.getIntValue("condition")
                    if (condition == 200) {
                        val record = json.getString("record")
                        val tokenInfo = JSON.parseObject(record, TokenInfo::class.java)
                        AdSwitch.tokenInfo = tokenInfo
                        if (record != null && tokenInfo != null) {
                            CacheStore.get(appContext).put("token_saved", response, 3600)
                        }
                        LogUtils.i("TOKEN_GET_EXT", tokenInfo.expireTime.toString())
                        if (listener != null) {
                            listener.onSuccess()
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    if (listener != null) {
                        listener.onError()
                    }
                }
            }, Response.ErrorListener { error ->
                 if (listener != null) {
                     listener.onError()
                 }
                 LogUtils.i("TOKEN_GET_ERROR", error?.message)
             }) {
                // The body is the encrypted device token, or empty when there is none.
                override fun getBody(): ByteArray {
                    val token = if (DeviceInfo.getToken().isNotEmpty()) Crypto.encryptToBase64(
                        DeviceInfo.getToken(),
                        ApiConfig.TOKEN_KEY
                    ) else ""
                    return token.toByteArray(Charsets.UTF_8)
                }

                override fun getHeaders(): Map<String, String> {
                    return super.getHeaders()
                }

                // Volley runs this on its network thread before the response listener, so the
                // server's Date header reaches AdPolicy.syncServerDate even when the body later
                // fails to parse.
                override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                    response?.let {
                        AdPolicy.syncServerDate(it.headers?.get("Date"))
                    }
                    return super.parseNetworkResponse(response)
                }

                override fun getBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }

                override fun getPostBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }
            }
        tokenRequest.headers
        // A 5000 ms initial timeout with 3 retries; Volley adds timeout times the 1.0 multiplier
        // on each retry, so the attempts wait 5000, 10000, 20000 and 40000 ms.
        tokenRequest.setRetryPolicy(DefaultRetryPolicy(5000, 3, 1.0f))
        RequestManager.getInstance(appContext).add(tokenRequest)
    }

    /**
     * The ID gathering and the upload run on a TaskRunner thread rather than the caller's.
     */
    fun saveUniqueIdsAsync() {
        TaskRunner.getInstance(appContext).execute {
            saveUniqueIds()
        }
    }

    /**
     * Any exception in the first pass reruns the steps with "N/A" stored and uploaded in place of
     * the ad ID. The catch block repeats the other lookups with no handler of its own, so a second
     * exception there reaches the TaskRunner task.
     */
    private fun saveUniqueIds() {
        try {
            val uniqueId = DeviceInfo.getUniqueId(appContext)
            val androidId =
                Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            val adId = DeviceInfo.getGoogleAdId(appContext)
            val country = AdPolicy.getCountry(appContext)
            // The "vpn_unique_ids" store keeps only the latest values; each run overwrites all
            // three keys.
            val prefs = MMKV.mmkvWithID("vpn_unique_ids")
            prefs.putString("google_ad_id", adId)
            prefs.putString("unique_id", uniqueId)
            prefs.putString("android_id", androidId)
            this.uploadInstallInfoAsync(adId, androidId, uniqueId, country)
        } catch (ex: Exception) {
            ex.printStackTrace()
            val uniqueId = DeviceInfo.getUniqueId(appContext)
            val androidId =
                Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            val country = AdPolicy.getCountry(appContext)
            val prefs = MMKV.mmkvWithID("vpn_unique_ids")
            prefs.putString("google_ad_id", "N/A")
            prefs.putString("unique_id", uniqueId)
            prefs.putString("android_id", androidId)
            this.uploadInstallInfoAsync("N/A", androidId, uniqueId, country)
        }
    }

    fun uploadInstallInfoAsync(
        googleAdsId: String,
        androidId: String,
        uniqueId: String,
        country: String
    ) {
        TaskRunner.getInstance(App.appContext).execute {
            uploadInstallInfo(googleAdsId, uniqueId, country)
        }
    }

    /**
     * The request is built on every call but queued only when "vpn_upload_tag" is true, with
     * AdSwitch.uploadPending as the default when the tag is unset. The listeners set uploadPending
     * and the finished-listener persists it, so a success turns later uploads off and an error
     * leaves them on.
     */
    private fun uploadInstallInfo(googleAdsId: String, uniqueId: String, country: String) {
        val data = HashMap<String, String>()
        data["ggAdsId"] = googleAdsId
        data["installationNum"] = uniqueId
        data["township"] = country
        data["handsetId"] = ApiConfig.APP_ID
        // A model "M" on release "13" with SDK level 33 gives "M|Android-13|33".
        data["organizationKind"] =
            "${Build.MODEL}|Android-${Build.VERSION.RELEASE}|${Build.VERSION.SDK_INT}"
        val jsonObject = JSONObject(data)
        LogUtils.i("IDSUP", jsonObject.toString())
        val url = ApiConfig.BASE_URL + "/software/dotcloud/app/v1/clients/mountmessage"
        val post: JsonPostRequest =
            object : JsonPostRequest(Method.POST, url, jsonObject, Response.Listener {
                AdSwitch.uploadPending = false
                LogUtils.i("IDSUP", "success")
            }, Response.ErrorListener { error ->
                AdSwitch.uploadPending = true
                LogUtils.i("IDSUP", "-error-" + error?.message)
            }) {
                override fun getHeaders(): Map<String, String> {
                    return DeviceInfo.getHeaders()
                }
            }
        // Only upload while the stored flag says an upload is still pending.
        if (MMKV.defaultMMKV().decodeBool("vpn_upload_tag", AdSwitch.uploadPending)) {
            RequestManager.getInstance(App.appContext).add(post)
            // The finished-listener fires for every request that completes in the shared queue, so
            // the identity check limits it to this post. Volley calls it after the response or
            // error listener has already set uploadPending, so the stored tag gets the new value.
            RequestManager.getInstance(App.appContext).requestQueue
                .addRequestFinishedListener(object :
                    RequestQueue.RequestFinishedListener<Any?> {
                    override fun onRequestFinished(request: Request<Any?>?) {
                        if (request === post) {
                            MMKV.defaultMMKV().encode("vpn_upload_tag", AdSwitch.uploadPending)
                            // Removed once the queue has told all its listeners: removing it while
                            // the queue walks them would throw.
                            Handler(Looper.getMainLooper()).post {
                                RequestManager.getInstance(App.appContext).requestQueue
                                    .removeRequestFinishedListener(this)
                            }
                        }
                    }
                })
            // Called whenever the upload is queued, whether or not it later succeeds.
            EventReporter.getInstance().markFirstOpen(App.appContext)
        }
    }

    fun loadAdsConfigAsync() {
        TaskRunner.getInstance(appContext).execute {
            loadAdsConfig(
                this
            )
        }
    }

    /**
     * A cached entry ends the call without a network request, even if it fails to parse or its
     * ment is not 200. Only a cache miss fetches the list, and AdsResponseListener then caches and
     * publishes it.
     */
    private fun loadAdsConfig(appDataManager: AppDataManager) {
        val cachedAdsConfig = CacheStore.get(appDataManager.appContext).getString("speed_ads_config")
        if (cachedAdsConfig != null) {
            try {
                LogUtils.i("ADS_INFO_CACHE", cachedAdsConfig)
                val json = JSON.parseObject(cachedAdsConfig)
                val ment = json.getIntValue("ment")
                if (ment == 200) {
                    val detailArray = json.getString("detail")
                    val adsList = JSON.parseArray(detailArray, AdsInfo::class.java)
                    // An empty or missing list leaves AdDefinitions.adsInfoList as it was and
                    // notifies no observers.
                    if (adsList != null && !adsList.isEmpty()) {
                        AdDefinitions.adsInfoList = ArrayList(adsList)
                        AdConfigObservers.update(AdConfigListener.ConfigState.SUCCESS)
                        EventReporter.getInstance().markAdsConfigSaved(appDataManager.appContext)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        val url =
            ApiConfig.BASE_URL + "/middleground/paas/software/release1/adslist?applianceId=" + ApiConfig.APP_ID + "&machineId=" + DeviceInfo.getUniqueId(
                appDataManager.appContext
            ) + "&plateType=" + "0"
        val stringRequest: StringRequest =
            object : ApiRequest(Method.GET, url, AdsResponseListener(appDataManager), Response.ErrorListener { error ->
                LogUtils.i("ADS_ERROR", "---" + error.message)
            }) {
                override fun getHeaders(): Map<String, String> {
                    return DeviceInfo.getHeaders()
                }
            }
        RequestManager.getInstance(appDataManager.appContext).add(stringRequest)
    }

    fun fetchAppsConfigAsync() {
        TaskRunner.getInstance(appContext).execute {
            fetchAppsConfig(
                this
            )
        }
    }

    /**
     * The success and error paths write the same six "vpn_settings" keys and the localDeputy flag
     * from the data object. Only the success path saves the raw body through
     * PeersInfoStore.saveConfig, and that saved body is what the error path later reads back.
     */
    private fun fetchAppsConfig(appDataManager: AppDataManager) {
        val url =
            ApiConfig.BASE_URL + "/center/openapi/mobilephone/version1.0/appsconfig?mobilephoneNum=" + ApiConfig.APP_ID + "&installationNum=" + DeviceInfo.getUniqueId(
                App.appContext
            )
        val stringRequest: StringRequest =
            object : ApiRequest(Method.GET, url, Response.Listener { response ->
                try {
                    LogUtils.i("CONFIG_JSON", response)
                    val preferences = MMKV.mmkvWithID("vpn_settings")
                    val json = JSON.parseObject(response)
                    val condition = json.getIntValue("condition")
                    // Any other condition leaves both the stored settings and the saved fallback
                    // copy unchanged.
                    if (condition == 200) {
                        val data = json.getString("data")
                        // Saved before data is parsed, so a body whose data object fails to parse
                        // still becomes the fallback.
                        PeersInfoStore.saveConfig(response)
                        val dataJson = JSON.parseObject(data)
                        val blockCountry = dataJson.getString("incapacitateCountries")
                        val blockWhite = dataJson.getString("equipmentPermitMeter")
                        // fastjson's getIntValue gives 0 for a missing field, so an absent limit
                        // is stored as 0 rather than skipped.
                        val displayTick = dataJson.getIntValue("userDailyParamountAdsTickDigit")
                        val impressTick = dataJson.getIntValue("userDailyLargestAdsExpressData")
                        val autoDisconnect = dataJson.getIntValue("autoUnlinkMinute")
                        val localDeputy = dataJson.getIntValue("localDeputy")
                        val autoRefresh = dataJson.getIntValue("placardBraceTime")
                        preferences.encode("ad_click_limit", displayTick)
                        preferences.encode("ad_impress_limit", impressTick)
                        preferences.encode("block_country", blockCountry)
                        preferences.encode("block_white", blockWhite)
                        preferences.encode("auto_disconnect_time", autoDisconnect)
                        preferences.encode("auto_refresh_ads_time", autoRefresh)
                        // Only the exact value 1 turns localDeputy on; 0, 2 or a missing field
                        // turn it off.
                        PeersInfoStore.setLocalDeputy(localDeputy == 1)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                // Fall back to the last saved config when the request fails.
                val localConfig = PeersInfoStore.loadConfig()
                // A stored "NULL" in any letter case is treated as having no saved config, and the
                // fallback is skipped.
                if (!"NULL".equals(localConfig, ignoreCase = true)) {
                    try {
                        val preferences = MMKV.mmkvWithID("vpn_settings")
                        val json = JSON.parseObject(localConfig)
                        val condition = json.getIntValue("condition")
                        if (condition == 200) {
                            val data = json.getString("data")
                            val dataJson = JSON.parseObject(data)
                            val blockCountry = dataJson.getString("incapacitateCountries")
                            val blockWhite = dataJson.getString("equipmentPermitMeter")
                            val displayTick = dataJson.getIntValue("userDailyParamountAdsTickDigit")
                            val impressTick = dataJson.getIntValue("userDailyLargestAdsExpressData")
                            val autoDisconnect = dataJson.getIntValue("autoUnlinkMinute")
                            val localDeputy = dataJson.getIntValue("localDeputy")
                            val autoRefresh = dataJson.getIntValue("placardBraceTime")
                            PeersInfoStore.setLocalDeputy(localDeputy == 1)
                            preferences.encode("ad_click_limit", displayTick)
                            preferences.encode("ad_impress_limit", impressTick)
                            preferences.encode("block_country", blockCountry)
                            preferences.encode("block_white", blockWhite)
                            preferences.encode("auto_disconnect_time", autoDisconnect)
                            preferences.encode("auto_refresh_ads_time", autoRefresh)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }) {
                override fun getHeaders(): Map<String, String> {
                    return DeviceInfo.getHeaders()
                }
            }
        RequestManager.getInstance(appDataManager.appContext).add(stringRequest)
    }

    fun getLocalInfoAsync(ip: String, listener: LocalInfoListener) {
        TaskRunner.getInstance(appContext).execute {
            fetchLocalInfo(ip, listener)
        }
    }

    /**
     * Only the geo lookup below is queued; a network error goes to onError, and an unparsable body
     * gets no callback.
     */
    private fun fetchLocalInfo(ip: String, listener: LocalInfoListener) {
        val url = ApiConfig.BASE_URL + "app/v2/ip/get" + "/" + ip
        // Built but never queued; only the ip.sb lookup below is sent.
        val ipRequest: StringRequest =
            object : ApiRequest(Method.GET, url, Response.Listener { response ->
                try {
                    LogUtils.i("LOCAL_INFO_JSON_2", response)
                    val json = JSON.parseObject(response)
                    val status = json.getIntValue("status")
                    if (status == 200) {
                        val data = json.getString("data")
                        val info = JSON.parseObject(data, LocalInfo.LocalInfoFromMain::class.java)
                        val localInfo = LocalInfo()
                        localInfo.setLocalInfoFromMain(info)
                        listener.onSuccess(localInfo)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                notifyLocalInfoError(
                    listener, error
                )
            }) {
                override fun getHeaders(): Map<String, String> {
                    val headers = DeviceInfo.getHeaders()
                    headers["User-Agent"] =
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.105 Safari/537.36"
                    return headers
                }
            }

        // The IP is appended directly to the geo_ip_url resource with no separator added, so the
        // resource has to end where the IP belongs.
        val geoIpUrl = appContext.getString(R.string.geo_ip_url) + ip
        val geoIpRequest =
            object : StringRequest(Method.GET, geoIpUrl, com.android.volley.Response.Listener { response ->
                try {
                    LogUtils.i("LOCAL_INFO_JSON_1", response)
                    // The whole body maps onto LocalInfoFromMain, unlike the unqueued request
                    // above, whose payload sits under status and data.
                    val info =
                        com.alibaba.fastjson.JSON.parseObject<LocalInfo.LocalInfoFromMain>(
                            response,
                            LocalInfo.LocalInfoFromMain::class.java
                        )
                    val localInfo = LocalInfo()
                    localInfo.setLocalInfoFromMain(info)
                    listener.onSuccess(localInfo)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }, com.android.volley.Response.ErrorListener { error ->
                notifyLocalInfoError(listener, error)
        }
            ) {
                override fun getHeaders(): Map<String, String> {
                    // The User-Agent set here replaces any value DeviceInfo's header map already
                    // holds for that key.
                    val headers = DeviceInfo.getHeaders()
                    headers["User-Agent"] =
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.105 Safari/537.36"
                    return headers
                }
            }

        RequestManager.getInstance(appContext).add(geoIpRequest)
    }

    /**
     * Both lookups send failures here; the VolleyError is not passed on, so a listener learns only
     * that the lookup failed.
     */
    private fun notifyLocalInfoError(listener: LocalInfoListener, error: VolleyError?) {
        listener.onError()
    }

    /**
     * The network side of the cache branch in loadAdsConfig. On ment 200 with a non-empty list it
     * caches the raw body before publishing, so the next loadAdsConfig call takes the cache path.
     * Any other body is dropped without notifying observers.
     */
    private class AdsResponseListener(private val manager: AppDataManager) :
        Response.Listener<String?> {
        override fun onResponse(response: String?) {
            try {
                val data = JSON.parseObject(response)
                val ment = data.getIntValue("ment")
                if (ment == 200) {
                    val detailArray = data.getString("detail")
                    val adsList = JSON.parseArray(detailArray, AdsInfo::class.java)
                    if (adsList != null && !adsList.isEmpty()) {
                        CacheStore.get(manager.appContext).put("speed_ads_config", response, 3600)
                        AdDefinitions.adsInfoList = ArrayList(adsList)
                        AdConfigObservers.update(AdConfigListener.ConfigState.SUCCESS)
                        EventReporter.getInstance().markAdsConfigSaved(manager.appContext)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
