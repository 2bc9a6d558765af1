/*
 * Shows the topics of one category, passed in the launching intent as c_id and c_name, in a paged
 * list. A swipe or a successful delete rebuilds that list from the first page. A row of tabs leads
 * to the other topic screens, with a hidden, selected tab standing for this one, and the write tab
 * depends on the stored login and ban state. refreshAdapter creates the list and adapter, load
 * fetches the first page and loadMore appends later pages from the current list size, all through
 * the same topics endpoint. A local broadcast carrying a topic id, received while resumed and
 * online, deletes that topic and refreshes the list.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class activityTopicsInCategoria extends AppCompatActivity {

    Activity mActivity = this;
    Context mContext = this;

    private List<dataTopics> topics;
    private RelativeLayout mainCoordinator;
    private RecyclerView topicsList;
    private adapterTopics adapter;
    private CardView cardView;
    private TextView textError;
    /**
     * Category id, sent as the cat parameter on every page request; it is set only in onCreate.
     */
    private String c_id;
    private String c_name;
    private SwipeRefreshLayout swipe_refresh;
    //user
    private String nickname;
    private String userId;
    private int isBanned;
    //reward
    private serviceReward rewardManager;

    /**
     * Registered for the activityTopics action in onResume; a non-null delete extra is the topic
     * id, passed to deleteTopic together with the stored user id.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id_topic_del = intent.getStringExtra("delete");
            if (id_topic_del != null) {

                deleteTopic(userId, id_topic_del);

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_topics);
        //view banner admob
        serviceBanner.getBannerAd(mActivity,mContext,true);

        //catch from main intent
        final Intent intent = getIntent();
        // getStringExtra gives null for a missing extra; c_name is shown as the toolbar subtitle
        // and in the empty-category message.
        c_id = intent.getStringExtra("c_id");
        c_name = intent.getStringExtra("c_name");
        //user
        SharedPreferences settings = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Login state is read only here: a null nickname means no login, userId defaults to an
        // empty string and isBanned to 0, and none of them changes while the screen lives.
        nickname = settings.getString("u_nickname", null);
        userId = settings.getString("u_id", "");
        isBanned = settings.getInt("u_isBanned", 0);

        //toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Topics");
        getSupportActionBar().setSubtitle(c_name);
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext,false));

        //tab layout
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        // Five tabs are added by position; the blank middle one, at position 2, is added selected
        // and stands for this screen.
        TabLayout.Tab tab0 = tabLayout.newTab();
        tab0.setText("Tutti");
        tabLayout.addTab(tab0,  0);

        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText("Categorie");
        tabLayout.addTab(tab1,  1);

        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText("");
        // Added selected before the listener is attached, so no navigation runs for it.
        tabLayout.addTab(tab2, 2, true);

        TabLayout.Tab tab3 = tabLayout.newTab();
        tab3.setText("Miei");
        tabLayout.addTab(tab3,  3);

        TabLayout.Tab tab4 = tabLayout.newTab();
        tab4.setText("Scrivi");
        tabLayout.addTab(tab4,  4);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tapping Miei: position 3 opens the user's topics, then tab 2 is selected again.
                // That selection calls this method with position 2, which matches no case and
                // skips the reselect, so it does not loop.
                switch (tab.getPosition()) {
                    case 0:
                        link.openTopics(mActivity,mContext,false);
                        break;
                    case 1:
                        link.openCategorie(mActivity,mContext);
                        break;
                    case 3:
                        link.openMyTopics(mActivity,mContext);
                        break;
                    case 4:
                        // Writing needs a stored nickname and a ban flag other than 1; otherwise
                        // the matching dialog is shown and no screen opens.
                        if(nickname==null){
                            serviceDialog.showDialog(mContext,getString(R.string.login_request)
                                    ,String.format(getString(R.string.login_request_error),"scrivere topic")
                                    ,0,0);
                        }
                        else{
                            if(isBanned==1){
                                serviceDialog.showDialog(mContext,getString(R.string.banned_title)
                                        ,getString(R.string.banned_topic)
                                        ,0,0);
                            }
                            else {
                                link.openTopicWrite(mActivity,mContext);
                            }
                        }
                        break;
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

        // hide the placeholder tab of the current category
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        // The tab layout's first child holds one view per tab, so child 2 is the placeholder's
        // view; hiding it leaves four visible tabs while tab 2 stays selected.
        View tabView = tabStrip.getChildAt(2);
        tabView.setVisibility(View.GONE);

        //extras
        mainCoordinator = findViewById(R.id.mainCoordinator);
        topicsList = findViewById(R.id.topicsList);
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);
        //swipe
        swipe_refresh = findViewById(R.id.swipe_refresh_layout_topics);
        swipe_refresh.setOnRefreshListener(() -> {
            //call adapter
            refreshAdapter();
        });

        // The first page is loaded at creation through the same path a swipe uses.
        refreshAdapter();
    }

    /**
     * Hides any error card first. When offline it shows the offline message and keeps the old list
     * and adapter; otherwise a new list and adapter replace them and the first page is fetched.
     * The swipe spinner is stopped at the end in both cases.
     */
    private void refreshAdapter(){
        other.showErrorLayout(cardView,textError,"",false);
        //check connettività
        if(!main.checkConnettivity(mContext)){
            other.showErrorLayout(cardView,textError,String.format(getString(R.string.offline_show),"i Topic"),true);
        }
        else {
            topics = new ArrayList<>();
            adapter = new adapterTopics(mActivity, mContext, (ArrayList<dataTopics>) topics);
            // Posted so that loadMore runs after the adapter's callback returns. topics.size() is
            // read at that point, before the loading row is added, so with 15 rows shown the next
            // request asks for index 15.
            adapter.setLoadMoreListener(() -> topicsList.post(() -> loadMore(topics.size(), c_id)));
            topicsList.setHasFixedSize(true);
            topicsList.setLayoutManager(new LinearLayoutManager(mContext));
            topicsList.setAdapter(adapter);
            load(c_id);
        }
        //swipe
        swipe_refresh.setRefreshing(false);
    }

    /**
     * Posts the user id and topic id to the delete endpoint. A reply that parses to a non-empty
     * list counts as success: a snackbar confirms it and refreshAdapter reloads the category from
     * the first page. Error words, a null parse or an empty list show the deleting-error dialog
     * and leave the list as it is.
     */
    private void deleteTopic(String u_id, String t_id){
        Map<String, String> params = new HashMap<>();
        params.put("id", u_id);
        params.put("ti", t_id);
        String gson_data= serviceJsoup.postContentPlus(mContext,getString(R.string.app_deleteTopic),params,"");

        switch (gson_data) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                //show error dialog
                serviceDialog.showDialog(mContext,getString(R.string.error),getString(R.string.topic_deleting_error),0,0);
                break;
            default:
                final Type listType = new TypeToken<List<dataTopic>>() {}.getType();
                List<dataTopic> list = new Gson().fromJson(gson_data, listType);
                if (list != null) {
                    if(list.size()>0){
                        Snackbar.make(mainCoordinator,R.string.topic_deleted, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        //call adapter
                        refreshAdapter();
                    }
                    else{
                        //show error dialog
                        serviceDialog.showDialog(mContext,getString(R.string.error),getString(R.string.topic_deleting_error),0,0);
                    }
                }
                else{
                    //show error dialog
                    serviceDialog.showDialog(mContext,getString(R.string.error),getString(R.string.topic_deleting_error),0,0);
                }
                break;
        }
    }

    /**
     * Fetches index 0 of the category with an empty query and uid 0. A null parse shows the
     * generic load error, while an empty list shows the no-topics message naming c_name.
     */
    private void load (String c_id){
        Map<String, String> params = new HashMap<>();
        params.put("index", "0");
        params.put("query", "");
        params.put("cat", c_id);
        params.put("uid", "0");
        String gson_data= serviceJsoup.postContentPlus(mContext,getString(R.string.app_getTopics),params,"");

        switch (gson_data) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                //show error layout
                other.showErrorLayout(cardView,textError,getString(R.string.error_load_topics),true);
                break;
            default:
                final Type listType = new TypeToken<List<dataTopics>>() {}.getType();
                List<dataTopics> list = new Gson().fromJson(gson_data, listType);
                if (list != null) {
                    if(list.size()>0){
                        topics.addAll(list);
                        adapter.notifyDataChanged();
                    }
                    else{
                        //show error layout
                        other.showErrorLayout(cardView,textError, String.format(getString(R.string.no_topics_incategory),c_name),true);
                    }
                }
                else{
                    //show error layout
                    other.showErrorLayout(cardView,textError,getString(R.string.error_load_topics),true);
                }
                break;
        }
    }

    /**
     * Pages through the category: a loading row is appended, the page at index is requested, and
     * the row is removed before the results, if any, are added.
     */
    private void loadMore (final int index, final String c_id){

        // Placeholder row for the pending page.
        topics.add(new dataTopics("load"));
        adapter.notifyItemInserted(topics.size() - 1);
        Map<String, String> params = new HashMap<>();
        params.put("index", String.valueOf(index));
        params.put("query", "");
        params.put("cat", c_id);
        params.put("uid", "0");
        String gson_data= serviceJsoup.postContentPlus(mContext,getString(R.string.app_getTopics),params,"");

        switch (gson_data) {
            // These cases have no break: the error words set gson_data to an empty array and fall
            // into default, where the empty list removes the loading row and stops paging.
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                //error
                gson_data = "[]"; // A failed page ends paging like an empty one, so the load row goes.
            default:
                final Type listType = new TypeToken<List<dataTopics>>() {}.getType();
                List<dataTopics> list = new Gson().fromJson(gson_data, listType);
                if (list != null && list.size() > 0) {
                    // Removing the last item depends on the loading row added at the top of this
                    // method still being last, since nothing else is appended in between.
                    topics.remove(topics.size() - 1);
                    topics.addAll(list);
                }
                else {
                    topics.remove(topics.size() - 1);
                    // An empty or null page marks the end of the category; no further pages are
                    // requested by this adapter.
                    adapter.setMoreDataAvailable(false);
                }
                adapter.notifyDataChanged();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        //reward
        MenuItem reward = menu.findItem(R.id.reward);
        // rewardManager stays null until a resume while online, so the reward item is hidden until
        // then.
        reward.setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        // The search item is shown explicitly on this screen and opens the text search.
        menu.findItem(R.id.search).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reward) {
            // After the reward is shown, the menu is rebuilt so the item's visibility follows
            // isloadReward again.
            rewardManager.showReward();
            invalidateOptionsMenu();
        } else if (id == R.id.search) {
            link.openTopicSearch(mActivity,mContext);
        } else if (id == R.id.website) {
            link.openWebLink(mActivity,mContext,getString(R.string.app_home),false);
        } else if (id == R.id.faq) {
            link.openWebLink(mActivity,mContext,getString(R.string.app_faq),false);
        } else if (id == R.id.policy) {
            link.openWebLink(mActivity,mContext,getString(R.string.app_privacy),false);
        } else if (id == R.id.contact) {
            link.openFeedback(mActivity,mContext);
        } else if (id == R.id.recensione) {
            link.openWebLink(mActivity,mContext,getString(R.string.app_review),false);
        } else if (id == R.id.share) {
            link.openShare(mContext);
        } else if (id == R.id.mef_faq) {
            link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
        } else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
        } else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (id == R.id.action_applications) {
            link.openWebLink(mActivity,mContext,getString(R.string.market_applications),false);
        }

        // Every selection is reported as handled, including ids not listed above.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // When offline, the resume opens the error page and skips the receiver and the ads, so
        // delete broadcasts sent then do not reach this screen.
        if(!main.checkConnettivity(mContext)){
            main.callErrorPage(mContext,this,getString(R.string.offline_title),String.format(getString(R.string.offline_msg),"MideTec+"),"connessione");
        }
        else {
            // Registration happens on each online resume and is undone in onPause; onDestroy
            // unregisters once more.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("activityTopics"));

            //view admob interstitial
            serviceInterstitial interstitialManager = new serviceInterstitial(mContext);
            // The ad managers are made anew on each resume, and each creates its ad only when none
            // is reported.
            if(interstitialManager.getAd()==null) {
                interstitialManager.createAd();
            }
            //reward
            rewardManager = new serviceReward(mActivity,mContext);
            if(rewardManager.getReward()==null){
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
}
