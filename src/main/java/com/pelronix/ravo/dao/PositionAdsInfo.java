/*
 * Holds per-position ad settings and counters: an ad id, int position and type codes, show and
 * click limits with their running counts, a show time value and several status codes. It only
 * stores values. No method compares a count with its limit or updates canShow, so callers must do
 * the counting and decide visibility. Position and type are plain ints here, not the enum types
 * MyNativeAd uses.
 */
package com.pelronix.ravo.dao;

public class PositionAdsInfo {

    private String adsId;
    private int adsPosition;

    private int adsType;

    /**
     * Limits start at 1 and counts at 0, so a fresh object allows one show and one click under its
     * defaults; the setters accept any int, including zero or negative values.
     */
    private int adsShowTimesLimit = 1;

    private int adsClickTimesLimit = 1;

    private int adsShowTimes = 0;

    private int adsClickTimes = 0;

    /**
     * Independent of isShow and of the counters; changing one does not change the others.
     */
    private boolean canShow = true;

    private long adsShowTimeFlag = 0;

    /**
     * adButtonStatus starts at 2 while closeButtonStatus starts at 0; the class gives these codes
     * no meaning of its own.
     */
    private int adButtonStatus = 2;

    private int closeButtonStatus = 0;

    /**
     * An int flag starting at 1, separate from the boolean canShow.
     */
    private int isShow =1;

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public int getAdButtonStatus() {
        return adButtonStatus;
    }

    public void setAdButtonStatus(int adButtonStatus) {
        this.adButtonStatus = adButtonStatus;
    }

    public int getCloseButtonStatus() {
        return closeButtonStatus;
    }

    public void setCloseButtonStatus(int closeButtonStatus) {
        this.closeButtonStatus = closeButtonStatus;
    }

    public String getAdsId() {
        return adsId;
    }

    public void setAdsId(String adsId) {
        this.adsId = adsId;
    }

    public int getAdsPosition() {
        return adsPosition;
    }

    public void setAdsPosition(int adsPosition) {
        this.adsPosition = adsPosition;
    }

    public int getAdsType() {
        return adsType;
    }

    public void setAdsType(int adsType) {
        this.adsType = adsType;
    }

    public int getAdsShowTimesLimit() {
        return adsShowTimesLimit;
    }

    public void setAdsShowTimesLimit(int adsShowTimesLimit) {
        this.adsShowTimesLimit = adsShowTimesLimit;
    }

    public int getAdsClickTimesLimit() {
        return adsClickTimesLimit;
    }

    public void setAdsClickTimesLimit(int adsClickTimesLimit) {
        this.adsClickTimesLimit = adsClickTimesLimit;
    }

    public int getAdsShowTimes() {
        return adsShowTimes;
    }

    public void setAdsShowTimes(int adsShowTimes) {
        this.adsShowTimes = adsShowTimes;
    }

    public int getAdsClickTimes() {
        return adsClickTimes;
    }

    public void setAdsClickTimes(int adsClickTimes) {
        this.adsClickTimes = adsClickTimes;
    }

    public boolean isCanShow() {
        return canShow;
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    public long getAdsShowTimeFlag() {
        return adsShowTimeFlag;
    }

    public void setAdsShowTimeFlag(long adsShowTimeFlag) {
        this.adsShowTimeFlag = adsShowTimeFlag;
    }
}
