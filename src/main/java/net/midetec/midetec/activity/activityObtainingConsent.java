/*
 * Runs the Google User Messaging Platform consent step before the app's main screen opens. An int
 * flag "c_isConsentActive" in the "Config" preferences decides the path. When it is 1, stored
 * consent can be reset on request, the consent info is updated, and the form is shown for as long
 * as the status stays REQUIRED. Otherwise the stored consent is reset. Every path ends in goOut,
 * which preloads the interstitial and reward ads and then opens the main screen, carrying the
 * "body" extra as a message when it is present and non-empty.
 */
package net.midetec.midetec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import net.midetec.midetec.R;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceReward;

@SuppressWarnings({"ALL", "ConstantConditions"})
public class activityObtainingConsent extends AppCompatActivity {

    Activity mActivity = this;
    Context mContext = this;
    private ConsentInformation consentInformation;
    // Holds the "body" intent extra; it is null when the extra is absent.
    private String messaggio = "";

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_start);

        // check if there is a message intent
        Intent intent = getIntent();
        messaggio = intent.getStringExtra("body");

        // Set by callers that want the user asked for consent again.
        boolean isReset = intent.getBooleanExtra("resetConsent", false);

        SharedPreferences config = mContext.getSharedPreferences("Config", android.content.Context.MODE_PRIVATE);
        // A missing key reads as 0, which takes the branch without the consent flow.
        int isConsentActive = config.getInt("c_isConsentActive", 0);

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        if (isConsentActive == 1) {
            // reset and show consent
            if (isReset && consentInformation != null) {
                // reset
                consentInformation.reset();
            }

            // set if under age
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            // Fetched again after the possible reset; the callbacks below read this field.
            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            // Both callbacks end either in loadForm or in goOut, so a failed update still lets the
            // app continue.
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> {
                        // consent information changed
                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm();
                        } else {
                            goOut();
                        }
                    },
                    formError -> {
                        // error
                        goOut();
                    });
        } else {
            // not active
            if (consentInformation != null) {
                // reset
                consentInformation.reset();
            }
            // With the flow inactive, the screen opens the main screen at once.
            goOut();
        }
    }

    // Loads the form and checks the status again. When consent is still REQUIRED, the form is
    // shown, and when it is dismissed loadForm is called again. The loop ends once the status
    // changes; for example, consent given becomes OBTAINED and leads to goOut. A load error also
    // leads to goOut.
    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                consentForm -> {
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        consentForm.show(
                                activityObtainingConsent.this,
                                formError -> loadForm());
                    } else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                        // consent not required
                        goOut();
                    } else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                        // consent obtained
                        goOut();
                    } else {
                        // unknown
                        goOut();
                    }
                },
                formError -> {
                    // error
                    goOut();
                }
        );
    }

    private void goOut() {
        serviceInterstitial interstitialAd = new serviceInterstitial(mContext);
        if (interstitialAd.getAd() == null) {
            interstitialAd.createAd();
        }

        serviceReward rewardManager = new serviceReward(mActivity, mContext);
        if (rewardManager.getReward() == null) {
            rewardManager.createReward();
        }

        // Both null and "" open the plain main screen.
        if (messaggio != null && !messaggio.equals("")) {
            link.openMainMessage(mContext, messaggio);
        } else {
            link.openMain(mContext, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This screen only checks connectivity on resume; its ads are prepared in goOut.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, mActivity, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        }
    }

    // Back closes the application through main.closeApplications rather than returning to a
    // previous screen.
    @Override
    public void onBackPressed() {
        // close it
        main.closeApplications(mContext, mActivity);
    }

}
