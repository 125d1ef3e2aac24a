/*
 * Displays one cached native ad full-screen, taking the NATIVE4C cache slot before NATIVE4DC and
 * closing at once when neither slot holds an ad. Launch settings come from intent extras, and the
 * chosen entry's close-button status picks one of three ways to dismiss the ad: a small close
 * icon, a five-second countdown that unlocks a skip button, or a big close icon. While the
 * activity lives it sets App.splashHandedOver and App.adPosition, and onDestroy clears the first.
 * Every exit goes through finish, which sends the "free_ad_activity_close" broadcast. When the
 * extras ask for it and App.homeKeyPressed is false, a MessageEvent is posted on EventBus.
 */
package com.pelronix.ravo.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.ravo.App
import com.pelronix.ravo.app.R
import com.pelronix.ravo.dao.MessageEvent
import com.pelronix.ravo.ui.adview.TemplateView
import com.pelronix.ravo.ui.customview.CountdownView
import com.pelronix.ravo.ui.fragment.SplashFragment
import com.blankj.utilcode.util.LogUtils
import unnamed.AdCache
import unnamed.AdDefinitions.AdCachePosition
import unnamed.AdDefinitions.AdPosition
import unnamed.AdMobNativeAd
import unnamed.AdsInfoListManager
import unnamed.NativeAdCache
import unnamed.NativeTemplateStyle
import org.greenrobot.eventbus.EventBus

class AdmobAdActivity : BaseActivity() {
    /**
     * Set only by enableSkipButton when the countdown ends. Until then onSkipButtonClick ignores
     * taps on the skip area.
     */
    private var skipEnabled = false 
    private var admobNativeAd: AdMobNativeAd? = null 
    /**
     * Filled from "extra_ad_to_main", which defaults to false. When true, onCreate posts the
     * MessageEvent in every branch.
     */
    private var toMainAfterAd = false 
    /**
     * Replaced by the "extra_ad_position" extra in onCreate before anything reads it.
     */
    private var adPosition = AdPosition.NULL 

    /**
     * Gets the AdsInfoListManager singleton when the activity object is constructed, before any
     * lifecycle callback runs.
     */
    init {
        AdsInfoListManager.getInstance()
    }
 
    /**
     * Runs on every exit path, including the immediate finish in onCreate when no ad is cached, so
     * listeners always get the close broadcast.
     */
    override fun finish() {
        sendBroadcast(Intent("free_ad_activity_close"))
        super.finish()
    }

    /**
     * Left empty, so the back key cannot dismiss the ad. Only the close and skip controls, or a
     * missing ad, end the activity.
     */
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays true until onDestroy resets it.
        App.splashHandedOver = true
        setContentView(R.layout.activity_ad)

        // Has to run before the next line, because it replaces adPosition with the value from the
        // intent.
        readIntentExtras()
        App.adPosition = adPosition
        // Stops any running countdown before a mode is chosen. setupAdControls restarts it only
        // for close status 2.
        findViewById<CountdownView>(R.id.cd_view)?.cancel()
        // Both slots are checked up front, and the when below prefers NATIVE4C whenever it is
        // cached.
        val hasNative4c = AdCache.hasCachedAd(AdCachePosition.NATIVE4C)
        val hasNative4dc = AdCache.hasCachedAd(AdCachePosition.NATIVE4DC)
        when {
            hasNative4c -> {
                showNativeAd(AdCachePosition.NATIVE4C, adPosition);
                if (adPosition == AdPosition.SPLASHAD) SplashFragment.setSplashAdShown(true)
                // The event is posted right after showNativeAd returns, without waiting for the
                // user to dismiss the ad.
                if (toMainAfterAd && !App.homeKeyPressed) {
                    EventBus.getDefault().post(MessageEvent(true, App::class.java))
                }
            }
            hasNative4dc -> {
                showNativeAd(AdCachePosition.NATIVE4DC, adPosition)
                if (adPosition == AdPosition.SPLASHAD) SplashFragment.setSplashAdShown(true)

                if (toMainAfterAd && !App.homeKeyPressed) {
                    EventBus.getDefault().post(MessageEvent(true, App::class.java))
                }
            }
            else -> {
                if (!hasNative4c && !hasNative4dc) {
                    // Neither slot is cached, so the activity closes immediately and still posts
                    // the event when requested.
                    finish()
                    if (toMainAfterAd && !App.homeKeyPressed) {
                        EventBus.getDefault().post(MessageEvent(true, App::class.java))
                    }
                }
            }
        }
    }

    private fun readIntentExtras() {
        // Both serializable extras are required; a missing one fails the cast.
        val extraAdType = intent.getSerializableExtra("extra_ad_type") as AdCachePosition

        intent.getIntExtra("extra_ad_level", 0)
        toMainAfterAd = intent.getBooleanExtra("extra_ad_to_main", false)
        adPosition = intent.getSerializableExtra("extra_ad_position") as AdPosition
    }

    /**
     * Takes the cache entry for the given slot, applies its close-button and ad-button statuses,
     * reports the show to NativeAdCache along with the requesting position, and binds the ad to
     * the template. It finishes when the entry, its nativeAd or the AdMob ad is missing.
     */
    private fun showNativeAd(type: AdCachePosition, from: AdPosition) {
        val nativeAdData = AdCache.getCachedAd(type)
        LogUtils.i("ADS_N_ADC", "准备展示")
        if (nativeAdData?.nativeAd != null) {
            LogUtils.i("ADS_N_ADC", "进入原生流程" + from)
            admobNativeAd = nativeAdData.nativeAd?.getAdMobNativeAd()
            // A missing status of 0 falls into the else branch of setupAdControls (big close
            // icon). The ad button defaults to 2.
            val closeButtonStatus = nativeAdData.nativeAd?.getCloseButtonStatus() ?: 0
            val adButtonStatus = nativeAdData.nativeAd?.getAdButtonStatus() ?: 2
            setupAdControls(closeButtonStatus)
            admobNativeAd?.let { nativeAd ->
                LogUtils.i("ADS_N_ADC", "展示" + from)
                // The show is reported to the cache before the ad is bound to the template.
                NativeAdCache.getInstance().onAdShow(from, type)
                val styles = NativeTemplateStyle.Builder().build()
                styles.setTemplateType(0)
                styles.setAdButtonStatus(adButtonStatus)
                findViewById<TemplateView>(R.id.ad_template)?.let { template ->
                    template.setStyles(styles)
                    template.setNativeAd(nativeAd)
                }
                // The container becomes visible only after the template has received its styles
                // and ad.
                findViewById<FrameLayout>(R.id.fl_ad)?.visibility = View.VISIBLE
            } ?: finish()
        } else {
            LogUtils.i("ADS_N_ADC", "没有广告")
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Resets the flag set in onCreate.
        App.splashHandedOver = false
        super.onDestroy()
    }

    /**
     * Status 1 shows a small close icon and closes on the first tap. Status 2 starts a countdown
     * from 5 to 0; for example, a tap at 3s does nothing, and after 0 enableSkipButton sets
     * skipEnabled, so the next tap finishes. Any other value, including the default 0, shows a big
     * close icon that closes at once.
     */
    private fun setupAdControls(closeButtonStatus: Int) {
        when (closeButtonStatus) {
            1 -> {
                findViewById<TextView>(R.id.cd_view)?.visibility = View.GONE
                findViewById<ImageView>(R.id.iv_ad_close)?.apply {
                    visibility = View.VISIBLE
                    setImageResource(R.drawable.ic_ad_close)
                }
                findViewById<LinearLayout>(R.id.ll_skip)?.let { layout ->
                    layout.setBackgroundColor(Color.TRANSPARENT)
                    layout.setOnClickListener {
                        onCloseIconClick(this, it)
                    }
                }
            }
            2 -> {
                findViewById<ImageView>(R.id.iv_ad_close)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_skip)?.setBackgroundColor(Color.GRAY)
                findViewById<CountdownView>(R.id.cd_view)?.apply {
                    setDuration(5)
                        .setEndValue(0)
                        .setStyle(CountdownView.Style.FILL)
                        .setPrefixText(getString(R.string.string_ads_skip))
                        .setSuffixText("s")
                        .start { enableSkipButton(this,this@AdmobAdActivity) }
                    visibility = View.VISIBLE
                }
                findViewById<LinearLayout>(R.id.ll_skip)?.setOnClickListener {
                    onSkipButtonClick(this, it)
                }
            }
            else -> {
                findViewById<TextView>(R.id.cd_view)?.visibility = View.GONE
                findViewById<ImageView>(R.id.iv_ad_close)?.apply {
                    setImageResource(R.drawable.ic_ad_close_big)
                    visibility = View.VISIBLE
                }
                findViewById<LinearLayout>(R.id.ll_skip)?.let { layout ->
                    layout.setBackgroundColor(Color.TRANSPARENT)
                    layout.setOnClickListener {
                        onSkipLayoutClick(this, it)
                    }
                }
            }
        }
    }

    /**
     * Click and countdown helpers receive the activity explicitly instead of capturing it.
     */
    companion object {
        private fun onSkipLayoutClick(admobAdActivity: AdmobAdActivity, view: View?) {
            admobAdActivity.finish()
        }

        private fun onCloseIconClick(admobAdActivity: AdmobAdActivity, view: View?) {
            admobAdActivity.finish()
        }

        private fun onSkipButtonClick(admobAdActivity: AdmobAdActivity, view: View?) {
            if (admobAdActivity.skipEnabled) {
                admobAdActivity.finish()
            }
        }

        /**
         * Called when the countdown ends. It swaps the label to the skip text and unlocks
         * onSkipButtonClick.
         */
        private fun enableSkipButton(cv: CountdownView, admobAdActivity: AdmobAdActivity) {
            cv.setText(admobAdActivity.getString(R.string.string_ads_skip_btn))
            admobAdActivity.skipEnabled = true
        }
    }
}
