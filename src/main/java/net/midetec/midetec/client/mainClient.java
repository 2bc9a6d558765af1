package net.midetec.midetec.client;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.midetec.midetec.function.link;

/**
 * WebView client of a portal page (activityStipendialeNavigation): the portal's pages stay in the
 * WebView; when the portal sends the user to its login page the session has expired, and the app
 * goes back to its main screen logged out, as serviceJsoup's "slogged" does elsewhere.
 */
public class mainClient extends WebViewClient {

    private final Activity mActivity;
    private final Context mContext;

    public mainClient(Activity mActivity, Context mContext, String clientType, String username) {
        this.mActivity = mActivity;
        this.mContext = mContext;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.contains("bmctx=")) {
            view.stopLoading();
            link.openMainSlogged(mActivity, false);
            return true;
        }
        if (!url.contains("mef.gov.it")) {
            link.openWebLink(mActivity, mContext, url, false);
            return true;
        }
        return false;
    }
}
