/*
 * Holds the result of a geo-IP lookup as an outer object wrapping one nested record of strings.
 * The record is filled through its setters and read back through the getters. Every field stays
 * text, coordinates included, so a reader that needs numbers must parse latitude and longitude
 * itself and handle null or malformed values.
 */
package com.pelronix.ravo.dao;

/** The geo-IP answer shown on the locations screen. */
public class LocalInfo {
    /**
     * Stays null until setLocalInfoFromMain runs, since nothing here creates a default record, so
     * readers must check for null.
     */
    private LocalInfoFromMain localInfoFromMain;

    public LocalInfoFromMain getLocalInfoFromMain() {
        return localInfoFromMain;
    }

    public void setLocalInfoFromMain(LocalInfoFromMain localInfoFromMain) {
        this.localInfoFromMain = localInfoFromMain;
    }

    /** Fields of the geo-IP JSON; numbers such as latitude arrive as text. */
    public static class LocalInfoFromMain {
        private String ip;
        /**
         * The snake_case name carries into getCountry_code and setCountry_code, so bean-style
         * mapping sees the property as country_code.
         */
        private String country_code;
        private String city;
        private String country;
        private String region;
        /**
         * Like longitude, this is null when it was never set, and it is not checked to be numeric.
         */
        private String latitude;
        private String longitude;

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getCountry_code() {
            return country_code;
        }

        public void setCountry_code(String country_code) {
            this.country_code = country_code;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }
    }
}
