/*
 * Bean for fastjson that carries one ad entry's settings. Each field is read and written under the
 * JSON key named in its @JSONField, not under its Java name, so a key such as "arrange" fills
 * adsPosition. Four fields start with preset values that remain whenever parsed JSON lacks their
 * key.
 */
package com.pelronix.ravo.dao;

import com.alibaba.fastjson.annotation.JSONField;

public class AdsInfo {
    @JSONField(
            name = "applianceId"
    )
    private String appId;
    /**
     * int fields without an initializer, such as adsPosition and adsType, stay 0 when their key is
     * absent.
     */
    @JSONField(
            name = "arrange"
    )
    private int adsPosition;
    @JSONField(
            name = "description"
    )
    private String adsName;
    @JSONField(
            name = "adsKey"
    )
    private String adsId;
    /**
     * Defaults are isShow 0, adButtonStatus 2, maxClickNum 5 and maxShowNum 1000; each is kept
     * when the JSON omits "state", "AdsKeyStatus", "pressNumber" or "totalRevealCount".
     */
    @JSONField(
            name = "state"
    )
    private int isShow = 0;
    @JSONField(
            name = "AdsKeyStatus"
    )
    private int adButtonStatus = 2;
    @JSONField(
            name = "genre"
    )
    private int adsType;
    @JSONField(
            name = "pressNumber"
    )
    private int maxClickNum = 5;
    @JSONField(
            name = "totalRevealCount"
    )
    private int maxShowNum = 1000;

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String applianceId) {
        this.appId = applianceId;
    }

    public int getAdsPosition() {
        return this.adsPosition;
    }

    public void setAdsPosition(int arrange) {
        this.adsPosition = arrange;
    }

    public String getAdsName() {
        return this.adsName;
    }

    public void setAdsName(String description) {
        this.adsName = description;
    }

    public String getAdsId() {
        return this.adsId;
    }

    public void setAdsId(String adsKey) {
        this.adsId = adsKey;
    }

    public int getIsShow() {
        return this.isShow;
    }

    public void setIsShow(int state) {
        this.isShow = state;
    }

    public int getAdButtonStatus() {
        return this.adButtonStatus;
    }

    public void setAdButtonStatus(int adsKeyStatus) {
        this.adButtonStatus = adsKeyStatus;
    }

    public int getAdsType() {
        return this.adsType;
    }

    public void setAdsType(int genre) {
        this.adsType = genre;
    }

    public int getMaxClickNum() {
        return this.maxClickNum;
    }

    public void setMaxClickNum(int pressNumber) {
        this.maxClickNum = pressNumber;
    }

    public int getMaxShowNum() {
        return this.maxShowNum;
    }

    public void setMaxShowNum(int totalRevealCount) {
        this.maxShowNum = totalRevealCount;
    }

    @Override
    public String toString() {
        // Prints Java field names rather than JSON keys, e.g. adsPosition=3 for a parsed
        // "arrange":3.
        return "AdsInfo{appId='" + this.appId + '\'' + ", adsPosition=" + this.adsPosition + ", adsName='" + this.adsName + '\'' + ", adsId='" + this.adsId + '\'' + ", isShow=" + this.isShow + ", adButtonStatus=" + this.adButtonStatus + ", adsType=" + this.adsType + ", maxClickNum=" + this.maxClickNum + ", maxShowNum=" + this.maxShowNum + '}';
    }
}
