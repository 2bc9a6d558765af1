/*
 * Shows a year's list of salary slips fetched from a remote service, with tabs that jump to
 * sibling screens of the same area. Every load, whether at startup, from a four-character year,
 * from a swipe or from a tap on the error card, goes through refreshAdapter. refreshAdapter checks
 * connectivity and starts getListaCedolini, whose onPostExecute either opens the main screen,
 * shows the error card, or parses the JSON into dataCedolini items for adapterCedolini. The fields
 * serviceLoad and annoricerca are shared between refreshAdapter and the task. onResume prepares
 * the interstitial and reward objects, and the options menu reads the reward state.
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
import android.widget.RelativeLayout;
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
import java.util.Objects;
import java.util.regex.Pattern;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterCedolini;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataCedolini;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceFirebase;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceReward;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class activityStipendialeCedolini extends AppCompatActivity {

    /**
     * mActivity and mContext both point to this activity and are handed to helper services that
     * take one type or the other.
     */
    Activity mActivity = this;
    Context mContext = this;

    private TextView textError;
    private CardView cardView;
    private SwipeRefreshLayout swipe_refresh;
    private RecyclerView cedoliniList;
    private EditText editYear;
    /**
     * A fresh instance is made on every refreshAdapter call, and the task's methods read this
     * field when they run rather than keeping a copy of their own.
     */
    private serviceLoad serviceLoad;
    /**
     * Stays null until the first onResume that finds a connection, which is why
     * onCreateOptionsMenu checks it for null.
     */
    private serviceReward rewardManager;

    /**
     * Holds the year of the latest request; it is set in doInBackground and read in onPostExecute
     * to build the "no slips for year" message.
     */
    private String annoricerca;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_cedolini);
        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setTitle("Cedolini Stipendiali");
        // The navigation icon opens the main screen through link.openMain instead of finishing
        // this activity.
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        SharedPreferences preferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Defaults to true when the preference is absent, and decides both whether tabs 4 to 6
        // exist and which switch branch handles selection below.
        boolean showisScuola = preferences.getBoolean("show_isScuola", true);

        // refresh the Firebase token only once, then remember it
        if(!preferences.getBoolean("firebase88", false)) {
            RelativeLayout mLayout = findViewById(R.id.mainCoordinator);
            serviceFirebase.refreshToken(mContext, mLayout, false, false);
            SharedPreferences.Editor editFirebase = preferences.edit();
            // The flag is written straight after refreshToken is called and its outcome is not
            // checked, so this screen never asks for the refresh again.
            editFirebase.putBoolean("firebase88", true);
            editFirebase.apply();
        }


        //tablayout
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        // Each tab is added at an explicit index, and these indexes must match the case numbers in
        // the selection listener.
        TabLayout.Tab tabProfilo = tabLayout.newTab();
        tabProfilo.setText("Profilo");
        tabLayout.addTab(tabProfilo, 0);

        TabLayout.Tab tabCedolini = tabLayout.newTab();
        tabCedolini.setText("Cedolini");
        // Cedolini is added already selected, before the listener exists, so building the tabs
        // opens no other screen.
        tabLayout.addTab(tabCedolini, 1, true);

        TabLayout.Tab certificazioni = tabLayout.newTab();
        certificazioni.setText("Certificazioni");
        tabLayout.addTab(certificazioni, 2);

        TabLayout.Tab pagamenti = tabLayout.newTab();
        pagamenti.setText("Pagamenti");
        tabLayout.addTab(pagamenti, 3);

        // When false only four tabs exist, so positions 4 to 6 never reach the listener.
        if(showisScuola) {
            TabLayout.Tab rate = tabLayout.newTab();
            rate.setText("Rate");
            tabLayout.addTab(rate, 4);

            TabLayout.Tab contratto = tabLayout.newTab();
            contratto.setText("Contratti");
            tabLayout.addTab(contratto, 5);

            TabLayout.Tab tfr = tabLayout.newTab();
            tfr.setText("TFR");
            tabLayout.addTab(tfr, 6);
        }

        // By the time this runs the listener is registered, but tab 1 is already the selected tab,
        // so TabLayout reports a reselection, and onTabReselected is empty.
        new Handler().postDelayed(() -> {
            Objects.requireNonNull(tabLayout.getTabAt(1)).select();
        }, 100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Always false here; it is passed unchanged to serviceOpen for every target, and
                // its effect is decided there.
                Boolean chiudi = false;

                if(showisScuola) {
                    // Position 1 is this screen, so selecting it opens nothing, while every other
                    // position opens its activity through serviceOpen.getInterstialAd.
                    switch (position) {
                        case 0: //profilo
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, chiudi);
                            break;
                        case 1: //cedolini
                            //NOP
                            break;
                        case 2: //certificazioni
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCertificazioni.class, null, false, chiudi);
                            break;
                        case 3: //pagamenti
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePagamenti.class, null, false, chiudi);
                            break;
                        case 4: //rate
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeRate.class, null, false, chiudi);
                            break;
                        case 5: //contratti
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeContratti.class, null, false, chiudi);
                            break;
                        case 6: //tfr
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeTfr.class, null, false, chiudi);
                            break;
                    }
                } else {
                    // Same mapping as above, limited to the four tabs that exist when showisScuola
                    // is false.
                    switch (position) {
                        case 0: //profilo
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, chiudi);
                            break;
                        case 1: //cedolini
                            //NOP
                            break;
                        case 2: //certificazioni
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCertificazioni.class, null, false, chiudi);
                            break;
                        case 3: //pagamenti
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePagamenti.class, null, false, chiudi);
                            break;
                    }

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        cedoliniList = findViewById(R.id.cedoliniList);
        cedoliniList.setHasFixedSize(true);

        textError = findViewById(R.id.txtError);

        // Locale.ENGLISH keeps the digits ASCII, so the four-digit year passes the length checks
        // used by the other triggers.
        String currentYear = new SimpleDateFormat("yyyy", Locale.ENGLISH).format(new Date());
        editYear = findViewById(R.id.editYear);
        editYear.setText(currentYear);
        // The listener is attached after setText, so filling in the current year does not start a
        // second load beside the one at the end of onCreate.
        editYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only an exact length of 4 loads anything: typing a year digit by digit loads
                // once, on the fourth key, and deleting back to three characters loads nothing;
                // the content is not checked to be digits.
                if(charSequence.toString().length() == 4 ) {
                    refreshAdapter(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        swipe_refresh = findViewById(R.id.swipe_refresh_layout);
        swipe_refresh.setOnRefreshListener(() -> {
            // A swipe with an incomplete year just stops the spinner without loading.
            if(editYear.getText().toString().length() == 4 ) {
                refreshAdapter(editYear.getText().toString());
            } else {
                swipe_refresh.setRefreshing(false);
            }
        });

        cardView = findViewById(R.id.cardView);
        // Unlike the text and swipe triggers, the error-card tap retries with whatever text is
        // present, with no length check.
        cardView.setOnClickListener(view -> {
            refreshAdapter(editYear.getText().toString());
        });

        // Initial load for the current year.
        refreshAdapter(currentYear);
    }

    //carica adapter
    private void refreshAdapter(String thisyear) {
        serviceLoad = new serviceLoad(mContext);
        // The error card and the list are both hidden until the result decides which one to show.
        other.showErrorLayout(cardView, textError, "", false);  //hide errorlayout
        cedoliniList.setVisibility(View.GONE);

        // Offline, the error card shows the offline message and no task starts.
        if(!main.checkConnettivity(mContext)) {
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show) , "i Cedolini" ), true); //show errorlayout
        } else {
            String[] params = {thisyear};
            new getListaCedolini().execute(params);
        }
        // The swipe spinner stops right after the task starts; progress during the fetch is shown
        // only through serviceLoad.
        swipe_refresh.setRefreshing(false);
    }

    /**
     * Takes a String[] of which only the first element, the year, is used, and produces the raw
     * response string.
     */
    private class getListaCedolini extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            serviceLoad.showLoading(getString(R.string.loading_cedolini), true); // show loading
        }

        @Override
        protected String doInBackground(final String[] params) {
            annoricerca = params[0];
            final String getUrl = getString(R.string.midetec_cedolini);
            // The request body comes from a resource template with the year as its only argument.
            final String payload = String.format(mContext.getString(R.string.payload_cedolini), annoricerca);
            // The result is matched below against fixed marker strings, and anything else is
            // treated as a JSON body.
            return serviceJsoup.getLista(mContext, getUrl, payload);
        }


        @Override
        protected void onPostExecute(final String result) {
            List<dataCedolini> items = new ArrayList<>();
            switch (result) {
                case "slogged":
                    // The "slogged" marker hides the loading state and hands over to
                    // link.openMainSlogged.
                    if(serviceLoad.isShowing()) serviceLoad.hideLoading(); // hide loading
                    link.openMainSlogged(mContext, false);
                    break;
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "NullPointerException":
                case "HttpStatusException":
                case "noResponse":
                case "notFound":
                    // Every listed failure marker leads to the same retry message.
                    if(serviceLoad.isShowing()) serviceLoad.hideLoading(); // hide loading
                    other.showErrorLayout(cardView, textError, getString(R.string.notfound_msg_retry), true); // show error layout
                    break;
                default:
                    try {
                        final JSONObject mJsonObject = new JSONObject(result);
                        JSONObject extraParams = mJsonObject.getJSONObject("extraParams");
                        // A missing extraParams or totalItems throws JSONException, which the
                        // catch below turns into the retry message.
                        final int totalItems = extraParams.getInt("totalItems");

                        // A totalItems of 0 shows the "no slips for" message with the year, while
                        // a positive count with an empty list shows the generic retry error.
                        if (totalItems > 0) {
                            JSONArray list = extraParams.getJSONArray("list");

                            if(list.length() > 0) {
                                for (int i = 0; i< list.length(); i++) {
                                    final JSONObject cedolinoData = list.getJSONObject(i);

                                    // Runs of two or more whitespace characters collapse to one
                                    // space before trimming, so "Ufficio   X  " becomes "Ufficio
                                    // X"; the same cleanup is applied to tipologiaEmissione and
                                    // messaggi.
                                    final String amministrazione = cedolinoData.getString("amministrazioneTitolarePagamento").replaceAll("\\s{2,}", " ").trim();
                                    final String data = cedolinoData.getString("dataProduzione");
                                    final String id = cedolinoData.getString("id");
                                    // The net amount is kept as the returned text with a euro sign
                                    // in front, not parsed as a number.
                                    final String netto = "€ " + cedolinoData.getString("importoNetto");

                                    final String index = cedolinoData.getString("index");
                                    final String tipologiaEmissione = cedolinoData.getString("tipologiaEmissione").replaceAll("\\s{2,}", " ").trim();
                                    // The emission type is removed case-insensitively as literal
                                    // text, so brackets or dots in it are matched as they are.
                                    // Then " - " and two fixed labels are dropped, with
                                    // no trim afterwards. Example: "Marzo - Ordinaria" with type
                                    // "Ordinaria" gives "Marzo".
                                    final String mensilitaRiferimento = cedolinoData.getString("mensilitaRiferimento")
                                            .replaceAll("\\s{2,}", " ")
                                            .trim()
                                            .replaceAll(String.format("(?i)%s", Pattern.quote(tipologiaEmissione)), "")
                                            .replace(" - ", "")
                                            .replace("Pagamenti vari", "")
                                            .replace("Riemissione da storno", "");
                                    final String messaggi = cedolinoData.getString("messaggi").replaceAll("\\s{2,}", " ").trim();

                                    // Only the first message id is kept, and the empty string
                                    // stands for no messages; a missing idMessaggiList key throws
                                    // and fails the whole load.
                                    String messaggio_id = "";
                                    JSONArray idMessaggioList = cedolinoData.getJSONArray("idMessaggiList");
                                    if(idMessaggioList.length() > 0) {
                                        messaggio_id = idMessaggioList.getString(0);
                                    }

                                    dataCedolini item = new dataCedolini();
                                    item.amministrazioneTitolarePagamento = amministrazione;
                                    item.dataProduzione = data;
                                    item.id = id;
                                    item.importoNetto = netto;
                                    item.index = index;
                                    item.tipologiaEmissione = tipologiaEmissione;
                                    item.mensilitaRiferimento = mensilitaRiferimento;
                                    item.messaggi = messaggi;
                                    item.idMessaggiList = messaggio_id;
                                    items.add(item);
                                }

                                // A new adapter and layout manager are set on every successful
                                // load, replacing the previous list.
                                adapterCedolini adapter = new adapterCedolini(mActivity, mContext, items);
                                cedoliniList.setAdapter(adapter);
                                cedoliniList.setLayoutManager(new LinearLayoutManager(mContext));
                                cedoliniList.setVisibility(View.VISIBLE);
                            } else {
                                other.showErrorLayout(cardView, textError, getString(R.string.error_loading_retry), true); // show error layout
                            }
                        } else {
                            other.showErrorLayout(cardView, textError, String.format(getString(R.string.no_cedolini_for), annoricerca), true); // show error layout
                        }

                    } catch (JSONException error) {
                        // A JSONException in any single item discards the whole list, including
                        // items already built.
                        other.showErrorLayout(cardView, textError, getString(R.string.error_loading_retry), true); // show error layout
                    }
                    break;
            }

            // This final hide covers the JSON branch, and the isShowing check avoids hiding twice
            // after the branches that already hid it.
            if(serviceLoad.isShowing()) serviceLoad.hideLoading(); // hide loading
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // Handles an exception raised by the task itself, showing the same retry message as a
            // bad JSON body.
            if(serviceLoad.isShowing()) serviceLoad.hideLoading(); // hide loading
            other.showErrorLayout(cardView, textError, getString(R.string.error_loading_retry), true); // show error layout
        }
    }

    //ON_DESTROY
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ON RESUME
    @Override
    public void onResume() {
        super.onResume();

        // check connection, then load interstitial and reward
        if(!main.checkConnettivity(mContext)) {
            // Offline resumes go to the error page and skip ad and reward setup, leaving
            // rewardManager as it was, possibly null.
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            // A new serviceInterstitial is made on each resume, but createAd runs only when getAd
            // reports none.
            if (interstitial.getAd() == null) interstitial.createAd();

            rewardManager = new serviceReward(mActivity, mContext);
            // rewardManager is replaced on each online resume, and createReward runs only when no
            // reward is held.
            if(rewardManager.getReward() == null) rewardManager.createReward();
        }
    }

    //onbackPressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // The help item is always shown.
        menu.findItem(R.id.help).setVisible(true);

        MenuItem reward = menu.findItem(R.id.reward);
        // The reward item appears only when a manager exists and reports a loaded reward, and the
        // menu is rebuilt whenever invalidateOptionsMenu is called.
        if(rewardManager != null && rewardManager.isloadReward()) reward.setVisible(true);
        else reward.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.reward) {
            // This item is only visible when rewardManager is non-null; invalidateOptionsMenu then
            // rebuilds the menu, so the item hides once isloadReward no longer reports true.
            rewardManager.showReward();
            invalidateOptionsMenu();
        } else if (itemId == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        } else if (itemId == R.id.faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        } else if (itemId == R.id.policy) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        } else if (itemId == R.id.contact) {
            link.openFeedback(mActivity, mContext);
        } else if (itemId == R.id.recensione) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        } else if (itemId == R.id.share) {
            link.openShare(mContext);
        } else if (itemId == R.id.mef_faq) {
            link.openWebLink(mActivity, mContext,  getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext,  getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (itemId == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        // Returns true for every item, including ids not matched above, so the event never reaches
        // the superclass handler.
        return true;
    }

}
