/*
 * Holds the state of one rewarded ad: its id, source, type, cache and display position, the loaded
 * ad object, and the loading, shown and finished flags. The setters for the ad, id, source, type,
 * cache position, position and flags store their argument with no checks, including null. The
 * three flags change only when callers set them.
 */
package com.pelronix.ravo.dao;

import unnamed.AdMobRewardedAd;
import unnamed.RewardedAdLoader;
import unnamed.AdDefinitions.AdCachePosition;
import unnamed.AdDefinitions.AdPosition;
import unnamed.AdDefinitions.AdSource;
import unnamed.AdDefinitions.AdType;

public class MyRewardedAd {

    private String adId;

    private RewardedAdLoader rewardedAdLoader;

    private AdMobRewardedAd rewardedAd;

    private AdSource adSource;

    private AdType adType;

    private AdCachePosition adCachePosition;

    /**
     * Like the shown and finished flags, this starts false and changes only through its setter; no
     * method here ties the three together.
     */
    private boolean isLoading = false;

    /**
     * The place the ad is shown at, as in MyNativeAd.
     */
    private AdPosition adPosition;
    private boolean finish = false;
    private boolean isShowed = false;

    /**
     * Returns the ad object last stored by setRewardedAd, or null if none was stored.
     */
    public AdMobRewardedAd getRewardedAd() {
        return rewardedAd;
    }

    public void setRewardedAd(AdMobRewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public RewardedAdLoader getRewardedAdLoader() {
        return rewardedAdLoader;
    }

    public  void setRewardedAdLoader(RewardedAdLoader rewardedAdLoader) {
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public boolean isShowed() {
        return isShowed;
    }

    public void setShowed(boolean showed) {
        isShowed = showed;
    }

    public AdSource getAdSource() {
        return adSource;
    }

    public void setAdSource(AdSource adSource) {
        this.adSource = adSource;
    }

    public AdType getAdType() {
        return adType;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public AdCachePosition getAdCachePosition() {
        return adCachePosition;
    }

    public void setAdCachePosition(AdCachePosition adCachePosition) {
        this.adCachePosition = adCachePosition;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public AdPosition getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(AdPosition adPosition) {
        this.adPosition = adPosition;
    }
}
