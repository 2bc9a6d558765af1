// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads): why an ad did not load. Here it is
// always "no fill", since no ad can be served.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    private LoadAdError(int code, String message, String domain) {
        super(code, message, domain, null);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }
}
