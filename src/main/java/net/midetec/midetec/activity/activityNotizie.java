/*
 * Shows a paged list of news from the server, filtered by a tab bar with five categories. Creating
 * the screen, selecting a tab and swiping to refresh all go through refreshAdapter, which builds a
 * new list and adapter and asks load for the first page. When the adapter asks for more rows,
 * loadMore is called with the current list size as the offset. Both load and loadMore send their
 * request through serviceJsoup.postContentPlus inside an AsyncTask. In onPostExecute they drop the
 * reply if the notizie field no longer points to the list the request was made for. onResume
 * prepares the interstitial and reward ads, and the menu shows the reward entry only once
 * rewardManager reports one as loaded.
 */
package net.midetec.midetec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterNotizie;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataNotizie;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceReward;

@SuppressWarnings({"ALL", "ConstantConditions"})
public class activityNotizie extends AppCompatActivity {

    // Both fields refer to this activity and are passed to helpers that take an Activity, a
    // Context, or both.
    Activity mActivity = this;
    Context mContext = this;
    private TextView textError;
    private CardView cardView;
    private RecyclerView notizieList;
    private adapterNotizie adapter;
    private serviceReward rewardManager;
    // The list the current adapter displays. It is replaced rather than cleared on each refresh,
    // and its object identity is what the async replies compare against to tell whether they are
    // stale.
    private List<dataNotizie> notizie;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipe_refresh;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notizie);
        
        // The banner is requested with true here; the search screen passes false until a search is
        // actually run.
        serviceBanner.getBannerAd(mActivity, mContext, true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar below relies on this toolbar having been installed as the action bar
        // first.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Archivio Notizie");

        // The navigation icon opens the main screen through link.openMain instead of just
        // finishing this activity.
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        notizieList = findViewById(R.id.notizieList);
        notizieList.setHasFixedSize(true);

        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);

        // Tab positions 0 to 4 are interpreted both in the listener below and in the switch in
        // refreshAdapter, so adding or reordering a tab means updating both switches.
        tabLayout = findViewById(R.id.tabLayout);
        TabLayout.Tab tTutti = tabLayout.newTab();
        tTutti.setText("Tutte");
        // This tab is added as selected before the listener is attached, so it triggers no
        // refresh. The explicit refreshAdapter call at the end of onCreate does the first load,
        // with position 0.
        tabLayout.addTab(tTutti, 0, true);
        TabLayout.Tab tMideTecPlus = tabLayout.newTab();
        tMideTecPlus.setText("MideTec+");
        tabLayout.addTab(tMideTecPlus, 1);
        TabLayout.Tab tMef = tabLayout.newTab();
        tMef.setText("MideTec/MEF");
        tabLayout.addTab(tMef, 2);
        TabLayout.Tab tAppr = tabLayout.newTab();
        tAppr.setText("Approfondimenti");
        tabLayout.addTab(tAppr, 3);
        TabLayout.Tab tOfferte = tabLayout.newTab();
        tOfferte.setText("Offerte");
        tabLayout.addTab(tOfferte, 4);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Sets the subtitle for the chosen category; position 0, "Tutte", clears it.
                switch (tab.getPosition()) {
                    case 0:
                        getSupportActionBar().setSubtitle(null);
                        break;
                    case 1:
                        getSupportActionBar().setSubtitle("Notizie MideTec+");
                        break;
                    case 2:
                        getSupportActionBar().setSubtitle("Notizie MideTec/MEF");
                        break;
                    case 3:
                        getSupportActionBar().setSubtitle("Approfondimenti");
                        break;
                    case 4:
                        getSupportActionBar().setSubtitle("Offerte");
                        break;
                }
                // Every selection rebuilds the list, so the previous tab's rows are dropped and
                // any reply still pending for them is ignored. Reselecting the same tab does
                // nothing.
                refreshAdapter();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // empty block
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // empty block
            }
        });

        // Lookup the swipe container view
        swipe_refresh = findViewById(R.id.swipe_refresh_layout_notices);
        swipe_refresh.setOnRefreshListener(() -> {
            // reload and hide the progress indicator
            refreshAdapter();
            // The spinner is cleared right away; the page shows in the list when its reply comes.
            swipe_refresh.setRefreshing(false);
        });

        // load from server
        refreshAdapter();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshAdapter() {
        // Hides any error card left from the previous attempt before the new list is shown.
        other.showErrorLayout(cardView, textError, "", false);
        // Maps the tab position to the type code sent to the server: 0 to "99", 1 to "1", 2 to
        // "0", 3 to "2", 4 to "3". For example, selecting "MideTec/MEF" at position 2 sends type
        // "0". Any position not listed keeps "99".
        String tipologia = "99";
        switch (tabLayout.getSelectedTabPosition()) {
            case 1:
                tipologia = "1";
                break;
            case 2:
                tipologia = "0";
                break;
            case 3:
                tipologia = "2";
                break;
            case 4:
                tipologia = "3";
                break;
        }

        // A new list object, rather than clear(), makes replies still in flight for the old list
        // fail the identity check in onPostExecute.
        notizie = new ArrayList<>();

        // The adapter gets this same list object, so the addAll calls on notizie followed by
        // notifyDataChanged are what make rows appear. The cast holds because notizie was just
        // created as an ArrayList.
        adapter = new adapterNotizie(mActivity, mContext, (ArrayList<dataNotizie>) notizie);
        // An effectively final copy is needed so the load-more lambda can capture the chosen type.
        String finalTipologia = tipologia;
        // The offset is the list size when the adapter asks for more. For example, after a first
        // page of 10 rows the request carries index "10", which is read before loadMore appends
        // its placeholder. Posting to the RecyclerView makes loadMore's insert run after the
        // current adapter callback returns.
        adapter.setLoadMoreListener(() -> notizieList.post(() -> {
                    loadMore(notizie.size(), finalTipologia);
                }
        ));

        // Each refresh attaches a new layout manager together with the new adapter.
        notizieList.setLayoutManager(new LinearLayoutManager(mContext));
        notizieList.setAdapter(adapter);

        // Only starts the request; rows arrive later in onPostExecute. The spinner is stopped
        // straight away, without waiting for the reply.
        load(tipologia);
        swipe_refresh.setRefreshing(false);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void load(String tipologia) {
        other.showErrorLayout(cardView, textError, "", false);
        // The first page always uses index 0 and an empty query; only type varies with the tab.
        Map<String, String> values = new HashMap<>();
        values.put("index", "0");
        values.put("query", "");
        values.put("type", tipologia);

        // The request runs off the UI thread and its reply is handled on it, unless a tab change or
        // refresh has replaced the list in the meantime.
        List<dataNotizie> requested = notizie;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void params) {
                return serviceJsoup.postContentPlus(mContext, getString(R.string.app_getNotizie), values, "");
            }

            @Override
            protected void onPostExecute(String notizieResult) {
                // Drops the reply when a tab change or refresh has replaced notizie since this
                // request started, so an old category never fills the new list.
                if (requested != notizie) return;
                // These five strings are the replies treated as a failed request. Any other reply
                // is parsed as a JSON array of dataNotizie.
                switch (notizieResult) {
                    case "SocketTimeoutException":
                    case "IOException":
                    case "Exception":
                    case "noResponse":
                    case "notFound":
                        other.showErrorLayout(cardView, textError, getString(R.string.error_load_notizie), true);
                        break;
                    default:
                        Type type = new TypeToken<List<dataNotizie>>() {}.getType();
                        // A null result and an empty list both lead to the same "no news in this
                        // section" card.
                        List<dataNotizie> list = new Gson().fromJson(notizieResult, type);
                        if (list != null) {
                            if (list.size() > 0) {
                                notizie.addAll(list);
                                adapter.notifyDataChanged();
                            } else {
                                other.showErrorLayout(cardView, textError, "Non ci sono notizie in questa sezione", true);
                            }
                        } else {
                            other.showErrorLayout(cardView, textError, "Non ci sono notizie in questa sezione", true);
                        }
                        break;
                }
            }
        }.execute();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void loadMore(int index, String tipologia) {
        // A dataNotizie built from "load" is appended as a temporary last row. Every outcome below
        // removes it by dropping the last element, which relies on nothing else having been
        // appended after it.
        notizie.add(new dataNotizie("load"));
        adapter.notifyItemInserted(notizie.size() - 1);

        Map<String, String> values = new HashMap<>();
        // The offset comes from the list size captured by the load-more listener, so pages follow
        // one another without a separate counter.
        values.put("index", String.valueOf(index));
        values.put("query", "");
        values.put("type", tipologia);
        // The request runs off the UI thread and its reply is handled on it, unless a tab change or
        // refresh has replaced the list in the meantime.
        List<dataNotizie> requested = notizie;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void params) {
                return serviceJsoup.postContentPlus(mContext, getString(R.string.app_getNotizie), values, "");
            }

            @Override
            protected void onPostExecute(String notizieResult) {
                // On a stale reply the placeholder belongs to a list that is already discarded, so
                // nothing needs removing.
                if (requested != notizie) return;
                switch (notizieResult) {
                    case "SocketTimeoutException":
                    case "IOException":
                    case "Exception":
                    case "noResponse":
                    case "notFound":
                        // On failure the placeholder is removed and paging stops for this adapter.
                        // Only a tab change or a swipe, which builds a new adapter, brings paging
                        // back.
                        notizie.remove(notizie.size() - 1);
                        adapter.setMoreDataAvailable(false);
                        adapter.notifyDataChanged();
                        break;
                    default:
                        Type type = new TypeToken<List<dataNotizie>>() {}.getType();
                        List<dataNotizie> list = new Gson().fromJson(notizieResult, type);
                        if (list != null) {
                            if (list.size() > 0) {
                                // The placeholder is removed before the page is appended, so the
                                // new rows follow the last real row.
                                notizie.remove(notizie.size() - 1);
                                notizie.addAll(list);
                                adapter.notifyDataChanged();
                            } else {
                                notizie.remove(notizie.size() - 1);
                                adapter.setMoreDataAvailable(false);
                                adapter.notifyDataChanged();
                            }
                        } else {
                            // a reply with no page in it ends the paging as an empty page does
                            notizie.remove(notizie.size() - 1);
                            adapter.setMoreDataAvailable(false);
                            adapter.notifyDataChanged();
                        }
                        break;
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem mReward = menu.findItem(R.id.reward);
        // rewardManager is null until onResume creates it, so the reward item stays hidden until
        // then and afterwards depends on isloadReward.
        mReward.setVisible(rewardManager != null && rewardManager.isloadReward());
        MenuItem mHelp = menu.findItem(R.id.help);
        mHelp.setVisible(true);
        MenuItem mSearch = menu.findItem(R.id.search);
        mSearch.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reward) {
            rewardManager.showReward();
            // Rebuilds the menu so the reward item's visibility is computed again after the reward
            // is shown.
            invalidateOptionsMenu();
        } else if (id == R.id.search) {
            link.archivioNotizieSearch(mActivity, mContext);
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
            // This item opens the same mef_help string as mef_faq.
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        } else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (id == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);
        }
        // Returns true for every item, including ids that match no branch.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline, only the error page is opened. The ads are prepared only while connected,
        // and each resume creates a new serviceReward that replaces the previous one.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial interstitialAd = new serviceInterstitial(mContext);
            if (interstitialAd.getAd() == null) {
                interstitialAd.createAd();
            }

            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Delegates straight to the default back behaviour.
        super.onBackPressed();
    }

}
