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
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterChats;
import net.midetec.midetec.data.dataChats;
import net.midetec.midetec.data.dataResult;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceReward;

/**
 * Chat list screen. Tabs 1 to 3 open other activities, and the list pages through the server. Rows
 * are deleted through a local broadcast on "activityChats" carrying "delete" (the friend id) and
 * "position" (the row index).
 */
public class activityChatChats extends AppCompatActivity {

    Activity mActivity = this;
    Context mContext = this;
    private SwipeRefreshLayout swipe_refresh;
    private RecyclerView chatsList;
    private List<dataChats> chats;
    private adapterChats adapter;
    private RelativeLayout mainCoordinator;
    private String userId;
    private CardView cardView;
    private TextView textError;
    private serviceReward rewardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_chat_chats);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // An empty string is stored when no login was saved, and it is then sent as "uid" in every
        // request from this screen.
        userId = sharedPreferences.getString("u_id", "");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.app_name));

        // The navigation button opens the main screen through link.openMain instead of finishing
        // this activity.
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        TabLayout tabLayout = findViewById(R.id.tabLayout);

        final TabLayout.Tab one = tabLayout.newTab();
        one.setText("Chats");
        tabLayout.addTab(one, 0, true);

        final TabLayout.Tab two = tabLayout.newTab();
        two.setText("Amici");
        tabLayout.addTab(two, 1);

        final TabLayout.Tab three = tabLayout.newTab();
        three.setText("Richieste");
        tabLayout.addTab(three, 2);

        final TabLayout.Tab four = tabLayout.newTab();
        four.setText("Cerca");
        tabLayout.addTab(four, 3);

        // Runs 100 ms later, after the listener below is attached. Tab 0 has no case in the
        // switch, so selecting it opens nothing.
        new Handler().postDelayed(() -> Objects.requireNonNull(tabLayout.getTabAt(0)).select(), 100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is this Chats screen, so only positions 1 to 3 start another
                // activity.
                switch (tab.getPosition()) {
                    case 1:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatFriends.class, null, false, false);
                        break;
                    case 2:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatRequests.class, null, false, false);
                        break;
                    case 3:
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

        mainCoordinator = findViewById(R.id.mainCoordinator);

        chatsList = findViewById(R.id.chatsList);

        cardView = findViewById(R.id.cardView);

        textError = findViewById(R.id.txtError);

        swipe_refresh = findViewById(R.id.swipe_refresh_layout_chats);
        swipe_refresh.setOnRefreshListener(this::refreshAdapter);

        refreshAdapter();
    }

    /**
     * Hides any earlier error before checking the connection. When offline, the current list and
     * adapter stay untouched. Otherwise a fresh list and adapter replace them, so a pull to
     * refresh starts again from index 0.
     */
    private void refreshAdapter() {
        // errore inizializzazione layout
        other.showErrorLayout(cardView, textError, "", false);

        if (!main.checkConnettivity(mContext)) {
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "la lista delle chats"), true);
        } else {
            chats = new ArrayList<>();
            adapter = new adapterChats(mActivity, mContext, chats);
            // The index is chats.size() when the post runs, meaning the number of rows already
            // shown. post moves loadMore out of the adapter's own callback, since loadMore inserts
            // rows.
            adapter.setLoadMoreListener(() -> chatsList.post(() -> loadMore(chats.size())));

            chatsList.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            chatsList.setLayoutManager(layoutManager);
            chatsList.setAdapter(adapter);

            load();
        }

        // postContentPlus returns its result directly, so load() has finished before the spinner
        // is stopped. This runs in both branches.
        swipe_refresh.setRefreshing(false);
    }

    /**
     * Loads the first page (index "0"). The fixed strings below are failure markers from
     * postContentPlus. Any other text is parsed as a JSON array of dataChats.
     */
    private void load() {
        Map<String, String> data = new HashMap<>();
        data.put("index", "0");
        data.put("uid", userId);

        String risultatoPagina = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getChats), data, "");
        switch (risultatoPagina) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento delle conversazioni.", true);
                break;
            default:

                Type type = new TypeToken<List<dataChats>>() {
                }.getType();
                Gson gson = new Gson();
                List<dataChats> chatsPagina;
                try {
                    chatsPagina = gson.fromJson(risultatoPagina, type);
                } catch (JsonSyntaxException e) {
                    chatsPagina = null;
                }

                // A null parse result and a failure marker show the same error. An empty array
                // shows the "no conversations" message instead.
                if (chatsPagina != null) {
                    if (chatsPagina.size() > 0) {
                        chats.addAll(chatsPagina);
                        adapter.notifyDataChanged();
                    } else {
                        other.showErrorLayout(cardView, textError, "Nessuna conversazione in corso. Puoi avviare una conversazione dalla pagina 'Amici.", true);
                    }
                } else {
                    other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento delle conversazioni.", true);
                }

                break;
        }
    }

    /**
     * Loads the next page from offset index. Example: with 20 rows shown, index is "20" and the
     * placeholder sits at position 20. It is removed before the page's rows are appended.
     */
    private void loadMore(int index) {
        //add loading progress view
        chats.add(new dataChats("load"));
        adapter.notifyItemInserted(chats.size() - 1);

        Map<String, String> data = new HashMap<>();
        data.put("index", String.valueOf(index));
        data.put("uid", userId);

        String risultatoPagina = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getChats), data, "");
        switch (risultatoPagina) {
            case "IOException":
            case "SocketTimeoutException":
            case "Exception":
            case "noResponse":
            case "notFound":
                // a failed page takes the loading row away and stops paging, as the news archive does
                chats.remove(chats.size() - 1);
                adapter.setMoreDataAvailable(false);
                adapter.notifyDataChanged();
                break;
            default:

                Type type = new TypeToken<List<dataChats>>() {
                }.getType();
                Gson gson = new Gson();
                List<dataChats> chatsPagina;
                try {
                    chatsPagina = gson.fromJson(risultatoPagina, type);
                } catch (JsonSyntaxException e) {
                    chatsPagina = null;
                }

                if (chatsPagina != null) {
                    if (chatsPagina.size() > 0) {
                        //remove loading view
                        chats.remove(chats.size() - 1);
                        //add load data results
                        chats.addAll(chatsPagina);
                    } else {
                        //remove loading view
                        chats.remove(chats.size() - 1);
                        //set load more listener false for data loaded completely
                        adapter.setMoreDataAvailable(false);
                    }
                    adapter.notifyDataChanged();
                } else {
                    // a page that reads as nothing is a failed page too: its loading row goes and paging stops
                    chats.remove(chats.size() - 1);
                    adapter.setMoreDataAvailable(false);
                    adapter.notifyDataChanged();
                }
                break;
        }
    }

    /**
     * position_id indexes into chats. The only guard before removal is a non-empty list. The
     * server reply is a list of dataResult, and only the first element's request_result decides
     * success.
     */
    private void deleteChat(String u_id, String friend_id, final int position_id) {
        if (chats.size() > 0) {
            Map<String, String> data = new HashMap<>();
            data.put("from", u_id);
            data.put("to", friend_id);

            String risultatoPagina = serviceJsoup.postContentPlus(mContext, getString(R.string.app_deleteChat), data, "");
            switch (risultatoPagina) {
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                case "noResponse":
                case "notFound":
                    Snackbar.make(this.mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    break;
                default:

                    Type type = new TypeToken<List<dataResult>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<dataResult> resultPagina;
                    try {
                        resultPagina = gson.fromJson(risultatoPagina, type);
                    } catch (JsonSyntaxException e) {
                        resultPagina = null;
                    }

                    if (resultPagina != null) {
                        if (resultPagina.size() > 0) {
                            if (resultPagina.get(0).request_result) {
                                Snackbar.make(this.mainCoordinator, "Chat cancellata correttamente", Snackbar.LENGTH_SHORT)
                                        .setAction("Action", null).show();

                                chats.remove(position_id);
                                adapter.notifyDataSetChanged();
                                adapter.notifyItemRemoved(position_id);

                                // Removing the last row switches to the empty-state message.
                                if (chats.size() == 0) {
                                    other.showErrorLayout(cardView, textError, "Nessuna conversazione in corso. Puoi avviare una conversazione dalla pagina 'Amici.", true);
                                }
                            } else {
                                Snackbar.make(this.mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                        .setAction("Action", null).show();
                            }

                        } else {
                            Snackbar.make(this.mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                        }

                    } else {
                        Snackbar.make(this.mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }

                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);

        MenuItem rewardItem = menu.findItem(R.id.reward);
        // rewardManager stays null until onResume creates it, so the item is hidden until a reward
        // has loaded.
        rewardItem.setVisible(rewardManager != null && rewardManager.isloadReward());

        // ricerca
        MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.reward) {
            // Rebuilding the menu re-evaluates the reward item's visibility after the reward is
            // shown.
            rewardManager.showReward();
            invalidateOptionsMenu();

            return true;
        } else if (id == R.id.search) {
            serviceOpen.getInterstialAd(mActivity, mContext, activityChatSearch.class, null, false, false);

            return true;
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

        // Every item, known or not, is reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so deletes are received only while this screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When offline, the error page is shown and the receiver and ad objects are not set up.
        // rewardManager then keeps whatever an earlier resume left, possibly null.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title),
                    String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("activityChats"));

            // interstities
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            // A new serviceInterstitial is built on each resume. The ad is created only when
            // getAd() returns null.
            if (interstitial.getAd() == null) {
                interstitial.createAd();
            }

            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Also runs after onPause has already unregistered the receiver. LocalBroadcastManager
        // ignores a receiver that is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String friendDelete = intent.getStringExtra("delete");
            // A missing "position" extra falls back to row 0. Broadcasts without "delete" are
            // ignored.
            int positionDelete = intent.getIntExtra("position", 0);

            if (friendDelete != null) {
                deleteChat(userId, friendDelete, positionDelete);
            }
        }
    };
}
