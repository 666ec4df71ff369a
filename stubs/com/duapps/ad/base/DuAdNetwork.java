// Stand-in for the DU ads SDK, which no registry serves: every load fails.
package com.duapps.ad.base;

import android.content.Context;

public class DuAdNetwork {
    public static void init(Context context, String config) {
    }
}
