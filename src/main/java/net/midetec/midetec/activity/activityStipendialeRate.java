/*
 * Shows, for a four-digit year, a list of "Rate" rows fetched for the logged-in user and rendered
 * in a RecyclerView, plus a tab bar that jumps to the sibling stipendiale screens. onCreate wires
 * the toolbar, tabs, year field, retry card and swipe refresh, then calls refreshAdapter for the
 * current year. refreshAdapter checks connectivity and starts getListaRate, whose doInBackground
 * fetches the content through serviceJsoup and whose onPostExecute parses the JSON into dataRate
 * objects or shows an error card. onResume and the options menu prepare and expose interstitial
 * and reward ads.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterRate;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataRate;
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

public class activityStipendialeRate extends AppCompatActivity {

    /**
     * Replaced with a new empty list on every online refresh, filled row by row in onPostExecute
     * and then handed to a new adapterRate.
     */
    private List<dataRate> listRate;
    private EditText editYear;
    private RecyclerView rateList;
    private TextView textError;
    private SwipeRefreshLayout swipe_refresh;
    private CardView cardView;
    /**
     * codicefiscale is read once in onCreate from the "Login" preferences key u_username and is
     * empty if the key is missing; annoricerca is set in doInBackground and reused in the "no rate
     * for" message.
     */
    private String codicefiscale, annoricerca;
    /**
     * Recreated on each refreshAdapter call; the task's callbacks show and hide the loading
     * indicator through whatever instance this field holds.
     */
    private serviceLoad serviceLoad;
    Activity mActivity = this;
    Context mContext = this;
    /**
     * Stays null until onResume runs while online, which is why onCreateOptionsMenu checks it
     * before asking whether a reward is loaded.
     */
    private serviceReward rewardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_rate);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Registering the toolbar as the action bar is what makes getSupportActionBar return it on
        // the next line.
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar =  getSupportActionBar();
        actionBar.setTitle("Rate");
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        SharedPreferences sharedPref = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);

        codicefiscale = sharedPref.getString("u_username", "");
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText("Profilo");
        // Tabs are inserted at explicit positions 0 to 6, and the switch in the listener below
        // depends on exactly these positions.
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
        // The third argument marks this screen's own tab as selected when it is added.
        tabLayout.addTab(tab, 4, true);

        tab = tabLayout.newTab();
        tab.setText("Contratti");
        tabLayout.addTab(tab, 5);

        tab = tabLayout.newTab();
        tab.setText("TFR");
        tabLayout.addTab(tab, 6);

        // Runs after onCreate returns, so the listener is already attached; position 4 has no case
        // there, so this selection never opens another screen.
        new Handler().postDelayed(() -> tabLayout.getTabAt(4).select(), 100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Each position except 4 opens the matching activity through
                // serviceOpen.getInterstialAd with a null extra and both flags false.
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

        rateList = findViewById(R.id.rateList);
        textError = findViewById(R.id.txtError);

        // Locale.ENGLISH keeps the year in plain ASCII digits, so it always has the four
        // characters the length checks below expect.
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        String thisyear = yearFormat.format(new Date());
        editYear = findViewById(R.id.editYear);
        // The text is set before the watcher is attached, so it does not trigger a load; the
        // explicit call at the end of onCreate does.
        editYear.setText(thisyear);
        editYear.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                            }
                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                // Only a length of exactly four starts a load:
                                                // typing "20" or deleting down to three characters
                                                // leaves the current list as it is, and the text is
                                                // not checked to be digits.
                                                if (s.toString().length() == 4) {
                                                    // update RecyclerView
                                                    refreshAdapter(s.toString());
                                                }
                                            }
                                            @Override
                                            public void afterTextChanged(Editable s) {
                                            }
                                        }
        );

        cardView = findViewById(R.id.cardView);
        // cardView also carries the error message, so tapping it retries with the current text;
        // unlike swipe refresh, there is no length check here.
        cardView.setOnClickListener(view -> {
            refreshAdapter(editYear.getText().toString());
        });
        swipe_refresh =  findViewById(R.id.swipe_refresh_layout);
        swipe_refresh.setOnRefreshListener(() -> {
            // With a year that isn't four characters long, the spinner is just stopped and nothing
            // is fetched.
            if (editYear.getText().toString().length() == 4)
                // update RecyclerView
                refreshAdapter(editYear.getText().toString());
            else
                swipe_refresh.setRefreshing(false);
        });

        refreshAdapter(thisyear);
    }

    /**
     * Hides both the card and the list first, so exactly one of them reappears once the outcome is
     * known. When offline it only shows the offline message formatted with "le Rate"; otherwise it
     * resets listRate and starts the task. The swipe spinner is stopped straight away in both
     * cases, because serviceLoad shows progress while the task runs.
     */
    private void refreshAdapter(String thisyear)  {

        serviceLoad = new serviceLoad(mContext);

        //reset view
        cardView.setVisibility(View.GONE);
        rateList.setVisibility(View.GONE);

        if (!main.checkConnettivity(mContext))
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "le Rate"), true);
        else {
            listRate = new ArrayList<>();
            // The year travels as the only element of the params array and is read back as
            // params[0].
            new getListaRate().execute(new String[] { thisyear });
        }
        swipe_refresh.setRefreshing(false);
    }

    private class getListaRate extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the error text with an empty message and false, the opposite form of the
            // calls that show an error with true.
            other.showErrorLayout(cardView, textError, "", false);
            serviceLoad.showLoading(getString(R.string.loading_rate), false);
        }

        @Override
        protected String doInBackground(String[] params) {

            annoricerca = params[0];
            // Fills the four placeholders of midetec_lista_rate in order: year, username, year
            // again, then this milliseconds value; midetec_referrer_rata is passed alongside as
            // the referrer.
            long milliseconds = other.getMilliseconds();
            return serviceJsoup.getContent(mContext, String.format(getString(R.string.midetec_lista_rate), annoricerca, codicefiscale, annoricerca, milliseconds),
                    getString(R.string.midetec_referrer_rata));
        }

        @Override
        protected void onPostExecute(String response) {
            // serviceJsoup reports failures as these sentinel strings. The five error names all
            // lead to the same retry message, and "slogged" closes the loader and goes to the main
            // screen through openMainSlogged.
            switch (response) {
                case "noResponse":
                case "notFound":
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                    rateList.setVisibility(View.GONE);
                    cardView.setEnabled(true);
                    other.showErrorLayout(cardView, textError, getString(R.string.notfound_msg_retry_rate), true);
                    if (serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    break;
                case "slogged":
                    if (serviceLoad.isShowing())
                        serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                default:

                    // A body that contains {"NO":""} or is empty means there is nothing for that
                    // year, which is reported with error_rate rather than the retry text.
                    if (response.contains("{\"NO\":\"\"}") || response.equals("")) {
                        rateList.setVisibility(View.GONE);
                        other.showErrorLayout(cardView, textError, mContext.getResources().getString(R.string.error_rate), true);
                        if (serviceLoad.isShowing())
                            serviceLoad.hideLoading();
                    } else {
                        try {
                            JSONObject json = new JSONObject(response);
                            // "data" is an array of row arrays; only columns 1 to 4 are read, and
                            // column 0 is ignored.
                            JSONArray jsonArr = json.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    String iscrizione = row.optString(1);
                                    // Column 2 is split on " - ": the first part goes through
                                    // getmonthname and getmonthnamelong, then is lowercased and
                                    // capitalized, and the second part is appended after a space.
                                    String[] rataemissione_s= row.optString(2).split(" - ");
                                    String rataemissione = String.format("%s %s", other.capitalize(other.getmonthnamelong(other.getmonthname(rataemissione_s[0])).toLowerCase()),rataemissione_s[1]);
                                    String importo_s = row.optString(3);
                                    // Every dot is removed, so "1.234,56" becomes "1234,56" before
                                    // the euro sign is added below.
                                    String importo = importo_s.replace(".", "");
                                    // Column 4 holds onclick markup. With iscrizione "A", the
                                    // markup showRata('A','B','C') loses its prefix and the
                                    // trailing )"></div>, and then every single quote is dropped.
                                    // That leaves "B,C", which splits into rata "B" and
                                    // prgEmissione "C".
                                    String rata_s = row.optString(4).replace("<div class='SPT_dettaglioButton' href='#' onclick=\"showRata('" + iscrizione + "','", "").replace(")\"></div>", "").replace("'", "");
                                    String[] arr_rata = rata_s.split(",");
                                    String rata = arr_rata[0];
                                    String prgEmissione = arr_rata[1];
                                    dataRate data = new dataRate();
                                    data.iscrizione = iscrizione;
                                    data.rataemissione = rataemissione;
                                    data.importo = "€ " + importo;
                                    data.rata = rata;
                                    data.prgEmissione = prgEmissione;
                                    // statoLavorazione is not present in this response, so it is
                                    // always set to an empty string here.
                                    data.statoLavorazione = "";
                                    listRate.add(data);
                                }
                                // The adapter and layout manager are set only after every row has
                                // been parsed, so the list appears all at once.
                                adapterRate adapter = new adapterRate(mActivity, mContext, listRate);
                                rateList.setAdapter(adapter);
                                rateList.setLayoutManager(new LinearLayoutManager(mContext));
                                rateList.setVisibility(View.VISIBLE);

                            } else {
                                // A valid response with an empty data array gets the no_rate_for
                                // message, formatted with the searched year.
                                rateList.setVisibility(View.GONE);
                                other.showErrorLayout(cardView, textError, String.format(getString(R.string.no_rate_for), annoricerca), true);
                            }
                            if (serviceLoad.isShowing())
                                serviceLoad.hideLoading();
                        } catch (JSONException e) {
                            rateList.setVisibility(View.GONE);
                            cardView.setEnabled(true);
                            other.showErrorLayout(cardView, textError, getString(R.string.error_loading_retry), true);
                            if (serviceLoad.isShowing())
                                serviceLoad.hideLoading();
                        }
                    }
                    break;
            }
        }

        /**
         * An exception raised in the background step is handled the same way as the network
         * sentinels in onPostExecute.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            rateList.setVisibility(View.GONE);
            cardView.setEnabled(true);
            other.showErrorLayout(cardView, textError, getString(R.string.notfound_msg_retry_rate), true);
            if (serviceLoad.isShowing())
                serviceLoad.hideLoading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline, the error page replaces this screen. When online, each ad helper is
        // created fresh and only builds its ad if getAd or getReward returns null.
        if (!main.checkConnettivity(mContext))
            main.callErrorPage(
                            mContext,
                            this,
                            getString(R.string.offline_title),
                            String.format(getString(R.string.offline_msg), "MideTec+"),
                            "connessione");
        else {
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            if (interstitial.getAd() == null)
                interstitial.createAd();
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) rewardManager.createReward();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);

        // The reward item starts hidden and is shown only when rewardManager exists and
        // isloadReward returns true.
        MenuItem reward = menu.findItem(R.id.reward);
        reward.setVisible(false);
        if (rewardManager != null)
            reward.setVisible(rewardManager.isloadReward());

        menu.findItem(R.id.help).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.reward) {
            // Se click showReward, ricarichiamo il menu.
            rewardManager.showReward();
            invalidateOptionsMenu();
        }else if (id == R.id.website)
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        else if (id == R.id.faq)
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        else if (id == R.id.policy)
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        else if (id == R.id.contact)
            link.openFeedback(mActivity, mContext);
        else if (id == R.id.recensione)
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        else if (id == R.id.share) {
            link.openShare(mContext);
        }else if (id == R.id.mef_faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        }else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        }else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        }else if (id == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }

        // Returns true for every item, handled or not, so the superclass is never consulted.
        return true;
    }

}
