// Stand-in for Firebase Analytics, which no registry serves: events only go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }

    /**
     * Dropped here, unlike the SDK.
     */
    public void setUserProperty(String name, String value) {
    }

    public void setUserId(String id) {
    }
}
