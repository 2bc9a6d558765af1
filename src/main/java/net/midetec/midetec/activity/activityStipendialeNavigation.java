/*
 * Shows a web page inside the app under a toolbar and a row of section tabs. onCreate reads the
 * page address from the launching intent and matches it against address fragments to get a toolbar
 * subtitle and a client type tag. It then builds the tabs from stored login preferences,
 * configures the WebView and loads the address through a mainClient that receives the tag and the
 * stored username. Selecting a tab passes a target activity class to serviceOpen.getInterstialAd.
 * onResume checks connectivity and prepares the interstitial and reward objects, and the options
 * menu later reads the stored reward object to show or hide its reward item.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import net.midetec.midetec.R;
import net.midetec.midetec.client.mainClient;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceReward;

public class activityStipendialeNavigation extends AppCompatActivity {

    Activity mActivity = this;
    Context mContext = this;
    /**
     * Both stay null when the address matches none of the known fragments; they are set only in
     * onCreate.
     */
    private String pageTitle, clientType;
    private WebView view;
    private SwipeRefreshLayout swipe_refresh;
    /**
     * Null until an onResume finds a connection; each such resume replaces it with a new instance.
     */
    private serviceReward rewardManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_stipendiale_navigation);

        //banner
        serviceBanner.getBannerAd(mActivity, mContext, false);

        //page title and client type from the URL
        String url = getIntent().getStringExtra("loadURL");
        // A missing or empty extra sends the user to the main screen with true; onCreate does not
        // return here, so the setup below still runs.
        if(url == null || url.equals("")) {
            link.openMain(mContext, true);
        }else{
            // Checks run in order and the first match wins: an address containing "bonus-irpef"
            // gives subtitle "Bonus IRPEF" and type "bonus", but one that also contains
            // "residenza-domicilio" takes the residenza values.
            if(url.contains("residenza-domicilio")){
                pageTitle = "Residenza Fiscale";
                clientType = "residenza";
            }else if(url.contains("modifica-dati-personali")){
                pageTitle = "Dati personali";
                clientType = "personali";
            }else if(url.contains("detrazioni-familiari-a-carico")){
                pageTitle = "Detrazioni familiari a carico";
                clientType = "familiari";
            }else if(url.contains("bonus-irpef")){
                pageTitle = "Bonus IRPEF";
                clientType = "bonus";
            }else if(url.contains("piccolo-prestito")){
                pageTitle = "Piccolo Prestito";
                clientType = "prestito";
            }
        }

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Navigazione sito");
        getSupportActionBar().setSubtitle(pageTitle);
        // The navigation icon always goes straight to the main screen with false, while the back
        // key first walks the WebView history.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext, false));

        //para utente
        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // The flag defaults to true when nothing is stored, so all seven tabs show unless it was
        // saved as false; the username defaults to an empty string.
        boolean showIsScuola = sharedPreferences.getBoolean("show_isScuola", true);
        String username = sharedPreferences.getString("u_username", "");

        //Tab navigation
        TabLayout tablayout = findViewById(R.id.tabLayout);
        TabLayout.Tab tabProfilo = tablayout.newTab();
        tabProfilo.setText("Profilo");
        // Profilo is added already selected, and the listener is registered only afterwards, so
        // this initial selection opens nothing.
        tablayout.addTab(tabProfilo, 0, true);
        TabLayout.Tab tabCedolini = tablayout.newTab();
        tabCedolini.setText("Cedolini");
        tablayout.addTab(tabCedolini, 1);
        TabLayout.Tab tabCertificazioni = tablayout.newTab();
        tabCertificazioni.setText("Certificazioni");
        tablayout.addTab(tabCertificazioni, 2);
        TabLayout.Tab tabPagamenti = tablayout.newTab();
        tabPagamenti.setText("Pagamenti");
        tablayout.addTab(tabPagamenti, 3);
        tablayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorBlue));
        //visualizzo o meno campi scuola
        if(showIsScuola){
            TabLayout.Tab tabRate = tablayout.newTab();
            tabRate.setText("Rate");
            tablayout.addTab(tabRate, 4);
            TabLayout.Tab tabContratti = tablayout.newTab();
            tabContratti.setText("Contratti");
            tablayout.addTab(tabContratti, 5);
            TabLayout.Tab tabTfr = tablayout.newTab();
            tabTfr.setText("TFR");
            tablayout.addTab(tabTfr, 6);
        }
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // The two switches differ only in cases 4 to 6, which are reachable only when
                // those tabs were added above.
                if(showIsScuola){
                    switch (position) {

                        case 0:

                            // Each case passes its target class with null and two false flags;
                            // what these arguments do is decided inside serviceOpen.
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, false);

                            break;
                        case 1:
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, false);

                            break;
                        case 2:

                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCertificazioni.class, null, false, false);

                            break;
                        case 3:

                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePagamenti.class, null, false, false);

                            break;
                        case 4:

                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeRate.class, null, false, false);

                            break;
                        case 5:

                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeContratti.class, null, false, false);

                            break;
                        case 6:
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeTfr.class, null, false, false);

                            break;
                    }
                }else{
                    switch (position) {

                        case 0:

                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, false);

                            break;
                        case 1:
                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCedolini.class, null, false, false);
                            break;
                        case 2:

                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeCertificazioni.class, null, false, false);

                            break;
                        case 3:

                            serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialePagamenti.class, null, false, false);

                            break;
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Profilo starts selected, so tapping it again is what opens its page; reselecting
                // any other tab does nothing.
                if(tab.getPosition() == 0){

                    serviceOpen.getInterstialAd(mActivity, mContext, activityStipendialeProfilo.class, null, false, false);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // wbview
        view = findViewById(R.id.webview);
        // Cookies are accepted globally, including for file-scheme URLs; third-party cookies for
        // this view are enabled only from API 21.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(view, true);
        }
        view.setVerticalScrollBarEnabled(true);
        // Together with LOAD_NO_CACHE set below, clearing the cache here means pages come from the
        // network rather than local copies.
        view.clearCache(true);
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setSupportZoom(true);
        view.getSettings().setDisplayZoomControls(false);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.setScrollbarFadingEnabled(true);
        view.setLongClickable(true);
        // API 19 and later get a hardware layer; older versions fall back to a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The user agent is replaced by a fixed string resource, so the site sees that value and
        // not the WebView default.
        view.getSettings().setUserAgentString(getString(R.string.user_agent_midetec));
        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAppCacheEnabled(true);
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setLoadWithOverviewMode(false);
        // setSavePassword is called only below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.getSettings().setSavePassword(false);
        }
        view.getSettings().setSaveFormData(false);
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // File access is on, but file-URL pages may not read other file URLs or any other origin,
        // as the two calls after this set.
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setSupportMultipleWindows(false);
        view.getSettings().setAllowContentAccess(true);
        view.getSettings().setAllowFileAccessFromFileURLs(false);
        view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        view.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Pages mixing secure and plain content have the plain parts blocked from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The client is set before loadUrl so it also handles the first load, and it receives the
        // tag derived from the address plus the stored username.
        view.setWebViewClient(new mainClient(mActivity, mContext, clientType, username));
        view.getSettings().setPluginState(WebSettings.PluginState.ON);
        view.getSettings().setDefaultTextEncodingName("utf-8");
        view.loadUrl(url);

        swipe_refresh = findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh only hides the spinner, once through stopRefreshing and once directly;
        // it does not reload the page.
        swipe_refresh.setOnRefreshListener(() -> { stopRefreshing(); swipe_refresh.setRefreshing(false); } );
        // Makes sure the spinner is hidden when the screen opens.
        stopRefreshing();
    }
    private void stopRefreshing(){
        swipe_refresh.setRefreshing(false);
    }
    @Override
    protected void onPause(){
        super.onPause();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();

        // When offline, an error page is shown with the offline strings, and no ad objects are
        // made, so rewardManager keeps its previous value, which is null before any online resume.
        if (!main.checkConnettivity(mContext)) {
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            // A new serviceInterstitial is built on every resume, and createAd runs only when
            // getAd returns null.
            serviceInterstitial serviceAd = new serviceInterstitial(mContext);
            if (serviceAd.getAd() == null) {
                serviceAd.createAd();
            }
            // Replaces any earlier reward object, so the menu always reads the one from the latest
            // online resume.
            rewardManager = new serviceReward(mActivity, mContext);
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the WebView before leaving the activity.
        if (view.canGoBack()) {
            view.goBack();
        } else {
            super.onBackPressed();
        }
    }
    //region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        MenuItem rewardItem = menu.findItem(R.id.reward);
        // The reward item shows only when a reward object exists and isloadReward is true; the
        // null check covers an offline resume or a menu built before any online resume.
        rewardItem.setVisible(rewardManager != null && rewardManager.isloadReward());
        menu.findItem(R.id.help).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reward) {
            rewardManager.showReward();
            // Rebuilds the menu so onCreateOptionsMenu checks again whether the reward item should
            // stay visible after it is shown.
            invalidateOptionsMenu();
        } else if (id == R.id.website) {

            // The link items each open a string-resource address through link.openWebLink with
            // false; contact, share and password recovery use their own link helpers.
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
        // Returns true for every item, including ids not matched above, so the selection is always
        // reported as handled.
        return true;
    }
    //endregion
}
