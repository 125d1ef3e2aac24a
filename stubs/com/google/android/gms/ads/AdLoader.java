// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdLoader): loads native ads. A load with a
// non-empty ad unit id delivers a plain native ad built from the id; an empty id fails with a LoadAdError.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeAdLoadedListener = builder.nativeAdLoadedListener;
        adListener = builder.adListener;
    }

    /**
     * Ignores the request and never goes to the network: on the main looper any non-empty id gets
     * a made-up ad, while the real loader fetches one and can fail for other reasons.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.emptyAdUnitId());
            } else if (nativeAdLoadedListener != null) {
                nativeAdLoadedListener.onNativeAdLoaded(new PlainNativeAd(adUnitId, adListener));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
        private AdListener adListener;

        /**
         * The context is ignored.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    /** The native ad the stand-in serves: its texts and icon colour come from the ad unit id. */
    private static final class PlainNativeAd extends NativeAd {
        private final String adUnitId;
        private final AdListener adListener;
        private OnPaidEventListener onPaidEventListener;
        private boolean impressionRecorded;

        PlainNativeAd(String adUnitId, AdListener adListener) {
            this.adUnitId = adUnitId;
            this.adListener = adListener;
        }

        private String shortId() {
            return adUnitId.substring(adUnitId.lastIndexOf('/') + 1);
        }

        @Override
        public String getHeadline() {
            return "Ad " + shortId();
        }

        @Override
        public String getBody() {
            return "Native ad of unit " + adUnitId;
        }

        @Override
        public String getCallToAction() {
            return "Open";
        }

        @Override
        public String getAdvertiser() {
            return "Advertiser " + shortId();
        }

        @Override
        public String getStore() {
            return null;
        }

        @Override
        public Double getStarRating() {
            // A fixed 4.5 stars for every ad; real ads carry their own rating or none.
            return 4.5;
        }

        @Override
        public NativeAd.Image getIcon() {
            int color = 0xFF000000 | (adUnitId.hashCode() & 0xFFFFFF);
            return new NativeAd.Image() {
                @Override
                public Drawable getDrawable() {
                    return new ColorDrawable(color);
                }

                @Override
                public Uri getUri() {
                    return null;
                }

                @Override
                public double getScale() {
                    return 1.0;
                }
            };
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener listener) {
            onPaidEventListener = listener;
        }

        @Override
        public boolean recordImpression(Bundle impressionData) {
            if (impressionRecorded) return false;
            impressionRecorded = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Every recorded impression reports the same fixed paid value; real values come
                // from the ad network.
                if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdValue.impression());
            });
            return true;
        }

        @Override
        public void performClick(Bundle clickData) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (adListener != null) adListener.onAdClicked();
            });
        }
    }
}
