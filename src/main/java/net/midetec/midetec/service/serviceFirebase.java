/*
 * Receives push messages and token changes from Firebase Cloud Messaging and turns them into local
 * notifications or in-app broadcasts. onMessageReceived routes on the tipologia data value. Chat
 * messages go to updateChatMessages, which broadcasts to an open chat screen or falls back to
 * sendNotificaChat. Every other type posts a notification built by sendNotifica from the message's
 * title and body. Both notification builders share one high-importance channel and the static
 * counter count, which keeps notification ids and PendingIntent request codes apart.
 */
package net.midetec.midetec.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import net.midetec.midetec.R;
import net.midetec.midetec.activity.activityStart;
import net.midetec.midetec.application.applicationMidetec;

public class serviceFirebase extends FirebaseMessagingService {

    /**
     * Channel id shared by both notification builders. On Android O and later the system keeps the
     * importance and sound of the channel as first created, so changing them here doesn't alter an
     * existing channel.
     */
    private static final String channelId = "midetec_plus_channel";
    private static final String channelDescription = "Notifiche di MideTec+";

    private static final String channelName = "Notifiche applicazione";

    /**
     * Incremented once per message that carries a tipologia value, chat or not, and used as both
     * notification id and PendingIntent request code, so each notification gets its own slot
     * instead of replacing the last. Being static, it starts again at 0 whenever the process is
     * recreated, so ids can repeat across restarts.
     */
    private static int count;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        String typeNotify = remoteMessage.getData().get("tipologia");
        // Messages without tipologia are dropped without a notification and without touching
        // count.
        if(typeNotify==null) return;

        count++;
        // Every type except tipoChat takes the same path; the named cases and default behave
        // identically.
        switch (typeNotify) {
            case "tiponews":
                sendNotifica(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
                break;
            case "tipoChat":
                updateChatMessages(remoteMessage.getData());
                break;
            case "tipoPersonale":
                sendNotifica(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
                break;
            case "tipoComment":
                sendNotifica(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
                break;
            case "tipoFriend":
                sendNotifica(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
                break;
            default:
                sendNotifica(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
                break;
        }
    }

    /**
     * Returns false when a foreground-importance process lists this package (API 21 and later),
     * or, on older versions, when the top activity of the most recent task belongs to this
     * package. A null ActivityManager or no match leaves it true.
     */
    private boolean isAppIsInBackground() {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
            if (am != null) {
                runningProcesses = am.getRunningAppProcesses();
            }
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(getPackageName())) {
                                isInBackground = false;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = null;
            if (am != null) {
                taskInfo = am.getRunningTasks(1);
            }
            ComponentName componentInfo = null;
            if (taskInfo != null) {
                componentInfo = taskInfo.get(0).topActivity;
            }
            if (componentInfo != null && componentInfo.getPackageName().equals(getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    /**
     * The chat data is broadcast, inside the app only, when the app is in front and the current
     * activity is the chat screen. Every other case goes through sendNotificaChat.
     */
    private void updateChatMessages(Map<String,String> databody){
        if(isAppIsInBackground()){
            sendNotificaChat(databody);
        }else{
                Activity currentActivity = ((applicationMidetec)getApplicationContext()).getCurrentActivity();
                if(currentActivity!=null) {
                    // Compares the class part of the default Object.toString form, class name then
                    // '@' then a hash, with the chat activity's full class name. This works only
                    // while that activity keeps the default toString.
                    String[] tmpCurrentActivity = currentActivity.toString().split("@");
                    if (tmpCurrentActivity[0] != null) {
                        if (tmpCurrentActivity[0].equals("net.midetec.midetec.activity.activityChatMessages")) {
                            // Every data entry becomes a string extra on a local broadcast with
                            // action UpdateChatMessages, so only receivers in this process
                            // registered for that action get it.
                            Intent intent = new Intent("UpdateChatMessages");
                            for (Map.Entry<String, String> entry : databody.entrySet()) {
                                intent.putExtra(entry.getKey(), entry.getValue());
                            }
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        } else {
                            sendNotificaChat(databody);
                        }
                    } else {
                        sendNotificaChat(databody);
                    }
                }else {
                    sendNotificaChat(databody);
                }
            }
    }

    private void sendNotificaChat(Map<String,String> databody){
        SharedPreferences prefsLogin = getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences prefsFirebase = getSharedPreferences("Firebase", Context.MODE_PRIVATE);
        String userId = prefsLogin.getString("u_id", null);
        boolean notifyChat = prefsFirebase.getBoolean("chatnotify", true);
        // A chat notification is shown only when chat notifications are enabled (true when never
        // set), a user id is stored, and that id equals the message's m_receiver_id; otherwise
        // nothing is shown.
        if (notifyChat && userId!=null && userId.equals(databody.get("m_receiver_id"))) {
            String title = "Nuovo messaggio";
            String message = databody.get("m_sender_nick")+" ti ha inviato un messaggio in chat";
            sendReadOnlyNotifica(title, message);
        }
    }

    /**
     * A tap opens activityStart with every data entry as a string extra and
     * FLAG_ACTIVITY_CLEAR_TOP. If activityStart is already in the task, the activities above it
     * are closed and it receives the intent.
     */
    private void sendNotifica(String title, String messageBody, Map<String,String> databody) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        AudioAttributes audioAttributes = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }

        //Get an instance of NotificationManager//
        NotificationManager notificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = getSystemService(NotificationManager.class);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationChannel mChannel = null;
        // Channel setup runs for every notification; creating a channel with an existing id
        // doesn't add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(channelDescription);
            mChannel.setShowBadge(true);
            mChannel.setSound(soundUri,audioAttributes);
        }
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent resultIntent = new Intent(this, activityStart.class);
        for (Map.Entry<String, String> entry : databody.entrySet()) {
            resultIntent.putExtra(entry.getKey(), entry.getValue());
        }
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT allows one use and FLAG_IMMUTABLE keeps the extras fixed. Extras don't
        // count when PendingIntents are matched, so the distinct count request code keeps this one
        // from reusing an earlier notification's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                count,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(resultPendingIntent);

        //Notify//
        if (notificationManager != null) {
            notificationManager.notify(count,mBuilder.build());
        }

    }

    /**
     * Uses the same channel, sound and counter as sendNotifica, but the tap intent carries no
     * extras, so activityStart opens without message data.
     */
    private void sendReadOnlyNotifica(String title, String messageBody) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        AudioAttributes audioAttributes = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }

        //Get an instance of NotificationManager//
        NotificationManager notificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = getSystemService(NotificationManager.class);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationChannel mChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(channelDescription);
            mChannel.setShowBadge(true);
            mChannel.setSound(soundUri,audioAttributes);
        }
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent resultIntent = new Intent(this, activityStart.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                count,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(resultPendingIntent);

        //Notify//
        if (notificationManager != null) {
            notificationManager.notify(count,mBuilder.build());
        }

    }

    /**
     * Subscribes or unsubscribes asynchronously. Only when the task succeeds is the new state
     * stored in the Firebase preferences, with the topic name as key; on failure the stored value
     * is left as it was.
     */
    public static void firebaseTopicUpdate(Context mContext, String topicName, boolean topicValue){
        if(topicValue) {
            FirebaseMessaging.getInstance().subscribeToTopic(topicName).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences("Firebase", Context.MODE_PRIVATE).edit();
                    prefsEditor.putBoolean(topicName, topicValue);
                    prefsEditor.apply();
                }
            });
        }else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences("Firebase", Context.MODE_PRIVATE).edit();
                    prefsEditor.putBoolean(topicName, topicValue);
                    prefsEditor.apply();
                }
            });
        }
    }

    /**
     * Firebase calls this when it issues a new registration token; the token is passed to
     * serviceStore with the update flag set to true.
     */
    @Override
    public void onNewToken(String token) {
        serviceStore.storeToken(this, token,true);
    }

    /**
     * The thread only starts the token request; the completion listener runs on the main thread,
     * where the Snackbars are shown. An unsuccessful task or an empty token counts as an error.
     * notifyUser false suppresses every Snackbar, and updateToken goes to serviceStore unchanged.
     */
    public static void refreshToken(Context mContext, RelativeLayout mainCoordinator, boolean notifyUser, boolean updateToken){
        if(notifyUser) Snackbar.make(mainCoordinator, "Attendere...", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        Thread thread = new Thread(() -> {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    if(notifyUser) Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    return;
                }
                String token = task.getResult();
                if (!token.equals("")) {
                    serviceStore.storeToken(mContext, token,updateToken);
                    if(notifyUser) Snackbar.make(mainCoordinator, "Notifiche ripristinate!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }else{
                    if(notifyUser) Snackbar.make(mainCoordinator, "Si è verificato un errore, riprova.", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
            });
        });
        thread.start();
    }

}
