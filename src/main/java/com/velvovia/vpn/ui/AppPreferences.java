/*
 * Reads and writes app flags and a connection counter as entries in one private SharedPreferences
 * file. Every setter writes with apply(), and every getter brings its own default for a missing
 * key: false for the dialog, guide and notice flags, 0 for the count, true for the consent answer,
 * and a caller-given value for auto-connect.
 */
package com.velvovia.vpn.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Accessors for flags and counters kept in the "master_sharepreference" file.
 */

public class AppPreferences {
    /**
     * apply() writes asynchronously, so a fast reader in another process may see the old value.
     */
    public static void setReauthorityDialogShown(Context context, boolean shown)
    {
        context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE)
                .edit().putBoolean("is_shown_reauthority_dialog", shown).apply();
    }

    public static boolean isReauthorityDialogShown(Context context)
    {
        // Returns false until setReauthorityDialogShown has written the key.
        return context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE)
                .getBoolean("is_shown_reauthority_dialog", false);
    }

    public static void setConnectWhenVpnStarts(Context context, boolean value)
    {
        context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE).
                edit().putBoolean("connect_when_vpn_starts", value).apply();
    }

    public static boolean isConnectWhenVpnStarts(Context context, boolean defaultValue)
    {
        // defaultValue is returned until setConnectWhenVpnStarts has stored a value.
        return context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE)
                .getBoolean("connect_when_vpn_starts", defaultValue);
    }

    public static int getConnectedCount(Context context)
    {
        return context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE)
                .getInt("connected_count", 0);
    }

    /**
     * Overwrites the count; incrementing is up to the caller, e.g. read 4 from getConnectedCount,
     * then store 5.
     */
    public static void setConnectedCount(Context context, int connectCount)
    {
        context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE)
                .edit().putInt("connected_count", connectCount).apply();    }

    public static boolean isVipGuideShown(Context context)   {

        SharedPreferences sharedPreferences = context
                .getSharedPreferences("master_sharepreference",
                        Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("key_vip_guide_show", false);
    }

    public static void setVipGuideShown(Context context, boolean shown)  {

        context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE).edit()
                .putBoolean("key_vip_guide_show", shown).apply();

    }

    /**
     * Becomes true once setAgreedToGdpr is called with either answer, so it shows the notice was
     * answered, not that consent was given.
     */
    public static boolean isAgreedToGdpr(Context context) {

        SharedPreferences sharedPreferences
                = context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("agree_to_gdpr", false);
    }

    /**
     * Stores true, the notice answered, whatever the answer; nothing here clears it. The answer
     * itself is kept apart, for isGdprConsentGiven.
     */
    public static void setAgreedToGdpr(Context context, boolean agree) {

        // Both keys go in one edit and are applied together.
        context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE)
                .edit().putBoolean("agree_to_gdpr", true).putBoolean("gdpr_consent", agree).apply();
    }

    public static boolean isGdprConsentGiven(Context context) {
        // Returns true when no answer is stored, so before setAgreedToGdpr it reports consent;
        // isAgreedToGdpr tells the two cases apart.
        return context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE).getBoolean("gdpr_consent", true);
    }
}
