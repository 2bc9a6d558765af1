package net.midetec.midetec.client;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import net.midetec.midetec.function.link;
import net.midetec.midetec.function.other;

/**
 * WebView client of a portal page (activityStipendialeNavigation): it gives the WebView the saved
 * portal session (mycookies cookies_last); the portal's pages stay in the WebView, other links open
 * in the browser; when the portal sends the user to its login page the session has expired, and the app
 * goes back to its main screen logged out, as serviceJsoup's "slogged" does elsewhere.
 */
public class mainClient extends WebViewClient {

    private final Activity mActivity;
    private final Context mContext;

    public mainClient(Activity mActivity, Context mContext, String clientType, String username) {
        this.mActivity = mActivity;
        this.mContext = mContext;
        // La sessione del portale (salvata da serviceJsoup o dal login SPID) passa alla WebView
        String cookies = mContext.getSharedPreferences("mycookies", Context.MODE_PRIVATE).getString("cookies_last", "");
        for (Map.Entry<String, String> cookie : other.splitToMap(cookies).entrySet()) {
            CookieManager.getInstance().setCookie("https://midetec.mef.gov.it", cookie.getKey() + "=" + cookie.getValue());
        }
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
