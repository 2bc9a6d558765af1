/*
 * Lets the user search topics by text: a query of at least three characters, sent from the
 * keyboard or the search button, rebuilds the result list and asks the server for the first page.
 * Scrolling to the end asks for further pages, starting from the current list size. load and
 * loadMore both post to the same topics endpoint. Both parse the reply with Gson into the shared
 * topics list that the adapter displays. While the screen is resumed and online, a local broadcast
 * naming a topic to delete is sent on to the server, and on success the search runs again through
 * a click on the search button.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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

public class activityTopicsCerca extends AppCompatActivity {

    /**
     * Both fields hold this activity, typed once as an Activity and once as a Context for the
     * helper calls that take both.
     */
    Activity mActivity = this;
    Context mContext = this;

    /**
     * Owned by the current adapter and replaced, together with a new adapter, on each accepted
     * search, so rows from an earlier query never mix with the new ones.
     */
    private List<dataTopics> topics;
    private RelativeLayout mainCoordinator;
    private RecyclerView topicsList;
    private adapterTopics adapter;
    private CardView cardView;
    private TextView textError;
    //reward
    private serviceReward rewardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_topics_cerca);
        //view banner admob
        serviceBanner.getBannerAd(mActivity,mContext,false);

        //toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Topics");
        getSupportActionBar().setSubtitle("Ricerca");
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext,false));

        //extras
        mainCoordinator = findViewById(R.id.mainCoordinator);
        topicsList = findViewById(R.id.topicsList);
        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);

        EditText text = findViewById(R.id.inputSearch);
        // Sets the label shown on the keyboard action key; the listener below reacts only when the
        // reported action is IME_ACTION_SEND.
        text.setImeActionLabel("Cerca", KeyEvent.KEYCODE_ENTER);
        text.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEND){
                other.hideKeyboard(this);
                // Only trailing whitespace is stripped: "ab  " becomes "ab" and is rejected as
                // shorter than three characters, while "  ab" keeps its leading spaces, counts as
                // four and is sent.
                String query = text.getText().toString().replaceAll("\\s+$", "");
                // Writing the trimmed text back keeps the field equal to what was searched; a
                // re-run after a delete clicks the search button, which reads this field again.
                text.setText(query);
                if(query.length()<3){
                    //minimo 3 caratteri
                    Snackbar.make(mainCoordinator,"Inserisci almeno 3 caratteri", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
                else{
                    //view banner admob
                    serviceBanner.getBannerAd(mActivity,mContext,true);
                    // A new list and adapter per search start paging over, because the adapter
                    // that loadMore may have switched off belongs to the previous query.
                    topics = new ArrayList<>();
                    adapter = new adapterTopics(mActivity,mContext,(ArrayList<dataTopics>) topics);
                    // The callback is posted to the list so that the loading row is inserted after
                    // the adapter's callback returns, not during it. topics.size() is read when
                    // the post runs, before loadMore adds its loading row, so with 20 results
                    // shown the next request asks for index 20.
                    adapter.setLoadMoreListener(() -> topicsList.post(() -> loadMore(topics.size(),query.toLowerCase()) ));
                    topicsList.setHasFixedSize(true);
                    topicsList.setLayoutManager(new LinearLayoutManager(mContext));
                    topicsList.setAdapter(adapter);
                    // The query is lowercased here and in the load-more callback, so every page of
                    // one search sends the same text.
                    load(query.toLowerCase());
                }

                // Returning true consumes the send action; any other editor action returns false
                // and is left to the default handling.
                return true;
            }
            return false;
        });

        ImageView  searchButton = findViewById(R.id.searchButton);
        // Same steps as the keyboard send action; the delete receiver triggers this listener
        // through performClick to repeat the search.
        searchButton.setOnClickListener(view -> {
            other.hideKeyboard(this);
            String query = text.getText().toString().replaceAll("\\s+$", "");
            text.setText(query);
            if(query.length()<3){
                //minimo 3 caratteri
                Snackbar.make(mainCoordinator,"Inserisci almeno 3 caratteri", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
            else{
                //view banner admob
                serviceBanner.getBannerAd(mActivity,mContext,true);
                topics = new ArrayList<>();
                adapter = new adapterTopics(mActivity,mContext,(ArrayList<dataTopics>) topics);
                adapter.setLoadMoreListener(() -> topicsList.post(() -> loadMore(topics.size(),query.toLowerCase()) ));
                topicsList.setHasFixedSize(true);
                topicsList.setLayoutManager(new LinearLayoutManager(mContext));
                topicsList.setAdapter(adapter);
                load(query.toLowerCase());
            }
        });

    }

    /**
     * Fetches the first page (index 0, cat 0, uid 0) for the query and appends it to the list the
     * current adapter shows. postContentPlus returns either the reply body or one of the error
     * words listed in the switch. Those words show the generic load error, while a null or empty
     * parsed list shows the no-results message with the query filled in.
     */
    private void load (final String query){

        //hide error layout
        other.showErrorLayout(cardView,textError,"",false);

        Map<String, String> params = new HashMap<>();
        params.put("index", "0");
        params.put("query", query);
        params.put("cat", "0");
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
                        other.showErrorLayout(cardView,textError, String.format(getString(R.string.no_results_for),query),true);
                    }
                }
                else{
                    //show error layout
                    other.showErrorLayout(cardView,textError, String.format(getString(R.string.no_results_for),query),true);
                }
                break;
        }
    }

    /**
     * Fetches the page that starts at index, the number of real rows already shown, and swaps the
     * loading row for its results. Both branches remove topics.size() - 1, so the loading row
     * added first must still be the last item when the reply is handled.
     */
    private void loadMore (final int index, final String query){

        // Placeholder row for the pending page.
        topics.add(new dataTopics("load"));
        adapter.notifyItemInserted(topics.size() - 1);
        Map<String, String> params = new HashMap<>();
        params.put("index", String.valueOf(index));
        params.put("query", query);
        params.put("cat", "0");
        params.put("uid", "0");
        String gson_data= serviceJsoup.postContentPlus(mContext,getString(R.string.app_getTopics),params,"");

        switch (gson_data) {
            // These cases have no break: after gson_data is set to an empty array they fall
            // through into default, where Gson parses it to an empty list.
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
                    topics.remove(topics.size() - 1);
                    topics.addAll(list);
                }
                else {
                    topics.remove(topics.size() - 1);
                    // An empty or null page means the end was reached; further load-more requests are
                    // turned off for this adapter.
                    adapter.setMoreDataAvailable(false);
                }
                // Notified after either branch, since both removed the loading row.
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
        // If onResume ran offline, the reward manager was never created and the item stays hidden;
        // after showReward, invalidateOptionsMenu rebuilds the menu so isloadReward is checked
        // again.
        reward.setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reward) {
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
            // Both help entries open the same mef_help address.
            link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
        } else if (id == R.id.mef_assistenza) {
            link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
        } else if (id == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);
        } else if (id == R.id.action_applications) {
            link.openWebLink(mActivity,mContext,getString(R.string.market_applications),false);
        }

        // Every item, matched or not, is reported as handled.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // When offline, the error page opens and neither the receiver nor the ad managers are set
        // up on this resume.
        if(!main.checkConnettivity(mContext)){
            main.callErrorPage(mContext,this,getString(R.string.offline_title),String.format(getString(R.string.offline_msg),"MideTec+"),"connessione");
        }
        else {
            // Deletes asked from a result row come here, as on the other topic screens.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("activityTopics"));
            //view admob interstitial
            serviceInterstitial interstitialManager = new serviceInterstitial(mContext);
            // A new interstitial manager is made on each resume, and it creates an ad only when
            // getAd reports none.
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
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Receiver for a confirmed delete: on success the same search runs again.
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String delete = intent.getStringExtra("delete");
            if (delete == null) return;
            Map<String, String> params = new HashMap<>();
            // The user id is read from the Login preferences when the broadcast arrives, and is an
            // empty string if none is stored.
            params.put("id", getSharedPreferences("Login", Context.MODE_PRIVATE).getString("u_id", ""));
            params.put("ti", delete);
            String json = serviceJsoup.postContentPlus(mContext, getString(R.string.app_deleteTopic), params, "");
            // Only a reply starting with "[" is parsed, so the error words from postContentPlus,
            // or any other non-array reply, lead to the error dialog just like an empty list.
            List<dataTopic> data = json.startsWith("[") ? new Gson().fromJson(json, new TypeToken<List<dataTopic>>() {}.getType()) : null;
            if (data != null && data.size() > 0) {
                Snackbar.make(mainCoordinator, R.string.topic_deleted, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                // On success the search is repeated by clicking the search button, which reads
                // whatever text the field holds at that moment.
                findViewById(R.id.searchButton).performClick();
            } else {
                serviceDialog.showDialog(mContext, getString(R.string.error), getString(R.string.topic_deleting_error), 0, 0);
            }
        }
    };
}
