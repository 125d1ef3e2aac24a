// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.LoadAdError): the error of a failed ad load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** The stand-in's only load failure: an empty ad unit id. */
    public static LoadAdError emptyAdUnitId() {
        // A stub-only factory; the real class has none.
        return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: empty ad unit id", "com.google.android.gms.ads");
    }
}
