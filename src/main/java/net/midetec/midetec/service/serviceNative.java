/*
 * Loads a native ad into a template view and reveals the card that holds it once the ad arrives.
 * Nothing is loaded when the saved login preferences show ads are not due, or when the config
 * leaves native ads off. On failure nothing changes, so the card keeps the visibility the caller
 * gave it.
 */
package net.midetec.midetec.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import net.midetec.midetec.R;

public class serviceNative {
    public static void showNative(Context mContext, CardView CardViewBanner, serviceTemplateView templateView ) {
        int adpayed = 0;
        int extended = 0;
        SharedPreferences mPrefs = mContext.getSharedPreferences("Login", mContext.MODE_PRIVATE);
        adpayed = mPrefs.getInt("u_adpayed",adpayed);
        extended = mPrefs.getInt("u_adprice",extended);

        // With the default of 0, native ads stay off unless the Config preferences store
        // c_adNative as 1.
        int nativeAd = 0;
        SharedPreferences cPrefs = mContext.getSharedPreferences("Config", mContext.MODE_PRIVATE);
        nativeAd = cPrefs.getInt("c_adNative",nativeAd);

        String adUnitId = mContext.getResources().getString(R.string.ad_Native);
        // A value of 1 in u_adpayed, or 1 or 3 in u_adprice, skips the load. This differs from the
        // interstitial check, which skips on 2 or 3.
        if(adpayed==1 || extended==1 || extended==3){ //se è stato pagato o ha esteso la pubblicità
            //Non fare nulla
        }else {
            if (nativeAd==1){
                AdLoader adLoader = new AdLoader.Builder(mContext, adUnitId)
                        .forNativeAd(ad -> {
                            // show the ad.
                            templateView.setNativeAd(ad);
                            // The card becomes visible only after an ad is bound, so a caller can
                            // keep it hidden until then.
                            CardViewBanner.setVisibility(View.VISIBLE);
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                            }
                        })
                        .build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
        }
    }
}
