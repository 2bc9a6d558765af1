/*
 * Shows the user's list of "Certificazioni Uniche" downloaded from the server, inside a tab bar
 * that jumps to sibling salary screens. onCreate builds the toolbar, tabs, list, pull-to-refresh
 * and retry card, then calls refreshAdapter. refreshAdapter checks connectivity and starts
 * getListaCU, which fetches a string in the background. That string is either one of a fixed set
 * of error words, mapped to an error layout or a signed-out redirect, or JSON that is parsed into
 * dataCertificazioni rows for adapterCertificazioni. onResume prepares interstitial and reward
 * ads, and the options menu shows the reward item only once a reward has loaded.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterCertificazioni;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataCertificazioni;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceReward;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class activityStipendialeCertificazioni extends AppCompatActivity {
    /**
     * Both fields point at this same activity; helpers that need an Activity get mActivity and
     * those that need a Context get mContext.
     */
    Activity mActivity = this;
    Context mContext = this;
    private RecyclerView certificazioniList;
    /**
     * Stays null until onResume runs while online, which is why onCreateOptionsMenu checks it for
     * null before asking about a loaded reward.
     */
    private serviceReward rewardManager;
    private TextView textError;
    private CardView cardView;
    /**
     * Replaced on every refreshAdapter call; the task callbacks read whichever loader the field
     * holds when they run.
     */
    private serviceLoad serviceLoad;
    private SwipeRefreshLayout swipe_refresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_certificazioni);
        serviceBanner.getBannerAd(mActivity, mContext, false);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Certificazioni Uniche");
        // The navigation icon opens the main screen through link.openMain rather than finishing
        // this activity.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        SharedPreferences preferences = getSharedPreferences("Login", MODE_PRIVATE);
        // Taken from the "Login" preferences and defaulting to true when the key is missing; it
        // decides whether the Rate, Contratti and TFR tabs are added.
        final boolean showisScuola = preferences.getBoolean("show_isScuola", true);

        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayout.Tab tabProfilo = tabLayout.newTab();
        tabProfilo.setText("Profilo");
        tabLayout.addTab(tabProfilo, 0);

        TabLayout.Tab tabCedolini = tabLayout.newTab();
        tabCedolini.setText("Cedolini");
        tabLayout.addTab(tabCedolini, 1);

        TabLayout.Tab tabCertificazioni = tabLayout.newTab();
        tabCertificazioni.setText("Certificazioni");
        // Added with the selected flag so the tab for this screen is the current one.
        tabLayout.addTab(tabCertificazioni, 2, true);

        TabLayout.Tab tabPagamenti = tabLayout.newTab();
        tabPagamenti.setText("Pagamenti");
        tabLayout.addTab(tabPagamenti, 3);

        // When the flag is false only four tabs exist, so positions 4 to 6 can never reach the
        // listener below.
        if(showisScuola) {

            TabLayout.Tab tabRate = tabLayout.newTab();
            tabRate.setText("Rate");
            tabLayout.addTab(tabRate, 4);

            TabLayout.Tab tabContratti = tabLayout.newTab();
            tabContratti.setText("Contratti");
            tabLayout.addTab(tabContratti, 5);

            TabLayout.Tab tabTFR = tabLayout.newTab();
            tabTFR.setText("TFR");
            tabLayout.addTab(tabTFR, 6);
        }

        // workaround to select item
        new Handler().postDelayed(() -> tabLayout.getTabAt(2).select(), 100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each position except 2 opens its sibling screen through
                // serviceOpen.getInterstialAd with the same flags; position 2 is this screen, so
                // it does nothing.
                switch (tab.getPosition()) {
                    case 0:
                        if(showisScuola) {
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, false);
                        }
                        else {
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, false);
                        }
                        break;
                    case 1:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, false);
                        break;
                    case 2:
                        break;
                    case 3:
                        if(showisScuola) {
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePagamenti.class, null, false, false);
                        }
                        else {
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePagamenti.class, null, false, false);
                        }
                        break;
                    case 4:
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeRate.class, null, false, false);
                        break;
                    case 5:
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeContratti.class, null, false, false);
                        break;
                    case 6:
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeTfr.class, null, false, false);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        certificazioniList = findViewById(R.id.certificazioniList);
        // Item changes are assumed not to alter the RecyclerView's own size, letting it skip
        // relayout of itself.
        certificazioniList.setHasFixedSize(true);
        textError = findViewById(R.id.txtError);

        // refresh layout
        swipe_refresh = findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh and the retry card both rerun the same load path, so every reload resets
        // the error and list views the same way.
        swipe_refresh.setOnRefreshListener(this::refreshAdapter);

        // retry button action
        cardView = findViewById(R.id.cardView);
        cardView.setOnClickListener(view -> refreshAdapter());

        // adapter
        refreshAdapter();
    }

    /**
     * Hides both the error area and the list before each attempt; the list becomes visible again
     * only when onPostExecute builds an adapter from at least one item.
     */
    private void refreshAdapter() {
        serviceLoad = new serviceLoad(mContext);

        // errors
        other.showErrorLayout(cardView, textError, "", false);
        certificazioniList.setVisibility(View.GONE);

        // checkConnecttivity
        if(!main.checkConnettivity(mContext)) {
                // Offline, no task is started and the retry card stays visible with the offline
                // message.
                other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "le Certificazioni Uniche"), true);
        }
        else {
            // The single empty-string argument is unused, because doInBackground ignores its args.
            new getListaCU().execute(new String[]{""});
        }

        // clear refresh
        swipe_refresh.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // checkConnecttivity
        if(!main.checkConnettivity(mContext)) {
            // Offline on resume sends the user to the error page, and no ads are prepared.
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");

        }
        else {
            // ads
            serviceInterstitial interstitialManager = new serviceInterstitial(mContext);
            // An interstitial is created only when getAd reports none, so an existing one is
            // reused.
            if (interstitialManager.getAd() == null) {
                interstitialManager.createAd();
            }

            // A new reward manager is built on each online resume, and it creates a reward only if
            // getReward returns null.
            rewardManager = new serviceReward(mActivity, mContext);
            if(rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem reward = menu.findItem(R.id.reward);

        // show help
        menu.findItem(R.id.help).setVisible(true);

        // show reward
        reward.setVisible(rewardManager != null && rewardManager.isloadReward());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reward) {
            rewardManager.showReward();
            // Rebuilds the menu through onCreateOptionsMenu so the reward item's visibility
            // follows the reward's new state.
            invalidateOptionsMenu();
        }
        else if (id == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        }
        else if (id == R.id.faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        }
        else if (id == R.id.policy) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        }
        else if (id == R.id.contact) {
            link.openFeedback(mActivity, mContext);
        }
        else if (id == R.id.recensione) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        }
        else if (id == R.id.share) {
            link.openShare(mContext);
        }
        else if(id == R.id.mef_faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        }
        else if(id == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        }
        else if(id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        }
        else if(id == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        // True is returned for every item, unmatched ids included, so no item falls through to the
        // superclass.
        return true;
    }

    /**
     * Loads the certificate list through the project's AsyncTask: onPreExecute shows the loader,
     * and both onBackgroundError and onPostExecute hide it when it is still showing.
     */
    private class getListaCU extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(getString(R.string.loading_certificazioni), true);
        }

        @Override
        protected String doInBackground(String[] args) {
            // get results
            return serviceJsoup.getLista(mContext, getString(R.string.midetec_cu), mContext.getString(R.string.payload_cu));
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if(serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }

            // An exception in the background leaves the list hidden and shows the retry message on
            // the card.
            other.showErrorLayout(cardView, textError, getString(R.string.error_loading_retry), true);

        }

        @Override
        protected void onPostExecute(String json) {
            // list
            List<dataCertificazioni> listCU = new ArrayList<>();

            // parse json
            switch(json) {
                // All of these words, from network failures to a missing result, lead to the same
                // retry message with the list left hidden.
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "NullPointerException":
                case "HttpStatusException":
                case "noResponse":
                case "notFound":
                    if(serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    other.showErrorLayout(cardView, textError, getString(R.string.notfound_msg_retry), true);
                    break;
                // A "slogged" answer sends the user to the main screen through
                // link.openMainSlogged instead of showing an error.
                case "slogged":
                    if(serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }

                    link.openMainSlogged(mContext, false);
                    break;
                default:
                    try {
                        // Expects {"extraParams":{"totalItems":n,"list":[...]}}; a missing key or
                        // a wrong type throws JSONException, which shows the retry message.
                        JSONObject jsonextra = new JSONObject(json);
                        JSONObject jsonListExtra = jsonextra.getJSONObject("extraParams");

                        // totalItems of 0 shows the no-certificates message; a positive totalItems
                        // with an empty list shows the generic retry message instead.
                        if (jsonListExtra.getInt("totalItems") > 0) {
                            JSONArray jsonList = jsonListExtra.getJSONArray("list");

                            if(jsonList.length() > 0) {
                                for (int j = 0; j < jsonList.length(); j++) {
                                    JSONObject section = jsonList.getJSONObject(j);
                                    // Collapses every run of two or more whitespace characters
                                    // into one space, so "UFFICIO  SCOLASTICO   X" becomes
                                    // "UFFICIO SCOLASTICO X"; the other fields are copied
                                    // unchanged.
                                    String ammTitolarePagamento = section.getString("ammTitolarePagamento").replaceAll("\\s{2,}", " ");
                                    String annoRif = section.getString("annoRif");
                                    String codAmmTitolarePagamento = section.getString("codAmmTitolarePagamento");
                                    String id = section.getString("id");
                                    String indexName = section.getString("indexName");
                                    String nomeFile = section.getString("nomeFile");
                                    String progressivo = section.getString("progressivo");

                                    dataCertificazioni currentCU = new dataCertificazioni();
                                    currentCU.ammTitolarePagamento = ammTitolarePagamento;
                                    currentCU.annoRif = annoRif;
                                    currentCU.codAmmTitolarePagamento = codAmmTitolarePagamento;
                                    currentCU.id = id;
                                    currentCU.indexName = indexName;
                                    currentCU.nomeFile = nomeFile;
                                    currentCU.progressivo = progressivo;

                                    listCU.add(currentCU);
                                }

                                // create the adapter by passing your ArrayList data
                                adapterCertificazioni adapter = new adapterCertificazioni(mActivity, mContext, listCU);
                                // A new adapter and layout manager are set on every successful
                                // load, replacing the rows from any earlier refresh.
                                certificazioniList.setAdapter(adapter);
                                certificazioniList.setLayoutManager(new LinearLayoutManager(mContext));
                                certificazioniList.setVisibility(View.VISIBLE);
                            }
                            else {
                                other.showErrorLayout(cardView, textError, getString(R.string.error_loading_retry), true);
                            }
                        }
                        else {
                            other.showErrorLayout(cardView, textError, getString(R.string.no_certificazioni_toshow), true);
                        }
                    } catch (JSONException e) {
                        other.showErrorLayout(cardView, textError, getString(R.string.error_loading_retry), true);
                    }

                    break;
            }

            // hide loading
            if(serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
        }
    }
}
