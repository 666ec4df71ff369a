/*
 * Returns the display height in pixels from the context's display metrics.
 */
package com.velvovia.vpn.ui;

import android.content.Context;

/**
 * Utils for VPN
 */
public class ScreenUtils {

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
