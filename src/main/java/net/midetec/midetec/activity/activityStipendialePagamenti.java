/*
 * Shows one user's payment records for a chosen year. The fiscal code saved under "u_username" in
 * the "Login" preferences and the four-digit year from the edit field go into a list request. Each
 * returned row is reshaped into a dataPagamenti and shown through adapterPagamenti. Every load
 * goes through refreshAdapter, which resets the screen and runs getCono; getPagamenti starts only
 * after getCono's result is handled, so the "0"/"1" flag that getCono leaves in the shared field
 * is copied into every row. Tabs open the sibling salary screens, and the menu offers links and a
 * reward ad.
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
import net.midetec.midetec.adapter.adapterPagamenti;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataPagamenti;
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

public class activityStipendialePagamenti extends AppCompatActivity {

    /**
     * Both fields hold this activity, passed to the helpers as their Activity and Context
     * arguments.
     */
    Activity mActivity = this;
    Context mContext = this;
    private serviceReward rewardManager;
    /**
     * codicefiscale is read once in onCreate, with "" if no login was saved. annoricerca is set by
     * getPagamenti when its request runs and is read back for the empty-year message. getCono is
     * reset to "0" on each refresh and set to "1" by the pre-check.
     */
    private String codicefiscale, annoricerca, getCono;
    private RecyclerView pagamentiList;
    private EditText editYear;
    private TextView textError;
    /**
     * A new loader is made on each refresh; both tasks read this field, so getPagamenti checks the
     * same loader that getCono showed.
     */
    private serviceLoad serviceLoad;
    private CardView cardView;
    private SwipeRefreshLayout swipe_refresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_pagamenti);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setTitle("Pagamenti");
        mToolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
        codicefiscale = settings.getString("u_username", "");
        // Defaults to true when absent, and decides whether tabs 4 to 6 exist at all.
        boolean showisScuola = settings.getBoolean("show_isScuola", true);

        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Profilo"), 0);
        tabLayout.addTab(tabLayout.newTab().setText("Cedolini"), 1);
        tabLayout.addTab(tabLayout.newTab().setText("Certificazioni"), 2);
        // This screen's own tab is added already selected, and the switch below has no case 3, so
        // choosing it never navigates.
        tabLayout.addTab(tabLayout.newTab().setText("Pagamenti"), 3, true);
        if (showisScuola) {
            tabLayout.addTab(tabLayout.newTab().setText("Rate"), 4);
            tabLayout.addTab(tabLayout.newTab().setText("Contratti"), 5);
            tabLayout.addTab(tabLayout.newTab().setText("TFR"), 6);
        }

        // The tab is already selected by then, so TabLayout reports a reselect, which the empty
        // onTabReselected ignores instead of opening another screen.
        new Handler().postDelayed(() -> tabLayout.getTabAt(3).select(), 100);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions match the insertion indexes above. Positions 4 to 6 can only be chosen
                // when showisScuola added them, and the inner check repeats that condition. For 0
                // to 2, both branches open the same screen.
                switch (tab.getPosition()) {
                    case 0:
                        if (showisScuola) serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, false);
                        else serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, false);
                        break;
                    case 1:
                        if (showisScuola) serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, false);
                        else serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, false);
                        break;
                    case 2:
                        if (showisScuola) serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCertificazioni.class, null, false, false);
                        else serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCertificazioni.class, null, false, false);
                        break;
                    case 4:
                        if (showisScuola) serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeRate.class, null, false, false);
                        break;
                    case 5:
                        if (showisScuola) serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeContratti.class, null, false, false);
                        break;
                    case 6:
                        if (showisScuola) serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeTfr.class, null, false, false);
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

        pagamentiList = findViewById(R.id.pagamentiList);
        pagamentiList.setHasFixedSize(true);

        textError = findViewById(R.id.txtError);

        // Locale.ENGLISH keeps the digits ASCII, so a year from 1000 to 9999 gives exactly the
        // four characters the length checks below expect.
        String currentYear = new SimpleDateFormat("yyyy", Locale.ENGLISH).format(new Date());
        editYear = findViewById(R.id.editYear);
        // The text is set before the watcher is attached, so this does not start a load; the first
        // load is the explicit call at the end of onCreate.
        editYear.setText(currentYear);
        editYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked. After clearing the field and typing four characters,
                // one refresh runs, on the fourth keystroke; any other length leaves the current
                // list as it is.
                if (s.toString().length() == 4) {
                    refreshAdapter();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        swipe_refresh = findViewById(R.id.swipe_refresh_layout);
        swipe_refresh.setOnRefreshListener(() -> {
            // A swipe with an incomplete year only stops the spinner, since no request could be
            // built.
            if (editYear.getText().toString().length() == 4) refreshAdapter();
            else swipe_refresh.setRefreshing(false);
        });

        cardView = findViewById(R.id.cardView);
        // The card holds the error text, so tapping it retries the whole load, pre-check included.
        cardView.setOnClickListener(view -> refreshAdapter());

        refreshAdapter();

    }

    /**
     * Resets the screen and starts the task chain; results arrive later on the main thread through
     * the tasks' onPostExecute.
     */
    private void refreshAdapter() {

        serviceLoad = new serviceLoad(mContext);

        // Starts each load at "0", so a flag from an earlier year never carries into the new rows.
        getCono = "0";

        // Any previous error is cleared, and the list stays hidden until getPagamenti has built a
        // new adapter.
        other.showErrorLayout(cardView, textError, "", false);
        pagamentiList.setVisibility(View.GONE);

        if (!main.checkConnettivity(mContext)) {
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "i Pagamenti"), true);
        } else {
            // The empty string parameter is not read by getCono's doInBackground.
            new getCono().execute(new String[]{""});
        }

        // The swipe spinner stops at once, before the requests finish; progress is shown by the
        // serviceLoad loader instead.
        swipe_refresh.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offline, the error page is opened. Otherwise interstitial and reward ads are created
        // only when none is held yet, and rewardManager is replaced on every resume.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial interstitialManager = new serviceInterstitial(mContext);
            if (interstitialManager.getAd() == null) interstitialManager.createAd();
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
        // The reward item shows only once a reward has loaded; the null check covers a menu built
        // before onResume has set rewardManager.
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.reward) {
            rewardManager.showReward();
            // Rebuilds the menu so that onCreateOptionsMenu re-evaluates whether the reward item
            // stays visible.
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.website) link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        else if (item.getItemId() == R.id.faq) link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        else if (item.getItemId() == R.id.policy) link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        else if (item.getItemId() == R.id.contact) link.openFeedback(mActivity, mContext);
        else if (item.getItemId() == R.id.recensione) link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        else if (item.getItemId() == R.id.share) link.openShare(mContext);
        else if (item.getItemId() == R.id.mef_faq) link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        else if (item.getItemId() == R.id.mef_assistenza) link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        else if (item.getItemId() == R.id.mef_psw_recover) link.openStipendialePwdRecover(mActivity, mContext);
        else if (item.getItemId() == R.id.action_applications) link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        // True is returned for every item, including ids that none of the branches above match.
        return true;
    }

    /**
     * Pre-check request whose only effect is the getCono flag; it also owns showing the loader for
     * the whole chain.
     */
    private class getCono extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(getString(R.string.loading_pagamenti), true);
        }

        // A failure is handled like the error statuses, so the loader closes and the list loads.
        @Override
        protected void onBackgroundError(Exception e) { onPostExecute("Exception"); }

        @Override
        protected String doInBackground(String[] params) {
            // serviceJsoup returns either the page body or one of the status strings handled in
            // onPostExecute.
            return serviceJsoup.getContent(mContext, getString(R.string.midetec_getCono), getString(R.string.midetec_referrer_getCono));
        }

        @Override
        protected void onPostExecute(String response) {

            // The five failure statuses leave the flag at "0" and still fall through to the list
            // request.
            switch(response) {
                case "noResponse":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "notFound":
                    break;
                // An ended session returns here, so getPagamenti is never started and the user is
                // sent to the main screen instead.
                case "slogged": {
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    return;
                }
                default: {

                    // The flag becomes "1" only for a non-empty body that lacks the {"NO":""}
                    // marker.
                    if (!(response.contains("{\"NO\":\"\"}")) && !(response.equals(""))) {
                        getCono = "1";
                    }

                }

            }

            // getPagamenti does not show the loader again, so it is hidden here before the list
            // request. getPagamenti runs after getCono's result is handled, whatever that
            // result was (but an ended session), using the year currently in the field.
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            new getPagamenti().execute(new String[]{editYear.getText().toString()});

        }

    }

    /**
     * Fetches and parses the year's payment list, then either shows the rows or an error message
     * in the card.
     */
    private class getPagamenti extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // A background failure shows the same retry message as the failure statuses in
            // onPostExecute.
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            other.showErrorLayout(cardView, textError, getString(R.string.notfound_msg_retry_pagamenti), true);
        }

        @Override
        protected String doInBackground(String[] params) {
            // The year passed at execute time is kept here, so the empty-year message names the
            // year that was actually requested.
            annoricerca = params[0];
            long msec = other.getMilliseconds();
            // The URL format receives, in order, the fiscal code, the year and the millisecond
            // value from other.getMilliseconds.
            return serviceJsoup.getContent(mContext, String.format(getString(R.string.midetec_lista_pagamenti), codicefiscale, annoricerca, msec), getString(R.string.midetec_referrer_pagamenti));
        }

        @Override
        protected void onPostExecute(String response) {

            JSONObject jObject;

            List<dataPagamenti> listPagamenti = new ArrayList<>();

            switch(response) {
                case "noResponse":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "notFound":
                    // Failure statuses show the retry message; the list stays hidden, as
                    // refreshAdapter left it.
                    other.showErrorLayout(cardView, textError, getString(R.string.notfound_msg_retry_pagamenti), true);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                case "slogged": {
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                }
                default: {

                    if (!(response.contains("{\"NO\":\"\"}")) && !(response.equals(""))) {

                        try {

                            // The body must be an object whose "data" array holds one array per
                            // payment; columns 2 to 8 are read by position.
                            jObject = new JSONObject(response);
                            JSONArray jArray = jObject.getJSONArray("data");

                            if (jArray.length() > 0) {

                                for (int i = 0; i < jArray.length(); i++) {

                                    JSONArray jArrayChild = jArray.getJSONArray(i);
                                    String iscrizione = jArrayChild.optString(2);

                                    String rataemissione = jArrayChild.optString(3);
                                    String[] rataemissionex = rataemissione.split("/");
                                    // The part before the slash goes through getmonthname and then
                                    // getmonthnamelong, is lowercased and capitalized, and is
                                    // followed by the part after the slash; a value with no slash
                                    // leaves index 1 missing and ends in the catch.
                                    rataemissione = String.format("%s %s", other.capitalize(other.getmonthnamelong(other.getmonthname(rataemissionex[0])).toLowerCase()), rataemissionex[1]);

                                    String ratacompetenza = jArrayChild.optString(4);
                                    String[] ratacompetenzax = ratacompetenza.split("/");
                                    ratacompetenza = String.format("%s %s", other.capitalize(other.getmonthnamelong(other.getmonthname(ratacompetenzax[0])).toLowerCase()), ratacompetenzax[1]);

                                    String emissione = jArrayChild.optString(5);
                                    String[] emissionex = emissione.split(" - ");
                                    // Only the text after the first " - " is kept, lowercased and
                                    // capitalized; with no separator, index 1 throws and the catch
                                    // shows the retry message.
                                    emissione = other.capitalize(emissionex[1].toLowerCase());

                                    String statoassegno = jArrayChild.optString(6);
                                    statoassegno = other.capitalize(statoassegno.toLowerCase());

                                    String importo = jArrayChild.optString(7);
                                    // Every dot is removed, so "1.234,56" becomes "1234,56", and
                                    // "€ " is put in front further down.
                                    importo = importo.replace(".", "");

                                    String dettagli = jArrayChild.optString(8);
                                    // The markup is stripped in three steps. For iscrizione X,
                                    // `<div class='SPT_dettaglioButton' href='#'
                                    // onclick="showDettaglioOrdineDiPagamento('X','5','12')"></div>`
                                    // becomes `5','12')"></div>`, then `5','12'`, then `5,12`,
                                    // which splits into rata "5" and prgemissione "12".
                                    dettagli = dettagli.replace("<div class='SPT_dettaglioButton' href='#' onclick=\"showDettaglioOrdineDiPagamento('" + iscrizione + "','", "");
                                    dettagli = dettagli.replace(")\"></div>", "");
                                    dettagli = dettagli.replace("'", "");
                                    String[] dettaglix = dettagli.split(",");
                                    String rata = dettaglix[0];
                                    String prgemissione = dettaglix[1];

                                    dataPagamenti data = new dataPagamenti();
                                    data.iscrizione = iscrizione;
                                    data.rataemissione = other.capitalize(rataemissione);
                                    data.ratacompetenza = ratacompetenza;
                                    data.emissione = emissione;
                                    data.statoassegno = other.capitalize(statoassegno);
                                    data.importo = "€ " + importo;
                                    data.rata = rata;
                                    data.prgEmissione = prgemissione;
                                    // Every row carries the flag from this load's pre-check, for
                                    // the adapter to read.
                                    data.getCono = getCono;
                                    listPagamenti.add(data);

                                }

                                adapterPagamenti adapter = new adapterPagamenti(mActivity, mContext, listPagamenti);
                                pagamentiList.setAdapter(adapter);
                                // A new adapter and layout manager are set on each load, replacing
                                // the previous year's list.
                                pagamentiList.setLayoutManager(new LinearLayoutManager(mContext));
                                pagamentiList.setVisibility(View.VISIBLE);

                            } else other.showErrorLayout(cardView, textError, String.format(getString(R.string.no_pagamenti_for), annoricerca), true);

                        } catch (JSONException | NumberFormatException | IndexOutOfBoundsException ignored) {

                            // Also a row whose dates, emission or detail markup are not in the
                            // form above ends here, with the retry message instead of the list.
                            other.showErrorLayout(cardView, textError, getString(R.string.error_loading_retry), true);

                        }

                    } else other.showErrorLayout(cardView, textError, getString(R.string.error_pagamenti), true);

                    // The loader is hidden after each outcome of this branch: list shown, no rows,
                    // parse error or empty response.
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();

                }
            }

        }

    }

}
