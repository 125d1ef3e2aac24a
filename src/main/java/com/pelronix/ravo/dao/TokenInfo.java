/*
 * Holds a token string and its expiry value, which fastjson fills from the keys encrypt and
 * noAvailTime.
 */
package com.pelronix.ravo.dao;

import com.alibaba.fastjson.annotation.JSONField;

public class TokenInfo {
    @JSONField(name = "encrypt")
    private String token;
    /**
     * Stays 0 if the key is absent; nothing here checks it against the clock.
     */
    @JSONField(name = "noAvailTime")
    private long expireTime;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
