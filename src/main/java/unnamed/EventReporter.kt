/*
 * Builds analytics events and sends them to a remote server as JSON POSTs, plus one GET call that
 * reports ad revenue. Each public report method adds its own fields and passes them to sendEvent.
 * sendEvent adds the shared device and app fields, then hands the network call to TaskRunner. That
 * call goes through postJson, which queues a Volley request with RequestManager. Results come back
 * through the optional SendListener, which reportOnce uses to save a flag in MMKV so each one-time
 * event stops being sent once the server accepts it.
 */
package unnamed

import android.content.Context
import android.os.Build
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.pelronix.ravo.App
import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV
import org.json.JSONObject

class EventReporter {
    /**
     * 首次打开时触发
     */
    fun markFirstOpen(context: Context) = reportOnce(context, KEY_FIRST_OPEN, "first_open")

    /**
     * 隐私协议同意时触发
     */
    fun markPrivacyAgreed(context: Context) = reportOnce(context, KEY_PRIVACY_AGREE, "privacy_agree")

    /**
     * VPN协议同意时触发
     */
    fun markVpnAgreed(context: Context) = reportOnce(context, KEY_VPN_AGREE, "vpn_agree")

    /**
     * 广告保存时触发
     */
    fun markAdsConfigSaved(context: Context) = reportOnce(context, KEY_SAVE_ADS, "config_ads")

    /**
     * 节点保存时触发
     */
    fun markNodeConfigSaved(context: Context) = reportOnce(context, KEY_SAVE_NODE, "config_node")

    /**
     * 通知服务器连接状态/配置
     */
    fun sendConnectStatus(context: Context, affairName: String, status: Int, msg: String) {
        // Reads the connection record saved under the "connection_data" MMKV id; if a key is
        // missing, "NULL" is sent in its place. The let calls below drop a field only when
        // decodeString itself returns null.
        val kv = MMKV.mmkvWithID("connection_data")
        val id = kv.decodeString("id", "NULL")
        val serverId = kv.decodeString("server_id", "NULL")
        val event = HashMap<String, String>()
        // For example, status 2 with msg "timeout" gives connectStatus "2" and defeatReason
        // "timeout", and sendEvent then adds the shared fields.
        event["connectStatus"] = status.toString()
        id?.let { event["packingNum"] = it }
        serverId?.let { event["virtualMachineId"] = it }
        event["defeatReason"] = msg
        sendEvent(context, affairName, event)
    }

    /**
     * 通知服务器连接配置
     */
    fun reportConnectConfig(context: Context, status: Int, failureReason: String = "") {
        // Uses the same payload as reportConnectStatus; only the affairName differs, and an
        // omitted reason is sent as an empty string.
        sendConnectStatus(context, "connect_config", status, failureReason)
    }

    /**
     * 通知服务器
     * 提交连接状态
     */
    fun reportConnectStatus(context: Context, status: Int, failureReason: String = "") {
        sendConnectStatus(context, "connect_status", status, failureReason)
    }

    /**
     * 通知服务器
     * 提交广告加载
     */
    fun reportAdLoad(adId: String, adsPosition: String, isVpn: Boolean) {
        // Load and load-success events send an empty defeatReason; only the two failure reports
        // fill it in.
        sendAdEvent(App.appContext, "ad_load", adId, adsPosition, "", isVpn)
    }

    /**
     * 通知服务器
     * 广告加载成功
     */
    fun reportAdLoadSuccess(adId: String, adsPosition: String, isVpn: Boolean) {
        sendAdEvent(App.appContext, "ad_load_success", adId, adsPosition, "", isVpn)
    }

    /**
     * 通知服务器
     * 广告加载失败
     */
    fun reportAdLoadFailed(adId: String, adsPosition: String, failureReason: String, isVpn: Boolean) {
        sendAdEvent(App.appContext, "ad_load_failed", adId, adsPosition, failureReason, isVpn)
    }

    /**
     * 通知服务器
     * 广告显示失败
     */
    fun reportAdShowFailed(adId: String, adsPosition: String, failureReason: String, isVpn: Boolean) {
        sendAdEvent(App.appContext, "ad_show_failed", adId, adsPosition, failureReason, isVpn)
    }

    /**
     * 发送广告事件
     * @param advertiseId 广告id
     * @param adsLocation 广告展示位置
     * @param defeatReason 加载失败原因
     * @param isVpn 是否为vpn状态下广告
     */
    fun sendAdEvent(
        context: Context,
        affairName: String,
        advertiseId: String,
        adsLocation: String,
        defeatReason: String,
        isVpn: Boolean,
    ) {
        val body = HashMap<String, String>()
        body["advertiseId"] = advertiseId // 广告位ID
        body["adsLocation"] = adsLocation //发生行为的广告位置
        body["defeatReason"] = defeatReason //加载失败原因
        // The virtual machine id is attached only to ads shown while the VPN is on, so events from
        // outside the VPN never carry it.
        if (isVpn) {
            val serverId = MMKV.mmkvWithID("connection_data")
                .decodeString("server_id", "NULL")
            serverId?.let { body["virtualMachineId"] = it } //虚拟机id
        }
        sendEvent(context, affairName, body)
    }

    /**
     * 统计只触发一次的事件
     */
    fun reportOnce(context: Context, key: String, affairName: String) {
        // Uses the default MMKV instance, while the other reads here use named ids, so these flags
        // are kept apart from the connection data.
        val kv = MMKV.defaultMMKV()
        // The flag is written only when a send succeeds, so a failed send is retried on the next
        // call. A call made before an earlier send has succeeded sends the event again.
        if (kv.decodeBool(key, false)) return
        sendEvent(context, affairName, callback = FlagWriteCallback(kv, key))
    }

    /**
     * 广告收益上报
     */
    fun submitAdPrice(
        adsId: String,
        ip: String,
        adFormat: String,
        currency: String,
        precisionType: String,
        valueMicros: String,
        country: String,
    ) {
        // Arguments are passed in the order reportAdPrice declares them, with ip first, which
        // differs from the order of this method's own parameters.
        TaskRunner.getInstance(App.appContext)
            .execute(Runnable { reportAdPrice(ip, adsId, adFormat, currency, precisionType, valueMicros) })
    }

    /**
     * Writes into the caller's map, so a caller that passes its own body sees it changed. Each
     * call without a body gets a new empty map.
     */
    fun sendEvent(
        context: Context,
        affairName: String,
        body: HashMap<String, String> = HashMap(),
        callback: SendListener? = null,
    ) {
        // App版本号
        var versionName: String? =
            MMKV.mmkvWithID("vpn_settings").decodeString("version_name", "1.0.0")
        if (versionName == null) { //为null给默认值
            versionName = String.format("%s.0", "1.0.0")
        }
        // These shared fields are written after the caller's fields, so they replace any caller
        // entry with the same key.
        body["affairName"] = affairName //事项名称
        body["applicationKey"] = ApiConfig.APP_ID //软件标识
        body["equipId"] = DeviceInfo.getDeviceId(App.appContext) // 设备id
        body["region"] = AdPolicy.getCountry(App.appContext) //国别
        // Stamped when the event is built, not when the queued request actually runs.
        body["constructTime"] = "${System.currentTimeMillis()}" //建立时间
        body["erectTime"] = "${AdPolicy.getSettlingTime()}" //创建时间
        body["lingo"] = LanguageUtils.getAppContextLanguage().language //用户偏好语言
        body["versionCall"] = versionName //app版本号
        body["systemVersion"] = "Android " + Build.VERSION.RELEASE //安卓版本号
        body["phoType"] = Build.MODEL //设备型号
        body["azPhoneUid"] = DeviceInfo.getAndroidId(App.appContext) // android 设备号
        body["googleAdId"] = DeviceInfo.getGoogleAdId(App.appContext) //Google广告ID
        val url = ApiConfig.BASE_URL + "/central/dotcloud/mobile/release1.0/purchasers/takeNotes"
        // The JSON is built from the map at this point, so later changes to body do not reach the
        // request.
        val jsonObject = JSONObject(body)
        LogUtils.i("EVENT_LOG", "$url\n$jsonObject")
        // Sends the request through TaskRunner, so this method returns before the request
        // finishes, and the callback fires later from the Volley listeners.
        TaskRunner.getInstance(context).execute(Runnable { postJson(context, callback, url, jsonObject) })
    }

    /**
     * onSuccess is called from the Volley success listener and onFailure from its error listener;
     * each is called at most once per request.
     */
    interface SendListener {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Holds the MMKV instance and key that reportOnce checked, so a successful send sets the same
     * flag that stops future sends.
     */
    private class FlagWriteCallback(private val mmkv: MMKV, private val key: String) : SendListener {
        override fun onSuccess() {
            mmkv.encode(key, true)
        }

        override fun onFailure() = Unit
    }

    companion object {
        private const val KEY_FIRST_OPEN = "key_first_open"
        private const val KEY_PRIVACY_AGREE = "key_privacy_agree"
        private const val KEY_VPN_AGREE = "key_vpn_agree"
        private const val KEY_SAVE_ADS = "key_save_ads"
        private const val KEY_SAVE_NODE = "key_save_node"

        fun getInstance(): EventReporter {
            return instance ?: synchronized(this) {
                instance ?: EventReporter().also { instance = it }
            }
        }

        @Volatile
        private var instance: EventReporter? = null

        /**
         * 提交广告价格
         */
        private fun reportAdPrice(
            ip: String,
            adsId: String,
            adFormat: String,
            currency: String,
            accurateType: String,
            advertisingValue: String,
        ) {
            // Fields are added as plain query parameters in a fixed order; country and device id
            // are read when the URL is built.
            val url = StringBuilder()
            url.append(ApiConfig.BASE_URL)
            url.append("/middleground/pop/appliance/v1/IP/intrinsicvalue?")
            url.append("softwareKey=")
            url.append(ApiConfig.APP_ID)
            url.append("&zoneAddress=")
            url.append(ip)
            url.append("&advertiseId=")
            url.append(adsId)
            url.append("&adFormat=")
            url.append(adFormat)
            url.append("&fund=")
            url.append(currency)
            url.append("&accurateType=")
            url.append(accurateType)
            url.append("&advertisingValue=")
            url.append(advertisingValue)
            url.append("&nationality=")
            url.append(AdPolicy.getCountry(App.appContext))
            url.append("&apparatusId=")
            url.append(DeviceInfo.getDeviceId(App.appContext))
            LogUtils.i("ADS_IP_PRICE", "Url-->$url")
            // The success listener only logs the response, and the error listener only logs the
            // message. No callback reaches the caller of submitAdPrice.
            val getRequest = PriceRequest(url.toString(),
                PriceResponseListener(), Response.ErrorListener { error: VolleyError -> onPriceError(error) })
            RequestManager.getInstance(App.appContext).add(getRequest)
        }

        private fun postJson(
            context: Context,
            callback: SendListener?,
            url: String,
            jsonObject: JSONObject,
        ) {
            // An anonymous subclass is used only to replace the request headers with
            // DeviceInfo.getHeaders(); the body and listeners pass straight to JsonPostRequest.
            val request = object : JsonPostRequest(Request.Method.POST, url, jsonObject,
                Response.Listener { response: JSONObject? -> onUpdateSuccess(callback, response) },
                Response.ErrorListener { error: VolleyError -> onUpdateError(callback, error) }
            ) {
                override fun getHeaders(): MutableMap<String, String> =
                    DeviceInfo.getHeaders()
            }
            RequestManager.getInstance(context).add(request)
        }

        /**
         * A null callback, as sent by every report except reportOnce, means the error is only
         * logged.
         */
        private fun onUpdateError(callback: SendListener?, error: VolleyError) {
            LogUtils.i("upDateConnectStatus", "----$error")
            callback?.onFailure()
        }

        /**
         * Any response Volley delivers as a success counts as success here; the body is only
         * logged and is not checked for status fields.
         */
        private fun onUpdateSuccess(callback: SendListener?, response: JSONObject?) {
            LogUtils.i("upDateConnectStatus", "$response")
            callback?.onSuccess()
        }

        private fun onPriceError(error: VolleyError) {
            LogUtils.i("ADS_PRICE_ERROR", "---" + error.message)
        }

        /**
         * A GET request whose headers match those of the event POSTs.
         */
        private class PriceRequest(
            url: String,
            responseListener: PriceResponseListener,
            errorListener: Response.ErrorListener,
        ) : ApiRequest(Request.Method.GET, url, responseListener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> {
                return DeviceInfo.getHeaders()
            }
        }

        private class PriceResponseListener : Response.Listener<String> {
            /**
             * Only logs the raw response string; the try block guards just that logging call.
             */
            override fun onResponse(response: String) {
                try {
                    LogUtils.i("ADS_IP_PRICE", "response-->$response")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
