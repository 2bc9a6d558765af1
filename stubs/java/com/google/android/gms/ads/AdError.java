// Stand-in for Google Mobile Ads' AdError (com.google.android.gms.ads): code, message, domain and cause of an ad failure.
package com.google.android.gms.ads;

public class AdError {

    private final int mCode;
    private final String mMessage;
    private final String mDomain;
    private final AdError mCause;

    public AdError(int code, String message, String domain, AdError cause) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
        mCause = cause;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDomain() {
        return mDomain;
    }

    public AdError getCause() {
        return mCause;
    }
}
