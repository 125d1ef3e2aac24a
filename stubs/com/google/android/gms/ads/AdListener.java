// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdListener): banner and native ad events.
package com.google.android.gms.ads;

/**
 * Lacks the real class's open, close and impression callbacks.
 */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }}
