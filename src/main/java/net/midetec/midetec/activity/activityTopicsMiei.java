/*
 * Shows the signed-in user's own topics as a paged list under a four-tab bar, where the third tab
 * is this screen and the other tabs open other screens. onCreate reads the login state from the
 * "Login" preferences, builds the tabs and calls refreshAdapter, which creates a fresh list and
 * adapter and has load fetch the first page for the user id. After that, the adapter's load-more
 * callback calls loadMore with the current list size as the next index. A local broadcast with
 * action "activityTopics" and a "delete" extra passes a topic id to deleteTopic, which posts the
 * deletion and rebuilds the list when the server confirms it.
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

public class activityTopicsMiei extends AppCompatActivity {

    Activity mActivity = this;
    Context mContext = this;

    /**
     * Stays null until onResume runs while online, so onCreateOptionsMenu checks for null before
     * asking whether a reward is loaded.
     */
    private serviceReward rewardManager;

    private CardView cardView;
    private TextView textError;
    private SwipeRefreshLayout swipe_refresh;

    /**
     * Shared with the adapter, which renders exactly this list; refreshAdapter replaces it, and
     * loadMore briefly appends a "load" placeholder entry to it.
     */
    private List<dataTopics> topics;
    private adapterTopics adapter;

    private RecyclerView topicsList;

    private RelativeLayout mainCoordinator;

    /**
     * Read once in onCreate. A null nickname means no login, because that is the preference
     * default. userId falls back to "" and is sent as-is in requests. An isBanned value of 1
     * blocks writing.
     */
    private String nickname;
    private String userId;
    private int isBanned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_topics);
        //showBanner
        serviceBanner.getBannerAd(mActivity, mContext, false);

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Topics");
        getSupportActionBar().setSubtitle("Miei Topics");
        // The navigation icon goes to the main screen instead of finishing this one.
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        //getUserInfo
        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        nickname = pref.getString("u_nickname", null);
        userId = pref.getString("u_id", "");
        isBanned = pref.getInt("u_isBanned", 0);

        //settings tabBar
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayout.Tab firstTab = tabLayout.newTab();
        firstTab.setText("Tutti");
        tabLayout.addTab(firstTab, 0);
        TabLayout.Tab secondTab = tabLayout.newTab();
        secondTab.setText("Categorie");
        tabLayout.addTab(secondTab, 1);
        TabLayout.Tab thirdTab = tabLayout.newTab();
        thirdTab.setText("Miei");
        // Passing true selects this tab as it is inserted, so the "Miei" tab is already current
        // before the listener below is attached.
        tabLayout.addTab(thirdTab, 2, true);
        TabLayout.Tab fourthTab = tabLayout.newTab();
        fourthTab.setText("Scrivi");
        tabLayout.addTab(fourthTab, 3);

        //select the "Miei" tab once the layout is ready
        new Handler().postDelayed(() -> {
            tabLayout.getTabAt(2).select();
        }, 100);

        //change activity whit selected tab
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 2 has no case, so selecting this screen's own tab opens nothing.
                switch (tab.getPosition()) {
                    case 0: {
                        link.openTopics(mActivity, mContext, false);
                        break;
                    }
                    case 1: {
                        link.openCategorie(mActivity, mContext);
                        break;
                    }
                    case 3: {
                        //write a topic: requires login and no ban
                        if (nickname == null) {
                            serviceDialog.showDialog(mContext, getString(R.string.login_request), String.format(getString(R.string.login_request_error), "scrivere topic"), 0, 0);
                        } else if (isBanned == 1) {
                            serviceDialog.showDialog(mContext, getString(R.string.banned_title), getString(R.string.banned_topic), 0, 0);
                        } else {
                            link.openTopicWrite(mActivity, mContext);
                        }

                        break;
                    }
                }
                // This screen stays the selected tab, so the tapped one can be tapped again on return.
                if (tab.getPosition() != 2) tabLayout.getTabAt(2).select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //refresh page
        mainCoordinator = findViewById(R.id.mainCoordinator);
        topicsList = findViewById(R.id.topicsList);
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);
        swipe_refresh = findViewById(R.id.swipe_refresh_layout_topics);
        swipe_refresh.setOnRefreshListener(() -> {
            refreshAdapter();
        });
        refreshAdapter();

    }

    /**
     * Clears any error card first. If offline, it shows the offline message and keeps the old
     * list. Otherwise it drops all loaded pages by building a new list and adapter, then loads
     * page 0. The swipe spinner is stopped on both paths.
     */
    private void refreshAdapter() {

        //topics
        other.showErrorLayout(cardView, textError, "", false);

        if (!main.checkConnettivity(mContext)) {
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "i Topic"), true);
        } else {
            topics = new ArrayList<>();
            // The cast holds because topics was created as an ArrayList on the line above.
            adapter = new adapterTopics(mActivity, mContext, (ArrayList<dataTopics>) topics);
            // Posting to the RecyclerView defers the request until the adapter's callback has
            // returned. The index is the number of items already held, not a page number: with 10
            // topics shown, the next request sends "10".
            adapter.setLoadMoreListener(() -> topicsList.post(() -> {
                loadMore(topics.size());
            }));

            topicsList.setHasFixedSize(true);
            topicsList.setLayoutManager(new LinearLayoutManager(mContext));
            topicsList.setAdapter(adapter);

            load();
        }

        swipe_refresh.setRefreshing(false);

    }

    /**
     * Sends the user id as "id" and the topic id as "ti". postContentPlus returns either the
     * response body or one of the error tokens matched below.
     */
    private void deleteTopic(String u_id, String t_id) {
        Map<String, String> params = new HashMap<>();
        params.put("id", u_id);
        params.put("ti", t_id);

        String response = serviceJsoup.postContentPlus(mContext, getString(R.string.app_deleteTopic), params, "");

        // Any string other than these tokens is treated as a JSON array of topics.
        switch (response) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound": {
                //errore
                serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.topic_deleting_error), 0, 0);
            }
            break;
            default: {
                Type listType = new TypeToken<List<dataTopic>>() {
                }.getType();
                List<dataTopic> deleted = new Gson().fromJson(response, listType);
                // A non-empty list means the topic was deleted. An empty list, or a null parse
                // result such as from an empty body, shows the same error dialog as a network
                // failure.
                if (deleted != null) {
                    if (deleted.size() > 0) {
                        //Topic Eliminato
                        Snackbar.make(mainCoordinator, R.string.topic_deleted, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();

                        // Reloads from index 0 so the deleted topic is no longer in the list.
                        refreshAdapter();
                    } else {
                        serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.topic_deleting_error), 0, 0);
                    }
                } else {
                    //erro server fail sync
                    serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.topic_deleting_error), 0, 0);
                }
            }
            break;
        }
    }

    /**
     * Fetches the first page with index "0", an empty query, category "0" and the user's id. It
     * appends to the list that refreshAdapter just created, so it must run after that method has
     * set topics and adapter.
     */
    private void load() {
        Map<String, String> params = new HashMap<>();
        params.put("index", "0");
        params.put("query", "");
        params.put("cat", "0");
        params.put("uid", userId);

        String response = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getTopics), params, "");
        switch (response) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound": {
                //errore
                other.showErrorLayout(cardView, textError, getString(R.string.error_load_topics), true);
            }
            break;
            default: {
                Type listType = new TypeToken<List<dataTopics>>() {
                }.getType();
                List<dataTopics> pageTopics = new Gson().fromJson(response, listType);
                if (pageTopics != null) {
                    // An empty first page means the user has written no topics, so a message is
                    // shown instead of an empty list.
                    if (pageTopics.size() > 0) {
                        topics.addAll(pageTopics);
                        adapter.notifyDataChanged();
                    } else {
                        other.showErrorLayout(cardView, textError, getString(R.string.no_topic_writed), true);
                    }
                } else {
                    //erro server fail sync
                    other.showErrorLayout(cardView, textError, getString(R.string.error_load_topics), true);
                }
                break;
            }
        }

    }

    /**
     * Appends a "load" placeholder as the last row so the adapter can show progress, then requests
     * the page starting at index. The placeholder is removed again whatever the result.
     */
    private void loadMore(int index) {
        //add loading progress view
        topics.add(new dataTopics("load"));
        adapter.notifyItemInserted(topics.size() - 1);

        Map<String, String> params = new HashMap<>();
        params.put("index", String.valueOf(index));
        params.put("query", "");
        params.put("cat", "0");
        params.put("uid", userId);

        String response = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getTopics), params, "");
        switch (response) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound": {
                //errore
                response = "[]"; // A failed page ends paging like an empty one, so the load row goes.
            }
            // The error case falls through into this block with "[]". That parses to an empty
            // list, so the else branch removes the placeholder and marks that no more data is
            // available.
            default: {
                Type listType = new TypeToken<List<dataTopics>>() {
                }.getType();
                List<dataTopics> pageTopics = new Gson().fromJson(response, listType);
                if (pageTopics != null && pageTopics.size() > 0) {
                    //remove loading progress
                    topics.remove(topics.size() - 1);
                    topics.addAll(pageTopics);
                } else {
                    topics.remove(topics.size() - 1);
                    adapter.setMoreDataAvailable(false);
                }
                adapter.notifyDataChanged();
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        //show rewardAD if available
        menu.findItem(R.id.reward).setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        //searchMenu
        MenuItem searchMenu = menu.findItem(R.id.search);
        searchMenu.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.reward) {
            rewardManager.showReward();
            invalidateOptionsMenu();
        } else if (id == R.id.search) {
            link.openTopicSearch(mActivity, mContext);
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

        // Every item, matched or not, is reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. onDestroy unregisters the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        //check connecting
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("activityTopics"));
            //interstitial ad
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            if (interstitial.getAd() == null) interstitial.createAd();
            //create reward Manager
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handler for local broadcasts with the action "activityTopics".
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String m_delete = intent.getStringExtra("delete"); //delete topic
            // Intents without a "delete" extra are ignored. The user id comes from the preferences
            // read in onCreate.
            if (m_delete != null) {
                deleteTopic(userId, m_delete);
            }
        }
    };
}
