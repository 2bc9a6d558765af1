package net.midetec.midetec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

/**
 * Main screen: one entry per section, each shown or hidden by the "Config" values written by
 * activityStart. It shows the message passed under "body" (app message or personal push, with
 * its "title" when given).
 */
public class activityMain extends AppCompatActivity {

    Activity mActivity = this;
    Context mContext = this;

    private serviceLoad serviceLoad;
    private serviceReward rewardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        /* banner */
        serviceBanner.getBannerAd(mActivity, mContext, false);

        /* toolbar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        /* service load */
        serviceLoad = new serviceLoad(mContext);

        /* configurazione */
        SharedPreferences spConfig = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE);
        int c_activeStipendiale = spConfig.getInt("c_activeStipendiale", 1);
        String c_stipendialeMessage = spConfig.getString("c_stipendialeMessage", "");
        int c_activeNotizie = spConfig.getInt("c_activeNotizie", 1);
        int c_activeTopic = spConfig.getInt("c_activeTopic", 1);
        int c_activeChat = spConfig.getInt("c_activeChat", 1);
        String c_evidenzaTitle = spConfig.getString("c_evidenzaTitle", "");
        String c_evidenzaLink = spConfig.getString("c_evidenzaLink", "");

        /* area stipendiale */
        Button btnStipendiale = findViewById(R.id.main_stipendiale);
        Button btnSpid = findViewById(R.id.main_spid);
        if (c_activeStipendiale == 1) {
            btnStipendiale.setOnClickListener(v -> {
                String[] args = {""};
                new getFinalURL().execute(args);
            });
            btnSpid.setOnClickListener(v -> serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeSpid.class, null, false, false));
        } else {
            // Sezione disattivata: mostro il messaggio al posto dell'accesso
            btnStipendiale.setOnClickListener(v -> serviceDialog.showDialog(mContext, "Attenzione", c_stipendialeMessage, 0, 0));
            btnSpid.setOnClickListener(v -> serviceDialog.showDialog(mContext, "Attenzione", c_stipendialeMessage, 0, 0));
        }

        /* notizie */
        Button btnNotizie = findViewById(R.id.main_notizie);
        if (c_activeNotizie == 1) {
            btnNotizie.setOnClickListener(v -> link.archivioNotizie(mActivity, mContext));
        } else {
            btnNotizie.setVisibility(View.GONE);
        }

        /* download */
        Button btnDownload = findViewById(R.id.main_download);
        btnDownload.setOnClickListener(v -> link.archivioDownload(mActivity, mContext));

        /* topics */
        Button btnTopics = findViewById(R.id.main_topics);
        if (c_activeTopic == 1) {
            btnTopics.setOnClickListener(v -> link.openTopics(mActivity, mContext, false));
        } else {
            btnTopics.setVisibility(View.GONE);
        }

        /* chat */
        Button btnChat = findViewById(R.id.main_chat);
        if (c_activeChat == 1) {
            btnChat.setOnClickListener(v -> serviceOpen.getInterstialAd(mActivity, mContext, activityChatChats.class, null, false, false));
        } else {
            btnChat.setVisibility(View.GONE);
        }

        /* opzioni */
        Button btnOpzioni = findViewById(R.id.main_opzioni);
        btnOpzioni.setOnClickListener(v -> link.openOptions(mActivity, mContext));

        /* in evidenza */
        Button btnEvidenza = findViewById(R.id.main_evidenza);
        if (c_evidenzaTitle.equals("") || c_evidenzaLink.equals("")) {
            btnEvidenza.setVisibility(View.GONE);
        } else {
            btnEvidenza.setText(c_evidenzaTitle);
            btnEvidenza.setOnClickListener(v -> link.openWebLink(mActivity, mContext, c_evidenzaLink, false));
        }

        /* messaggio (app o notifica personale) */
        Intent intent = getIntent();
        String body = intent.getStringExtra("body");
        if (body != null && !body.equals("")) {
            String title = intent.getStringExtra("title");
            serviceDialog.showDialog(mContext, title != null ? title : "Messaggio", body, 0, 0);
        }

        /* esecuzione in background */
        if (main.isAppRestricted(mActivity)) {
            serviceDialog.showDialogRestricted(mContext);
        }
    }

    /* OnCreateOptionsMenu **************************************************************************** */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    /* OnOptionsItemSelected ************************************************************************** */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reward) {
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
        } else if (id == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        return true;
    }

    /* ON RESUME **************************************************************************************** */
    @Override
    public void onResume() {
        super.onResume();
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, mActivity, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial interstitialAd = new serviceInterstitial(mContext);
            if (interstitialAd.getAd() == null) {
                interstitialAd.createAd();
            }
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    /* azioni tasto indietro */
    @Override
    public void onBackPressed() {
        main.closeApplications(mContext, mActivity);
    }

    /* get final URL e apertura login ******************************************************************* */
    @SuppressLint("StaticFieldLeak")
    private class getFinalURL extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(getString(R.string.waiting), false);
        }

        @Override
        protected String doInBackground(String[] param) {
            return serviceJsoup.getFinalURL(mContext, getString(R.string.midetec_spa), "login");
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
                    Uri url = Uri.parse(ResponseQuery);
                    String requestid = url.getQueryParameter("request_id");
                    String bmctx = url.getQueryParameter("bmctx");
                    if (bmctx != null && requestid != null) {
                        Map<String, String> params = new HashMap<>();
                        params.put("requestid", requestid);
                        params.put("effectiveurl", other.toBase64(ResponseQuery));
                        params.put("captcha_bypass", url.getQueryParameter("captcha-bypass"));
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeLogin.class, params, false, false);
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
