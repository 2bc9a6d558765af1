/*
 * Shows the signed-in user's pending friend requests as a paged list, with a four-tab bar that
 * opens the other chat screens through serviceOpen. refreshAdapter builds a fresh list and adapter
 * and calls load for the first page. The adapter's load-more callback then calls loadMore, which
 * appends further pages to the same list. Delete and approve actions arrive as local broadcasts on
 * the "activityFriends" action. Each one posts to the server and reloads the list from the start
 * on success. Every server call goes through serviceJsoup.postContentPlus, whose string result is
 * either one of five error words or JSON that Gson parses.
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
import net.midetec.midetec.adapter.adapterRequests;
import net.midetec.midetec.data.dataFriends;
import net.midetec.midetec.data.dataResult;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceFriends;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceReward;

public class activityChatRequests extends AppCompatActivity {


    /**
     * Both fields hold this same activity, passed to helpers that take an Activity and a Context
     * separately.
     */
    Activity mActivity = this;
    Context mContext = this;

    private RelativeLayout mainCoordinator;
    private RecyclerView requestsList;

    private CardView cardView;
    private TextView textError;

    /**
     * Stays null until the first onResume with a connection. It is replaced on every such resume,
     * and the menu checks it for null.
     */
    private serviceReward rewardManager;

    private adapterRequests adapter;
    /**
     * Backing list shared with adapter. load and loadMore append to it, loadMore uses its size as
     * the next page index, and refreshAdapter replaces it together with the adapter.
     */
    private List<dataFriends> requests;
    private SwipeRefreshLayout swipe_refresh;
    private String userId, u_nickname;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_chat_requests);

        //Richiediamo banner
        serviceBanner.getBannerAd(mActivity, mContext, false);


        // userId falls back to "" and u_nickname to null, and both are
        // sent as-is in requests.
        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        // Sent as the "uid" of every page request and as the local side of delete and approve.
        userId = pref.getString("u_id", "");
        u_nickname = pref.getString("u_nickname", null);

        //toobar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.app_name));
        // The navigation arrow goes through link.openMain, while the hardware back button uses the
        // default handling in onBackPressed.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        //TAB Layout
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText("Chats");
        tabLayout.addTab(tab, 0);

        tab = tabLayout.newTab();
        tab.setText("Amici");
        tabLayout.addTab(tab, 1);

        tab = tabLayout.newTab();
        tab.setText("Richieste");
        // The third argument selects this tab as it is added, so the requests tab starts
        // highlighted.
        tabLayout.addTab(tab, 2, true);

        tab = tabLayout.newTab();
        tab.setText("Cerca");
        tabLayout.addTab(tab, 3);

        // Runs on the main looper after 100 ms, when the listener below is attached. Tab 2 is
        // already selected, so TabLayout reports a reselection, which does nothing, and no other
        // screen is opened.
        new Handler().postDelayed(() -> tabLayout.getTabAt(2).select(), 100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions match the insertion order above. Position 2 is this screen and has no
                // case, so selecting it does nothing.
                switch (tab.getPosition()) {
                    case 0:
                        //Apriamo Chats
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatChats.class, null, false, false);
                        break;
                    case 1:
                        //Apriamo Amici
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatFriends.class, null, false, false);
                        break;
                    case 3:
                        //Apriamo Ricerca
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatSearch.class, null, false, false);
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


        //recycler
        mainCoordinator = findViewById(R.id.mainCoordinator);
        requestsList = findViewById(R.id.requestsList);

        //Card Errore
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);

        //SwipeLayout
        swipe_refresh = findViewById(R.id.swipe_refresh_layout_requests);
        // A pull-to-refresh reruns the whole reload, discarding the current pages.
        swipe_refresh.setOnRefreshListener(this::refreshAdapter);


        refreshAdapter();

    }

    private void refreshAdapter() {

        // Passes false with an empty text, while every error path below passes true with a
        // message. A message from an earlier attempt is therefore reset before this one.
        other.showErrorLayout(cardView, textError, "", false);

        //Verifichiamo la connettività
        if (!main.checkConnettivity(mContext)) {
            //Non è presente una connessione attiva
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "le richieste di amicizia"), true);
        } else {

            //Lettura della lista di richieste di amicizia
            requests = new ArrayList<>();
            // A new adapter per refresh means paging state starts over, including a
            // setMoreDataAvailable(false) set by an earlier refresh.
            adapter = new adapterRequests(mActivity, mContext, requests);

            // The post defers loadMore to the RecyclerView's message queue instead of running it
            // inside the adapter's callback. The index is the list size at that time: after a
            // first page of 10 rows, loadMore(10) is called.
            adapter.setLoadMoreListener(() -> requestsList.post(() -> loadMore(requests.size())));

            //Parametri
            requestsList.setHasFixedSize(true);
            requestsList.setLayoutManager(new LinearLayoutManager(mContext));
            requestsList.setAdapter(adapter);

            // Runs only when a connection exists and after the adapter is attached, so appended
            // rows have somewhere to show.
            load();

        }

        // postContentPlus returns its result directly, so by this line load has finished and the
        // spinner can stop.
        swipe_refresh.setRefreshing(false);

    }

    /**
     * Requests the first page, index "0", with status "0". A non-empty page is appended to
     * requests. An empty page shows the no-requests text in the error card. An error word or
     * unparsable reply shows the generic error.
     */
    private void load() {

        String result;
        Map<String, String> dataToPost = new HashMap<>();
        dataToPost.put("index", "0");
        dataToPost.put("status", "0");
        dataToPost.put("uid", userId);
        result = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getFriends), dataToPost, "");
        // These five strings are the error results of postContentPlus. Any other string is treated
        // as a JSON array.
        switch (result) {
            case "notFound":
            case "Exception":
            case "noResponse":
            case "IOException":
            case "SocketTimeoutException":
                //Aggiungiamo un messaggio di errore generico
                other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento della richieste di amicizia.", true);
                break;
            default:
                Type listType = new TypeToken<List<dataFriends>>() {
                }.getType();
                List<dataFriends> resultList;
                try {
                    // Malformed JSON is turned into null so it takes the same path as an error
                    // reply. Gson also yields null for an empty string.
                    resultList = new Gson().fromJson(result, listType);
                } catch (JsonSyntaxException e) {
                    resultList = null;
                }

                if (resultList != null) {
                    if (resultList.size() > 0) {
                        //Aggiungiamo le richieste alla lista
                        requests.addAll(resultList);
                        adapter.notifyDataChanged();
                    } else {
                        //Non ci sono richieste di amicizia
                        other.showErrorLayout(cardView, textError, "Non hai richieste di amicizia da approvare o in attesa di validazione. Puoi inviare una richiesta di amicizia dal profilio di ogni utente o utilizzare 'Cerca Amici'.", true);
                    }
                } else {
                    //Messaggio di errore
                    other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento della richieste di amicizia.", true);
                }
                break;
        }

    }

    /**
     * Appends a "load" placeholder row, then fetches the page starting at index. Every path below
     * removes the last list element, which relies on that placeholder still being last when the
     * reply is handled.
     */
    private void loadMore(int index) {

        //add loading progress view
        requests.add(new dataFriends("load"));
        // Tells the adapter only about the new last row, so the placeholder appears without
        // redrawing the list.
        adapter.notifyItemInserted(requests.size() - 1);

        String result;
        Map<String, String> dataToPost = new HashMap<>();
        // index was computed before the placeholder was added. After 10 rows the server gets "10",
        // even though the list now holds 11 items.
        dataToPost.put("index", String.valueOf(index));
        dataToPost.put("status", "0");
        dataToPost.put("uid", userId);
        result = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getFriends), dataToPost, "");
        switch (result) {
            case "notFound":
            case "Exception":
            case "noResponse":
            case "IOException":
            case "SocketTimeoutException":
                // a failed page takes the loading row away and stops paging, as the news archive does
                requests.remove(requests.size() - 1);
                adapter.setMoreDataAvailable(false);
                adapter.notifyDataChanged();
                break;
            default:
                Type listType = new TypeToken<List<dataFriends>>() {
                }.getType();
                List<dataFriends> resultList;
                try {
                    resultList = new Gson().fromJson(result, listType);
                } catch (JsonSyntaxException e) {
                    resultList = null;
                }

                // Only a non-empty page keeps paging enabled. Empty, failed and unparsable pages
                // all stop further load-more calls for this adapter.
                if (resultList != null) {
                    if (resultList.size() > 0) {
                        //remove loading view
                        requests.remove(requests.size() - 1);

                        //add items
                        requests.addAll(resultList);
                    } else {
                        //remove loading view
                        requests.remove(requests.size() - 1);

                        //result size 0 means there is no more data available at server
                        adapter.setMoreDataAvailable(false);
                        //telling adapter to stop calling load more as no more server data available
                    }
                    adapter.notifyDataChanged();
                } else {
                    // a page that reads as nothing is a failed page too: its loading row goes and paging stops
                    requests.remove(requests.size() - 1);
                    adapter.setMoreDataAvailable(false);
                    adapter.notifyDataChanged();
                }
                break;
        }

    }

    /**
     * Posts a delete of the request between u_id and friend_id, along with u_nickname as "nn". The
     * reply is read as a list of dataResult, and only the first element's request_result counts.
     * An error word, bad JSON, an empty list or false all show the same retry snackbar.
     */
    private void deleteFriend(String u_id, String friend_id) {

        //Rimuoviamo la richiesta di amicizia
        String result;
        Map<String, String> dataToPost = new HashMap<>();
        dataToPost.put("type", "delete");
        dataToPost.put("from", u_id);
        dataToPost.put("to", friend_id);
        dataToPost.put("nn", u_nickname);
        result = serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_friendRequest), dataToPost, "");
        switch (result) {
            case "notFound":
            case "Exception":
            case "noResponse":
            case "IOException":
            case "SocketTimeoutException":
                //Aggiungiamo un messaggio di errore generico
                Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
                break;
            default:
                Type listType = new TypeToken<List<dataResult>>() {
                }.getType();
                List<dataResult> resultList;
                try {
                    resultList = new Gson().fromJson(result, listType);
                } catch (JsonSyntaxException e) {
                    resultList = null;
                }

                if (resultList != null) {
                    if (resultList.size() > 0) {
                        if (resultList.get(0).request_result) {
                            //Richiesta cancellata correttamente
                            Snackbar.make(mainCoordinator, "Richiesta di amicizia cancellata correttamente", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                            //Rinfreschiamo
                            refreshAdapter();
                        } else {
                            //Richiesta non accettata dal server
                            Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                        }
                    } else {
                        //Richiesta non accettata dal server
                        Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }
                } else {
                    Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem reward = menu.findItem(R.id.reward);
        // The reward item appears only once onResume has created rewardManager and it reports a
        // loaded reward. Before the first resume it stays hidden.
        reward.setVisible(rewardManager != null && rewardManager.isloadReward());

        MenuItem search = menu.findItem(R.id.search);
        search.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        if (itemId == R.id.reward) {
            rewardManager.showReward();
            // Rebuilds the menu so the reward item's visibility is checked again after the reward
            // is shown.
            invalidateOptionsMenu();
        } else if (itemId == R.id.search) {
            serviceOpen.getInterstialAd(mActivity, mContext, activityChatSearch.class, null, false, false);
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
            // This item and mef_assistenza open the same string resource.
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (itemId == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (itemId == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }

        // Returns true for every item, matched or not, so no selection falls through to the
        // superclass.
        return true;
    }

    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
        super.onPause();

        // Unregisters on every pause. The receiver is registered only in onResume, so while the
        // screen is hidden no delete or approve is handled here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no connection the receiver is not registered and no ads are prepared. The shared
        // error page is opened instead.
        if (main.checkConnettivity(mContext)) {

            // Listens only for the "activityFriends" action, which carries the delete and approve
            // extras read in mMessageReceiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mMessageReceiver, new IntentFilter("activityFriends")
            );

            //Interstitial init
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            // A new serviceInterstitial is built on each resume, and createAd runs only when getAd
            // reports none.
            if (interstitial.getAd() == null) {
                //Creiamo la richiesta
                interstitial.createAd();
            }

            //Reward
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                //Richiediamo il video
                rewardManager.createReward();
            }


        } else {
            //Non è presente una connessione internet quindi mostriamo la pagina contenente l'errore
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters again on destroy, matching the unregister done in onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Reads two optional string extras. "delete" runs deleteFriend with the current user as
     * sender. "approve" sends an "accept" through serviceFriends.friendRequest. One intent may
     * carry both, and then the delete is posted first.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String friendToDelete = intent.getStringExtra("delete");
            String friendToApprove = intent.getStringExtra("approve");

            if (friendToDelete != null) {
                //cancella richiesta amicizia
                deleteFriend(userId, friendToDelete);
            }
            if (friendToApprove != null) {
                //approva richiesta amicizia
                serviceFriends.friendRequest(mContext, "accept", friendToApprove, userId, u_nickname, status -> {
                    if(status){
                        //Mostra messaggio
                        Snackbar.make(mainCoordinator, "Richiesta di amicizia accettata", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();

                        //Rinfreschiamo
                        refreshAdapter();
                    }else{
                        //Approvazione non riuscita
                        Snackbar.make(mainCoordinator, "Errore durante l'approvazione, riprova!", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }
                });

            }

        }

    };


    /**
     * Defers to the default back handling, unlike the toolbar arrow, which calls link.openMain.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
