package net.midetec.midetec.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import net.midetec.midetec.function.other;

/**
 * WebView client of the SPID login. After every page it broadcasts "urlClient" with the URL
 * reached, its cookies, the portal's request_id and the identity provider's credentials, which
 * activityStipendialeSpid reads; an error of the page is broadcast as error_desc. On the provider's
 * login page it fills in the saved credentials and, through MYOBJECT, takes those the user sends.
 */
public class spidClient extends WebViewClient {

    private final Activity mActivity;
    private String mainURL;
    private final String u_spid_prd;
    private final String u_spid_usn;
    private final String u_spid_pwd;
    private String request_id = "";

    public spidClient(Activity mActivity, String mainURL, String u_spid_prd, String u_spid_usn, String u_spid_pwdB64) {
        this.mActivity = mActivity;
        this.mainURL = mainURL;
        this.u_spid_prd = u_spid_prd;
        this.u_spid_usn = u_spid_usn;
        this.u_spid_pwd = other.fromBase64(u_spid_pwdB64);
        MyJavaScriptInterface.prd = null;
        MyJavaScriptInterface.usn = null;
        MyJavaScriptInterface.pwd = null;
    }

    /** Called by the provider's login form (as MYOBJECT) when the user sends it. */
    public static class MyJavaScriptInterface {
        static String prd, usn, pwd;

        @JavascriptInterface
        public void setCredentials(String usn, String pwd) {
            MyJavaScriptInterface.usn = usn;
            MyJavaScriptInterface.pwd = pwd;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mainURL = url;
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("request_id");
        if (id != null) request_id = id;

        // Pagina del provider SPID: compilo le credenziali salvate e raccolgo quelle inviate
        String host = uri.getHost();
        if (host != null && !host.endsWith("mef.gov.it")) {
            MyJavaScriptInterface.prd = host;
            if (host.equals(u_spid_prd) && !u_spid_usn.equals("")) {
                view.evaluateJavascript("(function(){var p=document.querySelector('input[type=password]');if(!p||!p.form)return;"
                        + "var u=p.form.querySelector('input[type=text],input[type=email]');if(u)u.value=" + JSONObject.quote(u_spid_usn) + ";"
                        + "p.value=" + JSONObject.quote(u_spid_pwd) + ";})();", null);
            }
            view.evaluateJavascript("(function(){var p=document.querySelector('input[type=password]');if(!p||!p.form)return;"
                    + "p.form.addEventListener('submit',function(){var u=p.form.querySelector('input[type=text],input[type=email]');"
                    + "MYOBJECT.setCredentials(u?u.value:'',p.value);});})();", null);
        }

        Intent intent = new Intent("urlClient");
        intent.putExtra("lastUrl", mainURL);
        intent.putExtra("lastCookies", CookieManager.getInstance().getCookie(url));
        intent.putExtra("request_id", request_id);
        boolean sent = MyJavaScriptInterface.usn != null;
        intent.putExtra("u_prd", sent ? MyJavaScriptInterface.prd : u_spid_prd);
        intent.putExtra("u_usn", sent ? MyJavaScriptInterface.usn : u_spid_usn);
        intent.putExtra("u_pwd", sent ? MyJavaScriptInterface.pwd : u_spid_pwd);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            Intent intent = new Intent("urlClient");
            intent.putExtra("error_desc", String.valueOf(error.getDescription()));
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }
    }
}
