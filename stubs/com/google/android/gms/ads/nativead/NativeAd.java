// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead.NativeAd): a loaded native ad.
// AdLoader serves the ads; NativeAdView.setNativeAd records the impression and routes asset clicks here.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.gms.ads.OnPaidEventListener;

/**
 * Lacks the real class's destroy, price, images and media content.
 */
public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract Image getIcon();

    public abstract void setOnPaidEventListener(OnPaidEventListener listener);

    public boolean recordImpression(Bundle impressionData) {
        return false;
    }

    public void performClick(Bundle clickData) {
    }
}
