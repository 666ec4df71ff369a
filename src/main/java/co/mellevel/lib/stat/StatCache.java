package co.mellevel.lib.stat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * One stats event held back while no session is active; a row of the stat_cache table. The
 * parameters are kept as JSON in eventValue.
 */
public class StatCache {

    public long id;

    public String eventId;

    public String eventValue;

    public void setParams(Map<String, String> params) {
        eventValue = new Gson().toJson(params);
    }

    /**
     * Sends the event to Flurry and Firebase as StatAgent does while a session is active.
     */
    @SuppressLint("MissingPermission")
    public void process(Context context) {
        FirebaseApp.initializeApp(context.getApplicationContext());
        if (eventValue == null) {
            FlurryAgent.logEvent(eventId);
            FirebaseAnalytics.getInstance(context).logEvent(eventId, null);
            return;
        }

        Map<String, String> params = new Gson().fromJson(eventValue, new TypeToken<Map<String, String>>() {
        }.getType());
        FlurryAgent.logEvent(eventId, params);
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> item : params.entrySet()) {
            bundle.putString(item.getKey(), item.getValue());
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
    }
}
