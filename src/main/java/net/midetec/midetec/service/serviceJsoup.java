package net.midetec.midetec.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.apache.commons.io.FileUtils;
import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.function.other;

/**
 * Synchronous HTTP calls. The "Plus" methods talk to the app's backend; the others to the salary
 * portal, whose session cookies are kept in the "mycookies" preferences as "a=1,b=2" text
 * (cookies_last, plus the cookies_other saved by the SPID login). No method throws: each returns
 * the response body (or a path, URL or cookie text) or a status word the callers switch on.
 */
public class serviceJsoup {

    private static final int TIMEOUT = 30000;

    /* BACKEND ************************************************************************************ */

    public static String getContentPlus(Context mContext, String url) {
        try {
            Connection.Response response = Jsoup.connect(url)
                    .timeout(TIMEOUT)
                    .ignoreContentType(true)
                    .execute();
            return notEmpty(response.readBody());
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * filePath "" sends a url-encoded form; otherwise a multipart form with the file in part "file".
     */
    public static String postContentPlus(Context mContext, String url, Map<String, String> form, String filePath) {
        try {
            Connection connection = Jsoup.connect(url)
                    .timeout(TIMEOUT)
                    .ignoreContentType(true)
                    .method(Connection.Method.POST);
            data(connection, form);
            if (!filePath.equals("")) {
                File file = new File(filePath);
                if (!file.isFile()) return "unsuccessful";
                connection.data("file", file.getName(), new ByteArrayInputStream(FileUtils.readFileToByteArray(file)));
            }
            return notEmpty(connection.execute().readBody());
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Saves into Pictures ("immagine") or Download, in the codicefiscale subfolder when there is one,
     * and returns the absolute path.
     */
    public static String getFilePlus(Context mContext, String url, String fileName, String kind, String codicefiscale) {
        try {
            Connection.Response response = Jsoup.connect(url)
                    .timeout(TIMEOUT)
                    .ignoreContentType(true)
                    .maxBodySize(0)
                    .execute();
            byte[] bytes = response.readFully().bodyAsBytes();
            if (bytes.length == 0) return "noResponse";
            String folder = kind.equals("immagine") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;
            if (!codicefiscale.equals("")) folder = folder + File.separator + codicefiscale;
            File file = new File(mContext.getExternalFilesDir(folder), fileName);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(bytes);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return error(e);
        }
    }

    /* PORTALE: ACCESSO ***************************************************************************** */

    /**
     * Follows the redirects from startUrl with no cookies, so a new portal session starts, and
     * returns the URL reached (the login page). The cookies set on the way replace the stored ones.
     */
    public static String getFinalURL(Context mContext, String startUrl, String mode) {
        try {
            Connection.Response response = portal(mContext, startUrl, new LinkedHashMap<>()).execute();
            mContext.getSharedPreferences("mycookies", Context.MODE_PRIVATE).edit()
                    .clear()
                    .putString("cookies_last", toText(response.cookies()))
                    .apply();
            return response.url().toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Posts the login form with the session cookies. refererB64 is the Base64 of the page the form
     * belongs to. With followRedirects false the reply to the post itself is returned.
     */
    public static String loginSubmit(Context mContext, String url, String refererB64, Map<String, String> form, boolean followRedirects) {
        try {
            Connection connection = portal(mContext, url, getCookies(mContext))
                    .referrer(other.fromBase64(refererB64))
                    .followRedirects(followRedirects)
                    .method(Connection.Method.POST);
            data(connection, form);
            Connection.Response response = connection.execute();
            saveCookies(mContext, response.cookies());
            return notEmpty(response.readBody());
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Saves the captcha image of the session in the cache and returns its path. */
    public static String getCaptcha(Context mContext, String url, String refererB64) {
        try {
            Connection.Response response = portal(mContext, url, getCookies(mContext))
                    .referrer(other.fromBase64(refererB64))
                    .maxBodySize(0)
                    .execute();
            saveCookies(mContext, response.cookies());
            byte[] bytes = response.readFully().bodyAsBytes();
            if (bytes.length == 0) return "noResponse";
            File file = new File(mContext.getCacheDir(), "captcha.jpg");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(bytes);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Opens a personal page of the portal with the cookies of the SPID login and returns, as
     * "a=1,b=2", the cookies the portal sets there ("" when none).
     */
    public static String otherCookies(Context mContext, String cookies) {
        try {
            Connection.Response response = portal(mContext, mContext.getString(R.string.midetec_mypa_datipersonali), toMap(cookies))
                    .referrer(mContext.getString(R.string.midetec_spa))
                    .execute();
            if (isLogin(response)) return "slogged";
            return toText(response.cookies());
        } catch (Exception e) {
            return error(e);
        }
    }

    /* PORTALE: DATI ******************************************************************************** */

    /**
     * GET with the session cookies. The body is returned as it is, "" included; "slogged" when the
     * portal sends the request to its login page.
     */
    public static String getContent(Context mContext, String url, String referer) {
        try {
            Connection.Response response = portal(mContext, url, getCookies(mContext))
                    .referrer(referer)
                    .execute();
            if (isLogin(response)) return "slogged";
            saveCookies(mContext, response.cookies());
            return response.readBody();
        } catch (Exception e) {
            return error(e);
        }
    }

    /** The user check after the password login: the same request as getContent. */
    public static String getCF(Context mContext, String url, String referer) {
        return getContent(mContext, url, referer);
    }

    /** Posts the JSON payload of a list service of the portal. */
    public static String getLista(Context mContext, String url, String payload) {
        try {
            Connection.Response response = portal(mContext, url, getCookies(mContext))
                    .referrer(mContext.getString(R.string.midetec_spa))
                    .header("Content-Type", "application/json")
                    .requestBody(payload)
                    .method(Connection.Method.POST)
                    .execute();
            if (isLogin(response)) return "slogged";
            saveCookies(mContext, response.cookies());
            return notEmpty(response.readBody());
        } catch (HttpStatusException e) {
            return e.getStatusCode() == 404 ? "notFound" : "HttpStatusException";
        } catch (NullPointerException e) {
            return "NullPointerException";
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Saves a portal document in Download/codicefiscale and returns its absolute path. */
    public static String getFile(Context mContext, String codicefiscale, String url, String fileName) {
        byte[] bytes;
        try {
            Connection.Response response = portal(mContext, url, getCookies(mContext))
                    .referrer(mContext.getString(R.string.midetec_spa))
                    .maxBodySize(0)
                    .execute();
            if (isLogin(response)) return "slogged";
            saveCookies(mContext, response.cookies());
            bytes = response.readFully().bodyAsBytes();
        } catch (HttpStatusException e) {
            return e.getStatusCode() == 404 ? "notFound" : "HttpStatusException";
        } catch (NullPointerException e) {
            return "NullPointerException";
        } catch (Exception e) {
            return error(e);
        }
        if (bytes.length == 0) return "noResponse";
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + codicefiscale), fileName);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        } catch (IOException e) {
            return "noFile";
        }
        return file.getAbsolutePath();
    }

    /* PORTALE: MODULI ****************************************************************************** */

    /** Posts the password change with the given session cookies. */
    public static String changeSubmit(Context mContext, String url, String cookies, Map<String, String> form) {
        if (cookies == null || cookies.equals("")) return "notCookies";
        try {
            Connection connection = portal(mContext, url, toMap(cookies))
                    .method(Connection.Method.POST);
            data(connection, form);
            Connection.Response response = connection.execute();
            saveCookies(mContext, response.cookies());
            return notEmpty(response.readBody());
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Posts a step of the password recovery to its page, with the cookies of that page. "noDati"
     * when the portal answers that the user's data are incomplete for the self-service reset.
     */
    public static String recoverSubmit(Context mContext, String cookies, Map<String, String> form) {
        if (cookies == null || cookies.equals("")) return "notCookies";
        try {
            Connection connection = portal(mContext, mContext.getString(R.string.mef_pswrecover), toMap(cookies))
                    .referrer(mContext.getString(R.string.mef_pswrecover))
                    .method(Connection.Method.POST);
            data(connection, form);
            String body = notEmpty(connection.execute().readBody());
            if (body.toLowerCase().contains("dati incompleti")) return "noDati";
            return body;
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Posts the assistance request as a multipart form, with the attachment in part "file". */
    public static String helpSubmit(Context mContext, String url, String referer, String cookies, Map<String, String> form, String filePath) {
        if (cookies == null || cookies.equals("")) return "notCookies";
        try {
            Connection connection = portal(mContext, url, toMap(cookies))
                    .referrer(referer)
                    .header("Content-Type", "multipart/form-data")
                    .method(Connection.Method.POST);
            data(connection, form);
            if (!filePath.equals("")) {
                File file = new File(filePath);
                connection.data("file", file.getName(), new ByteArrayInputStream(FileUtils.readFileToByteArray(file)));
            }
            return notEmpty(connection.execute().readBody());
        } catch (Exception e) {
            return error(e);
        }
    }

    /* UTILITY ************************************************************************************** */

    private static Connection portal(Context mContext, String url, Map<String, String> cookies) {
        return Jsoup.connect(url)
                .timeout(TIMEOUT)
                .ignoreContentType(true)
                .userAgent(mContext.getString(R.string.user_agent_midetec))
                .header("Accept-Language", mContext.getString(R.string.accept_language))
                .cookies(cookies);
    }

    // The portal answers an expired session by redirecting to its login page, whose URL carries bmctx.
    private static boolean isLogin(Connection.Response response) {
        return response.url().toString().contains("bmctx=");
    }

    private static void data(Connection connection, Map<String, String> form) {
        for (Map.Entry<String, String> field : form.entrySet()) {
            connection.data(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
    }

    private static String notEmpty(String body) {
        return body.equals("") ? "noResponse" : body;
    }

    private static String error(Exception e) {
        if (e instanceof HttpStatusException && ((HttpStatusException) e).getStatusCode() == 404) return "notFound";
        if (e instanceof SocketTimeoutException) return "SocketTimeoutException";
        if (e instanceof IOException) return "IOException";
        return "Exception";
    }

    // cookies_last wins over cookies_other, since new cookies are merged into cookies_last.
    private static Map<String, String> getCookies(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences("mycookies", Context.MODE_PRIVATE);
        Map<String, String> cookies = toMap(sp.getString("cookies_other", ""));
        cookies.putAll(toMap(sp.getString("cookies_last", "")));
        return cookies;
    }

    private static void saveCookies(Context mContext, Map<String, String> newCookies) {
        if (newCookies.isEmpty()) return;
        SharedPreferences sp = mContext.getSharedPreferences("mycookies", Context.MODE_PRIVATE);
        Map<String, String> cookies = toMap(sp.getString("cookies_last", ""));
        cookies.putAll(newCookies);
        sp.edit().putString("cookies_last", toText(cookies)).apply();
    }

    // "a=1,b=2" to a map; a value may itself hold "=".
    private static Map<String, String> toMap(String text) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String cookie : text.split(",")) {
            int equal = cookie.indexOf("=");
            if (equal > 0) cookies.put(cookie.substring(0, equal).trim(), cookie.substring(equal + 1));
        }
        return cookies;
    }

    private static String toText(Map<String, String> cookies) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (text.length() > 0) text.append(",");
            text.append(cookie.getKey()).append("=").append(cookie.getValue());
        }
        return text.toString();
    }
}
