// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdRequest): an ad request and the load error code of an invalid request.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    /**
     * The real builder's options are absent here.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
