/*
 * Shows the list of topic categories, fetched in one request without paging, under the same
 * four-tab bar as the topics screen, here with tab 1 as the current screen. onCreate reads the
 * login state, builds the tabs, wires pull-to-refresh and calls refreshAdapter, which makes a new
 * list and adapterCategorie and calls load to fill it. A failed request opens a dialog, while an
 * empty or unreadable reply shows the message card. onResume only checks connectivity and prepares
 * the interstitial and reward ads that the options menu relies on.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterCategorie;
import net.midetec.midetec.data.dataCategorie;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceReward;

public class activityTopicsCategorie extends AppCompatActivity {

    // Other var
    Activity mActivity = this;
    /**
     * Both this field and mActivity point at this activity, for the helpers that need a Context or
     * an Activity.
     */
    Context mContext = this;
    private adapterCategorie adapter;
    private RecyclerView categoriesList;
    /**
     * Shared with the adapter: refreshAdapter passes this same instance to adapterCategorie, and
     * load appends to it, so it must stay an ArrayList because of the cast there.
     */
    private List<dataCategorie> categorie;
    private CardView cardView;
    private TextView textError;
    private SwipeRefreshLayout swipe_refresh;
    /**
     * Null until onResume runs while online; it decides whether the reward menu item is visible.
     */
    private serviceReward rewardManager;

    // Variabili di default
    private String nickname;
    /**
     * Read with default 0; only the value 1 blocks writing. The values are read once in onCreate.
     */
    private int isBanned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_topics_categorie);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Topics");
        getSupportActionBar().setSubtitle("Categorie");
        // The navigation icon opens the main screen through link.openMain instead of just
        // finishing this activity.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        SharedPreferences sharedPref = getSharedPreferences("Login",Context.MODE_PRIVATE);
        nickname = sharedPref.getString("u_nickname", null);
        isBanned = sharedPref.getInt("u_isBanned", 0);

        // Create Tab
        TabLayout tabs = findViewById(R.id.tabLayout);
        // The tabs get fixed positions 0 to 3 for the switch below; "Categorie" at position 1 is
        // added as the selected one.
        TabLayout.Tab tabAll = tabs.newTab();
        tabAll.setText("Tutti");
        tabs.addTab(tabAll, 0, false);

        TabLayout.Tab tabCategory = tabs.newTab();
        tabCategory.setText("Categorie");
        tabs.addTab(tabCategory, 1, true);

        TabLayout.Tab tabMy = tabs.newTab();
        tabMy.setText("Miei");
        tabs.addTab(tabMy, 2, false);

        TabLayout.Tab tabWrite = tabs.newTab();
        tabWrite.setText("Scrivi");
        tabs.addTab(tabWrite, 3, false);

        // After 100 ms, by which time the listener is attached, tab 1 is selected again. If it is
        // still the selected tab, this reaches the empty onTabReselected.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                TabLayout.Tab categoriesTab = tabs.getTabAt(1);
                categoriesTab.select();
            }
        }, 100);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition())
                {
                    case 0: {
                        // Premuto Tutti
                        link.openTopics(mActivity, mContext, false);
                        break;
                    }
                    case 1: {
                        // Premuto categorie', non fare nulla
                        break;
                    }
                    case 2: {
                        // Premuto Miei
                        link.openMyTopics(mActivity, mContext);
                        break;
                    }
                    case 3: {
                        // Premuto Scrivi
                        if (nickname == null)
                        {
                            // Utente non loggato: dialog
                            serviceDialog.showDialog(
                                    mContext,
                                    getString(R.string.login_request),
                                    String.format(getString(R.string.login_request_error), "scrivere topic"),
                                    0,
                                    0);
                        }
                        else
                        {
                            if (isBanned == 1)
                            {
                                // Utente bannato, dialog
                                serviceDialog.showDialog(
                                        mContext,
                                        getString(R.string.banned_title),
                                        getString(R.string.banned_topic),
                                        0,
                                        0
                                );
                            }
                            else
                            {
                                link.openTopicWrite(mActivity, mContext);
                            }
                        }
                        break;
                    }
                }
                // This screen stays the selected tab, so the tapped one can be tapped again on return.
                if (tab.getPosition() != 1) tabs.getTabAt(1).select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Non fare niente.
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        categoriesList = findViewById(R.id.recyclerViewCategory);
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);
        swipe_refresh = findViewById(R.id.swipe_refresh_layout_categories);
        // A pull-to-refresh rebuilds the list; the call below does the first load.
        swipe_refresh.setOnRefreshListener(this::refreshAdapter);
        refreshAdapter();
    }

    // Funzione per il refresh dell'adapter
    private void refreshAdapter() {
        // Hides any earlier message before the new attempt.
        other.showErrorLayout(cardView, textError, "", false);

        // When offline, only the message card is shown; the earlier list and adapter stay
        // attached.
        if (!main.checkConnettivity(mContext)) {
            other.showErrorLayout(
                    cardView,
                    textError,
                    String.format(getString(R.string.offline_show), "le Categorie"),
                    true);
        } else {
            // A new list and adapter are made on each refresh, so a repeated refresh does not
            // append the categories a second time.
            categorie = new ArrayList<>();
            adapter = new adapterCategorie(mActivity, mContext, (ArrayList<dataCategorie>) categorie);
            categoriesList.setHasFixedSize(true);
            categoriesList.setLayoutManager(new LinearLayoutManager(mContext));
            categoriesList.setAdapter(adapter);
            load();
        }

        swipe_refresh.setRefreshing(false);
    }

    private void load() {
        // Fetches the categories with no parameters. json must not be null, because a switch on a
        // null String throws NullPointerException.
        String json = serviceJsoup.getContentPlus(mContext, getString(R.string.app_getCategorie));

        // The five failure markers open an error dialog here, while an empty or unparsable reply
        // below uses the message card; both show error_load_categorie.
        switch (json) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                serviceDialog.showDialog(
                        mContext,
                        getString(R.string.error),
                        getString(R.string.error_load_categorie),
                        0,
                        0);
                break;
            default:
                // Imposto il tipo di dato che mi aspetto
                Type listType = new TypeToken<List<dataCategorie>>() {}.getType();
                // Gson returns null for an empty body, which falls to the else branch below.
                List<dataCategorie> data = new Gson().fromJson(json, listType);
                if (data != null)
                {
                    if (data.size() > 0)
                    {
                        // The new rows are appended to the shared list, and the adapter is then
                        // told to redraw.
                        categorie.addAll(data);
                        adapter.notifyDataChanged();
                    }
                    else
                    {
                        other.showErrorLayout(cardView, textError, getString(R.string.error_load_categorie), true);
                    }
                }
                else
                {
                    other.showErrorLayout(cardView, textError, getString(R.string.error_load_categorie), true);
                }
                break;
        }
    }

    // region MENU FUNCTION

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same menu as the topics screen; the reward item is visible only when a reward
        // is loaded.
        getMenuInflater().inflate(R.menu.menu_help, menu);

        MenuItem mReward = menu.findItem(R.id.reward);
        mReward.setVisible((rewardManager != null && rewardManager.isloadReward()));

        MenuItem mAssistenza = menu.findItem(R.id.help);
        mAssistenza.setVisible(true);

        MenuItem mSearch = menu.findItem(R.id.search);
        mSearch.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.reward) {
            // rewardManager is non-null here, since the item is only visible when it exists;
            // invalidating the menu checks the item's visibility again after the reward is shown.
            rewardManager.showReward();
            this.invalidateOptionsMenu();
        } else if (itemId == R.id.website) {
            // Naviga verso la pagina.
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        } else if (itemId == R.id.faq) {
            // Naviga verso le faq.
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        } else if (itemId == R.id.policy) {
            // Naviga verso la privacy policy.
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        } else if (itemId == R.id.contact) {
            // Apri il feedback.
            link.openFeedback(mActivity, mContext);
        } else if (itemId == R.id.recensione) {
            // Naviga verso la recensione.
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        } else if (itemId == R.id.share) {
            // Apri pop Share
            link.openShare(mContext);
        } else if (itemId == R.id.mef_faq) {
            // Naviga verso MEF faq.
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_assistenza) {
            // Naviga verso MEF Assistenza.
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_psw_recover) {
            // Naviga verso MEF Password recover.
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (itemId == R.id.action_applications) {
            // Naviga verso le altre applicazioni.
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        } else if (itemId == R.id.search) {
            // Apri la ricerca topic.
            link.openTopicSearch(mActivity, mContext);
        }

        // Every item, including ids not matched above, is reported as handled.
        return true;
    }

    // endregion

    // region LIFE-CICLE

    // Quando l'act' torna in primo piano
    @Override
    public void onResume() {
        super.onResume();
        // When offline, the error page opens and no ads are prepared; this passes the same object
        // that mActivity holds.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(
                    mContext,
                    this,
                    getString(R.string.offline_title),
                    String.format(getString(R.string.offline_msg), "MideTec+"),
                    "connessione");
        } else {
            // Creare nuovo ad se nullo.
            serviceInterstitial intAd = new serviceInterstitial(mContext);
            // A new interstitial is requested only when getAd reports none.
            if (intAd.getAd() == null) {
                intAd.createAd();
            }

            // Carico Prima video
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    // Se premo il tasto indietro...
    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour, unlike the toolbar icon, which opens the main screen.
        super.onBackPressed();
    }

    // endregion
}
