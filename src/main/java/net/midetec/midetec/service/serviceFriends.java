/*
 * Sends a friend-related request to the backend and reduces the reply to one boolean for the
 * caller. friendRequest posts its arguments through serviceJsoup, then reads the first dataResult
 * of the JSON reply.
 */
package net.midetec.midetec.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.data.dataResult;

public class serviceFriends {

    /**
     * Receives the outcome of friendRequest, on the same thread that called it.
     */
    public interface ApiCallback {
        void onResponse(boolean result);
    }

    /**
     * Posts synchronously on the calling thread. The callback gets request_result from the first
     * entry, and false for an error marker, an unreadable reply or a null or empty list. It is
     * called exactly once.
     */
    public static void friendRequest(Context mContext, final String type, final String fromID, final String toID, final String nickName , final ApiCallback callback){
        // The four arguments are sent under the keys type, from, to and nn.
        Map<String, String> postData = new HashMap<>();
        postData.put("type", type);
        postData.put("from", fromID);
        postData.put("to", toID);
        postData.put("nn", nickName);
        String requestResponse;
        requestResponse = serviceJsoup.postContentPlus(mContext, mContext.getString(R.string.app_friendRequest), postData, "");
        switch (requestResponse){
            case "notFound":
            case "noResponse":
            case "Exception":
            case "IOException":
            case "SocketTimeoutException":
                callback.onResponse(false);
                break;
            default:
                Type listType = new TypeToken<List<dataResult>>(){}.getType();
                List<dataResult> results;
                // Malformed JSON is caught and treated like a null list, so it ends in the false
                // callback instead of throwing.
                try {
                    results = new Gson().fromJson(requestResponse, listType);
                } catch (JsonSyntaxException e) {
                    results = null;
                }
                if(results !=null){
                    if(results.size() > 0){
                        callback.onResponse(results.get(0).request_result);
                    }else{
                        callback.onResponse(false);
                    }
                }else{
                    callback.onResponse(false);
                }
                break;
        }
    }
}
