/*
 * Runs a SPID sign-in inside a WebView and turns its result into a logged-in session. onCreate
 * clears session cookies, configures the WebView with a spidClient holding the saved SPID
 * credentials, and loads a start page while keeping it hidden. While the activity is resumed,
 * mMessageReceiver handles local "urlClient" broadcasts. Each broadcast carries the last URL,
 * cookies, request id and credentials, and the URL decides whether to show the provider chooser
 * (openSPID), an error dialog (goError), the loading page, or the success path. On success,
 * getOtherCookies and then checkCF run in that order. They store cookies and the user code, then
 * open the next screen. request_id and u_prd/u_usn/u_pwd are filled only by the receiver, so
 * openSelectedProvider and checkCF depend on a prior broadcast.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.client.spidClient;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceReward;
import net.midetec.midetec.service.serviceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the login state across several callbacks: the preferences snapshot taken in onCreate, the
 * values delivered by the last broadcast, and the views whose visibility each outcome switches.
 */
public class activityStipendialeSpid extends AppCompatActivity {

    /**
     * Both references point at this activity; lambdas, the receiver and the inner tasks pass them
     * to the helper classes.
     */
    Context mContext = this;
    Activity mActivity = this;

    private serviceLoad serviceLoad;
    private serviceReward rewardManager;

    private SharedPreferences spLogin;
    /**
     * Fields u_username through u_password and the three u_spid_* values come from the "Login"
     * preferences in onCreate. u_prd, u_usn and u_pwd instead come from the latest broadcast, and
     * checkCF compares the two sets.
     */
    private String u_username, u_nickname, u_ente, u_password, u_prd, u_usn, u_pwd, u_spid_prd, u_spid_usn, u_spid_pwd;

    /**
     * Set only by mMessageReceiver; openSelectedProvider sends it back in the form post, so a
     * provider can be chosen only after a broadcast has arrived.
     */
    private String request_id;
    private WebView view;
    NestedScrollView spid_scrolled;
    ProgressBar progress_bar;

    /**
     * Starts empty and is overwritten with each broadcast's lastUrl; the same empty value is what
     * spidClient receives when it is built in onCreate.
     */
    private String mainURL = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_spid);
        serviceBanner.getBannerAd(mActivity, mContext, false);
        this.serviceLoad = new serviceLoad(mContext);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Accesso SPID");

        // The toolbar's back arrow returns to the main screen without unregistering the receiver;
        // onPause handles that when this activity leaves the foreground.
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        // Carico le preferenze
        spLogin = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // An empty string stands for "not saved yet"; checkCF uses empty u_username, u_nickname
        // and u_ente to tell a first login from a repeat one.
        u_username = spLogin.getString("u_username", "");
        u_nickname = spLogin.getString("u_nickname", "");
        u_ente = spLogin.getString("u_ente", "");
        u_password = spLogin.getString("u_password", "");
        u_spid_prd = spLogin.getString("u_spid_prd", "");
        u_spid_usn = spLogin.getString("u_spid_usn", "");
        // The stored SPID password is kept in encoded form; checkCF decodes it with
        // other.fromBase64 before comparing it with the received one.
        u_spid_pwd = spLogin.getString("u_spid_pwd", "");

        view = findViewById(R.id.webview);
        spid_scrolled = findViewById(R.id.spid_scrolled);
        progress_bar = findViewById(R.id.progress_bar);

        // Clearing session cookies first makes every visit start a new login instead of reusing a
        // previous session.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        // Third-party cookies are accepted per WebView only from Lollipop on, so cookies set by
        // the other domains that the login crosses are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(view, true);
        }

        cookieManager.getCookie(mainURL);

        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setSupportZoom(true);
        view.getSettings().setDisplayZoomControls(false);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.setScrollbarFadingEnabled(true);
        view.setLongClickable(true);
        // A hardware layer from KitKat on and a software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // A fixed user agent from resources replaces the WebView default for every request.
        view.getSettings().setUserAgentString(getString(R.string.user_agent_midetec));
        view.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.getSettings().setSavePassword(true);
        }
        view.getSettings().setSaveFormData(true);
        view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        view.getSettings().setJavaScriptEnabled(true);
        // Pages loaded in this WebView can call the spidClient.MyJavaScriptInterface object from
        // JavaScript under the name "MYOBJECT".
        view.addJavascriptInterface(new spidClient.MyJavaScriptInterface(), "MYOBJECT");
        // The client receives the saved provider, username and password, so it can work with the
        // login pages using the stored SPID account.
        view.setWebViewClient(new spidClient(this, mainURL, u_spid_prd, u_spid_usn, u_spid_pwd));
        view.getSettings().setMediaPlaybackRequiresUserGesture(true);

        // The start page loads invisibly; only the receiver's default branch or openSPID decides
        // what becomes visible afterwards.
        if (!mainURL.equals("")) {
            view.loadUrl(mainURL);
        } else {
            view.loadUrl(other.fromBase64(getString(R.string.midetec_mypa_mobile)));
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Swaps the WebView and spinner for the scrollable provider list and wires its buttons. It
     * runs each time a broadcast URL falls in the RESPONSE case without the plugin error, and the
     * listeners are simply replaced each time.
     */
    public void openSPID() {
        view.setVisibility(View.INVISIBLE);
        progress_bar.setVisibility(View.INVISIBLE);
        spid_scrolled.setVisibility(View.VISIBLE);

        // This button leaves the login and unregisters the receiver through openMain.
        findViewById(R.id.btn_dialog).setOnClickListener(v -> openMain());
        findViewById(R.id.btn_spid).setOnClickListener(v -> link.openWebLink(mActivity, mContext, "https://www.spid.gov.it/richiedi-spid", false));

        // Each provider layout passes its own fixed provider id; the spiditalia layout sends
        // "spid_register" as it stands.
        findViewById(R.id.aruba_layout).setOnClickListener(v -> openSelectedProvider("spid_aruba"));
        findViewById(R.id.lepida_layout).setOnClickListener(v -> openSelectedProvider("spid_lepida"));
        findViewById(R.id.infocert_layout).setOnClickListener(v -> openSelectedProvider("spid_infocert"));
        findViewById(R.id.intesa_layout).setOnClickListener(v -> openSelectedProvider("spid_intesa"));
        findViewById(R.id.namirial_layout).setOnClickListener(v -> openSelectedProvider("spid_namirial"));
        findViewById(R.id.poste_layout).setOnClickListener(v -> openSelectedProvider("spid_poste"));
        findViewById(R.id.sielte_layout).setOnClickListener(v -> openSelectedProvider("spid_sielte"));
        findViewById(R.id.spiditalia_layout).setOnClickListener(v -> openSelectedProvider("spid_register"));
        findViewById(R.id.tim_layout).setOnClickListener(v -> openSelectedProvider("spid_tim"));
    }

    /**
     * Builds an application/x-www-form-urlencoded body and posts it from the WebView, so the page
     * flow continues in the same cookie session. For example, choosing the Lepida layout yields
     * "...&authenticateWith=SPID&spidlevel=1&providerid=spid_lepida", with request_id taken from
     * the last broadcast and the resource URL read from resources.
     */
    public void openSelectedProvider(String selectedProvider) {
        try {
            String data = "request_id=" + URLEncoder.encode(request_id, "UTF-8") + "&redirect_url=" + URLEncoder.encode("null", "UTF-8") + "&resource_url=" + URLEncoder.encode(other.fromBase64(getString(R.string.midetec_mypa_mobile)), "UTF-8") + "&authenticateWith=" + URLEncoder.encode("SPID", "UTF-8") + "&spidlevel=" + URLEncoder.encode("1", "UTF-8") + "&providerid=" + URLEncoder.encode(selectedProvider, "UTF-8");

            // After URL-encoding the body contains only ASCII, so getBytes gives the same bytes
            // under any default charset. The response comes back to the client and then as a new
            // broadcast.
            view.postUrl(getString(R.string.mef_submit), data.getBytes());
        } catch (UnsupportedEncodingException e) {
            // "encodeCatch" has no case of its own in goError, so the dialog shows the default
            // not-found title and message.
            goError("encodeCatch");
        }


    }

    // Torno alla schermata principale
    public void openMain() {
        // Unregistering before leaving stops later broadcasts from reaching this activity once the
        // main screen has been opened.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        link.openMain(mContext, true);
    }

    /**
     * Hides the WebView and shows a modal error dialog. Only "PLUGIN_ERROR_RESPONSE" and
     * "errorSPID" have their own text; any other code, such as "logout", "mainNull" or
     * "encodeCatch", keeps the not-found defaults read just below. Its only exit is the OK button,
     * which returns to main.
     */
    public void goError(String error_desc) {
        view.setVisibility(View.INVISIBLE);
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so back or an outside tap cannot dismiss it and leave
        // the user on the hidden WebView.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_error);
        // A transparent window background lets the shape of the dialog_error layout show instead
        // of the default dialog frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String msg = getString(R.string.notfound_msg);
        String title = getString(R.string.notfound_title);

        switch (error_desc) {
            case "PLUGIN_ERROR_RESPONSE":
                msg = "L'accesso è andato a buon fine ma sembra che non sei registrato su MideTec. Assicurati che il tuo ufficio o segreteria abbia creato la tua utenza MideTec";
                title = "Errore riconoscimento";
                break;
            case "errorSPID":
                msg = "Si è verificato un errore con il tuo gestore SPID. Riprova più tardi";
                title = "Errore SPID";
                break;
        }

        TextView txt_title = dialog.findViewById(R.id.text_title);
        txt_title.setText(title);
        TextView txt_msg = dialog.findViewById(R.id.text_dialog);
        txt_msg.setText(msg);
        Button btn_ok = dialog.findViewById(R.id.btn_dialog);
        btn_ok.setOnClickListener(v -> {
            dialog.dismiss();
            openMain();
        });
        dialog.show();
    }

    /**
     * Receives each "urlClient" broadcast only while the activity sits between onResume and
     * onPause, and maps it to one screen state.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error_desc = intent.getStringExtra("error_desc");
            String check;

            // A non-empty error_desc is shown directly, and the URL fields of that broadcast are
            // ignored.
            if (error_desc != null && !error_desc.equals("")) {
                goError(error_desc);
            } else {
                // Get extra data included in the Intent
                String lastUrl = intent.getStringExtra("lastUrl");
                String lastCookies = intent.getStringExtra("lastCookies");
                // Kept in fields because openSelectedProvider and checkCF run later, outside this
                // callback.
                request_id = intent.getStringExtra("request_id");
                u_prd = intent.getStringExtra("u_prd");
                u_usn = intent.getStringExtra("u_usn");
                u_pwd = intent.getStringExtra("u_pwd");

                mainURL = lastUrl;

                // The tests run in order and the first substring match wins. A URL containing the
                // midetec_spa resource string counts as success even if it also contains one of
                // the later markers, and any URL matching none of them is treated as still loading
                // ("ING").
                if (mainURL != null) {
                    if (mainURL.contains(getString(R.string.midetec_spa))) {
                        check = "OK";
                    } else if (mainURL.contains("https://accessnoipa.mef.gov.it/nl/login/mobile?bmctx=")) {
                        check = "RESPONSE";
                    } else if (mainURL.contains("https://accessnoipa.mef.gov.it/oam/server/logout")) {
                        check = "OAM";
                    } else if (mainURL.contains("https://access.mef.gov.it/login/pages/errorSPID.jsp")) {
                        check = "SPID_ERROR";
                    } else {
                        check = "ING";
                    }

                    switch (check) {
                        // Success: stops the page, hides the WebView, then cleans the cookies and
                        // saves them before the two background tasks run.
                        case "OK":
                            view.stopLoading();
                            view.setVisibility(View.INVISIBLE);
                            String midetecCookies = null;
                            String savedCookies = "";
                            if (lastCookies != null) {
                                // Turns the cookie text into a comma-separated list, for example
                                // "{A=1; B=2}" becomes "A=1,B=2".
                                midetecCookies = lastCookies.replace("{", "").replace("}", "").replace("; ", ",");
                            }
                            if (midetecCookies != null) {
                                // The cut runs from the start of the OAMRequestContext cookie to
                                // the first "=," after it (or the end, when it is the last one),
                                // its Base64 value ending in "=". For example
                                // "A=1,OAMRequestContext_midetec.mef.gov.it:443_k=v=,B=2" becomes
                                // "A=1,B=2".
                                if (midetecCookies.contains("OAMRequestContext_midetec.mef.gov.it:443_")) { // Rimuovo il cookie OAMRequestContext
                                    int start = midetecCookies.indexOf("OAMRequestContext_midetec.mef.gov.it:443_");
                                    int end = midetecCookies.indexOf("=,", start) + 2;
                                    // indexOf returns -1 when no "=," follows, so end becomes 1;
                                    // in that case the cut runs to the end of the string.
                                    if (end < 2) end = midetecCookies.length();
                                    // String.replace removes every occurrence of the cut-out text,
                                    // not only the one that starts at start.
                                    savedCookies = midetecCookies.replace(midetecCookies.substring(start, end), "");
                                } else {
                                    savedCookies = midetecCookies;
                                }
                            }
                            // Salvo i cookies per l'interrogazione delle pagine midetec
                            SharedPreferences.Editor edit = context.getSharedPreferences("mycookies", Context.MODE_PRIVATE).edit();
                            // When lastCookies was null this stores an empty string, so an older
                            // "cookies_last" value is always overwritten.
                            edit.putString("cookies_last", savedCookies);
                            edit.apply();
                            String[] param = new String[]{savedCookies};
                            // Starts the chain: getOtherCookies shows the loading view, and its
                            // onPostExecute starts checkCF.
                            new getOtherCookies().execute(param);
                            break;
                        case "RESPONSE":
                            // Only "bmctx=" URLs that also carry PLUGIN_ERROR_RESPONSE count as a
                            // failure; the rest mean the provider chooser is due.
                            if (mainURL.contains("PLUGIN_ERROR_RESPONSE")) {
                                view.stopLoading();
                                view.setVisibility(View.INVISIBLE);
                                goError("PLUGIN_ERROR_RESPONSE");
                            } else {
                                openSPID();
                            }
                            break;
                        // A URL on the logout path is reported through goError("logout"), which
                        // shows the default not-found dialog.
                        case "OAM":
                            view.stopLoading();
                            view.setVisibility(View.INVISIBLE);
                            goError("logout");
                            break;
                        case "SPID_ERROR":
                            view.setVisibility(View.INVISIBLE);
                            goError("errorSPID");
                            break;
                        // Intermediate pages stay visible with the spinner, and the provider list
                        // is removed from the layout.
                        default:
                            view.setVisibility(View.VISIBLE);
                            progress_bar.setVisibility(View.VISIBLE);
                            spid_scrolled.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    // A broadcast without lastUrl and without error_desc ends here, and the dialog
                    // shows its default text.
                    goError("mainNull");
                }
            }
        }
    };

    /**
     * Final step of the success path. It fetches the user data with serviceJsoup.getContent and
     * handles the result as either one of the fixed marker strings or a JSON document. From the
     * JSON it stores the user code, updates credentials or history, and opens the next screen.
     */
    private class checkCF extends AsyncTask<String[], String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            return serviceJsoup.getContent(mContext, getString(R.string.midetec_getUtente), getString(R.string.midetec_spa));
        }

        @Override
        protected void onPostExecute(String response) {
            String firstName;
            String lastName;
            // This value is always true, so this screen is always closed when either of the
            // next screens opens.
            boolean finishCaller = true;

            switch (response) {
                case "slogged":
                    // The loading view shown in getOtherCookies.onPreExecute is hidden in every
                    // branch before anything else is shown.
                    if(serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    // "slogged" opens the main screen in its logged-out mode.
                    link.openMainSlogged(mContext, false);
                    break;
                case "Exception":
                case "IOException":
                case "SocketTimeoutException":
                case "notFound":
                case "noResponse":
                    if(serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
                    break;
                default:
                    if(serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Only the "extraParams" object is used. optString returns "" for a
                        // missing key, so a missing name does not throw, but a missing extraParams
                        // does and reaches the JSONException handler.
                        jsonResponse = jsonResponse.getJSONObject("extraParams");
                        // Collapses runs of two or more whitespace characters into one space, for
                        // example "A   B" becomes "A B".
                        firstName = jsonResponse.optString("nome").replaceAll("\\s{2,}", " ");
                        lastName = jsonResponse.optString("cognome").replaceAll("\\s{2,}", " ");
                        String u_username_rec = jsonResponse.optString("username").replaceAll("\\s{2,}", " ");
                        // Continues only on a first login (nothing stored) or when the same
                        // account signs in again. A different username leads to the reset branch
                        // below.
                        if (u_username.equals("") || u_username.equals(u_username_rec)) {
                            // Salvo il codice utente
                            SharedPreferences.Editor edit = spLogin.edit();
                            // The same value is written under two keys, "u_username" and
                            // "username".
                            edit.putString("u_username", u_username_rec);
                            edit.putString("username", u_username_rec);
                            edit.apply();
                            // Controllo se le credenziali SPID ricevute differiscono da quelle salvate
                            if (u_prd != null && u_usn != null && u_pwd != null && (!u_prd.equals(u_spid_prd) || !u_usn.equals(u_spid_usn) || !u_pwd.equals(other.fromBase64(u_spid_pwd)))) {
                                // Aggiorno le credenziali SPID
                                serviceStore.updateSpid(mContext, u_username_rec, u_prd, u_usn, u_pwd);
                            }
                            // Controllo se già sono stati configurati i parametri utente
                            if (!u_nickname.equals("") && !u_ente.equals("")) {
                                // Aggiungo alla storia accessi
                                serviceStore.storeAccess(mContext, u_username_rec);
                                // Repeat login with a configured profile: records the access, then
                                // opens activityStipendialeCedolini through
                                // serviceOpen.getInterstialAd.
                                serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, finishCaller);
                            } else {
                                // Salvo le informazioni del primo accesso
                                serviceStore.storeFirstLogin(mContext, u_username_rec, u_password, firstName, lastName);
                                // First login or incomplete profile: saves the first-login data,
                                // including the password from preferences, and opens
                                // activityStipendialeProfilo instead.
                                serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, finishCaller);
                            }
                        } else {
                            // Richiedo la rimozione dei dati e il riavvio dell'applicazione
                            main.deleteAllData(mContext, activityStipendialeSpid.this,"Attenzione", "Poichè si sta procedendo all'accesso con un account diverso da quello usato in precedenza è necessario ripristinare l'applicazione.", false);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON shows the generic unexpected-error dialog; the user stays
                        // on this screen.
                        String ser_title = getString(R.string.error_imprevist);
                        String ser_error = getString(R.string.error_imprevist_msg);
                        serviceDialog.showDialog(mContext, ser_title, ser_error, 0, 0);
                    }
                    break;
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // An exception in doInBackground arrives here instead of onPostExecute, so the loading
            // view is hidden here as well.
            if(serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
        }
    }

    /**
     * Middle step of the success path. It shows the loading view, passes the cleaned cookies to
     * serviceJsoup.otherCookies, and stores a usable result as "cookies_other". It then always
     * starts checkCF.
     */
    private class getOtherCookies extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable by the user; only checkCF's handlers hide it again.
            serviceLoad.showLoading(getString(R.string.waiting), false);
        }

        @Override
        protected String doInBackground(String[] params) {
            String midetecCookies = params[0];
            return serviceJsoup.otherCookies(mContext, midetecCookies);
        }

        @Override
        protected void onPostExecute(String response) {
            // An empty result or any marker string leaves "cookies_other" untouched; failing here
            // does not stop the login.
            switch (response) {
                case "":
                case "slogged":
                case "Exception":
                case "IOException":
                case "SocketTimeoutException":
                case "notFound":
                case "noResponse":
                    break;
                default:
                    // Salvo i cookies per l'interrogazione delle pagine midetec
                    SharedPreferences.Editor edit = mContext.getSharedPreferences("mycookies", Context.MODE_PRIVATE).edit();
                    edit.putString("cookies_other", response);
                    edit.apply();
                    break;
            }
            // checkCF ignores its parameters, so an empty array is enough.
            String[] param = new String[]{""};
            new checkCF().execute(param);
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // A background failure still moves on to checkCF, which then reports its own result.
            String[] param = new String[]{""};
            new checkCF().execute(param);
        }
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_help, menu);
        // The reward item is shown only once rewardManager exists and reports a loaded reward;
        // before that the null check keeps it hidden.
        menu.findItem(R.id.reward).setVisible((rewardManager != null && rewardManager.isloadReward()));
        menu.findItem(R.id.help).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    // Menu item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reward) {
            rewardManager.showReward();
            // Rebuilds the menu so the reward item's visibility reflects the state after showing
            // it.
            invalidateOptionsMenu();
        } else if (id == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        }  else if (id == R.id.faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        } else if (id == R.id.policy) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        } else if (id == R.id.contact) {
            link.openFeedback(mActivity, mContext);
        } else if (id == R.id.recensione) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        } else if (id == R.id.share) {
            link.openShare(mContext);
        } else if (id == R.id.mef_faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (id == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        // Returns true for every id, including ids not listed here, so the base class never
        // handles menu items.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts are handled only while the activity is in the foreground; onResume registers
        // the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unregisters on destroy; LocalBroadcastManager ignores a receiver that is no longer
        // registered, so the repeat after onPause does no harm.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Controllo la presenza della rete
        if (!main.checkConnettivity(mContext)) {
            String err_title = getString(R.string.offline_title);
            String err_msg = String.format(getString(R.string.offline_msg), "MideTec+");
            main.callErrorPage(mContext, mActivity, err_title, err_msg, "connessione");
        } else {
            // Registering here, paired with onPause, is what makes the receiver live only while
            // resumed.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("urlClient"));

            // A new helper is built on every resume, and an ad is created only when getAd reports
            // none loaded.
            serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);
            // Creo l'interstitial se non ancora caricato
            if (serviceInterstitial.getAd() == null) {
                serviceInterstitial.createAd();
            }

            // Creo il reward se non ancora caricato
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back skips the default finish and opens the main screen without the flag used by
        // openMain, after unregistering the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        link.openMain(mContext, false);
    }
}
