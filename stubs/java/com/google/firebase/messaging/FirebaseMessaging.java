// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): no message server is
// reached here; the token is made on this device once per process, and every call ends at once, successfully.
// The topics subscribed are kept, so the device's side (the launcher) can ask the messaging service for their pushes.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private final String mToken = UUID.randomUUID().toString();
    private final Set<String> mTopics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        return Task.forResult(mToken);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        mTopics.add(topic);
        return Task.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
        return Task.forResult(null);
    }

    /** The topics this device is subscribed to (not in the library: the device's side asks for them). */
    public synchronized Set<String> subscribedTopics() {
        return new LinkedHashSet<>(mTopics);
    }
}
