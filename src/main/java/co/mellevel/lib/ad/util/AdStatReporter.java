package co.mellevel.lib.ad.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.RemoteConfigManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ad statistics and the small helpers the ad providers share. Events are named prefix +
 * placement, e.g. "sdk100_load_splash", with the provider name as a parameter.
 */
public class AdStatReporter {
    /**
     * Kept apart from "ad.prefs", which HomeAppAd clears every 24 hours.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ad_sdk.prefs", Context.MODE_PRIVATE);
    }

    public static void report(Context context, String prefix, String placement, String provider) {
        // The cast picks the Map overload; a bare null would be ambiguous between the Map and
        // String versions.
        report(context, prefix, placement, provider, (Map<String, String>) null);
    }

    public static void report(Context context, String prefix, String placement, String provider, int errorCode) {
        Map<String, String> params = new HashMap<>();
        params.put("error_code", String.valueOf(errorCode));
        report(context, prefix, placement, provider, params);
    }

    public static void report(Context context, String prefix, String placement, String provider, String status) {
        Map<String, String> params = new HashMap<>();
        params.put("status", status);
        report(context, prefix, placement, provider, params);
    }

    public static void report(Context context, String prefix, String placement, String provider, Map<String, String> params) {
        Map<String, String> eventParams = new HashMap<>();
        if (params != null) {
            // A copy, so the caller's map is never changed.
            eventParams.putAll(params);
        }
        // Put after the caller's params, so a "provider" key in params is overwritten.
        eventParams.put("provider", provider);
        StatAgent.recordEventWithMap(context, prefix + placement, eventParams);
    }

    /**
     * Audience Network fills only where the Facebook app is installed.
     */
    public static boolean isFacebookEnabled(Context context) {
        return isAppInstalled(context, "com.facebook.katana");
    }

    /**
     * A Facebook id configured for this placement in the remote "native_fb_placement_ids"
     * ({"<placement>":{"id":..,"fresh_id":..}}), or an empty string.
     */
    public static String getPlacementOverride(String placement, boolean freshUser) {
        JSONObject ids = RemoteConfigManager.getRemoteJsonObject("native_fb_placement_ids");
        JSONObject item = ids == null ? null : ids.optJSONObject(placement);
        if (item == null) {
            return "";
        }
        // A fresh user gets fresh_id when it is set, else id; others always get id. Missing keys
        // give "".
        String id = freshUser ? item.optString("fresh_id") : "";
        return id.isEmpty() ? item.optString("id") : id;
    }

    /**
     * A remote config value, or an empty string when none is set.
     */
    public static String getString(Context context, String key) {
        return RemoteConfigManager.getRemoteString(key);
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            // Flags 0: only existence matters, and an absent package throws NameNotFoundException.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openMarket(Context context, String pkg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            // NEW_TASK lets a non-Activity context start the store.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
        }
    }

    /**
     * The user came back to the app within 3 seconds of an ad click.
     */
    public static void reportReturn(Context context) {
        // The event name has no placement suffix, unlike the report() events.
        StatAgent.recordEvent(context, "sdk100_ad_click_return");
    }
}
