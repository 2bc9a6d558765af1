// Stand-in for Google Mobile Ads' AdLoader (com.google.android.gms.ads): loads native ads from an ad service that
// can't be had here, so no ad ever loads and every load ends in the listener's onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final AdListener mAdListener;

    private AdLoader(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * The failure is told later on the main thread, as the ad service does.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public static class Builder {

        private AdListener mAdListener;

        public Builder(Context context, String adUnitId) {
        }

        /**
         * No native ad ever loads here, so this listener is never called.
         */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            mAdListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mAdListener);
        }
    }
}
