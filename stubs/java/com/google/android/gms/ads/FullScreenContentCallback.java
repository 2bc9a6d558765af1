// Stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads): the events of a full-screen ad the app overrides.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
