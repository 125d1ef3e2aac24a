/*
 * Plain bean holding a disable flag and one string of countries; until they are set, the flag
 * reads false and the string null.
 */
package com.pelronix.ravo.dao;

public class DisableInfo {
    private boolean disable;
    private String disableCountries;

    public DisableInfo() {
    }

    public boolean isDisable() {
        return this.disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public String getDisableCountries() {
        return this.disableCountries;
    }

    public void setDisableCountries(String disableCountries) {
        this.disableCountries = disableCountries;
    }
}
