// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): no ad service is reached here, so
// starting ends at once; the sound settings are kept for the ads, none of which ever plays.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private static boolean sAppMuted;
    private static float sAppVolume = 1.0f;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }

    public static void setAppMuted(boolean muted) {
        sAppMuted = muted;
    }

    public static void setAppVolume(float volume) {
        sAppVolume = volume;
    }
}
