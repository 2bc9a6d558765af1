/*
 * Shows a user profile screen. The profile id comes from the intent extra "profileId", or falls
 * back to the logged-in id stored in the "Login" preferences. When online, a background task posts
 * both ids to the profile endpoint and fills the name, organisation, access dates, counters,
 * picture and a friendship button from the first JSON record. The scroll layout stays hidden until
 * that record is rendered; each failure path shows the error card instead. onResume prepares
 * interstitial and reward ads, and the options menu shows the reward item only once rewardManager
 * reports a loaded reward.
 */
package net.midetec.midetec.activity;

import static java.lang.String.format;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.async.AsyncTask;
import net.midetec.midetec.data.dataProfilo;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceFriends;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceJsoup;
import net.midetec.midetec.service.serviceLoad;
import net.midetec.midetec.service.serviceReward;

public class activityProfilo extends AppCompatActivity {

    /**
     * Null until the first onResume while online creates it; onCreateOptionsMenu checks for null
     * before asking whether a reward is loaded.
     */
    private serviceReward rewardManager;
    /**
     * mActivity and mContext both point at this activity; helpers take whichever type they
     * declare.
     */
    Activity mActivity = this;
    Context mContext = this;

    private serviceLoad serviceLoad;
    private RelativeLayout mainCoordinator;
    private CardView cardView;
    private TextView textError;
    private NestedScrollView scrollLayout;

    /**
     * p_picture is a field rather than a local because the picture click listener reads it after
     * onPostExecute has returned.
     */
    private String userId, u_nickname, profileId, p_picture;
    /**
     * Built only when online in onCreate, and applied to both the full image request and its
     * thumbnail request.
     */
    private RequestOptions requestOptions;
    private ImageView profilePicture, change_image;
    private TextView profileFullname, profileEnte, userFaccesso, topicsCount, commentsCount;
    private Button friendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_profilo);

        serviceBanner.getBannerAd(mActivity, mContext, false);

        SharedPreferences sharedpref = getSharedPreferences("Login", Activity.MODE_PRIVATE);
        // The missing-key default "" for u_id keeps userId non-null, so the fallback below also
        // leaves profileId non-null for the later equals calls.
        userId = sharedpref.getString("u_id", "");
        u_nickname = sharedpref.getString("u_nickname", null);

        serviceLoad = new serviceLoad(mContext);

        // With no extra the screen shows the user's own profile; every later own-versus-other
        // decision compares profileId with userId.
        profileId = getIntent().getStringExtra("profileId");
        if (profileId == null) {
            profileId = userId;
        }
        String pageTitle = profileId.equals(userId) ? "Il mio profilo" : "Profilo utente";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(pageTitle);
        // Navigation goes through link.openMain instead of simply finishing this activity.
        toolbar.setNavigationOnClickListener(v -> link.openMain(mContext, false));

        mainCoordinator = findViewById(R.id.mainCoordinator);
        scrollLayout = findViewById(R.id.scrollLayout);

        cardView = findViewById(R.id.cardView);
        textError = findViewById(R.id.txtError);

        // Hidden until onPostExecute has filled every view, so a failed load never shows empty
        // fields.
        scrollLayout.setVisibility(View.GONE);

        profilePicture = findViewById(R.id.profile_image);
        friendButton = findViewById(R.id.friendButton);
        // Nobody befriends themselves, so the button is hidden on the own profile; the profile
        // with id "2" also never gets it.
        if (profileId.equals(userId)) {
            friendButton.setVisibility(View.GONE);
        }
        if (profileId.equals("2")) {
            friendButton.setVisibility(View.GONE);
        }

        // When offline only the error card is shown: the remaining views are not looked up and the
        // task is never started.
        if (!main.checkConnettivity(mContext)) {
            other.showErrorLayout(cardView, textError, format(getString(R.string.offline_show), "il Profilo"), true);
        } else {

            // DiskCacheStrategy.ALL caches both the downloaded data and the transformed result;
            // the placeholder shows while loading and when no image arrives, and circleCrop makes
            // the avatar round.
            requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_user_account)
                    .fitCenter()
                    .circleCrop();

            profileFullname = findViewById(R.id.profileFullname);
            profileEnte = findViewById(R.id.profileEnte);

            topicsCount = findViewById(R.id.topicsCount);
            commentsCount = findViewById(R.id.commentsCount);

            change_image = findViewById(R.id.change_image);

            userFaccesso = findViewById(R.id.userFaccesso);

            // The one-element array is only there to satisfy the task's parameter type;
            // doInBackground reads profileId and userId from the activity instead.
            new loadProfilo().execute(new String[]{""});
        }
    }

    /**
     * INIZIO LOADER PROFILO
     */
    private class loadProfilo extends AsyncTask<String[], String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the waiting dialog is visible for the
            // whole network call.
            serviceLoad.showLoading(getString(R.string.waiting),false);
        }

        @Override
        protected String doInBackground(String[] params) {
            // "id" is the profile being viewed and "myid" the viewer; both are sent so one
            // response can carry the profile and the viewer's friendship state with it.
            Map<String, String> maps = new HashMap<>();
            maps.put("id", profileId);
            maps.put("myid", userId);

            return serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_getProfilo), maps, "");
        }

        @Override
        protected void onPostExecute(String result) {

            // The listed strings are treated as failure markers rather than JSON; any other result
            // is handed to Gson as a list of dataProfilo records.
            switch (result) {
                case "noResponse":
                case "unsuccessful":
                case "notFound":
                case "IOException":
                case "SocketTimeoutException":
                case "Exception":
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    other.showErrorLayout(cardView, textError, getString(R.string.profile_loading_error),true);
                    break;
                default:
                    if (serviceLoad.isShowing()) {
                        serviceLoad.hideLoading();
                    }
                    // A TypeToken is needed because the element type of List is erased at runtime,
                    // and Gson needs it to build dataProfilo objects instead of generic maps.
                    Type type = new TypeToken<List<dataProfilo>>() {}.getType();
                    List<dataProfilo> profilo = new Gson().fromJson(result, type);
                    // Gson returns null for empty input, and both null and an empty list end on
                    // the error card below.
                    if (profilo != null) {
                        if (profilo.size() > 0) {

                            // Only the first record is read; any further records are ignored.
                            int p_isAdmin = profilo.get(0).p_isAdmin;
                            int p_isBanned = profilo.get(0).p_isBanned;
                            String p_nome = profilo.get(0).p_nome;
                            String p_cognome = profilo.get(0).p_cognome;
                            String p_ente = profilo.get(0).p_ente;
                            p_picture = profilo.get(0).p_picture;
                            int p_topics = profilo.get(0).p_topics;
                            int p_comments = profilo.get(0).p_comments;
                            String p_faccesso = profilo.get(0).p_faccesso;
                            String p_laccesso = profilo.get(0).p_laccesso;
                            int f_type = profilo.get(0).f_type;

                            // The button is set up only for someone else's profile, since it is
                            // already hidden on the own profile.
                            if (!profileId.equals(userId)) {
                                if (p_isBanned == 0) {
                                    // f_type decides the button: 3 or 6 blocked, 0 or an unknown
                                    // value offers adding, 1 request already sent, 4 accept an
                                    // incoming request, 2 or 5 already friends.
                                    switch (f_type) {
                                        case 3:
                                        case 6:
                                            friendButton.setEnabled(false);
                                            friendButton.setBackgroundColor(getResources().getColor(R.color.colorRed));
                                            friendButton.setText("Bloccato");
                                            break;

                                        case 0:
                                            friendButton.setText("Aggiungi agli Amici");
                                            // On success the button is disabled and turns orange;
                                            // on failure a snackbar appears and the listener stays
                                            // attached, so the user can tap again.
                                            friendButton.setOnClickListener(v -> serviceFriends.friendRequest(mContext, "add",
                                                    userId, profileId, u_nickname, success -> {
                                                        if (success) {
                                                            friendButton.setEnabled(false);
                                                            friendButton.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                                                            friendButton.setText("Richiesta di amicizia inviata");
                                                        } else {
                                                            Snackbar.make(mainCoordinator, "Errore durante la richiesta!", Snackbar.LENGTH_SHORT)
                                                                    .setAction("Action", null).show();
                                                        }
                                                    }));
                                            break;
                                        case 1:
                                            friendButton.setEnabled(false);
                                            friendButton.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                                            friendButton.setText("Richiesta di amicizia inviata");
                                            break;
                                        case 4:
                                            friendButton.setText("Accetta richiesta di amicizia");
                                            // Unlike "add", the ids are passed in reversed order,
                                            // profileId first and userId second, matching a
                                            // request that the other user started.
                                            friendButton.setOnClickListener(v -> serviceFriends.friendRequest(mContext, "accept",
                                                    profileId, userId, u_nickname, success -> {
                                                        if (success) {
                                                            friendButton.setEnabled(false);
                                                            friendButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                                                            friendButton.setText("Siete Amici");
                                                        } else {
                                                            Snackbar.make(mainCoordinator, "Errore durante la richiesta!", Snackbar.LENGTH_SHORT)
                                                                    .setAction("Action", null).show();
                                                        }
                                                    }));
                                            break;
                                        case 2:
                                        case 5:
                                            friendButton.setEnabled(false);
                                            friendButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                                            friendButton.setText("Siete Amici");
                                            break;
                                        default:
                                            // Same as case 0, except that a successful request
                                            // turns the button grey instead of orange.
                                            friendButton.setText("Aggiungi agli Amici");
                                            friendButton.setOnClickListener(v -> serviceFriends.friendRequest(mContext, "add",
                                                    userId, profileId, u_nickname, success -> {
                                                        if (success) {
                                                            friendButton.setEnabled(false);
                                                            friendButton.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                                                            friendButton.setText("Richiesta di amicizia inviata");
                                                        } else {
                                                            Snackbar.make(mainCoordinator, "Errore durante la richiesta!", Snackbar.LENGTH_SHORT)
                                                                    .setAction("Action", null).show();
                                                        }
                                                    }));
                                            break;
                                    }
                                } else {
                                    // A banned profile overrides every friendship state: the
                                    // button is disabled and red whatever f_type says.
                                    friendButton.setEnabled(false);
                                    friendButton.setBackgroundColor(getResources().getColor(R.color.colorRed));
                                    friendButton.setText("Utente Bannato");
                                }
                            }

                            String p_fullname, pic, thumbs;

                            // Administrators show the app name and a fixed label instead of their
                            // own name and organisation; the label then still passes through the
                            // normalisation below without change.
                            if (p_isAdmin == 1) {
                                p_fullname = mContext.getString(R.string.app_name);
                                p_ente = "AMMINISTRATORE MIDETEC+";
                            } else {
                                // Example: p_nome "MARIO", p_cognome "ROSSI" passes "mario" to
                                // other.capitalize and appends the initial, giving that result
                                // followed by " R."; an empty first or last name gives
                                // "Sconosciuto".
                                p_fullname = (!p_nome.equals("") && !p_cognome.equals("")) ? format("%s %s.", other.capitalize(p_nome.toLowerCase()), p_cognome.charAt(0)) : "Sconosciuto";
                            }

                            // Both timestamps are parsed with the server pattern, turned into
                            // display text by other.getTime, and lower-cased to sit inside the
                            // sentence built below.
                            String p_faccesso_sv = other.getTime(other.convertDate(p_faccesso, "yyyy-MM-dd HH:mm:ss")).toLowerCase();
                            String p_laccesso_sv = other.getTime(other.convertDate(p_laccesso, "yyyy-MM-dd HH:mm:ss")).toLowerCase();

                            // Example: "LICEO  SCIENTIFICO - EX MPI" first has the double space
                            // collapsed, then is trimmed, then loses the suffix, giving "LICEO
                            // SCIENTIFICO"; an empty value becomes "ENTE NON DEFINITO".
                            p_ente = (!p_ente.equals("")) ? p_ente.replaceAll("\\s{2,}", " ").trim().replace(" - EX MPI","").replace(" - EX MUR","") : "ENTE NON DEFINITO";

                            // The source is chosen by substring. Facebook URLs keep the full image
                            // and drop "?width=300" for the thumbnail; Google URLs are used for
                            // both. Any other value is a file name inserted into the app
                            // templates, with the id passed as an int to the full-size template
                            // and as a string to the thumbnail one.
                            if (!p_picture.equals("")) {
                                if (p_picture.contains("facebook")) {
                                    pic = p_picture;
                                    thumbs = p_picture.replace("?width=300", "");
                                } else if (p_picture.contains("google")) {
                                    pic = p_picture;
                                    thumbs = p_picture;
                                } else {
                                    pic = format(mContext.getString(R.string.app_getProfileImg), Integer.parseInt(profileId), p_picture);
                                    thumbs = format(mContext.getString(R.string.app_getProfileImgThumbs), profileId, p_picture);
                                }
                            } else {
                                // No picture on record, so neither request has a URL and the
                                // placeholder from requestOptions remains.
                                pic = "";
                                thumbs = "";
                            }

                            // The thumbnail request is loaded alongside the full image and shown
                            // until the full image replaces it; both use the same circular
                            // requestOptions.
                            Glide.with(mContext).load(pic).thumbnail(Glide.with(mContext).load(thumbs).apply(requestOptions)).dontAnimate().transition(DrawableTransitionOptions.withCrossFade()).apply(requestOptions).into(profilePicture);

                            // A tap opens the full-size picture using the same source rules as
                            // above; with no picture the tap does nothing.
                            profilePicture.setOnClickListener(v -> {
                                if (!p_picture.equals("")) {
                                    if (p_picture.contains("facebook")) {
                                        link.openPicture(mActivity, mContext, p_picture);
                                    } else if (p_picture.contains("google")) {
                                        link.openPicture(mActivity, mContext, p_picture);
                                    } else {
                                        link.openPicture(mActivity, mContext, format(mContext.getString(R.string.app_getProfileImg), Integer.parseInt(profileId), p_picture));
                                    }
                                }
                            });

                            profileFullname.setText(p_fullname);
                            profileEnte.setText(p_ente);
                            userFaccesso.setText(format("Primo accesso: %s\nUltimo accesso: %s", p_faccesso_sv, p_laccesso_sv));

                            topicsCount.setText(String.valueOf(p_topics));
                            commentsCount.setText(String.valueOf(p_comments));

                            // Only the owner sees the change-image control, which leads to the
                            // options screen; for other profiles it is removed from the layout.
                            if (profileId.equals(userId)) {
                                change_image.setVisibility(View.VISIBLE);
                                change_image.setOnClickListener(v -> link.openOptions(mActivity, mContext));
                            } else {
                                change_image.setVisibility(View.GONE);
                            }
                            // Revealed only after every text and image has been set.
                            scrollLayout.setVisibility(View.VISIBLE);
                        } else {
                            // A response that parsed to an empty list counts as a loading error.
                            other.showErrorLayout(cardView, textError, getString(R.string.profile_loading_error),true);
                        }
                    } else {
                        other.showErrorLayout(cardView, textError, getString(R.string.profile_loading_error),true);
                    }
                    break;
            }

            // The isShowing guard makes this repeat call harmless when a branch above has already
            // hidden the dialog.
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            if (serviceLoad.isShowing()) {
                serviceLoad.hideLoading();
            }
            other.showErrorLayout(cardView, textError, getString(R.string.profile_loading_error),true);
        }
    }
    /**
     * FINE LOADER PROFILO
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem reward = menu.findItem(R.id.reward);
        // rewardManager is created in onResume, which may come after the menu is first built,
        // hence the null check; invalidateOptionsMenu re-runs this method to update the
        // visibility.
        reward.setVisible(rewardManager != null && rewardManager.isloadReward());
        MenuItem help = menu.findItem(R.id.help);
        // Help is always visible, whatever the reward state.
        help.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();

        if (i == R.id.reward) {
            rewardManager.showReward();
            // Rebuilding the menu after showing the reward hides the reward item again if the
            // manager no longer reports a loaded reward.
            invalidateOptionsMenu();

        } else if (i == R.id.website) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_home), false);

        } else if (i == R.id.faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_faq), false);

        } else if (i == R.id.policy) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_privacy), false);

        } else if (i == R.id.contact) {
            link.openFeedback(mActivity, mContext);

        } else if (i == R.id.recensione) {
            link.openWebLink(mActivity, mContext, getString(R.string.app_review), false);

        } else if (i == R.id.share) {
            link.openShare(mContext);

        } else if (i == R.id.mef_faq) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);

        } else if (i == R.id.mef_assistenza) {
            link.openWebLink(mActivity, mContext, getString(R.string.mef_help), false);

        } else if (i == R.id.mef_psw_recover) {
            link.openStipendialePwdRecover(mActivity, mContext);

        } else if (i == R.id.action_applications) {
            link.openWebLink(mActivity, mContext, getString(R.string.market_applications), false);

        }
        // Returns true for every item, including ids not matched above, so the selection is
        // consumed here.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connectivity is checked again on every resume; when offline the error page opens and no
        // ad objects are prepared.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            // A new serviceInterstitial is made each time, and an ad is created only when getAd
            // returns null.
            serviceInterstitial serviceInterstitial = new serviceInterstitial(mContext);
            if (serviceInterstitial.getAd() == null) {
                serviceInterstitial.createAd();
            }
            // rewardManager is replaced on each online resume, so later menu visibility checks and
            // reward clicks use the newest instance.
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back behaviour; the toolbar navigation button goes to the
        // main screen instead.
        super.onBackPressed();
    }
}
