/*
 * Lets the user search other users by name and pages through the results in a RecyclerView.
 * onCreate reads the user id stored in the "Login" preferences and builds a four-tab bar whose
 * other tabs open the sibling chat screens through serviceOpen. It also wires the search button,
 * which strips the typed name to letters and digits and calls startSearch. startSearch attaches a
 * fresh list and adapter and calls load for the first page; the adapter's load-more callback later
 * calls loadMore, passing the current list size as the offset. onResume prepares interstitial and
 * reward ads, and the reward state decides whether the reward menu item is shown.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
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
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.adapter.adapterUsers;
import net.midetec.midetec.data.dataUsers;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceReward;

public class activityChatSearch extends AppCompatActivity {
    Activity mActivity = this;
    Context mContext = this;
    private RecyclerView usersList;
    private EditText editName;
    private CheckBox checkPicture;
    /**
     * Backing list shared with the adapter: load and loadMore change it in place and then notify
     * the adapter, so it has to be the same instance that startSearch hands to adapterUsers.
     */
    private List<dataUsers> users;
    private adapterUsers adapter;
    /**
     * Created in onResume and null before then, which is why onCreateOptionsMenu checks for null
     * before asking whether a reward is loaded.
     */
    private serviceReward rewardManager;
    private CardView cardView;
    private TextView textError;
    private RelativeLayout mainCoordinator;
    /**
     * Read once in onCreate, with an empty string when nothing is stored, and sent as the "uid"
     * field of every search request.
     */
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_chat_search);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        SharedPreferences sharedPref = getSharedPreferences(
                "Login", MODE_PRIVATE);

        userId = sharedPref.getString("u_id", "");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle("Cerca Amici");
        // The navigation icon opens the main screen through link.openMain instead of finishing
        // this activity.
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        TabLayout tabLayout = this.findViewById(R.id.tabLayout);

        tabLayout.addTab(tabLayout.newTab().setText("Chats"), 0);
        tabLayout.addTab(tabLayout.newTab().setText("Amici"), 1);
        tabLayout.addTab(tabLayout.newTab().setText("Richieste"), 2);
        // The search tab is added already selected, and the selection listener is attached only
        // afterwards, so this initial selection opens no other screen.
        tabLayout.addTab(tabLayout.newTab().setText("Cerca"), 3, true);

        /* Re-selects the search tab shortly after the tabs are laid out */
        new Handler().postDelayed(() -> tabLayout.getTabAt(3).select(), 100);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 3 (this screen) has no case, so selecting it does nothing. Each other
                // position opens its chat screen by passing the target activity class to
                // serviceOpen.
                switch (tab.getPosition()) {
                    case 0:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatChats.class, null, false, false);
                        break;
                    case 1:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatFriends.class, null, false, false);
                        break;
                    case 2:
                        serviceOpen.getInterstialAd(mActivity, mContext, activityChatRequests.class, null, false, false);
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

        usersList = findViewById(R.id.usersList);
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);
        editName = findViewById(R.id.editName);
        checkPicture = findViewById(R.id.checkPicture);
        ImageView buttonSearch = findViewById(R.id.buttonSearch);

        buttonSearch.setOnClickListener(v -> {
            // Every run of characters other than ASCII letters and digits is removed, so "Ma rio!"
            // becomes "Mario". The cleaned text is written back so the user sees exactly what is
            // searched.
            String name = editName.getText().toString().replaceAll("[^a-zA-Z0-9]+", "");
            editName.setText(name);
            other.hideSoftKeyboard(editName, mContext);
            // Length is checked after cleaning, so "a b!" (cleaned to "ab") is rejected with a
            // snackbar and no request is sent.
            if (name.length() < 3) {
                Snackbar.make(mainCoordinator, "Devi inserire almeno 3 caratteri per effettuare una ricerca.", BaseTransientBottomBar.LENGTH_SHORT).setAction("Action", null).show();
                return;
            }

            // The picture filter travels as the string "1" when the box is checked and "0"
            // otherwise, and ends up in the "pic" request field.
            if (checkPicture.isChecked())
                startSearch(name, "1");
            else
                startSearch(name, "0");
        });
    }

    /**
     * Each search throws away the previous list and adapter and attaches new empty ones before the
     * first page is requested, so results from an earlier query never mix with the new ones. The
     * error card is hidden first and shown again only when there is no connection.
     */
    private void startSearch(final String query, String whitPicture) {
        other.showErrorLayout(cardView, textError, "", false);

        if (!main.checkConnettivity(mContext))
            other.showErrorLayout(cardView, textError, String.format(getString(R.string.offline_show), "il cerca amici"), true);
        else {
            users = new ArrayList<>();
            adapter = new adapterUsers(mActivity, mContext, users);
            // The callback posts to the RecyclerView, so loadMore runs on a later turn of the
            // message queue instead of inside the adapter's callback. The next offset is
            // users.size(): with 20 users shown, the next request asks for index 20. The query and
            // the picture flag are captured for this search only.
            adapter.setLoadMoreListener(() -> usersList.post(() -> loadMore(users.size(), query, whitPicture)));

            usersList.setHasFixedSize(true);
            usersList.setLayoutManager(new LinearLayoutManager(mContext));
            usersList.setAdapter(adapter);

            load(query, whitPicture);
        }
    }

    /**
     * Fetches the first page (index "0") off the UI thread and shows it when it comes. The listed
     * strings are failure markers returned in place of a body. A null or unreadable reply gets the
     * same error, while an empty array means no match.
     */
    private void load(String query, String whitPicture) {
        // Request fields: index is the offset (0 for the first page), src is the cleaned name, uid
        // is the stored id and pic is the picture flag.
        Map<String, String> map = new HashMap<>();
        map.put("index", String.valueOf(0));
        map.put("src", query);
        map.put("uid", userId);
        map.put("pic", whitPicture);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void v) {
                // Runs on the background thread and posts to the endpoint held in the
                // app_searchUsers string resource.
                return serviceJsoup.postContentPlus(mContext, getString(R.string.app_searchUsers), map, "");
            }

            @Override
            protected void onPostExecute(String response) {
                switch (response) {
                    case "IOException":
                    case "SocketTimeoutException":
                    case "Exception":
                    case "noResponse":
                    case "notFound": {
                        other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento della lista utenti.", true);
                        break;
                    }
                    default: {
                        // The anonymous TypeToken subclass keeps the generic List<dataUsers> type,
                        // so Gson builds dataUsers elements instead of untyped maps.
                        Type usersType = new TypeToken<List<dataUsers>>() {
                        }.getType();
                        List<dataUsers> usersPage;
                        try {
                            // Gson returns null for an empty reply and throws JsonSyntaxException
                            // for malformed JSON; both cases leave usersPage null and lead to the
                            // error message.
                            usersPage = new Gson().fromJson(response, usersType);
                        } catch (JsonSyntaxException e) {
                            usersPage = null;
                        }
                        if (usersPage != null) {
                            if (usersPage.size() > 0) {
                                // The page is appended to the shared list instead of replacing it,
                                // and only then is the adapter told that the data changed.
                                users.addAll(usersPage);
                                adapter.notifyDataChanged();
                            } else
                                other.showErrorLayout(cardView, textError, "Non ci sono risultati per la tua ricerca, riprova.", true);
                        } else
                            other.showErrorLayout(cardView, textError, "Si è verificato un errore durante il caricamento della lista utenti.", true);
                        break;
                    }
                }
            }
        }.execute();

    }

    /**
     * Fetches the next page starting at offset i. A "load" row is appended first for the adapter
     * to show while waiting; it is removed when the reply comes, and paging stops on a failed page.
     */
    private void loadMore(int i, String query, String whitPicture) {
        // The placeholder row is added before the request so the adapter has a row to show at the
        // bottom while waiting; each branch below takes it away again by removing the last
        // element.
        users.add(new dataUsers("load"));
        adapter.notifyItemInserted(users.size() - 1);

        Map<String, String> map = new HashMap<>();
        // i was computed before the placeholder above was added, so the placeholder is not
        // counted: after a first page of 10 users the request asks for index 10.
        map.put("index", String.valueOf(i));
        map.put("src", query);
        map.put("uid", userId);
        map.put("pic", whitPicture);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void v) {
                return serviceJsoup.postContentPlus(mContext, getString(R.string.app_searchUsers), map, "");
            }

            @Override
            protected void onPostExecute(String response) {
                switch (response) {
                    case "IOException":
                    case "SocketTimeoutException":
                    case "Exception":
                    case "noResponse":
                    case "notFound":
                        // a failed page takes the loading row away and stops paging, as the news archive does
                        users.remove(users.size() - 1);
                        adapter.setMoreDataAvailable(false);
                        adapter.notifyDataChanged();
                        break;
                    default: {
                        Type usersType = new TypeToken<List<dataUsers>>() {
                        }.getType();
                        List<dataUsers> usersPage;
                        try {
                            usersPage = new Gson().fromJson(response, usersType);
                        } catch (JsonSyntaxException e) {
                            usersPage = null;
                        }
                        if (usersPage != null) {
                            if (usersPage.size() > 0) {
                                // A non-empty page replaces the placeholder with its users. Paging
                                // stays on, so the adapter can ask for the next offset later.
                                users.remove(users.size() - 1);

                                users.addAll(usersPage);

                            } else {
                                // An empty page marks the end of the results: the placeholder is
                                // removed and the adapter is told that no more data exists.
                                users.remove(users.size() - 1);

                                adapter.setMoreDataAvailable(false);
                            }
                            adapter.notifyDataChanged();
                        } else {
                            // a page that reads as nothing is a failed page too: its loading row goes and paging stops
                            users.remove(users.size() - 1);
                            adapter.setMoreDataAvailable(false);
                            adapter.notifyDataChanged();
                        }
                        break;
                    }
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);

        MenuItem reward = menu.findItem(R.id.reward);
        // The reward item shows only after onResume has created the reward manager and that
        // manager reports a loaded reward.
        reward.setVisible(rewardManager != null && rewardManager.isloadReward());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known menu id maps to one destination. Ids not listed here do nothing, and the
        // method still returns true, so the item counts as handled.
        int id = item.getItemId();

        if (id == R.id.reward) {
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the reward item's
            // visibility is recomputed after the reward is shown.
            rewardManager.showReward();
            invalidateOptionsMenu();
        } else if (id == R.id.website)
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);
        else if (id == R.id.faq)
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);
        else if (id == R.id.policy)
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);
        else if (id == R.id.contact)
            link.openFeedback(mActivity, mContext);
        else if (id == R.id.recensione)
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);
        else if (id == R.id.share)
            link.openShare(mContext);
        else if (id == R.id.mef_faq || id == R.id.mef_assistenza)
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);
        else if (id == R.id.mef_psw_recover)
            link.openStipendialePwdRecover(mActivity, mContext);
        else if (id == R.id.action_applications)
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a connection, every resume sends the user to the error page. Otherwise, a new
        // serviceReward is created on each resume and replaces the one the menu checked before.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            serviceInterstitial interstitial = new serviceInterstitial(mContext);
            // createAd is called only when this interstitial instance's getAd returns null.
            if (interstitial.getAd() == null)
                interstitial.createAd();

            //****** Preload Reward Ad ******//
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null)
                rewardManager.createReward();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
