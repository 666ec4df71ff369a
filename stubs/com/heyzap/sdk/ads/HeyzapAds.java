// Stand-in for the Heyzap ads SDK, which no registry serves: every fetch fails.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * start only records that it ran; unlike the SDK, nothing is set up.
 */
public class HeyzapAds {
    private static volatile boolean started;

    public static void start(String publisherId, Activity activity) {
        started = true;
    }

    public static boolean hasStarted() {
        return started;
    }

    public static void setGdprConsentData(Map<String, String> consentData, Context context) {
    }

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }
}
