// Stand-in for the Heyzap ads SDK, which no registry serves: every fetch fails.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the SDK, each fetch only reports failure, with a null tag.
 */
public class InterstitialAd {
    private static volatile HeyzapAds.OnStatusListener statusListener;

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        statusListener = listener;
    }

    public static void fetch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HeyzapAds.OnStatusListener listener = statusListener;
                if (listener != null) {
                    listener.onFailedToFetch(null);
                }
            }
        });
    }

    public static void display(Activity activity) {
    }

    public static boolean isAvailable() {
        return false;
    }
}
