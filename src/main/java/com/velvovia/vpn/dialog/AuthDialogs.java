package com.velvovia.vpn.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.fragment.ConnectFragment;
import com.velvovia.vpn.ui.AppPreferences;

import free.vpn.proxy.master.vpn.R;

/**
 * The VPN permission steps of a connect: the system prompt, and the dialogs shown when the
 * permission is refused or withdrawn.
 */
public class AuthDialogs {
    /**
     * The dialog on screen, so a connect waits while the user decides.
     */
    private static Dialog dialog;

    /**
     * Opens the system prompt; its answer comes back to MainActivity as result 10019.
     */
    public static void requestVpnPermission(MainActivity activity, Intent prepareIntent) {
        try {
            // If no activity can handle the prepare intent, the call throws, and that is treated
            // like a refused permission.
            activity.startActivityForResult(prepareIntent, 10019);
        } catch (Exception e) {
            showPermissionDenied(activity);
        }
    }

    public static void showPermissionDenied(final MainActivity activity) {
        show(activity, new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_denied_title)
                .setMessage(R.string.permission_denied_message)
                .setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            // Opens the system VPN settings by action name. Where no screen
                            // handles it, the tap does nothing.
                            activity.startActivity(new Intent("android.net.vpn.SETTINGS"));
                        } catch (Exception ignored) {
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    /**
     * Shown once, after the user first turns down the system prompt; allowing asks again.
     */
    public static void showReauthorize(final MainActivity activity) {
        // Marked before showing, so it counts as shown even when the activity is finishing and no
        // dialog appears.
        AppPreferences.setReauthorityDialogShown(activity, true);
        show(activity, new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_denied_title)
                .setMessage(R.string.reauthorize_message)
                .setPositiveButton(R.string.reauthorize_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Cleared first because the dialog is still showing during onClick, and
                        // connect would otherwise wait on it.
                        dialog = null;
                        ((ConnectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentConnect)).connect();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    public static boolean isShowing(MainActivity activity) {
        // Only the latest dialog is tracked. One that was dismissed reads false here through
        // isShowing.
        return dialog != null && dialog.isShowing();
    }

    private static void show(MainActivity activity, AlertDialog.Builder builder) {
        // Nothing is shown on a finishing activity, and dialog then keeps its previous value.
        if (activity.isFinishing()) return;
        dialog = builder.show();
    }
}
