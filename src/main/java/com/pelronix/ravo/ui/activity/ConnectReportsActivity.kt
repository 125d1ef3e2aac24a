/*
 * Shows a report screen after a connection. It fills in the node flag and name from the
 * "connection_data" store, the session duration and download figures, a rating bar, and one native
 * ad slot. onCreate registers a broadcast receiver and binds the views before anything reads them,
 * then tries to bind a cached native ad. The base-class ad callbacks re-enter showAdIfAllowed
 * until adShown is set, and each shown ad schedules a new load one second later. Broadcasts either
 * refresh the figures or close the screen, and finish may first show an interstitial.
 */
package com.pelronix.ravo.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.pelronix.ravo.ui.adview.TemplateView
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV
import java.io.IOException
import per.wsj.library.AndRatingBar
import unnamed.AdCache
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType
import unnamed.AdManager
import unnamed.AdLoadManager
import unnamed.AdSwitch
import unnamed.AdSwitch.ConnectionState
import unnamed.AdsInfoListManager
import com.bumptech.glide.Glide
import unnamed.ImageTransform
import unnamed.NativeAdCache
import unnamed.NativeTemplateStyle
import unnamed.PeersInfoStore
import unnamed.AdPolicy
import unnamed.RepositoryProvider
import unnamed.SkeletonLoader
import unnamed.SkeletonScreen

/**
 * Passes itself to adManager.loadAd as the callback target, and overrides the onAdShowed,
 * onAdFailed and onAdLoaded hooks of BaseAdActivity.
 */
class ConnectReportsActivity : BaseAdActivity() {

    /**
     * Static helpers that take the activity explicitly, so the view listeners, the posted runnable
     * and the receiver all go through one entry point each.
     */
    companion object {
        /**
         * Worked cases: a rating of 4.5 clears the flag and calls AdPolicy.rateApp, 3.0 only
         * clears the flag, and 0.0 changes nothing.
         */
        @JvmStatic
        fun onRatingChanged(activity: ConnectReportsActivity, ratingBar: AndRatingBar,  rating: Float,  isTouched: Boolean) {
            // Any positive rating clears the rating flag. Only ratings strictly above 4.0 open the
            // rating prompt, so exactly 4.0 does not.
            if (rating > 0.0F) {
                PeersInfoStore.setRatingEnabled(false)
            }
            if (rating > 4.0F) {
                AdPolicy.rateApp(activity)
            }
        }

        @JvmStatic
        fun delayedRequestAd(activity: ConnectReportsActivity) {
            activity.requestAd()
        }

        @JvmStatic
        fun refreshStats(activity: ConnectReportsActivity) {
            activity.updateStats()
        }

        @JvmStatic
        fun onBackClick(activity: ConnectReportsActivity, view: View) {
            activity.finish()
        }

    }

    var serviceView: TextView? = null
    var msgReceiver: MsgReceiver? = null
    var flagView: ImageView? = null
    var llBack: LinearLayout? = null
    var adview: LinearLayout? = null
    var durationView: TextView? = null
    var adTemplate: TemplateView? = null
    var adviewGroup: LinearLayout? = null
    var rateLayout: ConstraintLayout? = null
    var ratingBar: AndRatingBar? = null
    var downloadView: TextView? = null
    var skeletonScreen: SkeletonScreen? = null
    /**
     * Once this is true, onAdLoaded and onAdFailed stop calling showAdIfAllowed. It is only set
     * when an ad is actually bound, and onDestroy resets it.
     */
    var adShown = false
    /**
     * Set by onAdFailed and read in the NATIVE4DC branch of showAdIfAllowed.
     */
    private var adLoadFailed = false
    /**
     * Holds the last cache entry read by showAdIfAllowed, whichever cache position it came from.
     */
    private var adWrapper: AdCache.AdCacheEntry? = null

    init {
        AdsInfoListManager.getInstance()
    }

    private val adManager: AdLoadManager = AdLoadManager.getInstance()
    /**
     * These "NULL" defaults stay in place until initConnectionData reads the store, which uses the
     * same string as its fallback.
     */
    private var nodeIcon: String = "NULL"
    private var nodeName: String = "NULL"

    fun loadFlagBitmap(key: String): Bitmap? {
        return try {
            getAssets().open("flags/$key@3x.png").use { BitmapFactory.decodeStream(it) }

        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }


    /**
     * The view's tag holds the last flag key applied, so a repeated key returns before any image
     * work. A value starting with "http" (which includes https) is loaded remotely. Any other
     * value is a bundled asset key, lowercased first. If no bitmap is found, the view keeps its
     * current image.
     */
    private fun loadFlagImage(remoteFlagImageView: ImageView, newFlag: String?) {
        if (newFlag == null) {
            return
        }
        if (remoteFlagImageView.tag != null) {
            val key = remoteFlagImageView.tag as String
            if (key == newFlag) {
                return
            }
        }
        // The tag is set before loading, so a key whose asset is missing is not retried on a later
        // call with the same key.
        remoteFlagImageView.tag = newFlag
        if (newFlag.startsWith("http")) {
            Glide.with(this)
                .load(newFlag).placeholder(R.drawable.ic_flag_united_kingdom)
                .transform(
                    ImageTransform(
                        this, 8, 0, 1, resources.getColor(R.color.gnt_gray), 15
                    )
                )
                .into(remoteFlagImageView)
        } else {
            val flagBitmap = loadFlagBitmap(newFlag.lowercase())
            if (flagBitmap != null) {
                Glide.with(this)
                    .load(flagBitmap)
                    .placeholder(R.drawable.ic_flag_united_kingdom)
                    .transform(
                        ImageTransform(
                            this, 8, 0, 1, resources.getColor(R.color.gnt_gray), 15
                        )
                    )
                    .into(remoteFlagImageView)
            }
        }
    }


    /**
     * The follow-up load is posted on the ll_back view's queue. If that view is not found, no
     * follow-up request is made.
     */
    override fun onAdShowed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
        super.onAdShowed(adCachePosition, position, type, adSource)
        findViewById<LinearLayout>(R.id.ll_back)?.postDelayed({ delayedRequestAd(this) }, 1000L)
    }

    override fun onAdFailed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
        super.onAdFailed(adCachePosition, position, type, adSource)
        // A failed load is remembered, so the next showAdIfAllowed pass may fall back to the
        // NATIVE4DC entry even while connected.
        adLoadFailed = true
        if (!adShown) {
            showAdIfAllowed()
        }
    }

    /**
     * Each completed load gets another chance to fill the slot, but only while nothing is shown
     * yet.
     */
    override fun onAdLoaded(adCachePosition: AdCachePosition, position: AdPosition, type: AdType, adSource: AdSource) {
        super.onAdLoaded(adCachePosition, position, type, adSource)
        if (!adShown) {
            showAdIfAllowed()
        }
    }

    /**
     * Order matters here. bindViews must run before initConnectionData and showAdIfAllowed,
     * because both write into the views it looks up.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_connect_report)
        initReceiver()
        bindViews()
        initConnectionData()
        showAdIfAllowed()
        updateStats()
        initRatingBar()
    }


    /**
     * msgReceiver is always assigned in initReceiver, so the registration made in onCreate is
     * undone here.
     */
    override fun onDestroy() {
        super.onDestroy()
        adShown = false
        adLoadFailed = false
        msgReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * The policy is checked again on each resume, and the slot is hidden if it now refuses
     * CONNECTREPORTAD, even if an ad is already bound.
     */
    override fun onResume() {
        super.onResume()
        if (!AdPolicy.canShowAd(AdPosition.CONNECTREPORTAD)) {
            skeletonScreen?.hide()
            if (adview != null) {
                adview?.visibility = View.GONE
                adviewGroup?.visibility = View.GONE
            }
        }
    }

    override fun finish() {
        // Before closing, a CONNECTAD is tried when none has been shown and the VPN is connected.
        // This also applies when the receiver or the back button closes the screen.
        if (!App.connectAdShown && App.vpnState == ConnectionState.CONNECTED) {
            showInterstitialAd(AdPosition.CONNECTAD, false)
        }
        super.finish()
    }

    /**
     * Example: a stored nodeIcon of "JP" becomes "jp", and a nodeName of " Tokyo " becomes
     * "Tokyo". Missing keys fall back to "NULL", lowercased or trimmed in the same way.
     */
    private fun initConnectionData() {
        val kv = MMKV.mmkvWithID("connection_data")
        nodeIcon = kv.decodeString("nodeIcon", "NULL").lowercase()
        nodeName = kv.decodeString("nodeName", "NULL").trim()

        flagView?.let { loadFlagImage(it, nodeIcon) }
        serviceView?.text = nodeName
    }

    /**
     * The receiver listens for three actions and stays registered until onDestroy.
     */
    private fun initReceiver() {
        RepositoryProvider.getAdsRepository(this)
        msgReceiver = MsgReceiver()
        val intentFilter = IntentFilter().apply {
            addAction("free_connect_report_broadcast")
            addAction("connect_time_broadcast")
            addAction("connect_data_statistics")
        }
        registerReceiver(msgReceiver, intentFilter)
    }

    /**
     * The skeleton shimmer starts on adview at once and is hidden when ads are turned off, either
     * by the stored "ad_can_show" flag or by AdSwitch.adsDisabled.
     */
    private fun bindViews() {
        adTemplate = findViewById<TemplateView>(R.id.ad_template)
        adview = findViewById<LinearLayout>(R.id.adview)
        llBack = findViewById<LinearLayout>(R.id.ll_back)
        flagView = findViewById<ImageView>(R.id.iv_flag)
        durationView = findViewById<TextView>(R.id.tv_connect_duration)
        downloadView = findViewById<TextView>(R.id.tv_connect_download)
        serviceView = findViewById<TextView>(R.id.tv_connect_service)
        adviewGroup = findViewById<LinearLayout>(R.id.adview_group)
        skeletonScreen = SkeletonLoader.bind(adview)
            .load(R.layout.layout_skeleton_screen)
            .duration(1000)
            .shimmer(true)
            .angle(30)
            .show()
        llBack?.setOnClickListener { onBackClick(this, it) }
        if (!MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true) || AdSwitch.adsDisabled) {
            skeletonScreen?.hide()
            if (adview != null) {
                adview?.visibility = View.GONE
                adviewGroup?.visibility = View.GONE
            }
        }
    }

    /**
     * Applies the same two switches as showAdIfAllowed but skips the AdPolicy check. Any state
     * other than CONNECTED, not just DISCONNECTED, loads NATIVE4DC.
     */
    private fun requestAd() {
        if (MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true) && !AdSwitch.adsDisabled) {
            if (App.vpnState == ConnectionState.CONNECTED) {
                adManager.loadAd(AdCachePosition.NATIVE4C, AdType.NATIVEAD, this)
            } else {
                adManager.loadAd(AdCachePosition.NATIVE4DC, AdType.NATIVEAD, this)
            }
        }
    }

    /**
     * An entry is bound only if it has a native ad, its isFinish is true and its isShowed is
     * false. Otherwise requestAd starts a fresh load, and onAdLoaded later calls back in. When
     * neither position has a cached entry, the slot is hidden and no load is requested here.
     * Example: while connected, with the NATIVE4C entry already shown, a NATIVE4DC entry cached
     * and adLoadFailed false, the code requests a NATIVE4C load, skips the second branch, and
     * leaves the skeleton showing.
     */
    private fun showAdIfAllowed() {
        val adCanShow = MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true) // 可以展示广告
        val allowed = AdPolicy.canShowAd(AdPosition.CONNECTREPORTAD) // 是否符合广告展示条件
        if (!allowed) return
        if (!adCanShow) return
        if (AdSwitch.adsDisabled) return

        // 加载广告
        AdManager.getInstance(this).loadAds()
        val hasConnectedAd = AdCache.hasCachedAd(AdCachePosition.NATIVE4C)
        val hasDisconnectedAd = AdCache.hasCachedAd(AdCachePosition.NATIVE4DC)
        if (!hasConnectedAd && !hasDisconnectedAd) {
            // 没有缓存广告，隐藏广告区域
            skeletonScreen?.hide()
            if (adview != null) {
                adview?.visibility = View.GONE
                adviewGroup?.visibility = View.GONE
            }
        }

        // 获取广告状态
        if (hasConnectedAd){
            adWrapper = AdCache.getCachedAd(AdCachePosition.NATIVE4C)
            val adMobNativeAd = adWrapper?.nativeAd?.adMobNativeAd
            if (adMobNativeAd != null) {
                // Comparing against true and false explicitly makes a null entry or null nativeAd
                // fail the check.
                if (adWrapper?.nativeAd?.isFinish == true && adWrapper?.nativeAd?.isShowed == false
                ) {
                    adview?.visibility = View.VISIBLE
                    adviewGroup?.visibility = View.VISIBLE
                    adTemplate?.visibility = View.VISIBLE
                    LogUtils.i(
                        "ADS_CRA_",
                        "进入Admob原生流程"
                    )
                    // The show is recorded in NativeAdCache for this position pair before the view
                    // is bound.
                    NativeAdCache.getInstance().onAdShow(AdPosition.CONNECTREPORTAD, AdCachePosition.NATIVE4C)
                    val nativeAd = adWrapper?.nativeAd?.adMobNativeAd
                    val adButtonStatus = adWrapper?.nativeAd?.adButtonStatus ?: 2
                    val style = NativeTemplateStyle.Builder().build()
                    style.setAdButtonStatus(adButtonStatus)
                    style.setTemplateType(5)
                    adTemplate?.setStyles(style)
                    adTemplate?.setNativeAd(nativeAd)
                    skeletonScreen?.hide()
                    adShown = true
                    return
                }
            }
            // There is no return after this request, so control falls through to the NATIVE4DC
            // check below.
            requestAd()
        }

        if (hasDisconnectedAd){
            // The disconnected-state entry is used while connected only after a load failure has
            // set adLoadFailed. Otherwise a connected session waits for its own cache position.
            if (App.vpnState == ConnectionState.DISCONNECTED || adLoadFailed) {
                adWrapper = AdCache.getCachedAd(AdCachePosition.NATIVE4DC)
                val adMobNativeAd = adWrapper?.nativeAd?.adMobNativeAd
                if (adMobNativeAd != null) {
                    if (adWrapper?.nativeAd?.isFinish == true && adWrapper?.nativeAd?.isShowed == false
                    ) {
                        adview?.visibility = View.VISIBLE
                        adviewGroup?.visibility = View.VISIBLE
                        adTemplate?.visibility = View.VISIBLE
                        LogUtils.i(
                            "ADS_CRA_",
                            "进入Admob原生流程"
                        )
                        NativeAdCache.getInstance().onAdShow(AdPosition.CONNECTREPORTAD, AdCachePosition.NATIVE4DC)
                        val nativeAd = adWrapper?.nativeAd?.adMobNativeAd
                        val adButtonStatus = adWrapper?.nativeAd?.adButtonStatus ?: 2
                        val style = NativeTemplateStyle.Builder().build()
                        style.setAdButtonStatus(adButtonStatus)
                        style.setTemplateType(5)
                        adTemplate?.setStyles(style)
                        adTemplate?.setNativeAd(nativeAd)
                        skeletonScreen?.hide()
                        adShown = true
                        return
                    }
                }
                // Reached when the NATIVE4DC entry is missing its ad, is unfinished, or was
                // already shown.
                requestAd()
            }
        }
    }



    /**
     * The rating block is shown only while PeersInfoStore allows it. Any positive rating turns
     * that off, so the block is hidden the next time this screen is created.
     */
    private fun initRatingBar() {
        ratingBar = findViewById(R.id.rating_bars)
        rateLayout = findViewById(R.id.cl_rate)
        if (!PeersInfoStore.isRatingEnabled()) {
            rateLayout?.visibility = View.GONE
        } else {
            rateLayout?.visibility = View.VISIBLE
        }
        ratingBar?.setOnRatingChangeListener { ratingBar, rating, isTouched ->
            onRatingChanged(
                this,
                ratingBar,
                rating,
                isTouched
            )
        }
    }

    /**
     * Reads the current values from AdSwitch. It is called once in onCreate and again for each
     * "connect_time_broadcast".
     */
    private fun updateStats() {
        durationView?.text = AdSwitch.durationText
        downloadView?.text = AdPolicy.formatSize(AdSwitch.rxDelta.toLong())
    }

    /**
     * Declared as an inner class so it can call finish and refreshStats on the enclosing activity.
     */
    inner class MsgReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "free_connect_report_broadcast" -> {
                    // The screen closes only when the extra is present and true. Otherwise the
                    // broadcast is ignored, as are "connect_data_statistics" and any other action.
                    if (intent.getBooleanExtra("free_connect_report_close", false)) {
                        finish()
                        return
                    }
                    return
                }

                "connect_time_broadcast" -> {
                    refreshStats(this@ConnectReportsActivity)
                    return
                }

                "connect_data_statistics" -> return
                else -> return
            }
        }
    }


}
