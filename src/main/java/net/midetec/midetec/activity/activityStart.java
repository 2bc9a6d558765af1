/*
 * Runs the app's start screen: it picks the first route, runs one-off cleanups, checks the device,
 * loads remote settings and then hands off to the next screen. onCreate sends a first launch to
 * the welcome screen and otherwise runs cleanups that each run once, guarded by flags in the
 * "Login" preferences. onResume checks connectivity and Google Play Services, installs the
 * security provider and then chains two background tasks: getAppConfig saves app settings to
 * "Config", then getUserConfig, only when a username is stored, saves user data to "Login". Every
 * path of the chain ends in goOut, which reads versionOutdated and the stored ban flag to show an
 * error page or open the consent screen with messaggio.
 */
package net.midetec.midetec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.BuildConfig;
import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataConfigApp;
import net.midetec.midetec.data.dataConfigUser;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceStore;

/**
 * Start activity whose fields carry state from onCreate and the config tasks into goOut.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class activityStart extends AppCompatActivity {

    // Global Variables
    Activity mActivity = this;
    // The activity itself, kept both as Activity and as Context for the helper calls that need
    // each.
    Context mContext = this;
    // Preferences holding the stored user, the ban flag and the one-off start flags; the user task
    // writes here and goOut reads it back.
    private SharedPreferences spLogin;
    // Preferences that receive the app-wide settings parsed by getAppConfig.
    private SharedPreferences spConfig;

    // Optional app message from the server config; it stays empty unless c_message is non-empty,
    // and goOut passes it to the consent screen as the "body" extra.
    private String messaggio = "";
    // Read once in onCreate; an empty value means no stored user, which makes the chain skip
    // getUserConfig and go straight to goOut.
    private String u_username;
    // Set only when the server's c_versioncode is higher than the installed build; goOut checks it
    // before anything else.
    private boolean versionOutdated = false;
    // Installed build number, compared with the server's minimum version in getAppConfig.
    private int versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Permits every operation on this thread, so StrictMode flags no disk or network access on
        // the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.act_start);

        versionCode = BuildConfig.VERSION_CODE;

        // Two separate files: "Login" for user data and start flags, "Config" for the server's app
        // settings.
        spLogin = mContext.getSharedPreferences("Login", MODE_PRIVATE);
        spConfig = mContext.getSharedPreferences("Config", MODE_PRIVATE);

        // Falls back to an empty string, never null, so the later equals("") checks need no null
        // guard.
        u_username = spLogin.getString("u_username", "");

        // Check First Start
        boolean isFirstTimeLaunch = spLogin.getBoolean("isFirstTimeLaunch", true);
        // The flags default to true, so a missing key counts as "cleanup not done yet"; each is
        // written false right after its cleanup, which makes it run once.
        boolean isVersion83Start = spLogin.getBoolean("isVersion83Start", true);
        boolean isVersion86Start = spLogin.getBoolean("isVersion86Start", true);
        // A first launch opens the welcome screen; this class only reads isFirstTimeLaunch and
        // never writes it.
        if (isFirstTimeLaunch) {
            Intent welcome = new Intent(mActivity, activityWelcome.class);
            startActivity(welcome);
            // Finishing inside onCreate means onResume does not run for this instance, so no
            // config fetch starts on the welcome route.
            finish();
        } else { //Altrimenti è già stata avviata l'app e leggo la  versione
            // Resets the stored ad-consent answers so that consent is gathered again, and clears
            // the cache.
            if (isVersion83Start) {
                UserMessagingPlatform.getConsentInformation(this).reset();
                other.deleteCache(mContext); //Elimina la cache
                SharedPreferences.Editor editor = spLogin.edit();
                editor.putBoolean("isVersion83Start", false);
                editor.apply();
            }
            // Clears the "mycookies" preferences, every WebView cookie and all web storage, then
            // clears the cache again.
            if (isVersion86Start) {
                mContext.getSharedPreferences("mycookies", MODE_PRIVATE).edit().clear().apply(); //Delete temp cookie
                CookieSyncManager.createInstance(mContext);
                CookieManager cookieManager = CookieManager.getInstance();
                // From Lollipop on, removeAllCookies runs asynchronously and flush writes the
                // change to disk; older systems use the older synchronous calls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(null);
                    cookieManager.flush();
                } else {
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                }
                WebStorage.getInstance().deleteAllData();
                other.deleteCache(mContext); //Elimina la cache
                SharedPreferences.Editor editor = spLogin.edit();
                editor.putBoolean("isVersion86Start", false);
                editor.apply();
            }
        }

    }

    // Ends the start flow in this order of priority: outdated version, then banned user, then
    // normal continue. Preferences are read again here because getUserConfig may just have saved a
    // new ban flag and username; the local u_username hides the field of the same name.
    private void goOut() {
        spLogin = mContext.getSharedPreferences("Login", MODE_PRIVATE);
        int u_isBanned = spLogin.getInt("u_isBanned", 0);
        String u_username = spLogin.getString("u_username", "");

        if (versionOutdated) {
            main.callErrorPage(mContext, mActivity, getString(R.string.ver_error_title), getString(R.string.ver_error_msg), "versione");
        } else if (u_isBanned == 1) {
            // Blocco l'accesso all'utente
            main.callErrorPage(mContext, mActivity, getString(R.string.access_denied), String.format(getString(R.string.error_banned), u_username), "bannato");
        } else {
            // Store back access
            if (u_username != null) {
                // Access is recorded only for a non-empty username; the outer null check never
                // fails, since the default is "".
                if (!u_username.equals("")) {
                    serviceStore.storeAccess(mContext, u_username);
                }
            }
            // Check if notify intent
            if (!main.checkForNotify(mActivity, mContext)) {
                Intent i = new Intent(mContext, activityObtainingConsent.class);
                i.putExtra("body", messaggio);
                startActivity(i);
                finish();
            }
        }
    }

    // Returns true only for ConnectionResult.SUCCESS. For any other code it shows one of two error
    // pages, depending on whether the user can resolve the error, and returns false so that
    // onResume goes no further.
    private boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                main.callErrorPage(mContext, mActivity, "Google Play Services",
                        "L'applicazione non può funzionare se non è installato Google Play Services.\nPer risolvere il problema utilizza la guida su questa pagina: https://app.example/sl/mg quindi riavvia l'applicazione.", "googleplay");
            } else {
                main.callErrorPage(mContext, mActivity, "Google Play Services",
                        "Sembra che questo cellulare non sia supportato da Google Play Service. Per maggiori informazioni contattaci da questa pagina: https://app.example/feedback.php.", "googleplay");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (main.checkConnettivity(mContext)) {
            if (checkPlayServices()) {
                // Caricamento di una creatività pubblicitaria interstiziale nella cache
                ProviderInstaller.installIfNeededAsync(mContext, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                        // Loading Interstitial
                        serviceInterstitial siInterstitial = new serviceInterstitial(mContext);
                        // A new interstitial is created only when getAd returns null.
                        if (siInterstitial.getAd() == null) {
                            siInterstitial.createAd();
                        }
                        // Carico le configurazioni
                        // Inizio il processo di recupero informazioni app e versione
                        String[] url = {""};
                        // The URL array is a placeholder; doInBackground ignores its argument and
                        // builds the request from a string resource.
                        new getAppConfig().execute(url);
                    }

                    @Override
                    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                        main.callErrorPage(mContext, mActivity, "Google Play Services",
                                "L'applicazione non può funzionare se non è installato Google Play Services.\nPer risolvere il problema utilizza la guida su questa pagina: https://app.example/sl/mg quindi riavvia l'applicazione.", "googleplay");
                    }
                });
            }
        } else {
            main.callErrorPage(mContext, mActivity, getString(R.string.offline_title),
                    String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the app through the helper instead of returning to an earlier screen.
        main.closeApplications(mContext, mActivity);
    }

    @SuppressLint("StaticFieldLeak")
    private class getAppConfig extends AsyncTask<String[], String, String> {
        @Override
        protected String doInBackground(String[] arg) {
            // Returns either the response body or one of the error marker strings matched in
            // onPostExecute.
            return serviceJsoup.getContentPlus(mContext, getString(R.string.app_getConfigApp));
        }

        @Override
        protected void onPostExecute(String result) {
            switch (result) {
                // The fetch failed, so the values already stored in "Config" stay as they are and
                // the chain goes on as if no config existed.
                case "SocketTimeoutException":
                case "Exception":
                case "IOException":
                case "notFound":
                case "noResponse":
                    if (!u_username.equals("")) {
                        // Passo alla funzione per scaricare i dati dell'utente
                        String[] url = {""};
                        new getUserConfig().execute(url);
                    } else {
                        goOut();
                    }
                    break;
                default:
                    // The body is parsed as a JSON array of dataConfigApp, and only its first
                    // element is used.
                    try {
                        // Use Gson to fill the class
                        Type type = new TypeToken<List<dataConfigApp>>() {
                        }.getType();
                        List<dataConfigApp> dataConfigApp_list = new Gson().fromJson(result, type);
                        if (dataConfigApp_list != null) {
                            if (dataConfigApp_list.size() > 0) {
                                // Copies the first element's settings into "Config"; apply writes
                                // them asynchronously, and the in-memory values can already be
                                // read at once.
                                SharedPreferences.Editor editor = spConfig.edit();
                                editor.putInt("c_isConsentActive", dataConfigApp_list.get(0).c_isConsentActive);
                                editor.putInt("c_adAfter", dataConfigApp_list.get(0).c_adAfter);
                                editor.putInt("c_adBanner", dataConfigApp_list.get(0).c_adBanner);
                                editor.putInt("c_adInterstitial", dataConfigApp_list.get(0).c_adInterstitial);
                                editor.putInt("c_adNative", dataConfigApp_list.get(0).c_adNative);
                                editor.putInt("c_adVolume", dataConfigApp_list.get(0).c_adVolume);
                                editor.putInt("c_storeVideoError", dataConfigApp_list.get(0).c_storeVideoError);
                                editor.putInt("c_activeStipendiale", dataConfigApp_list.get(0).c_activeStipendiale);
                                editor.putString("c_stipendialeMessage", dataConfigApp_list.get(0).c_stipendialeMessage);
                                editor.putInt("c_activeNotizie", dataConfigApp_list.get(0).c_activeNotizie);
                                editor.putInt("c_activeTopic", dataConfigApp_list.get(0).c_activeTopic);
                                editor.putInt("c_activeChat", dataConfigApp_list.get(0).c_activeChat);
                                editor.putInt("c_storeAccess", dataConfigApp_list.get(0).c_storeAccess);
                                editor.putInt("c_storeSpid", dataConfigApp_list.get(0).c_storeSpid);
                                editor.putInt("c_storePassword", dataConfigApp_list.get(0).c_storePassword);
                                editor.putInt("c_storeToken", dataConfigApp_list.get(0).c_storeToken);
                                editor.putInt("c_storeAddress", dataConfigApp_list.get(0).c_storeAddress);
                                editor.putInt("c_storeDownload", dataConfigApp_list.get(0).c_storeDownload);
                                editor.putString("c_evidenzaTitle", dataConfigApp_list.get(0).c_evidenzaTitle);
                                editor.putString("c_evidenzaLink", dataConfigApp_list.get(0).c_evidenzaLink);
                                editor.apply();

                                // For example, an installed build 85 against a server value of 86
                                // gives 85 < 86, which marks the app as outdated. goOut then shows
                                // the version error, and the user fetch and the message are
                                // skipped.
                                if (versionCode < dataConfigApp_list.get(0).c_versioncode) {
                                    versionOutdated = true;
                                    goOut();
                                } else {
                                    // Check for App message
                                    if (!dataConfigApp_list.get(0).c_message.equals("")) {
                                        messaggio = dataConfigApp_list.get(0).c_message;
                                    }
                                    if (!u_username.equals("")) {
                                        // Function to download user data
                                        String[] url = {""};
                                        new getUserConfig().execute(url);
                                    } else {
                                        goOut();
                                    }

                                }
                            } else {
                                // An empty array saves nothing and goes on with the user step.
                                if (!u_username.equals("")) {
                                    // Function to download user data
                                    String[] url = {""};
                                    new getUserConfig().execute(url);
                                } else {
                                    goOut();
                                }
                            }
                        } else {
                            if (!u_username.equals("")) {
                                // Function to download user data
                                String[] url = {""};
                                new getUserConfig().execute(url);
                            } else {
                                goOut();
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or field error takes the same path as a failed download.
                        if (!u_username.equals("")) {
                            // Function to download user data
                            String[] url = {""};
                            new getUserConfig().execute(url);
                        } else {
                            goOut();
                        }
                    }
                    break;
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (!u_username.equals("")) {
                // Function to download user data
                String[] url = {""};
                new getUserConfig().execute(url);
            } else {
                goOut();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class getUserConfig extends AsyncTask<String[], String, String> {
        @Override
        protected String doInBackground(String[] arg) {
            Map<String, String> postData = new HashMap<>();
            postData.put("cf", u_username);

            // The body comes back in the same way as the app config, either data or an error
            // marker string.
            return serviceJsoup.postContentPlus(mContext, getString(R.string.app_getConfigUser), postData, "");
        }

        @Override
        protected void onPostExecute(String result) {

            switch (result) {
                // A failed fetch goes straight on, so goOut uses whatever user data and ban flag
                // were stored before.
                case "SocketTimeoutException":
                case "Exception":
                case "IOException":
                case "notFound":
                case "noResponse":
                    goOut();
                    break;
                default:
                    try {
                        // Parses a JSON array of dataConfigUser, and only the first record is
                        // saved.
                        Type type = new TypeToken<List<dataConfigUser>>() {}.getType();
                        List<dataConfigUser> dataConfigUser_list = new Gson().fromJson(result, type);
                        if (dataConfigUser_list != null) {
                            //Se esiste una configurazione, salvo i dati dell'utente
                            if (dataConfigUser_list.size() > 0) {
                                SharedPreferences.Editor editor = spLogin.edit();
                                editor.putString("u_id", dataConfigUser_list.get(0).u_id);
                                editor.putString("u_username", dataConfigUser_list.get(0).u_username);
                                editor.putString("u_password", dataConfigUser_list.get(0).u_password);
                                editor.putString("u_nome", dataConfigUser_list.get(0).u_nome);
                                editor.putString("u_cognome", dataConfigUser_list.get(0).u_cognome);
                                editor.putString("u_picture", dataConfigUser_list.get(0).u_picture);
                                // Admins get the fixed nickname "MideTec+". Other users get their
                                // first name lower-cased and passed through other.capitalize, a
                                // space, the first character of the surname and a period; a
                                // surname "Verdi" adds " V.".
                                if (dataConfigUser_list.get(0).u_isadmin == 1) {
                                    editor.putString("u_nickname", "MideTec+");
                                } else {
                                    // If either name is empty, no nickname is written, and any one
                                    // stored earlier is kept.
                                    if (!TextUtils.isEmpty(dataConfigUser_list.get(0).u_nome) && !TextUtils.isEmpty(dataConfigUser_list.get(0).u_cognome)) {
                                        String output = other.capitalize(dataConfigUser_list.get(0).u_nome.toLowerCase()) + " " + dataConfigUser_list.get(0).u_cognome.charAt(0) + ".";
                                        editor.putString("u_nickname", output);
                                    }
                                }
                                editor.putString("u_ente", dataConfigUser_list.get(0).u_ente);
                                editor.putInt("u_commentnotify", dataConfigUser_list.get(0).u_commentnotify);
                                editor.putInt("u_adpayed", dataConfigUser_list.get(0).u_adpayed);
                                editor.putInt("u_adprice", dataConfigUser_list.get(0).u_adprice);
                                // goOut reads this value right afterwards to decide on the ban
                                // error page.
                                editor.putInt("u_isBanned", dataConfigUser_list.get(0).u_isBanned);
                                editor.putInt("u_isadmin", dataConfigUser_list.get(0).u_isadmin);
                                editor.apply();
                            }
                            //Go out
                            goOut();
                        } else {
                            goOut();
                        }
                    } catch (Exception e) {
                        // A malformed body, or a null name when the nickname is built, ends the
                        // flow with the data stored before.
                        goOut();
                    }
                    break;
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // A background exception also ends in goOut, so start always leaves this screen.
            goOut();
        }
    }
}
