package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceReward;
import net.midetec.midetec.service.serviceStore;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class activityStipendialePwdChange extends AppCompatActivity {

    Context mContext = this;
    Activity mActivity = this;

    private String CSRFtoken;
    private String cookies_last;

    private String codicefiscale;
    private String password;

    private LinearLayout step;
    private LinearLayout stepFinale;

    private TextView changeError;
    private Button saveButton;
    private serviceLoad serviceLoad;

    private EditText newPassword;
    private String newPassword_text;
    private EditText newPasswordAgain;
    private String newPasswordAgain_text;

    private boolean passruleshow;
    // true once an invalid-token reply has been resubmitted for the current press of SALVA
    private boolean csrfRetried;
    private SharedPreferences spLogin;

    private serviceReward rewardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_pwdchange);

        // carica annuncio banner
        serviceBanner.getBannerAd(mActivity, mContext,false);

        // setta la toolbar e il titolo della pagina
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Cambio password");
        toolbar.setNavigationOnClickListener(view -> {
            link.openMain(mContext,false);
        });

        // inizializza la gestione del loading
        serviceLoad = new serviceLoad(mContext);

        // recupera i componenti della pagina
        changeError = mActivity.findViewById(R.id.changeError);
        saveButton = mActivity.findViewById(R.id.saveButton);
        newPassword = mActivity.findViewById(R.id.newPassword);
        newPasswordAgain = mActivity.findViewById(R.id.newPasswordAgain);
        step = mActivity.findViewById(R.id.step);
        stepFinale = mActivity.findViewById(R.id.stepFinale);

        // recupera il parametro CSRFtoken passato all'activity
        CSRFtoken = getIntent().getStringExtra("CSRFtoken");

        // recupera il codice fiscale e la password dell'utente, passata dalla login
        spLogin = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Missing values default to an empty string.
        codicefiscale = spLogin.getString("u_username", "");
        password = getIntent().getStringExtra("password");

        // recupera il cookie di login
        SharedPreferences mSharedPreferencesCookies = getSharedPreferences("mycookies", Context.MODE_PRIVATE);
        cookies_last = mSharedPreferencesCookies.getString("cookies_last",null);
        // Strips the OAMRequestContext cookie from the stored header before it is sent. Nothing
        // changes when that cookie is absent.
        if(cookies_last != null && cookies_last.contains("OAMRequestContext_accessnoipa.mef.gov.it_443")) {
            // Cuts from the start of the cookie name through the first "=," after it inclusive
            // (to the end when it is the last cookie). For example,
            // "A=1; OAMRequestContext_accessnoipa.mef.gov.it_443=,B=2" becomes "A=1; B=2".
            int start = cookies_last.indexOf("OAMRequestContext_accessnoipa.mef.gov.it_443");
            int end = cookies_last.indexOf("=,", start) + 2;
            String replace = cookies_last.substring(start, end < 2 ? cookies_last.length() : end);
            cookies_last = cookies_last.replace(replace,"");
        }

        // aggiunge il listener al pulsante che invia al server le password, se valide
        saveButton.setOnClickListener(view -> {
            changeError.setText("");
            String result = isValidPass(newPassword.getText().toString(), newPasswordAgain.getText().toString());
            if(result.equals("ok")) {
                // Copied into fields because doInBackground builds its request from fields.
                // onPostExecute also reads newPassword_text when saving.
                newPassword_text = newPassword.getText().toString();
                newPasswordAgain_text = newPasswordAgain.getText().toString();
                // The task takes nothing from its arguments, since all request values come from
                // fields.
                csrfRetried = false;
                new submitPassword().execute(new String[]{""});
            } else {
                changeError.setText(result);
            }
        });

        // aggiunge il listener al pulsante per chiudere la pagina
        Button closeButton = mActivity.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(view -> link.openMain(mContext,false));

        passruleshow = false;
        TextView rule = mActivity.findViewById(R.id.rule);
        TextView pswRule = mActivity.findViewById(R.id.pswRule);
        // Each tap toggles the visibility of the password rules.
        pswRule.setOnClickListener(view -> {
            if(passruleshow) {
                rule.setVisibility(View.GONE);
                passruleshow = false;
            }else {
                rule.setVisibility(View.VISIBLE);
                passruleshow = true;
            }
        });

    }

    /**
     * Returns "ok" or a message to show. Length is checked first, so a short pair that also
     * differs reports only the length rule.
     */
    private String isValidPass(String newPassword, String newPasswordAgain) {
        String result = "ok";
        if(newPassword.length() < 8 || newPasswordAgain.length() < 8) {
            result = "La password deve contenere almeno 8 caratteri";
        } else if(!newPassword.equals(newPasswordAgain)) {
            result = "Le password non corrispondono";
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem reward = menu.findItem(R.id.reward);
        // rewardManager is created in onResume, which may run after the menu is first built. The
        // item stays hidden until it exists and has loaded.
        reward.setVisible(rewardManager != null && rewardManager.isloadReward());
        MenuItem mnuHelp = menu.findItem(R.id.help);
        mnuHelp.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reward) {
            // Reachable only when the item is visible, so rewardManager is set. Redrawing the menu
            // afterwards re-evaluates the item's visibility.
            rewardManager.showReward();
            invalidateOptionsMenu();
        } else if (id == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home),false);
        } else if (id == R.id.faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq),false);
        } else if (id == R.id.policy) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy),false);
        } else if (id == R.id.contact) {
            link.openFeedback(mActivity, mContext);
        } else if (id == R.id.recensione) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_review),false);
        } else if (id == R.id.share) {
            link.openShare(mContext);
        } else if (id == R.id.mef_faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help),false);
        } else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help),false);
        } else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (id == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications),false);
        }
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        // When offline, the error page is shown and no ads or reward are prepared. Otherwise a new
        // serviceReward replaces the previous one on every resume.
        if(!main.checkConnettivity(mContext)){
            main.callErrorPage(mContext, mActivity, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"),"connessione");
        } else {
            serviceInterstitial si = new serviceInterstitial(mContext);
            if(si.getAd() == null) {
                si.createAd();
            }
            rewardManager = new serviceReward(mActivity, mContext);
            if(rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the main page instead of the previous screen.
        link.openMain(mContext, false);
    }

    private class submitPassword extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(getString(R.string.waiting),false);
            saveButton.setText(getString(R.string.waiting));
            // Disabling the button stops a second submit while a request is in flight.
            saveButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String[] params) {
            // invia al server la richiesta di cambio password
            Map<String, String> parameters = new HashMap<>();
            parameters.put("csrfToken", CSRFtoken);
            parameters.put("backUrl", "https://midetec.mef.gov.it/spa");
            parameters.put("request_id", "");
            // The current password is the one typed at login, not typed here.
            parameters.put("oldPassword", password);
            parameters.put("newPassword", newPassword_text);
            parameters.put("confirmNewPassword", newPasswordAgain_text);
            String urlpwd = getString(R.string.mef_pswchange);
            return serviceJsoup.changeSubmit(mContext, urlpwd, cookies_last, parameters);
        }

        @Override
        protected void onPostExecute(String result) {
            // These are the failure codes from changeSubmit. Each one shows the same not-found
            // dialog and gives the save button back.
            switch(result){
                case "notFound":
                case "noResponse":
                case "notCookies":
                case "Exception":
                case "IOException":
                case "SocketTimeoutException":
                    if(serviceLoad.isShowing()){serviceLoad.hideLoading();}
                    serviceDialog.showDialog(mContext,getString(R.string.notfound_title), getString(R.string.notfound_msg),0,0);
                    saveButton.setEnabled(true);
                    saveButton.setText("SALVA");
                    break;
                default:
                    if(serviceLoad.isShowing()){
                        serviceLoad.hideLoading();
                    }
                    // Success is recognised only by this phrase in the page, in any case. The
                    // saved login password (kept only when remembered) and the stored credential
                    // both switch to the new one, so later logins use it.
                    if(result.toLowerCase().contains("completato con successo")) {
                        step.setVisibility(View.GONE);
                        stepFinale.setVisibility(View.VISIBLE);

                        SharedPreferences.Editor editor = spLogin.edit();
                        editor.putString("password", spLogin.getBoolean("rememberpsw", false) ? newPassword_text : "");
                        editor.apply();
                        serviceStore.storePassword(mContext, codicefiscale, newPassword_text);

                    } else if(result.toLowerCase().contains("token csrf non valido") && !csrfRetried) {
                        // aggiorna il token CSRF e ripete l'invio
                        Document page = Jsoup.parseBodyFragment(result);
                        Elements csrfInput = page.select("input[name=csrfToken]");
                        // Takes the fresh token from the hidden csrfToken input of the returned
                        // page. The same fields are submitted again, once per press: a second
                        // invalid-token reply shows its error below.
                        CSRFtoken = csrfInput.first().attr("value");
                        csrfRetried = true;
                        new submitPassword().execute();
                    } else {
                        //estraggo eventuale errore
                        Document response = Jsoup.parseBodyFragment(result);
                        // Shows the text of the first p.text-danger element, or the generic error
                        // when the page has none.
                        Elements error = response.select("p.text-danger");
                        changeError.setText(error.isEmpty() ? getString(R.string.error_imprevist_msg) : error.first().text());
                        // As the failures above, this branch restores the button. On success it
                        // stays disabled because the form step is hidden.
                        saveButton.setEnabled(true);
                        saveButton.setText("SALVA");
                    }
            }
        }

        @Override
        protected void onBackgroundError(Exception e){
            if(serviceLoad.isShowing()){serviceLoad.hideLoading();}
            serviceDialog.showDialog(mContext,getString(R.string.notfound_title), getString(R.string.notfound_msg),0,0);
            saveButton.setEnabled(true);
            saveButton.setText("SALVA");
        }
    }
}
