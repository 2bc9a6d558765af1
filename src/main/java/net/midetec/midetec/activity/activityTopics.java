/*
 * Shows a paged list of topics from the server, with a four-tab bar that sends the user to other
 * screens and an options menu of links. onCreate reads the login data, builds the tabs and calls
 * refreshAdapter, which makes a new list and adapter and calls load for the first page. After
 * that, the adapter's load-more callback runs loadMore with the current list size as the page
 * index. A local broadcast with action "activityTopics" and a "delete" extra runs deleteTopic,
 * which posts the request and, on success, rebuilds the whole list. The receiver is registered in
 * onResume only when online, and removed in onPause and onDestroy.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterTopics;
import net.midetec.midetec.data.dataTopic;
import net.midetec.midetec.data.dataTopics;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceDialog;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceReward;

public class activityTopics extends AppCompatActivity {

    // Other var
    Activity mActivity = this;
    /**
     * Both this field and mActivity point at this activity; they are passed to the helper classes
     * that need a Context or an Activity.
     */
    Context mContext = this;
    /**
     * Shared with the adapter: refreshAdapter hands this same instance to adapterTopics, and load
     * and loadMore append to it, so it must stay an ArrayList because of the cast there. Its size
     * is the index of the next page.
     */
    private List<dataTopics> topics;
    private adapterTopics adapter;
    private SwipeRefreshLayout swipe_refresh;
    private RecyclerView topicsList;
    private RelativeLayout mainCoordinator;
    private CardView cardView;
    private TextView textError;

    /**
     * Null until onResume runs while online; each online onResume replaces it with a new instance.
     */
    private serviceReward rewardManager;

    // Variabili di default
    private String nickname;
    /**
     * Empty string when no id is stored; it is sent as the "id" parameter of deleteTopic.
     */
    private String userId;
    /**
     * Read with default 0; only the value 1 blocks writing a topic.
     */
    private int isBanned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_topics);

        serviceBanner.getBannerAd(mActivity, mContext, true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Topics");
        // The navigation icon opens the main screen through link.openMain instead of just
        // finishing this activity.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        // The login values are read only here, so a login or ban change made elsewhere is seen
        // only when this activity is created again.
        SharedPreferences sharedPref = getSharedPreferences("Login",Context.MODE_PRIVATE);
        nickname = sharedPref.getString("u_nickname", null);
        userId = sharedPref.getString("u_id", "");
        isBanned = sharedPref.getInt("u_isBanned", 0);

        // Create Tab
        TabLayout tabs = findViewById(R.id.tabLayout);
        // The four tabs get fixed positions 0 to 3, which the switch in onTabSelected relies on;
        // only "Tutti" is added as selected.
        TabLayout.Tab tabAll = tabs.newTab();
        tabAll.setText("Tutti");
        tabs.addTab(tabAll, 0, true);

        TabLayout.Tab tabCategory = tabs.newTab();
        tabCategory.setText("Categorie");
        tabs.addTab(tabCategory, 1, false);

        TabLayout.Tab tabMy = tabs.newTab();
        tabMy.setText("Miei");
        tabs.addTab(tabMy, 2, false);

        TabLayout.Tab tabWrite = tabs.newTab();
        tabWrite.setText("Scrivi");
        tabs.addTab(tabWrite, 3, false);

        // After 100 ms, by which time the listener below is attached, tab 0 is selected again. If
        // it is still the selected tab, this goes to the empty onTabReselected.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                TabLayout.Tab firstTab = tabs.getTabAt(0);
                firstTab.select();
            }
        }, 100);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is this screen, so it does nothing; positions 1 and 2 open the
                // category and own-topic screens.
                switch (tab.getPosition())
                {
                    case 0: {
                        // Premuto Tutti
                        break;
                    }
                    case 1: {
                        // Premuto Categorie
                        link.openCategorie(mActivity, mContext);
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
                            // The ban is checked only for a logged-in user; only when both checks
                            // pass does the write screen open.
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
                if (tab.getPosition() != 0) tabs.getTabAt(0).select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Non fare niente.
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mainCoordinator = findViewById(R.id.mainCoordinator);
        topicsList = findViewById(R.id.topicsList);
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);
        swipe_refresh = findViewById(R.id.swipe_refresh_layout_topics);
        // A pull-to-refresh rebuilds the list from the first page through refreshAdapter.
        swipe_refresh.setOnRefreshListener(this::refreshAdapter);
        refreshAdapter();
    }

    // Funzione per l'eliminazione del topic
    private void deleteTopic(String uid, String tid){
        // Sends the user id as "id" and the topic id as "ti" to the delete URL. The result string
        // is either one of the error markers below or a JSON body.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("id", uid);
        parameters.put("ti", tid);
        String json = serviceJsoup.postContentPlus(mContext, getString(R.string.app_deleteTopic), parameters, "");

        // json must not be null, because a switch on a null String throws NullPointerException.
        // The five marker strings all lead to the same error dialog.
        switch (json) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                serviceDialog.showDialog(
                        mContext,
                        getString(R.string.error),
                        getString(R.string.topic_deleting_error),
                        0,
                        0);
                break;
            default:
                // Imposto il tipo di dato che mi aspetto
                Type listType = new TypeToken<List<dataTopic>>() {}.getType();
                // Success means the body parses as a non-empty list of dataTopic. An empty list,
                // or a null from Gson (as for an empty body), shows the same error dialog as a
                // network failure.
                List<dataTopic> data = new Gson().fromJson(json, listType);
                if (data != null)
                {
                    if (data.size() > 0)
                    {
                        Snackbar.make(mainCoordinator, R.string.topic_deleted, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                        // The list is rebuilt from page 0, so the deleted topic disappears and
                        // paging starts again.
                        refreshAdapter();
                    }
                    else
                    {
                        // Apro dialog
                        serviceDialog.showDialog(
                                mContext,
                                getString(R.string.error),
                                getString(R.string.topic_deleting_error),
                                0,
                                0
                        );
                    }
                }
                else
                {
                    // Apro dialog
                    serviceDialog.showDialog(
                            mContext,
                            getString(R.string.error),
                            getString(R.string.topic_deleting_error),
                            0,
                            0
                    );
                }
                break;
        }
    }

    // Funzione per il refresh dell'adapter
    private void refreshAdapter() {
        // The error card is hidden first, so a successful reload does not leave an earlier message
        // visible.
        other.showErrorLayout(cardView, textError, "", false);

        // When offline, only the message card is shown; the earlier list and adapter stay
        // attached.
        if (!main.checkConnettivity(mContext)) {
            other.showErrorLayout(
                    cardView,
                    textError,
                    String.format(getString(R.string.offline_show), "i Topics"),
                    true);
        } else {
            // A new list and adapter are made on each refresh, which drops the adapter whose
            // load-more loadMore may have turned off.
            topics = new ArrayList<>();
            adapter = new adapterTopics(mActivity, mContext, (ArrayList<dataTopics>) topics);
            // The listener posts to the RecyclerView, so loadMore runs on a later main-thread pass
            // instead of inside the adapter callback. topics.size() is read when that pass runs;
            // with 20 topics shown, the request uses index "20".
            adapter.setLoadMoreListener(() -> topicsList.post(() -> loadMore(topics.size())));
            topicsList.setHasFixedSize(true);
            topicsList.setLayoutManager(new LinearLayoutManager(mContext));
            topicsList.setAdapter(adapter);
            load();
        }

        // Stops the refresh spinner on both the offline and the online path.
        swipe_refresh.setRefreshing(false);
    }

    /**
     * Requests the first page: index "0", an empty query, cat "0" and uid "0". These are the same
     * parameters as loadMore except for the index.
     */
    private void load() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("index", "0");
        parameters.put("query", "");
        parameters.put("cat", "0");
        parameters.put("uid", "0");
        String json = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getTopics), parameters, "");

        // Any of the five failure markers shows the load error in the card instead of the list.
        switch (json) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                other.showErrorLayout(cardView, textError, getString(R.string.error_load_topics), true);
                break;
            default:
                // Imposto il tipo di dato che mi aspetto
                Type listType = new TypeToken<List<dataTopics>>() {}.getType();
                List<dataTopics> data = new Gson().fromJson(json, listType);
                if (data != null)
                {
                    if (data.size() > 0)
                    {
                        topics.addAll(data);
                        adapter.notifyDataChanged();
                    }
                    else
                    {
                        // An empty list shows the "no topics" message; a null parse result falls
                        // to the load-error message below.
                        other.showErrorLayout(cardView, textError, getString(R.string.no_topics_toshow), true);
                    }
                }
                else
                {
                    other.showErrorLayout(cardView, textError, getString(R.string.error_load_topics), true);
                }
                break;
        }
    }

    /**
     * index is the number of rows already in topics, taken before the placeholder is added.
     */
    private void loadMore(int index) {
        // A "load" placeholder row is appended and announced first, so the adapter shows it as the
        // last row while the request runs. Every branch removes it again before adding results.
        topics.add(new dataTopics("load"));
        // The placeholder sits at the last position, topics.size() - 1.
        adapter.notifyItemInserted(topics.size() - 1);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("index", String.valueOf(index));
        parameters.put("query", "");
        parameters.put("cat", "0");
        parameters.put("uid", "0");
        String json = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getTopics), parameters, "");

        switch (json) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                json = "[]"; // A failed page ends paging like an empty one, so the load row goes.
            default:
                // Imposto il tipo di dato che mi aspetto
                Type listType = new TypeToken<List<dataTopics>>() {}.getType();
                // After a failure, "[]" parses to an empty list, so the else branch ends paging.
                List<dataTopics> data = new Gson().fromJson(json, listType);
                if (data != null && data.size() > 0)
                {
                    // Removes the last element, the placeholder added above, before the new rows
                    // are appended behind the existing ones.
                    topics.remove(topics.size() - 1);
                    topics.addAll(data);
                }
                else
                {
                    // An empty or null page ends paging. The placeholder goes, and
                    // setMoreDataAvailable(false) stops further load-more calls until
                    // refreshAdapter builds a new adapter.
                    topics.remove(topics.size() - 1);
                    adapter.setMoreDataAvailable(false);
                }

                // Both branches end with a full data-changed notice, so the removed placeholder
                // and any new rows are redrawn together.
                adapter.notifyDataChanged();
                break;
        }
    }

    // region MENU FUNCTION

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reward item is shown only when a reward manager exists and reports a loaded reward;
        // help and search are always shown.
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
            // rewardManager is non-null here, since the item is only visible when it exists.
            // invalidateOptionsMenu reruns onCreateOptionsMenu, so the item's visibility is
            // checked again after the reward is shown.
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

        // Every item, including ids not matched above, is reported as handled, so none is passed
        // to the superclass.
        return true;
    }

    // endregion

    // region LIFE-CICLE

    // Quando l'act' va in pausa
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume: delete broadcasts sent while the screen is
        // paused are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    // Quando l'act' torna in primo piano
    @Override
    public void onResume() {
        super.onResume();
        // When offline, the error page opens and neither the receiver nor the ads are set up.
        if (!main.checkConnettivity(mContext))
        {
            main.callErrorPage(
                    mContext,
                    mActivity,
                    getString(R.string.offline_title),
                    String.format(getString(R.string.offline_msg), "MideTec+"),
                    "connessione");
        }
        else
        {
            // Senders must use the action "activityTopics" and put the topic id in the "delete"
            // extra.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("activityTopics"));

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

    // Quando l'act' viene distrutta
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters again as the activity ends, after onPause has already done so.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    // Se premo il tasto indietro...
    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour; the toolbar icon, by contrast, opens the main screen.
        super.onBackPressed();
    }

    // Receiver in ascolto per l'eliminazione di un topic.
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "delete" extra is ignored; otherwise its value is the topic id, sent
            // together with the stored userId.
            String delete = intent.getStringExtra("delete");
            if (delete != null)
            {
                // Procedo con eliminazione
                deleteTopic(userId, delete);
            }
        }
    };

    // endregion
}
