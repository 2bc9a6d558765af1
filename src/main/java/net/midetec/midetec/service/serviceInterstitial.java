/*
 * Keeps one process-wide interstitial ad in a static field. It loads one only when the saved login
 * preferences show that ads are still due and the saved config enables interstitials. createAd
 * starts an asynchronous load whose callback fills the field. getAd returns whatever has loaded so
 * far, possibly null. delAd clears the field so the next createAd can load a new ad.
 */
package net.midetec.midetec.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import net.midetec.midetec.R;

public class serviceInterstitial {
    private final Context mContext;

    public serviceInterstitial(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Static, so every instance shares the same ad: a load started through one instance is
     * returned by another instance's getAd.
     */
    private static InterstitialAd ad;

    public void createAd(){
        int adpayed = 0;
        int extended = 0;
        SharedPreferences mPrefs = mContext.getSharedPreferences("Login", mContext.MODE_PRIVATE);
        adpayed = mPrefs.getInt("u_adpayed",adpayed);
        extended = mPrefs.getInt("u_adprice",extended);

        int interAd= 1;
        SharedPreferences cPrefs = mContext.getSharedPreferences("Config", mContext.MODE_PRIVATE);
        // When the config key is missing it defaults to 1, which enables interstitials.
        interAd = cPrefs.getInt("c_adInterstitial",interAd);

        // A value of 1 in u_adpayed, or 2 or 3 in u_adprice, clears the ad instead of loading one.
        if(adpayed!=1 && extended!=2 && extended!=3){ //se non è stato pagato e non ha esteso la pubblicità
            // No load starts while an ad is already held, so repeated calls do not replace it.
            if(interAd ==1 && ad == null ) {
                String adUnitId = mContext.getResources().getString(R.string.ad_Interstitial);
                AdRequest adRequest = new AdRequest.Builder().build();
                com.google.android.gms.ads.interstitial.InterstitialAd.load(mContext, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        ad = interstitialAd;
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        ad = null;
                    }
                });
            }else if(interAd != 1){
                ad = null;
            }
        }else{
            ad = null;
        }

    }
    public InterstitialAd getAd() {
        return ad;
    }

    public void delAd() {
        ad = null;
    }
}
