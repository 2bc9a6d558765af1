/*
 * Shows the logged-in user's TFR records for a twelve-month period chosen by its starting year,
 * inside a seven-tab salary section. onCreate builds the toolbar and tab strip, reads the user
 * code from the "Login" preferences, and works out the starting year. It then wires the year
 * field, the retry card and swipe-to-refresh to refreshAdapter. refreshAdapter hides the list and
 * card and, when online, starts AsyncFetch, which fetches text through serviceJsoup and either
 * shows an error message or parses the JSON into dataTfr rows for adapterTfr. serviceLoad is
 * recreated on each refresh and read by the task to show and hide the loading dialog, while
 * onResume and the options menu handle interstitial and reward ads and external links.
 */
package net.midetec.midetec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterTfr;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataTfr;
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

public class activityStipendialeTfr extends AppCompatActivity {

    /**
     * Both fields point at this same instance and are handed to the ad, link and helper services,
     * which take the activity and the context as separate arguments.
     */
    Activity mActivity = this;
    Context mContext = this;

    /**
     * Read from the "Login" preferences key "u_username", or empty when absent, and inserted into
     * every fetch URL.
     */
    private String      codicefiscale;
    /**
     * Replaced on each refreshAdapter call; AsyncFetch reads this field in its callbacks, so it
     * always uses the instance the latest refresh created.
     */
    private serviceLoad serviceLoad;
    /**
     * Stays null until onResume runs while online, which is why the menu checks it for null before
     * asking whether a reward is loaded.
     */
    private serviceReward rewardManager;
    private RecyclerView tfrList;
    private TextView    textError;
    private SwipeRefreshLayout swipe_refresh;
    private EditText    editYear;
    private TextView    dataAl;
    private CardView cardView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_tfr);

        // get Ads
        serviceBanner.getBannerAd(mActivity, mContext, false);

        // toolbar, navigation goes back to main
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // Installs the same toolbar as the action bar, so the title set next appears on it.
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("TFR");
        // The toolbar's navigation icon opens the main screen instead of finishing this activity.
        myToolbar.setNavigationOnClickListener(v -> {
            link.openMain(mContext, false);
        });

        //  get loggin info from Preference
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        codicefiscale           = prefs.getString("u_username", "");

        // tabs of the stipendiale sections
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        // Tab positions 0 to 6 must match the cases of the selection switch below; adding or
        // reordering tabs means updating both.
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText("Profilo");
        tabLayout.addTab(tab1, 0);

        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText("Cedolini");
        tabLayout.addTab(tab2, 1);

        TabLayout.Tab tab3 = tabLayout.newTab();
        tab3.setText("Certificazioni");
        tabLayout.addTab(tab3, 2);

        TabLayout.Tab tab4 = tabLayout.newTab();
        tab4.setText("Pagamenti");
        tabLayout.addTab(tab4, 3);

        TabLayout.Tab tab5 = tabLayout.newTab();
        tab5.setText("Rate");
        tabLayout.addTab(tab5, 4);

        TabLayout.Tab tab6 = tabLayout.newTab();
        tab6.setText("Contratti");
        tabLayout.addTab(tab6, 5);

        TabLayout.Tab tab7 = tabLayout.newTab();
        tab7.setText("TFR");
        // The TFR tab stands for this screen and is added already selected, so its position, 6,
        // falls to the default case and opens nothing.
        tabLayout.addTab(tab7, 6, true);

        // Handler() binds to the main looper here; after 100 ms the TFR tab is selected again, by
        // which time the listener is attached but position 6 still does nothing.
        new Handler().postDelayed(() -> tabLayout.getTabAt(6).select(), 100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Choosing any other tab opens that sibling activity through serviceOpen, which
                // shows an interstitial ad first; reselecting a tab is ignored.
                switch (tab.getPosition()) {
                    case 0:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, false);
                        break;
                    case 1:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, false);
                        break;
                    case 2:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCertificazioni.class, null, false, false);
                        break;
                    case 3:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePagamenti.class, null, false, false);
                        break;
                    case 4:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeRate.class, null, false, false);
                        break;
                    case 5:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeContratti.class, null, false, false);
                        break;
                    default:
                        // nothing to do
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // inizializza la recycler views
        tfrList         = findViewById(R.id.tfrList);
        textError       = findViewById(R.id.txtError);

        // The calendar year comes from the device clock and locale; the full date string is used
        // only for the September comparison.
        int currentYear = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date()));
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // the period starts on 1 September
        if (other.CheckDates(currentDate, currentYear + "-09-01")) {
            currentYear--;
        }

        // setta la data al
        dataAl = findViewById(R.id.dataAl);
        // The end label is always 31 August of the year after the start; a start year of Y shows
        // 31/08/Y+1.
        dataAl.setText(String.format("31/08/%d", currentYear + 1));

        // initialize year field
        editYear = findViewById(R.id.editYear);
        // The text is set before the watcher is attached, so this does not trigger a fetch; the
        // explicit refreshAdapter call at the end of onCreate loads the first list.
        editYear.setText(String.valueOf(currentYear));

        // Add a TextWatcher to the EditText
        editYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This method is called when the text has been changed
                // You can listen for the number pressed on the keyboard in this method

                if (s.toString().length() == 4) {
                    int endYear = Integer.parseInt(s.toString()) + 1;

                    dataAl.setText(String.format("31/08/%d", endYear));
                    refreshAdapter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // setta l'onClick della cardView per il riavvio
        cardView = findViewById(R.id.cardView);
        // Tapping the error card retries with whatever the year field holds at that moment.
        cardView.setOnClickListener(view -> refreshAdapter(editYear.getText().toString()));

        // swipe progress bar
        swipe_refresh = findViewById(R.id.swipe_refresh_layout);
        // A swipe refreshes only with a four-character year; otherwise the spinner is stopped at
        // once, because nothing else would clear it.
        swipe_refresh.setOnRefreshListener(() -> {
            if (editYear.getText().toString().length() == 4) {
                refreshAdapter(editYear.getText().toString());
            } else {
                swipe_refresh.setRefreshing(false);
            }
        });

        // refresh
        refreshAdapter(String.valueOf(currentYear));
    }

    private void refreshAdapter(String thisyear)
    {
        // A new loading helper for each refresh, so the dialog shown by this fetch's task is the
        // one it later hides.
        serviceLoad = new serviceLoad(mContext);

        // inizializza gli errori
        cardView.setVisibility(View.GONE);
        tfrList.setVisibility(View.GONE);

        // check connection
        if (main.checkConnettivity(mContext)) {
            new AsyncFetch().execute(new String[]{thisyear});

        } else {
            // Offline, no task starts and the card shows the offline message with "i TFR" filled
            // in.
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "i TFR"), true);
        }

        // nasconde la barra di progress
        swipe_refresh.setRefreshing(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offline on resume opens the error page; online, it makes sure an interstitial and a
        // reward ad are prepared, creating them only when none exists yet.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            // load interstitial add
            serviceInterstitial interstitialManager = new serviceInterstitial(mContext);
            if (interstitialManager.getAd() == null) {
                interstitialManager.createAd();
            }
            // load reward Ad
            rewardManager   = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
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

        // The reward item is shown only when a reward manager exists and reports a loaded reward;
        // every other menu item keeps the visibility set in the menu resource.
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.reward) {
            rewardManager.showReward();
            // Rebuilds the menu so onCreateOptionsMenu recomputes whether the reward item is still
            // visible after the reward is shown.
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
        // Returns true for every item, including ids not matched above, so the click is always
        // treated as handled.
        return true;
    }

    /**
     * Uses the project's own AsyncTask type, taking the start year as a one-element array and
     * producing the fetched text, with onBackgroundError for failures in the background step.
     */
    private class AsyncFetch extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // inizializza l'errore
            other.showErrorLayout(cardView, textError, "", false);

            // mostra loading dialog
            serviceLoad.showLoading(getString(R.string.loading_tfr), true);
        }

        @Override
        protected String doInBackground(String[] params) {

            String inputYear    = params[0];
            // The end year is the start plus one, so "2021" becomes "2022"; both are placed in the
            // URL template together with the user code.
            String outputYear   = String.valueOf(Integer.parseInt(inputYear) + 1);

            // prepare url
            long miliseconds    = other.getMilliseconds();
            String url          = String.format(getString(R.string.midetec_lista_tfr), inputYear, outputYear, codicefiscale, miliseconds);

            // The returned string is either content or one of the marker words that onPostExecute
            // compares against.
            return serviceJsoup.getContent(mContext, url, getString(R.string.midetec_referrer_tfr));
        }

        @Override
        protected void onPostExecute(String response) {

            List<dataTfr> listTfr = new ArrayList<>();

            switch (response)
            {
                // The "slogged" marker sends the user back to the main screen instead of showing
                // an error here.
                case "slogged":
                    // call main page again
                    link.openMainSlogged(mContext, false);
                    break;

                // Every network-style marker shares one retry message, and the card is enabled so
                // that tapping it runs refreshAdapter again.
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "noResponse":
                case "notFound":
                    tfrList.setVisibility(View.GONE);
                    cardView.setEnabled(true);
                    other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.notfound_msg_retry_tfr), true);
                    break;

                default:
                    // A {"NO":""} payload or an empty response counts as a loading error, but the
                    // card is not re-enabled in this branch.
                    if (response.contains("{\"NO\":\"\"}") || response.equals("")) {

                        // errore caricamento, non setta
                        tfrList.setVisibility(View.GONE);
                        other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.error_tfr), true);

                    } else {
                        try {
                            // inizializza il json
                            JSONObject json = new JSONObject(response);
                            // The body must be an object with a "data" array of row arrays; a
                            // missing key or another shape throws JSONException and lands in the
                            // catch below.
                            JSONArray jsonArrParent = json.getJSONArray("data");

                            // se esiste child
                            if (jsonArrParent.length() > 0) {

                                for (int i = 0; i < jsonArrParent.length(); i++) {

                                    // Columns 1 and 2 of each row are skipped; optString yields an
                                    // empty string for a missing index instead of throwing.
                                    JSONArray jsonArrChild = jsonArrParent.getJSONArray(i);
                                    String thisTfrId            = jsonArrChild.optString(0);
                                    String thisTfrCodice        = jsonArrChild.optString(3);
                                    String thisTfrDecorrenza    = jsonArrChild.optString(4);
                                    String thisTfrScadenza      = jsonArrChild.optString(5);
                                    String thisTfrModello       = jsonArrChild.optString(6);
                                    String thisTfrCausa         = jsonArrChild.optString(7);
                                    String thisTfrStato         = jsonArrChild.optString(8);
                                    String thisTfrPratica       = jsonArrChild.optString(9);
                                    String thisTfrStatoPratica  = jsonArrChild.optString(10);
                                    // extract the detail id from the html button
                                    String thisTfrDettaglio     = jsonArrChild.optString(11)
                                            .replace("<div class='SPT_dettaglioButton' href='#' onclick=\"showDettaglioTFR(", "")
                                            .replace(")\"></div>", "")
                                            .replace("'", "")
                                            .split(",")[0];

                                    // add to class
                                    dataTfr tfr      = new dataTfr();
                                    tfr.idTfr               = thisTfrId;
                                    tfr.codiceContratto     = thisTfrCodice;
                                    tfr.tfrDecorrenza       = thisTfrDecorrenza;
                                    tfr.tfrScadenza         = thisTfrScadenza;
                                    tfr.tfrModello          = thisTfrModello;
                                    tfr.tfrCausa            = thisTfrCausa;
                                    tfr.tfrStato            = thisTfrStato;
                                    tfr.tfrPratica          = thisTfrPratica;
                                    tfr.tfrStatoPratica     = thisTfrStatoPratica;
                                    tfr.tfrDettaglio        = thisTfrDettaglio;

                                    listTfr.add(tfr);
                                }

                                // Initialize a new instance of adapter
                                adapterTfr adapter = new adapterTfr(mContext, listTfr);

                                // Set the adapter to the recycler view
                                tfrList.setAdapter(adapter);

                                // Change the recycler view scroll direction
                                tfrList.setLayoutManager(new LinearLayoutManager(mContext));
                                tfrList.setVisibility(View.VISIBLE);

                            } else {
                                // nessun TFR, mostra messaggio
                                tfrList.setVisibility(View.GONE);
                                other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.no_tfr_for), true);

                            }

                        } catch (JSONException e) {

                            // A malformed body hides the list, enables the card for a retry and
                            // shows the reload error.
                            tfrList.setVisibility(View.GONE);
                            cardView.setEnabled(true);
                            other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.error_loading_retry), true);
                        }
                    }
            }

            // nasconde progress
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {

            // nasconde progress
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }

            // listen retry button
            tfrList.setVisibility(View.GONE);
            cardView.setEnabled(true);
            other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.notfound_msg_retry_tfr), true);
        }
    }
}
