/*
 * Shows one notification passed in through Intent extras: the date, title, body, type, image and
 * link are read once in onCreate and laid out on the act_notifica screen. The body has its
 * newlines turned into HTML breaks, goes through serviceImageUtils, and then gets Linkify while
 * the HTML's own links are kept. The comment button bundles the fields into a map for
 * activityNotiziaCommenti, and the field nlink is shared between onCreate and the share menu item.
 * Each onResume checks connectivity and prepares an interstitial ad, and both back and toolbar
 * navigation go to the main screen.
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
import android.view.View;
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
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceBanner;
import net.midetec.midetec.service.serviceImageUtils;
import net.midetec.midetec.service.serviceInterstitial;
import net.midetec.midetec.service.serviceOpen;

public class activityNotifica extends AppCompatActivity {

    /**
     * mActivity and mContext both refer to this activity, passed separately to helpers that take
     * an Activity, a Context or both.
     */
    Activity mActivity = this;
    Context mContext = this;
    /**
     * Set in onCreate from the "nlink" extra and read later by the comment button and the
     * shareMain menu item; it stays null if the extra is absent.
     */
    private String nlink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups find no views.
        setContentView(R.layout.act_notifica);

        // banner
        serviceBanner.getBannerAd(mActivity,mContext,false);

        // Set a toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle("");
        // Toolbar navigation opens the main screen through link.openMain instead of finishing this
        // activity, matching onBackPressed.
        toolbar.setNavigationOnClickListener(view -> link.openMain(mContext,false));

        Intent intent = getIntent();

        assert intent != null;
        String id         = intent.getStringExtra("notiziaid");
        String title      = intent.getStringExtra("title");
        String body       = intent.getStringExtra("body");
        assert body != null;
        // The body is rendered as HTML further down, so plain newlines would collapse; each "\n"
        // becomes "<br />", and this converted text is also what the comment button passes on.
        String text       = body.replace("\n","<br />");
        String type       = intent.getStringExtra("ntype");
        String image      = intent.getStringExtra("nimage");
        nlink             = intent.getStringExtra("nlink");
        String rawdata    = intent.getStringExtra("ndata");

        // Type Icon Selection
        Drawable typeIcon;
        // Type "2" and "3" pick their own logos and any other value falls to the generic news
        // logo; the icon is only used when there is no image.
        switch (type) {
            case "2":typeIcon = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.logo_approf_news, null);break;
            case "3":typeIcon = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.logo_offers_news, null);break;
            default:typeIcon  = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.logo_midetec_news, null);
        }

        // Image
        ImageView imageview = findViewById(R.id.image);
        // A null or empty image name skips Glide and shows the type icon instead.
        if (image!=null && !image.equals("")) {
            // create a request option
            RequestOptions options     = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder_image);
            // The image name is inserted into the app_NotiziaImg format string; the same format
            // with a "thumb_" prefix loads a smaller version as a thumbnail shown until the full
            // image arrives, and both requests use the placeholder and cache to disk.
            RequestBuilder<Drawable> request  = Glide.with(mContext)
                    .load(String.format(getString(R.string.app_NotiziaImg), image))
                    .thumbnail(Glide.with(mContext).load(String.format(getString(R.string.app_NotiziaImg),"thumb_"+image)).apply(options))
                    .dontAnimate();
            request.transition((DrawableTransitionOptions.withCrossFade())).apply(options).into(imageview);
            // A tap opens the full-size address, not the thumbnail one.
            imageview.setOnClickListener(
                    v -> link.openPicture(mActivity,mContext,String.format(getString(R.string.app_NotiziaImg), image))
            );
        } else {
            imageview.setImageDrawable(typeIcon);
        }

        // comment image not visible
        ImageView comment = findViewById(R.id.btn_comment);
        // INVISIBLE rather than GONE keeps the space of the comment icon and count in the layout.
        comment.setVisibility(View.INVISIBLE);
        TextView  comment_count = findViewById(R.id.txt_comment_count);
        comment_count.setVisibility(View.INVISIBLE);

        // data
        TextView  tdata = findViewById(R.id.ndata);
        assert rawdata != null;
        // The date extra must have at least three "/"-separated parts, or the index reads throw
        // ArrayIndexOutOfBoundsException; for parts a/b/c the text becomes "a", the long month
        // name built from b in lower case, then "c", joined by spaces.
        String[] dateParts = rawdata.split("/");
        String monthName = other.getmonthnamelong(other.getmonthname(dateParts[1]));
        String data     = dateParts[0]+" "+monthName.toLowerCase()+ " "+ dateParts[2];
        tdata.setText( data);

        // title
        TextView  tname = findViewById(R.id.ntitle);
        tname.setText(title);

        // text
        TextView tdetail = findViewById(R.id.ntext);

        // The HTML is turned into a Spannable by the helper, which is given the TextView and the
        // context; the click listener is then attached to that same Spannable.
        final Spannable htmlContent =  serviceImageUtils.getSpannableHtmlWithImageGetter(tdetail, text,mContext);
        serviceImageUtils.setClickListenerOnHtmlImageGetter(mActivity,tdetail, htmlContent,mContext);
        // Linkify only marks links in the text present when it is called, so it stays after the
        // HTML steps. It drops the links the HTML already has, so these are set back
        // over what it marked.
        Linkify.addLinks(tdetail, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // The offsets taken from htmlContent are applied to the text the TextView now shows, so
        // this relies on both holding the same characters.
        Spannable shown = (Spannable) tdetail.getText();
        // For each HTML link, any Linkify link inside its range is removed and the HTML span is
        // put back with its original flags, so the HTML target wins where both marked the same
        // text.
        for (URLSpan htmlLink : htmlContent.getSpans(0, htmlContent.length(), URLSpan.class)) {
            int start = htmlContent.getSpanStart(htmlLink), end = htmlContent.getSpanEnd(htmlLink);
            for (URLSpan marked : shown.getSpans(start, end, URLSpan.class)) shown.removeSpan(marked);
            shown.setSpan(htmlLink, start, end, htmlContent.getSpanFlags(htmlLink));
        }

        // comment text
        Button comment_text = findViewById(R.id.txt_comment_text);
        // The lambda reads nlink when it is clicked, while the other values are locals captured as
        // they were in onCreate; ndata is the formatted date, not the raw extra.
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
       MenuItem help = menu.findItem(R.id.help);
       help.setVisible(true);
       MenuItem search = menu.findItem(R.id.search);
       search.setVisible(true);
       MenuItem share = menu.findItem(R.id.shareMain);
       share.setVisible(true);
       // Help, search and shareMain are made visible on each menu build; the other items keep
       // whatever visibility the menu resource gives them.
       return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each matched id calls one link helper; the method always returns true, so every selection,
     * matched or not, counts as handled and super is never called.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

       // Handle item selection
        int id = item.getItemId();
       if (id == R.id.search) {
          // apre nuova activity di ricerca su archivio notizie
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
           link.openShareMain(mContext, nlink);
       } else if (id==R.id.mef_faq) {
           link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
       } else if (id==R.id.mef_assistenza) {
           link.openWebLink(mActivity,mContext,getString(R.string.mef_help),false);
       } else if (id==R.id.mef_psw_recover) {
           link.openStipendialePwdRecover(mActivity,mContext);
       } else if (id==R.id.action_applications) {
           link.openWebLink(mActivity,mContext,getString(R.string.market_applications),false);
       }

       return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every return to the foreground, so going offline while away shows the error
        // page on resume.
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
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back opens the main screen through link.openMain instead of the
        // default back action.
        link.openMain(mContext,false);
    }
}
