/*
 * Runs the launch screen: it plays the rendering animation, reloads config and the server list,
 * and opens PrivacyActivity when PeersInfoStore.shouldShowPrivacy() is true. After that it either
 * shows a splash ad or moves to the main fragment. Every exit goes through one Handler message,
 * MAIN_ACTIVITY, and each path that decides to leave clears the handler first, so only the latest
 * request survives. Ad callbacks from BaseAdFragment, EventBus events, a 10-second CountDownTimer
 * and the server-list listener all feed into scheduleProceed, decideNavigation or that message.
 * Progress is kept in companion-object flags that are shared across instances and only partly
 * reset in onDestroy.
 */
package com.pelronix.ravo.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.pelronix.ravo.dao.MessageEvent
import com.pelronix.ravo.ui.activity.MainActivity
import com.pelronix.ravo.ui.activity.PrivacyActivity
import com.pelronix.ravo.ui.customview.RenderingView
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AdDefinitions
import unnamed.AdPolicy
import unnamed.AdsInfoListManager
import unnamed.BaseAdFragment
import unnamed.ConnectListener
import org.greenrobot.eventbus.EventBus
import unnamed.PeersInfoStore
import unnamed.ServerListViewModel
import unnamed.ViewModelFactoryProvider

class SplashFragment : BaseAdFragment() {

    init {
        AdsInfoListManager.getInstance()

    }

    /**
     * The owner lambda returns this fragment, so the ViewModel is scoped to the fragment, not the
     * activity. The factory calls requireActivity(), so the ViewModel must not be touched before
     * the fragment is attached.
     */
    private val viewModel: ServerListViewModel by viewModels({ this }, factoryProducer = {
        ViewModelFactoryProvider.provideFactory(requireActivity())
    })


    /**
     * Assigned in the init block further down. Kotlin runs initializers and init blocks in source
     * order, so it is set before any lifecycle callback. The timer reads handler, which is
     * declared later, only when it fires.
     */
    private val countDownTimer: CountDownTimer

    init {
        PeersInfoStore.shouldShowPrivacy()
    }

    /**
     * These flags are static, so they outlive any one fragment instance. onDestroy resets only
     * adShown and timeoutElapsed; launchReady stays true once set, and navigationAllowed until
     * the server list fails to load.
     */
    companion object {
        /**
         * Set true in onCreate and never reset here. The timer's onFinish queues its fallback
         * MAIN_ACTIVITY only while this is true.
         */
        var launchReady = false
        // 是否允许导航
        var navigationAllowed = false
        // 是否已经触发过广告展示
        var adShown = false
        // 是否达到10秒超时
        var timeoutElapsed = false
        // Set by PrivacyActivity: true while it shows, false once accepted.
        var agreed = false
        private var adShowing = false
        private var adLoading = false

        fun setSplashAdShown(shown: Boolean) {
            adShown = shown
        }

        fun setAdShowing(showing: Boolean) {
            adShowing = showing
        }

        fun setAdLoading(loading: Boolean) {
            adLoading = loading
        }
    }

    /** An interstitial was just shown from this screen: mark it and go on to the main screen. */
    fun onAdShown() {
        adShown = true
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessage(MAIN_ACTIVITY)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The guard keeps a repeated onCreate on the same instance from registering twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        val mmkv = MMKV.mmkvWithID("vpn_settings")
        mmkv.decodeBool("ad_can_show", true)
        // Both flags are set again on every create, so a new splash instance re-enables the
        // navigation that an earlier ERROR turned off.
        launchReady = true
        navigationAllowed = true

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.splash_fragment, container, false)

    private lateinit var navController: NavController
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The handler's navigate needs this. If MAIN_ACTIVITY is handled before this point, it
        // hits the uninitialized lateinit, and the handler's catch swallows that.
        navController = findNavController()
        view?.findViewById<RenderingView>(R.id.iv_message)?.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_splash_tips))
        view?.findViewById<RenderingView>(R.id.iv_message)?.startRendering(9000)
        // With no network, only the dialog is shown and nothing is scheduled. The timer's onFinish
        // also does nothing while the network stays down, so the screen stays on the dialog.
        if (!AdPolicy.isNetworkAvailable(App.appContext)) {
            activity?.let {
                // The cast throws if the host activity is not MainActivity.
                viewModel.showNetworkErrorDialog(it as MainActivity)
            }
        } else {
            viewModel.reloadConfig()
            viewModel.loadServers(object : ConnectListener {
                override fun onStatus(status: ConnectListener.Status) {
                    when (status) {
                        ConnectListener.Status.SUCCESS -> {
                            EventBus.getDefault().post(MessageEvent(true, SplashFragment::class.java))
                        }
                        ConnectListener.Status.ERROR -> {
                            // Clears pending navigation and stops the timer and any later
                            // navigation, so the app stays on the error dialog.
                            handler.removeCallbacksAndMessages(null)
                            countDownTimer.cancel()
                            navigationAllowed = false
                            activity?.let {
                                viewModel.showNetworkErrorDialog((it as MainActivity))
                            }
                        }
                        else -> {

                        }
                    }
                }
            })

            // If no privacy screen is needed, the ad-or-main decision is queued 500 ms out.
            // Otherwise rendering finishes at 500 ms and PrivacyActivity opens at 1000 ms, and the
            // flow resumes in onEventMessage.
            if (!PeersInfoStore.shouldShowPrivacy()) {
                scheduleProceed(timeoutElapsed)
            } else {
                view?.findViewById<RenderingView>(R.id.iv_message)
                    ?.postDelayed({
                        view?.findViewById<RenderingView>(R.id.iv_message)?.finishRendering()
                    }, 500)

                view?.findViewById<RenderingView>(R.id.iv_message)?.postDelayed({
                    context?.let {
                        startActivity(Intent(it, PrivacyActivity::class.java))
                    }
                }, 1000)

            }
        }
    }

    override fun onAdConfigLoaded() {
        super.onAdConfigLoaded()

        // A detached fragment has no context, so no preloading happens then.
        context?.let {
            viewModel.preloadAd(it, AdDefinitions.AdCachePosition.INTERSTITIAL4DC)
            viewModel.preloadAd(it, AdDefinitions.AdCachePosition.NATIVE4DC)
            LogUtils.i("ADS_CONFIG", "从服务器获取广告配置成功--SPL")
        }
    }

    override fun onAdLoaded(
        adCachePosition: AdDefinitions.AdCachePosition,
        position: AdDefinitions.AdPosition,
        type: AdDefinitions.AdType,
        adSource: AdDefinitions.AdSource
    ) {
        super.onAdLoaded(adCachePosition, position, type, adSource)
        LogUtils.i("ADS_LOAD_", "-----loaded----${adCachePosition}")
        // Proceed on any load until the splash has handed over. After that, proceed only for an
        // interstitial that loads before any ad has been shown.
        if (App.splashHandedOver == false || (adShown == false && adCachePosition == AdDefinitions.AdCachePosition.INTERSTITIAL4DC)) {
            // Example: the timer fires at 10 s and queues MAIN_ACTIVITY for 11 s. An interstitial
            // loads at 10.3 s, which clears that message, so the decision runs at 10.8 s instead.
            handler?.removeCallbacksAndMessages(null)

            scheduleProceed(timeoutElapsed)
        }

    }

    override fun onAdClosed(
        adCachePosition: AdDefinitions.AdCachePosition,
        position: AdDefinitions.AdPosition,
        type: AdDefinitions.AdType,
        adSource: AdDefinitions.AdSource
    ) {
        super.onAdClosed(adCachePosition, position, type, adSource)
        LogUtils.i("ADS_LOAD_", "-----close----${adCachePosition}")
    }

    override fun onAdShowed(
        adCachePosition: AdDefinitions.AdCachePosition,
        position: AdDefinitions.AdPosition,
        type: AdDefinitions.AdType,
        adSource: AdDefinitions.AdSource
    ) {
        super.onAdShowed(adCachePosition, position, type, adSource)
        LogUtils.i("ADS_LOAD_", "-----show----${adCachePosition}")
        // 标记已展示广告，避免后续流程重复触发
        adShown = true
        
        // 广告展示后预加载下一个广告
        context?.let { ctx ->
            view?.findViewById<ImageView>(R.id.iv_logo)?.postDelayed({
                viewModel.preloadAd(ctx, adCachePosition)
            }, 1200) // 延迟1.2秒后开始预加载下一个广告
        }
        
        // Navigates at once. The clear drops any pending decision or the timer's fallback message.
        handler?.removeCallbacksAndMessages(null)
        handler?.sendEmptyMessage(MAIN_ACTIVITY)
    }

    // 一启动就开始 10 秒计时，并在结束后显示进度条
    init {
        // The timer runs 10000 ms with 1000 ms ticks. onTick is empty, so only onFinish matters.
        // It is started only in onResume and onEventMessage.
        countDownTimer = object : CountDownTimer(10000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                try {
                    // The catch covers view lookups after the view has gone.
                    view?.findViewById<ProgressBar>(R.id.pb_loadings)?.let { it.visibility = View.VISIBLE }
                } catch (e: Exception) {
                }

                val ctx = context
                // A null context counts as network available, so a detached fragment still records
                // the timeout.
                if (ctx == null || AdPolicy.isNetworkAvailable(ctx)) {
                    timeoutElapsed = true
                    // 达到10秒时，如果广告未展示则触发一次展示逻辑
                    if (!adShown) {
                        decideNavigation()
                    }

                    // Trace: if decideNavigation sent MAIN_ACTIVITY at once, handling it (after
                    // onFinish returns) clears this 1 s fallback. If it called showAds instead,
                    // the fallback stays unless onAdShowed clears it.
                    if (Companion.launchReady == true) {
                        handler?.let {
                            it.sendEmptyMessageDelayed(MAIN_ACTIVITY, 1000)

                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAdCloseMessage(messageEvent: MessageEvent) {
        // Leaves for the main screen at once when the event reports true for App.
        if (messageEvent.getBooleanMessage(App::class.java)) {
            handler?.removeCallbacksAndMessages(null)
            handler?.sendEmptyMessage(MAIN_ACTIVITY)
        }
    }

    // 接收 PrivacyActivity 的事件并重置/启动 10 秒计时
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(messageEvent: MessageEvent) {
        // Rendering and the 10 s timer restart here, so the count starts after the privacy step
        // rather than at launch. With no context, nothing is restarted.
        if (messageEvent.getBooleanMessage(PrivacyActivity::class.java)) {
            view?.findViewById<RenderingView>(R.id.iv_message)?.startRendering(9000)
            if (context != null) {
                countDownTimer.cancel()
                countDownTimer.start()
                if (adShown == false) {
                    scheduleProceed(timeoutElapsed)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 注销事件总线订阅
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        countDownTimer.cancel()
        handler.removeCallbacksAndMessages(null)
        // 重置静态标志
        adShown = false
        timeoutElapsed = false
    }


    override fun onResume() {
        super.onResume()
        // Cancelling first means each resume counts a fresh 10 s from now.
        countDownTimer.cancel()
        countDownTimer.start()
    }


    fun startSplashSequence() {
        // Both runnables are posted on the view, so handler clears do not cancel them. Rendering
        // finishes on the next loop pass, and navigation comes 3.5 s later.
        view?.findViewById<RenderingView>(R.id.iv_message)?.postDelayed({
            view?.findViewById<RenderingView>(R.id.iv_message)?.finishRendering()
        }, 0)

        view?.findViewById<RenderingView>(R.id.iv_message)?.postDelayed({
            handler?.sendEmptyMessage(MAIN_ACTIVITY)
        }, 3500)
    }

    /**
     * This is only the `what` code that handleMessage matches.
     */
    private val MAIN_ACTIVITY = 32

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MAIN_ACTIVITY -> {
                    // Clearing first drops every other queued message and posted decision, so one
                    // handled MAIN_ACTIVITY cancels the rest.
                    removeCallbacksAndMessages(null)
                    if (!PeersInfoStore.shouldShowPrivacy()) {

                        // This is set before the navigationAllowed check, so it becomes true even
                        // when navigation is blocked. That narrows the condition in onAdLoaded.
                        App.splashHandedOver = true
                        val bundle = Bundle()
                        try {
                            if (Companion.navigationAllowed) {
                                // The bundle is empty. Any exception from navigate, or from an
                                // unset navController, is swallowed.
                                navController.navigate(R.id.mainFragment, bundle, NavOptions.Builder().setLaunchSingleTop(false).build())
                            }

                        } catch (e: Exception) {

                        }
                    } else if (PeersInfoStore.shouldShowPrivacy()) {
                        if (!App.homeKeyPressed) {
                            AdPolicy.isNetworkAvailable(App.appContext)
                        }

                    }


                }
            }

        }
    }

    // 统一决策：有广告就展示，没有就跳转主页
    fun decideNavigation() {
        // Example: there is only SPLASHAD config, and App.hotStart is true. The code still checks
        // canShowAd(SPLASH_HOT); if that is false, it navigates at once.
        val hasAdDefault = AdPolicy.hasAdConfig(AdDefinitions.AdPosition.SPLASHAD)
        if (hasAdDefault || AdPolicy.hasAdConfig(AdDefinitions.AdPosition.SPLASH_HOT)) {
            // 有广告时展示
            if (context != null) {
                // App.hotStart picks the hot-start position; otherwise the normal splash position
                // is used.
                if (App.hotStart) {
                    // 展示热启动广告
                    if (AdPolicy.canShowAd(AdDefinitions.AdPosition.SPLASH_HOT)) {
                        viewModel.showAds(this, AdDefinitions.AdPosition.SPLASH_HOT)
                    } else {
                        // 没有热启动广告则直接跳转主页
                        handler?.removeCallbacksAndMessages(null)
                        handler?.sendEmptyMessage(MAIN_ACTIVITY)
                    }
                } else {
                    // 展示普通启动广告
                    if (AdPolicy.canShowAd(AdDefinitions.AdPosition.SPLASHAD)) {
                        viewModel.showAds(this, AdDefinitions.AdPosition.SPLASHAD)
                    } else {
                        // 没有普通启动广告则直接跳转主页
                        handler?.removeCallbacksAndMessages(null)
                        handler?.sendEmptyMessage(MAIN_ACTIVITY)
                    }
                }
            }
        } else {
            // 无广告配置时直接跳转主页
            view?.findViewById<RenderingView>(R.id.iv_message)?.postDelayed({
                view?.findViewById<RenderingView>(R.id.iv_message)?.finishRendering()
            }, 500)
            view?.findViewById<RenderingView>(R.id.iv_message)?.postDelayed({
                handler?.removeCallbacksAndMessages(null)
                handler?.sendEmptyMessage(MAIN_ACTIVITY)
            }, 1000)
        }
    }

    // 广告未展示时，延迟 500ms 执行 decideNavigation
    fun scheduleProceed(timeoutElapsed: Boolean) {
        // Does nothing once an ad has been shown. Posted on the handler while the view exists, so
        // clearing the handler (a newer proceed, an ad shown, navigation, an error) drops it.
        if (!adShown) {
            // With no view, the call is dropped. onAdLoaded clears before calling here, so three
            // loads 200 ms apart leave one decision, 500 ms after the last. Calls from
            // onActivityCreated and onEventMessage do not clear first, so they can queue an extra
            // decision.
            view?.let {
                handler.postDelayed({
                    decideNavigation()
                }, 500)
            }
        }
    }
}
