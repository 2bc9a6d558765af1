/*
 * Checks that serviceInterstitial keeps an ad once it has one. The ad loader is shadowed by
 * filledAdService, which answers every load with a new ad. createAd is called twice and getAd is
 * compared by identity. Because every load would produce a different object, the same instance
 * after the second call means the first ad was not replaced.
 */
package net.midetec.midetec.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The interstitial kept between screens, with an ad service that has an ad to give (the stand-in never has one). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = serviceInterstitialTest.filledAdService.class, instrumentedPackages = "com.google.android.gms.ads.interstitial")
public class serviceInterstitialTest {

    /** Hands over a new ad on each load. */
    @Implements(InterstitialAd.class)
    public static class filledAdService {
        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
            // The callback is called synchronously inside load, so getAd sees the ad right after
            // createAd without idling the looper. The overrides do nothing, so show and the
            // content callback have no effect.
            callback.onAdLoaded(new InterstitialAd() {
                @Override
                public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
                }

                @Override
                public void show(Activity activity) {
                }
            });
        }
    }

    @Test
    public void aLoadedAdIsKeptWhenAnotherLoadIsAsked() {
        serviceInterstitial ads = new serviceInterstitial(RuntimeEnvironment.getApplication());
        ads.createAd();
        InterstitialAd loaded = ads.getAd();
        assertNotNull(loaded);
        ads.createAd();
        // assertSame rather than equals: a second load here would yield a new anonymous ad, and
        // the check would fail.
        assertSame(loaded, ads.getAd());
        ads.delAd();
    }
}
