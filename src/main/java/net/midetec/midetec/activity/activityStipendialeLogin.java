/*
 * Runs the sign-in screen for a remote login form. onCreate reads the request id, the
 * base64-encoded effective URL and the captcha bypass value from the launching Intent, and
 * prefills saved credentials from the "Login" preferences. A valid form starts makeLogin on a
 * background task. Its onPostExecute sorts the returned page text into one of several outcomes: an
 * error message, makeLogin2 for the expiring-password warning, a hand-off to the password-change
 * screen, or checkCF. checkCF fetches the user record and opens either the profile screen or the
 * cedolini screen. The tasks share the activity's fields, so later tasks read requestid,
 * effectiveurl, password and codicefiscale as earlier steps left them.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class activityStipendialeLogin extends AppCompatActivity {
    /**
     * mContext and mActivity both point at this activity; holding them as fields lets lambdas and
     * the inner task classes pass the activity to helpers without qualifying this.
     */
    Context mContext = this;
    Activity mActivity = this;

    /**
     * One loading indicator shared by every task; each task hides any visible one before showing
     * its own, so two never stack.
     */
    private serviceLoad serviceLoad;
    /**
     * Stays null until onResume runs while connected, and is replaced on each connected resume;
     * onCreateOptionsMenu hides the reward item while it is null.
     */
    private serviceReward rewardManager;

    private EditText loginPassword;
    private TextView loginError;
    private Button signinButton;

    /**
     * Read from the decoded effectiveurl in onCreate and overwritten by getFinalURL; the code only
     * tests it for null.
     */
    private String bmctx;
    /**
     * Base64 form of the login page URL; makeLogin decodes it again to get resource_url and passes
     * the encoded form itself to serviceJsoup.loginSubmit.
     */
    private String effectiveurl;
    /**
     * Upper-cased username taken from the form when the button is tapped; checkCF stores it, so it
     * must be set before the login chain reaches checkCF.
     */
    private String codicefiscale;
    /**
     * Intent extra forwarded unchanged as the captcha-bypass form field.
     */
    private String captcha_bypass;
    /**
     * Overwritten on every sign-in tap, then reused by makeLogin, by the password-change hand-off
     * and by checkCF.
     */
    private String password;
    /**
     * Starts as the Intent extra; an expiring-password page replaces it with its own request_id
     * before makeLogin2 runs.
     */
    private String requestid;
    /**
     * Username saved by an earlier session, compared with the typed one to detect a switch to
     * another account.
     */
    private String prec_codicefiscale;
    /**
     * u_nickname and u_ente come from the saved profile; if either is empty, checkCF treats the
     * sign-in as a first login.
     */
    private String u_nickname;
    private String u_ente;
    /**
     * checkCF compares this with other.md5 of the typed password to decide whether to store a new
     * password.
     */
    private String u_password;


    private SharedPreferences spLogin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale);

        /* banner */
        serviceBanner.getBannerAd(mActivity, mContext, false);

        /* toolbar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar menubar = getSupportActionBar();
        menubar.setTitle("Accesso");

        /* back up */
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        /* service load */
        serviceLoad = new serviceLoad(mContext);

        /* parametri di base */
        Intent intent = getIntent();
        requestid = intent.getStringExtra("requestid");
        effectiveurl = intent.getStringExtra("effectiveurl");
        captcha_bypass = intent.getStringExtra("captcha_bypass");
        // The extra arrives base64-encoded, so it is decoded before being parsed as a Uri.
        Uri url = Uri.parse(other.fromBase64(effectiveurl));
        bmctx = url.getQueryParameter("bmctx");

        /* view */
        EditText loginUsername = findViewById(R.id.username);
        loginPassword = findViewById(R.id.password);
        CheckBox loginCheckbox = findViewById(R.id.loginCheckbox);
        loginError = findViewById(R.id.loginError);
        signinButton = findViewById(R.id.signinButton);
        TextView goCaptcha = findViewById(R.id.goCaptcha);
        // The captcha link ignores the form and asks getFinalURL for a fresh login URL; the single
        // empty argument is not read by that task.
        goCaptcha.setOnClickListener(v -> {
            String[] args = {""};
            new getFinalURL().execute(args);
        });

        /* carica stored data */
        spLogin = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Both fields read the same "username" key: prec_codicefiscale keeps the stored value for
        // the account-switch test, while codicefiscale is overwritten from the form.
        prec_codicefiscale = spLogin.getString("username", "");
        codicefiscale = spLogin.getString("username", "");
        u_nickname = spLogin.getString("u_nickname", "");
        u_ente = spLogin.getString("u_ente", "");
        u_password = spLogin.getString("u_password", "");
        password = spLogin.getString("password", "");
        boolean rememberpsw = spLogin.getBoolean("rememberpsw", false);
        loginUsername.setText(codicefiscale);
        // The password is prefilled only when the box was ticked last time; when it was unticked,
        // the button handler stored an empty password.
        if (rememberpsw) {
            loginCheckbox.setChecked(true);
            loginPassword.setText(password);
        }

        /* login button */
        signinButton.setOnClickListener(view -> {
            loginError.setText("");
            password = loginPassword.getText().toString();
            // Both checks always run, and the username message is set second, so it replaces the
            // password message when both fail; for example, a 3-character password with a
            // 10-character username shows only the username error.
            if (!isValidPassword(password)) {
                loginError.setText(R.string.password_invalid);
            }

            codicefiscale = loginUsername.getText().toString().toUpperCase();
            if (!isValidFiscal(codicefiscale)) {
                loginError.setText(R.string.username_invalid);
            }
            // The checks are repeated here, so the request goes out only when both hold.
            if (isValidFiscal(codicefiscale) && isValidPassword(password)) {
                // An empty saved username (first use) skips this test; a different non-empty one
                // wipes the app data through main.deleteAllData instead of signing in.
                if (!prec_codicefiscale.equals("") && !prec_codicefiscale.equals(codicefiscale)) {
                    main.deleteAllData(mContext, this, "Attenzione", "Poichè si sta procedendo all'accesso con un account diverso da quello usato in precedenza è necessario ripristinare l'applicazione.", false);
                } else {
                    SharedPreferences.Editor spLogin_Editor = spLogin.edit();
                    spLogin_Editor.putString("username", codicefiscale);
                    spLogin_Editor.putString("u_username", codicefiscale);
                    // The password is saved only when the box is ticked; otherwise an empty string
                    // replaces it, so it is not prefilled next time.
                    spLogin_Editor.putString("password", loginCheckbox.isChecked() ? password : "");
                    spLogin_Editor.putBoolean("rememberpsw", loginCheckbox.isChecked());
                    spLogin_Editor.apply();

                    String[] args = {codicefiscale, password};
                    // The order matters: makeLogin reads the username as param[0] and the password
                    // as param[1].
                    new makeLogin().execute(args);
                }
            }
        });

        /* cambio passw */
        TextView passwordLost = findViewById(R.id.passwordLost);
        passwordLost.setOnClickListener(view -> link.openStipendialePwdRecover(mActivity, mContext));

    }


    /* OnCreateOptionsMenu **************************************************************************** */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // The reward item appears only once rewardManager exists and reports a loaded reward.
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    /* OnProptionsItemSelected ************************************************************************ */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reward) {
            rewardManager.showReward();
            // Rebuilding the menu reruns onCreateOptionsMenu, so the reward item is checked again
            // after it is shown.
            invalidateOptionsMenu();
        } else if (id == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        } else if (id == R.id.faq) {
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
        // Returns true for every id, unmatched ones included, so each selection is consumed here.
        return true;
    }


    /* CODICE FISCALE valido? *************************************************************************** */
    private boolean isValidFiscal(String cf) {
        // Only the length is checked: any 16-character string passes, and its characters are not
        // validated.
        return cf != null && cf.length() == 16;
    }

    /* PASSWORD valida? ********************************************************************************* */
    private boolean isValidPassword(String pass) {
        // Requires at least 4 characters and sets no upper limit.
        return pass != null && pass.length() >= 4;
    }

    /* ON DESTROY *************************************************************************************** */
    public void onDestroy() {
        super.onDestroy();
    }

    /* ON RESUME **************************************************************************************** */
    public void onResume() {
        super.onResume();
        // When offline, the error page is shown and ad setup is skipped, so rewardManager keeps
        // its previous value (null on the first resume).
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, mActivity, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            // An ad is requested only when getAd reports that none is held.
            if (interstitial.getAd() == null) interstitial.createAd();
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    /* azioni tasto indietro */
    @Override
    public void onBackPressed() {
        // Back goes to the main screen through link.openMain instead of simply finishing this
        // activity.
        link.openMain(mContext, false);
    }

    /* VERIFICA LOGIN ************************************************************************************************************ */
    private class makeLogin extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding first keeps a repeated tap or a chained task from leaving an earlier
            // indicator on screen.
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            serviceLoad.showLoading(getString(R.string.waiting_login), false);
            // The button stays disabled while the request runs, which blocks duplicate
            // submissions; every branch that keeps the user here enables it again.
            signinButton.setText("Attendere...");
            signinButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String[] param) {
            String spaurl = getString(R.string.mef_submit);
            String username = param[0];
            String password = param[1];
            // resource_url comes from the decoded URL; if it is absent, no request is made and
            // "notFound" is returned, which onPostExecute handles like a network failure.
            Uri url = Uri.parse(other.fromBase64(effectiveurl));
            String resource_url = url.getQueryParameter("resource_url");
            String output = "";
            if (resource_url != null) {
                Map<String, String> params = new HashMap<>();
                params.put("request_id", requestid);
                // Sent as the literal text "null", not as a missing value.
                params.put("redirect_url", "null");
                params.put("resource_url", resource_url);
                params.put("username", username);
                params.put("password", password);
                params.put("captcha-bypass", captcha_bypass);
                // loginSubmit returns either the page text or one of the marker strings listed
                // first in onPostExecute.
                output = serviceJsoup.loginSubmit(mContext, spaurl, effectiveurl, params, false);
            } else {
                output = "notFound";
            }
            return output;
        }

        @Override
        protected void onPostExecute(String ResponseQuery) {
            // Marker strings are handled first. Any other text is sorted by lowercase phrase tests
            // in the order written, and the first match wins; for example, a page containing both
            // "autenticazione fallita" and "account bloccato" is reported as wrong credentials.
            switch (ResponseQuery) {
                case "noResponse":
                case "Exception":
                case "IOException":
                case "SocketTimeoutException":
                case "notFound":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
                    signinButton.setText("ACCEDI");
                    signinButton.setEnabled(true);
                    break;
                default:
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    if (ResponseQuery.toLowerCase().contains("il captcha inserito non è corretto")) {
                        loginError.setText(R.string.captcha_error);
                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    } else if (ResponseQuery.toLowerCase().contains("si è verificato un errore. si prega di riprovare")) {
                        serviceDialog.showDialog(mContext, "Errore", "Si è verificato un errore. Si prega di riprovare", 0, 0);
                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    } else if (ResponseQuery.toLowerCase().contains("la password sta per scadere")) {
                        // Expiring password: the hidden request_id and changePswd inputs are read,
                        // and the new request id is saved in the field before makeLogin2 sends
                        // both back.
                        Document ResponseDoc = Jsoup.parseBodyFragment(ResponseQuery);
                        requestid = ResponseDoc.select("input[name=request_id]").first().attr("value");
                        String changePswd = ResponseDoc.select("input[name=changePswd]").first().attr("value");
                        String[] args = {requestid, changePswd};
                        new makeLogin2().execute(args);
                    } else if (ResponseQuery.toLowerCase().contains("necessario effettuare il cambio della password")) {
                        // Forced change: requestid, the page's csrfToken and the typed password go
                        // to activityStipendialePwdChange; the button is not enabled again because
                        // this screen is left.
                        Document ResponseDoc = Jsoup.parseBodyFragment(ResponseQuery);
                        String csrfToken = ResponseDoc.select("input[name=csrfToken]").first().attr("value");
                        Map<String, String> params = new HashMap<>();
                        params.put("requestid", requestid);
                        params.put("CSRFtoken", csrfToken);
                        params.put("password", password);
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePwdChange.class, params, false, true);
                    } else if (ResponseQuery.toLowerCase().contains("autenticazione fallita")) {
                        loginError.setText(R.string.username_password_error);
                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    } else if (ResponseQuery.toLowerCase().contains("modifica password") && ResponseQuery.toLowerCase().contains("attiva")) {
                        serviceDialog.showDialog(mContext, getString(R.string.password_na), getString(R.string.password_na_msg), 0, 0);
                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    } else if (ResponseQuery.toLowerCase().contains("account bloccato")) {
                        serviceDialog.showDialog(mContext, "Account bloccato", "E' stato raggiunto il numero massimo di tentativi di login e l'account è stato bloccato. Per sbloccare l'account è necessario modificare la password o contattare l'assistenza.", 0, 0);
                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    } else if (ResponseQuery.toLowerCase().contains("si prega di controllare i dati inseriti")) {
                        serviceDialog.showDialog(mContext, getString(R.string.username_invalid), "Non esiste una utenza su MideTec per questo codice fiscale o non è stata completata la procedura di primo accesso.", 0, 0);
                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    } else if (ResponseQuery.contains(getString(R.string.found_302)) || ResponseQuery.contains(getString(R.string.found_302_two)) || ResponseQuery.contains(getString(R.string.found_302_tree)) || ResponseQuery.contains(getString(R.string.found_302_four)) || ResponseQuery.contains(getString(R.string.found_302_five)) || ResponseQuery.contains(getString(R.string.found_302_six)) || ResponseQuery.contains(getString(R.string.found_302_seven)) || ResponseQuery.contains(getString(R.string.chunk)) || ResponseQuery.contains(getString(R.string.bundle))) {
                        String[] args = {""};
                        new checkCF().execute(args);
                    } else {
                        // Page text that matches no known phrase gets a generic error, and the
                        // form is enabled again.
                        serviceDialog.showDialog(mContext, getString(R.string.error_imprevist), getString(R.string.error_imprevist_msg), 0, 0);
                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    }
                    break;
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // An exception thrown in the background step is handled the same way as a network
            // marker.
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
            signinButton.setText("ACCEDI");
            signinButton.setEnabled(true);
        }

    }


    /* VERIFICA LOGIN ************************************************************************************************************ */
    private class makeLogin2 extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            serviceLoad.showLoading(getString(R.string.waiting_login), false);
            signinButton.setText("Attendere...");
            signinButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String[] param) {
            // Posts to the same submit endpoint as makeLogin, but with a warning-page URL built
            // here, passed as true in the last argument where makeLogin passes false.
            String spaurl = getString(R.string.mef_submit);
            String request_id = param[0];
            String changePswd = param[1];
            // The warning type and message code are fixed literals; only request_id varies between
            // calls.
            String warnMsg = "9933";
            String type = "PSWDWARN";
            // CREDENTIAL_CONTEXT_DATA is already percent-encoded in the literal, while request_id
            // is inserted as received.
            String url = "https://accessnoipa.mef.gov.it/nl/warning?type=" + type + "&warnMsg=" + warnMsg + "&request_id=" + request_id + "&CREDENTIAL_CONTEXT_DATA=USER_ACTION_COMMAND%2CUSER_ACTION_COMMAND%2Cnull%2Chidden%3BchangePswd%2CchangePswd%2C%2Ctext%3B";
            // Encoded to base64 to match the form makeLogin passes as the effective URL.
            String encodurl = other.toBase64(url);
            Map<String, String> params = new HashMap<>();
            params.put("request_id", request_id);
            params.put("changePswd", changePswd);
            return serviceJsoup.loginSubmit(mContext, spaurl, encodurl, params, true);
        }

        @Override
        protected void onPostExecute(String ResponseQuery) {
            // There are no phrase checks here: only the success markers lead on to checkCF, and
            // any other text is reported as unexpected.
            switch (ResponseQuery) {
                case "noResponse":
                case "Exception":
                case "IOException":
                case "SocketTimeoutException":
                case "notFound":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
                    signinButton.setText("ACCEDI");
                    signinButton.setEnabled(true);
                    break;
                default:
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    if (ResponseQuery.contains(getString(R.string.found_302)) || ResponseQuery.contains(getString(R.string.found_302_two)) || ResponseQuery.contains(getString(R.string.found_302_tree)) || ResponseQuery.contains(getString(R.string.found_302_four)) || ResponseQuery.contains(getString(R.string.found_302_five)) || ResponseQuery.contains(getString(R.string.found_302_six)) || ResponseQuery.contains(getString(R.string.found_302_seven)) || ResponseQuery.contains(getString(R.string.chunk)) || ResponseQuery.contains(getString(R.string.bundle))) {
                        String[] args = {""};
                        new checkCF().execute(args);
                    } else {
                        serviceDialog.showDialog(mContext, getString(R.string.error_imprevist), getString(R.string.error_imprevist_msg), 0, 0);
                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    }
                    break;
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
            signinButton.setText("ACCEDI");
            signinButton.setEnabled(true);
        }

    }

    /* verifica CF e mostra cedolini ************************************************************************************************************ */
    private class checkCF extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            serviceLoad.showLoading(getString(R.string.waiting), false);
        }

        @Override
        protected String doInBackground(String[] param) {
            // Queries the user endpoint for the service named by midetec_spa; the result is
            // "slogged", a failure marker, or JSON text.
            String spaurl = getString(R.string.midetec_getUtente);
            String ente = getString(R.string.midetec_spa);
            return serviceJsoup.getCF(mContext, spaurl, ente);
        }

        @Override
        protected void onPostExecute(String ResponseQuery) {
            switch (ResponseQuery) {
                // The "slogged" marker opens the main screen through link.openMainSlogged.
                case "slogged":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                case "noResponse":
                case "Exception":
                case "IOException":
                case "SocketTimeoutException":
                case "notFound":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
                    break;
                default:
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    try {
                        // Expects an extraParams object; missing or malformed JSON throws and
                        // falls into the catch below as an unexpected error.
                        JSONObject extraParams = (new JSONObject(ResponseQuery)).getJSONObject("extraParams");
                        // optString gives "" for a missing key, and the regex collapses runs of
                        // whitespace, so "ANNA   MARIA" becomes "ANNA MARIA".
                        String nome = extraParams.optString("nome").replaceAll("\\s{2,}", " ");
                        String cognome = extraParams.optString("cognome").replaceAll("\\s{2,}", " ");
                        // A missing nickname or ente stores first-login data and opens the profile
                        // screen; otherwise the access is recorded and the cedolini screen opens.
                        if (u_nickname.equals("") || u_ente.equals("")) {
                            serviceStore.storeFirstLogin(mContext, codicefiscale, password, nome, cognome);
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, true);
                        } else {
                            serviceStore.storeAccess(mContext, codicefiscale);
                            // The stored value is updated only when one exists and differs from
                            // the MD5 of the typed password, for example after the password was
                            // changed elsewhere.
                            if (!u_password.equals("") && !u_password.equals(other.md5(password))) {
                                serviceStore.storePassword(mContext, codicefiscale, password);
                            }
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, true);
                        }
                    } catch (JsonSyntaxException | JSONException e) {
                        serviceDialog.showDialog(mContext, getString(R.string.error_imprevist), getString(R.string.error_imprevist_msg), 0, 0);
                    }
                    break;
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
        }

    }


    /* get final URL ************************************************************************************************************ */
    private class getFinalURL extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the other tasks, this one does not hide an indicator that is already showing.
            serviceLoad.showLoading(getString(R.string.waiting), false);
        }

        @Override
        protected String doInBackground(String[] param) {
            // Asks for the login URL with the "captcha" argument; the result is either a URL or a
            // failure marker.
            return serviceJsoup.getFinalURL(mContext, getString(R.string.midetec_spa), "captcha");
        }

        @Override
        protected void onPostExecute(String ResponseQuery) {
            switch (ResponseQuery) {
                case "noResponse":
                case "Exception":
                case "IOException":
                case "SocketTimeoutException":
                case "notFound":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
                    break;
                default:
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    // The local requestid shadows the field, so the field keeps its value, while
                    // the bmctx field is overwritten even when the new value is null.
                    Uri url = Uri.parse(ResponseQuery);
                    String requestid = url.getQueryParameter("request_id");
                    bmctx = url.getQueryParameter("bmctx");
                    // Both query parameters must be present; if either is missing, the device is
                    // reported as incompatible.
                    if (bmctx != null && requestid != null) {
                        // Encoded again to base64, the same form this activity receives from its
                        // own Intent.
                        effectiveurl = other.toBase64(ResponseQuery);
                        Map<String, String> params = new HashMap<>();
                        params.put("requestid", requestid);
                        params.put("effectiveurl", effectiveurl);
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCaptcha.class, params, true, true);
                    } else {
                        serviceDialog.showDialog(mContext, "Cellulare non compatibile", "Spiacenti, ma il tuo cellulare sembra non essere compatibile con questa applicazione. Se vuoi avere maggiori informazioni contattaci da questo link: https://app.example/feedback.php", 0, 0);
                    }
                    break;
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
        }

    }


}
