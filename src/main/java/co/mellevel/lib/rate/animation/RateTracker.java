package co.mellevel.lib.rate.animation;

import android.content.Context;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.DeviceInfo;

import java.util.HashMap;

/**
 * Events, user facts and the store redirect of the rating dialog. Event names are the prefix
 * followed by the scene, e.g. "rate_show_main".
 */
public class RateTracker {
    private static final long NEW_USER_MILLIS = 24 * 3600 * 1000L;

    public static void logEvent(Context context, String prefix, String scene) {
        StatAgent.recordEvent(context, prefix + scene);
    }

    public static void logEventWithParams(Context context, String prefix, String scene, HashMap<String, String> params) {
        StatAgent.recordEventWithMap(context, prefix + scene, params);
    }

    public static String getCountry(Context context) {
        return DeviceInfo.getCountry(context);
    }

    /**
     * A user counts as new during the first day after install.
     */
    public static boolean isNewUser(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return System.currentTimeMillis() - installed < NEW_USER_MILLIS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when there is no drawable of that name.
     */
    public static int getDrawableId(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The store page of this app, which ACDataActivity opens.
     */
    public static String getRedirectTarget(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /**
     * Records that the user was sent to the store; RateHelper.isRated reads the time.
     */
    public static void afterRateRedirect(Context context, String target) {
        PrefHelper.putLong(context, "rate_redirect_millis", System.currentTimeMillis());
        StatAgent.recordEventWithParams(context, "rate_redirect", "target", target);
    }
}
