/*
 * Opens a target activity, optionally passing string extras and finishing the current one, and
 * decides whether an interstitial ad is shown first. It counts visits in the Login preferences,
 * reads the ad frequency from Config, and uses the shared ad held by serviceInterstitial. When the
 * ad is shown, navigation waits until the ad is dismissed, and a fresh ad load starts at that
 * point. Users whose preferences mark ads as not due go straight to the target.
 */
package net.midetec.midetec.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Map;

import net.midetec.midetec.activity.activityErrore;
import net.midetec.midetec.function.main;

public class serviceOpen {
    /**
     * force shows an available ad whatever the visit count, and leaves the count unchanged. chiudi
     * finishes mContext, which must then be an Activity. mActivity is the activity the ad is
     * presented on.
     */
    public static void getInterstialAd(
            Activity mActivity,
            Context mContext,
            Class mClass,
            Map<String,String> dataPassing,
            boolean force,
            Boolean chiudi) {

        int adpayed = 0;
        int extended = 0;
        int visitCount = 0;
        SharedPreferences mPrefs = mContext.getSharedPreferences("Login", mContext.MODE_PRIVATE);
        adpayed = mPrefs.getInt("u_adpayed",adpayed);
        extended = mPrefs.getInt("u_adprice",extended);
        visitCount = mPrefs.getInt("u_visitCount",visitCount);
        SharedPreferences.Editor mPrefsEditor = mPrefs.edit();

        // Defaults to 4 when the config key is missing.
        int adAfter= 4;
        SharedPreferences cPrefs = mContext.getSharedPreferences("Config", mContext.MODE_PRIVATE);
        adAfter = cPrefs.getInt("c_adAfter",adAfter);

        // The counter is written after visitCount was read, so the check below uses the count from
        // before this visit. The first call reads 0 and writes 1, and since 0 % 4 == 0 an ad is
        // shown; with adAfter 4 this happens again at stored counts 4, 8 and so on.
        if(force==false){
            mPrefsEditor.putInt("u_visitCount",visitCount + 1);
            mPrefsEditor.apply();
        }

        // Same exemption as serviceInterstitial.createAd: a value of 1 in u_adpayed, or 2 or 3 in
        // u_adprice.
        if(adpayed==1 || extended==2 || extended==3){ //se è stato pagato o ha esteso la pubblicità
            // Each entry of dataPassing becomes a string extra under its key; a null map adds
            // none.
            Intent intent = new Intent(mContext, mClass);
            if (dataPassing!=null){
                for (Map.Entry<String, String> entry : dataPassing.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            mContext.startActivity(intent);
            if(chiudi){
                ((Activity) mContext).finish();
            }
        }else {
            // A fresh wrapper works here because the ad lives in a static field shared by all
            // instances.
            serviceInterstitial adManager = new serviceInterstitial(mContext);
            // Null when no ad has finished loading; the user then navigates without seeing an ad.
            InterstitialAd interstitialAd = adManager.getAd();
            if (interstitialAd != null) {
                if ((visitCount % adAfter == 0) || force==true) {
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {}

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // When an ad blocker is detected, the error screen opens instead: the
                            // target is not started and the current activity is not finished.
                            if(main.isAdBlockerPresent()){
                                Intent intent = new Intent(mContext, activityErrore.class);
                                intent.putExtra("errortype","AdBlocker");
                                intent.putExtra("errortitle","Accesso Negato");
                                intent.putExtra("errormessage","Sembra che stai utilizzando un programma per bloccare la pubblicità. Per utilizzare questa applicazione é necessario disinstallarlo o disabilitarlo");
                                mContext.startActivity(intent);
                            }else {
                                Intent intent = new Intent(mContext, mClass);
                                if (dataPassing != null) {
                                    for (Map.Entry<String, String> entry : dataPassing.entrySet()) {
                                        intent.putExtra(entry.getKey(), entry.getValue());
                                    }
                                }
                                mContext.startActivity(intent);
                                if (chiudi) {
                                    ((Activity) mContext).finish();
                                }
                            }
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The ad must be cleared before createAd, because createAd skips
                            // loading while an ad is still held.
                            adManager.delAd();
                            adManager.createAd();
                            Intent intent = new Intent(mContext, mClass);
                            if (dataPassing!=null){
                                for (Map.Entry<String, String> entry : dataPassing.entrySet()) {
                                    intent.putExtra(entry.getKey(), entry.getValue());
                                }
                            }
                            mContext.startActivity(intent);
                            if(chiudi){
                                ((Activity) mContext).finish();
                            }
                        }
                    });
                    // Navigation is deferred to the callbacks above, which run after the ad closes
                    // or fails to show.
                    interstitialAd.show(mActivity);
                } else {
                    Intent intent = new Intent(mContext, mClass);
                    if (dataPassing!=null){
                        for (Map.Entry<String, String> entry : dataPassing.entrySet()) {
                            intent.putExtra(entry.getKey(), entry.getValue());
                        }
                    }
                    mContext.startActivity(intent);
                    if(chiudi){
                        ((Activity) mContext).finish();
                    }
                }
            } else {
                Intent intent = new Intent(mContext, mClass);
                if (dataPassing!=null){
                    for (Map.Entry<String, String> entry : dataPassing.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                }
                mContext.startActivity(intent);
                if(chiudi){
                    ((Activity) mContext).finish();
                }
            }
        }
    }
}
