// Stand-in for Google's analytics tracker: it keeps what the app sets and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String appName;
    private String appVersion;
    private String screenName;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
