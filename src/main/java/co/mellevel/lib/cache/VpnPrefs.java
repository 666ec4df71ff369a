/*
 * Wraps one SharedPreferences file, vpn_share_preference, with a getter and setter per key for
 * timestamps, version codes, account data, reward state and UI flags. Every write goes through
 * apply, so the value is visible in memory at once and reaches disk asynchronously, and each
 * getter supplies its own default for a missing key.
 */
package co.mellevel.lib.cache;

import android.content.Context;
import android.text.TextUtils;

/**
 * 保存数据到SharedPreference
 */

public class VpnPrefs {

    /**
     * Time of the last server ping; loadUser sets it to 0 when a reward expires, and
     * clearPingAndServerList removes it.
     */
    public static void setPingServerTime(Context context, long lastTimeMillis) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putLong("key_ping_server_time", lastTimeMillis).apply();
    }

    /**
     * Returns 0 when never set or after removal.
     */
    public static long getPingServerTime(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getLong("key_ping_server_time", 0);
    }

    /**
     * Package-private, like the other account and password accessors, so only classes in this
     * package reach them; the string is stored as given.
     */
    static void setVpnAccount(Context context, String account) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putString("vpn_account", account).apply();
    }

    static String getVpnAccount(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getString("vpn_account", null);
    }

    static void setVpnPassword(Context context, String pwd) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putString("vpn_password", pwd).apply();
    }

    /**
     * Null until setVpnPassword has stored a value.
     */
    static String getVpnPassword(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getString("vpn_password", null);
    }

    /**
     * Valid-servers and cache-server version codes are kept under separate keys; each reads 0
     * until first set.
     */
    public static void setValidServersVersion(Context context, int version) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putInt("valid_servers_version_code", version).apply();
    }

    public static int getValidServersVersion(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getInt("valid_servers_version_code", 0);
    }

    public static void setCacheServerVersion(Context context, int version) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putInt("cache_server_version_code", version).apply();
    }

    public static int getCacheServerVersion(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getInt("cache_server_version_code", 0);
    }

    /**
     * Zeroed by loadUser on reward expiry and by resetUpdateUserInfoTime.
     */
    public static void setUpdateUserInfoTime(Context context, long lastTimeMillis) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putLong("update_user_info_time", lastTimeMillis).apply();
    }

    public static long getUpdateUserInfoTime(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getLong("update_user_info_time", 0);
    }

    public static void setNotificationStatus(Context context, boolean status) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putBoolean("notification_status_new", status).apply();
    }

    /**
     * The caller's default applies only while the flag has never been stored.
     */
    public static boolean getNotificationStatus(Context context, boolean defValue) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getBoolean("notification_status_new", defValue);
    }

    public static void setCustomServerTabName(Context context, String name) {
        // A null or empty name removes the key, so the getter then returns null rather than an
        // empty string.
        if (TextUtils.isEmpty(name)) {
            context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                    .edit().remove("custom_server_tab_name").apply();
        } else {
            context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                    .edit().putString("custom_server_tab_name", name).apply();
        }
    }

    public static String getCustomServerTabName(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getString("custom_server_tab_name", null);
    }

    public static void setServerListTime(Context context, long lastTimeMillis) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putLong("server_list_time", lastTimeMillis).apply();
    }

    /**
     * Returns 0 once clearPingAndServerList has removed the key.
     */
    public static long getServerListTime(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getLong("server_list_time", 0);
    }

    /**
     * Reward duration in milliseconds; together with the start timestamp below, loadUser treats
     * the reward as expired once now minus timestamp exceeds it, and only when both are above 0.
     */
    public static long getRewardedTime(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getLong("rewarded_time_millis", 0);
    }

    public static void setRewardedTime(Context context, long millis) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putLong("rewarded_time_millis", millis).apply();
    }

    public static long getRewardedTimestamp(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getLong("rewarded_timestamp", 0);
    }

    public static void setRewardedTimestamp(Context context, long timestamp) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit().putLong("rewarded_timestamp", timestamp).apply();
    }

    /**
     * All four reward keys go in one edit, so they are removed together: duration, start, pending
     * flag and verify timestamp.
     */
    public static void clearRewardState(Context context) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit()
                .remove("rewarded_time_millis")
                .remove("rewarded_timestamp")
                .remove("pending_reward")
                .remove("verify_reward_timestamp")
                .apply();
    }

    /**
     * False until setPendingReward(true); clearRewardState removes it.
     */
    public static boolean hasPendingReward(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getBoolean("pending_reward", false);
    }

    public static void setPendingReward(Context context, boolean pending) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("pending_reward", pending)
                .apply();
    }

    /**
     * loadUser sets this true when a reward ends; it stays true until setShowRewardExpired(false).
     */
    public static boolean shouldShowRewardExpired(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getBoolean("show_reward_expired", false);
    }

    public static void setShowRewardExpired(Context context, boolean value) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("show_reward_expired", value)
                .apply();
    }

    public static void setVerifyRewardTimestamp(Context context, long timestamp) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit()
                .putLong("verify_reward_timestamp", timestamp)
                .apply();
    }

    /**
     * Returns 0 when unset or after clearRewardState.
     */
    public static long getVerifyRewardTimestamp(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getLong("verify_reward_timestamp", 0);
    }

    /**
     * True until the home screen has shown its first-use guide once.
     */
    public static boolean shouldShowGuide(Context context) {
        return context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .getBoolean("show_guide", true);
    }

    public static void setGuideShown(Context context) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("show_guide", false)
                .apply();
    }

    /**
     * Removing both keys makes both getters return 0 again, as on a fresh install.
     */
    public static void clearPingAndServerList(Context context) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit()
                .remove("key_ping_server_time")
                .remove("server_list_time")
                .apply();
    }

    /**
     * Unlike clearPingAndServerList this stores 0 instead of removing the key; the getter returns
     * 0 either way.
     */
    public static void resetUpdateUserInfoTime(Context context) {
        context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE)
                .edit()
                .putLong("update_user_info_time", 0)
                .apply();
    }
}
