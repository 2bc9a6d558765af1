/*
 * Shows the signed-in user's profile by fetching it in a chain of background steps and writing the
 * results into cards. On create it builds the section tabs, shows a loading overlay and calls
 * inizioChecker. The steps share the data map and one error flag each. Each step starts the next
 * one from its onPostExecute, so the order is fixed: checkNomeCognome, checkContatti (which may
 * hand over to checkContattiSpid), checkResidenza, checkRapportiLavoro, then risultatoFinale,
 * which fills the views, stores the user data and hides the overlay. A slogged reply from any step
 * stops the chain, while selecting another tab opens its own activity through serviceOpen.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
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
import net.midetec.midetec.service.serviceStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * This activity is the profile tab of a tabbed set; the other tabs open separate activities
 * instead of swapping content here.
 */
public class activityStipendialeProfilo extends AppCompatActivity {

    /**
     * Both fields point at this same activity; the two names feed helpers that take an Activity
     * and a Context as separate arguments.
     */
    Activity mActivity = this;
    Context mContext = this;
    /**
     * Shared result map, filled by the background steps and read by risultatoFinale, with plain
     * keys such as nome, email, via or scadenza. It stays null until onCreate assigns it, so no
     * step may run before that.
     */
    private HashMap<String, String> data = null;

    /**
     * Read from the Login preferences under u_username, defaulting to an empty string, and passed
     * to serviceStore as the key for the stored login and residence data.
     */
    private String codicefiscale;
    private serviceLoad serviceLoad;
    private RelativeLayout mainCoordinator;
    /**
     * Eight section cards that inizioChecker hides and risultatoFinale shows; cardView with
     * textError forms the error layout driven by other.showErrorLayout.
     */
    private CardView cardView, cardContatti, cardResidenza, cardLavoro, cardUtente, cardFamiliari, cardCuneo, cardPrestito, cardModalita;
    private TextView textError, t_nome, t_cognome, t_email, t_telefono, t_domanda, t_risposta, t_amministrazione, t_comparto, t_descrizioneUO, t_qualificaContrattuale, t_tipoServizio, t_tipoRapporto, t_decorrenza, t_scadenza, via_civico, cap_citta_pr;
    private ImageView v_email, v_telefono;
    private serviceReward rewardManager;
    /**
     * One flag per fetch step. A step sets its flag when its reply is a failure sentinel or cannot
     * be parsed, and risultatoFinale reads the flags to choose error messages and to decide
     * whether to store the login data.
     */
    boolean error_checkUtente;
    boolean error_checkContatti;
    boolean error_checkContattiSpid;
    boolean error_checkResidenza;
    boolean error_checkRapportiLavoro;
    boolean error_checkModalitaPagamento;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_stipendiale_profilo);
        //BannerAd
        serviceBanner.getBannerAd(mActivity, mContext, false);
        //Completo il Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar on the line above is what gives getSupportActionBar a value here;
        // requireNonNull would throw otherwise.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Profilo MideTec");
        //Abilito il Listener per tornare alla pagina principale
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));
        //Completo i dati della sessione
        SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
        codicefiscale = sharedPref.getString("u_username", "");
        // The default is true, so when the preference was never written the three extra tabs are
        // shown.
        final boolean isScuola = sharedPref.getBoolean("show_isScuola", true);
        // Tabs are built in code at explicit positions. The listener dispatches on getPosition and
        // not on the text, so these positions must match the case numbers in onTabSelected.
        TabLayout tablist = findViewById(R.id.tabLayout);
        TabLayout.Tab pr = tablist.newTab();
        pr.setText("Profilo");
        // The third argument selects Profilo as it is added, before the listener exists, so this
        // selection opens nothing.
        tablist.addTab(pr, 0, true);
        TabLayout.Tab cedo = tablist.newTab();
        cedo.setText("Cedolini");
        tablist.addTab(cedo, 1);
        TabLayout.Tab cert = tablist.newTab();
        cert.setText("Certificazioni");
        tablist.addTab(cert, 2);
        TabLayout.Tab pag = tablist.newTab();
        pag.setText("Pagamenti");
        tablist.addTab(pag, 3);
        // With isScuola false only positions 0 to 3 exist, so cases 4 to 6 in the listener cannot
        // be reached.
        if (isScuola) {
            TabLayout.Tab rat = tablist.newTab();
            rat.setText("Rate");
            tablist.addTab(rat, 4);
            TabLayout.Tab con = tablist.newTab();
            con.setText("Contratti");
            tablist.addTab(con, 5);
            TabLayout.Tab tfr = tablist.newTab();
            tfr.setText("TFR");
            tablist.addTab(tfr, 6);
        }
        final Handler handler = new Handler();
        // Selects tab 0 again after 100 ms. Position 0 has no case in onTabSelected, and selecting
        // a tab that is already selected goes to the empty onTabReselected, so this call never
        // opens another screen.
        handler.postDelayed(() -> Objects.requireNonNull(tablist.getTabAt(0)).select(), 100);
        tablist.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each case launches the matching activity through serviceOpen.getInterstialAd
                // with no extras, while this activity stays on the profile tab.
                switch (tab.getPosition()) {
                    case 1: // Cedolini
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, false);
                        break;
                    case 2: // Certificazioni
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCertificazioni.class, null, false, false);
                        break;
                    case 3: // Pagamenti
                        serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePagamenti.class, null, false, false);
                        break;
                    // These isScuola checks repeat the condition under which tabs 4 to 6 were
                    // added.
                    case 4: // Rate
                        if (isScuola) serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeRate.class, null, false, false);
                        break;
                    case 5: // Contratti
                        if (isScuola) serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeContratti.class, null, false, false);
                        break;
                    case 6: // TFR
                        if (isScuola) serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeTfr.class, null, false, false);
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

        //Definisco l'overlay di caricamento
        serviceLoad = new serviceLoad(mContext);
        // The overlay stays up until risultatoFinale hides it or a slogged reply in one of the
        // steps hides it.
        serviceLoad.showLoading(getString(R.string.loading_profilo), false);
        //Completo utility
        data = new HashMap<>();
        // Views are looked up once here and reused by inizioChecker and risultatoFinale, so those
        // methods must not run before this block.
        mainCoordinator = findViewById(R.id.mainCoordinator);
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);
        //Definisco i Riferimenti dei cards
        cardContatti = findViewById(R.id.cardContatti);
        cardResidenza = findViewById(R.id.cardResidenza);
        cardLavoro = findViewById(R.id.cardLavoro);
        cardUtente = findViewById(R.id.cardUtente);
        cardFamiliari = findViewById(R.id.cardFamiliari);
        cardCuneo = findViewById(R.id.cardCuneo);
        cardPrestito = findViewById(R.id.cardPrestito);
        cardModalita = findViewById(R.id.cardModalita);
        //Definisco i Riferimenti del profilo utente
        t_nome = findViewById(R.id.nome);
        t_cognome = findViewById(R.id.cognome);
        t_email = findViewById(R.id.email);
        t_telefono = findViewById(R.id.telefono);
        v_email = findViewById(R.id.emailVerified);
        v_telefono = findViewById(R.id.telefonoVerified);
        t_domanda = findViewById(R.id.domanda);
        t_risposta = findViewById(R.id.risposta);
        //Definisco i Riferimenti della Residenza
        via_civico = findViewById(R.id.via_civico);
        cap_citta_pr = findViewById(R.id.cap_citta_pr);
        //Definisco i Riferimenti del rapporto di lavoro
        t_amministrazione = findViewById(R.id.amministrazione);
        t_comparto = findViewById(R.id.comparto);
        t_descrizioneUO = findViewById(R.id.descrizioneUO);
        t_qualificaContrattuale = findViewById(R.id.qualificaContrattuale);
        t_tipoServizio = findViewById(R.id.tipoServizio);
        t_tipoRapporto = findViewById(R.id.tipoRapporto);
        t_decorrenza = findViewById(R.id.decorrenza);
        t_scadenza = findViewById(R.id.scadenza);
        //Abilito i vari visualizzatori
        findViewById(R.id.updatePersonali).setOnClickListener(v -> {
            // Each update button passes the page to open to activityStipendialeNavigation under
            // the loadURL key of the extras map; only the URL differs between these five handlers.
            Map<String, String> ext = new HashMap<>();
            ext.put("loadURL", "https://midetec.mef.gov.it/group/mypa/modifica-dati-personali");
            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeNavigation.class, ext, false, false);
        });
        findViewById(R.id.updateResidenza).setOnClickListener(v -> {
            Map<String, String> ext = new HashMap<>();
            ext.put("loadURL", "https://midetec.mef.gov.it/spa/#!/residenza-domicilio");
            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeNavigation.class, ext, false, false);
        });
        findViewById(R.id.updateFamiliari).setOnClickListener(v -> {
            Map<String, String> ext = new HashMap<>();
            ext.put("loadURL", "https://midetec.mef.gov.it/group/mypa/detrazioni-familiari-a-carico");
            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeNavigation.class, ext, false, false);
        });
        findViewById(R.id.updateCuneo).setOnClickListener(v -> {
            Map<String, String> ext = new HashMap<>();
            ext.put("loadURL", "https://midetec.mef.gov.it/group/mypa/bonus-irpef");
            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeNavigation.class, ext, false, false);
        });
        findViewById(R.id.updatePrestito).setOnClickListener(v -> {
            Map<String, String> ext = new HashMap<>();
            ext.put("loadURL", "https://midetec.mef.gov.it/group/mypa/piccolo-prestito");
            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeNavigation.class, ext, false, false);
        });
        // Unlike the other update buttons, this one opens its link with link.openWebLink and not
        // through activityStipendialeNavigation.
        findViewById(R.id.updateModalita).setOnClickListener(v -> link.openWebLink(mActivity, mContext, "https://link.example/sl/mz", false));
        //Inizio il recupero dei dati
        inizioChecker();
    }

    /**
     * Resets the screen and starts the fetch chain. All cards are hidden first, so cards from a
     * previous run don't show while loading; risultatoFinale makes them visible again. When
     * offline it shows the error layout and starts no step.
     */
    public void inizioChecker() {
        //Cards
        cardUtente.setVisibility(View.GONE);
        cardContatti.setVisibility(View.GONE);
        cardResidenza.setVisibility(View.GONE);
        cardLavoro.setVisibility(View.GONE);
        cardFamiliari.setVisibility(View.GONE);
        cardCuneo.setVisibility(View.GONE);
        cardPrestito.setVisibility(View.GONE);
        cardModalita.setVisibility(View.GONE);
        //Errore
        other.showErrorLayout(cardView, textError, "", false);

        // With no connection the formatted offline message takes the place of the cards and no
        // step is executed.
        if (!main.checkConnettivity(mContext)) {
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "il Profilo MideTec"), true);
        } else {
            //Setto i diversi rilevatori di errori
            error_checkContatti = false;
            error_checkContattiSpid = false;
            error_checkResidenza = false;
            error_checkRapportiLavoro = false;
            error_checkModalitaPagamento = false;
            //Altri setup
            other.showErrorLayout(cardView, textError, "", false);
            //Parto con i recuperi
            new checkNomeCognome().execute(new String[]{""});
        }
    }

    /**
     * Last link of the chain, called from checkRapportiLavoro.onPostExecute. It copies the data
     * map into the views, then reads the error flags to decide what to store and which error texts
     * to show. Finally it hides the overlay and refreshes the token. Keys that a failed step never
     * wrote come back as null from data.get.
     */
    public void risultatoFinale() {
        //Carico i dati di contatto
        t_nome.setText(data.get("nome"));
        t_cognome.setText(data.get("cognome"));
        t_email.setText(data.get("email"));
        t_telefono.setText(data.get("telefono"));
        // The icon toggles between the mask and the real question. The displayed text itself is
        // the toggle state, so the mask written here and the one compared in the listener must
        // stay identical.
        final ImageView domandaShow = findViewById(R.id.domandaShow);
        if (data.get("domanda") != null) {
            // An empty question leaves text and icon as the layout defines them; only a null value
            // hides the icon and clears the text.
            if (!data.get("domanda").equals("")) {
                t_domanda.setText("**************");
                domandaShow.setVisibility(View.VISIBLE);
                // The listener reads data at click time, so it shows whatever the map holds when
                // tapped.
                domandaShow.setOnClickListener(v -> {
                    if (t_domanda.getText().toString().equals("**************")) {
                        t_domanda.setText(data.get("domanda"));
                        domandaShow.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_visibility_off_48dp, null));
                    } else {
                        t_domanda.setText("**************");
                        domandaShow.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_visibility_48dp, null));
                    }
                });
            }
        } else {
            domandaShow.setVisibility(View.INVISIBLE);
            t_domanda.setText("");
        }
        // Same mask toggle as for the question, with its own mask length that must match in all
        // three places.
        final ImageView rispostaShow = findViewById(R.id.rispostaShow);
        if (data.get("risposta") != null) {
            if (!data.get("risposta").equals("")) {
                t_risposta.setText("*******");
                rispostaShow.setVisibility(View.VISIBLE);
                rispostaShow.setOnClickListener(v -> {
                    if (t_risposta.getText().toString().equals("*******")) {
                        t_risposta.setText(data.get("risposta"));
                        rispostaShow.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_visibility_off_48dp, null));
                    } else {
                        t_risposta.setText("*******");
                        rispostaShow.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_visibility_48dp, null));
                    }
                });
            }
        } else {
            rispostaShow.setVisibility(View.INVISIBLE);
            t_risposta.setText("");
        }
        // Verification code written by the contact steps: 1 paints the icon green and 0 paints it
        // red. Any other value, such as the 2 from checkContattiSpid, hides the icon. A missing
        // key paints it red.
        final String emailVerifid = data.get("emailVerifid");
        if (emailVerifid != null) {
            if (emailVerifid.equals("1")) v_email.setColorFilter(ContextCompat.getColor(mContext, R.color.colorGreen));
            else if (emailVerifid.equals("0")) v_email.setColorFilter(ContextCompat.getColor(mContext, R.color.colorRed));
            else v_email.setVisibility(View.INVISIBLE);
        } else{
            v_email.setColorFilter(ContextCompat.getColor(mContext, R.color.colorRed));
        }
        // The Snackbar reports verified only for code 1; 0, 2 and null all report not verified.
        v_email.setOnClickListener(v -> {
            if (emailVerifid != null) {
                if (emailVerifid.equals("1")) {
                    Snackbar.make(mainCoordinator, "Email Verificata", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                } else {
                    Snackbar.make(mainCoordinator, "Email NON Verificata", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            } else {
                Snackbar.make(mainCoordinator, "Email NON Verificata", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        });
        // Same mapping as for the email code, applied to the phone icon.
        final String telefonoVerifid = data.get("telefonoVerifid");
        if (telefonoVerifid != null) {
            if (telefonoVerifid.equals("1")) v_telefono.setColorFilter(ContextCompat.getColor(mContext, R.color.colorGreen));
            else if (telefonoVerifid.equals("0")) v_telefono.setColorFilter(ContextCompat.getColor(mContext, R.color.colorRed));
            else v_telefono.setVisibility(View.INVISIBLE);
        } else{
            v_telefono.setColorFilter(ContextCompat.getColor(mContext, R.color.colorRed));
        }
        v_telefono.setOnClickListener(v -> {
            if (telefonoVerifid != null) {
                if (telefonoVerifid.equals("1")) {
                    Snackbar.make(mainCoordinator, "Telefono Verificato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                } else {
                    Snackbar.make(mainCoordinator, "Telefono NON Verificato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            } else {
                Snackbar.make(mainCoordinator, "Telefono NON Verificato", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        });
        //Carico la residenza
        if (!error_checkResidenza) via_civico.setText(String.format("%s %s", data.get("via"), data.get("numero")));
        // Both residence lines are filled only when checkResidenza succeeded. Example: via V,
        // numero N, cap C, citta T and provincia P give the lines "V N" and "C - T (P)".
        if (!error_checkResidenza) cap_citta_pr.setText(String.format("%s - %s (%s)", data.get("cap"), data.get("citta"), data.get("provincia")));
        //Carico il lavoro
        t_amministrazione.setText(data.get("amministrazione"));
        // Work fields are set even when checkRapportiLavoro failed; a missing key then gives null,
        // which a TextView shows as empty text.
        t_comparto.setText(data.get("comparto"));
        t_descrizioneUO.setText(data.get("descrizioneUO"));
        t_qualificaContrattuale.setText(data.get("qualificaContrattuale"));
        t_tipoServizio.setText(data.get("tipoServizio"));
        t_tipoRapporto.setText(data.get("tipoRapporto"));
        t_decorrenza.setText(data.get("decorrenza"));
        t_scadenza.setText(data.get("scadenza"));
        //Salvo i dati dell'utente
        String stringNome = data.get("nome") != null ? data.get("nome") : "";
        String stringCognome = data.get("cognome") != null ? data.get("cognome") : "";
        String stringEmail = data.get("email") != null ? data.get("email") : "";
        String stringTelefono = data.get("telefono") != null ? data.get("telefono") : "";
        String stringAmministrazione = data.get("amministrazione") != null ? data.get("amministrazione") : "";
        // A failed step would store blanks over the data saved before, so only a complete set is stored.
        if (!error_checkUtente && !error_checkContatti && !error_checkContattiSpid && !error_checkRapportiLavoro) serviceStore.storeLoginData(mContext, codicefiscale, stringNome, stringCognome, stringEmail, stringTelefono, stringAmministrazione);
        //Mostro le varie cards
        cardUtente.setVisibility(View.VISIBLE);
        // All eight cards are shown even for failed sections; the error texts set below tell which
        // section is incomplete.
        cardContatti.setVisibility(View.VISIBLE);
        cardResidenza.setVisibility(View.VISIBLE);
        cardLavoro.setVisibility(View.VISIBLE);
        cardFamiliari.setVisibility(View.VISIBLE);
        cardCuneo.setVisibility(View.VISIBLE);
        cardPrestito.setVisibility(View.VISIBLE);
        cardModalita.setVisibility(View.VISIBLE);

        //Passo con i messaggi di errore
        if (error_checkContatti) {
            // Read at this point because it is only needed when the flag is set.
            TextView log_err = findViewById(R.id.contattiError);
            log_err.setText("Si è verificato un problema nel recupero dei Contatti. Riprova più tardi.");
            log_err.setVisibility(View.VISIBLE);
        }
        // Writes into the same contattiError view as the branch above, so when both flags are set
        // this text replaces the earlier one. This case also hides the contact card.
        if (error_checkContattiSpid) {
            TextView log_err = findViewById(R.id.contattiError);
            log_err.setText("Per visualizzare i contatti devi loggarti con le credenziali MideTec e non con SPID");
            log_err.setVisibility(View.VISIBLE);
            cardContatti.setVisibility(View.GONE);
        }
        if (error_checkResidenza) {
            TextView log_err = findViewById(R.id.residenzaError);
            log_err.setText("Si è verificato un problema nel recupero della Residenza. Riprova più tardi.");
            log_err.setVisibility(View.VISIBLE);
        }
        if (error_checkRapportiLavoro) {
            TextView log_err = findViewById(R.id.contrattoError);
            log_err.setText("Si è verificato un problema nel recupero del Contratto. Riprova più tardi.");
            log_err.setVisibility(View.VISIBLE);
        }

        //Rimuovo overlay loading
        serviceLoad.hideLoading();

        //Aggiorno il token
        serviceFirebase.refreshToken(mContext, mainCoordinator, false, false);
    }

    /**
     * First step: fetches the user record and reads nome and cognome from extraParams. Like every
     * step here, its onPostExecute starts the next step after both success and failure, and only a
     * slogged reply ends the chain.
     */
    private class checkNomeCognome extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            // Gives either the reply body or one of the sentinel strings that onPostExecute
            // switches on.
            return serviceJsoup.getContent(mContext, getString(R.string.midetec_getUtente), getString(R.string.midetec_spa));
        }

        @Override
        protected void onPostExecute(String Jsoupdata) {
            // A null Jsoupdata would make this String switch throw NullPointerException; the named
            // cases are the strings treated as a failed fetch.
            switch (Jsoupdata) {
                case "slogged":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    // The return skips the next step, so the chain stops here and risultatoFinale
                    // never runs for this attempt.
                    link.openMainSlogged(mContext, false);
                    return;
                case "noResponse":
                case "notFound":
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                    error_checkUtente = true;
                    break;
                default:
                    try {
                        // Text that is not JSON, or an extraParams that is missing or not an
                        // object, throws JSONException and sets the flag.
                        JSONObject jsonData = new JSONObject(Jsoupdata);
                        JSONObject jsonExtra = jsonData.getJSONObject("extraParams");
                        // Runs of two or more whitespace characters collapse to one space, so "A
                        // B" with two spaces becomes "A B". optString gives an empty string for a
                        // missing key instead of throwing.
                        data.put("nome", jsonExtra.optString("nome").replaceAll("\\s{2,}", " "));
                        data.put("cognome", jsonExtra.optString("cognome").replaceAll("\\s{2,}", " "));
                    } catch (JSONException e) {
                        error_checkUtente = true;
                    }
                    break;
            }
            // Started whatever the outcome above, so a failed name fetch still lets the contact
            // step run.
            new checkContatti().execute(new String[]{""});
        }

        /**
         * Only sets the flag; starting the next step is left to onPostExecute.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            error_checkUtente = true;
        }
    }

    /**
     * Second step: loads the personal data page as HTML and scrapes email, phone, their
     * verification state and the security question and answer. When the page asks for a different
     * login, it hands the whole job to checkContattiSpid.
     */
    private class checkContatti extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            return serviceJsoup.getContent(mContext, getString(R.string.midetec_mypa_datipersonali), getString(R.string.midetec_spa));
        }

        @Override
        protected void onPostExecute(String Jsoupdata) {
            Document doc;
            switch (Jsoupdata) {
                case "slogged":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    return;
                case "noResponse":
                case "notFound":
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                    error_checkContatti = true;
                    break;
                default:
                    // The match runs on the lowercased body, so the phrase must be written in
                    // lower case here. The early return leaves starting checkResidenza to
                    // checkContattiSpid, so the residence step is not started twice.
                    if (Jsoupdata.toLowerCase().contains("effettuare l'autenticazione tramite midetec")) {
                        //checkContattiSpid prosegue da solo con la residenza
                        new checkContattiSpid().execute(new String[]{""});
                        return;
                    } else {
                        try {
                            // Any lookup below that finds nothing yields null, and the
                            // NullPointerException that follows is caught by the outer catch,
                            // which sets error_checkContatti.
                            doc = Jsoup.parseBodyFragment(Jsoupdata);
                            //Carico i dati di profilo
                            data.put("email", doc.select("input[name=emailh]").first().attr("value").replaceAll("\\s{2,}", " ").toLowerCase());
                            // Values come from the hidden inputs named emailh and telefonoh and
                            // are lowercased after whitespace runs are collapsed. Whatever was put
                            // before an exception stays in data, so a later failure can leave
                            // email and phone already filled.
                            data.put("telefono", doc.select("input[name=telefonoh]").first().attr("value").replaceAll("\\s{2,}", " ").toLowerCase());
                            Elements statusElements = doc.getElementsByClass("form-control-static");
                            int statusCount = statusElements.size();
                            // Status texts follow page order: index 0 is taken as the email status
                            // and index 1 as the phone status. With exactly one element,
                            // statusTexts[1] throws and the outer catch sets the flag. With none,
                            // both codes stay unset and risultatoFinale paints both icons red.
                            if (statusCount > 0) {
                                String[] statusTexts = new String[statusElements.size()];
                                for (int i = 0; i < statusCount; i++) {
                                    statusTexts[i] = statusElements.get(i).getElementsByTag("span").text().toLowerCase();
                                }
                                // Any status text containing "non" counts as not verified, so "non
                                // verificato" gives 0 and "verificato" gives 1.
                                if (statusTexts[0].contains("non")) data.put("emailVerifid", "0");
                                else data.put("emailVerifid", "1");
                                if (statusTexts[1].contains("non")) data.put("telefonoVerifid", "0");
                                else data.put("telefonoVerifid", "1");
                            }
                            String domanda;
                            // Three fallbacks for the question: the value of the domandaSegreta
                            // element, else the text of the selected option in the
                            // idDomandaSegreta select, else an empty string. getElementById
                            // returns null when the id is absent, so attr throws and the catch
                            // moves on to the select.
                            try {
                                domanda = doc.getElementById("domandaSegreta").attr("value");
                            } catch (Exception e) {
                                try {
                                    domanda = doc.select("select[name=idDomandaSegreta] option[selected]").text();
                                    try {
                                        // Cuts the text down to the part between the two markers.
                                        // Traced for text with neither marker: the start is -1 + 1
                                        // = 0 and the end is -1, so substring(0, -1) throws and
                                        // domanda keeps the whole option text.
                                        domanda = domanda.substring(domanda.indexOf("\">") + 1, domanda.indexOf("</"));
                                    } catch (Exception ee) {
                                        //carica la stringa intera
                                    }
                                } catch (Exception ee) {
                                    domanda = "";
                                }
                            }
                            // The fallbacks above always end with a string, so the question key is
                            // never null after this line.
                            data.put("domanda", domanda);
                            // No fallback here: a missing rispostaSegreta element throws and sets
                            // error_checkContatti after email, phone and question were already
                            // stored.
                            data.put("risposta", doc.getElementById("rispostaSegreta").attr("value"));
                        } catch (Exception e) {
                            error_checkContatti = true;
                        }
                    }
                    break;
            }
            // Runs after both success and failure, so the residence step follows whatever happened
            // to the contacts.
            new checkResidenza().execute(new String[]{""});
        }

        @Override
        protected void onBackgroundError(Exception e) {
            error_checkContatti = true;
        }
    }

    /**
     * Used in place of checkContatti when the page refuses the current login; it reads the same
     * contact fields from a JSON service. Only checkContatti starts it, and it starts
     * checkResidenza itself.
     */
    private class checkContattiSpid extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            return serviceJsoup.getContent(mContext, "https://midetec.mef.gov.it/spa/services/getDatiUtente", getString(R.string.midetec_spa));
        }

        @Override
        protected void onPostExecute(String Jsoupdata) {
            switch (Jsoupdata) {
                case "slogged":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    return;
                case "noResponse":
                case "notFound":
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                    error_checkContattiSpid = true;
                    break;
                default:
                    try {
                        // The whole nested path extraParams, datiPersona, domandaSegreta must
                        // exist; any missing object throws and the broad catch sets the flag.
                        JSONObject jsonData = new JSONObject(Jsoupdata);
                        JSONObject jsonExtra = jsonData.getJSONObject("extraParams");
                        JSONObject jsonDatiP = jsonExtra.getJSONObject("datiPersona");
                        JSONObject jsonDomR = jsonDatiP.getJSONObject("domandaSegreta");
                        String domanda = jsonDomR.optString("domandaSegreta").replaceAll("\\s{2,}", " ");
                        String risposta = jsonDomR.optString("rispostaSegreta").replaceAll("\\s{2,}", " ");
                        String email = jsonDatiP.optString("email").replaceAll("\\s{2,}", " ");
                        String telefono = jsonDatiP.optString("telefono").replaceAll("\\s{2,}", " ");
                        data.put("email", email);
                        data.put("telefono", telefono);
                        // Code 2 marks that this path carries no verification state, and
                        // risultatoFinale hides both icons for it.
                        data.put("emailVerifid", "2");
                        data.put("telefonoVerifid", "2");
                        data.put("domanda", domanda);
                        data.put("risposta", risposta);
                    } catch (Exception e) {
                        error_checkContattiSpid = true;
                    }
            }
            // The default branch has no break, but it is the last case, so control simply falls
            // through to this call.
            new checkResidenza().execute(new String[]{""});
        }

        @Override
        protected void onBackgroundError(Exception e) {
            error_checkContattiSpid = true;
        }
    }

    /**
     * Fourth step: reads the residence object from extraParams, fills the address keys and saves
     * them with serviceStore.storeResidenza.
     */
    private class checkResidenza extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            return serviceJsoup.getContent(mContext, getString(R.string.midetec_mypa_residenza), getString(R.string.midetec_spa));
        }

        @Override
        protected void onPostExecute(String Jsoupdata) {
            switch (Jsoupdata) {
                case "slogged":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    return;
                case "noResponse":
                case "notFound":
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                    error_checkResidenza = true;
                    break;
                default:
                    try {
                        // Only JSONException is caught here, so the parse and every getJSONObject
                        // on the path must succeed for the fields to be filled.
                        JSONObject jsonData = new JSONObject(Jsoupdata);
                        JSONObject jsonExtra = jsonData.getJSONObject("extraParams");
                        JSONObject jsonResi = jsonExtra.getJSONObject("residenza");
                        // A key missing from the reply is stored as an empty string through
                        // optString rather than failing the step.
                        data.put("regione", jsonResi.optString("descrizioneRegione").replaceAll("\\s{2,}", " "));
                        data.put("provincia", jsonResi.optString("descrizioneProvincia").replaceAll("\\s{2,}", " "));
                        data.put("citta", jsonResi.optString("descrizioneComune").replaceAll("\\s{2,}", " "));
                        data.put("via", jsonResi.optString("indirizzo").replaceAll("\\s{2,}", " "));
                        // Street number and postal code are kept exactly as given, without the
                        // whitespace collapse used on the text fields.
                        data.put("numero", jsonResi.optString("numCivico"));
                        data.put("cap", jsonResi.optString("cap"));
                        // Reached only when every field above was read, so a failed residence
                        // fetch makes no storeResidenza call.
                        serviceStore.storeResidenza(mContext, codicefiscale, data.get("regione"), data.get("provincia"), data.get("citta"), data.get("via"), data.get("numero"), data.get("cap"));
                    } catch (JSONException e) {
                        error_checkResidenza = true;
                    }
            }
            // Started whatever the outcome above, so the work step always follows the residence
            // step.
            new checkRapportiLavoro().execute(new String[]{""});
        }

        @Override
        protected void onBackgroundError(Exception e) {
            error_checkResidenza = true;
        }
    }

    /**
     * Last fetch step: reads the work relationship and then calls risultatoFinale, which ends the
     * chain.
     */
    private class checkRapportiLavoro extends AsyncTask<String[], String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] params) {
            return serviceJsoup.getContent(mContext, getString(R.string.midetec_rapporti_lavoro), getString(R.string.midetec_spa));
        }

        @Override
        protected void onPostExecute(String Jsoupdata) {
            switch (Jsoupdata) {
                case "slogged":
                    if (serviceLoad.isShowing()) serviceLoad.hideLoading();
                    link.openMainSlogged(mContext, false);
                    return;
                case "noResponse":
                case "notFound":
                case "SocketTimeoutException":
                case "IOException":
                case "Exception":
                    error_checkRapportiLavoro = true;
                    break;
                default:
                    try {
                        JSONObject jsonData = new JSONObject(Jsoupdata);
                        // Here extraParams is an array, unlike in the other steps. Only its first
                        // entry is read, and an empty array throws JSONException, which sets the
                        // flag.
                        JSONObject jsonExtra = jsonData.getJSONArray("extraParams").getJSONObject(0);
                        // Text fields get the same whitespace collapse as the other steps; the
                        // four fields below are stored as given.
                        data.put("amministrazione", jsonExtra.optString("amministrazione").replaceAll("\\s{2,}", " "));
                        data.put("comparto", jsonExtra.optString("comparto").replaceAll("\\s{2,}", " "));
                        data.put("descrizioneUO", jsonExtra.optString("descrizioneUO").replaceAll("\\s{2,}", " "));
                        data.put("qualificaContrattuale", jsonExtra.optString("qualificaContrattuale").replaceAll("\\s{2,}", " "));
                        data.put("tipoServizio", jsonExtra.optString("tipoServizio"));
                        data.put("tipoRapporto", jsonExtra.optString("tipoRapporto"));
                        data.put("decorrenza", jsonExtra.optString("decorrenza"));
                        data.put("scadenza", jsonExtra.optString("scadenza"));
                    } catch (JSONException e) {
                        error_checkRapportiLavoro = true;
                    }
            }
            // Runs after failure too, so the screen is completed whenever this step is reached;
            // failed sections get their error text from the flags.
            risultatoFinale();
        }

        @Override
        protected void onBackgroundError(Exception e) {
            error_checkRapportiLavoro = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks connectivity again each time the activity comes to the front. Offline, it hands over
     * to main.callErrorPage. Online, it prepares an interstitial and a reward, creating each one
     * only when getAd or getReward returns null.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial mInterstitial = new serviceInterstitial(mContext);
            if (mInterstitial.getAd() == null) mInterstitial.createAd();
            // A new serviceReward replaces the field on every online resume. When offline the
            // field keeps its old value, which is null until the first online resume.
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
        // The reward item shows only when a reward manager exists and reports a loaded reward, so
        // the null check guards against menu creation before the first online resume.
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by id in one if-else chain; mef_faq and mef_assistenza both open the
        // same mef_help string.
        int id = item.getItemId();
        if (id == R.id.reward) {
            rewardManager.showReward();
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the reward item's
            // visibility is computed anew after the reward is shown.
            invalidateOptionsMenu();
        }
        else if (id == R.id.website) link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        else if (id == R.id.faq) link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        else if (id == R.id.policy) link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        else if (id == R.id.contact) link.openFeedback(mActivity, mContext);
        else if (id == R.id.recensione) link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        else if (id == R.id.share) link.openShare(mContext);
        else if (id == R.id.mef_faq) link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        else if (id == R.id.mef_assistenza) link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        else if (id == R.id.mef_psw_recover) link.openStipendialePwdRecover(mActivity, mContext);
        else if (id == R.id.action_applications) link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        // Returns true for every item, handled or not, so no selection reaches the superclass
        // handler.
        return true;
    }
}
