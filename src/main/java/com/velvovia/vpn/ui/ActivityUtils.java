/*
 * Stateless static helpers shared across screens. They build intents for settings, sharing, a
 * social page and feedback mail, launch or promote other apps, and format byte sizes. They also
 * look up flag drawables by name, match the device country against fixed lists and record
 * analytics events. The country checks read DeviceInfo on each call, and event recording does
 * nothing for VIP users. Feedback goes out by email when some app handles a mailto intent, and
 * falls back to the in-app feedback screen otherwise.
 */
package com.velvovia.vpn.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import co.mellevel.lib.ad.util.AdStatReporter;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.fb.util.FeedbackHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.DeviceInfo;

import com.crashlytics.android.Crashlytics;

import free.vpn.proxy.master.vpn.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ActivityUtils {
    public static Intent wifiSettingsIntent() {
        return new Intent(Settings.ACTION_WIFI_SETTINGS);
    }

    public static Intent wirelessSettingsIntent() {
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    }

    /**
     * The density-scaled float is truncated by the cast. Example: 3 dp at density 1.5 gives 4.5,
     * returned as 4.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * For a package with no launch intent, the lookup returns null; the exception that follows is
     * caught and printed, so nothing opens.
     */
    private static void launchApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An installed app is launched directly. Otherwise, with a landing page the URL opens in a
     * view intent, and failures go to Crashlytics. Without one, an empty URL opens the package's
     * market page and a non-empty URL is passed to openUrl.
     */
    public static void openPromo(Context context, String pkg, String appUrl, boolean hasLandingPage) {
        if (AdStatReporter.isAppInstalled(context, pkg)) {
            launchApp(context, pkg);
        } else {
            if (hasLandingPage) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            } else {
                if (TextUtils.isEmpty(appUrl)) {
                    AdStatReporter.openMarket(context, pkg);
                } else {
                    AdStatReporter.openUrl(context, appUrl);
                }
            }
        }

    }

    /**
     * Uses 1024-based units. From 10 units up it shows a whole number by integer division; from
     * just over 1 unit up to 10 it shows two decimals. Example: 21474836480 gives 20GB, 5368709120
     * gives 5.0GB. Exactly 1048576 is not above the 1 MB boundary and falls to 1024KB.
     */
    private static String formatSize(long size) {
        if (size >= 10995116277760L) {
            return size / 1099511627776L + "TB";
        } else if (size > 1099511627776L) {
            return roundTwo(size / 1099511627776.0F) + "TB";
        } else if (size >= 10737418240L) {
            return size / 1073741824 + "GB";
        } else if (size > 1073741824) {
            return roundTwo(size / 1073741824.0F) + "GB";
        } else if (size >= 10485760) {
            return size / 1048576 + "MB";
        } else if (size > 1048576) {
            return roundTwo(size / 1048576.0F) + "MB";
        } else if (size >= 10240) {
            return size / 1024 + "KB";
        } else {
            return roundTwo(size / 1024.0F) + "KB";
        }
    }

    /**
     * The unit is appended after the size unit. Example: formatSize(2048, "/s") gives "2.0KB/s".
     */
    public static String formatSize(long size, String unit) {
        return formatSize(size) + unit;
    }

    /**
     * Rounds to two decimals by scaling by 100. Example: 1.2345 becomes 123.45, rounds to 123 and
     * returns 1.23.
     */
    private static float roundTwo(float value) {
        return Math.round(value * 100) / 100f;
    }

    /**
     * The subject is the share text alone; the body adds a CRLF and this app's store URL.
     */
    public static Intent shareIntent(Context context) {

        String shareContent = context.getString(R.string.settings_share_content);
        String shareBody = shareContent + "\r\n" + playStoreUrl(context);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, shareContent);
        share.putExtra(Intent.EXTRA_TEXT, shareBody);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return share;
    }

    public static String playStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * When the package checked below is installed, the page id goes into its app deep-link scheme;
     * otherwise it goes into the mobile web URL. The intent is returned unstarted and without the
     * new-task flag.
     */
    public static Intent facebookIntent(Context context, String facebookID) {

        Intent intent = null;
        if (AdStatReporter.isAppInstalled(context, "com.facebook.katana")) {
            String uri = "fb://page/" + facebookID;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        } else {
            String uri = "https://m.facebook.com/" + facebookID;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        return intent;
    }


    /**
     * Builds the drawable name from the lowercased code, so "US" looks up flag_us. An empty code
     * or "??" returns 0, the same value getIdentifier gives when no such drawable exists.
     */
    public static int flagResId(Context context, String countryCode) {
        if (TextUtils.isEmpty(countryCode) || TextUtils.equals(countryCode, "??"))
            return 0;

        try {
            return context.getResources().getIdentifier("flag_" + countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Server names containing either fixed keyword collapse to that keyword. Other names are
     * trimmed and spaces become underscores, so "New York 2" looks up flag_new_york_2. If no such
     * drawable exists or the lookup throws, the country flag is used instead.
     */
    public static int flagResIdFor(Context context, String countryCode, String vipServerName) {
        if (TextUtils.isEmpty(vipServerName))
            return flagResId(context, countryCode);

        try {
            String name = vipServerName.toLowerCase(Locale.US);
            if (name.contains("netflix")) {
                name = "netflix";
            } else if (name.contains("bbc")) {
                name = "bbc";
            } else {
                name = name.trim().replace(' ', '_');
            }

            int resId = context.getResources().getIdentifier("flag_" + name, "drawable", context.getPackageName());
            if (resId != 0) {
                return resId;
            }

        } catch (Exception ex) {

        }

        return flagResId(context, countryCode);
    }

    /**
     * Returns the process name for the pid among running app processes, or null when the service,
     * the list or a match is missing.
     */
    public static String processName(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return null;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null)
            return null;
        for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcesses) {
            if (procInfo.pid == pid)
                return procInfo.processName;
        }
        return null;
    }

    /**
     * Exact match of DeviceInfo.getCountry against three fixed codes; a null or empty country
     * matches none.
     */
    public static boolean isRestrictedCountry(Context context) {
        String[] restrictCountry = {"YE", "CN", "IR"};

        String currentCountry = DeviceInfo.getCountry(context);

        for (String country : restrictCountry) {
            if (TextUtils.equals(currentCountry, country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same list and matching rule as isRestrictedCountry.
     */
    public static boolean isSanctionedCountry(Context context) {
        String[] sanctionedCountry = {"YE", "CN", "IR"};
        String currentCountry = DeviceInfo.getCountry(context);

        for (String country : sanctionedCountry) {
            if (TextUtils.equals(currentCountry, country)) {
                return true;
            }
        }
        return false;
    }

    public static void logEvent(Context context, String key) {
        recordEvent(context, key, null);
    }

    /**
     * VIP users record nothing. A map passed in is modified in place: country and network are
     * added to it, overwriting any entries with those keys.
     */
    public static void recordEvent(Context context, String key, Map<String, String> value) {
        if (UserSession.isVip()) return;

        if (value == null) {
            value = new HashMap<>(2);
        }

        value.put("country", DeviceInfo.getCountry(context));
        value.put("network", VpnUtils.getNetworkName(context));
        StatAgent.recordEventWithMap(context, key, value);
    }

    /**
     * True if at least one activity handles the intent with the default category.
     */
    private static boolean canResolve(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return infos.size() > 0;
    }

    /**
     * The address comes from feedback config, and VIP users get their own address instead. If a
     * mail app resolves the mailto intent, the body holds device info, user id 0 is used when
     * there is no session, and a chooser opens. Otherwise the in-app feedback activity opens, with
     * the user id, token and email-required flag only when a user exists.
     */
    public static void sendFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String mailto = FeedbackHelper.getConfig(context, "ac_fb_email");
        if (UserSession.isVip()) {
            mailto = context.getString(R.string.ac_vip_fb_email);
        }
        intent.setData(Uri.parse("mailto:" + mailto));
        if (canResolve(context, intent)) {
            String content;
            if (UserSession.currentUser != null) {
                content = context.getString(R.string.ac_fb_format_email_content, buildFeedbackInfo(context, UserSession.currentUser.userId));
            } else {
                content = context.getString(R.string.ac_fb_format_email_content, buildFeedbackInfo(context, 0));
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.setData(Uri.parse("mailto:" + mailto));
            context.startActivity(Intent.createChooser(intent, "Feedback by"));
        } else {
            Intent fbIntent = new Intent(context, ACFeedbackActivity.class);
            if (UserSession.currentUser != null) {
                fbIntent.putExtra("user_id", UserSession.currentUser.userId);
                fbIntent.putExtra("token", UserSession.currentUser.userToken);
                fbIntent.putExtra("email_required", UserSession.isVip());
            }
            context.startActivity(fbIntent);
        }
    }

    /**
     * 搜集用户的反馈数据
     */
    private static String buildFeedbackInfo(Context context, int userId) {
        // Produces one "key: value" line per field under a dashed header, with no newline after
        // the last line. Missing device-info keys print as empty, and user_id appears only when
        // nonzero.
        StringBuilder builder = new StringBuilder();
        builder.append("--------------------------\n");
        JSONObject infoObj = FeedbackHelper.getDeviceInfo(context);
        builder.append("country").append(": ").append(infoObj.optString("country")).append("\n");
        String appName = context.getResources().getString(R.string.app_name);
        builder.append("app_name").append(": ").append(appName).append("\n");
        builder.append("app_version").append(": ").append(infoObj.optString("app_version")).append("\n");
        if (userId != 0) {
            builder.append("user_id").append(": ").append(userId).append("\n");
        }
        builder.append("operator_name").append(": ").append(infoObj.optString("operator_name")).append("\n");
        builder.append("network_type").append(": ").append(infoObj.optString("network_type")).append("\n");
        builder.append("sys_version").append(": ").append(infoObj.optString("sys_version")).append("\n");
        builder.append("dev_model").append(": ").append(infoObj.optString("dev_model")).append("\n");
        builder.append("sys_language").append(": ").append(infoObj.optString("sys_language"));
        return builder.toString();
    }

    /**
     * Unlike the other checks, this uses DeviceInfo.getDeviceCountry, and it tests membership as a
     * substring of the comma-joined list, which includes "??".
     */
    public static boolean isEuCountry(Context context) {
        String countries = "AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE,GB,??";
        String deviceCountry = DeviceInfo.getDeviceCountry(context);
        return countries.contains(deviceCountry);
    }

    /**
     * True until the first VPN connection succeeds, as for a first launch. It picks the ad config
     * default at init and the config the splash loads, so both must see the same answer.
     */
    public static boolean shouldUseTurboConfig1(Context context) {
        return AppPreferences.getConnectedCount(context) == 0;
    }


}
