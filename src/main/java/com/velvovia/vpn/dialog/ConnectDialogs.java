package com.velvovia.vpn.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.velvovia.vpn.app.MainActivity;

import free.vpn.proxy.master.vpn.R;

/**
 * Dialogs for a connect that failed or could not start.
 */
public class ConnectDialogs {
    /**
     * Failed connects since the last success; from the second one on the dialog points at
     * another server.
     */
    private static int failedCount = 0;

    public interface Listener {
        void onRetry();

        void onChangeServer();
    }

    public static void onConnected() {
        // Static, so the count outlives any one activity until a connect succeeds.
        failedCount = 0;
    }

    public static void onConnectFailed() {
        // Call this before showErrorDialog so that the failure being shown is counted.
        failedCount++;
    }

    /**
     * Returns null when the activity is going away, so the caller falls back to a toast.
     */
    public static Dialog showErrorDialog(MainActivity activity, final Listener listener) {
        if (activity.isFinishing()) return null;
        // The "again" message starts at the second failure (failedCount > 1). The first failure
        // gets the plain message.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.connect_error_title)
                .setMessage(failedCount > 1 ? R.string.connect_error_message_again : R.string.connect_error_message)
                .setPositiveButton(R.string.connect_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRetry();
                    }
                })
                .setNegativeButton(R.string.connect_change_server, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChangeServer();
                    }
                })
                .show();
    }

    /**
     * The system's VPN component is missing, so no connect can start on this device.
     */
    public static void showPrepareError(MainActivity activity) {
        // Shows nothing when the activity is finishing, and the caller gets no signal of that.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.prepare_error_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
