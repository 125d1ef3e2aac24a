/*
 * Renders a native ad by inflating a fresh NativeAdView from one of two layouts. It fills the
 * headline, either a star rating or a secondary text line, the body, the icon and the
 * call-to-action button, and registers each filled view with the ad view. Styles set earlier
 * through setStyles choose the layout and the button's look, and a later setNativeAd call rebuilds
 * everything from scratch.
 */
package com.pelronix.ravo.ui.adview

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.pelronix.ravo.app.R
import unnamed.NativeTemplateStyle

/** Binds a native ad into its own template: type 0 the full-screen card, any other the compact card. */
class TemplateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var styles = NativeTemplateStyle()

    fun setStyles(styles: NativeTemplateStyle) {
        this.styles = styles
    }

    fun setNativeAd(nativeAd: NativeAd?) {
        // Each call starts from an empty frame, so rebinding replaces the previous ad view instead
        // of stacking a second one, and a null ad leaves the frame empty.
        removeAllViews()
        if (nativeAd == null) return
        val layout = if (styles.getTemplateType() == 0) R.layout.native_template_medium else R.layout.native_template_small
        // Inflated with attachToRoot false so the root gets layout params from this frame, then
        // added by hand; the cast needs a NativeAdView at the root of both layouts.
        val adView = LayoutInflater.from(context).inflate(layout, this, false) as NativeAdView
        addView(adView)
        val headline = adView.findViewById<View>(R.id.ad_headline) as TextView
        val secondary = adView.findViewById<View>(R.id.ad_secondary) as TextView
        val body = adView.findViewById<View>(R.id.ad_body) as TextView
        val rating = adView.findViewById<View>(R.id.ad_rating) as RatingBar
        val icon = adView.findViewById<View>(R.id.ad_icon) as ImageView
        val cta = adView.findViewById<View>(R.id.ad_call_to_action) as Button
        // The media view is optional, so a layout without ad_media simply gets no media view
        // registered.
        adView.findViewById<MediaView>(R.id.ad_media)?.let { adView.setMediaView(it) }

        headline.text = nativeAd.headline
        adView.setHeadlineView(headline)
        val store = nativeAd.store
        val advertiser = nativeAd.advertiser
        val starRating = nativeAd.starRating
        // A positive rating takes the secondary slot: for 4.5 the disabled bar shows 4.5 of 5
        // stars and the text line is hidden, while null or 0 falls through to text.
        if (starRating != null && starRating > 0.0) {
            secondary.visibility = View.GONE
            rating.visibility = View.VISIBLE
            rating.isEnabled = false
            rating.max = 5
            rating.rating = starRating.toFloat()
            adView.setStarRatingView(rating)
        } else {
            rating.visibility = View.GONE
            secondary.visibility = View.VISIBLE
            // The store shows only when there is no advertiser, and with both present the
            // advertiser wins; with neither, the line stays visible but empty and no view is
            // registered for it.
            secondary.text = if (!TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)) {
                adView.setStoreView(secondary)
                store
            } else if (!TextUtils.isEmpty(advertiser)) {
                adView.setAdvertiserView(secondary)
                advertiser
            } else ""
        }
        body.text = nativeAd.body
        adView.setBodyView(body)
        val image = nativeAd.icon
        if (image != null) {
            icon.visibility = View.VISIBLE
            icon.setImageDrawable(image.drawable)
            adView.setIconView(icon)
        } else {
            icon.visibility = View.GONE
        }
        cta.text = nativeAd.callToAction
        adView.setCallToActionView(cta)
        // Statuses 1 and 2 choose a button background; any other value hides the button, though it
        // stays registered as the call-to-action view.
        when (styles.getAdButtonStatus()) {
            1 -> cta.setBackgroundResource(R.drawable.button_ad_invisible)
            2 -> cta.setBackgroundResource(R.drawable.button_ad)
            else -> cta.visibility = View.GONE
        }
        // Called last, after every asset view is registered and filled, so the ad is tied to the
        // finished view.
        adView.setNativeAd(nativeAd)
    }
}
