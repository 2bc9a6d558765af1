/*
 * Searches the news by a text query of at least three characters, submitted either from the
 * keyboard's send action or from the search button. Both paths trim trailing whitespace, then
 * build a new list and adapter and call load with the lowercased query and an empty type. Further
 * pages come from loadMore, which the adapter triggers with the current list size as the offset.
 * load and loadMore call serviceJsoup.postContentPlus and apply the reply within the same call,
 * using the same failure strings and placeholder-row handling as the news archive. onResume
 * prepares the interstitial and reward ads when the device is online.
 */
package net.midetec.midetec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.adapter.adapterNotizie;
import net.midetec.midetec.data.dataNotizie;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceReward;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class activityNotizieCerca extends AppCompatActivity {

    // Both fields refer to this activity and are passed to helpers that take either type.
    Activity mActivity = this;
    Context mContext = this;
    private TextView textError;
    private CardView cardView;
    private RecyclerView notizieList;
    private adapterNotizie adapter;
    private serviceReward rewardManager;
    // Stays null until the first valid search creates it; each new search replaces it with a new
    // list.
    private List<dataNotizie> notizie;

    // Serves as the parent view for the "too short" snackbar.
    private RelativeLayout mainCoordinator;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notizie_cerca);
        
        // The banner is requested with false here and again with true once a valid search is
        // submitted.
        serviceBanner.getBannerAd(mActivity, mContext, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Notizie");
        getSupportActionBar().setSubtitle("Ricerca");

        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        mainCoordinator = findViewById(R.id.mainCoordinator);
        notizieList = findViewById(R.id.notizieList);
        notizieList.setHasFixedSize(true);

        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);

        final EditText inputSearch = findViewById(R.id.inputSearch);
        // The label is shown on the keyboard's action key; the listener below reacts only to
        // IME_ACTION_SEND.
        inputSearch.setImeActionLabel("Cerca", KeyEvent.KEYCODE_ENTER);
        inputSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {

                // Hides the keyboard.
                other.hideKeyboard(this);

                // Only trailing whitespace is removed, and the trimmed text is written back into
                // the field. For example, "ab  " becomes "ab", of length 2, and is rejected, while
                // " ab" keeps its leading space, has length 3, and is searched.
                String query = v.getText().toString().replaceAll("\\s+$", "");
                inputSearch.setText(query);
                if (query.length() < 3) {
                    // too short
                    Snackbar.make(mainCoordinator, "Inserisci almeno 3 caratteri", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                } else {

                    serviceBanner.getBannerAd(mActivity, mContext, true);

                    notizie = new ArrayList<>();

                    // if everything seem fine, start research
                    adapter = new adapterNotizie(mActivity, mContext, (ArrayList<dataNotizie>) notizie);
                    adapter.setLoadMoreListener(() -> notizieList.post(() -> {
                        // Every page of this search reuses the same lowercased query, with the
                        // offset taken from the list size.
                        loadMore(notizie.size(), query.toLowerCase());
                    }));

                    notizieList.setHasFixedSize(true);
                    notizieList.setLayoutManager(new LinearLayoutManager(mContext));
                    notizieList.setAdapter(adapter);

                    load(query.toLowerCase());
                }

                // all done
                return true;

            } // is action send
            // Any other editor action is left to the default handling.
            return false;
        }); // imeaction on

        // set searchbutton
        findViewById(R.id.searchButton).setOnClickListener(v -> {
            // Repeats the keyboard path step by step, so a change to one path has to be made in
            // the other as well.
            other.hideKeyboard(this);

            String query = inputSearch.getText().toString().replaceAll("\\s+$", "");
            inputSearch.setText(query);
            if (query.length() < 3) {
                // too short
                Snackbar.make(mainCoordinator, "Inserisci almeno 3 caratteri", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            } else {

                serviceBanner.getBannerAd(mActivity, mContext, true);

                notizie = new ArrayList<>();

                // if everything seem fine, start research
                adapter = new adapterNotizie(mActivity, mContext, (ArrayList<dataNotizie>) notizie);
                adapter.setLoadMoreListener(() -> notizieList.post(() -> {
                    loadMore(notizie.size(), query.toLowerCase());
                }));

                notizieList.setHasFixedSize(true);
                notizieList.setLayoutManager(new LinearLayoutManager(mContext));
                notizieList.setAdapter(adapter);

                load(query.toLowerCase());
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void load(final String query) {
        // Hides any error card from a previous search before this one's result is shown.
        other.showErrorLayout(cardView, textError, "", false);
        Map<String, String> values = new HashMap<>();
        values.put("index", "0");
        values.put("query", query);
        // The type is sent empty, unlike the archive screen, which always sends a category code.
        values.put("type", "");
        String notizieResult = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getNotizie), values, "");

        // The same five failure strings as the archive show the generic load error; anything else
        // is parsed as a JSON array.
        switch (notizieResult) {
            case "SocketTimeoutException":
            case "IOException":
            case "Exception":
            case "noResponse":
            case "notFound":
                other.showErrorLayout(cardView, textError, getString(R.string.error_load_notizie), true);
                break;
            default:
                // deserialize and add to listing
                Type type = new TypeToken<List<dataNotizie>>() {}.getType();
                List<dataNotizie> list = new Gson().fromJson(notizieResult, type);
                if (list != null) {
                    if (list.size() > 0) {
                        notizie.addAll(list);
                        adapter.notifyDataChanged();
                    } else {
                        // The no-results message is formatted with the query as sent, that is,
                        // lowercased.
                        other.showErrorLayout(cardView, textError, String.format(getString(R.string.no_results_for), query), true);
                    }
                } else {
                    other.showErrorLayout(cardView, textError, String.format(getString(R.string.no_results_for), query), true);
                }
                break;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void loadMore(int index, String query) {
        // A dataNotizie built from "load" is appended as a temporary last row. Each outcome below
        // removes the last element, assuming nothing was added after it.
        notizie.add(new dataNotizie("load"));
        adapter.notifyItemInserted(notizie.size() - 1);

        Map<String, String> values = new HashMap<>();
        // Example: with 20 results shown, the next request carries index "20".
        values.put("index", String.valueOf(index));
        values.put("query", query);
        values.put("type", "");
        String notizieResult = serviceJsoup.postContentPlus(mContext, getString(R.string.app_getNotizie), values, "");

        switch (notizieResult) {
            case "SocketTimeoutException":
            case "IOException":
            case "Exception":
            case "noResponse":
            case "notFound":
                // a failed page takes the loading row away and stops paging, as the news archive does
                notizie.remove(notizie.size() - 1);
                adapter.setMoreDataAvailable(false);
                adapter.notifyDataChanged();
                break;
            default:
                Type type = new TypeToken<List<dataNotizie>>() {}.getType();
                List<dataNotizie> list = new Gson().fromJson(notizieResult, type);
                if (list != null) {
                    if (list.size() > 0) {
                        // The placeholder goes before the new page is appended, so results stay
                        // contiguous.
                        notizie.remove(notizie.size() - 1);
                        notizie.addAll(list);
                    } else {
                        notizie.remove(notizie.size() - 1);
                        adapter.setMoreDataAvailable(false);
                    }
                    // Placed after both branches, so one refresh covers an appended page and an
                    // empty page that ended paging.
                    adapter.notifyDataChanged();
                } else {
                    // a reply with no page in it ends the paging as an empty page does
                    notizie.remove(notizie.size() - 1);
                    adapter.setMoreDataAvailable(false);
                    adapter.notifyDataChanged();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem mReward = menu.findItem(R.id.reward);
        // rewardManager is null until onResume creates it. This screen sets only the reward and
        // help items; the search item keeps the menu resource's own visibility.
        mReward.setVisible(rewardManager != null && rewardManager.isloadReward());
        MenuItem mHelp = menu.findItem(R.id.help);
        mHelp.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reward) {
            // Rebuilds the menu so the reward item's visibility is computed again.
            rewardManager.showReward();
            invalidateOptionsMenu();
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
        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline, only the error page is opened. Otherwise each resume creates new ad
        // helpers and preloads any ad that is missing.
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
