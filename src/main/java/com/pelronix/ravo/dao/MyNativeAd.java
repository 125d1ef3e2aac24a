/*
 * Holds the mutable state of one native ad: the id, source, type and cache position it was
 * requested with, the loader objects and the loaded ad, lifecycle flags, button status codes, and
 * revenue and request-location details. Every member is a plain getter or setter with no checks or
 * side effects, so any value, including null, is stored as given, and the order of calls is up to
 * callers. Fields with initialisers start from a known value, while the object fields start as
 * null until a setter fills them.
 */
package com.pelronix.ravo.dao;

import unnamed.AdMobNativeAd;
import unnamed.NativeAdLoader;
import unnamed.AdLoaders.AdmobAdloader;
import unnamed.AdDefinitions.AdCachePosition;
import unnamed.AdDefinitions.AdPosition;
import unnamed.AdDefinitions.AdSource;
import unnamed.AdDefinitions.AdType;

public class MyNativeAd {

    /**
     * No initialiser and nothing here assigns it, so getAdId returns null until setAdId is called.
     */
    private String adId;

    private NativeAdLoader nativeAdLoader;

    private AdMobNativeAd adMobNativeAd;

    private AdSource adSource;

    private AdType adType;

    private AdCachePosition adCachePosition;

    /**
     * Loading, shown and finished are three independent flags, and no method here links them; for
     * example, setShowed(true) leaves isLoading unchanged, so callers must reset each flag
     * themselves.
     */
    private boolean isLoading = false;

    /**
     * The place the ad is shown at; the getter and setter keep the AdPosition type.
     */
    private AdPosition adPosition;

    private boolean isShowed = false;

    private boolean finish = false;

    private AdmobAdloader admobAdloader;


    /**
     * The revenue details start as empty strings and zero rather than null, so their getters
     * return non-null values unless a setter stores null; precisionType starts at -1 until
     * setPrecisionType replaces it.
     */
    private String currency= "";
    private int precisionType = -1;
    private long valueMicros = 0;
    private String country = "";
    private String ip = "";

    /**
     * Reads isConnectedAd, which is declared further down the class; Java lets a method use a
     * field declared later.
     */
    public boolean isConnectedAd() {
        return isConnectedAd;
    }

    public void setConnectedAd(boolean connectedAd) {
        isConnectedAd = connectedAd;
    }

    /**
     * Starts as an empty string and is kept apart from country; no method here copies one into the
     * other.
     */
    private String requestCountry= "";


    public String getRequestCountry() {
        return requestCountry;
    }

    public void setRequestCountry(String requestCountry) {
        this.requestCountry = requestCountry;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public void setPrecisionType(int precisionType) {
        this.precisionType = precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public void setValueMicros(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Both status codes are int fields with no initialiser, so they start at 0, unlike
     * PositionAdsInfo, where adButtonStatus starts at 2.
     */
    private int adButtonStatus;

    private int closeButtonStatus;

    private boolean isConnectedAd = false;

    public boolean isShowed() {
        return isShowed;
    }

    public void setShowed(boolean showed) {
        isShowed = showed;
    }

    public boolean isFinish() {
        return finish;
    }

    /**
     * Kept apart from nativeAdLoader; setting one leaves the other as it was, so either may be
     * null while the other is set.
     */
    public AdmobAdloader getAdmobAdloader() {
        return admobAdloader;
    }

    public void setAdmobAdloader(AdmobAdloader admobAdloader) {
        this.admobAdloader = admobAdloader;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public AdPosition getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(AdPosition adPosition) {
        this.adPosition = adPosition;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }



    public int getCloseButtonStatus() {
        return closeButtonStatus;
    }

    public void setCloseButtonStatus(int closeButtonStatus) {
        this.closeButtonStatus = closeButtonStatus;
    }

    public int getAdButtonStatus() {
        return adButtonStatus;
    }

    public void setAdButtonStatus(int adButtonStatus) {
        this.adButtonStatus = adButtonStatus;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public NativeAdLoader getNativeAdLoader() {
        return nativeAdLoader;
    }

    public void setNativeAdLoader(NativeAdLoader nativeAdLoader) {
        this.nativeAdLoader = nativeAdLoader;
    }

    public AdMobNativeAd getAdMobNativeAd() {
        return adMobNativeAd;
    }

    public void setAdMobNativeAd(AdMobNativeAd adMobNativeAd) {
        this.adMobNativeAd = adMobNativeAd;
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
}
