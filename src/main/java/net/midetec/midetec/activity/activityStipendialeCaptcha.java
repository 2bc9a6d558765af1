/*
 * Runs a captcha-protected sign-in screen for a remote payroll portal. It loads a captcha image
 * tied to the requestid and effectiveurl passed in the starting Intent, lets the user type or
 * listen to it, and submits fiscal code, password and captcha. makeLogin posts the form and sorts
 * the HTML reply by its message text. A password-expiry reply chains into makeLogin2, and a reply
 * holding any success marker chains into checkCF, which fetches the user record and opens the
 * profile or payslip screen. The Login SharedPreferences supply the remembered credentials and
 * user details read in onCreate, and the requestid field is shared by every task and can be
 * replaced partway through the flow.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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

public class activityStipendialeCaptcha extends AppCompatActivity {

    /**
     * Both self references are handed to the link, service and main helpers, which take a Context
     * and an Activity separately.
     */
    Context mContext = this;
    Activity mActivity = this;

    private SharedPreferences spLogin;
    private serviceLoad serviceLoad;

    private serviceReward rewardManager;
    /**
     * Holds the username stored before this screen opened. It is never overwritten afterwards, so
     * the sign-in handler can detect a switch to a different account.
     */
    private String prec_codicefiscale;
    private String codicefiscale;
    private String password;
    private String u_nickname;
    private String u_ente;
    private String u_password;
    /**
     * Taken from the Intent and used in the captcha URL, the audio URL and the login form.
     * makeLogin replaces it with the id found in a password-expiry reply.
     */
    private String requestid;
    /**
     * Kept Base64-encoded as received. makeLogin decodes a local copy only to read its
     * resource_url query parameter, and the encoded form is what gets passed to serviceJsoup.
     */
    private String effectiveurl;
    private EditText loginCaptcha;
    private TextView loginError;
    private ImageView imageCaptcha;
    private RelativeLayout mainCoordinator;
    private ProgressBar progressCaptcha;
    private Button signinButton;
    private TextView audioCaptcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_captcha);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Accesso");
        // The navigation arrow opens the main screen through link.openMain instead of finishing,
        // matching onBackPressed.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        serviceLoad = new serviceLoad(mContext);

        Intent intent = getIntent();
        requestid = intent.getStringExtra("requestid");
        effectiveurl = intent.getStringExtra("effectiveurl");

        imageCaptcha = findViewById(R.id.imageCaptcha);
        // The captcha is requested straight away. The sign-in button only becomes usable once
        // loadCaptcha's success path enables it.
        new loadCaptcha(imageCaptcha).execute(new String[]{""});

        EditText loginUsername = findViewById(R.id.username);
        EditText loginPassword = findViewById(R.id.password);
        CheckBox loginCheckbox = findViewById(R.id.loginCheckbox);
        mainCoordinator = findViewById(R.id.mainCoordinator);
        loginCaptcha = findViewById(R.id.captcha);
        loginError = findViewById(R.id.loginError);
        progressCaptcha = findViewById(R.id.progressCaptcha);
        imageCaptcha = findViewById(R.id.imageCaptcha);
        signinButton = findViewById(R.id.signinButton);
        TextView captchaReload = findViewById(R.id.newCaptcha);
        audioCaptcha = findViewById(R.id.audioCaptcha);

        // Private Login preferences are shared with the store helpers, which write u_nickname,
        // u_ente and u_password read below.
        spLogin = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);

        // prec_codicefiscale and codicefiscale both start from the stored username. Only
        // codicefiscale is reassigned at sign-in, so the two can differ later.
        prec_codicefiscale = spLogin.getString("username", "");
        codicefiscale = spLogin.getString("username", "");
        u_nickname = spLogin.getString("u_nickname", "");
        u_ente = spLogin.getString("u_ente", "");
        u_password = spLogin.getString("u_password", "");
        password = spLogin.getString("password", "");
        // The password field is prefilled only when the user earlier chose to remember it; the
        // username is always prefilled.
        boolean loginRemember = spLogin.getBoolean("rememberpsw", false);

        loginUsername.setText(codicefiscale);

        if (loginRemember) {
            loginCheckbox.setChecked(true);
            loginPassword.setText(password);
        }

        // Reloading clears the typed answer, refocuses the field and disables sign-in until the
        // new image arrives. This prevents submitting an answer for a captcha that is being
        // replaced.
        captchaReload.setOnClickListener((v) -> {
            loginCaptcha.setText("");
            loginCaptcha.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.showSoftInput(loginCaptcha, InputMethodManager.SHOW_IMPLICIT);
            }

            loginError.setText("");
            signinButton.setEnabled(false);
            progressCaptcha.setVisibility(View.VISIBLE);
            // The old image is hidden and the spinner shown. loadCaptcha's post step hides the
            // spinner again.
            imageCaptcha.setVisibility(View.GONE);

            new loadCaptcha(imageCaptcha).execute(new String[]{""});
        });

        audioCaptcha.setOnClickListener((v) -> {
            // The audio URL template from resources is filled with the current requestid, so the
            // clip matches the image issued for the same id.
            String mp3 = String.format(getString(R.string.mef_audio_captcha), requestid);

            audioCaptcha.setText("Ascolta...");
            // The link is made unclickable while playing so a second tap cannot start overlapping
            // players. playAudio restores it on failure or on completion.
            audioCaptcha.setClickable(false);
            loginCaptcha.setText("");
            loginError.setText("");
            loginCaptcha.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.showSoftInput(loginCaptcha, InputMethodManager.SHOW_IMPLICIT);
            }

            try {
                playAudio(mContext, mp3);
            } catch (Exception e) {
                audioCaptcha.setText("Audio Captcha");
                audioCaptcha.setClickable(true);
                e.printStackTrace();
            }
        });

        signinButton.setOnClickListener((v) -> {
            loginError.setText("");

            String captcha = loginCaptcha.getText().toString();

            // The three checks run in the order captcha, password, fiscal code, each overwriting
            // loginError. With several bad fields, the message of the last failing check is the
            // one left visible.
            if (!isValidCaptcha(captcha)) {
                loginError.setText(R.string.captcha_invalid);
            }

            password = loginPassword.getText().toString();

            if (!isValidPassword(password)) {
                loginError.setText(R.string.password_invalid);
            }

            // The username is upper-cased before validation and storage. A lowercase entry of the
            // stored code therefore still counts as the same account.
            codicefiscale = loginUsername.getText().toString().toUpperCase();

            if (!isValidFiscal(codicefiscale)) {
                loginError.setText(R.string.username_invalid);
            }

            // All three rules are re-evaluated here, so a single failing field stops the
            // submission.
            if (isValidFiscal(codicefiscale) && isValidPassword(password) && isValidCaptcha(captcha)) {
                // If a username was stored and differs from the one typed, the app data reset is
                // started instead of logging in. For example, stored "AAAA" and typed "BBBB"
                // trigger the reset, while an empty stored value on first use skips the check.
                if (!prec_codicefiscale.equals("") && !prec_codicefiscale.equals(codicefiscale)) {
                    main.deleteAllData(mContext, this, "Attenzione", "Poichè si sta procedendo all'accesso con un account diverso da quello usato in precedenza è necessario ripristinare l'applicazione.", false);
                } else {

                    // Credentials are persisted before the request is sent, so the stored username
                    // and requestid reflect this attempt even if the login fails.
                    SharedPreferences.Editor loginEditor = spLogin.edit();

                    loginEditor.putString("requestid", requestid);
                    loginEditor.putString("username", codicefiscale);
                    loginEditor.putString("u_username", codicefiscale);
                    // The password is saved only when the checkbox is ticked; otherwise an empty
                    // string replaces any earlier saved one.
                    loginEditor.putString("password", loginCheckbox.isChecked() ? password : "");
                    loginEditor.putBoolean("rememberpsw", loginCheckbox.isChecked());
                    loginEditor.apply();

                    // The parameter order matters: makeLogin reads params[0] as username,
                    // params[1] as password and params[2] as captcha.
                    new makeLogin().execute(new String[]{codicefiscale, password, captcha});
                }
            }
        });

        TextView passwordLost = findViewById(R.id.passwordLost);

        passwordLost.setOnClickListener(v -> link.openStipendialePwdRecover(mActivity, mContext));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);

        // The reward item shows only when onResume has created rewardManager and it reports a
        // loaded reward. The null check covers a menu built before onResume.
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());

        menu.findItem(R.id.help).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reward) {
            // The reward item is hidden unless rewardManager exists and is loaded.
            // invalidateOptionsMenu rebuilds the menu so visibility is re-evaluated after showing.
            rewardManager.showReward();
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
            // Both this item and mef_assistenza below open the same help link.
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (id == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        // Returns true for every id, including unmatched ones, without delegating to super.
        return true;
    }

    /**
     * Swaps the captcha image for a speaker icon while the clip plays, then puts the saved image
     * back on any failure or at completion.
     */
    public void playAudio(final Context mContext, String mp3) {

        // The current captcha drawable is kept so it can be restored afterwards; the speaker icon
        // is only temporary.
        Drawable drawable = imageCaptcha.getDrawable();
        Drawable speaker = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_speaker, null);

        imageCaptcha.setImageDrawable(speaker);

        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(mContext, Uri.parse(mp3));
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            Snackbar.make(mainCoordinator, "File Audio non caricato!", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            imageCaptcha.setImageDrawable(drawable);
            audioCaptcha.setText("Audio Captcha");
            audioCaptcha.setClickable(true);
            player.release();
            return;
        }

        try {
            // prepare is the synchronous MediaPlayer call, so it returns only after the stream is
            // ready or has failed.
            player.prepare();
        } catch (IllegalStateException | IOException e) {
            Snackbar.make(mainCoordinator, "File Audio non caricato!", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            imageCaptcha.setImageDrawable(drawable);
            audioCaptcha.setText("Audio Captcha");
            audioCaptcha.setClickable(true);
            player.release();
            return;
        }
        player.start();

        // Completion resets and releases the player through killMediaPlayer, then restores the
        // image and re-enables the audio link.
        player.setOnCompletionListener(mp -> {
            killMediaPlayer(mp);
            imageCaptcha.setImageDrawable(drawable);
            audioCaptcha.setText("Audio Captcha");
            audioCaptcha.setClickable(true);

        });
    }

    /**
     * reset before release returns the player to idle first. Any exception is printed and
     * swallowed so the completion callback still restores the UI.
     */
    private static void killMediaPlayer(MediaPlayer mp) {
        if (mp != null) {
            try {
                mp.reset();
                mp.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the length is checked: a 15-character entry fails and a 16-character one passes,
     * whatever the characters are.
     */
    private boolean isValidFiscal(String cf) {
        return cf != null && cf.length() == 16;
    }

    /**
     * Four or more characters pass: "abc" fails and "abcd" passes.
     */
    private boolean isValidPassword(String pass) {
        return pass != null && pass.length() >= 4;
    }

    /**
     * Three or more characters pass, so a two-character answer is rejected before any request is
     * made.
     */
    private boolean isValidCaptcha(String captcha) {
        return captcha != null && captcha.length() >= 3;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When offline the error page is shown and no ads are prepared. Otherwise a new interstitial
     * and a new rewardManager are created on every resume, replacing the previous manager.
     */
    public void onResume() {
        super.onResume();

        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);

            if (serviceInterstitial.getAd() == null) {
                serviceInterstitial.createAd();
            }

            rewardManager = new serviceReward(mActivity, mContext);

            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    /**
     * Back goes to the main screen through link.openMain rather than the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        link.openMain(mContext, false);
    }

    /**
     * Runs after a successful login reply. It fetches the user record, then either opens the
     * profile screen for a first access or the payslip screen.
     */
    private class checkCF extends AsyncTask<String[], String, String> {
        protected void onPreExecute() {
            super.onPreExecute();

            serviceLoad.showLoading(getString(R.string.waiting), false);
        }

        protected String doInBackground(String[] params) {

            // The params argument is unused; the request is built only from string resources.
            return serviceJsoup.getContent(mContext, getString(R.string.midetec_getUtente), getString(R.string.midetec_spa));
        }

        protected void onPostExecute(String response) {
            boolean finishCaller = true;
            String nome;
            String cognome;

            // serviceJsoup.getContent reports failures as fixed strings, which are matched here
            // before the reply is treated as JSON.
            switch (response) {
                case "slogged":

                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    // The slogged reply sends the user to the signed-out main screen.
                    link.openMainSlogged(mContext, false);

                    break;
                case "notFound":
                case "noResponse":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":

                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
                    break;
                default:

                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject extra = jsonObject.getJSONObject("extraParams");

                        // Runs of two or more whitespace characters are collapsed to one space, so
                        // "X   Y" becomes "X Y".
                        nome = extra.optString("nome").replaceAll("\\s{2,}", " ");
                        cognome = extra.optString("cognome").replaceAll("\\s{2,}", " ");

                        // A missing nickname or ente in preferences means first login: the names
                        // are stored and the profile screen opens.
                        if (u_nickname.equals("") || u_ente.equals("")) {
                            serviceStore.storeFirstLogin(mContext, codicefiscale, password, nome, cognome);
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, finishCaller);
                        } else {
                            serviceStore.storeAccess(mContext, codicefiscale);
                            // The stored password is updated only when one was already stored and
                            // its value differs from other.md5 of the typed password.
                            if (!u_password.equals("") && !u_password.equals(other.md5(password))) {
                                serviceStore.storePassword(mContext, codicefiscale, password);
                            }

                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, finishCaller);
                        }
                    } catch (JSONException e) {
                        serviceDialog.showDialog(mContext, getString(R.string.error_imprevist), getString(R.string.error_imprevist_msg), 0, 0);
                    }
            }
        }

        /**
         * An exception in the background step is shown with the same not-found dialog as the
         * sentinel replies.
         */
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }

            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
        }
    }

    /**
     * Confirms a password-expiry warning. It is run by makeLogin with the request_id and
     * changePswd values found in the warning page.
     */
    private class makeLogin2 extends AsyncTask<String[], String, String> {


        protected void onPreExecute() {
            super.onPreExecute();

            serviceLoad.showLoading(getString(R.string.waiting_login), false);

            signinButton.setText("Attendere...");
            signinButton.setEnabled(false);
        }

        protected String doInBackground(String[] params) {
            String loginUrl = getString(R.string.mef_submit);

            // The warning link embeds params[0] as request_id and is Base64-encoded by
            // other.toBase64 before being handed to loginSubmit.
            String warning = "https://accessnoipa.mef.gov.it/nl/warning?type=PSWDWARN&warnMsg=9933&request_id=" + params[0] + "&CREDENTIAL_CONTEXT_DATA=USER_ACTION_COMMAND%2CUSER_ACTION_COMMAND%2Cnull%2Chidden%3BchangePswd%2CchangePswd%2C%2Ctext%3B";
            warning = other.toBase64(warning);

            Map<String, String> postParams = new HashMap<>();
            postParams.put("request_id", params[0]);
            postParams.put("changePswd", params[1]);

            // The last argument is true here and false in makeLogin; the remaining call shape is
            // the same.
            return serviceJsoup.loginSubmit(mContext, loginUrl, warning, postParams, true);
        }

        protected void onPostExecute(String response) {

            switch (response) {
                case "notFound":
                case "noResponse":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":

                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);

                    signinButton.setText("ACCEDI");
                    signinButton.setEnabled(true);
                    break;
                default:

                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    // Any one of the nine marker strings counts as success and starts checkCF with
                    // an empty parameter array. Anything else shows the unexpected-error dialog
                    // and restores the button.
                    if (response.contains(getString(R.string.found_302)) || (response.contains(getString(R.string.found_302_two))
                            || response.contains(getString(R.string.found_302_tree))) || response.contains(getString(R.string.found_302_four))
                            || response.contains(getString(R.string.found_302_five)) || response.contains(getString(R.string.found_302_six))
                            || response.contains(getString(R.string.found_302_seven)) || response.contains(getString(R.string.chunk))
                            || response.contains(getString(R.string.bundle))) {
                        new checkCF().execute(new String[0]);
                    } else {
                        serviceDialog.showDialog(mContext, getString(R.string.error_imprevist), getString(R.string.error_imprevist_msg), 0, 0);

                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    }
            }

        }

        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);

            signinButton.setText("ACCEDI");
            signinButton.setEnabled(true);
        }
    }

    /**
     * Submits the login form and maps the HTML reply to a UI outcome. Some replies chain into
     * makeLogin2, checkCF or the password-change screen, and those paths leave the button
     * disabled.
     */
    private class makeLogin extends AsyncTask<String[], String, String> {


        protected void onPreExecute() {
            super.onPreExecute();

            serviceLoad.showLoading(getString(R.string.waiting_login), false);

            signinButton.setText("Attendere...");
            signinButton.setEnabled(false);
        }

        protected String doInBackground(String[] params) {
            String loginUrl = getString(R.string.mef_submit);

            // The local variable shadows the field: the decoded copy is only parsed for
            // resource_url, while the field's encoded value is what loginSubmit receives.
            String effectiveurl =  other.fromBase64(activityStipendialeCaptcha.this.effectiveurl);
            Uri effectiveurlUri = Uri.parse(effectiveurl);
            String resourceUrl = effectiveurlUri.getQueryParameter("resource_url");

            // Without resource_url no request is sent, and the returned notFound is handled like a
            // network failure below.
            if (resourceUrl != null) {
                Map<String, String> postParams = new HashMap<>();
                postParams.put("request_id", requestid);
                // The literal string "null" is sent as redirect_url, not a Java null.
                postParams.put("redirect_url", "null");
                postParams.put("resource_url", resourceUrl);
                postParams.put("username", params[0]);
                postParams.put("password", params[1]);
                postParams.put("captcha-response", params[2]);

                return serviceJsoup.loginSubmit(mContext, loginUrl, activityStipendialeCaptcha.this.effectiveurl, postParams, false);
            } else {
                return "notFound";
            }
        }

        protected void onPostExecute(String response) {

            switch (response) {
                case "notFound":
                case "noResponse":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":

                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);

                    signinButton.setText("ACCEDI");
                    signinButton.setEnabled(true);
                    break;
                default:

                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    // The reply is tested in a fixed order, and the first matching message wins. A
                    // reply that contains both the captcha message and the authentication-failure
                    // message shows only the captcha error.
                    if (response.toLowerCase().contains("il captcha inserito non è corretto")) {
                        loginError.setText(R.string.captcha_error);
                        signinButton.setText("ACCEDI");
                        signinButton.setEnabled(true);
                    } else {
                        if (response.toLowerCase().contains("si è verificato un errore. si prega di riprovare")) {
                            serviceDialog.showDialog(mContext, "Errore", "Si è verificato un errore. Si prega di riprovare", 0, 0);
                            signinButton.setText("ACCEDI");
                            signinButton.setEnabled(true);
                        } else {
                            if (response.toLowerCase().contains("la password sta per scadere")) {
                                Document doc = Jsoup.parseBodyFragment(response);

                                // The request id from the reply replaces the field, so the
                                // following makeLogin2 and any later captcha reload use the new
                                // id.
                                requestid = doc.select("input[name=request_id]").first().attr("value");
                                String changePswd = doc.select("input[name=changePswd]").first().attr("value");

                                String[] passParams = {requestid, changePswd};

                                // The button stays disabled because makeLogin2 takes over and
                                // restores it on its own failure paths.
                                new makeLogin2().execute(passParams);
                            } else {
                                if (response.toLowerCase().contains("necessario effettuare il cambio della password")) {
                                    Document doc = Jsoup.parseBodyFragment(response);
                                    // The CSRF token, current requestid and typed password are
                                    // passed in a map to the password-change screen opened through
                                    // serviceOpen.
                                    String csrfToken = doc.select("input[name=csrfToken]").first().attr("value");
                                    Map<String, String> passParams = new HashMap<>();

                                    passParams.put("requestid", requestid);
                                    passParams.put("CSRFtoken", csrfToken);
                                    passParams.put("password", password);

                                    serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePwdChange.class, passParams, false, true);
                                } else {
                                    if (response.toLowerCase().contains("autenticazione fallita")) {
                                        loginError.setText(R.string.username_password_error);
                                        signinButton.setText("ACCEDI");
                                        signinButton.setEnabled(true);
                                    } else {
                                        // Both substrings must be present for this branch, so a
                                        // reply with only one of them falls through to the later
                                        // checks.
                                        if (response.toLowerCase().contains("modifica password") && response.toLowerCase().contains("attiva")) {
                                            serviceDialog.showDialog(mContext, getString(R.string.password_na), getString(R.string.password_na_msg), 0, 0);
                                            signinButton.setText("ACCEDI");
                                            signinButton.setEnabled(true);
                                        } else {
                                            if (response.toLowerCase().contains("account bloccato")) {
                                                serviceDialog.showDialog(mContext, "Account bloccato", "E' stato raggiunto il numero massimo di tentativi di login e l'account è stato bloccato. Per sbloccare l'account è necessario modificare la password o contattare l'assistenza.", 0, 0);
                                                signinButton.setText("ACCEDI");
                                                signinButton.setEnabled(true);
                                            } else {
                                                if (response.toLowerCase().contains("si prega di controllare i dati inseriti")) {
                                                    serviceDialog.showDialog(mContext, getString(R.string.username_invalid), "Non esiste una utenza su MideTec per questo codice fiscale o non è stata completata la procedura di primo accesso.", 0, 0);
                                                    signinButton.setText("ACCEDI");
                                                    signinButton.setEnabled(true);
                                                } else {
                                                    // The same nine success markers as in makeLogin2;
                                                    // the extra grouping parentheses do not change the
                                                    // plain OR.
                                                    if ((response.contains(getString(R.string.found_302)) || response.contains(getString(R.string.found_302_two))) || ((response.contains(getString(R.string.found_302_tree)) || response.contains(getString(R.string.found_302_four))) || (response.contains(getString(R.string.found_302_five)) || response.contains(getString(R.string.found_302_six)) || response.contains(getString(R.string.found_302_seven)) || response.contains(getString(R.string.chunk)) || response.contains(getString(R.string.bundle))))) {
                                                        new checkCF().execute(new String[0]);
                                                    } else {
                                                        serviceDialog.showDialog(mContext, getString(R.string.error_imprevist), getString(R.string.error_imprevist_msg), 0, 0);
                                                        signinButton.setText("ACCEDI");
                                                        signinButton.setEnabled(true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
            }

        }

        /**
         * An exception in the background step is handled like a network failure: the dialog is
         * shown and the button is restored.
         */
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);

            signinButton.setText("ACCEDI");
            signinButton.setEnabled(true);
        }
    }

    /**
     * Downloads the captcha for the current requestid and shows it rounded in the given view.
     * Sign-in is enabled only on success.
     */
    private class loadCaptcha extends AsyncTask<String[], String, String> {
        /**
         * This field shadows the activity's imageCaptcha, and both callers pass that same view.
         */
        ImageView imageCaptcha;

        loadCaptcha(ImageView imageCaptcha) {
            this.imageCaptcha = imageCaptcha;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String[] params) {

            // The captcha URL is the resource prefix followed by requestid, which ties the image
            // to the login request.
            String captchaUrl = getString(R.string.mef_captcha) + requestid;

            // getCaptcha's result is treated below as either a saved file path or an error string.
            return serviceJsoup.getCaptcha(mContext, captchaUrl, effectiveurl);
        }

        protected void onPostExecute(String captchaPath) {
            super.onPostExecute(captchaPath);

            progressCaptcha.setVisibility(View.GONE);
            RoundedBitmapDrawable dr;

            // A result containing "captcha" is taken as an image path. Error strings such as
            // notFound fail this test.
            if (captchaPath.contains("captcha")) {
                // RoundedBitmapDrawableFactory.create with a String decodes the file at that path.
                dr = RoundedBitmapDrawableFactory.create(getResources(), captchaPath);
                dr.setCornerRadius(5.0f);

                imageCaptcha.setImageDrawable(dr);
                imageCaptcha.setVisibility(View.VISIBLE);

                signinButton.setEnabled(true);
            } else {

                // An empty path yields a drawable with no bitmap, which clears the previous image.
                // The sign-in button is left as it was.
                dr = RoundedBitmapDrawableFactory.create(getResources(), "");
                dr.setCornerRadius(5.0f);
                imageCaptcha.setImageDrawable(dr);

                serviceDialog.showDialog(mContext, getString(R.string.captcha_load_error), getString(R.string.captcha_load_error_msg), 0, 0);
            }
        }

        /**
         * A background failure clears the image in the same way and shows the captcha load error
         * dialog.
         */
        protected void onBackgroundError(Exception e) {
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), "");

            dr.setCornerRadius(5.0f);

            imageCaptcha.setImageDrawable(dr);
            serviceDialog.showDialog(mContext, getString(R.string.captcha_load_error), getString(R.string.captcha_load_error_msg), 0, 0);
        }
    }
}
