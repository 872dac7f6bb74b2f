// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, written for this project's callers. No
// push service is reached: subscribed topics are kept in memory, readable with
// getSubscribedTopics().
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

import trikita.log.Log;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<String>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * This returns void; the real method returns a Task<Void>.
     */
    public synchronized void subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribeToTopic " + topic);
        topics.add(topic);
    }

    /**
     * Stand-in only: the topics subscribed to so far.
     */
    public synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<String>(topics);
    }
}
