// Stand-in for the Apptentive feedback SDK: only the calls the app makes. Engaged events are kept
// in memory; nothing is sent anywhere and no feedback UI is shown.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Apptentive {
    private static final List<String> engagedEvents = new ArrayList<>();

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    /**
     * Records the event name.
     */
    public static synchronized void engage(Context context, String event) {
        engagedEvents.add(event);
    }

    /**
     * The names of the events engaged so far, oldest first.
     */
    public static synchronized List<String> getEngagedEvents() {
        return new ArrayList<>(engagedEvents);
    }
}
