/*
 * Shows a page with retry, change-node and back actions, whose title texts switch to cancel
 * wording when the intent flag is set, plus a native ad slot. onCreate reads the flag, binds
 * views, sets up a shimmer placeholder and the buttons, then calls checkAndShowAd. That method
 * renders a usable cached entry from NATIVE4C, else from NATIVE4DC. Otherwise it asks loadAd for a
 * new one, and the onAdLoaded callback tries again while adShown is false. Three gates control
 * every ad step: the MMKV "ad_can_show" flag, AdSwitch.adsDisabled and AdPolicy for
 * CONNECTREPORTAD. When any gate fails, the placeholder and ad area are hidden.
 */
package com.pelronix.ravo.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.pelronix.ravo.dao.MessageEvent
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV
import unnamed.AdCache
import unnamed.AdDefinitions
import unnamed.AdManager
import unnamed.AdLoadManager
import unnamed.AdSwitch
import unnamed.AdsInfoListManager
import org.greenrobot.eventbus.EventBus
import unnamed.NativeAdCache
import unnamed.NativeTemplateStyle
import unnamed.AdPolicy
import unnamed.RepositoryProvider
import unnamed.SkeletonLoader
import unnamed.SkeletonScreen

class ErrorActivity : BaseAdActivity() {

    companion object

    private var adView: LinearLayout? = null
    private var backLayout: LinearLayout? = null
    private var skeletonScreen: SkeletonScreen? = null
    private var adViewGroup: LinearLayout? = null
    private var adTemplate: com.pelronix.ravo.ui.adview.TemplateView? = null

    /**
     * Init blocks and property initializers run in declaration order, so this runs before
     * adManager below is assigned.
     */
    init {
        AdsInfoListManager.getInstance()
    }

    private val adManager = AdLoadManager.getInstance()
    /**
     * Becomes true once a cached native ad is handed to the template, which stops onAdLoaded from
     * rendering again; onDestroy resets it.
     */
    private var adShown = false
    /**
     * Must be set before bindViews runs, because bindViews reads it to choose the title texts.
     */
    private var showCancelType = false
    /**
     * Holds the last cache entry checkAndShowAd looked at, from either cache position.
     */
    private var currentAd: AdCache.AdCacheEntry? = null

    private var retryButton: TextView? = null
    private var changeNodeButton: TextView? = null
    /**
     * Redraws only while nothing is on screen, so a load that finishes after an ad is shown does
     * not replace it.
     */
    override fun onAdLoaded(
        adCachePosition: AdDefinitions.AdCachePosition,
        position: AdDefinitions.AdPosition,
        type: AdDefinitions.AdType,
        adSource: AdDefinitions.AdSource
    ) {
        super.onAdLoaded(adCachePosition, position, type, adSource)
        if (!adShown) {
            checkAndShowAd()
        }
    }

    override fun onAdShowed(
        adCachePosition: AdDefinitions.AdCachePosition,
        position: AdDefinitions.AdPosition,
        type: AdDefinitions.AdType,
        adSource: AdDefinitions.AdSource
    ) {
        super.onAdShowed(adCachePosition, position, type, adSource)
        // Posts a new load to run one second later on the back layout's queue; if that view is not
        // found, nothing is scheduled.
        findViewById<LinearLayout>(R.id.ll_back)?.postDelayed({
            loadAd()
        }, 1000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 读取是否是连接取消类型
        showCancelType = intent.getBooleanExtra("extra_show_type", false)

        setContentView(R.layout.activity_error)
        RepositoryProvider.getAdsRepository(this)
        // bindViews must come first: initViews attaches the skeleton and listeners to the fields
        // it fills, and a null field is skipped silently by the safe calls.
        bindViews()
        initViews()

        // 加载原生广告
        checkAndShowAd()
    }


    override fun onDestroy() {
        super.onDestroy()
        adShown = false
    }

    override fun onResume() {
        super.onResume()
        // Checked again each time the screen resumes; this only hides the ad area and never shows
        // it again.
        val isReportAdEnabled = AdPolicy.canShowAd(AdDefinitions.AdPosition.CONNECTREPORTAD)
        if (!isReportAdEnabled) {
            if (skeletonScreen != null) {
                skeletonScreen!!.hide()
            }
            adView?.let {
                it.visibility = View.GONE
                adViewGroup?.visibility = View.GONE
            }
        }
    }

    private fun initViews() {

        // The shimmer placeholder covers adView until an ad is rendered or a gate hides it.
        skeletonScreen = SkeletonLoader.bind(adView)
            .load(R.layout.layout_skeleton_screen)
            .duration(1000)
            .shimmer(true)
            .angle(30)
            .show()
        backLayout?.setOnClickListener {
            finish()
        }

        // 重连按钮
        retryButton?.setOnClickListener {
            // Retry starts nothing itself: it posts a MessageEvent with true and ChooseActivity's
            // class on the default EventBus, then closes this screen.
            EventBus.getDefault().post(MessageEvent(true, ChooseActivity::class.java))
            finish()
        }

        // 切换节点按钮
        changeNodeButton?.setOnClickListener {
            // Opens ChooseActivity with request code 0x111 (273) and closes this screen at once.
            startActivityForResult(Intent(this, ChooseActivity::class.java), 0x111)
            finish()
        }

        // A missing key counts as true, so only an explicit false or the global switch hides the
        // placeholder and the ad area here.
        val adCanShow = MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)
        if (!adCanShow || AdSwitch.adsDisabled) {
            if (skeletonScreen != null) {
                skeletonScreen!!.hide()
            }
            adView?.let {
                it.visibility = View.GONE
                adViewGroup?.visibility = View.GONE
            }
        }
    }

    private fun bindViews() {
        // 绑定 XML 上的组件
        adView = findViewById(R.id.adview)
        backLayout = findViewById(R.id.ll_back)
        retryButton = findViewById(R.id.tv_retry_connect)
        changeNodeButton = findViewById(R.id.tv_change_node)
        adTemplate = findViewById(R.id.ad_template)
        adViewGroup = findViewById(R.id.adview_group)

        if (showCancelType) {
            findViewById<TextView>(R.id.tv_title)?.text =
                getString(R.string.string_dialog_cancel_title)
            findViewById<TextView>(R.id.tv_top)?.text =
                getString(R.string.string_error_cancel)
        }
    }

    /**
     * 加载原生广告
     */
    private fun loadAd() {
        // Chooses the cache position by VPN state: CONNECTED loads into NATIVE4C, and any other
        // state loads into NATIVE4DC. All three gates checked elsewhere, except AdPolicy, are
        // checked here too.
        val adCanShow = MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)
        if(!AdSwitch.adsDisabled){
            if (adCanShow) {
                if (App.vpnState == AdSwitch.ConnectionState.CONNECTED) {
                    adManager.loadAd(
                        AdDefinitions.AdCachePosition.NATIVE4C,
                        AdDefinitions.AdType.NATIVEAD,
                        this
                    )
                } else {
                    adManager.loadAd(
                        AdDefinitions.AdCachePosition.NATIVE4DC,
                        AdDefinitions.AdType.NATIVEAD,
                        this
                    )
                }
            }
        }
    }

    /**
     * Order matters: NATIVE4C is tried first and returns on success. Example: if both positions
     * hold entries that are not usable, loadAd runs twice, once in each block. If neither position
     * holds an entry, the area is hidden and no load starts from here.
     */
    private fun checkAndShowAd() {
        // 首先检查广告开关
        val adCanShow = MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)
        val position = AdDefinitions.AdPosition.CONNECTREPORTAD
        val isReportAdEnabled = AdPolicy.canShowAd(position)

        // 如果总开关 或 上报广告开关（功能 ERROR）关闭，则直接返回
        if (!isReportAdEnabled || !adCanShow  || AdSwitch.adsDisabled) {
            return
        }

        // 只有ERROR开启了才初始化和加载广告
        AdManager.getInstance(this)

        // 获取两个缓存位置
        val connectedPosition = AdDefinitions.AdCachePosition.NATIVE4C
        val disconnectedPosition = AdDefinitions.AdCachePosition.NATIVE4DC

        // 检查两个位置是否有缓存
        val hasConnectedAd = AdCache.hasCachedAd(connectedPosition)
        val hasDisconnectedAd = AdCache.hasCachedAd(disconnectedPosition)
        // 两个位置都没有缓存时隐藏广告区域
        if (!hasConnectedAd && !hasDisconnectedAd) {
            skeletonScreen?.hide()
            adView?.let {
                it.visibility = View.GONE
                adViewGroup?.visibility = View.GONE
            }
        }

        // 1. 先检查 NATIVE4C 的缓存是否可用
        if (hasConnectedAd) {
            currentAd = AdCache.getCachedAd(connectedPosition)
            val adMobNativeAd = currentAd?.nativeAd?.getAdMobNativeAd()
            // An entry is usable only when it has an AdMob ad, has finished loading and has not
            // been shown. A null nativeAd fails the == true and == false checks, so it counts as
            // not usable.
            if (adMobNativeAd != null &&
                currentAd?.nativeAd?.isFinish() == true &&
                currentAd?.nativeAd?.isShowed() == false
            ) {
                // 缓存可用，直接展示
                adView?.visibility = View.VISIBLE
                adViewGroup?.visibility = View.VISIBLE
                adTemplate?.visibility = View.VISIBLE

                LogUtils.i("ADS_CRA_","进入Admob原生流程")
                // Tells NativeAdCache which display position and cache position are used before
                // the template renders.
                NativeAdCache.getInstance().onAdShow(position,connectedPosition)
                val adMobNativeAd = currentAd?.nativeAd?.getAdMobNativeAd()
                // The button status falls back to 2 when the entry has no nativeAd; the template
                // type is fixed at 5.
                val adButtonStatus = currentAd?.nativeAd?.adButtonStatus ?: 2
                val styles = NativeTemplateStyle.Builder()
                    .build()
                styles.setAdButtonStatus(adButtonStatus)
                styles.setTemplateType(5)
                adTemplate?.setStyles(styles)
                adTemplate?.setNativeAd(adMobNativeAd)
                if (skeletonScreen != null) {
                    skeletonScreen!!.hide()
                }
                if (adMobNativeAd != null) {
                    adShown = true
                }
                return
            }
            // 如果 AdMob 缓存不可用，重新加载
            loadAd()
        }

        // 2. 如果 NATIVE4C 不可用，检查 NATIVE4DC 的缓存
        if (hasDisconnectedAd) {
            // Uses the same usability rules and render steps as the NATIVE4C branch, but reports
            // disconnectedPosition to NativeAdCache.
            currentAd = AdCache.getCachedAd(disconnectedPosition)
            val adMobNativeAd = currentAd?.nativeAd?.getAdMobNativeAd()
            if (adMobNativeAd != null &&
                currentAd?.nativeAd?.isFinish() == true &&
                currentAd?.nativeAd?.isShowed() == false
            ) {
                // 缓存可用，直接展示
                adView?.visibility = View.VISIBLE
                adViewGroup?.visibility = View.VISIBLE
                adTemplate?.visibility = View.VISIBLE
                LogUtils.i("ADS_CRA_","进入Admob原生流程")
                NativeAdCache.getInstance().onAdShow(position,disconnectedPosition)
                val adMobNativeAd = currentAd?.nativeAd?.getAdMobNativeAd()
                val adButtonStatus = currentAd?.nativeAd?.adButtonStatus ?: 2
                val styles = NativeTemplateStyle.Builder()
                    .build()
                styles.setAdButtonStatus(adButtonStatus)
                styles.setTemplateType(5)
                adTemplate?.setStyles(styles)
                adTemplate?.setNativeAd(adMobNativeAd)
                if (skeletonScreen != null) {
                    skeletonScreen!!.hide()
                }
                if (adMobNativeAd != null) {
                    adShown = true
                }
                return
            }
            // 如果 AdMob 缓存不可用，重新加载
            loadAd()
        }

    }
}
