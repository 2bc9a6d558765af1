/*
 * Shows one news item from Intent extras on the act_notizia screen: the formatted date, title,
 * type, image, link, HTML text and comment count are read in onCreate and placed in their views.
 * The text gets HTML breaks, image handling from serviceImageUtils and Linkify, with the HTML's
 * own links kept over Linkify's. The comment button sends the item's fields to
 * activityNotiziaCommenti, and nlink is also read by the share menu item. onResume checks
 * connectivity, prepares an interstitial ad and creates rewardManager, which the options menu uses
 * to decide whether to show and run the reward item.
 */
package net.midetec.midetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.function.link;
import net.midetec.midetec.function.main;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceImageUtils;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceOpen;
import net.midetec.midetec.service.serviceReward;

public class activityNotizia extends AppCompatActivity {

    /**
     * mActivity and mContext both refer to this activity, passed separately to helpers that take
     * an Activity, a Context or both.
     */
    Activity mActivity = this;
    Context mContext = this;

    /**
     * Null until the first online onResume, and replaced by a new instance on each later online
     * resume; the menu code reads it.
     */
    private serviceReward rewardManager;
    /**
     * Set in onCreate from the "nlink" extra and read later by the comment button and the
     * shareMain menu item.
     */
    String nlink;

    @Override
    public void onCreate(Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);
        // The layout must be set before any findViewById below, or those lookups find no views.
        setContentView(R.layout.act_notizia);

        // banner
        serviceBanner.getBannerAd(mActivity,mContext,false);

        // Add a toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Toolbar navigation opens the main screen, while the back key in onBackPressed keeps the
        // default back behaviour.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext,false));
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle("");

        // immagine notizia
        ImageView imageview = findViewById(R.id.image);

        Intent intent = getIntent(); // gets the previously created intent

        // dati della composizione
        assert intent != null;
        String id         = intent.getStringExtra("nid");
        String type       = intent.getStringExtra("ntype");
        String data       = intent.getStringExtra("ndata");
        String title      = intent.getStringExtra("ntitle");
        String image      = intent.getStringExtra("nimage");
        nlink             = intent.getStringExtra("nlink");
        String rawtext    = intent.getStringExtra("ntext");
        assert rawtext != null;
        // The text is rendered as HTML further down, so each "\n" becomes "<br />"; this converted
        // text is what the comment button passes on.
        String text       = rawtext.replace("\n","<br />");
        String comments   = intent.getStringExtra("ncomments");

        // image
        Drawable typeIcon;
        // Type "2" and "3" pick their own logos and any other value falls to the generic news
        // logo; the icon is only shown when there is no image.
        switch (type) {
            case "2":typeIcon = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.logo_approf_news, null);break;
            case "3":typeIcon = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.logo_offers_news, null);break;
            default:typeIcon  = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.logo_midetec_news, null);
        }

        // A null or empty image name skips Glide and shows the type icon instead.
        if (image!=null && !image.equals("")) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder_image);
            // The image name fills the app_NotiziaImg format; the same format with a "thumb_"
            // prefix loads a thumbnail shown until the full image arrives, and both requests use
            // the placeholder and the full disk cache.
            RequestBuilder<Drawable> request  = Glide.with(mContext)
                    .load(String.format(getString(R.string.app_NotiziaImg), image))
                    .thumbnail(Glide.with(mContext).load(String.format(getString(R.string.app_NotiziaImg),"thumb_"+image)).apply(options))
                    .dontAnimate();
            request.transition((DrawableTransitionOptions.withCrossFade())).apply(options).into(imageview);
            // A tap opens the full-size address, not the thumbnail one.
            imageview.setOnClickListener(v -> {
                link.openPicture(mActivity,mContext,String.format(getString(R.string.app_NotiziaImg), image));
            });
        } else {
            imageview.setImageDrawable(typeIcon);
        }

        // data
        TextView tdata = findViewById(R.id.ndata);
        // Unlike a raw "/" date, ndata is expected already formatted and is only lowercased; a
        // missing extra throws NullPointerException here.
        tdata.setText(data.toLowerCase());

        // title
        TextView tname = findViewById(R.id.ntitle);
        tname.setText(title);

        // text
        TextView tdetail = findViewById(R.id.ntext);

        // The helper builds the Spannable from the HTML, is given the TextView and context, and
        // the click listener is attached to that same Spannable.
        final Spannable htmlContent =  serviceImageUtils.getSpannableHtmlWithImageGetter(tdetail, text,mContext);
        serviceImageUtils.setClickListenerOnHtmlImageGetter(mActivity,tdetail, htmlContent,mContext);
        // Linkify only marks links in the text present at this call, so it stays after the HTML
        // steps. It drops the links the HTML already has, so these are set back
        // over what it marked.
        Linkify.addLinks(tdetail, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // The offsets taken from htmlContent are applied to the text the TextView now shows, so
        // this relies on both holding the same characters.
        Spannable shown = (Spannable) tdetail.getText();
        // For each HTML link, any Linkify link inside its range is removed and the HTML span is
        // set back with its original flags, so the HTML target wins where both marked the same
        // text.
        for (URLSpan htmlLink : htmlContent.getSpans(0, htmlContent.length(), URLSpan.class)) {
            int start = htmlContent.getSpanStart(htmlLink), end = htmlContent.getSpanEnd(htmlLink);
            for (URLSpan marked : shown.getSpans(start, end, URLSpan.class)) shown.removeSpan(marked);
            shown.setSpan(htmlLink, start, end, htmlContent.getSpanFlags(htmlLink));
        }

        // comment count
        TextView comment_count = findViewById(R.id.txt_comment_count);
        // The count is shown exactly as the "ncomments" extra gives it; a null extra leaves the
        // view empty.
        comment_count.setText(comments);

        // comment text
        Button comment_text = findViewById(R.id.txt_comment_text);
        // The lambda reads nlink when clicked, while the other values are locals captured in
        // onCreate; ntext carries the text with "<br />" already substituted.
        comment_text.setOnClickListener(view -> {
            Map<String, String> params = new HashMap<>();
            params.put("type", "Notizia");
            params.put("ntype", type);
            params.put("nid", id);
            params.put("ntitle", title);
            params.put("nlink", nlink);
            params.put("ndata", data);
            params.put("ntext", text);
            serviceOpen.getInterstialAd(mActivity,mContext,activityNotiziaCommenti.class,params,false,false);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Inflate the menu; this adds items to the action bar if it is present.
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.menu_help, menu);
       // Add reward to menu
       MenuItem reward = menu.findItem(R.id.reward);
       // The reward item shows only once a reward exists and has loaded; the null check covers a
       // menu built before onResume assigns rewardManager.
       reward.setVisible(rewardManager!=null && rewardManager.isloadReward());
       MenuItem help = menu.findItem(R.id.help);
       help.setVisible(true);
       MenuItem search = menu.findItem(R.id.search);
       search.setVisible(true);
       MenuItem share = menu.findItem(R.id.shareMain);
       share.setVisible(true);
       return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Handle item selection
       int id = item.getItemId();

       // The reward item is only visible when rewardManager is non-null and loaded, which is what
       // makes this call reach an existing manager; invalidateOptionsMenu then rebuilds the menu
       // so the item's visibility is checked again through isloadReward.
       if (id==R.id.reward){
           rewardManager.showReward();
           invalidateOptionsMenu();
       } else if (id == R.id.search) {
          link.archivioNotizieSearch(mActivity, mContext);
       } else if (id == R.id.website) {
          link.openWebLink(mActivity, mContext, getString(R.string.app_home),false);
       } else if (id == R.id.faq) {
          link.openWebLink(mActivity, mContext, getString(R.string.app_faq),false);
      } else if (id == R.id.policy) {
          link.openWebLink(mActivity, mContext, getString(R.string.app_privacy),false);
       } else if (id == R.id.contact) {
          link.openFeedback(mActivity, mContext);
       } else if (id == R.id.recensione) {
          link.openWebLink(mActivity, mContext, getString(R.string.app_review),false);
       } else if (id == R.id.share){
           link.openShare(mContext);
       } else if (id == R.id.shareMain){
           // Shares with the link from the extras, which may be null.
           link.openShareMain(mContext,nlink);
       } else if (id==R.id.mef_faq) {
           link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
       } else if (id==R.id.mef_assistenza) {
           link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
       } else if (id==R.id.mef_psw_recover) {
           link.openStipendialePwdRecover(mActivity,mContext);
       } else if (id==R.id.action_applications) {
           link.openWebLink(mActivity,mContext,getString(R.string.market_applications),false);
       }

       // Every selection, matched or not, counts as handled, and super is never called.
       return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every return to the foreground, so going offline while away shows the error
        // page and leaves rewardManager as it was.
        boolean conn = main.checkConnettivity(mContext);
        if (!conn) {
            // Check funzionamento connettività
            main.callErrorPage(mContext, this, getString(R.string.offline_title), String.format(getString(R.string.offline_msg), "MideTec+"), "connessione");
        } else {
            // costruzione dell'adv
            serviceInterstitial interstitialAd = new serviceInterstitial(mContext);
            // A new serviceInterstitial is made each time, and createAd runs only when getAd
            // returns null.
            if (interstitialAd.getAd() == null) {
                interstitialAd.createAd();
            }

            // Reward
            rewardManager = new serviceReward(mActivity, mContext);
            // The new manager calls createReward only when getReward returns null; the menu is
            // built with the state it has then, and it is only rebuilt by invalidateOptionsMenu
            // after a reward is shown.
            if (rewardManager.getReward() == null) {
                rewardManager.createReward();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // This only defers to the default back behaviour, unlike the toolbar navigation, which
        // opens the main screen.
        super.onBackPressed();
    }
}
