/*
 * Runs the home screen of a VPN client, starting and stopping either an OpenVPN or an IKEv2
 * (strongSwan) tunnel, showing its state, traffic and timer, and placing banner or native ads and
 * a side drawer. A connect tap goes through tryStartConnection, a block-list check and
 * handleConnectClick to startConnectProcess. That fetches a server config and hands it to
 * startOpenVpn or startIkev2, chosen by App.vpnMode. Engine callbacks (updateState,
 * onVpnStateChanged) and broadcasts then move the shared App.vpnState, and the LiveData observers
 * redraw from it. The MMKV stores "connection_data" and "vpn_settings" carry the chosen node and
 * the settings between screens. startAdTimer must have run before any timeOutTimer call.
 */
package com.pelronix.ravo.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.viewModels
import com.airbnb.lottie.LottieAnimationView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.pelronix.ravo.app.R
import com.pelronix.ravo.App
import com.pelronix.ravo.dao.MessageEvent
import com.pelronix.ravo.dao.MyNativeAd
import com.pelronix.ravo.ui.activity.AboutActivity
import com.pelronix.ravo.ui.activity.ChooseActivity
import com.pelronix.ravo.ui.activity.ErrorActivity
import com.pelronix.ravo.ui.activity.FeedBackActivity
import com.pelronix.ravo.ui.activity.LocalsActivity
import com.pelronix.ravo.ui.activity.MainActivity
import com.pelronix.ravo.ui.activity.SettingsActivity
import com.pelronix.ravo.ui.activity.WebActivity
import com.pelronix.ravo.ui.adview.MyLLAddViewOnLayoutView
import com.pelronix.ravo.ui.customview.FullScreenNavigationView
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.ui.VpnProfileControlActivity
import per.goweii.anylayer.b
import per.goweii.anylayer.c
import unnamed.AdCache
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdDefinitions.AdSource
import unnamed.AdDefinitions.AdType
import unnamed.AdPolicy
import unnamed.AdSwitch
import unnamed.AdSwitch.ConnectionState
import unnamed.AdSwitch.ServerType
import unnamed.BaseAdFragment
import unnamed.ConnectViewModel
import unnamed.DeviceInfo
import unnamed.EventReporter
import unnamed.HomeFragmentBinding
import unnamed.NativeAdCache
import unnamed.OnSingleClickListener
import unnamed.ServerConfigLoader
import unnamed.UiThreadUtils
import unnamed.ViewModelFactoryProvider
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

/**
 * The fragment listens to three sources at once: OpenVPN state strings, strongSwan state changes
 * and OpenVPN byte counts. Callbacks that touch views go through runOnUiThread, UiThreadUtils or
 * View.post before they do so.
 */
class HomeFragment : BaseAdFragment(), VpnStatus.StateListener, VpnStateService.VpnStateListener,
    VpnStatus.ByteCountListener {
    /**
     * Created and registered in onCreateView, unregistered in onDestroy; it must exist before
     * onDestroy runs, or the lateinit read throws.
     */
    private lateinit var msgReceiver: HomeFragment.MsgReceiver
    /**
     * Set only by openVpnConnection while the binding is live. disconnectVpn chooses its stop path
     * by whether this is null.
     */
    var openVpnService: IOpenVPNServiceInternal? = null
    /**
     * Both lateinit fields are first assigned inside startOpenVpn or disconnectVpn; reading either
     * before one of those assignments throws UninitializedPropertyAccessException.
     */
    lateinit var profileManager: ProfileManager
    lateinit var vpnProfile: VpnProfile
    /**
     * The text "NULL" marks "no node chosen": handleConnectClick opens ChooseActivity instead of
     * connecting when this is "NULL" or empty. Written from MMKV, saved state or the chooser
     * result.
     */
    var nodeName: String = "NULL"
        private set
    var nodeIcon: String = "NULL"
        private set
    /**
     * Filled by strongSwanConnection. onVpnStateChanged and forceDisconnect read it through ?., so
     * a null service makes them skip their strongSwan calls.
     */
    private var strongSwanService: VpnStateService? = null
    private var analytics: FirebaseAnalytics? = null
    private var adMobNativeAd: NativeAd? = null
    private var connectTimedOut = false
    /**
     * Start of the current attempt in wall-clock milliseconds; handleConnectClick ignores a second
     * tap in CONNECTING until 30 000 ms have passed since this value.
     */
    private var connectStartTime: Long = 0

    /**
     * -1 means no stored node id; the same -1 default is used on every MMKV and Bundle read of
     * "id".
     */
    private var connectionId: Long = -1
    private var nodeDelay: String = "NULL"

    /**
     * Built in startAdTimer. It restarts the banner slot: onFinish clears adDisplayed so
     * refreshAds can place a new ad. onDestroy checks isInitialized before cancelling it.
     */
    private lateinit var showBannerTimer: CountDownTimer

    /**
     * The factory is built from the host activity, while the by viewModels delegate ties the
     * instance's lifetime to this fragment.
     */
    private val homeModel by viewModels<ConnectViewModel> {
        ViewModelFactoryProvider.create(requireActivity())
    }

    /**
     * Each branch first removes pending messages with the same what, so several delayed requests
     * (for example three drawer-close posts) collapse into one action. MSG_CLEAR only drops
     * pending MSG_CLEAR messages.
     */
    @SuppressLint("HandlerLeak")
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_CLOSE_DRAWER) {
                removeMessages(MSG_CLOSE_DRAWER)
                // view is null once the fragment's view is gone, and then the drawer close is
                // skipped; if the drawer exists but navigation_view does not, the !! throws.
                val root = view
                root?.findViewById<DrawerLayout>(R.id.drawer_layout)
                    ?.closeDrawer(root.findViewById<View>(R.id.navigation_view)!!)
            } else if (msg.what == MSG_START_CONNECT) {
                removeMessages(MSG_START_CONNECT)
                // Only sent by the auto-connect path in onActivityCreated, 1000 ms after setup.
                onConnectRequested()
            } else if (msg.what == MSG_MOVE_TO_BACK) {
                removeMessages(MSG_MOVE_TO_BACK)
                // moveTaskToBack(true) sends the whole task to the background without finishing
                // the activity.
                activity?.moveTaskToBack(true)
            } else if (msg.what == MSG_CLEAR) {
                removeMessages(MSG_CLEAR)
            }
        }
    }


    /**
     * Only a true value reaches the view; a false from adReadyLive leaves the button's enabled
     * state unchanged.
     */
    private fun updateConnectButton(buttonEnabled: Boolean) {
        if (buttonEnabled) {
            view?.findViewById<ImageButton>(R.id.iv_main_connect)?.setEnabled(buttonEnabled)
        }
    }

    /**
     * Shows AdSwitch.timeText. Blank or "null" text keeps whatever is already displayed.
     */
    private fun updateConnectTime(time: String?) {
        // An empty timeText leaves the label untouched. Formatting with "%s" turns a null into the
        // text "null", which the inner check then also rejects, so only real time strings such as
        // "00:12:05" are shown.
        if (!"".equals(
                AdSwitch.timeText,
                ignoreCase = true
            )
        ) {
            val textConnectTime = String.format(Locale.US, "%s", AdSwitch.timeText)
            if (!TextUtils.isEmpty(textConnectTime) && !"null".equals(
                    textConnectTime,
                    ignoreCase = true
                )
            ) {
                view?.findViewById<TextView>(R.id.tv_connect_time)?.text = textConnectTime
            }
        }
    }

    /**
     * Maps App.vpnState to the button drawable, the two status texts, the timer label and the
     * spinner or Lottie animation. A null state and any other value fall into the empty branch and
     * change nothing.
     */
    private fun updateConnectionState(state: ConnectionState?) {
        when (state) {
            ConnectionState.CONNECTED -> {
                view?.findViewById<ImageButton>(R.id.iv_main_connect)
                    ?.setBackgroundResource(R.drawable.ic_main_connected)
                view?.findViewById<TextView>(R.id.tv_message)?.text =
                    context?.getString(R.string.string_main_connected)

                view?.findViewById<TextView>(R.id.tv_connect_time)?.visibility = View.VISIBLE
                // The tips text is set while the label is about to be hidden, so it is already in
                // place when another state shows the label again.
                view?.findViewById<TextView>(R.id.tv_connect_tips)?.text = context?.getString(R.string.string_main_your_disconnect)

                view?.findViewById<TextView>(R.id.tv_connect_tips)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.iv_anim)?.clearAnimation()
                view?.findViewById<ImageView>(R.id.iv_anim)?.visibility = View.GONE
                view?.findViewById<LottieAnimationView>(R.id.animation_view)?.visibility = View.GONE
            }

            ConnectionState.CONNECTING -> {
                view?.findViewById<ImageButton>(R.id.iv_main_connect)
                    ?.setBackgroundResource(R.drawable.ic_main_connecting)
                view?.findViewById<TextView>(R.id.tv_message)?.text =
                    context?.getString(R.string.string_main_connecting)
                view?.findViewById<TextView>(R.id.tv_connect_tips)?.text =
                    context?.getString(R.string.string_main_connecting)
                view?.findViewById<TextView>(R.id.tv_connect_tips)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tv_connect_time)?.visibility = View.GONE

                view?.findViewById<ImageView>(R.id.iv_anim)?.visibility = View.VISIBLE
                view?.findViewById<LottieAnimationView>(R.id.animation_view)?.visibility = View.GONE

                // Without a context the method returns after the view changes, so the spinner is
                // visible but not rotating.
                val ctx = context ?: return
                // 创建旋转动画
                val rotate: Animation = AnimationUtils.loadAnimation(ctx, R.anim.rote_anim)
                // 设置匀速旋转
                rotate.interpolator = LinearInterpolator()
                // 开始动画
                view?.findViewById<ImageView>(R.id.iv_anim)?.startAnimation(rotate)
            }

            ConnectionState.DISCONNECTED -> {
                view?.findViewById<ImageButton>(R.id.iv_main_connect)
                    ?.setBackgroundResource(R.drawable.ic_main_disconnect)
                view?.findViewById<TextView>(R.id.tv_message)?.text =
                    context?.getString(R.string.string_main_connect_start)
                view?.findViewById<TextView>(R.id.tv_connect_tips)?.text =
                    context?.getString(R.string.string_main_tap_connect)
                view?.findViewById<TextView>(R.id.tv_connect_tips)?.visibility = View.VISIBLE

                view?.findViewById<TextView>(R.id.tv_connect_time)?.visibility = View.GONE

                view?.findViewById<ImageView>(R.id.iv_anim)?.clearAnimation()
                view?.findViewById<ImageView>(R.id.iv_anim)?.visibility = View.GONE
                view?.findViewById<LottieAnimationView>(R.id.animation_view)?.visibility = View.VISIBLE
            }

            // Only the message text and timer change here; the button keeps whatever drawable the
            // previous state gave it.
            ConnectionState.DISCONNECTING -> {
                view?.findViewById<TextView>(R.id.tv_message)?.text =
                    context?.getString(R.string.string_main_disconnecting)
                view?.findViewById<TextView>(R.id.tv_connect_time)?.visibility = View.GONE
            }

            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.i("ADS_F_HOME", "onCreate")
    }

    /**
     * Reloads the chosen node from MMKV "connection_data" into the fields and labels. It resets
     * both traffic labels to "--" and refreshes the notification with the connected flag taken
     * from App.vpnState. Called from onResume, onActivityCreated, the engine callbacks and the
     * Splash refresh event.
     */
    fun refreshConnectionInfo() {
        val mmkv = MMKV.mmkvWithID("connection_data")
        connectionId = mmkv.decodeLong("id", -1L)
        nodeName = mmkv.decodeString("nodeName", "NULL")
        nodeIcon = mmkv.decodeString("nodeIcon", "NULL")
        nodeDelay = mmkv.decodeString("nodeDelay", "NULL")

        view?.findViewById<TextView>(R.id.tv_city)?.text = nodeName
        // For example a stored delay of "85" shows "85 ms", while the default "NULL" shows "N/A".
        view?.findViewById<TextView>(R.id.tv_delay)?.text =
            if (nodeDelay == "NULL") "N/A" else "$nodeDelay ms"

        view?.findViewById<TextView>(R.id.tv_upload)?.text = "--"
        view?.findViewById<TextView>(R.id.tv_download)?.text = "--"

        view?.findViewById<ImageView>(R.id.iv_city_icon)
            ?.let { homeModel.loadImage(it, nodeIcon) }

        if (App.vpnState == ConnectionState.CONNECTED) {
            homeModel.showNotification(nodeName, "", true)
        } else {
            homeModel.showNotification(nodeName, "", false)
        }

        // A false ad_can_show hides all three ad containers. A true value does not show them
        // again; refreshAds and the ad callbacks decide that.
        val allowAd =
            MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)

        if (!allowAd) {
            view?.findViewById<LinearLayout>(R.id.ll_adview)?.visibility = View.GONE
            view?.findViewById<CardView>(R.id.ll_adview_group)?.visibility =
                View.GONE
            view?.findViewById<MyLLAddViewOnLayoutView>(R.id.ll_adview_native)
                ?.visibility = View.GONE
        }
    }

    /**
     * openVpnService is non-null only between onServiceConnected and onServiceDisconnected;
     * onDestroy unbinds only when it is set.
     */
    private val openVpnConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            openVpnService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            openVpnService = null
        }
    }

    private val strongSwanConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes VpnStateService hands out its LocalBinder, which holds only for a
            // service running in this process; another binder type throws ClassCastException here.
            strongSwanService = (service as VpnStateService.LocalBinder).getService()
            // The fragment passes itself to the strongSwan service right after binding;
            // stateChanged is the VpnStateListener callback this fragment implements.
            strongSwanService?.A(this@HomeFragment)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            strongSwanService = null
        }
    }


    /**
     * Fills a NativeAdView from a loaded AdMob NativeAd. The headline and call-to-action always
     * bind. The secondary line shows either the store or the advertiser, unless a star rating
     * replaces it. Style picks the button look. setNativeAd comes last, after every asset view has
     * been assigned.
     */
    private fun bindNativeAd(
        style: Int,
        nativeAdView: NativeAdView,
        nativeAd: NativeAd
    ) {
        val headlineView = nativeAdView.findViewById<View>(R.id.primary) as TextView
        val secondaryView = nativeAdView.findViewById<View>(R.id.secondary) as TextView
        val bodyView = nativeAdView.findViewById<View>(R.id.body) as TextView
        val ratingBar = nativeAdView.findViewById<View>(R.id.rating_bar) as RatingBar
        ratingBar.isEnabled = false
        val callToAction = nativeAdView.findViewById<View>(R.id.cta) as Button
        val iconView = nativeAdView.findViewById<View>(R.id.icon) as ImageView
        val background = nativeAdView.findViewById<View>(R.id.background) as ConstraintLayout
        val store = nativeAd.store
        val advertiser = nativeAd.advertiser
        val headline = nativeAd.headline
        val body = nativeAd.body
        val cta = nativeAd.callToAction
        val starRating = nativeAd.starRating
        val icon = nativeAd.icon
        nativeAdView.callToActionView = callToAction
        nativeAdView.headlineView = headlineView

        secondaryView.visibility = View.VISIBLE
        // For example store "Google Play" with no advertiser binds the line as storeView.
        // Advertiser "Acme" binds it as advertiserView. Neither gives empty text and registers no
        // secondary asset.
        val secondaryText = if (isStoreAd(nativeAd)) {
            nativeAdView.storeView = secondaryView
            store
        } else if (!TextUtils.isEmpty(advertiser)) {
            nativeAdView.advertiserView = secondaryView
            advertiser
        } else {
            ""
        }
        headlineView.text = headline
        callToAction.text = cta

        // A rating of 4.5 hides the secondary line and shows a five-star bar at 4.5. A null or 0.0
        // rating keeps the text line and hides the bar.
        if (starRating != null && starRating > 0.0) {
            secondaryView.visibility = View.GONE
            ratingBar.visibility = View.VISIBLE
            ratingBar.max = 5
            ratingBar.rating = starRating.toFloat()
            nativeAdView.starRatingView = ratingBar
        } else {
            secondaryView.text = secondaryText
            secondaryView.visibility = View.VISIBLE
            ratingBar.visibility = View.GONE
        }
        if (icon != null) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(icon.drawable)
        } else {
            iconView.visibility = View.GONE
        }

        bodyView.text = body
        nativeAdView.bodyView = bodyView

        // style comes from MyNativeAd.adButtonStatus: 1 uses the button_ad_invisible background, 2
        // uses button_ad, and any other value hides the call-to-action entirely.
        if (style == 1) {
            callToAction.setBackgroundResource(R.drawable.button_ad_invisible)
        } else if (style == 2) {
            callToAction.setBackgroundResource(R.drawable.button_ad)
        } else {
            callToAction.visibility = View.GONE
        }

        nativeAdView.setNativeAd(nativeAd)
    }


    /**
     * 加载广告
     */
    fun refreshAds() {
        // Tries a banner AdView first. Without a banner it tries the cached native ad, and only if
        // none is on screen yet. Otherwise it asks homeModel to load NATIVE4DC. onAdLoaded calls
        // back into this method once that load finishes.
        val bannerAd: AdView? = homeModel.createBannerAd()
        val entry = homeModel.getCachedAd()
        this.adMobNativeAd =
            if (entry != null && entry.nativeAd != null) entry.nativeAd.adMobNativeAd else null
        if (bannerAd != null) {
            // The banner is added only to an empty container, so repeated calls never stack
            // banners. A missing container gives a null childCount, which takes the else branch,
            // where the null check keeps the !! from running.
            if (view?.findViewById<LinearLayout>(R.id.ll_adview)?.childCount == 0) {
                try {
                    view?.findViewById<LinearLayout>(R.id.ll_adview)?.addView(bannerAd)
                    adDisplayed = true
                    view?.findViewById<LinearLayout>(R.id.ll_adview)?.visibility = View.VISIBLE
                    view?.findViewById<CardView>(R.id.ll_adview_group)?.visibility =
                        View.VISIBLE
                    view?.findViewById<MyLLAddViewOnLayoutView>(R.id.ll_adview_native)
                        ?.visibility = View.GONE
                } catch (e: Exception) {
                    view?.findViewById<LinearLayout>(R.id.ll_adview)?.removeAllViews()
                    view?.findViewById<LinearLayout>(R.id.ll_adview)?.visibility = View.GONE
                    view?.findViewById<NativeAdView>(R.id.native_banner_ad_view)?.visibility =
                        View.GONE
                    view?.findViewById<MyLLAddViewOnLayoutView>(R.id.ll_adview_native)
                        ?.visibility = View.GONE
                }
            } else {
                if (view?.findViewById<LinearLayout>(R.id.ll_adview) != null &&
                    view?.findViewById<LinearLayout>(R.id.ll_adview)?.childCount!! > 0
                ) {
                    view?.findViewById<LinearLayout>(R.id.ll_adview)?.visibility = View.VISIBLE
                }
            }
        } else if (entry != null && this.adMobNativeAd != null && !adDisplayed) {
            val myNativeAd: MyNativeAd? = entry.nativeAd
            // The entry must be finished loading and not yet shown; an unfinished or already used
            // ad triggers a fresh NATIVE4DC load instead.
            if (myNativeAd != null && myNativeAd.isFinish() && !myNativeAd.isShowed()) {
                if (context != null) {
                    val nativeAdView: NativeAdView? = view?.findViewById(R.id.native_banner_ad_view)
                    if (nativeAdView != null) {
                        LogUtils.i("ADS_MEM_TEST", "展示--native_banner-admob")
                        // The banner countdown is cancelled and restarted around the bind, so the
                        // next rotation is measured from this display.
                        showBannerTimer.cancel()
                        val adCachePosition = myNativeAd.adCachePosition
                        val adButtonStatus = myNativeAd.adButtonStatus
                        // The cache is told about the display under MAINBANNERAD before the views
                        // are bound.
                        NativeAdCache.getInstance().onAdShow(
                            AdPosition.MAINBANNERAD,
                            adCachePosition
                        )
                        bindNativeAd(
                            adButtonStatus,
                            nativeAdView,
                            adMobNativeAd!!
                        )

                        view?.findViewById<NativeAdView>(R.id.native_banner_ad_view)
                            ?.visibility = View.VISIBLE
                        view?.findViewById<CardView>(R.id.ll_adview_group)
                            ?.visibility = View.GONE
                        view?.findViewById<MyLLAddViewOnLayoutView>(R.id.ll_adview_native)
                            ?.visibility = View.VISIBLE
                        view?.findViewById<MyLLAddViewOnLayoutView>(R.id.ll_adview_native)
                            ?.requestLayout()
                        adDisplayed = true
                        showBannerTimer.start()
                    }
                }
            } else {
                homeModel.loadAdForPosition(AdCachePosition.NATIVE4DC)
            }
        } else {
            homeModel.loadAdForPosition(AdCachePosition.NATIVE4DC)
        }
    }

    /**
     * start OpenVpn
     */
    private fun startOpenVpn(profileText: String?) {
        // A null config or the "NULL" marker means no server config was delivered, so the attempt
        // is torn down instead of started.
        if (profileText == null || "NULL".equals(profileText, ignoreCase = true)) {
            disconnectVpn()
            return
        }
        val ctx = context ?: return
        var vpnpermission: Intent? = null
        try {
            // VpnService.prepare returns an Intent while the user has not yet granted VPN consent
            // and null once it is granted. An exception here leaves vpnpermission null, so the
            // code goes on as if consent were given.
            vpnpermission = VpnService.prepare(App.appContext)
        } catch (e: Exception) {
        }
        if (vpnpermission != null) {
            try {
                // 257: VPN permission request
                startActivityForResult(vpnpermission, 257)
            } catch (e: Exception) {
            }
        } else {
            try {
                // Binding with BIND_AUTO_CREATE creates the OpenVPN service if needed;
                // openVpnConnection then fills openVpnService.
                val intent = Intent(ctx, OpenVPNService::class.java)
                intent.action = "de.blinkt.openvpn.START_SERVICE"
                ctx.bindService(intent, openVpnConnection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.deviceId)
                bundle.putString("exception", "MA2" + e)
                analytics?.logEvent("app_param_error", bundle)
            }
            // 国家
            val bundle = Bundle()
            bundle.putString("device_id", App.deviceId)
            bundle.putString(
                "city",
                nodeName
            )
            analytics?.logEvent("app_param_country", bundle)
            var profileInputStream: ByteArrayInputStream? = null
            var strReader: BufferedReader? = null
            // Every step sits in its own try and logs a distinct "MA" code to Firebase, so one
            // failure does not stop the next step. A null stream or reader then fails inside the
            // parser and is logged as MA13.
            try {
                try {
                    profileInputStream = ByteArrayInputStream(
                        profileText.toByteArray(StandardCharsets.UTF_8)
                    )
                } catch (e: Exception) {
                    val bundle = Bundle()
                    bundle.putString("device_id", App.deviceId)
                    bundle.putString("exception", "MA11" + e)
                    analytics?.logEvent("app_param_error", bundle)
                }
                try {
                    strReader =
                        BufferedReader(InputStreamReader(profileInputStream, StandardCharsets.UTF_8))
                } catch (e: Exception) {
                    val bundle = Bundle()
                    bundle.putString("device_id", App.deviceId)
                    bundle.putString("exception", "MA12" + e)
                    analytics?.logEvent("app_param_error", bundle)
                }

                // config content
                val cp = ConfigParser()
                try {
                    cp.l(strReader)
                } catch (e: Exception) {
                    val bundle = Bundle()
                    bundle.putString("device_id", App.deviceId)
                    bundle.putString("exception", "MA13" + e)
                    analytics?.logEvent("app_param_error", bundle)
                }
                // The profile is named "OPEVPN" here, and it is read back by that same name once
                // ProfileManager has taken it.
                vpnProfile = cp.convertProfile()
                vpnProfile.m0 = true
                try {
                    vpnProfile.p = "OPEVPN"
                } catch (e: Exception) {
                    val bundle = Bundle()
                    bundle.putString("device_id", App.deviceId)
                    bundle.putString("exception", "MA15" + e)
                    analytics?.logEvent("app_param_error", bundle)
                }
                val allowLan =
                    MMKV.mmkvWithID("vpn_settings").decodeBool("allow_lan", false)
                // Both default-route flags come from AdSwitch, so routing of IPv4 and IPv6 follows
                // those shared settings, not the config text.
                vpnProfile.N = AdSwitch.useDefaultRoute
                vpnProfile.M = AdSwitch.useDefaultRouteV6

                // The value saved as "serverIp" is taken from the first element of the profile's
                // j0 list; an empty list throws and is logged by the outer catch as MA17.
                val ip4 = vpnProfile.j0[0].n
                LogUtils.i("IP_Address_1", "------" + vpnProfile.j0[0].n)

                val mmkv = MMKV.mmkvWithID("connection_data")
                mmkv.encode("serverIp", ip4)

                // allow_lan defaults to false when the setting was never saved.
                vpnProfile.g0 = allowLan

                try {
                    profileManager = ProfileManager.getInstance(App.appContext)
                    profileManager.c()
                    profileManager.a(vpnProfile)
                    profileManager.r(App.appContext)
                    profileManager.p(App.appContext, vpnProfile)
                    // The profile is fetched back by the "OPEVPN" name after the ProfileManager
                    // calls, so later code uses the instance held by the manager.
                    vpnProfile = profileManager.getProfileByName("OPEVPN")
                    // Any result other than R.string.no_error_found ends the attempt:
                    // OpenVPNService.Z5 is called, App.vpnState becomes DISCONNECTED and
                    // OpenVpnApi is never reached.
                    if (vpnProfile.b(App.appContext)
                        != R.string.no_error_found
                    ) {
                        OpenVPNService.Z5()
                        App.vpnState = ConnectionState.DISCONNECTED
                        return
                    }
                    LogUtils.i("IP_Address_2", "------" + vpnProfile.j0[0].n)
                    // The raw config text, not the stored profile, is what OpenVpnApi receives.
                    OpenVpnApi.a(App.appContext, profileText)
                } catch (e: Exception) {
                    val bundle = Bundle()
                    bundle.putString("device_id", App.deviceId)
                    bundle.putString("exception", "MA16" + e)
                    if (analytics != null) {
                        analytics!!.logEvent("app_param_error", bundle)
                    }
                }
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.deviceId)
                bundle.putString("exception", "MA17" + e)
                analytics?.let {
                    it.logEvent("app_param_error", bundle)
                }
            }
        }
    }

    /**
     * 开始连接VPN
     */
    private fun startIkev2(profileText: String?) {
        // The IKEv2 config is a JSON object with "ip", "userName" and "password". A null or "NULL"
        // text goes straight to forceDisconnect.
        if (profileText == null || "NULL".equals(profileText, ignoreCase = true)) {
            forceDisconnect()
            return
        }
        // Unlike startOpenVpn there is no try here, so an exception from prepare reaches the
        // caller.
        val vpnpermission = VpnService.prepare(App.appContext)
        if (vpnpermission != null) {
            try {
                startActivityForResult(vpnpermission, 257)
            } catch (e: Exception) {
            }
        } else {
            val context = this.context ?: return
            try {
                val jsonObject: JSONObject = JSON.parseObject(profileText)
                val server = jsonObject.getString("ip")
                val username = jsonObject.getString("userName")
                val password = jsonObject.getString("password")
                // If any of the three keys is missing, the user sees the busy toast for 6000 ms
                // and every flag, the timer, the notification and App.vpnState are reset before
                // returning.
                if (server == null || username == null || password == null) {
                    activity?.let {
                        homeModel.showAnyLayerAsync(
                            it,
                            6000L,
                            R.string.string_main_server_busy_toast
                        )
                    }
                    timeOutTimer.cancel()
                    homeModel.setAppFlagAsync(false)
                    homeModel.setAdStateAsync(false)
                    App.vpnState = ConnectionState.DISCONNECTED
                    homeModel.fetchConnectState()
                    homeModel.setEnabledAsync(true)
                    homeModel.showNotification(nodeName, "", true)
                    homeModel.sendStopBroadcast()
                    return
                }
                // A new strongSwan profile is filled with server, credentials and IKEV2_EAP type
                // and saved through the data source. VpnProfileControlActivity then starts with
                // START_PROFILE and the profile's UUID, which it needs as an extra.
                val source = VpnProfileDataSource(context)
                source.n()
                val profile = org.strongswan.android.data.VpnProfile()
                // A UUID is assigned when the new profile has none, since the start intent passes
                // that id as text.
                if (profile.z() == null) {
                    profile.c0(UUID.randomUUID())
                }
                val mmkv = MMKV.mmkvWithID("connection_data")
                mmkv.encode("serverIp", server)

                profile.N(server)
                profile.P(0L)
                profile.V("VPN")
                profile.e0(username)
                profile.W(password)
                profile.f0(VpnType.IKEV2_EAP)
                source.m(profile)
                val intent = Intent(this.context, VpnProfileControlActivity::class.java)
                intent.action = "org.strongswan.android.action.START_PROFILE"
                intent.putExtra(
                    "org.strongswan.android.VPN_PROFILE_ID",
                    profile.z().toString()
                )
                startActivity(intent)
            } catch (e: Exception) {
                if (this.context != null) {
                    startActivity(Intent(context, ErrorActivity::class.java))
                    homeModel.showAds(
                        this,
                        AdPosition.DISCONNECTAD,
                        false
                    )
                }
                forceDisconnect()
            }
        }
    }

    /**
     * Clears the shared timer texts and elapsed time, then asks homeModel for the server config.
     * The callback either hands BUSYERROR to ConnectionStatusListener or stores the config and
     * starts the engine that App.vpnMode selects, not the type argument.
     */
    private fun startConnectProcess(type: ServerType, showLoading: Boolean) {
        connectStartTime = System.currentTimeMillis()

        AdSwitch.elapsedMillis = 0L
        AdSwitch.timeText = ""
        AdSwitch.durationText = ""

        homeModel.handleFileStatus(0, object : ServerConfigLoader.FileStatusCallback {
            override fun onResult(
                code: Int?,
                content: String?,
                status: ServerConfigLoader.FileStatusCallback.Status
            ) {
                // With BUSYERROR the callback delegates and stops here, so the timeout timer is
                // not started and pendingConfig keeps its previous value.
                if (status == ServerConfigLoader.FileStatusCallback.Status.BUSYERROR) return ConnectionStatusListener(showLoading, this@HomeFragment).onResult(code, content, status)
                // Stored before the engine starts so that, if VPN consent must be asked,
                // onActivityResult for request 257 can replay this same config.
                pendingConfig = content
                if (showLoading) {
                    // Only a loading attempt arms the 60-second timeout from startAdTimer;
                    // auto-started retries without loading never time out here.
                    timeOutTimer.start()
                }
                // Dispatch follows App.vpnMode.
                if (App.vpnMode === ServerType.IKEV2) {
                    startIkev2(content)
                } else {
                    startOpenVpn(content)
                }
            }
        })
    }

    /**
     * Resets every flag and the timeout, then stops both engines regardless of App.vpnMode; used
     * for the broadcast reset and the home key during CONNECTING.
     */
    private fun resetToDisconnected() {
        homeModel.setAppFlagAsync(false)
        homeModel.setAdReadyAsync(false)
        homeModel.setEnabledAsync(true)
        App.vpnState = ConnectionState.DISCONNECTED
        homeModel.sendStopBroadcast()
        homeModel.fetchConnectState()
        timeOutTimer.cancel()

        disconnectVpn()
        forceDisconnect()
    }

    /**
     * Both branches reset the same state. Only the loading branch stops the tunnel first: OpenVPN,
     * and strongSwan as well while IKEv2 is the protocol in use.
     */
    private fun setDisconnectedUi(isLoading: Boolean) {
        if (isLoading) {
            disconnectVpn()
            if (App.vpnMode === ServerType.IKEV2) forceDisconnect()
            homeModel.setAdStateAsync(false)
            homeModel.setAppFlagAsync(false)
            homeModel.setAdReadyAsync(false)
            homeModel.setEnabledAsync(true)
            homeModel.fetchConnectState()
            homeModel.sendStopBroadcast()

            // Cancelling here means a late onFinish cannot show the error screen after the user
            // has already stopped the attempt.
            timeOutTimer.cancel()

        } else {
            homeModel.setAdStateAsync(false)
            homeModel.setAppFlagAsync(false)
            homeModel.setAdReadyAsync(false)
            homeModel.setEnabledAsync(true)
            homeModel.fetchConnectState()
            homeModel.sendStopBroadcast()

            timeOutTimer.cancel()
        }
    }

    /**
     * 断开VPN
     */
    private fun disconnectVpn() {
        // The stop broadcast goes out first, even when the fragment has no context and returns on
        // the next line.
        homeModel.sendStopBroadcast()

        val context = this.context ?: return

        ProfileManager.t(context)

        homeModel.setAdStateAsync(false)
        homeModel.setAppFlagAsync(false)
        homeModel.setAdReadyAsync(false)
        homeModel.setEnabledAsync(true)
        homeModel.fetchConnectState()
        timeOutTimer.cancel()
        // With a bound OpenVPN service the stop runs through its binder and ProfileManager, and
        // App.vpnState is left for the NOPROCESS case of updateState. Without one, the state is
        // reset here directly.
        if (openVpnService != null) {
            try {
                openVpnService!!.d0(true)
            } catch (e: RemoteException) {
                val bundle = Bundle()
                bundle.putString("device_id", App.deviceId)
                bundle.putString("exception", "MA18" + e)
                analytics?.logEvent("app_param_error", bundle)
            }
            try {
                profileManager = ProfileManager.getInstance(App.appContext)
                // This branch looks the profile up by Build.MODEL, while startOpenVpn saves it
                // under "OPEVPN"; a lookup failure is logged as MA17.
                vpnProfile = profileManager.getProfileByName(Build.MODEL)
                profileManager.o(App.appContext, vpnProfile)
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", App.deviceId)
                bundle.putString("exception", "MA17" + e)
                analytics?.logEvent("app_param_error", bundle)
            }
        } else {
            OpenVPNService.Z5()
            homeModel.setAdStateAsync(false)
            homeModel.setAppFlagAsync(false)
            homeModel.setAdReadyAsync(false)
            homeModel.setEnabledAsync(true)
            App.vpnState = ConnectionState.DISCONNECTED
            homeModel.fetchConnectState()
            homeModel.sendStopBroadcast()
            homeModel.showNotification(nodeName, "", true)
            timeOutTimer.cancel()
        }
    }

    /**
     * 强制断开VPN
     */
    private fun forceDisconnect() {
        try {
            // With a null strongSwanService the ?. skips the call, so nothing is thrown and the
            // DISCONNECT fallback is not used; only an exception from the call itself opens
            // VpnProfileControlActivity with the DISCONNECT action.
            strongSwanService?.v()
        } catch (e: Exception) {
            val intent = Intent(context, VpnProfileControlActivity::class.java)
            intent.action = "org.strongswan.android.action.DISCONNECT"
            startActivity(intent)
        }

        // Whatever the strongSwan call did, the shared flags end in the disconnected state.
        App.firstLaunch = true

        homeModel.setAppFlagAsync(false)
        App.vpnState = ConnectionState.DISCONNECTED
        homeModel.setEnabledAsync(true)
        homeModel.fetchConnectState()
        homeModel.sendStopBroadcast()
    }


    /**
     * True only for an ad that names a store and no advertiser; for example store "Play" plus
     * advertiser "Acme" gives false, so bindNativeAd prefers the advertiser.
     */
    private fun isStoreAd(nativeAd: NativeAd): Boolean {
        val store = nativeAd.store
        val advertiser = nativeAd.advertiser
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)
    }


    /**
     * Like tryStartConnection without the network check, but it first tears down any live or
     * pending session. Used after the node changes so the new node is connected from a clean
     * state.
     */
    private fun recheckConnection() {
        // Any state other than DISCONNECTED is torn down and reset to it before the block check
        // runs.
        if (App.vpnState !== ConnectionState.DISCONNECTED) {
            setDisconnectedUi(true)
            App.vpnState = ConnectionState.DISCONNECTED
        }
        if (App.vpnState === ConnectionState.CONNECTING) {
            setDisconnectedUi(true)
        }

        // connectOnStart is cleared so the engine callbacks, which return early while it is true,
        // handle the coming state changes.
        App.connectOnStart = false
        App.firstLaunch = true
        val country = Locale.getDefault().country
        LogUtils.i("TAG_COUNTRY", "----$country")
        val ctx = context ?: return
        // The block list is matched against both the device locale country and AdPolicy's country;
        // both are lowercased before the substring test.
        val ipCountryCode = AdPolicy.getCountry(ctx).lowercase(Locale.getDefault())
        val settingsMMKV = MMKV.mmkvWithID("vpn_settings")
        val blockCountry = settingsMMKV.decodeString("block_country", "NULL").lowercase(Locale.getDefault())
        val blockWhite = settingsMMKV.decodeString("block_white", "NA")
        val deviceId = DeviceInfo.getDeviceId(ctx)
        // A device id found anywhere in block_white skips the country block entirely; the test is
        // a plain substring match on the stored text.
        if (blockWhite.contains(deviceId)) {
            handleConnectClick()
        } else {
            // For example block_country "ab,cd" with locale country "CD" gives "cd", which is
            // contained, so the block dialog shows instead of connecting.
            if (blockCountry.contains(country.toString().lowercase(Locale.getDefault())) ||
                blockCountry.contains(ipCountryCode)
            ) {
                homeModel.showBlockDialog()
            } else {
                handleConnectClick()
            }
        }
    }


    /**
     * 连接按钮的点击回调
     */
    private fun onConnectRequested() {
        tryStartConnection()
    }

    /**
     * Offline while not connected shows ErrorActivity and the disconnect ad and stops there. While
     * CONNECTED the tap passes even offline, so the user can still disconnect.
     */
    private fun tryStartConnection() {
        if (!AdPolicy.isNetworkAvailable(App.appContext) && App.vpnState !== ConnectionState.CONNECTED) {
            if (context != null) {
                startActivity(Intent(context, ErrorActivity::class.java))
                homeModel.showAds(
                    this,
                    AdPosition.DISCONNECTAD,
                    false
                )
            }
            return
        }
        App.connectOnStart = false
        App.firstLaunch = true
        val country = Locale.getDefault().country
        LogUtils.i("TAG_COUNTRY", "----$country")
        val ctx = context ?: return
        val ipCountryCode = AdPolicy.getCountry(ctx).lowercase(Locale.getDefault())
        val settingsMMKV = MMKV.mmkvWithID("vpn_settings")
        val blockCountry = settingsMMKV.decodeString("block_country", "NULL").lowercase(Locale.getDefault())
        val blockWhite = settingsMMKV.decodeString("block_white", "NA")
        val deviceId = DeviceInfo.getDeviceId(ctx)
        if (blockWhite.contains(deviceId)) {
            handleConnectClick()
        } else {
            if (blockCountry.contains(country.toString().lowercase(Locale.getDefault())) ||
                blockCountry.contains(ipCountryCode)
            ) {
                homeModel.showBlockDialog()
            } else {
                handleConnectClick()
            }
        }
    }

    /**
     * 真正处理连接按钮状态变化
     */
    private fun handleConnectClick() {
        when (App.vpnState) {
            ConnectionState.CONNECTED -> {
                setDisconnectedUi(true)
                homeModel.showAds(
                    this,
                    AdPosition.DISCONNECTAD,
                    true
                )
                EventReporter.getInstance().reportConnectStatus(App.appContext, 4)
            }

            ConnectionState.CONNECTING -> {
                // For example a tap 12 000 ms after connectStartTime returns without effect; at 31
                // 000 ms the attempt is torn down and the error screen shown.
                if (System.currentTimeMillis() - connectStartTime < 30000L) return
                setDisconnectedUi(true)
                if (context != null) {
                    val intent = Intent(context, ErrorActivity::class.java)
                    intent.putExtra("extra_show_type", true)
                    startActivity(intent)
                    homeModel.showAds(
                        this,
                        AdPosition.DISCONNECTAD,
                        false
                    )
                }
                EventReporter.getInstance().reportConnectStatus(App.appContext, 2)
            }

            ConnectionState.DISCONNECTED -> {
                // Without a chosen node the chooser opens, and no flag or state changes.
                if (TextUtils.isEmpty(nodeName) || nodeName == "NULL") {
                    if (context != null) {
                        startActivity(Intent(context, ChooseActivity::class.java))
                    }
                    return
                }
                homeModel.setAppFlagAsync(true)
                homeModel.setEnabledAsync(false)
                homeModel.setAdStateAsync(true)
                // The shared timer texts start at "00:00:00" so the timer label has a valid value
                // as soon as CONNECTED shows it.
                AdSwitch.timeText = "00:00:00"
                AdSwitch.durationText = "00:00:00"
                AdSwitch.elapsedMillis = 0L
                App.vpnState = ConnectionState.CONNECTING
                homeModel.fetchConnectState()
                // Cleared before the config request so a config from an earlier attempt cannot be
                // replayed by onActivityResult.
                pendingConfig = "NULL"
                startConnectProcess(
                    App.vpnMode,
                    true
                )
            }

            else -> {}
        }
    }

    private fun refreshInfoOnDisconnected() {
        refreshConnectionInfo()
    }

    /**
     * Shows the connect ad with three true flags, then reloads node info; run on the UI thread
     * after a strongSwan CONNECTED.
     */
    private fun refreshInfoOnConnected() {
        homeModel.showAds(
            this,
            AdPosition.CONNECTAD,
            true,
            true,
            true
        )
        refreshConnectionInfo()
    }

    /**
     * Same ad call and refresh as refreshInfoOnConnected; this one runs after an OpenVPN
     * CONNECTED.
     */
    private fun refreshAfterConnected() {
        homeModel.showAds(
            this,
            AdPosition.CONNECTAD,
            true,
            true,
            true
        )
        refreshConnectionInfo()
    }

    private fun refreshInfo() {
        refreshConnectionInfo()
    }

    /**
     * Refreshes the notification as not connected before refreshConnectionInfo recomputes it from
     * App.vpnState.
     */
    private fun refreshAfterStop() {
        homeModel.showNotification(nodeName, "", false)
        refreshConnectionInfo()
    }


    /**
     * Handles OpenVPN state names. NOPROCESS and CONNECTED are ignored while App.connectOnStart is
     * true. Both update the shared state and reload a native ad. RECONNECTING fetches a fresh
     * config and restarts OpenVPN with it. Other names are ignored.
     */
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?
    ) {
        LogUtils.i("OP_STATUS", "-----$state")
        when (state) {
            "NOPROCESS" -> {
                if (App.connectOnStart) {
                    return
                }
                LogUtils.i("OP_STATUS", "断开")
                homeModel.setAppFlagAsync(false)
                homeModel.setAdStateAsync(false)
                App.vpnState = ConnectionState.DISCONNECTED
                homeModel.fetchConnectState()
                homeModel.setEnabledAsync(true)
                homeModel.showNotification(nodeName, "", true)
                homeModel.sendStopBroadcast()
                activity?.runOnUiThread {
                    refreshInfo()
                }
                // After a disconnect the NATIVE4DC slot is reloaded, the same position refreshAds
                // requests.
                homeModel.loadAdForPosition(AdCachePosition.NATIVE4DC)
            }

            "CONNECTED" -> {
                if (App.connectOnStart) {
                    return
                }
                // The timeout is cancelled first so its onFinish cannot tear down a session that
                // has just connected.
                timeOutTimer.cancel()
                homeModel.sendUpdateBroadcast()
                homeModel.setEnabledAsync(true)
                homeModel.setAdStateAsync(false)
                App.vpnState = ConnectionState.CONNECTED
                homeModel.showNotification(nodeName, "", true)
                homeModel.fetchConnectState()
                LogUtils.i("CONNECT_STATUS", "连接成功")
                UiThreadUtils.runOnUiThread { refreshAfterConnected() }
                // NATIVE4C is loaded after a successful connect, a different cache position from
                // NATIVE4DC.
                homeModel.loadAdForPosition(AdCachePosition.NATIVE4C)
                // Status 1 is reported on OpenVPN connect; the other codes here are 2 for a
                // CONNECTING timeout on tap, 3 for the timer timeout and 4 for a user disconnect.
                EventReporter.getInstance().reportConnectStatus(App.appContext, 1)
            }

            "RECONNECTING" -> homeModel.handleFileStatus(
                0,
                object : ServerConfigLoader.FileStatusCallback {
                    override fun onResult(
                        code: Int?,
                        content: String?,
                        status: ServerConfigLoader.FileStatusCallback.Status
                    ) {
                        // The fresh config replaces pendingConfig even when it is null, so a later
                        // permission replay uses it.
                        pendingConfig = content
                        if (content != null) {
                            if (!TextUtils.isEmpty(content) || !"NULL".equals(
                                    content,
                                    ignoreCase = true
                                )
                            ) {
                                startOpenVpnFromCallback(content)
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Exposed through the companion's startOpenVpnFromCallback so code holding only a fragment
     * reference can start OpenVPN.
     */
    private fun startOpenVpnFromCallback(content: String) {
        startOpenVpn(content)
    }

    /**
     * 接收 StrongSwan 的状态
     */
    private fun onVpnStateChanged() {
        val vpnState = strongSwanService?.y() ?: return
        when (vpnState) {
            VpnStateService.State.DISABLED -> {
                if (App.connectOnStart) {
                    return
                }
                LogUtils.i("SW_STATUS", "断开")
                timeOutTimer.cancel()
                homeModel.setAppFlagAsync(false)
                homeModel.setAdStateAsync(false)
                // App.vpnState is set to DISCONNECTED only when IKEv2 is the mode in use, so a
                // strongSwan DISABLED during an OpenVPN session does not override that session's
                // state.
                if (App.vpnMode === ServerType.IKEV2) {
                    App.vpnState = ConnectionState.DISCONNECTED
                    homeModel.fetchConnectState()
                }
                homeModel.setEnabledAsync(true)
                homeModel.showNotification(nodeName, "", true)
                homeModel.sendStopBroadcast()
                activity?.runOnUiThread { refreshInfoOnDisconnected() }
                homeModel.loadAdForPosition(AdCachePosition.NATIVE4C)
            }

            VpnStateService.State.CONNECTED -> {
                if (App.connectOnStart) {
                    return
                }
                timeOutTimer.cancel()
                homeModel.sendUpdateBroadcast()
                homeModel.setEnabledAsync(true)
                homeModel.setAdStateAsync(false)
                App.vpnState = ConnectionState.CONNECTED
                homeModel.fetchConnectState()
                homeModel.showNotification(nodeName, "", false)
                activity?.runOnUiThread { refreshInfoOnConnected() }
                homeModel.loadAdForPosition(AdCachePosition.NATIVE4C)
            }

            else -> {
            }
        }
    }


    /**
     * Posted to the UI thread because onVpnStateChanged touches views through the refresh helpers.
     */
    override fun stateChanged() {
        activity?.runOnUiThread { this@HomeFragment.onVpnStateChanged() }
    }

    override fun updateByteCount(
        totalIn: Long,
        totalOut: Long,
        diffIn: Long,
        diffOut: Long
    ) {
        LogUtils.i("VPN_", "-------${totalIn}---${totalOut}---${diffIn}---${diffOut}")
        // Byte counts are only shown while CONNECTED; posting onto tv_download's queue runs the
        // update on the main thread and drops it when the view is gone.
        if (App.vpnState === ConnectionState.CONNECTED) {
            view?.findViewById<TextView>(R.id.tv_download)
                ?.post(Runnable { updateTrafficSpeed(diffIn, diffOut) })
        }
    }

    /**
     * AdPolicy.formatSpeed gives "--" for nothing to show, which is kept as is; any other text
     * gets "/s", for example "1.2 MB" becomes "1.2 MB/s".
     */
    private fun updateTrafficSpeed(diffIn: Long, diffOut: Long) {
        val down = AdPolicy.formatSpeed(diffIn)
        view?.findViewById<TextView>(R.id.tv_download)?.text = if (down == "--") "--" else "$down/s"

        val up = AdPolicy.formatSpeed(diffOut)
        view?.findViewById<TextView>(R.id.tv_upload)?.text = if (up == "--") "--" else "$up/s"
    }

    override fun setConnectedVPN(uuid: String?) {
    }


    override fun onAdFailed(
        adCachePosition: AdCachePosition,
        position: AdPosition,
        type: AdType,
        adSource: AdSource
    ) {
        super.onAdFailed(adCachePosition, position, type, adSource)
        // Only interstitial failures are acted on here; the entry is read from the cache position
        // that failed.
        val entry = AdCache.getCachedAd(adCachePosition)
        if (AdType.INTERSTITIALAD == type) {
            // 100 is the count used when no interstitial is cached, so a missing ad goes straight
            // to clearing. A count of 0 or 1 schedules one retry after 3000 ms, and 2 or more
            // clears the position.
            var netErrorTimes = 100
            if (entry != null) {
                val ad = entry.interstitialAd
                if (ad != null) {
                    netErrorTimes = ad.getNetErrorTimes()
                }
            }
            LogUtils.i("ADS_HOME_I", "错误次数-->" + netErrorTimes)
            // 错误次数未超限则延时重试
            if (netErrorTimes < 2) {
                UiThreadUtils.runOnUiThreadDelayed({ reloadInterstitialAd(entry) }, 3000L)
            } else {
                LogUtils.i("ADS_HOME_I", "错误超限-->" + netErrorTimes + "-->清除")
                AdCache.clear(adCachePosition)
            }
        }
    }

    /**
     * Each link (entry, ad, loader) may be null, and any null stops the retry without error.
     */
    private fun reloadInterstitialAd(entry: AdCache.AdCacheEntry?) {
        if (entry != null) {
            val ad = entry.interstitialAd
            if (ad != null) {
                val loader = ad.getInterstitialAdLoader()
                if (loader != null) {
                    loader.retry()
                }
            }
        }
    }

    override fun onAdLoaded(
        adCachePosition: AdCachePosition,
        position: AdPosition,
        type: AdType,
        adSource: AdSource
    ) {
        super.onAdLoaded(adCachePosition, position, type, adSource)
        // Only a NATIVE4DC load matters here, and only while no ad is marked displayed; refreshAds
        // is called when AdPolicy allows MAINBANNERAD, otherwise all ad containers are hidden.
        if (adCachePosition === AdCachePosition.NATIVE4DC && !adDisplayed) {
            val shouldDisplay = AdPolicy.canShowAd(AdPosition.MAINBANNERAD)
            if (!shouldDisplay) {
                view?.findViewById<LinearLayout>(R.id.ll_adview)?.visibility = View.GONE
                view?.findViewById<CardView>(R.id.ll_adview_group)?.visibility = View.GONE
                view?.findViewById<MyLLAddViewOnLayoutView>(R.id.ll_adview_native)?.visibility = View.GONE
            } else {
                refreshAds()
            }
        }
    }

    override fun onAdShowed(
        adCachePosition: AdCachePosition,
        position: AdPosition,
        type: AdType,
        adSource: AdSource
    ) {
        super.onAdShowed(adCachePosition, position, type, adSource)
        // The flag is true only when the shown ad is the connect ad; any other position clears it.
        App.connectAdShown = position == AdPosition.CONNECTAD
        LogUtils.i("ADS_HOME_", adCachePosition.name + "--广告展示--" + type)
        // After 1500 ms the same cache position is loaded again, so the next show of that position
        // finds a new ad.
        Handler(Looper.getMainLooper()).postDelayed(
            { homeModel.loadAdForPosition(adCachePosition) },
            1500L
        )
    }

    /**
     * Wires the connect button, node chooser, drawer controls and drawer items. Drawer items that
     * open another screen close the drawer 500 ms later through MSG_CLOSE_DRAWER. Several use
     * OnSingleClickListener and the others plain listeners.
     */
    private fun initListeners() {
        val navigationView = view?.findViewById<FullScreenNavigationView>(R.id.navigation_view)
        navigationView?.visibility = View.VISIBLE

        // 主页连接按钮
        view?.findViewById<ImageButton>(R.id.iv_main_connect)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                tryStartConnection()
            }
        })

        // 首页 city
        view?.findViewById<RelativeLayout>(R.id.rl_main_choice)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val ctx = context
                // Request code 273 is also used for LocalsActivity; onActivityResult acts on it
                // only when the result code is 274.
                if (ctx != null) startActivityForResult(
                    Intent(ctx, ChooseActivity::class.java),
                    273
                )
            }
        })

        // drawMenu
        view?.findViewById<ImageView>(R.id.iv_main_menu)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                this@HomeFragment.view?.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(Gravity.START)
            }
        })

        // 首页Local 侧边栏Locations
        view?.findViewById<ImageView>(R.id.iv_main_local)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val ctx = context
                if (ctx != null) startActivityForResult(
                    Intent(ctx, LocalsActivity::class.java),
                    273
                )
            }
        })

        // 侧边栏 SpeedTest
        view?.findViewById<RelativeLayout>(R.id.ll_speed_test)?.setOnClickListener { view ->
            onSpeedTestClick(view)
        }

        // 侧边栏Feedback
        view?.findViewById<RelativeLayout>(R.id.ll_feedback)?.setOnClickListener { view ->
            onFeedbackClick(
                view
            )
        }

        // 侧边栏rate
        view?.findViewById<RelativeLayout>(R.id.ll_rate)?.setOnClickListener { view ->
            onRateClick(
                view
            )
        }

        // 侧边栏share
        view?.findViewById<RelativeLayout>(R.id.ll_share)?.setOnClickListener { view ->
            onShareClick(
                view
            )
        }

        // 侧边栏Privacy
        view?.findViewById<RelativeLayout>(R.id.ll_privacy)?.setOnClickListener { view ->
            onPrivacyClick(
                view
            )
        }

        // 侧边栏help
        view?.findViewById<RelativeLayout>(R.id.ll_help)?.setOnClickListener { view ->
            onHelpClick(
                view
            )
        }

        // 侧边栏about
        view?.findViewById<RelativeLayout>(R.id.ll_about)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val ctx = context
                if (ctx != null) {
                    startActivity(Intent(ctx, AboutActivity::class.java))
                    handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
                }
            }
        })

        // 侧边栏settings
        view?.findViewById<RelativeLayout>(R.id.ll_setting)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val ctx = context
                if (ctx != null) {
                    val intent = Intent(ctx, SettingsActivity::class.java)
                    startActivity(intent)
                    handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
                }
            }
        })

        view?.findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // Even the immediate close goes through the handler, so it shares the duplicate
                // removal of MSG_CLOSE_DRAWER.
                handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 0L)
            }
        })
    }

    private fun onSpeedTestClick(v: View) {
        val ctx = context
        if (ctx != null) {
            // The speed-test chooser opens only with a network, but the drawer closes either way.
            if (AdPolicy.isNetworkAvailable(ctx)) {
                val intent = Intent(ctx, ChooseActivity::class.java)
                intent.putExtra("run_speed_test", true)
                startActivity(intent)
            }
            handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
        }
    }

    private fun onFeedbackClick(v: View) {
        val ctx = context
        if (ctx != null) {
            startActivity(Intent(ctx, FeedBackActivity::class.java))
            handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
        }
    }

    private fun onRateClick(v: View) {
        val ctx = context
        if (ctx != null) {
            AdPolicy.rateApp(ctx)
            handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
        }
    }

    private fun onShareClick(v: View) {
        if (context != null) {
            val share = Intent()
            share.setAction(Intent.ACTION_SEND)
            share.setType("text/plain")
            share.putExtra(
                Intent.EXTRA_TEXT, getString(R.string.string_main_share_text)
            )
            // The share text goes into a chooser titled with string_main_share_subject, so the
            // user picks the target app.
            val intent = Intent.createChooser(
                share, getString(R.string.string_main_share_subject)
            )
            startActivity(intent)
            handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
        }
    }

    private fun onPrivacyClick(v: View) {
        val ctx = context
        if (ctx != null) {
            val intent = Intent(ctx, WebActivity::class.java)
            // WebActivity gets a fixed document address through the "intent_url" extra; the help
            // item below does the same with another document.
            intent.putExtra("intent_url", "https://docs.example/doc/en/PrivacyPolicy.html")
            startActivity(intent)
            handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
        }
    }

    private fun onHelpClick(v: View) {
        val ctx = context
        if (ctx != null) {
            val intent = Intent(ctx, WebActivity::class.java)
            intent.putExtra("intent_url", "https://docs.example/doc/en/Help.html")
            startActivity(intent)
            handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
        }
    }

    private fun dismissStopDialog(anyLayer: b, layer: c?) {
        anyLayer.g()
    }

    /**
     * Restores node fields from saved state, sets up Firebase analytics, binds both VPN services,
     * wires the listeners and registers with EventBus once. It then reloads node info and may
     * auto-connect. Runs after onCreateView, so the timers from startAdTimer already exist.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            connectionId = savedInstanceState.getLong("id", -1L)
            nodeName = savedInstanceState.getString("nodeName", "NULL")
            nodeIcon = savedInstanceState.getString("nodeIcon", "NULL")
            savedInstanceState.getBoolean("show_loading", false)
        }
        val ctx = context
        analytics = if (ctx == null) null else FirebaseAnalytics.getInstance(ctx)

        bindServices()

        initListeners()

        homeModel.refreshPeers()

        // The isRegistered check avoids registering the same subscriber twice when this callback
        // runs again for the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val mmkv = MMKV.mmkvWithID("vpn_settings")

        refreshConnectionInfo()

        // Auto-connect fires only when the setting is on and no session is connected, through
        // MSG_START_CONNECT after 1000 ms.
        if (mmkv.decodeBool("allow_auto_connect", false) && App.vpnState !== ConnectionState.CONNECTED) {
            handler.sendEmptyMessageDelayed(MSG_START_CONNECT, 1000L)
        }
    }

    /**
     * Request 257 is the VPN consent screen. On RESULT_OK the stored pendingConfig is replayed
     * into the engine for App.vpnMode; the "NULL" marker reaches the start methods, which tear
     * down. Any other result resets to disconnected. Request 273 with result 274 means a new node
     * was chosen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            257 -> {
                if (resultCode == Activity.RESULT_OK) {
                    EventReporter.getInstance().markVpnAgreed(App.appContext)
                    // Only a real null skips the engines; the "NULL" text marker goes on to
                    // startIkev2 or startOpenVpn, which then tear down.
                    if (pendingConfig == null) {
                        setDisconnectedUi(false)
                    } else if (App.vpnMode == ServerType.IKEV2) {
                        startIkev2(pendingConfig!!)
                    } else {
                        startOpenVpn(pendingConfig!!)
                    }
                } else {
                    App.vpnState = ConnectionState.DISCONNECTED
                    setDisconnectedUi(false)
                }
            }

            273 -> {
                if (resultCode == 274) {
                    LogUtils.i("OP_STATUS", "----onActivity回调")
                    // 刷新节点信息
                    val mmkv = MMKV.mmkvWithID("connection_data")
                    connectionId = mmkv.decodeLong("id", -1L)
                    nodeName = mmkv.decodeString("nodeName", "NULL")
                    nodeIcon = mmkv.decodeString("nodeIcon", "NULL")
                    if (App.vpnState === ConnectionState.CONNECTED) {
                        homeModel.showNotification(
                            nodeName, "", true
                        )
                    } else {
                        homeModel.showNotification(
                            nodeName, "", false
                        )
                    }
                    // A new node ends any session on the old one. CONNECTED and CONNECTING stop
                    // the engines, DISCONNECTED resets only the flags, and any other state takes
                    // the full resetToDisconnected path.
                    timeOutTimer.cancel()
                    when (App.vpnState) {
                        ConnectionState.CONNECTED -> setDisconnectedUi(true)
                        ConnectionState.CONNECTING -> setDisconnectedUi(true)
                        ConnectionState.DISCONNECTED -> setDisconnectedUi(false)
                        else -> resetToDisconnected()
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The splash ad flags are cleared both here and in onStart, so they are false whenever
        // this screen is attached or visible again.
        SplashFragment.setAdShowing(false)
        SplashFragment.setAdLoading(false)
    }

    /**
     * Registers the broadcast receiver as not exported, so only this app can send it these
     * actions. Builds the data-bound layout and creates the banner and timeout timers before any
     * observer can fire. Then it ties the LiveData observers to the view lifecycle.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        msgReceiver = MsgReceiver()
        val homeFragmentFilter = IntentFilter()
        homeFragmentFilter.addAction("home_fragment_broadcast")
        homeFragmentFilter.addAction("connect_time_broadcast")
        homeFragmentFilter.addAction("free_ad_activity_close")
        homeFragmentFilter.addAction("home_fragment_broadcast_stop")
        homeFragmentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        context?.let {
            ContextCompat.registerReceiver(
                it,
                msgReceiver,
                homeFragmentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        val binding = DataBindingUtil.inflate<HomeFragmentBinding>(
            inflater,
            R.layout.home_fragment,
            container,
            false
        )

        // This must run before anything calls timeOutTimer, which is a lateinit in the companion;
        // every teardown path cancels it.
        startAdTimer()

        binding.viewModel = homeModel
        binding.activity = activity
        // Setting the lifecycle owner lets the binding expressions follow homeModel's LiveData.
        binding.lifecycleOwner = this
        with(homeModel) {
            loadingViewShow.observe(viewLifecycleOwner) { loading: Boolean? ->
                this@HomeFragment.onLoadingShowChanged(loading)
            }
            loadingViewShow.observe(
                viewLifecycleOwner
            ) { enabled: Boolean? ->
                this@HomeFragment.onTopAdChanged(enabled)
            }
            enabledLive.observe(viewLifecycleOwner) { enabled: Boolean? ->
                this@HomeFragment.onBannerChanged(
                    enabled
                )
            }
        }
        with(homeModel) {
            adReadyLive.observe(viewLifecycleOwner) { buttonEnabled: Boolean ->
                updateConnectButton(buttonEnabled)
            }
            durationLive.observe(viewLifecycleOwner) { time: String? -> updateConnectTime(time) }
            // fetchConnectState() returns the LiveData observed here; other methods call it again
            // after they change App.vpnState.
            fetchConnectState().observe(viewLifecycleOwner) { state -> updateConnectionState(state) }
        }
        LogUtils.i("ADS_F_HOME", "onCreateView")
        homeModel.fetchConnectState()

        return binding.root
    }

    private fun onLoadingShowChanged(loading: Boolean?) {
    }

    private fun onTopAdChanged(showBlocker: Boolean?) {
    }

    private fun onBannerChanged(bannerEnabled: Boolean?) {
    }

    /**
     * Binds the OpenVPN service inside a try that logs MA2, and the strongSwan VpnStateService
     * outside it. Each binding fills its field in its ServiceConnection.
     */
    private fun bindServices() {
        try {
            val ctx = context
            if (ctx != null) {
                LogUtils.i("ADS_F_HOME", "初始化")
                VpnStatus.c(this)
                VpnStatus.a(this)
                // 开始绑定
                val intent = Intent(ctx, OpenVPNService::class.java)
                intent.action = "de.blinkt.openvpn.START_SERVICE"
                ctx.bindService(intent, openVpnConnection, Context.BIND_AUTO_CREATE)
            }
        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putString("device_id", App.deviceId)
            bundle.putString("exception", "MA2" + e)
            analytics?.logEvent("app_param_error", bundle)
        }
        val ctx = context
        ctx?.bindService(
            Intent(ctx, VpnStateService::class.java),
            strongSwanConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    private fun startAdTimer() {
        try {
            // The banner rotation length is read in seconds, with 20 as default; zero or negative
            // also gives 20. For example a stored 45 builds a 45 000 ms countdown, and 0 builds 20
            // 000 ms.
            val interval = MMKV.mmkvWithID("vpn_settings").decodeInt(
                "auto_refresh_ads_time", 20
            ).toLong()
            val refreshInterval = if (interval <= 0L) 20L else interval
            showBannerTimer = object : CountDownTimer(refreshInterval * 1000, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                }

                // When the countdown ends the slot is released so refreshAds may bind a fresh ad, within the daily limit.
                override fun onFinish() {
                    // Clearing adDisplayed here is what lets refreshAds and onAdLoaded bind the
                    // next ad.
                    adDisplayed = false
                    if (AdPolicy.canShowAd(AdPosition.MAINBANNERAD)) refreshAds()
                }
            }

            // 连接超时倒计时
            timeOutTimer = object : CountDownTimer(60000L, 1000L) {
                override fun onFinish() {
                    timeOutTimer.cancel()
                    homeModel.setAdReadyAsync(false)
                    try {
                        setDisconnectedUi(true)
                        connectTimedOut = true
                        if (context != null) {
                            startActivity(Intent(context, ErrorActivity::class.java))
                            homeModel.showAds(
                                this@HomeFragment,
                                AdPosition.DISCONNECTAD,
                                false
                            )
                        }
                        EventReporter.getInstance()
                            .reportConnectStatus(App.appContext, 3, "CONNECT_TIME_OUT")
                    } catch (e: Exception) {
                        val bundle = Bundle()
                        bundle.putString("device_id", App.deviceId)
                        bundle.putString("exception", "MA3" + e)
                        analytics?.logEvent("app_param_error", bundle)
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    if (App.vpnState === ConnectionState.CONNECTED) {
                        timeOutTimer.cancel()
                    }
                }
            }
        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putString("device_id", App.deviceId)
            bundle.putString("exception", "MA4" + e)
            analytics?.logEvent("app_param_error", bundle)
        }
    }

    /**
     * Each service is unbound only when its field shows a live binding. The OpenVPN, EventBus and
     * VpnStatus steps run even when the first try fails. adDisplayed is reset because it lives in
     * the companion and outlasts this instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (strongSwanService != null) {
                context?.unbindService(strongSwanConnection)
            }
            context?.unregisterReceiver(msgReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (openVpnService != null) {
                context?.unbindService(openVpnConnection)
            }
        } catch (ignore: Exception) {
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        VpnStatus.D(this)
        VpnStatus.B(this)
        if (::showBannerTimer.isInitialized) {
            showBannerTimer.cancel()
        }
        adDisplayed = false
        LogUtils.i("ADS_F_HOME", "onDestroy")
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(messageEvent: MessageEvent) {
        // A BACKAD flag shows the back ad, except during CONNECTING, and so does a chooser closed
        // without a new node. Other events show none.
        val backAdRequested = messageEvent.getBooleanMessage(AdPosition.BACKAD)
        val isClosing = messageEvent.getBooleanMessage(ChooseActivity::class.java)
        if (backAdRequested && App.vpnState !== ConnectionState.CONNECTING) {
            homeModel.showAds(
                this,
                AdPosition.BACKAD,
                false
            )
        }
        if (isClosing) {
            LogUtils.i("OP_STATUS", "----onActivity回调")
            if (App.vpnState === ConnectionState.CONNECTED) {
                homeModel.showAds(
                    this,
                    AdPosition.BACKAD,
                    false
                )
                // 已经连接了，确认是否断开
                val stopLayer: b = per.goweii.anylayer.a.dialog(context)
                    .contentView(R.layout.layout_dialog_stop_vpn)
                // The dialog callbacks are set before the final B() call: tv_ok goes to
                // confirmStopDialog and tv_cancel to cancelStopDialog.
                stopLayer.N(true)
                stopLayer.O(true)
                stopLayer.M(R.color.dialog_background)
                stopLayer.p({ layer -> dismissStopDialog(stopLayer, layer) })
                stopLayer.q(
                    { layer, v -> confirmStopDialog(stopLayer, layer, v) },
                    R.id.tv_ok
                )
                stopLayer.q(
                    { layer, v -> cancelStopDialog(stopLayer, layer, v) },
                    R.id.tv_cancel
                )
                stopLayer.B()
            } else {
                // 没连接，重新检测
                val mmkv = MMKV.mmkvWithID("connection_data")
                connectionId = mmkv.decodeLong("id", -1L)
                nodeName = mmkv.decodeString("nodeName", "NULL")
                nodeIcon = mmkv.decodeString("nodeIcon", "NULL")
                homeModel.showNotification(
                    nodeName, "", false
                )
                timeOutTimer.cancel()
                recheckConnection()
            }
        } else if (messageEvent.tag == ChooseActivity::class.java
            && App.vpnState !== ConnectionState.CONNECTING
        ) {
            homeModel.showAds(
                this,
                AdPosition.BACKAD,
                false
            )
        }
    }

    /**
     * Copies id, nodeName, nodeIcon and nodeIp from "connection_data_cache" into
     * "connection_data", so the node held in the cache becomes the active one. It refreshes the
     * screen, then recheckConnection tears down the current session and connects to that node.
     */
    private fun confirmStopDialog(anyLayer: b, layer: c?, v: View?) {
        val settingsMMKV = MMKV.mmkvWithID("connection_data")
        val settingsCacheMMKV = MMKV.mmkvWithID("connection_data_cache")

        settingsMMKV.encode(
            "id",
            settingsCacheMMKV.decodeString("id")
        )
        settingsMMKV.encode(
            "nodeName",
            settingsCacheMMKV.decodeString("nodeName")
        )
        settingsMMKV.encode(
            "nodeIcon",
            settingsCacheMMKV.decodeString("nodeIcon")
        )
        settingsMMKV.encode(
            "nodeIp",
            settingsCacheMMKV.decodeString("nodeIp")
        )

        // 刷新
        activity?.runOnUiThread {
            refreshAfterStop()
        }
        timeOutTimer.cancel()
        recheckConnection()
        anyLayer.g()
    }

    private fun cancelStopDialog(anyLayer: b, layer: c?, v: View?) {
        anyLayer.g()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshData(messageEvent: MessageEvent) {
        if (messageEvent.getBooleanMessage(SplashFragment::class.java)) {
            refreshConnectionInfo()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshConnectionInfo()

        // On every resume the ad slot is either hidden or refreshed, following AdPolicy's check
        // for MAINBANNERAD.
        val shouldDisplay = AdPolicy.canShowAd(AdPosition.MAINBANNERAD)
        if (!shouldDisplay) {
            view?.findViewById<LinearLayout>(R.id.ll_adview)?.visibility = View.GONE
            view?.findViewById<CardView>(R.id.ll_adview_group)?.visibility = View.GONE
            view?.findViewById<MyLLAddViewOnLayoutView>(R.id.ll_adview_native)?.visibility = View.GONE
        } else {
            refreshAds()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("id", connectionId)
        outState.putString("nodeName", nodeName)
        outState.putString("nodeIcon", nodeIcon)
        // loadingViewShow must hold a value here; a null value makes the !! throw during save.
        val showLoading = homeModel.loadingViewShow.value!!
        outState.putBoolean("show_loading", showLoading)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        SplashFragment.setAdShowing(false)
        SplashFragment.setAdLoading(false)
    }

    /**
     * Handles the app's own broadcasts and the system dialog close. Type 1 of
     * "home_fragment_broadcast" resets fully. A home-key press resets a pending attempt and
     * notifies MainActivity. The stop action tears down. The time action refreshes the timer
     * texts. Other actions do nothing.
     */
    inner class MsgReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "home_fragment_broadcast" -> {
                    val type = intent.getIntExtra("broadcast_type", 0)
                    if (type != 1) return
                    resetToDisconnected()
                }

                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    val reason = intent.getStringExtra("reason")
                    // Only the "homekey" reason counts; other system dialog closes are ignored.
                    if (reason != "homekey") return
                    if (App.vpnState === ConnectionState.CONNECTING) {
                        // VPN建立中点回退
                        resetToDisconnected()
                    }
                    if (activity != null) {
                        (activity as MainActivity).onHomeKeyPressed()
                    }
                }

                "home_fragment_broadcast_stop" -> {
                    setDisconnectedUi(true)
                    App.vpnState = ConnectionState.DISCONNECTED
                    homeModel.fetchConnectState()
                }

                "connect_time_broadcast" -> {
                    homeModel.refreshConnectTime()
                    homeModel.refreshConnectDuration()
                }

                else -> {}
            }
        }
    }

    /**
     * Companion state is shared by every HomeFragment instance and outlives any one of them. The
     * message codes belong to the handler's own what space, apart from activity request codes.
     */
    companion object HomeFragmentCompanion {
        private const val MSG_CLOSE_DRAWER: Int = 257
        private const val MSG_START_CONNECT: Int = 259
        private const val MSG_MOVE_TO_BACK: Int = 260
        private const val MSG_CLEAR: Int = 261
        var adDisplayed = false
        lateinit var timeOutTimer: CountDownTimer
        /**
         * Starts as the "NULL" marker; handleConnectClick resets it to that, and config callbacks
         * or setPendingConfig replace it.
         */
        private var pendingConfig: String? = "NULL"

        fun setPendingConfig(config: String?) {
            pendingConfig = config
        }

        /**
         * Returns null rather than throwing when startAdTimer has not yet created the timer.
         */
        fun timeOutTimerOrNull(): CountDownTimer? = if (::timeOutTimer.isInitialized) timeOutTimer else null

        fun startOpenVpnFromCallback(fragment: HomeFragment, content: String) = fragment.startOpenVpnFromCallback(content)

        /**
         * Lets code outside the fragment reach its view model through a fragment reference.
         */
        fun getHomeModelOf(fragment: HomeFragment): ConnectViewModel = fragment.homeModel
    }
}
