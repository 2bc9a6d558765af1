/*
 * Shows the signed-in user's friends list as one of four chat tabs, loading it from a server in
 * pages and letting friends be deleted. onCreate builds the toolbar, tabs and list, then calls
 * refreshAdapter, which makes a fresh list and adapter and runs load for the first page; the
 * adapter's load-more callback calls loadMore for later pages, and both append to the same friends
 * list. A local broadcast with a "delete" extra, received only while the activity is resumed and
 * online, triggers deleteFriend, which rebuilds the list on success. Every server call returns a
 * string that is first checked against failure names and otherwise parsed with Gson.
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
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterFriends;
import net.midetec.midetec.data.dataFriends;
import net.midetec.midetec.data.dataResult;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceReward;

public class activityChatFriends extends AppCompatActivity {
    /**
     * Both fields point at this activity and are passed wherever the helper services want an
     * Activity or a Context.
     */
    Activity mActivity = this;
    Context mContext = this;
    /**
     * Read from the "Login" preferences in onCreate, falling back to an empty string when no
     * "u_id" is stored; sent as "uid" in each page request and as "from" in deletions.
     */
    private String userId;

    //vars
    private List<dataFriends> friends;
    private adapterFriends adapter;
    private RelativeLayout mainCoordinator;

    private TextView textError;
    private RecyclerView friendsList;
    private CardView cardView;
    private SwipeRefreshLayout swipe_refresh;
    /**
     * Created in onResume only when online; onCreateOptionsMenu checks it for null before showing
     * the reward item.
     */
    private serviceReward rewardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_chat_friends);
        serviceBanner.getBannerAd(mActivity, mContext,false);
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        this.userId  = prefs.getString("u_id", "");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(getString(R.string.app_name));
        // The navigation arrow opens the main screen instead of finishing this activity.
        toolbar.setNavigationOnClickListener((View view) -> {
            link.openMain(mContext,false);
        });
        TabLayout tabLayout=findViewById(R.id.tabLayout);

        TabLayout.Tab firstTab = tabLayout.newTab();
        firstTab.setText("Chats"); // set the Text for the first Tab
        tabLayout.addTab(firstTab, 0); // add the tab in the TabLayout

        TabLayout.Tab secondTab = tabLayout.newTab();
        secondTab.setText("Amici");
        // Passing true makes "Amici" (index 1) the selected tab, marking this screen as the
        // friends tab.
        tabLayout.addTab(secondTab,1,true);

        TabLayout.Tab thirdTab = tabLayout.newTab();
        thirdTab.setText("Richieste");
        tabLayout.addTab(thirdTab, 2); // 2 Index

        TabLayout.Tab fourTab = tabLayout.newTab();
        fourTab.setText("Cerca");
        tabLayout.addTab(fourTab, 3);

        // The listener below is registered before this delayed select runs, but position 1 has no
        // case in onTabSelected, so the select opens no other activity.
        new Handler().postDelayed(() -> {
            tabLayout.getTabAt(1).select();
        }, 100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                switch (position) {
                    case 0:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatChats.class,null,false,false);
                        break;
                    case 2:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatRequests.class,null,false,false);
                        break;
                    case 3:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatSearch.class,null,false,false);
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
        mainCoordinator = findViewById(R.id.mainCoordinator);

        friendsList = findViewById(R.id.friendsList);

        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);
        swipe_refresh = findViewById(R.id.swipe_refresh_layout_friends);
        // A pull-to-refresh rebuilds the whole list from the first page, dropping every page
        // loaded so far.
        swipe_refresh.setOnRefreshListener(() -> refreshAdapter());
        refreshAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume so deletions are handled only while this screen
        // is in the foreground; LocalBroadcastManager simply returns if the receiver was never
        // registered, as happens after an offline resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline, the error page is shown and the receiver and ad objects are not set up, so
        // deletions are not received until a later online resume.
        if(!main.checkConnettivity(mContext)){
            main.callErrorPage(mContext,this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"),"connessione");
        }
        else {
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,  new IntentFilter("activityFriends"));
            //creo reward e interstitial
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            // An interstitial and a rewarded ad are prepared only if none exist yet, so repeated
            // resumes do not create new ones.
            if(interstitial.getAd()==null){ interstitial.createAd(); }
            rewardManager = new serviceReward(mActivity, mContext);
            if(rewardManager.getReward() == null){ rewardManager.createReward(); }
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

    // get dati
    private void refreshAdapter(){
        other.showErrorLayout(cardView, textError, "", false);
        if(!main.checkConnettivity(mContext)) {
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "la lista degli amici"), true);
        } else {
            friends = new ArrayList<>();
            // The adapter and this activity share that list, so addAll in load() appears after
            // notifyDataChanged.
            adapter = new adapterFriends(mActivity, mContext, friends, "chat");
            adapter.setLoadMoreListener(() -> {
                friendsList.post(() -> {
                    // The next page starts at the current item count, e.g. with 20 friends loaded
                    // it asks for index 20; posting to the list runs the request outside the
                    // adapter's own callback.
                    loadMore(friends.size());
                });
            });
            friendsList.setHasFixedSize(true);
            friendsList.setLayoutManager(new LinearLayoutManager(mContext));
            friendsList.setAdapter(adapter);
            load();
        }
        swipe_refresh.setRefreshing(false);
    }

    /**
     * Fetches the first page (index 0, status 1) for userId; a failure name or unparsable JSON
     * shows the error message, an empty list shows the no-friends hint, and otherwise the friends
     * are appended and the adapter told.
     */
    private void load(){
        Map<String, String> params = new HashMap<>();

        params.put("index", "0" );
        params.put("status", "1" );
        params.put("uid", this.userId );
        String data = serviceJsoup.postContentPlus(mContext,getString(R.string.app_getFriends),params,"");
        // serviceJsoup reports failures by returning one of these names instead of a response
        // body, so they must be checked before the text is parsed as JSON.
        switch (data){
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":{
                other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento della lista degli amici.", true);
                break;
            }
            default: {
                Type type = new TypeToken<List<dataFriends>>() {}.getType();
                List<dataFriends> friendsPage;
                try {
                    friendsPage = new Gson().fromJson(data, type);
                } catch (JsonSyntaxException e) {
                    friendsPage = null;
                }
                if(friendsPage != null) {
                    if(friendsPage.size()>0) {
                        friends.addAll(friendsPage);
                        adapter.notifyDataChanged();
                    } else {
                        other.showErrorLayout(cardView, textError, "Ancora non hai amici. Puoi richiedere l'amicizia dal profilo degli utenti e accettare in 'Richieste' quelle che ti faranno. Prova a verificare in 'Richieste' o utilizzare 'Cerca Amici'", true);
                    }
                }
                else {
                    other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento della lista degli amici.", true);
                }
            }
        }
    }

    /**
     * Appends a loading row, requests the page starting at index, then removes that row again in
     * every branch; an empty, failed or unparsable page also turns off further paging so the
     * adapter stops asking.
     */
    private void loadMore(int index) {
        // placeholder item shown while loading
        friends.add(new dataFriends("load"));
        // Only the new last row is announced, so the loading row appears without redrawing the
        // whole list.
        adapter.notifyItemInserted(friends.size() - 1);

        Map<String, String> params = new HashMap<>();

        params.put("index", String.valueOf(index) );
        params.put("status", "1" );
        params.put("uid", this.userId );
        String data = serviceJsoup.postContentPlus(mContext,getString(R.string.app_getFriends),params,"");
        switch (data){
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":{
                // a failed page takes the loading row away and stops paging, as the news archive does
                friends.remove(friends.size() - 1);
                adapter.setMoreDataAvailable(false);
                adapter.notifyDataChanged();
                break;
            }
            default: {
                Type type = new TypeToken<List<dataFriends>>() {}.getType();
                List<dataFriends> friendsPage;
                try {
                    friendsPage = new Gson().fromJson(data, type);
                } catch (JsonSyntaxException e) {
                    friendsPage = null;
                }
                if(friendsPage != null) {
                    if (friendsPage.size() > 0) {
                        // The loading row was added last and nothing has been appended since, so
                        // removing the last item takes exactly that row before the new page is
                        // added.
                        friends.remove(friends.size() - 1);
                        friends.addAll(friendsPage);

                    } else {
                        friends.remove(friends.size() - 1);
                        adapter.setMoreDataAvailable(false);
                    }
                    // One full notify covers both the removed loading row and any appended
                    // friends.
                    adapter.notifyDataChanged();
                } else {
                    // a page that reads as nothing is a failed page too: its loading row goes and paging stops
                    friends.remove(friends.size() - 1);
                    adapter.setMoreDataAvailable(false);
                    adapter.notifyDataChanged();
                }
            }
        }
    }

    /**
     * Asks the friend-request endpoint to delete the friendship between u_id and friend_id;
     * success is reported only when the response parses to a non-empty list whose first result has
     * request_result true, and only then is the list reloaded from the first page.
     */
    private void deleteFriend(String u_id, String friend_id) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "delete" );
        params.put("from", u_id );
        params.put("to", friend_id );
        // Sent empty in every deletion request.
        params.put("nn", "" );
        String data = serviceJsoup.postContentPlus(mContext,mContext.getString(R.string.app_friendRequest),params,"");
        switch (data){
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":{
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                break;
            }
            default: {
                Type type = new TypeToken<List<dataResult>>() {}.getType();
                List<dataResult> results;
                try {
                    results = new Gson().fromJson(data, type);
                } catch (JsonSyntaxException e) {
                    results = null;
                }
                if(results != null) {
                    // An empty result list or a false request_result counts as a failure, the same
                    // as a network error.
                    if(results.size() > 0 && results.get(0).request_result){
                        Snackbar.make(mainCoordinator, "Amicizia cancellata correttamente", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        // Reloading from scratch removes the deleted friend without editing the
                        // current list in place.
                        refreshAdapter();
                    }
                    else {
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                else {
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // The reward item is shown only once onResume has created the reward manager and its ad
        // has loaded.
        menu.findItem(R.id.reward).setVisible(rewardManager!=null && rewardManager.isloadReward());
        menu.findItem(R.id.search).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reward) {
            rewardManager.showReward();
            // Rebuilds the menu after the reward is shown so the reward item's visibility is
            // checked again.
            invalidateOptionsMenu();
        }
        else if (id == R.id.search) {
            // apro l'activity di ricerca
            serviceOpen.getInterstialAd(mActivity, mContext, activityChatSearch.class,null,false,false);
        }
        else if (id == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home),false);
        }
        else if (id == R.id.faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq),false);
        }
        else if (id == R.id.policy) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy),false);
        }
        else if (id == R.id.contact) {
            // feedback
            link.openFeedback(mActivity,mContext);
        }
        else if (id == R.id.recensione) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_review),false);
        }
        else if (id == R.id.share) {
            link.openShare(mContext);
        }
        else if (id == R.id.mef_faq) {
            // openLink
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help),false);
        }
        else if (id == R.id.mef_assistenza) {
            // openLink
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help),false);
        }
        else if (id == R.id.mef_psw_recover) {
            // openPwdRecover
            link.openStipendialePwdRecover(mActivity,mContext);
        }
        else if (id == R.id.action_applications) {
            //openlink
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }

        // Returns true for every item, including ids not handled here.
        return true;
    }

    // Using: "localBroadcastManager"
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String delFriend = intent.getStringExtra("delete");
            if(delFriend!=null) {
                deleteFriend(userId, delFriend);
            }
        }
    };
}
