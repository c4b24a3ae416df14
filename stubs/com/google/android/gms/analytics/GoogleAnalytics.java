// Stand-in for Google's analytics service (com.google.android.gms.analytics), which is not
// rebuilt here: it only hands out trackers so that the app's screen tracking runs.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracking id is ignored here, whereas the real newTracker binds the tracker to that id.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
