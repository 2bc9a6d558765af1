/*
 * Loads and shows the details of one contract, rata, payment or payment method, chosen by the
 * "provenienza" intent extra, which sets both the layout and the chain of background requests that
 * refreshAdapter starts. Each chain is a run of AsyncTask subclasses: every onPostExecute parses
 * its response, fills the shared HashMap or ArrayList fields and ListViews, then starts the next
 * task. The last step fills the TextViews, reveals swipe_refresh or the scroll view and hides the
 * serviceLoad loader. A "slogged" response stops any chain except the payment-method one and
 * returns to the main screen; other failures either skip an optional section or show the error
 * card.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterData;
import net.midetec.midetec.adapter.adapterDataTre;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataData;
import net.midetec.midetec.data.dataDataTre;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceReward;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves four detail screens. onCreate binds only the views of the chosen layout.
 * refreshAdapter runs at the first load and on every swipe, resetting all collected data before it
 * starts a chain. onResume prepares the interstitial and reward ads that the options menu depends
 * on.
 */
public class activityStipendialeDettagli extends AppCompatActivity {

    /**
     * Both fields point to this activity and are handed to the helper classes and used inside the
     * inner tasks, which read them from the enclosing instance.
     */
    Activity mActivity = this;
    Context mContext = this;
    /**
     * textError and cardView make up the error card; other.showErrorLayout fills and shows it with
     * true, or hides it with false and "" at the start of each load.
     */
    private TextView textError;
    private CardView cardView;
    /**
     * Hidden at the start of every load. Only the showDialog* methods make it visible again, so an
     * error path leaves only the error card on screen.
     */
    private SwipeRefreshLayout swipe_refresh;

    /**
     * Bound only for "Contratti" and "Pagamenti" and hidden right away; the last task of those two
     * chains makes it visible. For "Rate" and "IBAN" it stays null, and no task of those chains
     * reads it.
     */
    private NestedScrollView linear;

    /**
     * Each ListView is bound only in its own provenienza branch and stays null otherwise. Only the
     * tasks of the matching chain touch it, so a task must not be started from another chain.
     */
    private ListView
            listVociPagamentoRate, listVociPagamentoRiduzioni,
            listVociContrattoRate, listVociContrattoVSG,
            listVociRetribuite, listVociRitenute, listVociRiduzioni, listVociConguagli;
    /**
     * The container of each list section. A task sets it to GONE when its request gives no rows,
     * an error or unparsable data, so empty sections take no space.
     */
    private RelativeLayout
            VociPagamentoRate, VociPagamentoRiduzioni,
            VociContrattoRate, VociContrattoVSG,
            VociRetribuite, VociRitenute, VociRiduzioni, VociConguagli;

    /**
     * Collects the fifteen values of the rata screen: twelve come from getDettaglioRata's matching
     * row and three from getIntestazioneRata. getConguagli reads all fifteen to call
     * showDialogRata. refreshAdapter replaces it with an empty map, and getDettaglioRata relies on
     * that emptiness to tell whether a row matched.
     */
    private HashMap<String, String> dataRata = new HashMap<>();
    /**
     * Rows of the four rata sections. Each list gets a "VOCE" header row before its data rows and
     * is bound to its ListView through adapterData.
     */
    private ArrayList<dataData> dataRataVociRetribuite = new ArrayList<>();
    private ArrayList<dataData> dataRataRitenute = new ArrayList<>();
    private ArrayList<dataData> dataRataRiduzioni = new ArrayList<>();
    private ArrayList<dataData> dataRataConguagli = new ArrayList<>();

    /**
     * Holds the payment fields read by getDettaglioPagamento; the two lists collect the rate and
     * riduzioni rows for adapterDataTre, with no header row.
     */
    private HashMap<String, String> dataPagamento = new HashMap<>();
    private ArrayList<dataDataTre> dataPagamentoRate = new ArrayList<>();
    private ArrayList<dataDataTre> dataPagamentoRiduzioni = new ArrayList<>();

    /**
     * Holds the contract fields read by getDettaglioContratto; the two lists collect the rows
     * shown under VociContrattoRate and VociContrattoVSG.
     */
    private HashMap<String, String> dataContratto = new HashMap<>();
    private ArrayList<dataDataTre> dataContrattoRate = new ArrayList<>();
    private ArrayList<dataDataTre> dataContrattoVSG = new ArrayList<>();

    /**
     * Values copied from the intent in onCreate. contrattoDettaglio is set only for "Contratti";
     * iscrizione, rata and prgEmissione are set for the other three. Several inner tasks read
     * these activity fields, not their own parameters, when they start the next step.
     */
    String provenienza = null;
    String titoloPagina = null;
    String iscrizione = null;
    String rata = null;
    String prgEmissione = null;
    String contrattoDettaglio = null;

    /**
     * Recreated by each refreshAdapter. The first task of every chain calls showLoading in
     * onPreExecute, and each later hideLoading is guarded by isShowing, so hiding it twice on one
     * path is harmless.
     */
    private serviceLoad serviceLoad;
    /**
     * Null until onResume runs with a connection, which is why onCreateOptionsMenu checks it
     * before reading isloadReward.
     */
    private serviceReward rewardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Imposto layout e dati in base alla sezione di provenienza
        Intent intent = getIntent();
        provenienza = intent.getStringExtra("provenienza");
        assert provenienza != null;
        switch (provenienza) {
            // Only this branch reads contrattoDettaglio; it is the single parameter of
            // getDettaglioContratto and of the two tasks that follow it.
            case "Contratti":
                titoloPagina = "Dettaglio Contratto";
                contrattoDettaglio = intent.getStringExtra("contrattoDettaglio");
                setContentView(R.layout.act_dettaglio_contratto);
                // The scroll view starts hidden so that partly filled sections are not seen while
                // the contract chain runs; getDettaglioContrattoVSG shows it at the end.
                linear = findViewById(R.id.linear);assert(linear != null); linear.setVisibility(View.GONE);
                listVociContrattoRate = findViewById(R.id.listVociContrattoRate); assert(listVociContrattoRate != null);
                VociContrattoRate = findViewById(R.id.VociContrattoRate); assert(VociContrattoRate != null);
                listVociContrattoVSG = findViewById(R.id.listVociContrattoVSG); assert(listVociContrattoVSG != null);
                VociContrattoVSG = findViewById(R.id.VociContrattoVSG); assert(VociContrattoVSG != null);
                break;

            // This layout has no linear field: the rata screen is revealed only through
            // swipe_refresh, which showDialogRata makes visible.
            case "Rate":
                titoloPagina = "Dettaglio Rata";
                iscrizione = intent.getStringExtra("iscrizione");
                rata = intent.getStringExtra("rata");
                prgEmissione = intent.getStringExtra("prgEmissione");
                setContentView(R.layout.act_dettaglio_rata);
                listVociRetribuite = findViewById(R.id.listVociRetribuite); assert(listVociRetribuite != null);
                listVociRitenute = findViewById(R.id.listVociRitenute); assert(listVociRitenute != null);
                listVociRiduzioni = findViewById(R.id.listVociRiduzioni); assert(listVociRiduzioni != null);
                listVociConguagli = findViewById(R.id.listVociConguagli); assert(listVociConguagli != null);

                VociRetribuite = findViewById(R.id.VociRetribuite); assert(VociRetribuite != null);
                VociRitenute = findViewById(R.id.VociRitenute); assert(VociRitenute != null);
                VociRiduzioni = findViewById(R.id.VociRiduzioni); assert(VociRiduzioni != null);
                VociConguagli = findViewById(R.id.VociConguagli); assert(VociConguagli != null);
                break;

            // Same three extras as "Rate", but a payment layout whose scroll view stays hidden
            // until getDettaglioPagamentoRiduzioni finishes.
            case "Pagamenti":
                titoloPagina = "Dettaglio Pagamento";
                iscrizione = intent.getStringExtra("iscrizione");
                rata = intent.getStringExtra("rata");
                prgEmissione = intent.getStringExtra("prgEmissione");
                setContentView(R.layout.act_dettaglio_pagamento);
                linear = findViewById(R.id.linear);assert(linear != null); linear.setVisibility(View.GONE);
                listVociPagamentoRate = findViewById(R.id.listVociPagamentoRate); assert(listVociPagamentoRate != null);
                VociPagamentoRate = findViewById(R.id.VociPagamentoRate); assert(VociPagamentoRate != null);
                listVociPagamentoRiduzioni = findViewById(R.id.listVociPagamentoRiduzioni); assert(listVociPagamentoRiduzioni != null);
                VociPagamentoRiduzioni = findViewById(R.id.VociPagamentoRiduzioni); assert(VociPagamentoRiduzioni != null);
                break;

            // The payment-method layout binds no list views; showDialogPagamentoModalita fills its
            // TextViews by id once both requests end.
            case "IBAN":
                titoloPagina = "Modalità di Pagamento";
                iscrizione = intent.getStringExtra("iscrizione");
                rata = intent.getStringExtra("rata");
                prgEmissione = intent.getStringExtra("prgEmissione");
                setContentView(R.layout.act_dettaglio_modalita);
                break;
        }

        //Gestione Admob
        serviceBanner.getBannerAd(mActivity, mContext, false);

        //Inizializzo la toolbar e imposto il titolo
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar id must exist in every layout set above, since the title and the navigation
        // listener are attached to it right after.
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle(titoloPagina);

        //Gestione click sul bottone indietro in ActionBar(Toolbar) che mi riporta alla MainActivity
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        //Dichiarazione di textError per mostrare eventuali errori
        textError = findViewById(R.id.txtError);
        // Looked up after setContentView so it resolves in whichever layout the switch chose.
        cardView = findViewById(R.id.cardView);

        //SwipeRefreshLayout per poter effettuare il refresh contenuto chiamando refreshAdapter()
        swipe_refresh = findViewById(R.id.swipe_refresh_layout);
        // A swipe reruns the whole load, replacing the loader and all collected data before
        // starting the chain again.
        swipe_refresh.setOnRefreshListener(this::refreshAdapter);

        //Primo caricamento dei dati
        refreshAdapter();
    }

    /**
     * Resets state, hides the error card and content, then either shows an offline message or
     * starts the first task of the chain for provenienza. The tasks run asynchronously, so
     * setRefreshing(false) at the end stops the swipe spinner at once and the serviceLoad dialog
     * stands in for it while the chain runs.
     */
    private void refreshAdapter() {
        // A new loader per refresh; tasks read this field when they run, so they use the loader of
        // the latest refresh.
        serviceLoad = new serviceLoad(mContext);

        // Fresh collections keep rows from a previous load from being added twice to the adapters,
        // and give getDettaglioRata the empty dataRata its "no match" check depends on.
        this.dataRata = new HashMap<>();
        this.dataRataVociRetribuite = new ArrayList<>();
        this.dataRataRitenute = new ArrayList<>();
        this.dataRataRiduzioni = new ArrayList<>();
        this.dataRataConguagli = new ArrayList<>();

        this.dataPagamento = new HashMap<>();
        this.dataPagamentoRate = new ArrayList<>();
        this.dataPagamentoRiduzioni = new ArrayList<>();

        this.dataContratto = new HashMap<>();
        this.dataContrattoRate = new ArrayList<>();
        this.dataContrattoVSG = new ArrayList<>();

        //Nascondo eventuali errori prima di ogni chiamata
        other.showErrorLayout(cardView, textError, "", false);
        // Content stays hidden until a showDialog* method runs; on the offline path it stays
        // hidden and only the error card shows.
        swipe_refresh.setVisibility(View.GONE);

        //Con sistema totalmente offline mostro errore di connessione
        if (!main.checkConnettivity(mContext)) {
            // Offline: the section name is put into the offline_show string through its format
            // placeholder, so the message names what could not be shown.
            switch (provenienza) {
                case "Contratti":
                    other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "i Dettagli del Contratto"), true);
                    break;
                case "Rate":
                    other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "i Dettagli della Rata"), true);
                    break;
                case "Pagamenti":
                    other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "i Dettagli del Pagamento"), true);
                    break;
                case "IBAN":
                    other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "la Modalità di Pagamento"), true);
                    break;
                default:
                    // Reached only for a provenienza outside the four labels; it uses the general
                    // offline_msg string with the app name instead.
                    other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_msg), "MideTec+"), true);
            }
        } else {
            //Con la connessione attiva avvio il caricamento della sezione richiesta
            switch (provenienza) {
                case "Contratti":
                    // The contract chain needs only the contract identifier; getDettaglioContratto
                    // reads it as params[0].
                    String[] getContrattoParams = {contrattoDettaglio};
                    new activityStipendialeDettagli.getDettaglioContratto().execute(getContrattoParams);
                    break;
                case "Rate":
                    // Order is iscrizione, rata, prgEmissione, which is the order getDettaglioRata
                    // reads from params[0..2]; the payment and payment-method tasks use the same
                    // order.
                    String[] getRataParams = {iscrizione, rata, prgEmissione};
                    new activityStipendialeDettagli.getDettaglioRata().execute(getRataParams);
                    break;
                case "Pagamenti":
                    String[] getPagamentoParams = {iscrizione, rata, prgEmissione};
                    new activityStipendialeDettagli.getDettaglioPagamento().execute(getPagamentoParams);
                    break;
                case "IBAN":
                    // Starts the two-step payment-method chain; unlike the other switch, no
                    // default case exists, so an unknown provenienza starts nothing and leaves
                    // swipe_refresh hidden.
                    String[] getModalitaParams = {iscrizione, rata, prgEmissione};
                    new activityStipendialeDettagli.getModalitaPagamentoCedolino().execute(getModalitaParams);
                    break;
            }
        }

        //Stop Refresh
        swipe_refresh.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checked on every resume: without a connection the error page opens; with one, the ads are
     * prepared before the menu needs them.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            //Preparo interstitial e reward se non ancora caricati
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            // An ad is created only when getAd returns null, so resuming does not start another
            // load over a ready one.
            if (interstitial.getAd() == null) interstitial.createAd();

            // A new serviceReward on every online resume; createReward runs only when it has no
            // reward yet.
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
        // Builds the help menu on each invalidation, so the reward item's visibility is recomputed
        // each time.
        getMenuInflater().inflate(R.menu.menu_help, menu);

        MenuItem reward = menu.findItem(R.id.reward);
        // Shown only when a reward manager exists and reports a loaded reward; offline resumes
        // leave rewardManager null and keep the item hidden.
        reward.setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reward) {
            // The reward item is visible only when rewardManager is non-null, so this call does
            // not meet a null manager through the menu; invalidateOptionsMenu then rebuilds the
            // menu so the item's visibility is refreshed.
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
            // Both this item and mef_assistenza open the same mef_help string.
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (id == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        // true is returned for every item, matched or not, so the menu event never reaches the
        // superclass.
        return true;
    }

    /**
     * Second step of the rata chain, started only by getDettaglioRata after a matching row. It
     * adds three authorization values to dataRata and then starts getVociRetribuite; every other
     * outcome ends the chain with a message.
     */
    private class getIntestazioneRata extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            // This task receives prgEmissione first and rata second, the reverse of the
            // three-value order used by getDettaglioRata.
            String prgEmissione = params[0];
            String rata = params[1];

            // The URL is built from the midetec_intestazione_rata template with two values, and
            // midetec_referrer_rata is passed as referrer; no timestamp is added here.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_intestazione_rata), prgEmissione, rata), mContext.getString(R.string.midetec_referrer_rata));
        }

        @Override
        protected void onPostExecute(String response) {
            // The response is a string: the case labels are the markers the code treats as failure
            // states, and any other text is parsed as JSON.
            switch (response) {
                // "null" means no data for the rata: an error message, and the chain stops here
                // without calling showDialogRata.
                case "null":
                    other.showErrorLayout(cardView, textError, "Non ci sono dettagli da mostrare per questa rata.", true);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                case "noResponse":
                case "IOException":
                case "Exception":
                case "SocketTimeoutException":
                case "notFound":
                    other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_rate), true);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                // A response containing the {"NO":""} marker is shown as a not-authorized message;
                // an empty JSON object as "no details"; a parse failure as notfound_msg_rate. Only
                // a non-empty object continues.
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}")) {
                        other.showErrorLayout(cardView, textError, "Sembra che non sei autorizzato a vedere il dettaglio della rata. Il dettaglio rata è, di norma, riservato ai Contratti Scuola a Tempo Determinato.", true);
                        if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            if (jsonObi.length() > 0) {
                                // optString returns "" for a missing key, so these three entries
                                // are always present once this branch runs, as showDialogRata
                                // later expects.
                                dataRata.put("codiceSpesa", jsonObi.optString("codiceSpesa"));
                                dataRata.put("dataAutorizzazione", jsonObi.optString("dataAutorizzazione"));
                                dataRata.put("dataAutorizzazioneSpesa", jsonObi.optString("dataAutorizzazioneSpesa"));
                                // prgEmissione and rata here are the activity's fields, not locals
                                // from doInBackground, which are out of scope in this method.
                                String[] getVociRetribuiteParams = {prgEmissione, rata};
                                new activityStipendialeDettagli.getVociRetribuite().execute(getVociRetribuiteParams);
                            } else {
                                other.showErrorLayout(cardView, textError, "Non ci sono dettagli da mostrare per questa rata.", true);
                                if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                            }
                        } catch (JSONException ignored) {
                            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_rate), true);
                            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                        }
                    }
                    break;
            }
        }

        /**
         * If the background step fails the chain stops: the loader is hidden and the rata error
         * text is shown.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Nascondo SwipeRefreshLayout e Preloader
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
            swipe_refresh.setVisibility(View.GONE);

            //Mostro l'errore perché la chiamata non è andata a buon fine
            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_rate), true);
        }
    }

    /**
     * Third step of the rata chain. Every outcome except "slogged" starts getRitenute, so a
     * missing or empty list only hides its own section.
     */
    private class getVociRetribuite extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            String prgEmissione = params[0];
            String rata = params[1];

            // The value from other.getMilliseconds is the third format argument of the
            // midetec_voci_retribuite template, after prgEmissione and rata.
            long timestamp = other.getMilliseconds();
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_voci_retribuite), prgEmissione, rata, timestamp), mContext.getString(R.string.midetec_referrer_rata));
        }

        @Override
        protected void onPostExecute(String response) {
            // All failure markers are treated as an empty section, unlike the first two steps
            // where the same markers end the chain with an error.
            switch (response) {
                case "null":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "notFound":
                case "SocketTimeoutException": {
                    //Nessuna voce retribuita da mostrare e la procedura prosegue
                    VociRetribuite.setVisibility(View.GONE);

                    // Passes the activity's prgEmissione and rata, the pair the later rata steps
                    // also expect.
                    String[] getRitenuteParams = {prgEmissione, rata};
                    new activityStipendialeDettagli.getRitenute().execute(getRitenuteParams);
                    break;
                }
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                // Besides the not-authorized marker, a literal {"data":[]} is recognized as an
                // empty list without parsing.
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}") || response.contains("{\"data\":[]}")) {
                        //Nessuna voce retribuita da mostrare e la procedura prosegue
                        VociRetribuite.setVisibility(View.GONE);

                        String[] getRitenuteParams = {prgEmissione, rata};
                        new activityStipendialeDettagli.getRitenute().execute(getRitenuteParams);
                    } else {
                        try {
                            // getJSONArray throws JSONException when "data" is missing or not an
                            // array; the catch then hides the section and continues.
                            JSONObject jsonObi = new JSONObject(response);
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                // Header row: its name and value are the column titles the adapter
                                // shows above the rows.
                                dataData data = new dataData();
                                data.name = "VOCE";
                                data.value = "LORDO";
                                dataRataVociRetribuite.add(data);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    // Each element of "data" must itself be an array; an element
                                    // that is not throws JSONException into the catch.
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    dataData d = new dataData();
                                    // Column 2 becomes the label and column 6 the amount;
                                    // optString gives "" for a short row instead of failing.
                                    d.name = row.optString(2);
                                    d.value = row.optString(6);
                                    dataRataVociRetribuite.add(d);
                                }
                                adapterData adapter = new adapterData(mActivity, mContext, dataRataVociRetribuite, true);
                                listVociRetribuite.setAdapter(adapter);
                                // Height is set from the items after the adapter is attached, so
                                // all rows are measured.
                                other.setListViewHeightBasedOnChildren(listVociRetribuite);
                            } else {
                                //Nascondo il layout
                                VociRetribuite.setVisibility(View.GONE);
                            }

                            // Started after the list is filled or hidden, so the next step runs
                            // exactly once on this path.
                            String[] getRitenuteParams = {prgEmissione, rata};
                            new activityStipendialeDettagli.getRitenute().execute(getRitenuteParams);
                        } catch (JSONException ignored) {
                            //Nessuna voce retribuita da mostrare e la procedura prosegue
                            VociRetribuite.setVisibility(View.GONE);

                            String[] getRitenuteParams = {prgEmissione, rata};
                            new activityStipendialeDettagli.getRitenute().execute(getRitenuteParams);
                        }
                    }
                    break;
            }
        }

        /**
         * A failed background step hides only this section and moves on, the same as an error
         * marker.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Nessuna voce retribuita da mostrare e la procedura prosegue
            VociRetribuite.setVisibility(View.GONE);

            String[] getRitenuteParams = {prgEmissione, rata};
            new activityStipendialeDettagli.getRitenute().execute(getRitenuteParams);
        }
    }

    /**
     * Fourth step of the rata chain, built like getVociRetribuite; every outcome except "slogged"
     * starts getRiduzioni.
     */
    private class getRitenute extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            String prgEmissione = params[0];
            String rata = params[1];

            long timestamp = other.getMilliseconds();
            // Uses the midetec_dettaglio_ritenute template with prgEmissione, rata and the
            // millisecond value.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_dettaglio_ritenute), prgEmissione, rata, timestamp), mContext.getString(R.string.midetec_referrer_rata));
        }

        @Override
        protected void onPostExecute(String response) {
            switch (response) {
                case "null":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "notFound":
                case "SocketTimeoutException": {
                    //Nessuna ritenuta da mostrare e la procedura prosegue
                    VociRitenute.setVisibility(View.GONE);

                    String[] getRiduzioniParams = {prgEmissione, rata};
                    new activityStipendialeDettagli.getRiduzioni().execute(getRiduzioniParams);
                    break;
                }
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}") || response.contains("{\"data\":[]}")) {
                        //Nascondo la View
                        VociRitenute.setVisibility(View.GONE);

                        String[] getRiduzioniParams = {prgEmissione, rata};
                        new activityStipendialeDettagli.getRiduzioni().execute(getRiduzioniParams);
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                //Generazione delle view tramite Adapter
                                dataData data = new dataData();
                                data.name = "VOCE";
                                data.value = "IMPORTO";
                                dataRataRitenute.add(data);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    dataData d = new dataData();
                                    // Unlike the previous step the label comes from column 1; the
                                    // amount is column 6 again.
                                    d.name = row.optString(1);
                                    d.value = row.optString(6);
                                    dataRataRitenute.add(d);
                                }
                                adapterData adapter = new adapterData(mActivity, mContext, dataRataRitenute, true);
                                listVociRitenute.setAdapter(adapter);
                                other.setListViewHeightBasedOnChildren(listVociRitenute);
                            } else {
                                //Nascondo la View
                                VociRitenute.setVisibility(View.GONE);
                            }

                            String[] getRiduzioniParams = {prgEmissione, rata};
                            // Continues to riduzioni after the list is bound or hidden.
                            new activityStipendialeDettagli.getRiduzioni().execute(getRiduzioniParams);
                        } catch (JSONException ignored) {
                            //Nascondo la View
                            VociRitenute.setVisibility(View.GONE);

                            String[] getRiduzioniParams = {prgEmissione, rata};
                            new activityStipendialeDettagli.getRiduzioni().execute(getRiduzioniParams);
                        }
                    }
                    break;
            }
        }

        /**
         * Failure of the background step is treated like an empty ritenute list.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Nessuna ritenuta da mostrare e la procedura prosegue
            VociRitenute.setVisibility(View.GONE);

            String[] getRiduzioniParams = {prgEmissione, rata};
            new activityStipendialeDettagli.getRiduzioni().execute(getRiduzioniParams);
        }
    }

    /**
     * Fifth step of the rata chain; every outcome except "slogged" starts getConguagli.
     */
    private class getRiduzioni extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            String prgEmissione = params[0];
            String rata = params[1];

            long timestamp = other.getMilliseconds();
            // Uses the midetec_dettaglio_riduzioni template with the same three arguments as the
            // previous steps.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_dettaglio_riduzioni), prgEmissione, rata, timestamp), mContext.getString(R.string.midetec_referrer_rata));
        }

        @Override
        protected void onPostExecute(String response) {
            switch (response) {
                case "null":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "notFound":
                case "SocketTimeoutException": {
                    //Nessuna riduzione da mostrare e la procedura prosegue
                    VociRiduzioni.setVisibility(View.GONE);

                    String[] getConguagliParams = {prgEmissione, rata};
                    new activityStipendialeDettagli.getConguagli().execute(getConguagliParams);
                    break;
                }
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}") || response.contains("{\"data\":[]}")) {
                        //Nessuna riduzione da mostrare e la procedura prosegue
                        VociRiduzioni.setVisibility(View.GONE);

                        String[] getConguagliParams = {prgEmissione, rata};
                        new activityStipendialeDettagli.getConguagli().execute(getConguagliParams);
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                dataData data = new dataData();
                                data.name = "VOCE";
                                data.value = "IMPORTO";
                                dataRataRiduzioni.add(data);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    dataData d = new dataData();
                                    // The label is column 2 with only its first letter in upper
                                    // case, followed by columns 5 and 6 in parentheses: "ABC", "x"
                                    // and "y" give "Abc (x/y)". substring(0, 1) expects column 2
                                    // to be non-empty; the amount comes from column 9.
                                    d.name = row.optString(2).substring(0, 1).toUpperCase() + row.optString(2).substring(1).toLowerCase() + " (" + row.optString(5) + "/" + row.optString(6) + ")";
                                    d.value = row.optString(9);
                                    dataRataRiduzioni.add(d);
                                }
                                adapterData adapter = new adapterData(mActivity, mContext, dataRataRiduzioni, true);
                                listVociRiduzioni.setAdapter(adapter);
                                other.setListViewHeightBasedOnChildren(listVociRiduzioni);
                            } else {
                                //Nascondo la View
                                VociRiduzioni.setVisibility(View.GONE);
                            }

                            String[] getConguagliParams = {prgEmissione, rata};
                            // Started after the list is set or hidden, as in the previous steps.
                            new activityStipendialeDettagli.getConguagli().execute(getConguagliParams);
                        } catch (JSONException ignored) {
                            //Nascondo la View
                            VociRiduzioni.setVisibility(View.GONE);

                            String[] getConguagliParams = {prgEmissione, rata};
                            new activityStipendialeDettagli.getConguagli().execute(getConguagliParams);
                        }
                    }
                    break;
            }
        }

        /**
         * Failure of the background step hides this section only.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Nessuna riduzione da mostrare e la procedura prosegue
            VociRiduzioni.setVisibility(View.GONE);

            String[] getConguagliParams = {prgEmissione, rata};
            new activityStipendialeDettagli.getConguagli().execute(getConguagliParams);
        }
    }

    /**
     * Last step of the rata chain. Every outcome except "slogged" fills the screen with
     * showDialogRata and hides the loader.
     */
    private class getConguagli extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            String prgEmissione = params[0];
            String rata = params[1];

            long timestamp = other.getMilliseconds();
            // Uses the midetec_conguagli template with prgEmissione, rata and the millisecond
            // value.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_conguagli), prgEmissione, rata, timestamp), mContext.getString(R.string.midetec_referrer_rata));
        }

        @Override
        protected void onPostExecute(String response) {
            switch (response) {
                case "null":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "notFound":
                case "SocketTimeoutException":
                    //Nessun conguaglio da mostrare e la procedura prosegue
                    VociConguagli.setVisibility(View.GONE);

                    // Every key read here was filled earlier: twelve by getDettaglioRata's
                    // matching row and three by getIntestazioneRata, the only way this task is
                    // reached, so showDialogRata receives fifteen non-null strings.
                    showDialogRata(mActivity, mContext, dataRata.get("contratto"), dataRata.get("rataDa"), dataRata.get("rataA"), dataRata.get("statoLavorazione"), dataRata.get("dataEsigibilita"), dataRata.get("lordo"), dataRata.get("ritPrevLav"), dataRata.get("ritPrevDat"), dataRata.get("ritIrap"), dataRata.get("ritFiscali"), dataRata.get("importoConguaglio"), dataRata.get("importoNetto"), dataRata.get("codiceSpesa"), dataRata.get("dataAutorizzazione"), dataRata.get("dataAutorizzazioneSpesa"));
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}") || response.contains("{\"data\":[]}")) {
                        //Nessun conguaglio da mostrare e la procedura prosegue
                        VociConguagli.setVisibility(View.GONE);

                        showDialogRata(mActivity, mContext, dataRata.get("contratto"), dataRata.get("rataDa"), dataRata.get("rataA"), dataRata.get("statoLavorazione"), dataRata.get("dataEsigibilita"), dataRata.get("lordo"), dataRata.get("ritPrevLav"), dataRata.get("ritPrevDat"), dataRata.get("ritIrap"), dataRata.get("ritFiscali"), dataRata.get("importoConguaglio"), dataRata.get("importoNetto"), dataRata.get("codiceSpesa"), dataRata.get("dataAutorizzazione"), dataRata.get("dataAutorizzazioneSpesa"));
                        if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                dataData data = new dataData();
                                data.name = "VOCE";
                                data.value = "IMPORTO";
                                dataRataConguagli.add(data);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    dataData d = new dataData();
                                    // Conguagli rows take the label from column 1 and the amount
                                    // from column 2, a different layout from the other rata
                                    // sections.
                                    d.name = row.optString(1);
                                    d.value = row.optString(2);
                                    dataRataConguagli.add(d);
                                }
                                adapterData adapter = new adapterData(mActivity, mContext, dataRataConguagli, true);
                                listVociConguagli.setAdapter(adapter);
                                other.setListViewHeightBasedOnChildren(listVociConguagli);
                            } else {
                                //Nascondo la View
                                VociConguagli.setVisibility(View.GONE);
                            }

                            // The screen is filled after the list is bound, and the loader is
                            // hidden last.
                            showDialogRata(mActivity, mContext, dataRata.get("contratto"), dataRata.get("rataDa"), dataRata.get("rataA"), dataRata.get("statoLavorazione"), dataRata.get("dataEsigibilita"), dataRata.get("lordo"), dataRata.get("ritPrevLav"), dataRata.get("ritPrevDat"), dataRata.get("ritIrap"), dataRata.get("ritFiscali"), dataRata.get("importoConguaglio"), dataRata.get("importoNetto"), dataRata.get("codiceSpesa"), dataRata.get("dataAutorizzazione"), dataRata.get("dataAutorizzazioneSpesa"));
                            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                        } catch (JSONException ignored) {
                            //Nascondo la View
                            VociConguagli.setVisibility(View.GONE);

                            showDialogRata(mActivity, mContext, dataRata.get("contratto"), dataRata.get("rataDa"), dataRata.get("rataA"), dataRata.get("statoLavorazione"), dataRata.get("dataEsigibilita"), dataRata.get("lordo"), dataRata.get("ritPrevLav"), dataRata.get("ritPrevDat"), dataRata.get("ritIrap"), dataRata.get("ritFiscali"), dataRata.get("importoConguaglio"), dataRata.get("importoNetto"), dataRata.get("codiceSpesa"), dataRata.get("dataAutorizzazione"), dataRata.get("dataAutorizzazioneSpesa"));
                            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                        }
                    }
                    break;
            }
        }

        /**
         * A failed background step still fills the screen from dataRata, without the conguagli
         * section.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Nessun conguaglio da mostrare e la procedura prosegue
            VociConguagli.setVisibility(View.GONE);

            showDialogRata(mActivity, mContext, dataRata.get("contratto"), dataRata.get("rataDa"), dataRata.get("rataA"), dataRata.get("statoLavorazione"), dataRata.get("dataEsigibilita"), dataRata.get("lordo"), dataRata.get("ritPrevLav"), dataRata.get("ritPrevDat"), dataRata.get("ritIrap"), dataRata.get("ritFiscali"), dataRata.get("importoConguaglio"), dataRata.get("importoNetto"), dataRata.get("codiceSpesa"), dataRata.get("dataAutorizzazione"), dataRata.get("dataAutorizzazioneSpesa"));
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
        }
    }

    /**
     * First step of the rata chain. It finds, among the rows returned, the one whose detail button
     * carries the requested prgEmissione and rata, copies its columns into dataRata and starts
     * getIntestazioneRata.
     */
    private class getDettaglioRata extends AsyncTask<String[], String, String> {

        /**
         * Set in doInBackground and read in onPostExecute to compare with each row; they shadow
         * the activity's fields of the same names inside this class.
         */
        private String prgEmissione;
        private String rata;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loader opens here and stays open through the whole rata chain; getConguagli or
            // an error branch closes it.
            serviceLoad.showLoading(mContext.getString(R.string.waiting), false);
        }

        @Override
        protected String doInBackground(String[] params) {
            String iscrizione = params[0];
            // params[1] and params[2] are kept in the task's fields, while iscrizione is only used
            // to build the URL.
            rata = params[1];
            prgEmissione = params[2];

            long timestamp = other.getMilliseconds();
            // iscrizione fills both the first and the fourth placeholder of midetec_dettaglio_rata,
            // and the timestamp is the fifth.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_dettaglio_rata), iscrizione, rata, prgEmissione, iscrizione, timestamp), mContext.getString(R.string.midetec_referrer_rata));
        }

        @Override
        protected void onPostExecute(String response) {
            // "null" and the failure markers end the chain here with a message, since the later
            // steps depend on dataRata.
            switch (response) {
                case "null":
                    other.showErrorLayout(cardView, textError, "Non ci sono dettagli da mostrare per questa rata.", true);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                case "noResponse":
                case "IOException":
                case "Exception":
                case "SocketTimeoutException":
                case "notFound":
                    other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_rate), true);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}")) {
                        // The not-authorized text is shown for any response containing the
                        // {"NO":""} marker, before any JSON parsing.
                        other.showErrorLayout(cardView, textError, "Sembra che non sei autorizzato a vedere il dettaglio della rata. Il dettaglio rata è, di norma, riservato ai Contratti Scuola a Tempo Determinato.", true);
                        if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            // The response must be an object with a "data" array of arrays;
                            // otherwise JSONException goes to the catch below.
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                // Rows are visited in order until the first one whose button codes
                                // match.
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    //Estraggo progressivo emissione e rata dal pulsante di dettaglio
                                    String[] subDati = row.optString(11).replace("<div class='SPT_dettaglioButton' href='#' onclick=\"showDettaglioRata(", "").replace(")\"></div>", "").replace("'", "").split(",");
                                    // Column 11 holds the detail button markup; removing its
                                    // opening and closing text and the quotes leaves the two
                                    // codes: for showDettaglioRata('A','B') subDati becomes ["A",
                                    // "B"], so index 0 is prgEmissione and index 1 is rata.
                                    String codRata = subDati[1];
                                    String codPrgEmissione = subDati[0];

                                    // Only rows whose codes equal both the requested rata and
                                    // prgEmissione fill dataRata and start getIntestazioneRata.
                                    // Other rows are skipped, and the first match ends the loop.
                                    // If no row matches, the "no details" message closes the
                                    // loader below.
                                    if (codRata.equals(rata) && codPrgEmissione.equals(prgEmissione)) {
                                        // Columns 0 to 4 are stored as they come; columns 5 to 10
                                        // lose their "." characters, so "1.234,56" is stored as
                                        // "1234,56" with the comma kept.
                                        dataRata.put("contratto", row.optString(0));
                                        dataRata.put("rataDa", row.optString(1));
                                        dataRata.put("rataA", row.optString(2));
                                        dataRata.put("statoLavorazione", row.optString(3));
                                        dataRata.put("dataEsigibilita", row.optString(4));
                                        dataRata.put("lordo", row.optString(5).replace(".",""));
                                        dataRata.put("ritPrevLav", row.optString(6).replace(".",""));
                                        dataRata.put("ritPrevDat", row.optString(7).replace(".",""));
                                        dataRata.put("ritIrap", row.optString(8).replace(".",""));
                                        dataRata.put("ritFiscali", row.optString(9).replace(".",""));
                                        dataRata.put("importoConguaglio", row.optString(10).replace(".",""));
                                        // The net amount is lordo (column 5) minus ritPrevLav
                                        // (column 6). Both are first turned from the Italian
                                        // format into a double: drop the "." thousands separators,
                                        // then change "," to ".". Example: "1.234,56" and "123,45"
                                        // give 1234.56 − 123.45 = 1111.11, stored as "1111,11".
                                        // Both columns must hold numbers: parseDouble throws
                                        // NumberFormatException on "" or on text, and the catch
                                        // below shows the error for it.
                                        String importoNetto = String.valueOf(other.round(Double.parseDouble(row.optString(5).replace(".","").replace(",",".")) - Double.parseDouble(row.optString(6).replace(".","").replace(",",".")), 2));
                                        // The computed value uses "." as its decimal point;
                                        // replacing it with "," gives the same Italian style as
                                        // the other amounts.
                                        dataRata.put("importoNetto", importoNetto.replace(".",","));

                                        // Passed as prgEmissione then rata, the order
                                        // getIntestazioneRata reads.
                                        String[] getIntestazioneRataParams = {prgEmissione, rata};
                                        new activityStipendialeDettagli.getIntestazioneRata().execute(getIntestazioneRataParams);
                                        // Leaves the loop after the first match, so the next step
                                        // starts at most once.
                                        break;
                                    }
                                }
                            }
                            // dataRata is still empty when "data" was empty or no row matched;
                            // both cases show the "no details" message and close the loader.
                            if (dataRata.isEmpty()) {
                                other.showErrorLayout(cardView, textError, "Non ci sono dettagli da mostrare per questa rata.", true);
                                if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                            }
                        } catch (JSONException | NumberFormatException | IndexOutOfBoundsException ignored) {
                            // Besides JSON errors, this catches NumberFormatException from the
                            // amount parsing and IndexOutOfBoundsException when a button cell
                            // yields fewer than two codes.
                            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_rate), true);
                            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                        }
                    }
                    break;
            }
        }

        /**
         * A failed background step ends the rata chain with the generic rata error.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Mostro l'errore perché la chiamata non è andata a buon fine
            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_rate), true);
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
        }

    }

    /**
     * First step of the payment chain. It reads one JSON object, fills the payment TextViews
     * through showDialogPagamento, then starts getDettaglioPagamentoRate.
     */
    private class getDettaglioPagamento extends AsyncTask<String[], String, String> {

        /**
         * Holds the requested rata from params[1]; onPostExecute refers to it as this.rata because
         * a local variable of the same name is declared there.
         */
        String rata;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loader opens here; this task closes it as soon as a response arrives.
            serviceLoad.showLoading(mContext.getString(R.string.waiting), false);
        }

        @Override
        protected String doInBackground(String[] params) {
            String iscrizione = params[0];
            this.rata = params[1];
            String prgEmissione = params[2];

            // Uses the midetec_dettaglio_pagamento template with iscrizione, rata and
            // prgEmissione, with no timestamp.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_dettaglio_pagamento), iscrizione, rata, prgEmissione), mContext.getString(R.string.midetec_referrer_dettaglio_pagamenti));
        }

        @Override
        protected void onPostExecute(String response) {
            // "null" and the failure markers end the chain; only text that is none of these
            // markers reaches the parsing branch.
            switch (response) {
                case "null":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    other.showErrorLayout(cardView, textError, "Non ci sono dettagli da mostrare per questo ordine di pagamento.", true);
                    break;
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "noResponse":
                case "notFound":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_pagamenti), true);
                    break;
                default:
                    // The loader is closed before parsing, so getDettaglioPagamentoRate and
                    // getDettaglioPagamentoRiduzioni run without it, and the scroll view stays
                    // hidden until the last step.
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}")) {
                        if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                        other.showErrorLayout(cardView, textError, "Sembra che non sei autorizzato a vedere il dettaglio del pagamento. Il dettaglio pagamenti è, di norma, riservato ai Contratti Scuola a Tempo Determinato.", true);
                    } else {
                        try {
                            // The raw response is wrapped as the only element of a "data" array; a
                            // single JSON object gives length 1, and org.json accepts the
                            // single-quoted key.
                            JSONObject jsonObi = new JSONObject("{'data':[" + response + "]}");
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            // Exactly one element is needed; two comma-separated objects in the
                            // response give length 2 and the "no details" message.
                            if (jsonArr.length() == 1) {
                                JSONObject row = jsonArr.getJSONObject(0);

                                // This local rata is the value read from the response and shadows
                                // the task's field of the same name.
                                String rata = row.optString("rata");
                                String progrEmissione = row.optString("progrEmissione");
                                String rataEmissione = row.optString("rataEmissione");
                                String codStatoAssegno = row.optString("codStatoAssegno");
                                String impNetto = row.optString("impNetto");
                                String totaleIrpefNetta = row.optString("totaleIrpefNetta");
                                String codSimpi = row.optString("codSimpi");
                                String codCspesa = row.optString("codCspesa");
                                String capStip = row.optString("capStip");
                                String numPg = row.optString("numPg");
                                String numOrdinePagam = row.optString("numOrdinePagam");
                                String identBancaItalia = row.optString("identBancaItalia");
                                String croQuietanza = row.optString("croQuietanza");
                                String dataEsigibilita = row.optString("dataEsigibilita");
                                String rataElabAnnull = row.optString("rataElabAnnull");
                                String dataRiscossione = row.optString("dataRiscossione");
                                String codStornoBdi = row.optString("codStornoBdi");
                                String dataRifStorno = row.optString("dataRifStorno");
                                String codCspesaNbf = row.optString("codCspesaNbf");

                                // Each optString returns "" for a missing key, so every entry
                                // holds a string.
                                dataPagamento.put("rata", rata);
                                dataPagamento.put("progrEmissione", row.optString("progrEmissione"));
                                dataPagamento.put("rataEmissione", row.optString("rataEmissione"));
                                dataPagamento.put("codStatoAssegno", row.optString("codStatoAssegno"));
                                dataPagamento.put("impNetto", row.optString("impNetto"));
                                dataPagamento.put("totaleIrpefNetta", row.optString("totaleIrpefNetta"));
                                dataPagamento.put("codSimpi", row.optString("codSimpi"));
                                dataPagamento.put("codCspesa", row.optString("codCspesa"));
                                dataPagamento.put("capStip", row.optString("capStip"));
                                dataPagamento.put("numPg", row.optString("numPg"));
                                dataPagamento.put("numOrdinePagam", row.optString("numOrdinePagam"));
                                dataPagamento.put("identBancaItalia", row.optString("identBancaItalia"));
                                dataPagamento.put("croQuietanza", row.optString("croQuietanza"));
                                dataPagamento.put("dataEsigibilita", row.optString("dataEsigibilita"));
                                dataPagamento.put("rataElabAnnull", row.optString("rataElabAnnull"));
                                dataPagamento.put("dataRiscossione", row.optString("dataRiscossione"));
                                dataPagamento.put("codStornoBdi", row.optString("codStornoBdi"));
                                dataPagamento.put("dataRifStorno", row.optString("dataRifStorno"));
                                dataPagamento.put("codCspesaNbf", row.optString("codCspesaNbf"));

                                // The screen is filled before the rate and riduzioni requests
                                // start, so swipe_refresh becomes visible while the lists are
                                // still loading.
                                showDialogPagamento(mContext, rata, progrEmissione, rataEmissione, codStatoAssegno, impNetto, totaleIrpefNetta, codSimpi, codCspesa, capStip, numPg, numOrdinePagam, identBancaItalia, croQuietanza, dataEsigibilita, rataElabAnnull, dataRiscossione, codStornoBdi, dataRifStorno, codCspesaNbf);

                                // this.rata is the requested rata, while iscrizione and
                                // prgEmissione resolve to the activity's fields.
                                String[] getDettaglioPagamentoRateParams = {iscrizione, this.rata, prgEmissione};
                                new activityStipendialeDettagli.getDettaglioPagamentoRate().execute(getDettaglioPagamentoRateParams);
                            } else {
                                // A response that parses but is not one element shows "no details"
                                // and starts no follow-up request.
                                if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                                other.showErrorLayout(cardView, textError, "Non ci sono dettagli da mostrare per questo ordine di pagamento.", true);
                            }
                        } catch (JSONException ignored) {
                            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_pagamenti), true);
                        }
                    }
                    break;
            }
        }

        /**
         * A failed background step ends the payment chain with notfound_msg_pagamenti.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Mostro l'errore perché la chiamata non è andata a buon fine
            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_pagamenti), true);
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
        }

    }

    /**
     * Second step of the payment chain; every outcome except "slogged" starts
     * getDettaglioPagamentoRiduzioni with the same three values.
     */
    private class getDettaglioPagamentoRate extends AsyncTask<String[], String, String> {

        /**
         * Keeps the requested rata for onPostExecute, where iscrizione and prgEmissione come from
         * the activity instead.
         */
        String rata2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            String iscrizione = params[0];
            // params[1] is stored in the field and also kept as a local for building the URL.
            this.rata2 = params[1];
            String rata = params[1];
            String prgEmissione = params[2];

            long timestamp = other.getMilliseconds();
            // Uses the midetec_dettaglio_pagamento_rate template with iscrizione, rata,
            // prgEmissione and the millisecond value.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_dettaglio_pagamento_rate), iscrizione, rata, prgEmissione, timestamp), mContext.getString(R.string.midetec_referrer_dettaglio_pagamenti));
        }

        @Override
        protected void onPostExecute(String response) {
            switch (response) {
                case "null":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "notFound":
                case "SocketTimeoutException": {
                    //Nessuna rata da mostrare e la procedura prosegue
                    VociPagamentoRate.setVisibility(View.GONE);

                    // Failure markers hide the rate section and pass the saved rata on.
                    String[] getDettaglioPagamentoRiduzioniParams = {iscrizione, this.rata2, prgEmissione};
                    new activityStipendialeDettagli.getDettaglioPagamentoRiduzioni().execute(getDettaglioPagamentoRiduzioniParams);
                    break;
                }
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}") || response.contains("{\"data\":[]}")) {
                        //Nascondo la View
                        VociPagamentoRate.setVisibility(View.GONE);

                        String[] getDettaglioPagamentoRiduzioniParams = {iscrizione, this.rata2, prgEmissione};
                        new activityStipendialeDettagli.getDettaglioPagamentoRiduzioni().execute(getDettaglioPagamentoRiduzioniParams);

                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                //Generazione delle view tramite Adapter
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    dataDataTre d = new dataDataTre();
                                    // Each row becomes three fields: "Contratto: " with column 0,
                                    // a period from columns 3 and 4, and column 5 as the amount;
                                    // no header row is added for this adapter.
                                    d.voce = "Contratto: " + row.optString(0);
                                    d.periodo = "Periodo: " + row.optString(3) + " - " + row.optString(4);
                                    d.lordo = row.optString(5);
                                    dataPagamentoRate.add(d);
                                }
                                // Bound with false as adapterDataTre's last argument, unlike the
                                // VSG list which passes true.
                                adapterDataTre adapter = new adapterDataTre(mActivity, mContext, dataPagamentoRate, false);
                                listVociPagamentoRate.setAdapter(adapter);
                                other.setListViewHeightBasedOnChildren(listVociPagamentoRate);
                            } else {
                                //Nascondo la View
                                VociPagamentoRate.setVisibility(View.GONE);
                            }

                            String[] getDettaglioPagamentoRiduzioniParams = {iscrizione, this.rata2, prgEmissione};
                            new activityStipendialeDettagli.getDettaglioPagamentoRiduzioni().execute(getDettaglioPagamentoRiduzioniParams);
                        } catch (JSONException ignored) {
                            //Nascondo la View
                            VociPagamentoRate.setVisibility(View.GONE);

                            String[] getDettaglioPagamentoRiduzioniParams = {iscrizione, this.rata2, prgEmissione};
                            new activityStipendialeDettagli.getDettaglioPagamentoRiduzioni().execute(getDettaglioPagamentoRiduzioniParams);
                        }
                    }
                    break;
            }
        }

        /**
         * A failed background step hides the rate section and the chain goes on.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Nessuna rata da mostrare e la procedura prosegue
            VociPagamentoRate.setVisibility(View.GONE);

            String[] getDettaglioPagamentoRiduzioniParams = {iscrizione, this.rata2, prgEmissione};
            new activityStipendialeDettagli.getDettaglioPagamentoRiduzioni().execute(getDettaglioPagamentoRiduzioniParams);
        }
    }

    /**
     * Last step of the payment chain. Every outcome except "slogged" makes the scroll view visible
     * and closes the loader, with or without the riduzioni section.
     */
    private class getDettaglioPagamentoRiduzioni extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            String iscrizione = params[0];
            String rata = params[1];
            String prgEmissione = params[2];

            long timestamp = other.getMilliseconds();
            // Uses the midetec_dettaglio_pagamento_riduzioni template with iscrizione, rata,
            // prgEmissione and the millisecond value.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_dettaglio_pagamento_riduzioni), iscrizione, rata, prgEmissione, timestamp), mContext.getString(R.string.midetec_referrer_dettaglio_pagamenti));
        }

        @Override
        protected void onPostExecute(String response) {
            // Failure markers hide only this section; the payment screen is still revealed.
            switch (response) {
                case "null":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "notFound":
                case "SocketTimeoutException":
                    //Nessuna riduzione da mostrare e la procedura prosegue
                    VociPagamentoRiduzioni.setVisibility(View.GONE);

                    //Mostro lo scroll view della procedura
                    linear.setVisibility(View.VISIBLE);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}") || response.contains("{\"data\":[]}")) {
                        //Nascondo la View
                        VociPagamentoRiduzioni.setVisibility(View.GONE);
                        // Hidden here and again after the if/else; the second call is skipped by
                        // isShowing, and the scroll view is still shown below.
                        if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                //Generazione delle view tramite Adapter
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    dataDataTre d = new dataDataTre();
                                    // Columns 1 to 4 become "Motivo: " text, a period and the
                                    // amount, one column to the left of the rate rows' layout.
                                    d.voce = "Motivo: " + row.optString(1);
                                    d.periodo = "Periodo: " + row.optString(2) + " - " + row.optString(3);
                                    d.lordo = row.optString(4);
                                    dataPagamentoRiduzioni.add(d);
                                }
                                adapterDataTre adapter = new adapterDataTre(mActivity, mContext, dataPagamentoRiduzioni, false);
                                listVociPagamentoRiduzioni.setAdapter(adapter);
                                other.setListViewHeightBasedOnChildren(listVociPagamentoRiduzioni);
                            } else {
                                //Nascondo la View
                                VociPagamentoRiduzioni.setVisibility(View.GONE);
                            }
                        } catch (JSONException ignored) {
                            //Nascondo la View
                            VociPagamentoRiduzioni.setVisibility(View.GONE);
                        }
                    }

                    //Mostro lo scroll view della procedura
                    linear.setVisibility(View.VISIBLE);

                    //Fine della procedura: nascondo il caricamento
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
            }
        }

        /**
         * A failed background step still reveals the payment screen without the riduzioni section.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Nessuna riduzione da mostrare e la procedura prosegue
            VociPagamentoRiduzioni.setVisibility(View.GONE);

            //Mostro lo scroll view della procedura
            linear.setVisibility(View.VISIBLE);
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
        }
    }

    /**
     * First step of the contract chain. It reads one JSON object, fills the contract TextViews
     * through showDialogContratto and starts getDettaglioContrattoRate.
     */
    private class getDettaglioContratto extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loader opens here and stays open until getDettaglioContrattoVSG finishes or an
            // error branch closes it.
            serviceLoad.showLoading(mContext.getString(R.string.waiting), false);
        }

        @Override
        protected String doInBackground(String[] params) {
            // The midetec_dettaglio_contratto template gets only the contract identifier.
            String dettaglioUrlComplete = String.format(mContext.getString(R.string.midetec_dettaglio_contratto), params[0]);

            return serviceJsoup.getContent(mContext, dettaglioUrlComplete, mContext.getString(R.string.midetec_referrer_dettaglio_contratto));
        }

        @Override
        protected void onPostExecute(String response) {
            // For the contract, "null" shows the not-authorized text, while for rata and payment
            // the same marker means "no details".
            switch (response) {
                case "noResponse":
                case "IOException":
                case "Exception":
                case "SocketTimeoutException":
                case "notFound":
                    other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_contratto), true);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                case "null":
                    other.showErrorLayout(cardView, textError, "Sembra che non sei autorizzato a vedere il dettaglio del contratto. Il dettaglio contratto è, di norma, riservato ai Contratti Scuola a Tempo Determinato.", true);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}")) {
                        other.showErrorLayout(cardView, textError, "Sembra che non sei autorizzato a vedere il dettaglio del contratto. Il dettaglio contratto è, di norma, riservato ai Contratti Scuola a Tempo Determinato.", true);
                        if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            // The object must have more than 22 keys to be used; 22 or fewer give
                            // the "no details" message and end the chain.
                            if (jsonObi.length() > 22) {
                                String dataDecorrenza = jsonObi.optString("dataDecorrenza");
                                String dataScadenza = jsonObi.optString("dataScadenza");
                                String codiceContratto = jsonObi.optString("codiceContratto");
                                String codiceServizioSidi = jsonObi.optString("codiceServizioSidi");
                                String statoLavorazione = jsonObi.optString("statoLavorazione");
                                String oreEffettive = jsonObi.optString("oreEffettive");
                                String orarioCattedraOrd = jsonObi.optString("orarioCattedraOrd");
                                String orarioCattedraAgg = jsonObi.optString("orarioCattedraAgg");
                                String orarioMaggiorato = jsonObi.optString("orarioMaggiorato");
                                String dataDelContratto = jsonObi.optString("dataContratto");
                                String numeroProtocollo = jsonObi.optString("numeroProtocollo");
                                String codiceSpesa = jsonObi.optString("codiceSpesa");
                                String flagSostegno = jsonObi.optString("flagSostegno");
                                String descrizioneTipoContratto = jsonObi.optString("descrizioneTipoContratto");
                                String cessazione = jsonObi.optString("cessazione");
                                String numeroGiorniFerie = jsonObi.optString("numeroGiorniFerie");
                                String pagamentoSado = jsonObi.optString("pagamentoSado");

                                // The same values read above are also kept in dataContratto;
                                // optString gives "" for each missing key.
                                dataContratto.put("dataDecorrenza", jsonObi.optString("dataDecorrenza"));
                                dataContratto.put("dataScadenza", jsonObi.optString("dataScadenza"));
                                dataContratto.put("codiceContratto", jsonObi.optString("codiceContratto"));
                                dataContratto.put("codiceServizioSidi", jsonObi.optString("codiceServizioSidi"));
                                dataContratto.put("statoLavorazione", jsonObi.optString("statoLavorazione"));
                                dataContratto.put("oreEffettive", jsonObi.optString("oreEffettive"));
                                dataContratto.put("orarioCattedraOrd", jsonObi.optString("orarioCattedraOrd"));
                                dataContratto.put("orarioCattedraAgg", jsonObi.optString("orarioCattedraAgg"));
                                dataContratto.put("orarioMaggiorato", jsonObi.optString("orarioMaggiorato"));
                                dataContratto.put("dateContratto", jsonObi.optString("dataContratto"));
                                dataContratto.put("numeroProtocollo", jsonObi.optString("numeroProtocollo"));
                                dataContratto.put("codiceSpesa", jsonObi.optString("codiceSpesa"));
                                dataContratto.put("flagSostegno", jsonObi.optString("flagSostegno"));
                                dataContratto.put("descrizioneTipoContratto", jsonObi.optString("descrizioneTipoContratto"));
                                dataContratto.put("cessazione", jsonObi.optString("cessazione"));
                                dataContratto.put("numeroGiorniFerie", jsonObi.optString("numeroGiorniFerie"));
                                dataContratto.put("pagamentoSado", jsonObi.optString("pagamentoSado"));

                                // An empty string goes in the tipoPosto position.
                                showDialogContratto(mContext, dataDecorrenza, dataScadenza, codiceContratto, codiceServizioSidi, statoLavorazione, oreEffettive, orarioCattedraOrd, orarioCattedraAgg, orarioMaggiorato, dataDelContratto, numeroProtocollo, codiceSpesa, "", flagSostegno, descrizioneTipoContratto, cessazione, numeroGiorniFerie, pagamentoSado);

                                // The next request uses the activity's contrattoDettaglio, the
                                // same identifier as this one.
                                String[] getDettaglioContrattoRateParams = {contrattoDettaglio};
                                new activityStipendialeDettagli.getDettaglioContrattoRate().execute(getDettaglioContrattoRateParams);
                            } else {
                                other.showErrorLayout(cardView, textError, "Non ci sono dettagli da mostrare per questo contratto.", true);
                                if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                            }
                        } catch (JSONException ignored) {
                            // A response that is not a JSON object ends the chain with
                            // notfound_msg_contratto.
                            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_contratto), true);
                            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                        }
                    }
                    break;
            }
        }

        /**
         * A failed background step ends the contract chain with its error message.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Mostro l'errore perché la chiamata non è andata a buon fine
            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_contratto), true);
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
        }

    }

    /**
     * Second step of the contract chain; every outcome except "slogged" starts
     * getDettaglioContrattoVSG.
     */
    private class getDettaglioContrattoRate extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            String contratto = params[0];

            long timestamp = other.getMilliseconds();
            // Uses the midetec_contratto_rate template with the contract identifier and the
            // millisecond value, and the payment referrer.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_contratto_rate), contratto, timestamp), mContext.getString(R.string.midetec_referrer_dettaglio_pagamenti));
        }

        @Override
        protected void onPostExecute(String response) {
            switch (response) {
                case "null":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "notFound":
                // Failure markers only hide the rate section of the contract.
                case "SocketTimeoutException": {
                    //Nessuna rata da mostrare e la procedura prosegue
                    VociContrattoRate.setVisibility(View.GONE);
                    String[] getDettaglioContrattoVSGParams = {contrattoDettaglio};
                    new activityStipendialeDettagli.getDettaglioContrattoVSG().execute(getDettaglioContrattoVSGParams);
                    break;
                }
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}") || response.contains("{\"data\":[]}")) {
                        //Nascondo la View
                        VociContrattoRate.setVisibility(View.GONE);

                        //Avvio la ricerca del dettaglio contratto VSG
                        String[] getDettaglioContrattoVSGParams = {contrattoDettaglio};
                        new activityStipendialeDettagli.getDettaglioContrattoVSG().execute(getDettaglioContrattoVSGParams);
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                //Generazione delle view tramite Adapter
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    dataDataTre d = new dataDataTre();
                                    // Each row gives "Rata: " with column 0, a period from columns
                                    // 1 and 2, and column 3 as the amount.
                                    d.voce = "Rata: " + row.optString(0);
                                    d.periodo = "Periodo: " + row.optString(1) + " - " + row.optString(2);
                                    d.lordo = row.optString(3);
                                    dataContrattoRate.add(d);
                                }
                                adapterDataTre adapter = new adapterDataTre(mActivity, mContext, dataContrattoRate, false);
                                listVociContrattoRate.setAdapter(adapter);
                                other.setListViewHeightBasedOnChildren(listVociContrattoRate);
                            } else {
                                //Nascondo la View
                                VociContrattoRate.setVisibility(View.GONE);
                            }

                            //Avvio la ricerca del dettaglio contratto VSG
                            String[] getDettaglioContrattoVSGParams = {contrattoDettaglio};
                            new activityStipendialeDettagli.getDettaglioContrattoVSG().execute(getDettaglioContrattoVSGParams);
                        } catch (JSONException ignored) {
                            //Nascondo la View
                            VociContrattoRate.setVisibility(View.GONE);

                            //Avvio la ricerca del dettaglio contratto VSG
                            String[] getDettaglioContrattoVSGParams = {contrattoDettaglio};
                            new activityStipendialeDettagli.getDettaglioContrattoVSG().execute(getDettaglioContrattoVSGParams);
                        }
                    }
                    break;
            }
        }

        /**
         * A failed background step hides the rate section and moves on to VSG.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Nessuna rata da mostrare e la procedura prosegue
            VociContrattoRate.setVisibility(View.GONE);

            //Avvio la ricerca del dettaglio contratto VSG
            String[] getDettaglioContrattoVSGParams = {contrattoDettaglio};
            new activityStipendialeDettagli.getDettaglioContrattoVSG().execute(getDettaglioContrattoVSGParams);
        }
    }

    /**
     * Last step of the contract chain. Every outcome except "slogged" makes the scroll view
     * visible and closes the loader.
     */
    private class getDettaglioContrattoVSG extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            String contratto = params[0];

            long timestamp = other.getMilliseconds();
            // Uses the midetec_contratto_vsg template with the contract identifier and the
            // millisecond value.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_contratto_vsg), contratto, timestamp), mContext.getString(R.string.midetec_referrer_dettaglio_pagamenti));
        }

        @Override
        protected void onPostExecute(String response) {
            // Failure markers hide only the VSG section; the contract screen is still revealed.
            switch (response) {
                case "null":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "notFound":
                case "SocketTimeoutException":
                    //Nessuna voce VSG da mostrare e la procedura prosegue
                    VociContrattoVSG.setVisibility(View.GONE);

                    //Mostro lo scroll view della procedura
                    linear.setVisibility(View.VISIBLE);

                    //Fine della procedura: nascondo il caricamento
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}") || response.contains("{\"data\":[]}")) {
                        //Nascondo la View
                        VociContrattoVSG.setVisibility(View.GONE);
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject(response);
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            if (jsonArr.length() > 0) {
                                //Generazione delle view tramite Adapter
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONArray row = jsonArr.getJSONArray(i);
                                    dataDataTre d = new dataDataTre();
                                    // Column 0 with only its first letter in upper case, as in the
                                    // riduzioni step; it expects column 0 to be non-empty.
                                    d.voce = row.optString(0).substring(0, 1).toUpperCase() + row.optString(0).substring(1).toLowerCase();
                                    d.periodo = "Periodo: " + row.optString(4) + " - " + row.optString(5);
                                    // VSG rows carry no amount, so an empty string is set, and the
                                    // list is bound with true as the adapter's last argument.
                                    d.lordo = "";
                                    dataContrattoVSG.add(d);
                                }
                                adapterDataTre adapter = new adapterDataTre(mActivity, mContext, dataContrattoVSG, true);
                                listVociContrattoVSG.setAdapter(adapter);
                                other.setListViewHeightBasedOnChildren(listVociContrattoVSG);
                            } else {
                                //Nascondo la View
                                VociContrattoVSG.setVisibility(View.GONE);
                            }
                        } catch (JSONException ignored) {
                            //Nascondo la View
                            VociContrattoVSG.setVisibility(View.GONE);
                        }
                    }

                    //Mostro lo scroll view della procedura
                    linear.setVisibility(View.VISIBLE);

                    //Fine della procedura: nascondo il caricamento
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
            }
        }

        /**
         * A failed background step still reveals the contract screen without the VSG section.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Nessuna voce VSG da mostrare e la procedura prosegue
            VociContrattoVSG.setVisibility(View.GONE);

            //Mostro lo scroll view della procedura
            linear.setVisibility(View.VISIBLE);

            //Fine della procedura: nascondo il caricamento
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
        }
    }

    /**
     * Fills the rata layout's TextViews and reveals swipe_refresh. It is called only from
     * getConguagli, with values from dataRata.
     */
    public void showDialogRata(Activity mActivity, Context mContext, String getNumeroContratto, String getRataDa, String getRataA, String getStatoLavorazioneRata, String getDataEsigibilita, String getImportoLordo, String getRitenutePrevidenzialiLavoratore, String getRitenutePrevidenzialiDatoriLavoro, String getRitenuteIrap, String getRitenuteImpostePubblicheTassePagateDaiPercipienti, String getImportoConguaglio, String getImportoNetto, String getCodiceSpesa, String getDataAutorizzazione, String getDataAutorizzazioneSpesa) {

        TextView contratto = findViewById(R.id.contratto);
        contratto.setText(getNumeroContratto);

        TextView rataDa = findViewById(R.id.rataDa);
        rataDa.setText(getRataDa);

        TextView rataA = findViewById(R.id.rataA);
        rataA.setText(getRataA);

        TextView statoLavorazione = findViewById(R.id.statoLavorazione);
        statoLavorazione.setText(getStatoLavorazioneRata);
        // Compares with "Liquidato" exactly, case included: that text is green, any other is red.
        // The status must not be null, which holds because dataRata always has it by this point.
        if (getStatoLavorazioneRata.equals("Liquidato")) {
            statoLavorazione.setTextColor(getResources().getColor(R.color.colorGreen));
        } else {
            statoLavorazione.setTextColor(getResources().getColor(R.color.colorRed));
        }
        // The status text and the icon next to it open the same app_open_passaggi page.
        statoLavorazione.setOnClickListener(view -> link.openWebLink(mActivity, mContext, mContext.getString(R.string.app_open_passaggi), false));

        ImageView statoLavorazioneVerified = findViewById(R.id.statoLavorazioneVerified);
        statoLavorazioneVerified.setOnClickListener(view -> link.openWebLink(mActivity, mContext, mContext.getString(R.string.app_open_passaggi), false));

        TextView dataEsigibilita = findViewById(R.id.dataEsigibilita);
        dataEsigibilita.setText(getDataEsigibilita);

        TextView lordo = findViewById(R.id.lordo);
        lordo.setText(getImportoLordo);

        TextView ritPrevLav = findViewById(R.id.ritPrevLav);
        ritPrevLav.setText(getRitenutePrevidenzialiLavoratore);

        TextView ritPrevDat = findViewById(R.id.ritPrevDat);
        ritPrevDat.setText(getRitenutePrevidenzialiDatoriLavoro);

        TextView ritIrap = findViewById(R.id.ritIrap);
        ritIrap.setText(getRitenuteIrap);

        TextView ritFiscali = findViewById(R.id.ritFiscali);
        ritFiscali.setText(getRitenuteImpostePubblicheTassePagateDaiPercipienti);

        TextView importoConguaglio = findViewById(R.id.importoConguaglio);
        importoConguaglio.setText(getImportoConguaglio);

        TextView dataAutorizzazione = findViewById(R.id.dataAutorizzazione);
        dataAutorizzazione.setText(getDataAutorizzazione);

        TextView dataAutorizzazioneSpesa = findViewById(R.id.dataAutorizzazioneSpesa);
        dataAutorizzazioneSpesa.setText(getDataAutorizzazioneSpesa);

        TextView codiceSpesa = findViewById(R.id.codiceSpesa);
        codiceSpesa.setText(getCodiceSpesa);

        Button btn = findViewById(R.id.btn_dialog);
        // The layout's button acts like the back key and leaves the screen.
        btn.setOnClickListener(view -> onBackPressed());

        // Reveals the content hidden by refreshAdapter; it is the last step of the rata chain.
        swipe_refresh.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the payment layout's TextViews from the values parsed by getDettaglioPagamento and
     * reveals swipe_refresh.
     */
    public void showDialogPagamento(Context mContext, String rata, String progrEmissione, String rataEmissione, String codStatoAssegno,
                                    String impNetto, String totaleIrpefNetta, String codSimpi, String codCspesa, String capStip, String numPg, String numOrdinePagam,
                                    String identBancaItalia, String croQuietanza, String dataEsigibilita, String rataElabAnnull, String dataRiscossione,
                                    String codStornoBdi, String dataRifStorno, String codCspesaNbf) {

        TextView e_rata = findViewById(R.id.rata_t);
        // rata must hold a "/": for "a/b", part a goes through other.getmonthname and
        // other.getmonthnamelong, is lowercased and capitalized, and part b follows after a space.
        // With no "/" the index 1 access throws.
        String[] e_rateSplit = rata.split("/");
        e_rata.setText(String.format("%s %s", other.capitalize(other.getmonthnamelong(other.getmonthname(e_rateSplit[0])).toLowerCase()), e_rateSplit[1]));

        TextView e_rataEmissione = findViewById(R.id.rataemissione_t);
        // rataEmissione is shown the same way and needs the same "/" in its value.
        String[] e_rateEmissioneSplit = rataEmissione.split("/");
        e_rataEmissione.setText(String.format("%s %s", other.capitalize(other.getmonthnamelong(other.getmonthname(e_rateEmissioneSplit[0])).toLowerCase()), e_rateEmissioneSplit[1]));

        TextView e_progrEmissione = findViewById(R.id.progressivoemissione_t);
        e_progrEmissione.setText(progrEmissione);

        TextView e_codStatoAssegno = findViewById(R.id.codstatoassegno_t);
        e_codStatoAssegno.setText(codStatoAssegno);

        TextView e_impNetto = findViewById(R.id.impnetto_t);
        e_impNetto.setText(impNetto);

        TextView e_totaleIrpefNetta = findViewById(R.id.totaleirpefnetta_t);
        e_totaleIrpefNetta.setText(totaleIrpefNetta);

        TextView e_codSimpi = findViewById(R.id.codsimpi_t);
        e_codSimpi.setText(codSimpi);

        TextView e_codCspesa = findViewById(R.id.codcspesa_t);
        e_codCspesa.setText(codCspesa);

        TextView e_capStipNumPg = findViewById(R.id.capstip_t);
        // capStip and numPg are shown together in one view, joined by "/".
        e_capStipNumPg.setText(String.format("%s/%s", capStip, numPg));

        TextView e_numOrdinePagam = findViewById(R.id.numordinepagam_t);
        e_numOrdinePagam.setText(numOrdinePagam);

        TextView e_identBancaItalia = findViewById(R.id.identbancaitalia_t);
        e_identBancaItalia.setText(identBancaItalia);

        TextView e_croQuietanza = findViewById(R.id.croquietanza_t);
        e_croQuietanza.setText(croQuietanza);

        TextView e_dataEsigibilita = findViewById(R.id.dataesigibilita_t);
        e_dataEsigibilita.setText(dataEsigibilita);

        TextView e_rataElabAnnull = findViewById(R.id.rataelabAnnull_t);
        e_rataElabAnnull.setText(rataElabAnnull);

        TextView e_dataRiscossione = findViewById(R.id.datariscossione_t);
        e_dataRiscossione.setText(dataRiscossione);

        TextView e_codStornoBdi = findViewById(R.id.codstornobdi_t);
        e_codStornoBdi.setText(codStornoBdi);

        TextView e_dataRifStorno = findViewById(R.id.datarifstorno_t);
        e_dataRifStorno.setText(dataRifStorno);

        TextView e_codCspesaNbf = findViewById(R.id.codcspesanbf_t);
        e_codCspesaNbf.setText(codCspesaNbf);

        Button btn = findViewById(R.id.btn_dialog);
        btn.setOnClickListener(view -> onBackPressed());

        // Reveals the payment screen while the rate and riduzioni requests may still be running.
        swipe_refresh.setVisibility(View.VISIBLE);
    }

    /**
     * The first eight values fill the plain views and the u_ eight fill the matching u_ views;
     * getModalitaPagamentoUltime supplies both groups and reveals swipe_refresh.
     */
    public void showDialogPagamentoModalita(Context mContext, String modalitaDiPagamento, String tipoServizio, String decodificaModalitaDiPagamento, String abiCab, String ibanCin, String numeroContoCorrente, String bancaPosta, String indirizzo, String u_modalitaDiPagamento, String u_tipoServizio, String u_decodificaModalitaDiPagamento, String u_abiCab, String u_ibanCin, String u_numeroContoCorrente, String u_bancaPosta, String u_indirizzo) {

        TextView e_modalitaDiPagamento = findViewById(R.id.modalitaDiPagamento);
        e_modalitaDiPagamento.setText(modalitaDiPagamento);

        TextView e_tipoServizio = findViewById(R.id.tipoServizio);
        e_tipoServizio.setText(tipoServizio);

        TextView e_decodificaModalitaDiPagamento = findViewById(R.id.decodificaModalitaDiPagamento);
        e_decodificaModalitaDiPagamento.setText(decodificaModalitaDiPagamento);

        TextView e_abiCab = findViewById(R.id.abiCab);
        e_abiCab.setText(abiCab);

        TextView e_ibanCin = findViewById(R.id.ibanCin);
        e_ibanCin.setText(ibanCin);

        TextView e_numeroContoCorrente = findViewById(R.id.numeroContoCorrente);
        e_numeroContoCorrente.setText(numeroContoCorrente);

        TextView e_bancaPosta = findViewById(R.id.bancaPosta);
        e_bancaPosta.setText(bancaPosta);

        TextView e_indirizzo = findViewById(R.id.indirizzo);
        e_indirizzo.setText(indirizzo);

        TextView u_e_modalitaDiPagamento = findViewById(R.id.u_modalitaDiPagamento);
        u_e_modalitaDiPagamento.setText(u_modalitaDiPagamento);

        TextView u_e_tipoServizio = findViewById(R.id.u_tipoServizio);
        u_e_tipoServizio.setText(u_tipoServizio);

        TextView u_e_decodificaModalitaDiPagamento = findViewById(R.id.u_decodificaModalitaDiPagamento);
        u_e_decodificaModalitaDiPagamento.setText(u_decodificaModalitaDiPagamento);

        TextView u_e_abiCab = findViewById(R.id.u_abiCab);
        u_e_abiCab.setText(u_abiCab);

        TextView u_e_ibanCin = findViewById(R.id.u_ibanCin);
        u_e_ibanCin.setText(u_ibanCin);

        TextView u_e_numeroContoCorrente = findViewById(R.id.u_numeroContoCorrente);
        u_e_numeroContoCorrente.setText(u_numeroContoCorrente);

        TextView u_e_bancaPosta = findViewById(R.id.u_bancaPosta);
        u_e_bancaPosta.setText(u_bancaPosta);

        TextView u_e_indirizzo = findViewById(R.id.u_indirizzo);
        u_e_indirizzo.setText(u_indirizzo);

        Button btn = findViewById(R.id.btn_dialog);
        btn.setOnClickListener(view -> onBackPressed());

        swipe_refresh.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the contract layout's TextViews and reveals swipe_refresh; it is called once by
     * getDettaglioContratto before the rate and VSG lists load.
     */
    public void showDialogContratto(Context mContext, String dataDecorrenza, String dataScadenza, String codiceContratto, String codiceServizioSidi, String statoLavorazione, String oreEffettive, String orarioCattedraOrd, String orarioCattedraAgg, String orarioMaggiorato, String dataContratto, String numeroProtocollo, String codiceSpesa, String tipoPosto, String flagSostegno, String descrizioneTipoContratto, String cessazione, String numeroGiorniFerie, String pagamentoSado) {

        TextView c_dataDecorrenza = findViewById(R.id.c_dataDecorrenza);
        c_dataDecorrenza.setText(dataDecorrenza);

        TextView c_dataScadenza = findViewById(R.id.c_dataScadenza);
        c_dataScadenza.setText(dataScadenza);

        TextView c_codiceContratto = findViewById(R.id.c_codiceContratto);
        c_codiceContratto.setText(codiceContratto);

        TextView c_codiceServizioSidi = findViewById(R.id.c_codiceServizioSidi);
        c_codiceServizioSidi.setText(codiceServizioSidi);

        TextView c_statoLavorazione = findViewById(R.id.c_statoLavorazione);
        c_statoLavorazione.setText(statoLavorazione);

        TextView c_oreEffettive = findViewById(R.id.c_oreEffettive);
        c_oreEffettive.setText(oreEffettive);

        TextView c_orarioCattedraOrd = findViewById(R.id.c_orarioCattedraOrd);
        c_orarioCattedraOrd.setText(orarioCattedraOrd);

        TextView c_orarioCattedraAgg = findViewById(R.id.c_orarioCattedraAgg);
        c_orarioCattedraAgg.setText(orarioCattedraAgg);

        TextView c_dataContratto = findViewById(R.id.c_dataContratto);
        c_dataContratto.setText(dataContratto);

        TextView c_numeroProtocollo = findViewById(R.id.c_numeroProtocollo);
        c_numeroProtocollo.setText(numeroProtocollo);

        TextView c_flagSostegno = findViewById(R.id.c_flagSostegno);
        c_flagSostegno.setText(flagSostegno);

        TextView c_descrizioneTipoContratto = findViewById(R.id.c_descrizioneTipoContratto);
        c_descrizioneTipoContratto.setText(descrizioneTipoContratto);

        //Senza data di cessazione nascondo la relativa riga
        View View6= findViewById(R.id.View6);
        LinearLayout LinearLayout15 = findViewById(R.id.LinearLayout15);
            // An empty or single-space cessazione hides both the separator view and its row
            // instead of showing a blank value.
            if (!cessazione.equals("") && !cessazione.equals(" ")) {
                TextView c_cessazione = findViewById(R.id.c_cessazione);
                c_cessazione.setText(cessazione);
            } else {
                View6.setVisibility(View.GONE);
                LinearLayout15.setVisibility(View.GONE);
            }

        TextView c_numeroGiorniFerie = findViewById(R.id.c_numeroGiorniFerie);
        c_numeroGiorniFerie.setText(numeroGiorniFerie);

        TextView c_pagamentoSado = findViewById(R.id.c_pagamentoSado);
        c_pagamentoSado.setText(pagamentoSado);

        Button btn = findViewById(R.id.btn_dialog);
        btn.setOnClickListener(view -> onBackPressed());

        swipe_refresh.setVisibility(View.VISIBLE);
    }

    /**
     * First step of the payment-method chain. Whatever happens, even "slogged", it starts
     * getModalitaPagamentoUltime, passing its eight values, which stay "" when nothing was parsed.
     */
    private class getModalitaPagamentoCedolino extends AsyncTask<String[], String, String> {

        /**
         * Defaults of "" mean the next task always receives eleven non-null strings, even when
         * doInBackground failed before assigning them.
         */
        String iscrizione = "";
        String rata = "";
        String prgEmissione = "";

        String modalitaDiPagamento = "";
        String tipoServizio = "";
        String decodificaModalitaDiPagamento = "";
        String abiCab = "";
        String ibanCin = "";
        String numeroContoCorrente = "";
        String bancaPosta = "";
        String indirizzo = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loader opens here; getModalitaPagamentoUltime closes it.
            serviceLoad.showLoading(mContext.getString(R.string.waiting), false);
        }

        @Override
        protected String doInBackground(String[] params) {
            iscrizione = params[0];
            rata = params[1];
            prgEmissione = params[2];

            // Uses the midetec_dettaglio_pagamento_modalita template with iscrizione, rata and
            // prgEmissione, with no timestamp.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_dettaglio_pagamento_modalita), iscrizione, rata, prgEmissione), mContext.getString(R.string.midetec_referrer_dettaglio_pagamenti));
        }

        @Override
        protected void onPostExecute(String response) {
            // Every marker, "slogged" included, leaves the fields at "" and falls through to the
            // chaining below, unlike the other tasks.
            switch (response) {
                case "slogged":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "null":
                case "noResponse":
                case "notFound":
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    try {
                        // Wraps the response as one array element, as in getDettaglioPagamento;
                        // only a single object fills the eight fields.
                        JSONObject jsonObi = new JSONObject("{'data':[" + response + "]}");
                        JSONArray jsonArr = jsonObi.getJSONArray("data");
                        if (jsonArr.length() == 1) {
                            JSONObject row = jsonArr.getJSONObject(0);

                            modalitaDiPagamento = row.optString("modalitaDiPagamento");
                            tipoServizio = row.optString("tipoServizio");
                            decodificaModalitaDiPagamento = row.optString("decodificaModalitaDiPagamento");
                            abiCab = row.optString("abiCab");
                            ibanCin = row.optString("ibanCin");
                            numeroContoCorrente = row.optString("numeroContoCorrente");
                            bancaPosta = row.optString("bancaPosta");
                            indirizzo = row.optString("indirizzo");
                        }
                    } catch (JSONException ignored) {
                        //Dati non disponibili, la procedura prosegue con i valori vuoti
                    }
                    break;
            }

            //Eseguo l'altra chiamata all'ultima modalità di pagamento
            String[] getModalitaPagamentoUltimeParams = {iscrizione, rata, prgEmissione, modalitaDiPagamento, tipoServizio, decodificaModalitaDiPagamento, abiCab, ibanCin, numeroContoCorrente, bancaPosta, indirizzo };
            // Order is the three request values, then the eight parsed values, the order
            // getModalitaPagamentoUltime reads from params[0..10].
            new activityStipendialeDettagli.getModalitaPagamentoUltime().execute(getModalitaPagamentoUltimeParams);
        }

        /**
         * A failed background step still starts the next request, with whatever fields were set.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Eseguo l'altra chiamata all'ultima modalità di pagamento
            String[] getModalitaPagamentoUltimeParams = {iscrizione, rata, prgEmissione, modalitaDiPagamento, tipoServizio, decodificaModalitaDiPagamento, abiCab, ibanCin, numeroContoCorrente, bancaPosta, indirizzo };
            new activityStipendialeDettagli.getModalitaPagamentoUltime().execute(getModalitaPagamentoUltimeParams);
        }
    }

    /**
     * Second step of the payment-method chain. It fetches a second set of payment values and shows
     * them with the set received from getModalitaPagamentoCedolino.
     */
    private class getModalitaPagamentoUltime extends AsyncTask<String[], String, String> {

        String iscrizione = "";
        String rata = "";
        String prgEmissione = "";

        /**
         * Despite the u_ prefix, these fields hold the values from getModalitaPagamentoCedolino
         * and fill the plain views of showDialogPagamentoModalita.
         */
        String u_modalitaDiPagamento = "";
        String u_tipoServizio = "";
        String u_decodificaModalitaDiPagamento = "";
        String u_abiCab = "";
        String u_ibanCin = "";
        String u_numeroContoCorrente = "";
        String u_bancaPosta = "";
        String u_indirizzo = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            iscrizione = params[0];
            rata = params[1];
            prgEmissione = params[2];

            // params[3] to params[10] are the eight values from the previous step, in the order it
            // built them.
            u_modalitaDiPagamento = params[3];
            u_tipoServizio = params[4];
            u_decodificaModalitaDiPagamento = params[5];
            u_abiCab = params[6];
            u_ibanCin = params[7];
            u_numeroContoCorrente = params[8];
            u_bancaPosta = params[9];
            u_indirizzo = params[10];

            // Only the first three parameters go into the midetec_dettaglio_pagamento_ultime
            // template.
            return serviceJsoup.getContent(mContext, String.format(mContext.getString(R.string.midetec_dettaglio_pagamento_ultime), iscrizione, rata, prgEmissione), mContext.getString(R.string.midetec_referrer_dettaglio_pagamenti));
        }

        @Override
        protected void onPostExecute(String response) {
            // Failure markers and "null" show a message and close the loader, even though the
            // previous step's values were already fetched.
            switch (response) {
                case "notFound":
                case "noResponse":
                case "IOException":
                case "Exception":
                case "SocketTimeoutException":
                    other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_pagamenti), true);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                case "slogged":
                    //Sessione scaduta: nascondo il caricamento e disconnetto l'utente
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    break;
                case "null":
                    other.showErrorLayout(cardView, textError, "Non ci sono dettagli da mostrare per la modalità di pagamento.", true);
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
                default:
                    //Parsing del contenuto estratto da URL
                    if (response.contains("{\"NO\":\"\"}")) {
                        other.showErrorLayout(cardView, textError, "Sembra che non sei autorizzato a vedere la modalità di pagamento. La modalità di pagamento è, di norma, riservato ai Contratti Scuola a Tempo Determinato.", true);
                    } else {
                        try {
                            JSONObject jsonObi = new JSONObject("{'data':[" + response + "]}");
                            JSONArray jsonArr = jsonObi.getJSONArray("data");
                            // The wrapped response needs at least one element, and only the first
                            // object is read.
                            if (jsonArr.length() > 0) {
                                JSONObject row = jsonArr.getJSONObject(0);

                                String ultima_modalitaDiPagamento = row.optString("modalitaDiPagamento");
                                String ultima_tipoServizio = row.optString("tipoServizio");
                                String ultima_decodificaModalitaDiPagamento = row.optString("decodificaModalitaDiPagamento");
                                String ultima_abiCab = row.optString("abiCab");
                                String ultima_ibanCin = row.optString("ibanCin");
                                String ultima_numeroContoCorrente = row.optString("numeroContoCorrente");
                                String ultima_bancaPosta = row.optString("bancaPosta");
                                String ultima_indirizzo = row.optString("indirizzo");

                                // The previous step's values go in the first eight positions, and
                                // the ultima_ values read here go in the u_ positions.
                                showDialogPagamentoModalita(mContext, u_modalitaDiPagamento, u_tipoServizio, u_decodificaModalitaDiPagamento, u_abiCab, u_ibanCin, u_numeroContoCorrente, u_bancaPosta, u_indirizzo, ultima_modalitaDiPagamento, ultima_tipoServizio, ultima_decodificaModalitaDiPagamento, ultima_abiCab, ultima_ibanCin, ultima_numeroContoCorrente, ultima_bancaPosta, ultima_indirizzo);
                            } else {
                                other.showErrorLayout(cardView, textError, "La modalità di pagamento è, di norma, riservato ai Contratti Scuola a Tempo Determinato.", true);
                            }
                        } catch (JSONException ignored) {
                            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_pagamenti), true);
                        }
                    }

                    // Closes the loader on every parsing outcome of this branch, including the
                    // error messages above.
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    break;
            }
        }

        /**
         * A failed background step shows the payment error and closes the loader opened by the
         * previous task.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            //Mostro l'errore perché la chiamata non è andata a buon fine
            other.showErrorLayout(cardView, textError, mContext.getString(R.string.notfound_msg_pagamenti), true);
            if (serviceLoad.isShowing()) serviceLoad.hideLoading();
        }
    }
}
