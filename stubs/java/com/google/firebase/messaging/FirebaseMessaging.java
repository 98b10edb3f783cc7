// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging): keeps this device's topic
// subscriptions (what the push server would hold). Names outside FCM's topic pattern are refused, as the
// real client fails its task for them.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        if (topic != null && TOPIC_NAME.matcher(topic).matches()) topics.add(topic);
        else Log.w("FirebaseMessaging", "Invalid topic name: " + topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** Host: the topics this device is subscribed to now. */
    public synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(topics);
    }
}
