/*
 * Tracks three boolean flags per purchase token in a private SharedPreferences file, each stored
 * under the key state_token: verified, verifying and done. Callers mark a token when a verify
 * starts, clear the in-flight flag when it ends, and mark it done once it is finished or invalid.
 * The is… queries read the same keys and return false for any key never written.
 */
package com.velvovia.vpn.billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per purchase token verify state, kept in prefs: "verified" once a verify has started,
 * "verifying" while one is in flight, "done" once the order is finished or found invalid.
 */
public class BillingChecker {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("billing_checker.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Turning a flag off removes the key rather than writing false, so the file holds only flags
     * that are set; apply writes in the background.
     */
    private static void set(Context context, String state, String token, boolean on) {
        if (on) {
            prefs(context).edit().putBoolean(state + "_" + token, true).apply();
        } else {
            prefs(context).edit().remove(state + "_" + token).apply();
        }
    }

    private static boolean is(Context context, String state, String token) {
        return prefs(context).getBoolean(state + "_" + token, false);
    }

    /**
     * Sets both flags, so a token counts as verified from the moment its first verify starts, even
     * while that verify is still in flight.
     */
    public static void markVerifyStart(Context context, String token) {
        set(context, "verified", token, true);
        set(context, "verifying", token, true);
    }

    public static void markVerifying(Context context, String token) {
        set(context, "verifying", token, true);
    }

    public static void clearVerifying(Context context, String token) {
        set(context, "verifying", token, false);
    }

    /**
     * Clears the same verifying flag as clearVerifying and leaves the verified and done flags as
     * they are.
     */
    public static void removePending(Context context, String token) {
        set(context, "verifying", token, false);
    }

    public static void removeVerified(Context context, String token) {
        set(context, "verified", token, false);
    }

    /**
     * An invalid order counts as done, so it is not verified again.
     */
    public static void markInvalid(Context context, String token) {
        set(context, "done", token, true);
    }

    public static void markFinished(Context context, String token) {
        set(context, "done", token, true);
    }

    public static boolean isVerified(Context context, String token) {
        return is(context, "verified", token);
    }

    public static boolean isVerifyDone(Context context, String token) {
        return is(context, "done", token);
    }

    public static boolean isVerifying(Context context, String token) {
        return is(context, "verifying", token);
    }
}
