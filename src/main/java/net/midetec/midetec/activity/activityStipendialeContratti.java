/*
 * Shows the logged-in user's salary contracts for a school year that runs from September 1 to
 * August 31, fetched from a remote list and displayed in a RecyclerView. onCreate builds the tab
 * strip, picks the starting year and wires the year field, the error card and swipe-to-refresh,
 * all of which go through refreshAdapter. refreshAdapter makes a new serviceLoad and then either
 * shows an offline message or starts AsyncFetch, which downloads in the background and then fills
 * the list or the error card. The tax code read from preferences and the serviceLoad field are
 * shared between the activity and the task.
 */
package net.midetec.midetec.activity;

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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterContratti;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataContratti;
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

public class activityStipendialeContratti extends AppCompatActivity {

    /**
     * Both references point at this activity and are passed to the helper services and adapters
     * wherever an Activity or a Context is needed.
     */
    Activity mActivity= this;
    Context mContext= this;
    /**
     * Replaced by each refreshAdapter call, so the AsyncFetch started by that call shows and hides
     * the loader created with it.
     */
    private serviceLoad serviceLoad;
    /**
     * Only set in onResume; the options menu checks it for null because the menu may be built
     * before any reward manager exists.
     */
    private serviceReward rewardManager;
    /**
     * Filled from the "u_username" login preference, defaulting to an empty string, and sent as a
     * parameter of the contracts request URL.
     */
    private String codicefiscale;
    private RecyclerView contrattiList;
    private CardView cardView;
    private SwipeRefreshLayout swipe_refresh;
    private EditText editYear;
    private TextView textError, dataAl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_contratti);
        serviceBanner.getBannerAd(mActivity, mContext, false);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Contratti");
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        // Retrive Preference
        SharedPreferences sharedPreferences= getSharedPreferences("Login", MODE_PRIVATE);
        // Read before the first refreshAdapter call at the end of onCreate, so the first request
        // already carries the stored value.
        codicefiscale = sharedPreferences.getString("u_username","");

        // The seven tabs share one fixed order, and onTabSelected switches on those positions;
        // adding or moving a tab means updating both places.
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText("Profilo");
        tabLayout.addTab(tab, 0);
        tab = tabLayout.newTab();
        tab.setText("Cedolini");
        tabLayout.addTab(tab, 1);
        tab = tabLayout.newTab();
        tab.setText("Certificazioni");
        tabLayout.addTab(tab, 2);
        tab = tabLayout.newTab();
        tab.setText("Pagamenti");
        tabLayout.addTab(tab, 3);
        tab = tabLayout.newTab();
        tab.setText("Rate");
        tabLayout.addTab(tab, 4);
        tab = tabLayout.newTab();
        tab.setText("Contratti");
        // The Contratti tab at position 5 is added already selected, because it is this screen.
        tabLayout.addTab(tab, 5, true);
        tab = tabLayout.newTab();
        tab.setText("TFR");
        tabLayout.addTab(tab, 6);

        // Selects position 5 again after 100 ms, when the listener below is attached; position 5
        // has no case in the switch, so this never opens another screen.
        new Handler().postDelayed(() -> tabLayout.getTabAt(5).select(),100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Each case except 5 opens the matching salary screen through serviceOpen with no
                // extras.
                switch (position) {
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
                    case 6:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeTfr.class, null, false, false);
                        break;
                }
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        contrattiList = findViewById(R.id.contrattiList);
        textError = findViewById(R.id.txtError);
        // The current year comes from the device clock, formatted with the default locale.
        int thisyear = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date()));
        String thisdate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String limitdate = thisyear+"-09-01";

        // When other.CheckDates returns true for today against September 1 of this year, the
        // school year in use is taken to have started the year before, so one year is subtracted.
        if(other.CheckDates(thisdate, limitdate)) {
            thisyear = thisyear-1;
        }
        editYear = findViewById(R.id.editYear);
        editYear.setText(String.valueOf(thisyear));

        dataAl = findViewById(R.id.dataAl);
        // The end of the period is always August 31 of the following year: a starting year N shows
        // 31/08/N+1.
        dataAl.setText(String.format("31/08/%d", thisyear+1));

        editYear.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a full four-character entry updates the end label and reloads; partial
                // input while typing is ignored.
                if (s.toString().length() == 4) {
                    int year = Integer.parseInt(s.toString());
                    year = year + 1;
                    dataAl.setText(String.format("31/08/%d", year));
                    refreshAdapter(s.toString());
                }
            }
            @Override public void afterTextChanged(Editable e) {}
        });

        cardView = findViewById(R.id.cardView);
        // The card also holds the error messages, so tapping it retries the fetch with whatever
        // year is in the field.
        cardView.setOnClickListener((v) -> refreshAdapter(editYear.getText().toString()));

        swipe_refresh = findViewById(R.id.swipe_refresh_layout);
        swipe_refresh.setOnRefreshListener(() -> {
            // A pull with an incomplete year does not fetch and only stops the refresh indicator.
            if(editYear.getText().toString().length()==4) {
                refreshAdapter(editYear.getText().toString());
            } else {
                swipe_refresh.setRefreshing(false);
            }
        });

        refreshAdapter(String.valueOf(thisyear));
    }

    /**
     * Hides the card and the list first, so a previous error or result never stays visible while
     * the new one loads.
     */
    private void refreshAdapter(String thisyear) {
        serviceLoad = new serviceLoad(mContext);
        cardView.setVisibility(View.GONE);
        contrattiList.setVisibility(View.GONE);

        // Offline, the card comes back with an offline message and no request is made.
        if (!main.checkConnettivity(mContext)) {
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "i Contratti"), true);
        } else {
            new AsyncFetch().execute(new String[]{thisyear});
        }
        // The swipe indicator is stopped right away in both branches; progress while fetching is
        // shown by serviceLoad instead.
        swipe_refresh.setRefreshing(false);
    }

    @Override public void onDestroy(){
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
        // Every return to the screen rechecks connectivity, and the error page is opened instead
        // of preparing ads.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            // Check Interstial
            serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);
            // A new interstitial ad is created only when serviceInterstitial reports none is
            // available.
            if(serviceInterstitial.getAd() == null) {
                serviceInterstitial.createAd();
            }
            // Check Reward
            rewardManager = new serviceReward(mActivity, mContext);
            if(rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // The reward item shows only when onResume has created a reward manager and it reports a
        // reward as loaded.
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reward) {
            // Reward manager
            rewardManager.showReward();
            // Rebuilding the menu after showing the reward lets onCreateOptionsMenu hide the
            // reward item again if it is no longer loaded.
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
        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * Takes the year as the first array element, returns the raw response text from serviceJsoup
     * and handles it on the UI thread.
     */
    private class AsyncFetch extends AsyncTask<String[], String, String> {
        @Override protected void onPreExecute() {
            super.onPreExecute();
            // Clears any earlier message before the loader appears.
            other.showErrorLayout(cardView, textError, "",false);
            serviceLoad.showLoading(getString(R.string.loading_contratti),true);
        }

        @Override protected String doInBackground (String[] params) {
            String year = params[0];
            // The request covers the year and the next one: for 2023 the URL gets 2023 and 2024.
            String nextyear = String.valueOf(Integer.parseInt(year)+1);
            long time = other.getMilliseconds();
            // The format string takes year, next year, tax code and the value from
            // other.getMilliseconds, in that order.
            String dwndUrl = String.format(getString(R.string.midetec_lista_contratti),  year, nextyear, codicefiscale, time);
            String referUrl = getString(R.string.midetec_referrer_contratti);
            return serviceJsoup.getContent(mContext, dwndUrl, referUrl);
        }

        @Override protected void onPostExecute(String response) {
            JSONArray alldata;
            JSONArray row;
            List<dataContratti> lista = new ArrayList<>();

            // serviceJsoup reports problems through fixed strings, which are matched before the
            // text is treated as JSON.
            switch (response) {
                case "slogged":
                    // The "slogged" response sends the user back to the main screen through
                    // openMainSlogged and shows no error.
                    link.openMainSlogged(mContext, false);
                    break;
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "noResponse":
                case "notFound":
                    contrattiList.setVisibility(View.GONE);
                    // Network failures re-enable the card, so the user can tap it to retry.
                    cardView.setEnabled(true);
                    other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.notfound_msg_retry_contratti), true);
                    break;
                default:
                    // An empty body or one containing the {"NO":""} marker is shown as a contracts
                    // error and is not parsed.
                    if(response.contains("{\"NO\":\"\"}") || response.equals("")) {
                        contrattiList.setVisibility(View.GONE);
                        other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.error_contratti), true);
                    } else {
                        try {
                            JSONObject parent = new JSONObject(response);
                            // The payload is an object whose "data" array holds one array per
                            // contract; its columns are read by position.
                            alldata = parent.getJSONArray("data");
                            if (alldata.length() > 0) {
                                for(int i=0;i<alldata.length();i++) {
                                    row = alldata.getJSONArray(i);
                                    // optString returns an empty string when a row is shorter, so
                                    // short rows give blank fields and do not throw.
                                    String tipo = row.optString(2);
                                    String numero = row.optString(3);
                                    String dal = row.optString(4);
                                    String al = row.optString(5);
                                    String stato = row.optString(6);

                                    // Column 11 holds an HTML button whose onclick calls
                                    // showDettaglioContratto.
                                    String dettaglio_tmp = row.optString(11);
                                    // Removing the markup around the call arguments, then the
                                    // quotes, then keeping the text before the first comma gives
                                    // the first argument: "showDettaglioContratto('A1','B2')"
                                    // becomes "'A1','B2'", then "A1,B2", then "A1".
                                    dettaglio_tmp = dettaglio_tmp.replace("<div class='SPT_dettaglioButton' href='#' onclick=\"showDettaglioContratto(", "");
                                    dettaglio_tmp = dettaglio_tmp.replace(")\"></div>", "");
                                    dettaglio_tmp = dettaglio_tmp.replace("'", "");
                                    // With no comma, the whole stripped text is kept.
                                    dettaglio_tmp = dettaglio_tmp.split(",")[0];

                                    dataContratti contratto = new dataContratti();
                                    contratto.tipoContratto = tipo;
                                    contratto.codiceContratto = numero;
                                    contratto.contrattoDecorrenza = dal;
                                    contratto.contrattoScadenza = al;
                                    contratto.contrattoStato = stato;
                                    contratto.contrattoDettaglio = dettaglio_tmp;

                                    lista.add(contratto);
                                }

                                // Contracts are displayed in the reverse of the order the server
                                // returned.
                                Collections.reverse(lista);
                                adapterContratti adapter = new adapterContratti(mActivity, mContext, lista);
                                contrattiList.setAdapter(adapter);
                                // A new adapter and layout manager are set on every successful
                                // load, replacing the previous list.
                                contrattiList.setLayoutManager(new LinearLayoutManager(mContext));
                                contrattiList.setVisibility(View.VISIBLE);
                            } else {
                                contrattiList.setVisibility(View.GONE);
                                // A valid response with an empty data array is shown as a
                                // no-contracts message, not as an error.
                                other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.no_contratti_for), true);
                            }
                        } catch (JSONException e) {
                            contrattiList.setVisibility(View.GONE);
                            cardView.setEnabled(true);
                            other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.error_loading_retry), true);
                        }
                    }
                    break;
            }

            // The loader is hidden after every branch, including the logged-out redirect.
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
        }

        /**
         * Errors thrown during the background step get the same retry message and card handling as
         * the network failure strings in onPostExecute.
         */
        @Override protected void onBackgroundError(Exception e) {
            contrattiList.setVisibility(View.GONE);
            cardView.setEnabled(true);
            other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.notfound_msg_retry_contratti), true);
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
        }
    }
}
