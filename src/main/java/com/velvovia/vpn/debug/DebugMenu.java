package com.velvovia.vpn.debug;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.fb.util.FeedbackHelper;

/**
 * Hidden page opened from the about screen: shows the user id and the device info that feedback
 * sends.
 */
public class DebugMenu {

    public static void show(Activity activity) {
        // Shows a dash when no user is signed in.
        String userId = UserSession.currentUser == null ? "-" : String.valueOf(UserSession.currentUser.userId);
        // Each comma-separated field of the device info goes on its own line.
        String message = "user_id: " + userId + "\n" + FeedbackHelper.getDeviceInfo(activity).toString().replace(",", ",\n");
        new AlertDialog.Builder(activity)
                .setTitle("Debug")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
