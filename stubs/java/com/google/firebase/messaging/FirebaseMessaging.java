// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): no message server is
// reached here; the token is made on this device once per process, and every call ends at once, successfully.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private final String mToken = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        return Task.forResult(mToken);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Task.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return Task.forResult(null);
    }
}
