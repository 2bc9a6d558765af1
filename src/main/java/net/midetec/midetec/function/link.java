/*
 * Static helpers that screens call to move between activities, share content, open or delete
 * files, and follow web links. Many of them pass a target activity class, optional string extras
 * and two boolean flags to serviceOpen.getInterstialAd. A few start activityMain directly and then
 * finish the calling Activity. The sharing and file helpers wrap their intent in a chooser, and
 * show a serviceDialog message when startActivity throws ActivityNotFoundException. The class
 * keeps no state of its own: login data, cookies and the link-visit counter live in
 * SharedPreferences named "Login" and "mycookies".
 */
package net.midetec.midetec.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityDownload;
import net.midetec.midetec.activity.activityErrore;
import net.midetec.midetec.activity.activityFeedback;
import net.midetec.midetec.activity.activityImmagine;
import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityNotizie;
import net.midetec.midetec.activity.activityNotizieCerca;
import net.midetec.midetec.activity.activityOpzioni;
import net.midetec.midetec.activity.activityProfilo;
import net.midetec.midetec.activity.activityStipendialeAssistenza;
import net.midetec.midetec.activity.activityStipendialePwdRecover;
import net.midetec.midetec.activity.activityTopicScrivi;
import net.midetec.midetec.activity.activityTopics;
import net.midetec.midetec.activity.activityTopicsCategorie;
import net.midetec.midetec.activity.activityTopicsCerca;
import net.midetec.midetec.activity.activityTopicsInCategoria;
import net.midetec.midetec.activity.activityTopicsMiei;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceOpen;

/**
 * Holds only static methods, so it is never instantiated; every Context argument is the caller's,
 * and several methods cast it to Activity.
 */
public class link {

    /**
     * Starts activityMain and finishes the caller, so mContext must be an Activity or the cast
     * throws after the new screen has been started. setFlags replaces any flags on the intent;
     * NEW_TASK is needed when starting from a non-Activity context.
     */
    public static void openMain(Context mContext, boolean isNew) {
        Intent intent;
        intent = new Intent(mContext, activityMain.class);
        if (isNew) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }

    /**
     * Logs the user out locally by wiping the "mycookies" preferences, WebView cookies and web
     * storage, then opens activityMain the same way openMain does.
     */
    public static void openMainSlogged(Context mContext, boolean isNew) {

        SharedPreferences sp = mContext.getSharedPreferences("mycookies", Context.MODE_PRIVATE);
        //Delete old cookies
        SharedPreferences.Editor spEditor = sp.edit();
        // apply() writes asynchronously, so the clear may not be on disk yet when activityMain
        // starts, but in-memory reads already see empty preferences.
        spEditor.clear().apply();


        // On platforms before API 21, CookieSyncManager has to be created before CookieManager can
        // be used.
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 removeAllCookies runs asynchronously (the null callback ignores the result),
        // and flush() persists the now-empty cookie store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            // Older platforms only offer the synchronous removal calls, one for persistent cookies
            // and one for session cookies.
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
        }

        // Clears Web Storage data, such as localStorage, for every origin, so logged-in web pages
        // do not keep session data.
        WebStorage.getInstance().deleteAllData();

        Intent intent = new Intent(mContext, activityMain.class);
        if (isNew) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }

    /**
     * Passes Message to activityMain under the "body" extra. Unlike openMain it has no new-task
     * option, so mContext must be an Activity both to start and to be finished.
     */
    public static void openMainMessage(Context mContext, String Message) {
        Intent intent;
        intent = new Intent(mContext, activityMain.class);
        intent.putExtra("body", Message);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }

    @SuppressLint("IntentReset")
    public static void openShare(Context mContext){

        // Sends a fixed recommendation text. The chooser makes the system show a picker every time
        // instead of using a remembered default app.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Ti consiglio MideTec+: https://play.google.com/store/apps/details?id=net.midetec.midetec");

        sharingIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sharingIntent, "Condividi con...");
        try {
            mContext.startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            // Reached only when no app can take ACTION_SEND text/plain. The two trailing zeros are
            // passed through unchanged to serviceDialog.
            serviceDialog.showDialog(mContext, "Condivisione", "Non hai nessuna applicazione istallata sul cellulare per condividere. Scaricala dal Play Store e potrai condividere MideTec+", 0,0);
        }

    }

    @SuppressLint("IntentReset")
    public static void openShareMain(Context mContext, String nlink){

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Leggi questo articolo disponbile su MideTec+: " + nlink);

        sharingIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sharingIntent, "Condividi con...");
        try {
            mContext.startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            serviceDialog.showDialog(mContext, "Condivisione", "Non hai nessuna applicazione istallata sul cellulare per condividere. Scaricala dal Play Store e potrai condividere MideTec+", 0,0);
        }

    }

    /**
     * The four navigation helpers below only choose a target screen; they pass no extras and set
     * both flags to false.
     */
    public static void archivioDownload(Activity mActivity, Context mContext){
        serviceOpen.getInterstialAd(mActivity, mContext, activityDownload.class, null,false,false);
    }

    public static void archivioNotizie(Activity mActivity, Context mContext){
        serviceOpen.getInterstialAd(mActivity, mContext, activityNotizie.class, null,false,false);
    }

    public static void archivioNotizieSearch(Activity mActivity, Context mContext){
        serviceOpen.getInterstialAd(mActivity, mContext, activityNotizieCerca.class, null,false,false);
    }

    public static void openOptions(Activity mActivity, Context mContext) {
        serviceOpen.getInterstialAd(mActivity, mContext, activityOpzioni.class,null,false,false);
    }

    public static void openFile(Activity mActivity, Context mContext, File file){

        // Permits all disk and network operations for the current thread, usually the main thread.
        // The policy stays in effect after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Uri fileURI = FileProvider.getUriForFile(mContext,
                mContext.getApplicationContext().getPackageName() + ".provider",
                file);

        // FileProvider derives the MIME type from the file extension. The value is reused both in
        // the intent and in the error dialog text.
        String mimeType = mContext.getContentResolver().getType(fileURI);


        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileURI, mimeType);
        // These grants let the chosen viewer app read, and write, the content URI without holding
        // storage permissions.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, "Apri con...");

        try {
            mContext.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // The message names the MIME type, e.g. "Lettore application/pdf", to say which kind
            // of viewer must be installed.
            serviceDialog.showDialog(mContext, "Lettore " + mimeType,"Per visualizzare il file " + mimeType +" è necessario che sul cellulare sia istallato un lettore di file " + mimeType + ". Scaricalo dal Play Store e potrai visualizzare il file",0,0);
        }

    }

    /**
     * Asks for confirmation before deleting file. mContext must be an Activity because it is cast
     * both to build the Dialog and to check isFinishing; mActivity and myClass are only used to
     * reopen a screen after a successful delete.
     */
    public static void deleteFile(Activity mActivity, Context mContext, Class myClass, File file, View itemView){

        final Dialog dialog = new Dialog((Activity) mContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the dialog only closes through one of its two buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_request);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A transparent window background lets the dialog_request layout's own background show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView text_title = dialog.findViewById(R.id.text_title);
        text_title.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        text_title.setText("Elimina file");

        TextView DialogText = dialog.findViewById(R.id.text_dialog);
        DialogText.setText("Sei sicuro di voler eliminare il file?");

        Button btn_no = dialog.findViewById(R.id.btn_dialog_no);

        btn_no.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));
        btn_no.setText("No");
        // "No" only dismisses; the file is left untouched.
        btn_no.setOnClickListener(v -> dialog.dismiss());



        Button btn_ok = dialog.findViewById(R.id.btn_dialog_ok);

        btn_ok.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.border_red_red, null));

        btn_ok.setText("Si");
        // File.delete() returns false instead of throwing, for example when the file is missing,
        // is a non-empty directory, or cannot be removed.
        btn_ok.setOnClickListener(v -> {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            boolean deleted = file.delete();
            dialog.dismiss();
            if (deleted) {
                // After a successful delete it reopens myClass with the last flag set to true, so
                // the list screen is rebuilt without the deleted file.
                serviceOpen.getInterstialAd(mActivity, mContext, myClass, null, false, true);
            } else {
                // itemView anchors the Snackbar, so it must still be attached to a visible layout.
                Snackbar.make(itemView, "Errore durante l'eliminazione", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        });

        // Showing a dialog for an Activity that is finishing would throw a window token error, so
        // the dialog is skipped in that case.
        if (!((Activity) mContext).isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Same content-URI path as openFile, but ACTION_SEND with EXTRA_STREAM hands the file itself
     * to the chosen app, and it grants read access only.
     */
    public static void sendFile(Context mContext,  File file) {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Uri fileURI = FileProvider.getUriForFile(mContext,
                mContext.getApplicationContext().getPackageName() + ".provider",
                file);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileURI);
        String mimeType = mContext.getContentResolver().getType(fileURI);
        System.out.println("mimeType: " + mimeType);
        intent.setType(mimeType);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent shareIntent = Intent.createChooser(intent, "Invia con...");
        try {
            mContext.startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            serviceDialog.showDialog(mContext, "Condivisione", "Non hai nessuna applicazione istallata sul cellulare per inviare o condividere. Scaricala dal Play Store e potrai utilizzare la funzione", 0,0);
        }

    }

    public static void openProfile(Activity mActivity, Context mContext, String idProfile) {

        // A user counts as logged in when "u_nickname" in the "Login" preferences is non-empty.
        // The missing-key default is "", so a missing key takes the login-request branch.
        SharedPreferences sharedPref = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        String nickname = sharedPref.getString("u_nickname", "");
        if (nickname != null) {
            if (nickname.equals("")) {
                // The login_request_error string is a format template, and the action phrase fills
                // its placeholder.
                serviceDialog.showDialog(mContext, mContext.getString(R.string.login_request), String.format(mContext.getString(R.string.login_request_error), "visualizzare un profilo"), 0,0);
            } else {
                Map<String, String> extras = new HashMap<>();
                // The target screen reads the profile to show from the "profileId" extra.
                extras.put("profileId", idProfile);
                serviceOpen.getInterstialAd(mActivity, mContext, activityProfilo.class, extras,false,false );
            }
        }
    }

    public static void openPicture(Activity mActivity, Context mContext, String image) {
        Map<String, String> extras = new HashMap<>();
        // The image value is passed unchanged under the "image" extra.
        extras.put("image", image );
        serviceOpen.getInterstialAd(mActivity, mContext, activityImmagine.class, extras,false,false);
    }

    public static void openTopics(Activity mActivity, Context mContext,  boolean isFinish) {
        // The caller's isFinish value decides whether the calling screen is closed.
        serviceOpen.getInterstialAd(mActivity, mContext, activityTopics.class,null,false,isFinish);
    }

    public static void openTopicsInCategory(Activity mActivity, Context mContext, String id, String catname) {
        Map<String, String> extras = new HashMap<>();
        // Both the category id and its display name are passed, under "c_id" and "c_name".
        extras.put("c_id", id );
        extras.put("c_name", catname );
        serviceOpen.getInterstialAd(mActivity, mContext, activityTopicsInCategoria.class,extras,false,false);
    }

    public static void openCategorie(Activity mActivity, Context mContext) {
        serviceOpen.getInterstialAd(mActivity, mContext, activityTopicsCategorie.class, null,false,false);
    }

    public static void openMyTopics(Activity mActivity, Context mContext) {
        serviceOpen.getInterstialAd(mActivity, mContext, activityTopicsMiei.class,null,false,false);
    }

    public static void openTopicWrite(Activity mActivity, Context mContext) {
        serviceOpen.getInterstialAd(mActivity, mContext, activityTopicScrivi.class, null,false,false);
    }

    public static void openTopicSearch(Activity mActivity, Context mContext) {
        serviceOpen.getInterstialAd(mActivity, mContext, activityTopicsCerca.class, null,false,false);
    }

    public static void openStipendialePwdRecover(Activity mActivity, Context mContext){
        // Unlike its siblings, this one sets the last flag to true, as deleteFile does after a
        // successful delete.
        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePwdRecover.class,null,false,true);
    }

    public static void openFeedback(Activity mActivity, Context mContext){
        serviceOpen.getInterstialAd(mActivity, mContext, activityFeedback.class,null,false,false);
    }

    public static void openMEFAssistenza(Activity mActivity, Context mContext){
        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeAssistenza.class,null,false,false);
    }

    /**
     * Opens url in an external viewer. For users without an ad-free plan, every other call first
     * shows an interstitial ad.
     */
    public static void openWebLink(Activity mActivity, Context  mContext, String url, boolean isNewTask) {

        SharedPreferences sharedPref = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        int adpayed = sharedPref.getInt("u_adpayed", 0);
        int adprice = sharedPref.getInt("u_adprice", 0);
        // The counter is read before being incremented, so the decision below uses the old value.
        int visitLink = sharedPref.getInt("u_visitLinkCount",0);

        // Save.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("u_visitLinkCount",visitLink + 1);
        editor.apply();

        // Users with "u_adpayed" 1 or "u_adprice" 2 or 3 never see an ad here, though their
        // counter still increments.
        if (adpayed == 1 || adprice == 2 || adprice == 3) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (isNewTask) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            // Starting from 0: the first call sees 0 (even) and takes the ad path, the second sees
            // 1 and opens directly, the third sees 2 and takes the ad path again.
            if((visitLink % 2) != 0){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (isNewTask) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }else{

                // A new serviceInterstitial is created on each call; getAd() may return null,
                // which leads to opening the link directly.
                serviceInterstitial adManager = new serviceInterstitial(mContext);
                InterstitialAd mInterstitialAd = adManager.getAd();

                if (mInterstitialAd != null) {
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {

                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The shown ad is dropped and a new one is requested, so one can be
                            // ready for the next even-counted link; the URL opens only after the
                            // ad is closed.
                            adManager.delAd();
                            adManager.createAd();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            if (isNewTask) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // If showing fails and main.isAdBlockerPresent() returns true,
                            // activityErrore opens with an "AdBlocker" error in place of the link;
                            // otherwise the link opens as if no ad existed.
                            if (main.isAdBlockerPresent()) {
                                Intent i = new Intent(mContext, activityErrore.class);
                                i.putExtra("errortype", "AdBlocker");
                                i.putExtra("errortitle", "Accesso Negato");
                                i.putExtra("errormessage", "Sembra che stai utilizzando un programma per bloccare la pubblicità. Per utilizzare questa applicazione é necessario disinstallarlo o disabilitarlo");
                                mContext.startActivity(i);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                if (isNewTask) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        }
                    });
                    // The ad needs the foreground Activity, while the intents in the callbacks
                    // start from mContext.
                    mInterstitialAd.show(mActivity);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (isNewTask) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        }
    }
}
