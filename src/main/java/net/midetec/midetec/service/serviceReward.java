/*
 * Loads, shows and tracks a rewarded ad whose reward adds one point to the logged-in user's total
 * through serviceStore. The loaded ad sits in a static field shared by all instances. createReward
 * starts an asynchronous load. showReward presents the ad and, on dismissal, clears it and loads
 * the next one. isloadReward tells callers whether an ad is ready. When the ad starts showing, the
 * current points are read so the reward callback can add to them. Show failures, and calls made
 * with no ad loaded, are reported through serviceStore.storeRewardError.
 */
package net.midetec.midetec.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityErrore;
import net.midetec.midetec.function.main;

public class serviceReward {
    private final Activity mActivity;
    private final Context mContext;

    public serviceReward(Activity mActivity, Context mContext) {
        this.mActivity = mActivity;
        this.mContext = mContext;
    }

    /**
     * Filled from serviceStore when the ad appears and again from its reply after a reward. The
     * reward callback reads it to compute the new total.
     */
    private int userPoints;
    private int totalPoints;
    /**
     * Static, so an ad loaded through one instance can be shown through another.
     */
    private static RewardedAd rewardedAd;

    public void createReward(){

        String adUnitId = mContext.getResources().getString(R.string.ad_Reward);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The load is asynchronous; until a callback fires, getReward and isloadReward report no
        // ad.
        RewardedAd.load(mContext,adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(RewardedAd adRewarded) {
                rewardedAd = adRewarded;
            }
        });
    }
    public RewardedAd getReward() {
        return rewardedAd;
    }
    public void showReward(){
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Reading the points when the ad appears puts the current total in userPoints
                    // before the reward callback needs it.
                    String u_username="";
                    SharedPreferences prefsLogin = mContext.getSharedPreferences("Login", mContext.MODE_PRIVATE);
                    u_username = prefsLogin.getString("u_username",u_username);

                    if(u_username!=null && !u_username.equals("")) {
                        String item = serviceStore.storeReward(mContext, "get", u_username, "");
                        // When the reply contains a dash, only the part before the first dash is
                        // parsed as the points; otherwise the whole reply is, so "5" gives 5. A
                        // non-numeric reply makes parseInt throw NumberFormatException.
                        String[] parts = item.split("-");
                        if (parts.length > 1) {
                            userPoints = Integer.parseInt(parts[0]);
                        } else {
                            userPoints = Integer.parseInt(item);
                        }
                    }else{
                        // Without a stored username the points start from 0.
                        userPoints = 0;
                    }
                }



                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // With an ad blocker the error screen opens. Otherwise the failure details are
                    // sent to serviceStore, but only for a logged-in user.
                    if(main.isAdBlockerPresent()){
                        Intent intent = new Intent(mContext, activityErrore.class);
                        intent.putExtra("errortype","AdBlocker");
                        intent.putExtra("errortitle","Accesso Negato");
                        intent.putExtra("errormessage","Sembra che stai utilizzando un programma per bloccare la pubblicità. Per utilizzare questa applicazione é necessario disinstallarlo o disabilitarlo");
                        mContext.startActivity(intent);
                    }else {
                        String u_username = "";
                        SharedPreferences prefsLogin = mContext.getSharedPreferences("Login", mContext.MODE_PRIVATE);
                        u_username = prefsLogin.getString("u_username", u_username);

                        if (u_username != null && !u_username.equals("")) {
                            serviceStore.storeRewardError(mContext, u_username,
                                    String.valueOf(adError.getCode()),
                                    adError.getDomain(),
                                    adError.getMessage(),
                                    String.valueOf(adError.getCause()));
                        }
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing and reloading prepares the next rewarded ad once this one closes,
                    // whether or not a reward was earned.
                    delReward();
                    createReward();


                }
            });
            rewardedAd.show(mActivity,
                    rewardItem -> {
                        // This label appears only inside the toast messages.
                        String pointsName="Thanks";
                        // ogni ricompensa vale un punto
                        int earned = 1;
                        String u_username="";
                        SharedPreferences prefsLogin = mContext.getSharedPreferences("Login", mContext.MODE_PRIVATE);
                        u_username = prefsLogin.getString("u_username",u_username);


                        if(u_username!=null && !u_username.equals("")) {
                            // With userPoints 4 and earned 1, totalPoints is 5, and "5" is sent as
                            // the new value.
                            totalPoints = userPoints + earned;
                            String item = serviceStore.storeReward(mContext, "add", u_username, String.valueOf(totalPoints));
                            // A reply with a dash carries the points before it and a status after
                            // it. The status chooses the toast text, which reports totalPoints
                            // minus earned, the count from before this reward.
                            String[] parts = item.split("-");
                            if (parts.length > 1) {
                                userPoints = Integer.parseInt(parts[0]);
                                String msg="";
                                switch (parts[1]) {
                                    case "ERROR POINTS":
                                        msg="Si è verificato un errore, riprova!\nHai "+ (totalPoints-earned) + " " + pointsName +" points";
                                        break;
                                    case "NO FILE":
                                        msg="Si è verificato un errore, riprova!\nHai "+ (totalPoints-earned)+ " " + pointsName +" points";
                                        break;
                                    case "LIMITE GIORNALIERO":
                                        msg="Hai raggiunto il limite giornaliero, continua domani!\nHai "+ (totalPoints-earned)+ " " + pointsName +" points";
                                        break;
                                    default:
                                        // Any other status also reports the count from before this
                                        // reward.
                                        msg="Ora hai "+ (totalPoints-earned)+ " " + pointsName +" points";
                                        break;
                                }
                                Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                            } else {
                                // A reply without a dash is taken as the stored points, and the
                                // toast shows the new total.
                                userPoints = Integer.parseInt(item);
                                Toast.makeText(mActivity, "Ora hai "+ totalPoints  +" " + pointsName +" points", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            String u_username = "";
            SharedPreferences prefsLogin = mContext.getSharedPreferences("Login", mContext.MODE_PRIVATE);
            u_username = prefsLogin.getString("u_username", u_username);

            // With no ad loaded, a fixed message is sent through storeRewardError even when the
            // username is empty, and no ad is shown.
            serviceStore.storeRewardError(mContext, u_username,
                    "getCode",
                    "getDomain",
                    "The rewarded ad wasn't ready yet.",
                    "getCause");
        }
    }
    public void delReward(){
        rewardedAd = null;
    }
    public boolean isloadReward(){
        // True only after a load has completed and before the ad is cleared.
        if(rewardedAd!=null){return true;}
        return false;
    }
}
