// Stand-in for Firebase Analytics' FirebaseAnalytics, written for this project's callers. No
// analytics service is reached: logged events are written to the log and kept in memory, so a test
// can read them back with getLoggedEvents().
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<Pair<String, Bundle>>();

    public static final class Event {
        public static final String VIEW_ITEM = "view_item";
        public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";

        private Event() {
        }
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String CONTENT_TYPE = "content_type";
        public static final String ACHIEVEMENT_ID = "achievement_id";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored, so even null works here; the real getInstance needs a non-null
     * context.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + params);
        synchronized (loggedEvents) {
            loggedEvents.add(new Pair<String, Bundle>(name, params == null ? null : new Bundle(params)));
        }
    }

    /**
     * Stand-in only: the events logged so far, as (name, parameters) pairs in logging order.
     */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<Pair<String, Bundle>>(loggedEvents);
        }
    }
}
