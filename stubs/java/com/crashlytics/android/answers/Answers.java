// Stand-in for the analytics event client (not served here): logs custom events only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        // Only logs the event name, unlike Answers, which sends the event.
        Log.d("Analytics", "event " + event.name);
    }
}
