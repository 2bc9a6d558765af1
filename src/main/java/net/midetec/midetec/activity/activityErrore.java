/*
 * Shows an error screen whose title, message and kind come from the launching Intent's
 * "errortitle", "errormessage" and "errortype" extras. The kind sets the action button: "versione"
 * opens the app_review link, "notifica" opens notification settings, and any other value hides the
 * button. On each resume it asks serviceInterstitial and serviceReward to create an ad only when
 * they report none held. Both the back key and closeApp hand off to main.closeApplications.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.midetec.midetec.R;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceReward;

public class activityErrore extends AppCompatActivity {

    /**
     * Both fields refer to this activity and are passed as the activity and context arguments the
     * service and helper calls take.
     */
    Activity mActivity = this;
    Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_errore);

        serviceBanner.getBannerAd(mActivity,mContext,false);

        Intent intent = getIntent();

        String errortype = intent.getStringExtra("errortype");
        String errortitle = intent.getStringExtra("errortitle");
        String errormessage = intent.getStringExtra("errormessage");

        TextView tErroreTitolo = findViewById(R.id.errorTitle);
        tErroreTitolo.setText(errortitle);

        TextView tErroreMessage = findViewById(R.id.errorMessage);
        tErroreMessage.setText(errormessage);

        Button buttonAction = findViewById(R.id.buttonAction);

        // errortype must be non-null, since a switch on a null String throws NullPointerException
        // before any case is checked.
        switch (errortype){
            case "versione":
                buttonAction.setText("Aggiorna Ora");
                buttonAction.setVisibility(View.VISIBLE);
                buttonAction.setOnClickListener(v -> {
                    link.openWebLink(mActivity,mContext,getString(R.string.app_review),false);
                });
                break;

            case "notifica":
                buttonAction.setText("Gestisci Notifiche");
                buttonAction.setVisibility(View.VISIBLE);
                buttonAction.setOnClickListener(v -> {
                    Intent intentNotifica = new Intent();
                    // Above API 25 the EXTRA_APP_PACKAGE extra names the app. From API 21 to 25
                    // the same action reads the "app_package" and "app_uid" extras instead. Older
                    // releases fall back to the app's details page, addressed by a package: URI.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        intentNotifica.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intentNotifica.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intentNotifica.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intentNotifica.putExtra("app_package", getPackageName());
                        intentNotifica.putExtra("app_uid", getApplicationInfo().uid);
                    } else {
                        intentNotifica.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intentNotifica.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotifica.setData(Uri.parse("package:" + getPackageName()));
                    }
                    startActivity(intentNotifica);
                });
                break;

            default:
                buttonAction.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // New service objects are built on every resume, so the null checks decide whether
        // createAd or createReward runs this time.
        serviceInterstitial interstitial = new serviceInterstitial(mContext);
        if(interstitial.getAd()==null){
            interstitial.createAd();
        }

        serviceReward reward= new serviceReward(mActivity,mContext);
        if(reward.getReward()==null){
            reward.createReward();
        }
    }

    /**
     * Back does not return to the previous screen; it takes the same close path as closeApp.
     */
    @Override
    public void onBackPressed(){
        main.closeApplications(mContext,mActivity);
    }

    public void closeApp(View v) { main.closeApplications(mContext,mActivity); }
}
