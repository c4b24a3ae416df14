// Stand-in for Google's analytics hit builders: a screen view is an empty map of hit fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            // Always empty here, whereas the real builder's map already holds the hit type field.
            return new HashMap<String, String>();
        }
    }
}
