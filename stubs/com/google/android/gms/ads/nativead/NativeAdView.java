// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead.NativeAdView): the container of a
// native ad's asset views. setNativeAd records the ad's impression and makes the asset views report clicks.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, iconView, starRatingView, advertiserView, storeView;
    private MediaView mediaView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Records the impression at once rather than when the ad is seen, as the real view does; only
     * asset views set before this call get click listeners, which replace their own.
     */
    public void setNativeAd(NativeAd ad) {
        if (ad == null) return;
        for (View v : new View[]{headlineView, bodyView, callToActionView, iconView, starRatingView, advertiserView,
                storeView, mediaView}) {
            if (v != null) v.setOnClickListener(x -> ad.performClick(new Bundle()));
        }
        ad.recordImpression(new Bundle());
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public void setStarRatingView(View view) {
        starRatingView = view;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public View getStoreView() {
        return storeView;
    }

    public void setStoreView(View view) {
        storeView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }
}
