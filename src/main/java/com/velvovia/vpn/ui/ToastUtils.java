/*
 * Shows short toasts with a throttle shared by both overloads: any toast within 2000 ms of the
 * last shown one is dropped silently.
 */
package com.velvovia.vpn.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static long lastToastTime;

    public static void showToast(Context context, int resId) {
        if (!canShowToast()) {
            return;
        }
        Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT).show();
        lastToastTime = System.currentTimeMillis();
    }

    public static void showToast(Context context, String text) {
        if (!canShowToast()) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        lastToastTime = System.currentTimeMillis();
    }

    /**
     * The time starts at 0, so the first toast always shows; dropped toasts do not move the
     * window.
     */
    private static boolean canShowToast() {
        return System.currentTimeMillis() - lastToastTime > 2000;
    }
}
