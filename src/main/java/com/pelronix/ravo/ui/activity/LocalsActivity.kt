/*
 * Shows the location details of the current connection (IP address, country flag, city, country,
 * region and coordinates) on a map that cannot be touched, with a native ad slot below. onCreate
 * must first get the config repository, then bind the views, then start the asynchronous lookup
 * and the ad display. The lookup callback fills the text views and loads a map centred on the
 * returned coordinates into a WebView that the code creates. Ads are taken from the NATIVE4C or
 * NATIVE4DC cache slots; if a slot holds no usable ad, a load is requested from AdLoadManager.
 * MMKV flags, AdPolicy and AdSwitch decide whether the ad area stays visible, and every finish
 * call posts a BACKAD event at most once.
 */
package com.pelronix.ravo.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.pelronix.ravo.dao.LocalInfo
import com.pelronix.ravo.dao.MessageEvent
import com.pelronix.ravo.ui.adview.TemplateView
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV

import java.io.IOException
import java.io.InputStream
import java.util.Locale

import unnamed.AdActivityHolder
import unnamed.AdCache
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType
import unnamed.AdLoadManager
import unnamed.AdPolicy
import unnamed.AdSwitch
import unnamed.AdsInfoListManager
import unnamed.AppDataManager
import org.greenrobot.eventbus.EventBus
import com.bumptech.glide.Glide
import unnamed.ImageTransform
import unnamed.LocalInfoListener
import unnamed.NativeAdCache
import unnamed.NativeTemplateStyle
import unnamed.RepositoryProvider
import unnamed.SkeletonLoader
import unnamed.SkeletonScreen

/**
 * All view fields stay null until initViews runs in onCreate, so the helpers that use them with !!
 * depend on that order.
 */
class LocalsActivity : BaseAdActivity() {

    private var adviewGroup: LinearLayout? = null
    private var adTemplate: TemplateView? = null
    private var loadingBar: ProgressBar? = null
    private val adsInfoListManager: AdsInfoListManager = AdsInfoListManager.getInstance()
    private var skeletonScreen: SkeletonScreen? = null
    private val adManager: AdLoadManager = AdLoadManager.getInstance()
    /**
     * Holds the entry last read from AdCache in showLocalAd; the NATIVE4DC branch overwrites it
     * when that branch runs.
     */
    private var cachedAd: AdCache.AdCacheEntry? = null
    /**
     * Cache slot that showLocalAd checks first; NATIVE4DC is checked after it.
     */
    private val cachePosition = AdCachePosition.NATIVE4C
    /**
     * Guards the BACKAD event so that several finish calls post it only once.
     */
    private var finishSent = false

    private var adviewContainer: LinearLayout? = null
    private var backButton: LinearLayout? = null
    private var refreshButton: ImageView? = null
    private var webView: WebView? = null
    private var localInfoLoader: AppDataManager? = null
    private var ipText: TextView? = null
    private var flagView: ImageView? = null
    private var cityText: TextView? = null
    private var countryText: TextView? = null
    private var regionText: TextView? = null
    private var latitudeText: TextView? = null
    private var longitudeText: TextView? = null

    /**
     * The single %s takes "latitude,longitude": latitude "48.85" and longitude "2.35" give
     * center=48.85,2.35 at zoom 12.
     */
    private val mapUrlFormat = "https://www.google.com/maps/@?api=1&map_action=map&center=%s&zoom=12"

    private fun triggerLoadNativeAd() {
        loadNativeAd()
    }

    private fun loadFlag(imageView: ImageView?, iconUrl: String?) {
        loadFlagBitmapTo(imageView, iconUrl)
    }

    /**
     * The view tag holds the last key or URL given to it, so a repeated call with the same value
     * does nothing. Values that start with "http" go straight to Glide. Any other value is treated
     * as an asset key. If that asset cannot be decoded, nothing is loaded and the current image
     * stays.
     */
    private fun loadFlagBitmapTo(imageView: ImageView?, url: String?) {
        if (url == null) return
        val view = imageView!!
        // This check stops a refresh from reloading the same flag into the view.
        if (view.tag != null && view.tag as String == url) return
        view.tag = url
        if (url.startsWith("http")) {
            Glide.with(this)
                .load(url)
                .placeholder(R.drawable.ic_flag_united_kingdom)
                .transform(ImageTransform(this, 8, 0, 1, resources.getColor(R.color.gnt_gray), 15))
                .into(view)
        } else {
            // Asset keys are lowercased, so "GB" and "gb" both open the same file.
            val bitmap: Bitmap? = loadFlagBitmap(url.lowercase(Locale.getDefault()))
            if (bitmap != null) {
                Glide.with(this)
                    .load(bitmap)
                    .placeholder(R.drawable.ic_flag_united_kingdom)
                    .transform(ImageTransform(this, 8, 0, 1, resources.getColor(R.color.gnt_gray), 15))
                    .into(view)
            }
        }
    }

    private fun loadFlagBitmap(key: String): Bitmap? {
        var inputStream: InputStream? = null
        var bitmap: Bitmap? = null
        try {
            inputStream = assets.open("flags/$key@3x.png")
            bitmap = BitmapFactory.decodeStream(inputStream)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }
        return bitmap
    }

    /**
     * Reads the last server IP and node icon from the "connection_data" store. While connected,
     * they are shown at once until the lookup answers. The lookup is then started with the server
     * IP, or with an empty string when not connected.
     */
    private fun loadLocalInfo() {
        val kv = MMKV.mmkvWithID("connection_data")
        var serverIp: String?
        val nodeIcon: String?
        serverIp = "NULL"
        // "NULL" is the sentinel default for a missing key; it is compared without regard to case,
        // so a stored "null" also counts as missing.
        serverIp = kv.decodeString("serverIp", serverIp)
        nodeIcon = kv.decodeString("nodeIcon", "NULL")!!.lowercase(Locale.getDefault())
        // While connected, when both saved values are present they fill the IP and flag views;
        // otherwise both views are hidden.
        if (App.vpnState === AdSwitch.ConnectionState.CONNECTED) {
            if (!"NULL".equals(serverIp, ignoreCase = true)
                && !"NULL".equals(nodeIcon, ignoreCase = true)
            ) {
                ipText!!.text = serverIp
                ipText!!.visibility = View.VISIBLE
                loadFlag(flagView, nodeIcon)
                flagView!!.visibility = View.VISIBLE
            } else {
                flagView!!.visibility = View.GONE
                ipText!!.visibility = View.GONE
            }
        } else {
            serverIp = ""
        }
        // serverIp is non-null here in both branches, so the !! cannot throw. onError leaves the
        // screen as it was.
        localInfoLoader!!.getLocalInfoAsync(serverIp!!, object : LocalInfoListener {
            override fun onSuccess(localInfo: LocalInfo) {
                // A null IP or country code hides its view rather than showing empty text.
                if (localInfo.localInfoFromMain.ip != null) {
                    ipText!!.text = localInfo.localInfoFromMain.ip
                    ipText!!.visibility = View.VISIBLE
                } else {
                    ipText!!.visibility = View.GONE
                }
                if (localInfo.localInfoFromMain.country_code != null) {
                    loadFlag(
                        flagView,
                        localInfo.localInfoFromMain.country_code.lowercase(Locale.getDefault())
                    )
                    flagView!!.visibility = View.VISIBLE
                } else {
                    flagView!!.visibility = View.GONE
                }
                cityText!!.text = localInfo.localInfoFromMain.city
                countryText!!.text = localInfo.localInfoFromMain.country
                regionText!!.text = localInfo.localInfoFromMain.region
                latitudeText!!.text = localInfo.localInfoFromMain.latitude
                longitudeText!!.text = localInfo.localInfoFromMain.longitude
                // The map is skipped when the WebView could not be created in initViews.
                if (webView != null) {
                    // The coordinates are joined as they arrive, with no parsing.
                    val mapCenter: String = localInfo.localInfoFromMain.latitude + "," + localInfo.localInfoFromMain.longitude
                    webView!!.loadUrl(String.format(mapUrlFormat, mapCenter))
                }
            }

            override fun onError() {
            }
        })
    }

    /**
     * Must run before loadLocalInfo, which uses localInfoLoader with !!; the ads repository result
     * is not kept.
     */
    private fun initPresenter() {
        RepositoryProvider.getAdsRepository(this@LocalsActivity)
        localInfoLoader = RepositoryProvider.getConfigRepository(this@LocalsActivity)
    }

    /**
     * The skeleton placeholder covers the ad container from here until an ad is shown or the ad
     * area is hidden.
     */
    private fun initViews() {
        adviewContainer = findViewById(R.id.adview)
        backButton = findViewById(R.id.ll_back)
        refreshButton = findViewById(R.id.iv_refresh)
        ipText = findViewById(R.id.tv_ip)
        flagView = findViewById(R.id.iv_flag)
        cityText = findViewById(R.id.tv_city)
        countryText = findViewById(R.id.tv_country)
        regionText = findViewById(R.id.tv_region)
        latitudeText = findViewById(R.id.tv_latitude)
        longitudeText = findViewById(R.id.tv_longitude)
        loadingBar = findViewById(R.id.pb_loading)
        adTemplate = findViewById(R.id.ad_template)
        adviewGroup = findViewById(R.id.adview_group)
        // The map container must exist in activity_local because of the !!; the WebView is added
        // to it below.
        val mapContainer = findViewById<LinearLayout>(R.id.ll_map)!!
        skeletonScreen = SkeletonLoader.bind(adviewContainer).load(R.layout.layout_skeleton_screen).duration(1000)
            .shimmer(true).angle(30).show()
        //创建一个宽高都充满屏幕的空白webView
        try {
            webView = WebView(this)
            webView!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // JavaScript is turned on for the map page.
            webView!!.settings.javaScriptEnabled = true
            webView!!.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // The progress bar is hidden at full progress and again in onPageFinished;
                    // whichever comes first hides it.
                    if (newProgress == 100) {
                        loadingBar?.visibility = View.GONE
                    }
                }
            }

            webView!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    loadingBar?.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            // No map when the web view cannot be made or set up.
            webView = null
        }


        // Add the web view to the mapContainer
        webView?.let { mapContainer.addView(it) }

        mapContainer.setOnClickListener { view: View -> onMapLayoutClick(view) }
        mapContainer.setOnTouchListener { view: View, motionEvent: MotionEvent ->
            onMapLayoutTouch(
                view,
                motionEvent
            )
        }
        webView?.setOnClickListener { view: View -> onWebViewClick(view) }
        webView?.setOnTouchListener { view: View, motionEvent: MotionEvent ->
            onWebViewTouch(
                view,
                motionEvent
            )
        }
        refreshButton?.setOnClickListener { view: View -> onRefreshClicked(view) }
        backButton?.setOnClickListener { view: View -> onBackClicked(view) }
        // ad_can_show defaults to true when never stored. The ad area is hidden when no ad info is
        // listed or this flag is false.
        val canShowAd = MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)
        if (adsInfoListManager.getAdsInfoList().isEmpty() || !canShowAd) {
            skeletonScreen?.hide()
            if (adviewContainer != null) {
                adviewContainer?.visibility = View.GONE
                adviewGroup?.visibility = View.GONE
            }
        }
    }

    private fun onMapLayoutClick(view: View) {
    }

    // Consumes the touch so the embedded map cannot be interacted with
    private fun onMapLayoutTouch(view: View, motionEvent: MotionEvent): Boolean {
        return true
    }

    private fun onWebViewClick(view: View) {
    }

    // Consumes the touch so the embedded map cannot be interacted with
    private fun onWebViewTouch(view: View, motionEvent: MotionEvent): Boolean {
        return true
    }

    private fun onRefreshClicked(view: View) {
        loadLocalInfo()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * After an ad is shown, the next native load is posted through the back button's handler one
     * second later (1000 ms).
     */
    override fun onAdShowed(
        adCachePosition: AdCachePosition,
        position: AdPosition,
        type: AdType,
        adSource: AdSource
    ) {
        super.onAdShowed(adCachePosition, position, type, adSource)
        findViewById<LinearLayout>(R.id.ll_back)?.postDelayed({ triggerLoadNativeAd() }, 1000)
    }

    /**
     * The order matters: initPresenter sets the loader, initViews binds views, and both are needed
     * by loadLocalInfo and showLocalAd.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local)
        initPresenter()
        initViews()
        loadLocalInfo()
        showLocalAd()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The ad policy is checked again each time the screen resumes. This path only hides the ad
     * area and never shows it again.
     */
    public override fun onResume() {
        super.onResume()
        val canShowAd: Boolean = AdPolicy.canShowAd(AdPosition.LOCALAD)
        if (!canShowAd) {
            skeletonScreen?.hide()
            if (adviewContainer != null) {
                adviewContainer?.visibility = View.GONE
                adviewGroup?.visibility = View.GONE
            }
        }
    }

    /**
     * Returns early when the ad list is empty, ad_can_show is false, AdPolicy denies LOCALAD, or
     * ads are switched off. Otherwise it tries NATIVE4C, then NATIVE4DC. An entry is shown only
     * when it has an ad object, isFinish is true and isShowed is false; showing one returns at
     * once.
     */
    private fun showLocalAd() {
        if (adsInfoListManager.getAdsInfoList().isEmpty()) {
            return
        }
        val canShowAd = MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)
        val showNativeAd = AdPolicy.canShowAd(AdPosition.LOCALAD)
        if (!(showNativeAd && canShowAd && !AdSwitch.adsDisabled)) {
            return
        }
        // Registers this activity with AdActivityHolder before any ad is shown or loaded.
        AdActivityHolder.setActivity(this)
        val native4CPosition = cachePosition
        val isNative4CLoaded = AdCache.hasCachedAd(native4CPosition)
        val native4DCPosition: AdCachePosition = AdCachePosition.NATIVE4DC
        val isNative4DCLoaded = AdCache.hasCachedAd(native4DCPosition)
        // When neither slot has a cached entry, the ad area is hidden and no load is requested
        // from this method.
        if (!(isNative4CLoaded || isNative4DCLoaded)) {
            skeletonScreen?.hide()
            if (adviewContainer != null) {
                adviewContainer?.visibility = View.GONE
                adviewGroup?.visibility = View.GONE
            }
        }
        // If the NATIVE4C entry cannot be shown, a load is requested and the NATIVE4DC check still
        // runs, so one call can request two loads.
        if (isNative4CLoaded) {
            cachedAd = AdCache.getCachedAd(native4CPosition)
            if (cachedAd?.nativeAd?.adMobNativeAd != null) {
            val isFinished = cachedAd?.nativeAd?.isFinish ?: false
            if (isFinished) {
            val isShowed = cachedAd?.nativeAd?.isShowed ?: false
            if (!isShowed) {
                adviewContainer?.visibility = View.VISIBLE
                adviewGroup?.visibility = View.VISIBLE
                adTemplate?.visibility = View.VISIBLE
                LogUtils.i("ADS_CRA_", "进入Admob原生流程")
                // Reports the display for LOCALAD and this slot to NativeAdCache before the ad is
                // bound to the template.
                NativeAdCache.getInstance().onAdShow(AdPosition.LOCALAD, native4CPosition)

                val nativeAd = cachedAd?.nativeAd?.adMobNativeAd
                // When the entry has no button status, 2 is used.
                val buttonStatus = cachedAd?.nativeAd?.adButtonStatus ?: 2
                  val styles = NativeTemplateStyle.Builder().build().apply {
                      setAdButtonStatus(buttonStatus)
                      setTemplateType(5)
                  }
                adTemplate?.setStyles(styles)
                adTemplate?.setNativeAd(nativeAd)
                skeletonScreen?.hide()
                return
            }
            }
            }
            loadNativeAd()
        }
        // Same steps as the NATIVE4C branch, for the NATIVE4DC slot.
        if (isNative4DCLoaded) {
            cachedAd = AdCache.getCachedAd(native4DCPosition)
            if (cachedAd?.nativeAd?.adMobNativeAd != null) {
            val isFinished = cachedAd?.nativeAd?.isFinish ?: false
            if (isFinished) {
            val isShowed = cachedAd?.nativeAd?.isShowed ?: false
            if (!isShowed) {
                adviewContainer?.visibility = View.VISIBLE
                adviewGroup?.visibility = View.VISIBLE
                adTemplate?.visibility = View.VISIBLE
                LogUtils.i("ADS_CRA_", "进入Admob原生流程")
                NativeAdCache.getInstance().onAdShow(AdPosition.LOCALAD, native4DCPosition)
                val nativeAd = cachedAd?.nativeAd?.adMobNativeAd
                val buttonStatus = cachedAd?.nativeAd?.adButtonStatus ?: 2
                val styles: NativeTemplateStyle = NativeTemplateStyle.Builder().build().apply {
                    setAdButtonStatus(buttonStatus)
                    setTemplateType(5)
                }
                adTemplate?.setStyles(styles)
                adTemplate?.setNativeAd(nativeAd)
                skeletonScreen?.hide()
                return
            }
            }
            }
            loadNativeAd()
        }
    }

    /**
     * Hides the ad area and returns when ad_can_show is false or ads are switched off. Otherwise
     * the slot is chosen by VPN state: CONNECTED loads into NATIVE4C, and any other state loads
     * into NATIVE4DC, with this activity as the listener.
     */
    private fun loadNativeAd() {
        val canShowAd = MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)
        if (!canShowAd || AdSwitch.adsDisabled) {
            skeletonScreen?.hide()
            if (adviewContainer != null) {
                adviewContainer?.visibility = View.GONE
                adviewGroup?.visibility = View.GONE
            }
            return
        }
        // 判断是否处于连接状态，CONNECTED 表示已连接
        if (App.vpnState === AdSwitch.ConnectionState.CONNECTED) {
            // 已连接，使用 4C 缓存
            adManager.loadAd(AdCachePosition.NATIVE4C, AdType.NATIVEAD, this)
        } else {
            // 未连接，使用 4DC 缓存
            adManager.loadAd(AdCachePosition.NATIVE4DC, AdType.NATIVEAD, this)
        }
    }

    /**
     * super.finish runs on every call; only the first call posts MessageEvent(true, BACKAD) on the
     * default EventBus.
     */
    private fun finishActivityAndSendEvent() {
        super.finish()
        if (finishSent) {
            return
        }
        finishSent = true
        EventBus.getDefault().post(MessageEvent(true, AdPosition.BACKAD))
    }

    /**
     * Every finish call goes through here, including the back button's, so the BACKAD event rule
     * applies to every exit.
     */
    override fun finish() {
        finishActivityAndSendEvent()
    }

    companion object
}
