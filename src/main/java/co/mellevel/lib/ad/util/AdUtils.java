package co.mellevel.lib.ad.util;

import android.content.Context;

import co.mellevel.lib.stat.StatAgent;

public class AdUtils {
    /**
     * Reports a tap on the rating button of the given app.
     */
    public static void reportRateClick(Context context, String pkg) {
        // The package goes as the "pkg" parameter, so clicks can be counted per app.
        StatAgent.recordEventWithParams(context, "sdk100_rate_click", "pkg", pkg);
    }
}
