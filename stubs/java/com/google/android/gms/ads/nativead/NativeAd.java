// Stand-in for Google Mobile Ads' NativeAd (com.google.android.gms.ads.nativead): no native ad is ever made here.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
