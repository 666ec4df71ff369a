// Stand-in for the Fabric SDK's root check (its obfuscated name kept, as callers use it): a plain su lookup.
package io.fabric.sdk.android.services.b;

import android.content.Context;

import java.io.File;

public class i {
    /** Whether the device looks rooted: an su binary in the usual system places. */
    public static boolean g(Context context) {
        return new File("/system/xbin/su").exists() || new File("/system/bin/su").exists();
    }
}
