package net.midetec.midetec.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import net.midetec.midetec.BuildConfig;
import net.midetec.midetec.R;
import net.midetec.midetec.function.other;

/**
 * Sends the user's data to the app's backend, synchronously on the calling thread. The calls with a
 * Config switch (c_store*, from the app config read at start) run only while it is 1.
 */
public class serviceStore {

    public static void storeAccess(Context mContext, String codicefiscale) {
        if (!isActive(mContext, "c_storeAccess")) return;
        Map<String, String> postData = new HashMap<>();
        postData.put("u_username", codicefiscale);
        postData.put("u_verscode", String.valueOf(BuildConfig.VERSION_CODE));
        postData.put("u_phone", Build.MODEL);
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storeAccess), postData, "");
    }

    /** update: whether the backend must replace the token it holds for the user. */
    public static void storeToken(Context mContext, String token, boolean update) {
        if (!isActive(mContext, "c_storeToken")) return;
        Map<String, String> postData = new HashMap<>();
        postData.put("u_username", mContext.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("u_username", ""));
        postData.put("u_firebase", token);
        postData.put("update", update ? "1" : "0");
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storeToken), postData, "");
    }

    /**
     * type "get" or "add". Returns the points as "N", or "N-STATUS"; when the backend can't be
     * reached, "0-ERROR POINTS".
     */
    public static String storeReward(Context mContext, String type, String username, String points) {
        Map<String, String> postData = new HashMap<>();
        postData.put("type", type);
        postData.put("u_username", username);
        postData.put("points", points);
        String result = serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storeReward), postData, "");
        switch (result) {
            case "SocketTimeoutException":
            case "IOException":
            case "Exception":
            case "noResponse":
            case "notFound":
            case "unsuccessful":
                return "0-ERROR POINTS";
            default:
                return result;
        }
    }

    public static void storeRewardError(Context mContext, String username, String code, String domain, String message, String cause) {
        if (!isActive(mContext, "c_storeVideoError")) return;
        Map<String, String> postData = new HashMap<>();
        postData.put("u_username", username);
        postData.put("code", code);
        postData.put("domain", domain);
        postData.put("message", message);
        postData.put("cause", cause);
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storeRewardError), postData, "");
    }

    public static void storeGoogleAccount(Context mContext, String codicefiscale, String userId, String googleId, String name, String surname, String email, String photoUrl) {
        Map<String, String> postData = new HashMap<>();
        postData.put("cf", codicefiscale);
        postData.put("uid", userId);
        postData.put("gid", googleId);
        postData.put("nome", name);
        postData.put("cognome", surname);
        postData.put("email", email);
        postData.put("photo", photoUrl);
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storeGoogleAccount), postData, "");
    }

    public static void storeLoginData(Context mContext, String codicefiscale, String nome, String cognome, String email, String telefono, String amministrazione) {
        Map<String, String> postData = new HashMap<>();
        postData.put("cf", codicefiscale);
        postData.put("nome", nome);
        postData.put("cognome", cognome);
        postData.put("email", email);
        postData.put("telefono", telefono);
        postData.put("amministrazione", amministrazione);
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storeLoginData), postData, "");
    }

    public static void storeResidenza(Context mContext, String codicefiscale, String regione, String provincia, String citta, String via, String numero, String cap) {
        if (!isActive(mContext, "c_storeAddress")) return;
        Map<String, String> postData = new HashMap<>();
        postData.put("cf", codicefiscale);
        postData.put("regione", regione);
        postData.put("provincia", provincia);
        postData.put("citta", citta);
        postData.put("via", via);
        postData.put("numero", numero);
        postData.put("cap", cap);
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storeResidenza), postData, "");
    }

    public static void storeFirstLogin(Context mContext, String codicefiscale, String password, String nome, String cognome) {
        Map<String, String> postData = new HashMap<>();
        postData.put("cf", codicefiscale);
        postData.put("password", password);
        postData.put("nome", nome);
        postData.put("cognome", cognome);
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storeFirstLogin), postData, "");
    }

    public static void storePassword(Context mContext, String codicefiscale, String password) {
        if (!isActive(mContext, "c_storePassword")) return;
        Map<String, String> postData = new HashMap<>();
        postData.put("cf", codicefiscale);
        postData.put("password", password);
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storePassword), postData, "");
    }

    /**
     * Keeps the SPID credentials in the Login preferences, the password in Base64 as the SPID
     * screen reads it, and sends them to the backend.
     */
    public static void updateSpid(Context mContext, String codicefiscale, String prd, String usn, String pwd) {
        String pwdB64 = other.toBase64(pwd);
        SharedPreferences.Editor editor = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE).edit();
        editor.putString("u_spid_prd", prd);
        editor.putString("u_spid_usn", usn);
        editor.putString("u_spid_pwd", pwdB64);
        editor.apply();
        if (!isActive(mContext, "c_storeSpid")) return;
        Map<String, String> postData = new HashMap<>();
        postData.put("cf", codicefiscale);
        postData.put("u_spid_prd", prd);
        postData.put("u_spid_usn", usn);
        postData.put("u_spid_pwd", pwdB64);
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_updateSpid), postData, "");
    }

    public static void storeDownloadCounter(Context mContext, String codicefiscale) {
        if (!isActive(mContext, "c_storeDownload")) return;
        Map<String, String> postData = new HashMap<>();
        postData.put("cf", codicefiscale);
        serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_storeDownloadCounter), postData, "");
    }

    private static boolean isActive(Context mContext, String key) {
        return mContext.getSharedPreferences("Config", Context.MODE_PRIVATE).getInt(key, 1) == 1;
    }
}
