/*
 * Mutable state holder for one interstitial ad. It holds identity fields (id, source, cache
 * position, type, position), its loader and AdMob ad object, and progress flags. It also holds
 * currency, micros value and precision type, country, IP and request-country strings, a
 * connected-ad flag, a no-config time and a network error count. Each field changes only through
 * its getter and setter pair, with no checks or links between fields.
 */
package com.pelronix.ravo.dao;

import unnamed.AdDefinitions.AdCachePosition;
import unnamed.AdDefinitions.AdPosition;
import unnamed.AdDefinitions.AdSource;
import unnamed.AdDefinitions.AdType;
import unnamed.AdMobInterstitialAd;
import unnamed.InterstitialAdLoader;

public class MyInterstitialAd {
    private String adId;
    private AdSource adSource;
    private AdCachePosition adCachePosition;
    private AdType adType;
    private AdPosition adPosition;
    /**
     * The loader and the AdMob ad object, like adId and the enum fields above, stay null until
     * their setters run.
     */
    private InterstitialAdLoader interstitialAdLoader;
    private boolean isLoading = false;
    private boolean finish = false;
    private boolean isShowed = false;
    /**
     * The four String fields start as "" rather than null, so getters return an empty string
     * before any setter runs; a setter may still store null.
     */
    private String currency = "";
    /**
     * precisionType starts at -1 while valueMicros, noConfigTime and netErrorTimes start at 0, so
     * -1 marks a value never set as long as no setter passes -1.
     */
    private int precisionType = -1;
    private long valueMicros = 0L;
    private String country = "";
    private String ip = "";
    private String requestCountry = "";
    private boolean isConnectedAd = false;
    private long noConfigTime = 0L;
    /**
     * There is no increment method, so counting means a get followed by a set: 2 becomes 3 via
     * setNetErrorTimes(getNetErrorTimes() + 1). The class holds no lock around that pair.
     */
    private int netErrorTimes = 0;
    private AdMobInterstitialAd adMobInterstitialAd;

    /**
     * The constructor adds nothing beyond the field initializers.
     */
    public MyInterstitialAd() {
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

    public InterstitialAdLoader getInterstitialAdLoader() {
        return this.interstitialAdLoader;
    }

    public void setInterstitialAdLoader(InterstitialAdLoader interstitialAdLoader) {
        this.interstitialAdLoader = interstitialAdLoader;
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

    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getPrecisionType() {
        return this.precisionType;
    }

    public void setPrecisionType(int precisionType) {
        this.precisionType = precisionType;
    }

    public long getValueMicros() {
        return this.valueMicros;
    }

    public void setValueMicros(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getRequestCountry() {
        return this.requestCountry;
    }

    public void setRequestCountry(String requestCountry) {
        this.requestCountry = requestCountry;
    }

    public boolean isConnectedAd() {
        return this.isConnectedAd;
    }

    public void setConnectedAd(boolean isConnectedAd) {
        this.isConnectedAd = isConnectedAd;
    }

    public long getNoConfigTime() {
        return this.noConfigTime;
    }

    public void setNoConfigTime(long noConfigTime) {
        this.noConfigTime = noConfigTime;
    }

    public int getNetErrorTimes() {
        return this.netErrorTimes;
    }

    public void setNetErrorTimes(int netErrorTimes) {
        this.netErrorTimes = netErrorTimes;
    }

    public AdMobInterstitialAd getAdMobInterstitialAd() {
        return this.adMobInterstitialAd;
    }

    public void setAdMobInterstitialAd(AdMobInterstitialAd adMobInterstitialAd) {
        this.adMobInterstitialAd = adMobInterstitialAd;
    }
}
