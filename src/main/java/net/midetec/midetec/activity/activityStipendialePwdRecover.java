/*
 * Runs a multi-step password recovery flow against a remote site from one screen. On creation,
 * getCookies fetches the recovery page to get session cookies and a hidden requestId. loadCaptcha
 * then downloads a captcha image using both. The first submit sends the fiscal code and captcha.
 * If the reply reaches step two, the continue handler is swapped so the next submit also sends the
 * secret question and answer. The background tasks share firstCookie and requestId as activity
 * fields, so getCookies must succeed before loadCaptcha or either submit can build a usable
 * request.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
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
import net.midetec.midetec.service.serviceReward;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

// activityStipendialePwdRecover Class >> handle MEF password recovery page
public class activityStipendialePwdRecover extends AppCompatActivity {

    //Variables
    Activity mActivity = this;
    /**
     * Both this and mActivity refer to this activity; they are handed to the link, dialog, ad and
     * loading helpers, which take them as separate arguments.
     */
    Context mContext = this;
    private serviceLoad serviceLoad;

    /**
     * Timeout in milliseconds for the page and captcha requests built in this class: 25000 ms, so
     * a stalled server ends in SocketTimeoutException after 25 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 25000;

    /**
     * Session cookies from getCookies, stored as "name=value,name=value". loadCaptcha turns the
     * string back into a map with other.splitToMap, and both submit tasks pass it to
     * serviceJsoup.recoverSubmit.
     */
    private String firstCookie;
    /**
     * Value of the recovery form's hidden requestId input. It goes into the captcha URL and both
     * submit payloads, and stays null until getCookies parses the page.
     */
    private String requestId;
    /**
     * The "Login" preferences: the username field is prefilled from them, and a successful
     * recovery blanks the stored password there.
     */
    private SharedPreferences spLogin;
    /**
     * Assigned in onResume only when the device is online; onOptionsItemSelected uses it for the
     * reward item.
     */
    private serviceReward rewardManager;

    private EditText loginUsername;
    private EditText loginCaptcha;

    /**
     * The input block. It is hidden, together with the two site links, when the flow ends on the
     * stepFinale message.
     */
    private LinearLayout step;
    private Button continueButton;
    private ProgressBar progressCaptcha;
    private ImageView imageCaptcha;

    /**
     * Single error line. Each failing validation overwrites it, so only the message from the last
     * failing check is shown.
     */
    private TextView changeError;
    private EditText rispostaDomanda;
    private TextView domandaSegreta;
    /**
     * Holds the secret question and answer fields; submitFirst shows it once the reply reaches
     * step two.
     */
    private LinearLayout layoutDomanda;
    private TextView stepTitle;
    private TextView assistenzaSito;
    private TextView recSito;
    private LinearLayout stepFinale;
    private TextView finalMessage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_pwdrecover);

        // Requests the banner ad before the rest of the screen is wired.
        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle("Recupero password");
        // The navigation arrow opens the main screen through link.openMain rather than only
        // finishing this activity.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        serviceLoad = new serviceLoad(mContext);
        spLogin = mContext.getSharedPreferences("Login",
                Context.MODE_PRIVATE);
        // Prefills the fiscal code field with the stored username; with nothing stored the default
        // "" leaves the field blank.
        String username = spLogin.getString("u_username", "");


        layoutDomanda = findViewById(R.id.layoutDomanda);
        domandaSegreta = findViewById(R.id.domandaSegreta);
        rispostaDomanda = findViewById(R.id.rispostaDomanda);
        stepTitle = findViewById(R.id.stepTitle);
        changeError = findViewById(R.id.changeError);
        stepFinale = findViewById(R.id.stepFinale);
        finalMessage = findViewById(R.id.finalMessage);
        step = findViewById(R.id.step);
        loginUsername = findViewById(R.id.codiceFiscale);
        loginUsername.setText(username);
        loginCaptcha = findViewById(R.id.captcha);
        progressCaptcha = findViewById(R.id.progressCaptcha);
        imageCaptcha = findViewById(R.id.imageCaptcha);
        continueButton = findViewById(R.id.continueButton);

        TextView newCaptcha = findViewById(R.id.newCaptcha);
        // Captcha refresh: clears the old entry and shows the keyboard. It disables continue until
        // loadCaptcha's onPostExecute re-enables it, and shows the spinner in place of the image.
        newCaptcha.setOnClickListener(view -> {
            loginCaptcha.setText("");
            loginCaptcha.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(loginCaptcha, InputMethodManager.SHOW_IMPLICIT);
            }
            changeError.setText("");
            continueButton.setEnabled(false);
            progressCaptcha.setVisibility(View.VISIBLE);
            imageCaptcha.setVisibility(View.GONE);
            // The single empty string is ignored by loadCaptcha.doInBackground; it only fills
            // execute's argument.
            new loadCaptcha(imageCaptcha).execute(new String[]{""});
        });

        // Step-one handler; submitFirst replaces it when step two is reached. The captcha is
        // checked before the username, so if both fail the username message is left showing. For
        // example, a 15-character code with a 2-character captcha shows username_invalid. The
        // request is sent only when both checks pass.
        continueButton.setOnClickListener(view -> {
            changeError.setText("");
            if (!isValidCaptcha(loginCaptcha.getText().toString()))
                changeError.setText(R.string.captcha_invalid);
            if (!isValidFiscal(loginUsername.getText().toString().toUpperCase()))
                changeError.setText(R.string.username_invalid);
            if (isValidFiscal(loginUsername.getText().toString()) && isValidCaptcha(loginCaptcha.getText().toString()))
                new submitFirst().execute(new String[]{loginUsername.getText().toString(),
                        loginCaptcha.getText().toString()});
        });

        Button closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> link.openMain(mContext, false));

        assistenzaSito = findViewById(R.id.assistenzaSito);
        assistenzaSito.setOnClickListener(view -> link.openMEFAssistenza(mActivity, mContext));

        recSito = findViewById(R.id.recSito);
        recSito.setOnClickListener(view -> link.openWebLink(mActivity, mContext, getString(R.string.mef_pswrecover), false));

        // Starts the flow. Its success fills firstCookie and requestId and triggers the first
        // captcha download, which the submit tasks depend on.
        new getCookies().execute(new String[]{""});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the shared help menu but hides the recovery entry, because the user is already on
        // this screen.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        menu.findItem(R.id.help).setVisible(true);
        menu.findItem(R.id.mef_psw_recover).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including unknown ids, falls through to return true, so the selection is
        // always reported as handled.
        int id = item.getItemId();

        if (id == R.id.reward){
            // Shows the reward prepared in onResume, then rebuilds the menu so its items are
            // re-created.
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
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (id == R.id.action_applications){
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        return true;
    }

    /**
     * Checks length only: null fails, and any 16-character string passes whatever its characters
     * or case.
     */
    private boolean isValidFiscal(String cf) {
        return cf != null && cf.length() == 16;
    }

    /**
     * Null fails, and three or more characters pass: "ab" is rejected, "abc" accepted.
     */
    private boolean isValidCaptcha(String captcha) {
        return captcha != null && captcha.length() >= 3;
    }

    /**
     * Same minimum as the captcha: a secret answer needs at least three characters.
     */
    private boolean isValidRisposta(String risposta) {
        return risposta != null && risposta.length() >= 3;
    }

    @Override
    public void onDestroy() {super.onDestroy();}

    @Override
    public void onResume() {
        super.onResume();
        // When offline, an error page is opened and no ads are prepared. Otherwise the
        // interstitial and reward ads are created only if their getters return null, though a new
        // serviceReward instance is built on every resume.
        if (!main.checkConnettivity(mContext))
            main.callErrorPage(mContext, mActivity,
                    getString(R.string.offline_title),
                    String.format(getString(R.string.offline_msg), "MideTec+"),
                    "connessione");
        else{
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            if (interstitial.getAd() == null)
                interstitial.createAd();
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null)
                rewardManager.createReward();
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the main screen is opened explicitly.
        super.onBackPressed();
        link.openMain(mContext, false);
    }

    /**
     * Fetches the recovery page to start a session. It returns the cookie string on success, or
     * one of the fixed keywords handled in onPostExecute.
     */
    private class getCookies extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the blocking overlay and disables continue while the page loads.
            serviceLoad.showLoading(getString(R.string.waiting), false);
            continueButton.setText(getString(R.string.waiting));
            continueButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String[] param) {
            // Applies a permissive StrictMode policy to the thread running the request, so network
            // and disk calls there are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            String cookies;
            Document doc;
            try {
                // maxBodySize(0) lifts Jsoup's body size limit, and redirects are not followed. A
                // response counts as usable only if its URL equals the recovery page URL and it
                // has a cookie map.
                Connection.Response response = Jsoup.connect(getString(R.string.mef_pswrecover))
                        .timeout(CONNECTION_TIMEOUT)
                        .maxBodySize(0)
                        .ignoreContentType(true)
                        .userAgent(getString(R.string.user_agent_midetec))
                        .header("Accept", "*/*")
                        .header("Accept-Encoding", "gzip, deflate")
                        .header("Accept-Language", mContext.getString(R.string.accept_language))
                        .followRedirects(false)
                        .execute();
                if (response != null) {
                    if (response.statusCode() == 404)
                        return "notFound";
                    else if (response.cookies() != null && response.url().toString().equals(getString(R.string.mef_pswrecover))) {
                            doc = Jsoup.parseBodyFragment(response.body());
                            // Reads the value of the first input named requestId. If the page has
                            // none, first() returns null, and the resulting exception is caught
                            // below as "Exception".
                            requestId = doc.select("input[name=requestId]").first().attr("value");
                            // Flattens the cookie map's toString: {a=1, b=2} loses its braces, and
                            // ", " becomes ",", giving "a=1,b=2".
                            cookies = response.cookies().toString().replace("{", "").replace("}", "").replace(", ", ",");
                    } else
                        return "notCookies";
                } else
                    return "noResponse";
            } catch (SocketTimeoutException e) {
                return "SocketTimeoutException";
            } catch (IOException e) {
                return "IOException";
            } catch (Exception e) {
                return "Exception";
            }
            return cookies;
        }

        @Override
        protected void onPostExecute(String s) {
            // Every error keyword shows the same not-found dialog. Any other string is taken as
            // the cookie string and starts the captcha download. Continue is re-enabled in both
            // cases.
            switch (s) {
                case "noResponse":
                case "notFound":
                case "notCookies":
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
                    break;
                default:
                    firstCookie = s;
                    new loadCaptcha(imageCaptcha).execute(new String[]{""});
                    break;
            }
            continueButton.setText("CONTINUA");
            continueButton.setEnabled(true);
            if(serviceLoad.isShowing())
                serviceLoad.hideLoading();
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if(serviceLoad.isShowing())
                serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
        }
    }

    /**
     * Downloads the captcha for the current requestId and session into the cache directory, and
     * returns the file path or an error keyword.
     */
    private class loadCaptcha extends AsyncTask<String[], String, String> {

        /**
         * Every call site passes the activity's imageCaptcha, which this field shadows inside the
         * task.
         */
        ImageView imageCaptcha;

        loadCaptcha(ImageView imageCaptcha){
            this.imageCaptcha = imageCaptcha;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the previous entry and disables continue, so an answer typed for an older
            // image is not submitted while the new one loads.
            loginCaptcha.setText("");
            continueButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String[] param) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            String captchaPath = "";
            try {
                // The URL is mef_captcha_recover formatted with requestId. The request carries the
                // session cookies and the recovery page as referrer, and ignoreContentType lets
                // Jsoup return the image bytes.
                Connection.Response responseCaptcha = Jsoup.connect(String.format(getString(R.string.mef_captcha_recover),requestId))
                        .timeout(CONNECTION_TIMEOUT)
                        .maxBodySize(0)
                        .userAgent(getString(R.string.user_agent_midetec))
                        .referrer(getString(R.string.mef_pswrecover))
                        .cookies(other.splitToMap(firstCookie))
                        .ignoreContentType(true)
                        .header("Accept", "*/*")
                        .header("Accept-Encoding", "gzip, deflate")
                        .header("Accept-Language", mContext.getString(R.string.accept_language))
                        .followRedirects(false)
                        .execute();
                if (responseCaptcha != null) {
                    if (responseCaptcha.statusCode() == 404)
                        return "notFound";
                    else {
                        // Each download overwrites the same captcha.jpg in the cache directory, so
                        // only the latest image is kept.
                        File captchaFile = new File(mContext.getCacheDir()+File.separator+"captcha.jpg");
                        FileOutputStream captchaFos = new FileOutputStream(captchaFile);
                        captchaFos.write(responseCaptcha.bodyAsBytes());
                        captchaFos.close();
                        captchaPath = captchaFile.toString();
                    }
                } else
                    return "noResponse";
            } catch (SocketTimeoutException e) {
                return "SocketTimeoutException";
            } catch (IOException e) {
                return "IOException";
            } catch (Exception e) {
                return "Exception";
            }
            return captchaPath;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressCaptcha.setVisibility(View.GONE);
            // Success is detected by the returned path containing "captcha", the file name. For
            // example, ".../cache/captcha.jpg" passes, while keywords such as "notFound" or
            // "IOException" do not.
            if (s.contains("captcha")) {
                RoundedBitmapDrawable img = RoundedBitmapDrawableFactory.create(getResources(), s);
                // Rounds the image corners with a 30-pixel radius.
                img.setCornerRadius(30f);
                imageCaptcha.setImageDrawable(img);
                imageCaptcha.setVisibility(View.VISIBLE);
            } else {
                // On failure the spinner stays visible where the image would be, and an error
                // dialog explains the load failed.
                progressCaptcha.setVisibility(View.VISIBLE);
                imageCaptcha.setVisibility(View.GONE);
                serviceDialog.showDialog(mContext, getString(R.string.captcha_load_error), getString(R.string.captcha_load_error_msg), 0, 0);
            }
            // Continue is re-enabled whether or not the image loaded.
            continueButton.setEnabled(true);
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // Same failure display as the keyword path in onPostExecute: spinner shown, image
            // hidden, load-error dialog.
            progressCaptcha.setVisibility(View.VISIBLE);
            imageCaptcha.setVisibility(View.GONE);
            serviceDialog.showDialog(mContext, getString(R.string.captcha_load_error), getString(R.string.captcha_load_error_msg), 0, 0);
        }
    }

    /**
     * Posts the step-one form through serviceJsoup.recoverSubmit with the session cookies, then
     * matches the reply text to choose the next screen state.
     */
    private class submitFirst extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(getString(R.string.waiting), false);
            continueButton.setText(getString(R.string.waiting));
            continueButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String[] param) {
            // param[0] is the fiscal code and param[1] the captcha, in the order the step-one
            // handler passes them.
            Map<String, String> payload = new HashMap<>();
            payload.put("username", param[0]);
            payload.put("captcha", param[1]);
            payload.put("requestId", requestId);
            return serviceJsoup.recoverSubmit(mContext, firstCookie, payload);
        }

        @Override
        protected void onPostExecute(String s) {
            switch (s) {
                case "noResponse":
                case "notFound":
                case "notCookies":
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
                    break;
                // "noDati" from recoverSubmit ends the flow. It shows the final panel with a
                // support notice, and the whole panel opens the assistance link when tapped.
                case "noDati":
                    stepTitle.setText("");
                    step.setVisibility(View.GONE);
                    recSito.setVisibility(View.GONE);
                    assistenzaSito.setVisibility(View.GONE);
                    stepFinale.setVisibility(View.VISIBLE);
                    finalMessage.setText("Attenzione, utente con dati incompleti per la funzionalità di reset password self-service.\n" +
                            "Occorre inviare una richiesta di assistenza al MEF allegando copia del documento di identità ed indicando un indirizzo email funzionante. " +
                            "Clicca qui per inviare la richiesta di assistenza al MEF. Clicca qui per inviare la richiesta.");
                    stepFinale.setOnClickListener(view -> link.openMEFAssistenza(mActivity, mContext));
                    break;
                default:
                    // Replies are matched case-insensitively against known phrases. A rejected
                    // captcha or rejected data clears the captcha entry, sets the matching error
                    // and loads a new image for another try.
                    if (s.toLowerCase().contains("il captcha inserito non")) {
                        loginCaptcha.setText("");
                        changeError.setText(R.string.captcha_error);
                        new loadCaptcha(imageCaptcha).execute(new String[]{""});
                    } else if (s.toLowerCase().contains("si prega di controllare i dati inseriti")) {
                        loginCaptcha.setText("");
                        changeError.setText(R.string.username_invalid);
                        new loadCaptcha(imageCaptcha).execute(new String[]{""});
                    } else if (s.toLowerCase().contains("step 2/3")) {
                        // Step two: the question comes from the hidden input named question. It is
                        // shown in domandaSegreta and later sent back unchanged as the question
                        // parameter.
                        Document doc = Jsoup.parseBodyFragment(s);
                        String question = doc.select("input[name=question]").first().attr("value");
                        stepTitle.setText("step 2 di 3");
                        domandaSegreta.setText(question);
                        rispostaDomanda.requestFocus();
                        layoutDomanda.setVisibility(View.VISIBLE);
                        // The username field is only hidden and keeps its text, so the step-two
                        // handler can still validate and send it.
                        loginUsername.setVisibility(View.GONE);
                        new loadCaptcha(imageCaptcha).execute(new String[]{""});
                        // Replaces the step-one listener, so from now on continue sends the
                        // four-field second submit. Checks run captcha, username, then answer, so
                        // the answer message wins when several fail.
                        continueButton.setOnClickListener(view -> {
                            changeError.setText("");
                            if (!isValidCaptcha(loginCaptcha.getText().toString())) changeError.setText(R.string.captcha_invalid);
                            if (!isValidFiscal(loginUsername.getText().toString())) changeError.setText(R.string.username_invalid);
                            if (!isValidRisposta(rispostaDomanda.getText().toString()))
                                changeError.setText("Inserire una risposta alla domanda");
                            if (isValidFiscal(loginUsername.getText().toString()) &&
                                    isValidCaptcha(loginCaptcha.getText().toString()) &&
                                    isValidRisposta(rispostaDomanda.getText().toString()))
                                new submitSecond().execute(new String[]{loginUsername.getText().toString(),
                                        domandaSegreta.getText().toString(),
                                        rispostaDomanda.getText().toString(),
                                        loginCaptcha.getText().toString()});
                        });
                    } else
                        serviceDialog.showDialog(mContext, getString(R.string.error_imprevist), "Si è verificato un errore imprevisto. Riprova", 0, 0);
                    break;
            }
            // Restores the button and hides the overlay for every outcome, including the noDati
            // final panel.
            continueButton.setText("CONTINUA");
            continueButton.setEnabled(true);
            if(serviceLoad.isShowing())
                serviceLoad.hideLoading();
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if(serviceLoad.isShowing())
                serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
        }
    }

    /**
     * Posts the step-two form with the secret question and answer, and ends the flow on the
     * confirmation reply.
     */
    private class submitSecond extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(getString(R.string.waiting), false);
            continueButton.setText(getString(R.string.waiting));
            continueButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String[] param) {
            // Same endpoint call as step one, but the payload adds question and answer next to
            // username, captcha and requestId.
            Map<String, String> payload = new HashMap<>();
            payload.put("username", param[0]);
            payload.put("question", param[1]);
            payload.put("answer", param[2]);
            payload.put("captcha", param[3]);
            payload.put("requestId", requestId);
            return serviceJsoup.recoverSubmit(mContext, firstCookie, payload);
        }

        @Override
        protected void onPostExecute(String s) {
            switch (s) {
                case "noResponse":
                case "notFound":
                case "notCookies":
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                    // The overlay is hidden here and again after the switch; the isShowing guard
                    // makes the second call do nothing.
                    if (serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
                    break;
                default:
                    if(serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    if (s.toLowerCase().contains("il captcha inserito non")) {
                        loginCaptcha.setText("");
                        changeError.setText(R.string.captcha_error);
                        new loadCaptcha(imageCaptcha).execute(new String[]{""});
                    } else if (s.toLowerCase().contains("la risposta inserita non")) {
                        loginCaptcha.setText("");
                        changeError.setText("Risposta non corretta");
                        new loadCaptcha(imageCaptcha).execute(new String[]{""});
                    } else if (s.toLowerCase().contains("stata inviata una mail al suo indirizzo")) {
                        stepTitle.setText("");
                        step.setVisibility(View.GONE);
                        recSito.setVisibility(View.GONE);
                        assistenzaSito.setVisibility(View.GONE);
                        stepFinale.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor editor = spLogin.edit();
                        editor.putString("password", "");
                        editor.apply();
                    } else
                        serviceDialog.showDialog(mContext, getString(R.string.error_imprevist), "Si è verificato un errore imprevisto. Riprova", 0, 0);
                    break;
            }
            // Continue is re-enabled and relabelled for every outcome, like in submitFirst.
            continueButton.setEnabled(true);
            continueButton.setText("CONTINUA");
            if (serviceLoad.isShowing())
                serviceLoad.hideLoading();
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing())
                serviceLoad.hideLoading();
            serviceDialog.showDialog(mContext, getString(R.string.notfound_title), getString(R.string.notfound_msg), 0, 0);
        }
    }
}
