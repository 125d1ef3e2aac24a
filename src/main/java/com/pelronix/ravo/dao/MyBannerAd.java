/*
 * Mutable state holder for one banner ad: its id, source, cache position, type and screen
 * position, the loader, progress flags and button statuses. It also has slots for an AdMob AdView
 * and a native banner wrapper. Each field is read and written only through its plain getter and
 * setter, with no validation and no link between fields.
 */
package com.pelronix.ravo.dao;

import com.google.android.gms.ads.AdView;

import unnamed.AdDefinitions.AdCachePosition;
import unnamed.AdDefinitions.AdPosition;
import unnamed.AdDefinitions.AdSource;
import unnamed.AdDefinitions.AdType;
import unnamed.AdMobNativeBannerAd;
import unnamed.BannerAdLoader;

public class MyBannerAd {
    private String adId;
    private AdSource adSource;
    private AdCachePosition adCachePosition;
    private AdType adType;
    private AdPosition adPosition;
    private BannerAdLoader bannerAdLoader;
    /**
     * isLoading, finish and isShowed start false, and each setter changes one flag alone, so any
     * combination of the three can be stored.
     */
    private boolean isLoading = false;
    private boolean finish = false;
    private boolean isShowed = false;
    /**
     * Both statuses start at 0 because they have no initializer, unlike AdsInfo's adButtonStatus,
     * which starts at 2.
     */
    private int adButtonStatus;
    private int closeButtonStatus;
    /**
     * Both ad slots start null and can be set independently; nothing here clears one when the
     * other is set.
     */
    private AdView adMobBannerAd;
    private AdMobNativeBannerAd adMobNativeBannerAd;

    /**
     * The no-argument constructor leaves every object field null, so those getters return null
     * until the matching setter runs.
     */
    public MyBannerAd() {
    }

    public String getAdId() {
        return this.adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public AdSource getAdSource() {
        return this.adSource;
    }

    public void setAdSource(AdSource adSource) {
        this.adSource = adSource;
    }

    public AdCachePosition getAdCachePosition() {
        return this.adCachePosition;
    }

    public void setAdCachePosition(AdCachePosition adCachePosition) {
        this.adCachePosition = adCachePosition;
    }

    public AdType getAdType() {
        return this.adType;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public AdPosition getAdPosition() {
        return this.adPosition;
    }

    public void setAdPosition(AdPosition adPosition) {
        this.adPosition = adPosition;
    }

    public BannerAdLoader getBannerAdLoader() {
        return this.bannerAdLoader;
    }

    public void setBannerAdLoader(BannerAdLoader bannerAdLoader) {
        this.bannerAdLoader = bannerAdLoader;
    }

    public boolean isLoading() {
        return this.isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public boolean isFinish() {
        return this.finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public boolean isShowed() {
        return this.isShowed;
    }

    public void setShowed(boolean isShowed) {
        this.isShowed = isShowed;
    }

    public int getAdButtonStatus() {
        return this.adButtonStatus;
    }

    public void setAdButtonStatus(int adButtonStatus) {
        this.adButtonStatus = adButtonStatus;
    }

    public int getCloseButtonStatus() {
        return this.closeButtonStatus;
    }

    public void setCloseButtonStatus(int closeButtonStatus) {
        this.closeButtonStatus = closeButtonStatus;
    }

    public AdView getAdMobBannerAd() {
        return this.adMobBannerAd;
    }

    public void setAdMobBannerAd(AdView adMobBannerAd) {
        this.adMobBannerAd = adMobBannerAd;
    }

    public AdMobNativeBannerAd getAdMobNativeBannerAd() {
        return this.adMobNativeBannerAd;
    }

    public void setAdMobNativeBannerAd(AdMobNativeBannerAd adMobNativeBannerAd) {
        this.adMobNativeBannerAd = adMobNativeBannerAd;
    }
}
